/*
 * Runs a Unity player as the activity's whole content and forwards the activity's lifecycle and
 * focus changes to it. onCreate first passes the intent's "unity" extra through
 * updateUnityCommandLineArguments and stores the result back in the same intent. Only then does it
 * build the player, so the player reads the updated value. The mUnityPlayer field is set there,
 * and every later callback relies on it.
 */
package com.misaza.gamelauncher;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

/**
 * Hosts the Unity player. The launch intent's "unity" extra is Unity's command line; subclasses
 * may change it in updateUnityCommandLineArguments before the player reads it.
 */
public class UnityPlayerCompatActivity extends Activity {
    private static final String K_UNITY_COMMAND_LINE = "unity";

    protected UnityPlayer mUnityPlayer;

    protected String updateUnityCommandLineArguments(String cmdLine) {
        return cmdLine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        String cmdLine = updateUnityCommandLineArguments(getIntent().getStringExtra(K_UNITY_COMMAND_LINE));
        // This write must stay ahead of the UnityPlayer constructor below; the launcher tests read
        // the rewritten line back from this same extra.
        getIntent().putExtra(K_UNITY_COMMAND_LINE, cmdLine);

        mUnityPlayer = new UnityPlayer(this);
        setContentView(mUnityPlayer);
        mUnityPlayer.requestFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mUnityPlayer.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mUnityPlayer.pause();
    }

    @Override
    protected void onDestroy() {
        mUnityPlayer.destroy();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        mUnityPlayer.windowFocusChanged(hasFocus);
    }

    public void setHapticFeedbackEnabled(boolean enabled) {
        mUnityPlayer.setHapticFeedbackEnabled(enabled);
    }
}
