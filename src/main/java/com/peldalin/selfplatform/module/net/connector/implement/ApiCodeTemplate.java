/*
 * Turns each server endpoint into one static method that builds the parameter map with params(),
 * names the api path and the Type that the answer's Data is decoded into, and hands these to
 * GWIRequest.call or callAsync. params() reads the logged-in user from GlobalSettings on every
 * call, so the same method sends a different UserId after login or logout. The list Types are
 * built once and shared by the calls that answer the same list.
 */
package com.peldalin.selfplatform.module.net.connector.implement;

import android.content.Context;
import android.view.View;

import com.google.gson.reflect.TypeToken;
import com.peldalin.selfplatform.GlobalSettings;
import com.peldalin.selfplatform.db.gen.ExT_Phr_CardBindRec;
import com.peldalin.selfplatform.db.gen.T_Phone_AuthCode;
import com.peldalin.selfplatform.db.gen.T_Phr_BaseInfo;
import com.peldalin.selfplatform.db.gen.T_Phr_CardBindRec;
import com.peldalin.selfplatform.db.gen.T_UserInfo;
import com.peldalin.selfplatform.module.net.beans.OrderParamater;
import com.peldalin.selfplatform.module.net.connector.GWIRequest;
import com.peldalin.selfplatform.module.net.connector.RequestCallback;
import com.peldalin.selfplatform.module.net.response.G1011;
import com.peldalin.selfplatform.module.net.response.G1033;
import com.peldalin.selfplatform.module.net.response.G1211;
import com.peldalin.selfplatform.module.net.response.G1213;
import com.peldalin.selfplatform.module.net.response.G1417;
import com.peldalin.selfplatform.module.net.response.G1615;
import com.peldalin.selfplatform.module.net.response.G1910;
import com.peldalin.selfplatform.module.net.response.G1911;
import com.peldalin.selfplatform.module.net.response.G2210;
import com.peldalin.selfplatform.module.net.response.OrderResult;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The calls of the hospital server. The *Async ones answer on the main thread through the
 * RequestCallback; the others run on the calling thread (inside an AsyncCallback.callAsync) and
 * throw on a network error or on the server's refusal (GWIVolleyError).
 */
public class ApiCodeTemplate {

    /**
     * A TypeToken subclass keeps the List element type that erasure would drop, so Gson builds
     * T_Phr_BaseInfo objects rather than maps; the family calls share it.
     */
    private static final Type MEMBERS = new TypeToken<List<T_Phr_BaseInfo>>() {
    }.getType();

    /**
     * Same for the card lists answered by card/list.
     */
    private static final Type CARDS = new TypeToken<List<ExT_Phr_CardBindRec>>() {
    }.getType();

    /**
     * parameters of a call, with the logged-in user's id when there is one
     */
    private static Map<String, Object> params(Object... keyValues) {
        // A new map per call, so one call's parameters never leak into the next.
        Map<String, Object> params = new HashMap<String, Object>();
        T_UserInfo user = GlobalSettings.INSTANCE.getCurrentUser();
        // When no user is held, as before login, the map carries no UserId key.
        if (user != null) {
            params.put("UserId", user.getUserId());
        }
        // keyValues alternates key and value: params("EhrID", "7") yields UserId plus EhrID=7. The
        // pairs are put after UserId, so a "UserId" pair replaces the logged-in id. An odd count
        // makes keyValues[i + 1] throw ArrayIndexOutOfBoundsException, and a non-String key throws
        // ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return params;
    }

    /**
     * Blocking; Data is decoded as a T_UserInfo, and a refusal by the server is thrown as
     * GWIVolleyError with its Msg.
     */
    public static T_UserInfo login(String phone, String password) throws Exception {
        return GWIRequest.call("login", params("Phone", phone, "Password", password), T_UserInfo.class);
    }

    public static void loadFamilyMembersAsync(Context context, String tag, View progress,
                                              RequestCallback<List<T_Phr_BaseInfo>> callback) {
        // No pairs, so the body holds only the current UserId; the progress view is shown before
        // queuing and hidden when the answer or error is delivered.
        GWIRequest.callAsync(context, tag, progress, "family/list", params(), MEMBERS, callback);
    }

    /**
     * @return the logged-in user's family, the user's own record included
     */
    public static List<T_Phr_BaseInfo> getFamilyMembers() throws Exception {
        // Depends on GlobalSettings already holding the user; with none, no UserId is sent.
        return GWIRequest.call("family/list", params(), MEMBERS);
    }

    /**
     * @return the family of a user who has just logged in (not yet held by GlobalSettings)
     */
    public static List<T_Phr_BaseInfo> getFamilyMembers(T_UserInfo user) throws Exception {
        // The explicit UserId pair is put after the current one, so this user's id wins even when
        // another user is still held.
        return GWIRequest.call("family/list", params("UserId", user.getUserId()), MEMBERS);
    }

    /**
     * Saves a member's information (a member without EhrID is added).
     */
    public static void modifyFamilyInfoAsync(Context context, String tag, T_Phr_BaseInfo member,
                                             RequestCallback<List<T_Phr_BaseInfo>> callback) {
        // No progress view; the callback receives the family list that the server answers after
        // the save, decoded with MEMBERS.
        GWIRequest.callAsync(context, tag, null, "family/modify", params("Member", member), MEMBERS, callback);
    }

    /**
     * Deletes a member; answers the remaining family.
     */
    public static void deleteFamilyInfoAsync(Context context, String tag, T_Phr_BaseInfo member,
                                             RequestCallback<List<T_Phr_BaseInfo>> callback) {
        // Only the member's EhrID identifies it; a null member throws NullPointerException before
        // any request is built.
        GWIRequest.callAsync(context, tag, null, "family/delete", params("EhrID", member.getEhrID()), MEMBERS,
                callback);
    }

