/*
 * Starts the Unity player with a graphics API picked by VKQualitySelector: the selector is built
 * and initialized before super.onCreate, and its choice is added to Unity's command line through
 * updateUnityCommandLineArguments.
 */
package com.misaza.gamelauncher;

import android.os.Bundle;

public class GameLauncherActivity extends UnityPlayerCompatActivity {

    private VKQualitySelector vkQualitySelector;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        vkQualitySelector = new VKQualitySelector(this);
        vkQualitySelector.initialize();

        super.onCreate(savedInstanceState);
        this.setHapticFeedbackEnabled( true);
    }

    @Override
    protected String updateUnityCommandLineArguments(String cmdLine)
    {
        return vkQualitySelector.updateUnityCommandLineArguments(cmdLine);
    }
}
