/*
 * Two Robolectric tests build an N with its fields c_2, p, e_3 and j filled in. Each then calls
 * onAnimationEnd on an M made from that N, a flag and a string. They check j, the visibility of
 * e_3, and the lastName, lastEvent and lastData fields of c_2.
 */
package com.dralanix.uniwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.view.animation.AlphaAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MTest {

    /**
     * j is the animation later passed to onAnimationEnd, and both tests expect it to be null
     * afterwards.
     */
    private static N webView() {
        N webView = new N();
        webView.c_2 = new N.Messenger();
        webView.p = new N.Named("main");
        webView.e_3 = new View(RuntimeEnvironment.getApplication());
        webView.j = new AlphaAnimation(0f, 1f);
        return webView;
    }

    @Test
    public void showEndsWithShowTransitionFinished() {
        N webView = webView();
        // With true and "t-show", the test expects e_3 visible and ShowTransitionFinished reported
        // with the name "main" and that string.
        new M(webView, true, "t-show").onAnimationEnd(webView.j);

        assertNull(webView.j);
        assertEquals(View.VISIBLE, webView.e_3.getVisibility());
        assertEquals("main", webView.c_2.lastName);
        assertEquals(g2.ShowTransitionFinished, webView.c_2.lastEvent);
        assertEquals("t-show", webView.c_2.lastData);
    }

    @Test
    public void hideMakesTheViewInvisibleThenHideTransitionFinished() {
        N webView = webView();
        // With false, the test expects e_3 INVISIBLE and HideTransitionFinished with "t-hide"; the
        // name is not checked here.
        new M(webView, false, "t-hide").onAnimationEnd(webView.j);

        assertNull(webView.j);
        assertEquals(View.INVISIBLE, webView.e_3.getVisibility());
        assertEquals(g2.HideTransitionFinished, webView.c_2.lastEvent);
        assertEquals("t-hide", webView.c_2.lastData);
    }
}
