package com.dralanix.uniwebview;

import android.view.View;
import android.view.animation.Animation;
import android.util.Log;

/**
 * Stand-in for the web view plugin's view holder, with the fields M uses: j the running
 * animation, c_2 the messenger to the game, p the web view's name, e_3 the web view's View.
 */
public class N {
    public Animation j;
    public Messenger c_2;
    public Named p;
    public View e_3;

    /**
     * Hands an event on to the game; here it is kept as the last event and logged.
     */
    public static class Messenger {
        public String lastName;
        public g2 lastEvent;
        public String lastData;

        public void a(String name, g2 event, String data) {
            lastName = name;
            lastEvent = event;
            lastData = data;
            Log.i("UniWebView", name + " " + event + " " + data);
        }
    }

    public static class Named {
        private final String name;

        public Named(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
