package com.quarera.android.tools;

import android.view.View;

public class ScrollUtils {
  /**
   * Runnable posted while scrolling; currently does nothing when it runs.
   */
  private static ScrollSetter mScrollSetter = new ScrollSetter();

  /**
   * Delay in milliseconds after which the scroll setter runs when scroll()
   * is called
   */
  private static final int SET_SCROLL_FALSE_DELAY = 50;

  private static class ScrollSetter implements Runnable {
    @Override
    public void run() {
    }
  }

  /**
   * Removing before posting keeps at most one pending run, so each call during a scroll pushes it
   * back another 50 ms.
   */
  public static void scroll(View view) {
    view.getHandler().removeCallbacks(mScrollSetter);
    view.getHandler().postDelayed(mScrollSetter, SET_SCROLL_FALSE_DELAY);
  }
  /**
   * Cancels any pending run without posting a new one.
   */
  public static void settling(View view) {
    view.getHandler().removeCallbacks(mScrollSetter);
  }

  public static void idle(View view) {
    view.getHandler().removeCallbacks(mScrollSetter);
  }
}
