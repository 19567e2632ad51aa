package com.dralanix.uniwebview;

/**
 * Stand-in for the web view plugin's event names.
 */
public enum g2 {
    ShowTransitionFinished,
    HideTransitionFinished
}
