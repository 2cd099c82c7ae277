/*
 * STAND-IN for the hospital's server (the real one is outside code and not rebuilt). It runs in-process
 * on a free 127.0.0.1 port with the JDK's HttpServer, reads a fresh copy of its plain data files
 * (stubs/server/data, see the README there) at each start and computes every answer from what it holds
 * and what it is sent. Protocol: POST /api/{call} with JSON parameters, answer
 * {"Code":0,"Msg":"","Data":...}; Code 1 is a refusal with the message in Msg.
 */
package com.peldalin.selfplatform.stubs.server;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.db.gen.T_UserInfo;
import com.peldalin.selfplatform.module.net.connector.implement.ApiCodeTemplate;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * The hospital server stand-in. In a test: {@code server = HospitalServer.start(app)} in @Before,
 * {@code server.stop()} in @After; {@link #loginApp} logs the app in. Read access for checks:
 * {@link #members(long)}, {@link #cards(String)}, {@link #authCode(String)}, {@link #locks()},
 * {@link #orders()}, {@link #signRecs(String, int)}; {@link #setParam} changes a hospital parameter.
 */
public class HospitalServer {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static final String DATA_DIR = System.getProperty("hospital.server.data", "stubs/server/data");

    private final Gson mGson = new Gson();
    private final SimpleDateFormat mDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private final SimpleDateFormat mDay = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    private final Random mRandom = new Random();

    private HttpServer mHttp;

    private JsonObject mHospital;
    private JsonArray mUsers;
    private JsonArray mMembers;
    private JsonArray mCards;
    private JsonArray mDepts;
    private JsonArray mDoctors;
    private JsonArray mSources;
    private JsonArray mRecipes;
    private JsonArray mConsumes;
    private JsonArray mStays;
    private JsonArray mSignRecs;
    private final JsonArray mLocks = new JsonArray();
    private final JsonArray mOrders = new JsonArray();
    private final Map<String, String> mAuthCodes = new HashMap<String, String>();
    private int mSerial = 0;

    /**
     * Starts a fresh stand-in on a free loopback port and points the app's server setting at it.
     */
    public static HospitalServer start(Context app) throws Exception {
        HospitalServer server = new HospitalServer();
        server.load();
        server.mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.mHttp.createContext("/api/", server.new Handler());
        server.mHttp.setExecutor(Executors.newCachedThreadPool());
        server.mHttp.start();
        GlobalSettings.INSTANCE.init(app);
        GlobalSettings.INSTANCE.setServerUrl(server.url());
        return server;
    }

    public void stop() {
        mHttp.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + mHttp.getAddress().getPort();
    }

    /**
     * Logs the app in through its own classes, as LoginActivity does on success (call it off the
     * main looper's queue: it waits for the answers).
     */
    public static void loginApp(Context app, String phone, String password) throws Exception {
        T_UserInfo user = ApiCodeTemplate.login(phone, password);
        List<T_Phr_BaseInfo> members = ApiCodeTemplate.getFamilyMembers(user);
        GlobalSettings.INSTANCE.login(user, members);
    }

    // ---- read access for tests ----

    /** the family members held for an account */
    public synchronized List<JsonObject> members(long userId) {
        return select(mMembers, "UserId", new JsonPrimitive(userId));
    }

    /** the cards bound to a member, with their Money */
    public synchronized List<JsonObject> cards(String ehrId) {
        return select(mCards, "EhrId", new JsonPrimitive(ehrId));
    }

    /** the last validation code made for a phone */
    public synchronized String authCode(String phone) {
        return mAuthCodes.get(phone);
    }

    /** the locks made (TranSerNo, SourceId, Date, CardNo, TypeID) */
    public synchronized List<JsonObject> locks() {
        return select(mLocks, null, null);
    }

    /** the orders created (OrderNo and what was sent) */
    public synchronized List<JsonObject> orders() {
        return select(mOrders, null, null);
    }

    /** the stored sign records of a member and code */
    public synchronized List<JsonObject> signRecs(String ehrId, int signCode) {
        List<JsonObject> result = new ArrayList<JsonObject>();
        for (JsonObject rec : select(mSignRecs, "EhrID", new JsonPrimitive(ehrId))) {
            if (rec.get("SignCode").getAsInt() == signCode) {
                result.add(rec);
            }
        }
        return result;
    }

    /** changes a hospital parameter (e.g. MobileFunctionList) */
    public synchronized void setParam(String key, String value) {
        mHospital.getAsJsonObject("Params").addProperty(key, value);
    }

    // ---- data ----

    private JsonObject read(String name) throws Exception {
        File file = new File(DATA_DIR, name);
        return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), UTF8)).getAsJsonObject();
    }

    private void load() throws Exception {
        mHospital = read("hospital.json");
        mUsers = read("users.json").getAsJsonArray("Users");
        mMembers = read("members.json").getAsJsonArray("Members");
        mCards = read("cards.json").getAsJsonArray("Cards");
        for (JsonElement card : mCards) {
            card.getAsJsonObject().addProperty("CardNoFormat", formatCardNo(str(card.getAsJsonObject(), "CardNo")));
        }
        mDepts = read("departments.json").getAsJsonArray("Departments");
        mDoctors = read("doctors.json").getAsJsonArray("Doctors");
        mSources = read("regsources.json").getAsJsonArray("Sources");
        mRecipes = read("recipes.json").getAsJsonArray("Recipes");
        mConsumes = read("consume.json").getAsJsonArray("Records");
        mStays = read("inpatient.json").getAsJsonArray("Stays");
        mSignRecs = new JsonArray();
        for (JsonElement e : read("signrecs.json").getAsJsonArray("SignRecs")) {
            JsonObject rec = e.getAsJsonObject().deepCopy();
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DATE, -rec.remove("DaysAgo").getAsInt());
            rec.addProperty("RecordDate", mDay.format(day.getTime()) + " " + rec.remove("Time").getAsString());
            store(rec);
        }
    }

    private static String formatCardNo(String cardNo) {
        return cardNo.replaceAll("(\\d{4})(?=\\d)", "$1 ");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static List<JsonObject> select(JsonArray array, String key, JsonElement value) {
        List<JsonObject> result = new ArrayList<JsonObject>();
        for (JsonElement e : array) {
            if (key == null || value.equals(e.getAsJsonObject().get(key))) {
                result.add(e.getAsJsonObject());
            }
        }
        return result;
    }

    private static JsonArray copies(List<JsonObject> list, String... dropKeys) {
        JsonArray result = new JsonArray();
        for (JsonObject o : list) {
            JsonObject copy = o.deepCopy();
            for (String key : dropKeys) {
                copy.remove(key);
            }
            result.add(copy);
        }
        return result;
    }

    private static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static class Refusal extends Exception {
        Refusal(String msg) {
            super(msg);
        }
    }

    private class Handler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) {
            JsonObject answer = new JsonObject();
            int status = 200;
            try {
                String call = exchange.getRequestURI().getPath().substring("/api/".length());
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
                JsonObject params = body.size() == 0 ? new JsonObject()
                        : JsonParser.parseString(new String(body.toByteArray(), UTF8)).getAsJsonObject();
                JsonElement data;
                synchronized (HospitalServer.this) {
                    data = answer(call, params);
                }
                answer.addProperty("Code", 0);
                answer.addProperty("Msg", "");
                answer.add("Data", data);
            } catch (Refusal r) {
                answer.addProperty("Code", 1);
                answer.addProperty("Msg", r.getMessage());
            } catch (Exception e) {
                status = 500;
                answer.addProperty("Code", 2);
                answer.addProperty("Msg", "服务器内部错误: " + e);
            }
            try {
                byte[] bytes = answer.toString().getBytes(UTF8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            } catch (Exception ignored) {
                // the client went away
            }
        }
    }

    // ---- the calls ----

    private JsonElement answer(String call, JsonObject p) throws Exception {
        if (call.equals("ping")) {
            return new JsonPrimitive("ok");
        } else if (call.equals("hospital/info")) {
            return mHospital.deepCopy();
        } else if (call.equals("login")) {
            return login(str(p, "Phone"), str(p, "Password"));
        } else if (call.equals("family/list")) {
            return copies(members(user(p)), "UserId");
        } else if (call.equals("family/modify")) {
            return modifyMember(user(p), p.getAsJsonObject("Member"));
        } else if (call.equals("family/delete")) {
            return deleteMember(user(p), str(p, "EhrID"));
        } else if (call.equals("card/list")) {
            return copies(cards(member(user(p), str(p, "EhrID"))), "Money");
        } else if (call.equals("card/bind")) {
            return bindCard(user(p), p.getAsJsonObject("Card"));
        } else if (call.equals("authcode")) {
            return authCode(p);
        } else if (call.equals("patient/info")) {
            JsonObject card = card(str(p, "CardNo"));
            JsonObject patient = new JsonObject();
            patient.add("CardNo", card.get("CardNo"));
            patient.add("Money", card.get("Money"));
            return patient;
        } else if (call.equals("reg/lock")) {
            return lock(p);
        } else if (call.equals("order/create")) {
            return createOrder(p.getAsJsonObject("Order"));
        } else if (call.equals("doctors")) {
            String id = str(p, "RecordId");
            if (id == null) {
                return copies(select(mDoctors, null, null));
            }
            // the details of a doctor: its introduction, none when it has no introduction
            JsonArray details = new JsonArray();
            for (JsonObject doctor : select(mDoctors, "RecordId", new JsonPrimitive(id))) {
                if (doctor.has("Remind") || doctor.has("Specify")) {
                    details.add(doctor.deepCopy());
                }
            }
            return details;
        } else if (call.equals("depts")) {
            String code = str(p, "DeptCode");
            return copies(code == null ? select(mDepts, null, null) : select(mDepts, "DeptCode", new JsonPrimitive(code)));
        } else if (call.equals("reg/resources")) {
            return regResources(str(p, "DeptCode"), str(p, "Date"));
        } else if (call.equals("consume/records")) {
            return consumeRecords(str(p, "CardNo"));
        } else if (call.equals("consume/details")) {
            return lines(mConsumes, str(p, "CardNo"), "ItemID", str(p, "ItemID"));
        } else if (call.equals("recipes")) {
            return recipes(str(p, "CardNo"));
        } else if (call.equals("recipe/details")) {
            return lines(mRecipes, str(p, "CardNo"), "RecipeNo", str(p, "RecipeNo"));
        } else if (call.equals("inpatient/fees")) {
            return inpatientFees(str(p, "CardNo"));
        } else if (call.equals("sign/upload")) {
            JsonArray stored = new JsonArray();
            for (JsonElement e : p.getAsJsonArray("SignRecs")) {
                JsonObject rec = store(e.getAsJsonObject().deepCopy()).deepCopy();
                rec.remove("RecNo");
                stored.add(rec);
            }
            return stored;
        } else if (call.equals("sign/query")) {
            return querySignRecs(str(p, "EhrID"), p.get("SignCode").getAsInt(), str(p, "From"), str(p, "To"));
        } else if (call.equals("health/report")) {
            return HealthReportMaker.make(this, str(p, "EhrID"));
        }
        throw new Refusal("未知的请求: " + call);
    }

    private JsonElement login(String phone, String password) throws Refusal {
        for (JsonObject user : select(mUsers, "MobilePhone", new JsonPrimitive(String.valueOf(phone)))) {
            if (!user.get("Password").getAsString().equals(password)) {
                throw new Refusal("密码错误");
            }
            JsonObject copy = user.deepCopy();
            copy.remove("Password");
            return copy;
        }
        throw new Refusal("该手机号码尚未注册");
    }

    private long user(JsonObject p) throws Refusal {
        JsonElement id = p.get("UserId");
        if (id == null || id.isJsonNull() || select(mUsers, "UserId", id).isEmpty()) {
            throw new Refusal("请先登录");
        }
        return id.getAsLong();
    }

    /** the sex (1 male, 2 female) of a member, 0 when unknown */
    int sexOf(String ehrId) {
        for (JsonObject member : select(mMembers, "EhrID", new JsonPrimitive(String.valueOf(ehrId)))) {
            return member.has("Sex") ? member.get("Sex").getAsInt() : 0;
        }
        return 0;
    }

    private JsonObject member(long userId, String ehrId) throws Refusal {
        for (JsonObject member : members(userId)) {
            if (member.get("EhrID").getAsString().equals(ehrId)) {
                return member;
            }
        }
        throw new Refusal("没有该家庭成员");
    }

    private String ownEhrId(long userId) {
        return select(mUsers, "UserId", new JsonPrimitive(userId)).get(0).get("EhrId").getAsString();
    }

    private JsonElement modifyMember(long userId, JsonObject sent) throws Refusal {
        if (sent == null || str(sent, "Name") == null || str(sent, "Name").trim().isEmpty()) {
            throw new Refusal("姓名不能为空");
        }
        String ehrId = str(sent, "EhrID");
        JsonObject member;
        if (ehrId == null) {
            member = new JsonObject();
            member.addProperty("UserId", userId);
            member.addProperty("EhrID", "EHR" + System.currentTimeMillis() + (++mSerial));
            mMembers.add(member);
        } else {
            member = member(userId, ehrId);
        }
        for (Map.Entry<String, JsonElement> field : sent.entrySet()) {
            if (!field.getKey().equals("EhrID") && !field.getKey().equals("UserId")) {
                member.add(field.getKey(), field.getValue());
            }
        }
        return copies(members(userId), "UserId");
    }

    private JsonElement deleteMember(long userId, String ehrId) throws Refusal {
        JsonObject member = member(userId, ehrId);
        if (ehrId.equals(ownEhrId(userId))) {
            throw new Refusal("不能删除本人");
        }
        mMembers.remove(member);
        return copies(members(userId), "UserId");
    }

    private JsonObject card(String cardNo) throws Refusal {
        List<JsonObject> found = select(mCards, "CardNo", new JsonPrimitive(String.valueOf(cardNo)));
        if (found.isEmpty()) {
            throw new Refusal("未找到该诊疗卡");
        }
        return found.get(0);
    }

    private List<JsonObject> cards(JsonObject member) {
        return cards(member.get("EhrID").getAsString());
    }

    private JsonElement bindCard(long userId, JsonObject sent) throws Refusal {
        String cardNo = str(sent, "CardNo");
        if (cardNo == null || !cardNo.matches("\\d{6,20}")) {
            throw new Refusal("诊疗卡号不正确");
        }
        JsonObject member = member(userId, str(sent, "EhrId"));
        if (!select(mCards, "CardNo", new JsonPrimitive(cardNo)).isEmpty()) {
            throw new Refusal("该诊疗卡已被绑定");
        }
        JsonObject card = new JsonObject();
        card.addProperty("EhrId", member.get("EhrID").getAsString());
        card.addProperty("CardNo", cardNo);
        card.addProperty("CardType", sent.has("CardType") ? sent.get("CardType").getAsInt() : 1);
        card.add("HospitalCode", mHospital.get("HospitalCode"));
        card.add("BindMan", member.get("Name"));
        card.addProperty("CardStatus", 1);
        card.addProperty("CardNoFormat", formatCardNo(cardNo));
        card.addProperty("Money", money(0));
        mCards.add(card);
        return new JsonPrimitive(true);
    }

    private JsonElement authCode(JsonObject p) throws Refusal {
        String phone = str(p, "Phone");
        if (phone == null || !phone.matches("1\\d{10}")) {
            throw new Refusal("手机号码不正确");
        }
        String code = String.format(Locale.US, "%06d", mRandom.nextInt(1000000));
        mAuthCodes.put(phone, code);
        JsonObject answer = new JsonObject();
        answer.addProperty("AuthCode", code);
        return answer;
    }

    private JsonElement regResources(String deptCode, String date) throws Exception {
        JsonArray result = new JsonArray();
        Calendar day = Calendar.getInstance();
        day.setTime(mDay.parse(date));
        Calendar today = Calendar.getInstance();
        today.setTime(mDay.parse(mDay.format(new Date())));
        if (day.before(today)) {
            return result;
        }
        int weekday = (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
        JsonObject dept = select(mDepts, "DeptCode", new JsonPrimitive(String.valueOf(deptCode))).isEmpty() ? null
                : select(mDepts, "DeptCode", new JsonPrimitive(deptCode)).get(0);
        for (JsonObject source : select(mSources, "DeptCode", new JsonPrimitive(String.valueOf(deptCode)))) {
            if (!source.getAsJsonArray("Weekdays").contains(new JsonPrimitive(weekday))) {
                continue;
            }
            JsonObject reg = source.deepCopy();
            reg.remove("Weekdays");
            reg.remove("SourceId");
            reg.remove("Count");
            reg.addProperty("RegSourceID", str(source, "SourceId") + "@" + date);
            reg.add("DeptName", dept == null ? JsonNull.INSTANCE : dept.get("DeptName"));
            result.add(reg);
        }
        return result;
    }

    private int locksOf(String sourceId, String date) {
        int count = 0;
        for (JsonObject lock : select(mLocks, "SourceId", new JsonPrimitive(sourceId))) {
            if (str(lock, "Date").equals(date)) {
                count++;
            }
        }
        return count;
    }

    private JsonElement lock(JsonObject p) throws Refusal {
        String regSourceId = str(p.getAsJsonObject("Dct"), "RegSourceID");
        if (regSourceId == null || !regSourceId.contains("@")) {
            throw new Refusal("号源不存在");
        }
        String sourceId = regSourceId.substring(0, regSourceId.indexOf('@'));
        String date = regSourceId.substring(regSourceId.indexOf('@') + 1);
        List<JsonObject> sources = select(mSources, "SourceId", new JsonPrimitive(sourceId));
        if (sources.isEmpty()) {
            throw new Refusal("号源不存在");
        }
        String cardNo = str(p.getAsJsonObject("PatientInfo"), "CardNo");
        card(cardNo);
        if (locksOf(sourceId, date) >= sources.get(0).get("Count").getAsInt()) {
            throw new Refusal("该号源已约满");
        }
        JsonObject lock = new JsonObject();
        lock.addProperty("TranSerNo", "LK" + date.replace("-", "") + String.format(Locale.US, "%04d", ++mSerial));
        lock.addProperty("SourceId", sourceId);
        lock.addProperty("Date", date);
        lock.addProperty("CardNo", cardNo);
        lock.add("TypeID", p.get("TypeID"));
        mLocks.add(lock);
        JsonObject answer = new JsonObject();
        answer.add("TranSerNo", lock.get("TranSerNo"));
        return answer;
    }

    private JsonElement createOrder(JsonObject order) throws Refusal {
        if (order == null || !order.has("TransactionValue") || order.get("TransactionValue").getAsDouble() <= 0) {
            throw new Refusal("订单金额不正确");
        }
        JsonObject stored = order.deepCopy();
        stored.addProperty("OrderNo", "OD" + new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date())
                + String.format(Locale.US, "%04d", ++mSerial));
        mOrders.add(stored);
        JsonObject answer = new JsonObject();
        answer.add("OrderNo", stored.get("OrderNo"));
        return answer;
    }

    private static double lineFee(JsonObject line) {
        return Double.parseDouble(str(line, "ItemPrice")) * Double.parseDouble(str(line, "ItemQuantity"));
    }

    private static double sum(JsonObject withLines) {
        double total = 0;
        for (JsonElement line : withLines.getAsJsonArray("Lines")) {
            total += lineFee(line.getAsJsonObject());
        }
        return total;
    }

    private JsonElement consumeRecords(String cardNo) throws Refusal {
        card(cardNo);
        JsonArray result = copies(select(mConsumes, "CardNo", new JsonPrimitive(cardNo)), "Lines");
        List<JsonObject> records = select(mConsumes, "CardNo", new JsonPrimitive(cardNo));
        for (int i = 0; i < records.size(); i++) {
            result.get(i).getAsJsonObject().addProperty("ItemFee", money(sum(records.get(i))));
        }
        return result;
    }

    private JsonElement recipes(String cardNo) throws Refusal {
        card(cardNo);
        JsonArray result = copies(select(mRecipes, "CardNo", new JsonPrimitive(cardNo)), "Lines");
        List<JsonObject> recipes = select(mRecipes, "CardNo", new JsonPrimitive(cardNo));
        for (int i = 0; i < recipes.size(); i++) {
            result.get(i).getAsJsonObject().addProperty("TotalFee", money(sum(recipes.get(i))));
        }
        return result;
    }

    private JsonElement lines(JsonArray records, String cardNo, String key, String id) throws Refusal {
        card(cardNo);
        for (JsonObject record : select(records, "CardNo", new JsonPrimitive(cardNo))) {
            if (String.valueOf(id).equals(str(record, key))) {
                JsonArray result = new JsonArray();
                for (JsonElement e : record.getAsJsonArray("Lines")) {
                    JsonObject line = e.getAsJsonObject().deepCopy();
                    line.addProperty("TotalFee", Double.parseDouble(money(lineFee(line))));
                    result.add(line);
                }
                return result;
            }
        }
        throw new Refusal("没有该记录");
    }

    private JsonElement inpatientFees(String cardNo) throws Refusal {
        card(cardNo);
        JsonArray items = new JsonArray();
        for (JsonObject stay : select(mStays, "CardNo", new JsonPrimitive(cardNo))) {
            for (JsonElement e : stay.getAsJsonArray("Items")) {
                JsonObject item = e.getAsJsonObject().deepCopy();
                item.addProperty("ItemFee", money(Double.parseDouble(str(item, "Price"))
                        * Double.parseDouble(str(item, "Number"))));
                items.add(item);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("Items", items);
        return answer;
    }

    /** A record of the same member, measurement group and sign code replaces the one stored before. */
    private JsonObject store(JsonObject rec) {
        rec.addProperty("UpdateFlag", true);
        for (int i = 0; i < mSignRecs.size(); i++) {
            JsonObject old = mSignRecs.get(i).getAsJsonObject();
            if (java.util.Objects.equals(str(old, "EhrID"), str(rec, "EhrID"))
                    && java.util.Objects.equals(str(old, "GroupId"), str(rec, "GroupId"))
                    && java.util.Objects.equals(str(old, "SignCode"), str(rec, "SignCode"))) {
                rec.add("RecNo", old.get("RecNo"));
                mSignRecs.set(i, rec);
                return rec;
            }
        }
        rec.addProperty("RecNo", (long) mSignRecs.size() + 1);
        mSignRecs.add(rec);
        return rec;
    }

    private JsonElement querySignRecs(String ehrId, int signCode, String from, String to) throws ParseException {
        Date start = mDateTime.parse(from);
        Date end = mDateTime.parse(to);
        JsonArray result = new JsonArray();
        for (JsonObject rec : signRecs(ehrId, signCode)) {
            Date at = mDateTime.parse(str(rec, "RecordDate"));
            if (!at.before(start) && !at.after(end)) {
                JsonObject copy = rec.deepCopy();
                copy.remove("RecNo");
                result.add(copy);
            }
        }
        return result;
    }

    /**
     * the latest stored record of a member and code, null when there is none
     */
    JsonObject latest(String ehrId, int signCode) throws ParseException {
        JsonObject latest = null;
        for (JsonObject rec : signRecs(ehrId, signCode)) {
            if (latest == null || !mDateTime.parse(str(rec, "RecordDate")).before(mDateTime.parse(str(latest, "RecordDate")))) {
                latest = rec;
            }
        }
        return latest;
    }
}
