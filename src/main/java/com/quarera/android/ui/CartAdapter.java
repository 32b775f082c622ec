/*
 * Binds each print item of a multi-photo print order to a cart row that shows a thumbnail, a print
 * size and a quantity with plus and minus buttons. Row positions index into the item list taken
 * from the order, and removals and undo insertions are made directly on that list. Each quantity
 * change is pushed to Cart, the row is refreshed, and the change is reported to Analytics.
 * Quantity stays between 1 and QTY_MAX. Going below 1 deletes the row and shows an undo snackbar.
 * Thumbnail taps and undos go to the optional listener.
 */
package com.quarera.android.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.nispok.snackbar.listeners.ActionClickListener;
import com.nispok.snackbar.Snackbar;
import com.nispok.snackbar.SnackbarManager;
import com.quarera.android.Quarera;
import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.cache.ImageSettings;
import com.quarera.android.tools.imageloading.ImageLoaderManager;
import com.quarera.android.widget.ImageView;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.PrintItem;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.datamodel.PrintProduct;

import java.util.List;

public class CartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Upper bound for one item's quantity. At this value the plus button is tinted gray and
     * further presses change nothing.
     */
    private final static int QTY_MAX = 20;
    private final static String TAG = "CartAdapter";

    private Activity mActivity;
    /**
     * Taken from the order at construction. getItemCount, binding, deletion and undo all work on
     * this one list.
     */
    private List<PrintItem> mPrintItemList;
    private OnThumbCardImageClickListener mListener;
    /**
     * These are color values resolved once with ContextCompat.getColor and applied as tint filters
     * on the plus button. Only the gray one is ever set; the enabled state is restored by clearing
     * the filter.
     */
    private final int mQtyButtonColorResEnabled;
    private final int mQtyButtonColorResDisabled;
    private final PrintOrderMulti printOrderMulti;

    /**
     * Grid column count, passed unchanged to ImageLoaderManager for every preview load.
     */
    private int spanCount;

    /**
     * Callbacks to the hosting screen. Both calls are skipped when the listener is null.
     */
    public interface OnThumbCardImageClickListener {
        void requestOpenCropActivity(View image, PrintItem printItem);

        void itemUndoDeleted(int itemPosition);

    }

    public CartAdapter(Activity activity, PrintOrderMulti printOrderMulti, OnThumbCardImageClickListener listener, int spanCount) {
        mActivity = activity;

        this.printOrderMulti = printOrderMulti;
        mPrintItemList = printOrderMulti.getPrintItems();

        mListener = listener;

        mQtyButtonColorResEnabled = ContextCompat.getColor(activity, R.color.colorPrimary);

        mQtyButtonColorResDisabled = ContextCompat.getColor(activity, R.color.graymidlite);
        this.spanCount = spanCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cart_photo, parent, false);
        ViewTreeObserver vto = view.getViewTreeObserver();
        if (vto.isAlive()) {
            // On API 16 and above the listener removes itself on its first call, so width is
            // tracked once per created view. On older APIs it stays registered and reports again
            // on every layout pass.
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= 16) {
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    // On the call of this method, view possesses its final dimensions on screen
                    // Using the 160dpi baseline density to convert px to dp
                    float width = view.getWidth() / (mActivity.getResources().getDisplayMetrics().densityDpi / 160f);
                    // For example, a 480 px view at 320 dpi gives 480 / (320 / 160) = 240 dp. The
                    // value is truncated to int before tracking.
                    Analytics.trackOrderPreviewWidth((int) width, mActivity.getResources().getConfiguration().orientation);
                    Log.d(TAG, "onGlobalLayout: width : " + width);
                }
            });
        }

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        final PrintItem printItem = mPrintItemList.get(position);

        // The product is looked up by country, platform, package and product id to get the size
        // label and the analytics text.
        final PrintProduct printProduct = PrintProduct.getFromId(printOrderMulti.getCountry(),
                "ANDROID", Quarera.getAppPackageName(), printItem.getProductId());

        final ViewHolder holder = (ViewHolder) viewHolder;

        ImageLoaderManager.loadOrderPreviewPhoto(holder.mImageView, printItem, spanCount);

        Log.d(TAG, "printItem = " + printItem.getId() + " & colorFilter = " + ImageSettings.getColorMatrixColorFilter(printItem));
		holder.mImageView.setColorFilter(ImageSettings.getColorMatrixColorFilter(printItem));

        holder.mSizeLabel.setText(printProduct.getDisplaySize());
        holder.mQtyLabel.setText(String.valueOf(printItem.getQuantity()));

        // A recycled holder may still carry the gray tint from another row, so the tint is cleared
        // before the maximum is checked.
        holder.mAddQuantity.clearColorFilter();
        if (printItem.getQuantity() == QTY_MAX) {
            holder.mAddQuantity.setColorFilter(mQtyButtonColorResDisabled);
        }

        // Listeners are recreated on every bind, so each one captures this bind's printItem and
        // holder.
        holder.mAddQuantity.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Quantity is read from printItem at click time, not from the label. At 19 a tap
                // selects 20 and grays the button. At 20 newQty is 21, so nothing is selected.
                int newQty = printItem.getQuantity() + 1;
                if (newQty <= QTY_MAX) {
                    Cart.select(printItem, newQty);
                    holder.mQtyLabel.setText("" + newQty);
                    // Rebinding the row reapplies the label and the tint from printItem's current
                    // quantity.
                    notifyItemChanged(holder.getAdapterPosition());
                    Analytics.trackQuantityChanged("added1_Cart_" + printProduct.getDisplaySize() + "_" + newQty);
                }
                if (newQty == QTY_MAX) {
                    holder.mAddQuantity.setColorFilter(mQtyButtonColorResDisabled);
                }
            }
        });

        holder.mSubstractQuantity.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Leaving the maximum restores the plus button's normal look before the decrement.
                if (printItem.getQuantity() == QTY_MAX) {
                    holder.mAddQuantity.clearColorFilter();
                }
                int newQty = printItem.getQuantity() - 1;
                // Only a current quantity of 1 reaches this branch, so the item is deleted instead
                // of dropping to zero.
                if (newQty == 0) {
                    final int itemPosition = holder.getAdapterPosition();
                    // -1 is RecyclerView.NO_POSITION: the holder no longer maps to an adapter
                    // position, so the tap is ignored.
                    if (itemPosition != -1) {
                        Cart.remove(printItem.getPhoto(), printItem.getProductId());
                        mPrintItemList.remove(printItem);
                        notifyItemRemoved(itemPosition);
                        Analytics.trackItemRemoved();

                        // Undo re-inserts the same item at the index it had when it was removed
                        // and selects it again with quantity 1. That matches its quantity before
                        // deletion, because deletion only happens from 1.
                        SnackbarManager.show(Snackbar.with((Context) mActivity)
                                        .text("Photo deleted")
                                        .actionLabel("Undo")
                                        .actionColor(Color.YELLOW)
                                        .actionListener(new ActionClickListener() {
                                            @Override
                                            public void onActionClicked(Snackbar snackbar) {
                                                mPrintItemList.add(itemPosition, printItem);
                                                notifyItemInserted(itemPosition);
                                                Cart.select(printItem, 1);

                                                if (mListener != null) {
                                                    mListener.itemUndoDeleted(itemPosition);
                                                }
                                            }
                                        })
                                , mActivity);
                    }

                } else if (newQty > 0) {
                    Cart.select(printItem, newQty);
                    holder.mQtyLabel.setText("" + newQty);
                    notifyItemChanged(holder.getAdapterPosition());
                    Analytics.trackQuantityChanged("substr1_Cart_" + printProduct.getDisplaySize() + "_" + newQty);

                }
            }
        });

        // The listener receives the thumbnail's parent view, not the image itself.
        holder.mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.requestOpenCropActivity((View) holder.mImageView.getParent(), printItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mPrintItemList.size();
    }


    /**
     * Looks up the row's child views once per created holder, so binding does not search the tree
     * again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImageView;
        public TextView mSizeLabel;
        public TextView mQtyLabel;
        public ImageView mAddQuantity;
        public ImageView mSubstractQuantity;

        public ViewHolder(View v) {
            super(v);
            mImageView = (ImageView) v.findViewById(R.id.thumb_img);
            mSizeLabel = (TextView) v.findViewById(R.id.size);
            mQtyLabel = (TextView) v.findViewById(R.id.quantity);
            mAddQuantity = (ImageView) v.findViewById(R.id.add_quantity);
            mSubstractQuantity = (ImageView) v.findViewById(R.id.substract_quantity);
        }
    }


}
