/*
 * Contract for loading a named native library; implementations may throw UnsatisfiedLinkError or
 * SecurityException.
 */
package com.misaza.sdkbox.core;

public  interface ILibLoader {
    void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException;
}
