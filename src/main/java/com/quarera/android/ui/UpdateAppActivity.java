/*
 * Update prompt. An A/B flag picks one of two layouts, the update action opens the market URL and
 * logs the variant that was tapped, and Back sends the task to the background instead of
 * finishing.
 */
package com.quarera.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.quarera.android.tools.AbTestManager;
import com.quarera.android.tools.Analytics;
import com.quarera.cardprint.R;
import com.quarera.conf.Config;

public class UpdateAppActivity extends AbstractActivity {

  private boolean mIsA;

  @Override
  protected int getLayoutId() {
    // The flag is stored so that onUpdateClick reports the same variant whose layout was chosen
    // here.
    mIsA = AbTestManager.isA("android_update_app");
    return mIsA ? R.layout.activity_updateapp : R.layout.activity_updateapp_variantdesigned;
  }

  void onUpdateClick(View view) {
    startActivity(
        new Intent(Intent.ACTION_VIEW, Uri.parse(Config.MARKET_URL)));
    Analytics.trackButtonTapped(mIsA ? "UpdateAppA" : "UpdateAppB");
  }

  @Override
  public void onBackPressed() {
    moveTaskToBack(true);
  }


}
