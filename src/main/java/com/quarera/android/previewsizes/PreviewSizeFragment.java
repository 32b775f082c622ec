/*
 * Shows one photo previewed at one print product's size, with a quantity stepper, a unit price and
 * an animated subtotal, and keeps that quantity in step with the shared Cart. onCreate finds the
 * PrintItem for the photo and product by looking first in the cart's PrintOrderMulti, then in
 * PrintItemsHolder, and otherwise creates a zero-quantity item; it then registers on the default
 * EventBus. onCreateView builds the layout, loads the photo with the item's crop and color matrix,
 * and wires the plus and minus buttons. Those buttons go through Cart.addPrintItem, Cart.select
 * and Cart.remove, and each change is reported to an optional QuantityChangeListener. Tapping the
 * photo or the readjust button opens PreviewCropActivity, and the "refresh_crop" and
 * "refresh_selection" string events redraw the image or resync the quantity.
 */
package com.quarera.android.previewsizes;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quarera.android.tools.ActivityResultCodes;
import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.MarketingManager;
import com.quarera.android.tools.PrintItemsHolder;
import com.quarera.android.tools.SharedPreferencesManager;
import com.quarera.android.tools.SizeManager;
import com.quarera.android.tools.imageloading.ImageLoaderManager;
import com.quarera.android.tools.imageloading.ImageTransformationManager;
import com.quarera.android.ui.PreviewCropActivity;
import com.quarera.android.widget.ImageView;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PrintItem;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.common.tool.ToolString;
import com.quarera.conf.Config;
import com.robinhood.ticker.TickerView;
import com.robinhood.ticker.TickerUtils;

import de.greenrobot.event.EventBus;

public class PreviewSizeFragment extends Fragment {

  /**
   * Bundle keys written by newInstance and read back in onCreate.
   */
  protected static final String PRINT_PRODUCT = "print_product";
  protected static final String PHOTO = "photo";

  /**
   * Upper bound for the stepper; the plus button is greyed when the quantity reaches it.
   */
  protected static final int QTY_MAX = 20;

  protected PrintProduct mPrintProduct;
  protected Photo mPhoto;
  /**
   * The item whose quantity the stepper edits; it is replaced by a fresh zero-quantity item when
   * the count drops to zero.
   */
  protected PrintItem mPrintItem;

  protected ImageView mImageView;
  protected TextView mAddQuantity;
  protected TextView mSubstractQuantity;
  protected TickerView mSubtotalText;
  protected TextView mUnitCostText;
  protected TextView mQtyLabel;

  /**
   * Set through setQuantityChangeListener and may be null, so every call on it is guarded.
   */
  protected QuantityChangeListener mListener;

  /**
   * Both values are stored as Serializable arguments, so they come back with the fragment when it
   * is recreated.
   */
  public static PreviewSizeFragment newInstance(PrintProduct printProduct, Photo photo) {
    PreviewSizeFragment fragment = new PreviewSizeFragment();
    Bundle args = new Bundle();
    args.putSerializable(PRINT_PRODUCT, printProduct);
    args.putSerializable(PHOTO, photo);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // When arguments are absent, nothing is resolved and the fragment never registers on the
    // EventBus.
    if (null != getArguments()) {
      mPrintProduct = (PrintProduct) getArguments().getSerializable(PRINT_PRODUCT);
      mPhoto = (Photo) getArguments().getSerializable(PHOTO);
      PrintOrderMulti printCart = Cart.getPrintOrderMulti();
      if (null != printCart) {
        mPrintItem = printCart.getPrintItem(mPhoto, mPrintProduct.getId());
      }
      // The holder lookup runs only when no cart exists or the cart lacks the item; a newly
      // created item is registered in the holder so later lookups for the same photo and product
      // find it.
      if (null == mPrintItem) {
        mPrintItem = PrintItemsHolder.getInstance().getPrintItem(mPhoto, mPrintProduct.getId());
        if (null == mPrintItem) {
          mPrintItem = new PrintItem(mPhoto, mPrintProduct.getId(), 0);
          PrintItemsHolder.getInstance().addPrintItem(mPrintItem);
        }
      }
      // Registration lets onEventMainThread receive posted events; onDestroy unregisters.
      EventBus.getDefault().register(this);
    }
  }

  /**
   * Compares the product id against one of two fixed ids chosen by Config.isProdData(); a match
   * makes onCreateView inflate the magnet layout.
   */
  public boolean isMagnet(PrintProduct printProduct) {
    return printProduct.getId().equals(Config.isProdData() ? "6340001" : "6530001");
  }

