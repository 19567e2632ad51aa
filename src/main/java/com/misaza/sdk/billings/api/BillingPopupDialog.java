/*
 * Shows a bottom sheet where the user picks a payment method for one product, and reports the
 * choice back through DialogListener. Callers configure it with the chained setters and then call
 * show(). show() builds a non-cancellable DialogX BottomDialog from gw_pay_dialog_layout. When the
 * library binds the view, updateProductDetails fills in the title and price and wires the three
 * buttons. Each button routes its listener call through the shared actionRunOnce, which show()
 * recreates. The back button also sets isDisposing, after which the payment buttons do nothing.
 */
package com.misaza.sdk.billings.api;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.kongzue.dialogx.DialogX;
import com.kongzue.dialogx.dialogs.BottomDialog;
import com.kongzue.dialogx.interfaces.OnBindView;
import com.misaza.sdk.billings.R;
import com.misaza.sdkbox.core.common.RunOnce;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.Locale;

public class BillingPopupDialog {

    /**
     * Set only by the back button; once true, the payment handlers return without calling the
     * listener, and show() never clears it.
     */
    private boolean isDisposing = false;

    private BottomDialog mBottomDialog;

    /**
     * Held weakly so the dialog does not keep the context alive; getContext() returns null once
     * the context has been collected.
     */
    protected final WeakReference<Context> contextRef;

    private Context getContext() {
        return contextRef.get();
    }

    private ProductDetails productDetails;
    private DialogListener listener;
    private Bundle bundle;

    private RunOnce actionRunOnce;

    public BillingPopupDialog(Context ctx) {
        contextRef = new WeakReference<>(ctx);
    }

    public BillingPopupDialog setProductDetails(ProductDetails details) {
        this.productDetails = details;
        return this;
    }

    public BillingPopupDialog setListener(DialogListener listener) {
        this.listener = listener;
        return this;
    }

    public BillingPopupDialog setParameters(Bundle bundle) {
        this.bundle = bundle;
        return this;
    }

    public void show() {
        // 防多次弹窗
        if (mBottomDialog != null && mBottomDialog.isShow()) {
            return;
        }
        this.mBottomDialog = BottomDialog.build()
                .setCustomView(new OnBindView<BottomDialog>(R.layout.gw_pay_dialog_layout) {
                    @Override
                    public void onBind(BottomDialog dialog, View v) {
                        // 更新界面文字信息
                        updateProductDetails(v);
                    }
                })
                .setTheme(DialogX.THEME.LIGHT)
                .setCancelable(false) // 禁止返回键关闭
                .setAllowInterceptTouch(false)
                .show();

        actionRunOnce = new RunOnce(); // arm
    }

    private void updateProductDetails(View v) {
        TextView tvProductName = v.findViewById(R.id.gw_pay_dialog_tv_product_name);
        TextView tvProductPrice = v.findViewById(R.id.gw_pay_dialog_tv_product_price);

        // productDetails must be set before show(), otherwise this throws a NullPointerException
        // when the view is bound.
        tvProductName.setText(productDetails.getTitle());
        // The shown price comes from priceCents, not from the price string.
        tvProductPrice.setText(convertCentToYuanPrice(productDetails.getPriceCents()));

        Button btnAli = v.findViewById(R.id.gw_pay_dialog_btn_alipay);
        Button btnWx = v.findViewById(R.id.gw_pay_dialog_btn_wxpay);
        btnAli.setOnClickListener(vv -> onAlipay_Clicked());
        btnWx.setOnClickListener(vv -> onWxpay_Clicked());

        Button btnBack = v.findViewById(R.id.gw_pay_dialog_btn_back);
        btnBack.setOnClickListener(vv -> onBtnBack_Clicked());
    }

    // 关闭按钮点击事件
    private void onBtnBack_Clicked() {
        // The cancel callback goes through the same actionRunOnce as the payment buttons; listener
        // must be set before any button is pressed.
        actionRunOnce.Call(() -> listener.onCancel());

        if (mBottomDialog != null && mBottomDialog.isShow()) {
            isDisposing = true;
            mBottomDialog.dismiss();
        }
    }

    /**
     * Divides by 100 at two decimals and formats with the US locale so the separator is always a
     * dot: 1999 gives 19.99 and then "¥19.99", and 5 gives "¥0.05".
     */
    private static String convertCentToYuanPrice(long cents) {
        BigDecimal split = new BigDecimal(cents);
        BigDecimal money = split.divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
        DecimalFormat df = (DecimalFormat) DecimalFormat.getNumberInstance(Locale.US);
        df.applyPattern("\u00A50.00");
        return df.format(money);
    }

    /**
     * onSelected receives a BillingClient.PaymentSelectionType value from the payment buttons;
     * onCancel comes from the back button.
     */
    public interface DialogListener {
        void onSelected(int payType /*0=Alipay, 1=Wxpay*/);

        void onCancel();
    }

    private void onAlipay_Clicked() {
        if (isDisposing) return;

        // 支付宝支付
        actionRunOnce.Call(() -> {
            listener.onSelected(BillingClient.PaymentSelectionType.ALIPAY);
            mBottomDialog.dismiss();
        });
    }

    private void onWxpay_Clicked() {
        if (isDisposing) return;

        // 微支付支付
        actionRunOnce.Call(() -> {
            listener.onSelected(BillingClient.PaymentSelectionType.WXPAY);
            mBottomDialog.dismiss();
        });
    }
}