    public static void loadBindedCardAsync(Context context, String tag, T_Phr_BaseInfo member,
                                           RequestCallback<List<ExT_Phr_CardBindRec>> callback) {
        // Async form of getBindedCards: same path and parameters, answered on the main thread.
        GWIRequest.callAsync(context, tag, null, "card/list", params("EhrID", member.getEhrID()), CARDS, callback);
    }

    public static List<ExT_Phr_CardBindRec> getBindedCards(T_Phr_BaseInfo member) throws Exception {
        return GWIRequest.call("card/list", params("EhrID", member.getEhrID()), CARDS);
    }

    public static boolean bindCard(ExT_Phr_CardBindRec card) throws Exception {
        // The explicit <Boolean> pins T so the result unboxes to boolean; if Data is null or
        // missing, Gson yields null and the unboxing throws NullPointerException.
        return GWIRequest.<Boolean>call("card/bind", params("Card", card), Boolean.class);
    }

    /**
     * the patient's account (balance) of a card
     */
    public static void loadPatientInfoAsync(Context context, String tag, T_Phr_CardBindRec card,
                                            RequestCallback<G1011> callback) {
        // Keyed by the card number only; the answer's Money is the balance.
        GWIRequest.callAsync(context, tag, null, "patient/info", params("CardNo", card.getCardNo()), G1011.class,
                callback);
    }

    public static void getValidationCodeAsync(Context context, String tag, String phone,
                                              RequestCallback<T_Phone_AuthCode> callback) {
        // Sends Phone, plus UserId only when a user is held; getValidationCode is the blocking
        // twin.
        GWIRequest.callAsync(context, tag, null, "authcode", params("Phone", phone), T_Phone_AuthCode.class,
                callback);
    }

    public static T_Phone_AuthCode getValidationCode(String phone) throws Exception {
        return GWIRequest.call("authcode", params("Phone", phone), T_Phone_AuthCode.class);
    }

    /**
     * Locks a registration source for the patient; answers the lock's serial number.
     */
    public static void lockRegistRegResourceAsync(Context context, String tag, String typeId, G1417 doct,
                                                  G1211 dept, G1011 patient, RequestCallback<G1213> callback) {
        // Gson serializes the whole doctor, department and patient objects into the body, so every
        // field they hold is sent, including changes made through G1417's setters.
        GWIRequest.callAsync(context, tag, null, "reg/lock",
                params("TypeID", typeId, "Dct", doct, "Dept", dept, "PatientInfo", patient), G1213.class, callback);
    }

    public static void createOrderAsync(Context context, String tag, OrderParamater paramater,
                                        RequestCallback<OrderResult> callback) {
        // The order object is nested under "Order" and serialized whole.
        GWIRequest.callAsync(context, tag, null, "order/create", params("Order", paramater), OrderResult.class,
                callback);
    }

    /**
     * @param recordId a doctor's record id for its details, null for all doctors
     */
    public static List<G1033> getDoctListOrDetails(String recordId) throws Exception {
        // Decoded as a list in both cases, whether all doctors or one record id was asked for.
        return GWIRequest.call("doctors", params("RecordId", recordId), new TypeToken<List<G1033>>() {
        }.getType());
    }

    /**
     * @param deptCode a department's code, null for all departments
     */
    public static List<G1211> getDeptListOfDoct(String deptCode) throws Exception {
        return GWIRequest.call("depts", params("DeptCode", deptCode), new TypeToken<List<G1211>>() {
        }.getType());
    }

    /**
     * @param date yyyy-MM-dd
     * @return the registration sources of a department on a day
     */
    public static List<G1417> getRegResources(G1211 dept, String date) throws Exception {
        // The date string is sent as given, with no check of its yyyy-MM-dd form here; a null dept
        // throws NullPointerException.
        return GWIRequest.call("reg/resources", params("DeptCode", dept.getDeptCode(), "Date", date),
                new TypeToken<List<G1417>>() {
                }.getType());
    }

    public static List<G1910> getConsumeRecords(ExT_Phr_CardBindRec card) throws Exception {
        return GWIRequest.call("consume/records", params("CardNo", card.getCardNo()),
                new TypeToken<List<G1910>>() {
                }.getType());
    }

    public static List<G1911> getConsumeDetails(ExT_Phr_CardBindRec card, G1910 record) throws Exception {
        // Needs both the card and the record's ItemID; answers the same G1911 lines as recipe
        // details.
        return GWIRequest.call("consume/details", params("CardNo", card.getCardNo(), "ItemID", record.getItemID()),
                new TypeToken<List<G1911>>() {
                }.getType());
    }

    public static List<G1615> getRecipes(ExT_Phr_CardBindRec card) throws Exception {
        return GWIRequest.call("recipes", params("CardNo", card.getCardNo()), new TypeToken<List<G1615>>() {
        }.getType());
    }

    public static List<G1911> getRecipeDetails(ExT_Phr_CardBindRec card, G1615 recipe) throws Exception {
        return GWIRequest.call("recipe/details", params("CardNo", card.getCardNo(), "RecipeNo", recipe.getRecipeNo()),
                new TypeToken<List<G1911>>() {
                }.getType());
    }

    public static List<G2210.GItem> getInpatientFees(ExT_Phr_CardBindRec card) throws Exception {
        // Data holds a G2210 wrapper rather than a bare list, so the items are unwrapped here; a
        // null Data leaves fees null and getItems throws NullPointerException.
        G2210 fees = GWIRequest.call("inpatient/fees", params("CardNo", card.getCardNo()), G2210.class);
        return fees.getItems();
    }
}
