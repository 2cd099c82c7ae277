/*
 * Shows a product's subject, body, formatted price and order number taken from the launching
 * intent, and on the pay button runs the payment call off the main thread behind a cancellable
 * progress. The answer is a string of name={value} fields. A resultStatus of 9000 shows the paid
 * message and disables the button. Any other status shows the not-paid message with the memo
 * field. Both messages are also toasted, and a call that throws is logged and shown as an error.
 */
package com.peldalin.selfplatform.module.pay.zhifubao;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.peldalin.phr.fssdwrmyy.R;
import com.peldalin.selfplatform.common.utils.CommonUtils;
import com.peldalin.selfplatform.common.utils.Logger;
import com.peldalin.selfplatform.module.net.AsyncCallback;
import com.peldalin.selfplatform.stubs.pay.AlipayStandIn;
import com.peldalin.selfplatform.ui.base.BaseActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支付宝支付：显示商品（名称、描述、价格）与订单号，调用支付服务并显示支付结果
 */
public class ExternalPartner extends BaseActivity {

    private static final String TAG = ExternalPartner.class.getSimpleName();

    private TextView mTvResult;
    private Button mBtnPay;

    private String mOrderNo;
    private Product mProduct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_external_partner);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.external_partner_title);

        // OrderNo is not checked and may be null. Only a missing Product ends the screen, because
        // the views and the payment all read mProduct.
        mOrderNo = getIntent().getStringExtra("OrderNo");
        mProduct = (Product) getIntent().getSerializableExtra("Product");
        if (mProduct == null) {
            showToast(R.string.msg_error_regist_data);
            finish();
            return;
        }
        // Views are filled only after the product check, so initViews never sees a null product.
        initViews();
    }

    @Override
    protected void initViews() {
        ((TextView) findViewById(R.id.external_partner_subject)).setText(mProduct.getSubject());
        ((TextView) findViewById(R.id.external_partner_body)).setText(mProduct.getBody());
        ((TextView) findViewById(R.id.external_partner_price)).setText(
                CommonUtils.formatCash(mProduct.getPrice()) + getString(R.string.moneyUnit));
        ((TextView) findViewById(R.id.external_partner_order_no)).setText(mOrderNo);
        // Kept as fields because the payment answer, delivered later on the main thread, writes to
        // them.
        mTvResult = (TextView) findViewById(R.id.external_partner_result);
        mBtnPay = (Button) findViewById(R.id.external_partner_pay);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish(R.anim.push_right_in, R.anim.push_right_out);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.external_partner_pay) {
            pay();
        }
    }

    /**
     * 调用支付宝支付，结果形如 resultStatus={9000};memo={...};result={...}
     */
    private void pay() {
        doCancellableAsyncTask(this, getString(R.string.external_partner_paying), new AsyncCallback<String>() {
            @Override
            public String callAsync() throws Exception {
                // Runs on the worker thread and passes the order number and the product's fields
                // through unchanged.
                return AlipayStandIn.pay(mOrderNo, mProduct.getSubject(), mProduct.getBody(), mProduct.getPrice());
            }

            @Override
            public void onPostCall(String result) {
                Logger.d(TAG, result);
                if ("9000".equals(field(result, "resultStatus"))) {
                    mTvResult.setText(R.string.external_partner_paid);
                    // After a paid answer the button stays disabled, so this screen cannot start a
                    // second payment of the same order.
                    mBtnPay.setEnabled(false);
                } else {
                    mTvResult.setText(getString(R.string.external_partner_not_paid, field(result, "memo")));
                }
                showToast(mTvResult.getText().toString());
            }

            @Override
            public void onCallFailed(Exception exception) {
                Logger.e(TAG, "pay", exception);
                CommonUtils.showError(ExternalPartner.this, exception);
            }
        });
    }

    /**
     * Returns the first value of name={value}, or "" when there is no match or the result is null.
     * For example, with "resultStatus={9000};memo={ok}" and name "memo", the pattern
     * memo=\{([^}]*)\} matches memo={ok} and returns "ok". The name goes into the pattern as is,
     * and a value cannot contain '}'.
     */
    private static String field(String result, String name) {
        Matcher m = Pattern.compile(name + "=\\{([^}]*)\\}").matcher(result == null ? "" : result);
        return m.find() ? m.group(1) : "";
    }
}
