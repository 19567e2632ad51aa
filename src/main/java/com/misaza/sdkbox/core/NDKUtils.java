package com.misaza.sdkbox.core;

/**
 * Loads the project's native library (src/main/cpp) once per process.
 */
public class NDKUtils {
    private static final String LIB_NAME = "sdkbox";
    private static boolean isLoaded = false;

    public static synchronized void loadLibrary() {
        if (isLoaded) {
            return;
        }
        System.loadLibrary(LIB_NAME);
        isLoaded = true;
    }
}
