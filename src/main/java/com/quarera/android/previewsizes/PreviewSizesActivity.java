/*
 * Shows one photo's print options as ViewPager pages, one per catalog product whose type the app
 * has enabled. onCreate reads the photo from the intent and fills mPrintProducts, which the pager
 * adapter later reads by position. afterContentView wires the pager, the back button and the cart
 * label. Each page reports quantity changes back to the activity, which marks the result as
 * changed and redraws the cart total.
 */
package com.quarera.android.previewsizes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.quarera.android.Flavor;
import com.quarera.android.Quarera;
import com.quarera.android.tools.Cart;
import com.quarera.android.ui.AbstractActivity;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.common.tool.ToolString;
import com.quarera.conf.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Sizes and quantities of one photo: one PreviewSizeFragment page per enabled print product, and
 * the cart total, updated as quantities change.
 */
public class PreviewSizesActivity extends AbstractActivity
    implements PreviewSizeFragment.QuantityChangeListener {

  protected Photo mPhoto;
  protected final List<PrintProduct> mPrintProducts = new ArrayList<>();
  protected ViewPager mViewPager;
  protected TextView mCartText;

  /**
   * Same extras as PreviewCropActivity.startActivity: the photo under ".photo", then the position
   * and size of the view it was opened from. The caller gets RESULT_OK back once a quantity has
   * changed.
   */
  public static void startActivity(Activity activity, Photo photo, int[] parentCoordinates,
                                   int cardWidth, int cardHeight, int cardTop, int cardLeft,
                                   int baseOrientation, boolean selected, boolean animateToLibrary,
                                   int requestCode) {
    Intent intent = new Intent(activity, PreviewSizesActivity.class);
    intent.putExtra(".photo", photo);
    // parentCoordinates holds left at index 0 and top at index 1, so it needs at least two
    // elements.
    intent.putExtra(".top", parentCoordinates[1]);
    intent.putExtra(".left", parentCoordinates[0]);
    intent.putExtra(".cardWidth", cardWidth);
    intent.putExtra(".cardHeight", cardHeight);
    intent.putExtra(".cardTop", cardTop);
    intent.putExtra(".cardLeft", cardLeft);
    intent.putExtra(".orientation", baseOrientation);
    intent.putExtra(".selected", selected);
    intent.putExtra(".animateExit", animateToLibrary);
    activity.startActivityForResult(intent, requestCode);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_previewsizes;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mPhoto = (Photo) getIntent().getSerializableExtra(".photo");
    // The products of the types this app prints, in catalog order.
    List<PrintProduct.TYPE> types = Flavor.getPrintProductsEnabled();
    for (PrintProduct product : PrintProduct.getAll(Config.getCountry(), "ANDROID",
        Quarera.getAppPackageName())) {
      // Products of other types are skipped, so page i always shows mPrintProducts.get(i), in
      // catalog order.
      if (types.contains(product.getType())) {
        mPrintProducts.add(product);
      }
    }
  }

  @Override
  protected void afterContentView() {
    super.afterContentView();

    mViewPager = (ViewPager) findViewById(R.id.viewpager);
    // The adapter creates a page for each entry in mPrintProducts.
    mViewPager.setAdapter(new PreviewSizesPagerAdapter(getSupportFragmentManager()));

    findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Finishing keeps any result already set, so RESULT_OK still reaches the caller if a
        // quantity changed before Back was pressed.
        finish();
      }
    });

    mCartText = (TextView) findViewById(R.id.cart_text);
    renderCart();
  }

  @Override
  public void onQuantityChanged(int quantity, PrintProduct product) {
    // Until some quantity changes, no result is set and the caller gets Android's default
    // RESULT_CANCELED.
    setResult(RESULT_OK);
    renderCart();
  }

  /**
   * The cart total, or zero in the country's currency when there is no cart.
   */
  protected void renderCart() {
    // The label is looked up in afterContentView, so a call before that point updates nothing.
    if (mCartText == null) {
      return;
    }
    PrintOrderMulti printOrderMulti = Cart.getPrintOrderMulti();
    if (printOrderMulti != null) {
      // The total comes from Flavor.getOrderTotal and is formatted in the cart's own country, not
      // the device's configured one.
      mCartText.setText(ToolString.getCurrencyPrice(printOrderMulti.getCountry(),
          Flavor.getOrderTotal(printOrderMulti)));
    } else {
      mCartText.setText(ToolString.getCurrencyPrice(Config.getCountry(), 0.0));
    }
  }

  private class PreviewSizesPagerAdapter extends FragmentPagerAdapter {

    PreviewSizesPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      // Each fragment gets the same photo and reports its quantity changes back to this activity.
      PreviewSizeFragment fragment =
          PreviewSizeFragment.newInstance(mPrintProducts.get(position), mPhoto);
      fragment.setQuantityChangeListener(PreviewSizesActivity.this);
      return fragment;
    }

    @Override
    public int getCount() {
      // With no enabled products the pager has no pages.
      return mPrintProducts.size();
    }
  }
}
