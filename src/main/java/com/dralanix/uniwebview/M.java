package com.dralanix.uniwebview;

import android.view.View;
import android.view.animation.Animation;

/**
 * Clears a.j on both paths before the finish is reported.
 */
public final class M implements Animation.AnimationListener {
  public final N a;
  public final boolean b;
  public final String c;

  public M(N webView, boolean show, String transitionId) {
    this.a = webView;
    this.b = show;
    this.c = transitionId;
  }

  @Override
  public final void onAnimationStart(Animation animation) {}

  @Override
  public final void onAnimationEnd(Animation animation) {
    this.a.j = null;
    if (this.b) {
      this.a.c_2.a(this.a.p.getName(), g2.ShowTransitionFinished, this.c);
    } else {
      // Hiding waits until the animation ends, so the view stays visible while it animates out.
      this.a.e_3.setVisibility(View.INVISIBLE);
      this.a.c_2.a(this.a.p.getName(), g2.HideTransitionFinished, this.c);
    }
  }

  @Override
  public final void onAnimationRepeat(Animation animation) {}
}
