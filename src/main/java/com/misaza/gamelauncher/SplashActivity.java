/*
 * Shows a splash image from assets, then checks privacy consent after a short delay on the main
 * looper. If PrivacyDialog.isConfirmed reports earlier consent or the user agrees in the dialog,
 * it requests permissions and starts the activity named in the application meta-data, finishing
 * itself. If the user refuses, an alert is shown and the app is killed from its callback.
 */
package com.misaza.gamelauncher;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import com.misaza.bcr1.R;
import com.misaza.sdkbox.core.AppUtils;
import com.misaza.sdkbox.core.GLog;
import com.misaza.sdkbox.extensions.permissionext.AndPermissionHelper;
import com.misaza.sdkbox.privacy.IPrivacyDialogResultListener;
import com.misaza.sdkbox.privacy.PrivacyDialog;

import java.io.IOException;
import java.io.InputStream;


public class SplashActivity extends Activity {

    // 设置启动页显示时间
    private final int SPLASH_DISPLAY_LENGTH = 100;
    /**
     * Asset whose text becomes the dialog body; getPrivacyText returns an empty string if it
     * cannot be read.
     */
    private static final String K_PROP_PRIVACY_FILE = "game_privacy.html";
    private static final String K_PROP_SPLASH_FILE = "game_splash.png";
    private Handler handler;
    ImageView imgView;
    /**
     * Application meta-data key whose string value must be a fully qualified activity class name.
     */
    private static final String K_TAG_JUMP_ACTIVITY = "game_jump_activity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, otherwise Android
        // throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash_launcher);

        imgView = findViewById(R.id.splashView);

        imgView.setVisibility(View.VISIBLE);
        imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // onCreate already runs on the UI thread, so this runnable executes at once rather than
        // being queued.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                renderImageResource(K_PROP_SPLASH_FILE, imgView);

                // 延迟显示隐私弹窗
                handler = new Handler(Looper.getMainLooper());
                // The 100 ms delay lets the splash image draw before the consent dialog appears.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        checkPrivacy(value -> {
                            if (value) {
                                // The completion callback is empty, and startMainActivity is
                                // called as soon as this call returns.
                                AndPermissionHelper.autoRequestPermission(SplashActivity.this, () -> {});
                                startMainActivity();
                            } else {
                                quitAppNonAcceptPrivacy();
                            }
                        });
                    }
                }, SPLASH_DISPLAY_LENGTH);
            }
        });
    }

    /**
     * The alert's callback ignores its value, so any response to it ends the process.
     */
    private void quitAppNonAcceptPrivacy() {
        PrivacyDialog.showAlert(SplashActivity.this,
                "提示",
                "已拒绝用户隐私政策，应用程序即将关闭",
                "确定",
                value -> {
                    AppUtils.killApp(SplashActivity.this);
                });
    }

    /**
     * With earlier consent the dialog is skipped and true is reported directly; a null listener
     * then gets nothing.
     */
    private void checkPrivacy(IPrivacyDialogResultListener listener) {
        if (!PrivacyDialog.isConfirmed(SplashActivity.this)) {
            PrivacyDialog.show(SplashActivity.this,
                    "用户隐私政策概要",
                    getPrivacyText(K_PROP_PRIVACY_FILE),
                    "同意", "不同意",
                    listener);
        } else {
            if (listener != null) {
                listener.onResult(true);
            }
        }
    }

    private void startMainActivity() {
        try {
            Intent intent = new Intent();//创建意图对象
            intent.setAction(Intent.ACTION_MAIN);
            intent.setPackage(getPackageName());
            String jumpClass = getJumpActivity();
            // A missing or empty meta-data value only logs and returns without finishing, so the
            // splash stays on screen.
            if (TextUtils.isEmpty(jumpClass)) {
                GLog.logError(String.format("no %s found in metadata, exit", K_TAG_JUMP_ACTIVITY));
                return;
            }
            intent.setClass(this, Class.forName(jumpClass));
            // Finishing the splash first removes it from the back stack, so Back from the new
            // activity does not return here.
            finish();
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            // A class name that cannot be loaded also leaves the splash open with only a stack
            // trace.
            e.printStackTrace();
        }
    }

    private String getJumpActivity() {
        String jumpActivity = null;
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
            jumpActivity = info.metaData.getString(K_TAG_JUMP_ACTIVITY);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Null when the package lookup fails or the key is absent.
        return jumpActivity;
    }


    private String getPrivacyText(String filename) {
        String text = "";
        try {
            text = AppUtils.readTextFileFromAssets(this, filename);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * If open fails, is stays null and BitmapFactory returns a null bitmap, leaving the view
     * blank; other failures, including close, are caught by the outer block.
     */
    private void renderImageResource(String assetPath, ImageView imageView) {
        try {
            Bitmap bitmap;
            AssetManager assetManager = getAssets();
            InputStream is = null;
            try {
                is = assetManager.open(assetPath);
            } catch (IOException e) {
                e.printStackTrace();
            }
            bitmap = BitmapFactory.decodeStream(is, null, new BitmapFactory.Options());
            if (is != null) {
                is.close();
            }
            imageView.setImageBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