  // Sizes the pen view relative to the screen width.
  private void layoutPenView(View view) {
    View pen = view.findViewById(R.id.pen);
    final ViewGroup.LayoutParams layoutParams = pen.getLayoutParams();
    // Example: if the screen width minus the scaled 64 margin is 1000 px, the width is 600 px and
    // the height is round(600 × 0.1875) = 113 px, since 112.5 rounds up.
    int width =
            Math.round((SizeManager.getScreenSize().x - SizeManager.getScaledSize(64.0f)) * 0.6f);
    layoutParams.height = Math.round(width * 0.1875f);
    layoutParams.width = width;
    pen.setLayoutParams(layoutParams);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view;
    if (isMagnet(mPrintProduct)) {
      view = inflater.inflate(R.layout.fragment_previewsize_magnet, container, false);
      layoutPenView(view);
    } else {
      view = inflater.inflate(R.layout.fragment_previewsize, container, false);
    }

    mImageView = (ImageView) view.findViewById(R.id.image_view);
    if (null != mPrintItem) {
      ImageLoaderManager.loadPreviewSizesPhoto(mImageView, mPrintProduct, mPhoto,
          mPrintItem.getCropInfo());
    } else {
      ImageLoaderManager.loadPreviewSizesPhoto(mImageView, mPrintProduct, mPhoto);
    }

    Button button = (Button) view.findViewById(R.id.readjust_button);

    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        animateCropScreen(mImageView);
        Analytics.trackOpenCropFromPreview("button");
      }
    });

    mImageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        animateCropScreen(mImageView);
        Analytics.trackOpenCropFromPreview("image");
      }
    });

    mQtyLabel = (TextView) view.findViewById(R.id.quantity);
    mAddQuantity = (TextView) view.findViewById(R.id.add_quantity);
    mSubstractQuantity = (TextView) view.findViewById(R.id.substract_quantity);
    mUnitCostText = (TextView) view.findViewById(R.id.unit_cost_text);
    mSubtotalText = (TickerView) view.findViewById(R.id.price_text_view);
    // The ticker animates digit changes using the US currency character list, so each setText in
    // updateSubtotal rolls from the old price to the new one.
    mSubtotalText.setCharacterList(TickerUtils.getDefaultListForUSCurrency());
    mSubtotalText.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        Analytics.trackClickOnPriceInPreview();
      }
    });

    int initialQuantitiy = 0;
    if (null != mPrintItem) {
      initialQuantitiy = mPrintItem.getQuantity();
      setColorMatrix();
    }

    // The listener is told the starting quantity at once, so a host sees the stored count before
    // any tap.
    if (null != mListener) {
      mListener.onQuantityChanged(initialQuantitiy, mPrintProduct);
    }

    updateSubtotal(initialQuantitiy);
    mQtyLabel.setText(String.valueOf(initialQuantitiy));

    // Only one button is greyed here: the plus button at 20 or the minus button at 0; any other
    // value leaves both with their layout backgrounds.
    if (initialQuantitiy == QTY_MAX) {
      mAddQuantity.setBackgroundResource(
          R.drawable.previewsizes_circlebackgrounddisabled_alphawhite);
    } else if (initialQuantitiy == 0) {
      mSubstractQuantity.setBackgroundResource(
          R.drawable.previewsizes_circlebackgrounddisabled_alphawhite);
    }

    mAddQuantity.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        boolean addingOrderAccepted = true;
        SharedPreferencesManager.setBooleanProperty("has_increased_quantity", true);

        // The first increment from zero must first add the item to the cart. If the cart refuses,
        // showMaxSizeMessage runs and the quantity stays at 0. On success the minus button is
        // re-enabled and default crop values are taken from the loaded drawable.
        if (mPrintItem.getQuantity() == 0) {
          addingOrderAccepted = Cart.addPrintItem(mPrintItem);
          if (addingOrderAccepted) {
            mSubstractQuantity.setBackgroundResource(R.drawable.all_circlebackground_alphawhite);
            setCropInfos();
            MarketingManager.trackAddedToCart();
          } else {
            Cart.showMaxSizeMessage();
          }
        }

        if (addingOrderAccepted) {
          // Example: at 19 a tap gives 20, which is selected and then greys the plus button; at 20
          // a tap computes 21, fails the bound and changes nothing.
          int qty = mPrintItem.getQuantity() + 1;
          if (qty <= QTY_MAX) {
            Cart.select(mPrintItem, qty);
            mQtyLabel.setText(String.valueOf(qty));
            Analytics.trackQuantityChanged("added1_PreviewSize_" + mPrintProduct.getDisplaySize() +
                "_" +
                qty);
            if (null != mListener) {
              mListener.onQuantityChanged(qty, mPrintProduct);
            }
            updateSubtotal(qty);
          }
          if (qty == QTY_MAX) {
            mAddQuantity.setBackgroundResource(R.drawable.previewsizes_circlebackgrounddisabled_alphawhite);
          }
        }
      }
    });

    mSubstractQuantity.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Leaving the maximum re-enables the plus button before the decrement is applied.
        if (mPrintItem.getQuantity() == QTY_MAX) {
          mAddQuantity.setBackgroundResource(R.drawable.all_circlebackground_alphawhite);
        }

        // From 1 the result is 0: the item is removed from the cart, replaced by a new
        // zero-quantity PrintItem registered in PrintItemsHolder, and the minus button is greyed.
        // From 0 the result is -1, which matches neither branch, so the tap has no effect.
        int qty = mPrintItem.getQuantity() - 1;
        if (qty > 0) {
          Cart.select(mPrintItem, qty);
          mQtyLabel.setText(String.valueOf(qty));
          Analytics.trackQuantityChanged("substr1_PreviewSize_" + mPrintProduct.getDisplaySize() +
              "_" + qty);
          if (null != mListener) {
            mListener.onQuantityChanged(qty, mPrintProduct);
          }
          updateSubtotal(qty);
        } else if (qty == 0) {
          mSubstractQuantity.setBackgroundResource(R.drawable.previewsizes_circlebackgrounddisabled_alphawhite);
          Cart.remove(mPhoto, mPrintProduct.getId());
          mPrintItem = new PrintItem(mPhoto, mPrintProduct.getId(), 0);
          PrintItemsHolder.getInstance().addPrintItem(mPrintItem);
          mQtyLabel.setText(String.valueOf(0));
          if (null != mListener) {
            mListener.onQuantityChanged(qty, mPrintProduct);
          }
          updateSubtotal(qty);
        }
      }
    });
    // The unit price is formatted for the product's country with a fixed " ea." suffix and does
    // not depend on quantity.
    String unitPrice = ToolString.getCurrencyPrice(mPrintProduct.getCountry(),
        mPrintProduct.getPrice()) + " ea.";
    mUnitCostText.setText(unitPrice);

    return view;
  }

  /**
   * The subtotal is the price times the quantity, formatted for the product's country; a quantity
   * of 0 yields a zero amount.
   */
  private void updateSubtotal(int quantity) {
    String subtotalPrice = ToolString.getCurrencyPrice(mPrintProduct.getCountry(),
        mPrintProduct.getPrice() * quantity);
    mSubtotalText.setText(subtotalPrice);
  }

  /**
   * Applies the item's stored color matrix as a filter, or clears any filter when the item has
   * none, so the preview matches the item's color settings.
   */
  private void setColorMatrix() {
    if (mPrintItem.getColorMatrix() != null) {
      ColorMatrix colorMatrix = new ColorMatrix(mPrintItem.getColorMatrix().getMatrixTab());
      if (colorMatrix != null) {
        ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix);
        mImageView.setColorFilter(colorFilter);
      }
    } else {
      mImageView.clearColorFilter();
    }
  }

  /**
   * Passes the view's on-screen position and size so PreviewCropActivity can animate out of the
   * preview. The zero transition override suppresses the default window animation, and the result
   * returns under CROP_FROM_PREVIEW_REQUEST_CODE.
   */
  protected void animateCropScreen(View view) {
    int[] location = new int[2];
    view.getLocationOnScreen(location);
    int originalOrientation = getContext().getResources().getConfiguration().orientation;

    PreviewCropActivity.startActivity(getActivity(), mPhoto, location, view, view.getWidth(),
        view.getHeight(),
        location[1], location[0], originalOrientation, true, true,
        ActivityResultCodes.CROP_FROM_PREVIEW_REQUEST_CODE, mPrintProduct.getId());
    getActivity().overridePendingTransition(0, 0);
  }

  @SuppressWarnings("unused")
  public void onEventMainThread(String event) {
    if ("refresh_crop".equals(event)) {
      if (null != mPrintItem) {
        ImageLoaderManager.loadPreviewSizesPhoto(mImageView, mPrintProduct, mPhoto,
            mPrintItem.getCropInfo());
        setColorMatrix();
      } else {
        ImageLoaderManager.loadPreviewSizesPhoto(mImageView, mPrintProduct, mPhoto);
        mImageView.clearColorFilter();
      }
    } else if ("refresh_selection".equals(event)) {
      // If a cart exists but lacks this photo and product, the item is zeroed in place. With no
      // cart at all, the field is replaced by mPrintItem.clone() before zeroing. In both cases the
      // label and subtotal are then redrawn from the item's quantity.
      PrintOrderMulti printCart = Cart.getPrintOrderMulti();
      if (null != printCart) {
        if (printCart.getPrintItem(mPhoto, mPrintProduct.getId()) == null) {
          mPrintItem.setQuantity(0);
        }
      } else {
        mPrintItem = mPrintItem.clone();
        mPrintItem.setQuantity(0);
      }

      int initialQuantitiy = mPrintItem.getQuantity();
      updateSubtotal(initialQuantitiy);
      mQtyLabel.setText(String.valueOf(initialQuantitiy));
    }
  }

  /**
   * Fills default crop values only when the item has none and the image has loaded, computing them
   * from the product and the drawable's intrinsic size.
   */
  public void setCropInfos() {
    if (mPrintItem.getCropInfo() == null) {
      Drawable drawable = mImageView.getDrawable();
      if (drawable != null) {
        float[] defaultCropInfos = ImageTransformationManager.getDefaultCropInfos(mPrintProduct,
            drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        mPrintItem.setCropInfo(defaultCropInfos);
      }
    }
  }

  @Override
  public void onDestroy() {
    // Unregisters before super so no further events reach the destroyed fragment.
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  public void setQuantityChangeListener(QuantityChangeListener listener) {
    mListener = listener;
  }

  /**
   * Called with the new quantity and the product when the view is created and after each accepted
   * change.
   */
  public interface QuantityChangeListener {
    void onQuantityChanged(int quantity, PrintProduct product);
  }
}
