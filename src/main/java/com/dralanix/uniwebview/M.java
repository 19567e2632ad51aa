/*
 * When a show or hide animation on N ends, reports ShowTransitionFinished or
 * HideTransitionFinished through c_2 with p's name and the transitionId given at construction; the
 * hide path also makes e_3 INVISIBLE.
 */
package com.dralanix.uniwebview;

import android.view.View;
import android.view.animation.Animation;

/**
 * Clears webView.j on both paths before the finish is reported.
 */
public final class M implements Animation.AnimationListener {
  public final N webView;
  public final boolean show;
  public final String transitionId;

  public M(N webView, boolean show, String transitionId) {
    this.webView = webView;
    this.show = show;
    this.transitionId = transitionId;
  }

  @Override
  public final void onAnimationStart(Animation animation) {}

  @Override
  public final void onAnimationEnd(Animation animation) {
    this.webView.j = null;
    if (this.show) {
      this.webView.c_2.a(this.webView.p.getName(), g2.ShowTransitionFinished, this.transitionId);
    } else {
      // e_3 is set INVISIBLE before the hide event is sent, so it is already hidden when c_2.a
      // runs.
      this.webView.e_3.setVisibility(View.INVISIBLE);
      this.webView.c_2.a(this.webView.p.getName(), g2.HideTransitionFinished, this.transitionId);
    }
  }

  @Override
  public final void onAnimationRepeat(Animation animation) {}
}
