package com.misaza.sdkbox.privacy;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.misaza.sdkbox.core.GlobalPreferences;

/**
 * The privacy policy dialog and its closing alert. The acceptance is kept in GlobalPreferences, so
 * it survives a restart.
 */
public class PrivacyDialog {
    private static final String K_PRIVACY_CONFIRMED = "privacy_confirmed";

    public static boolean isConfirmed(Activity activity) {
        return GlobalPreferences.getBoolean(activity, K_PRIVACY_CONFIRMED, false);
    }

    /**
     * Modal and not cancelable. The HTML policy scrolls and its links open; agree stores the
     * confirmation and answers true, disagree answers false and stores nothing.
     */
    public static void show(Activity activity, String title, String htmlText, String agreeText,
                            String disagreeText, IPrivacyDialogResultListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_LEGACY))
                .setCancelable(false)
                .setPositiveButton(agreeText, (d, which) -> {
                    GlobalPreferences.put(activity, K_PRIVACY_CONFIRMED, true);
                    if (listener != null) listener.onResult(true);
                })
                .setNegativeButton(disagreeText, (d, which) -> {
                    if (listener != null) listener.onResult(false);
                })
                .show();
        TextView message = dialog.findViewById(android.R.id.message);
        if (message != null) {
            message.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Modal alert, not cancelable, whose only button answers true.
     */
    public static void showAlert(Activity activity, String title, String message, String okText,
                                 IPrivacyDialogResultListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(okText, (d, which) -> {
                    if (listener != null) listener.onResult(true);
                })
                .show();
    }
}
