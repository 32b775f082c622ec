/*
 * Feeds a RecyclerView with preview cells for an order's print items and pads the row with empty
 * placeholder cells so it spans the screen width. getItemCount returns the larger of the item
 * count and a minimum derived from screen width. onBindViewHolder shows each real item's photo,
 * colour filter, display size and quantity, and binds every position past the list as a
 * placeholder with hidden photo and a clothespin at a random offset.
 */
package com.quarera.android.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quarera.android.Quarera;
import com.quarera.android.tools.SizeManager;
import com.quarera.android.tools.cache.ImageSettings;
import com.quarera.android.tools.imageloading.ImageLoaderManager;
import com.quarera.android.widget.ImageView;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.PrintItem;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.datamodel.PrintProduct;

import java.util.List;

public class OrderDetailPreviewAdapter extends RecyclerView.Adapter<OrderDetailPreviewAdapter.ViewHolder> {

    private List<PrintItem> mPrintItemList;
    private PrintOrderMulti mPrintOrderMulti;

    /**
     * printOrderMulti must be non-null; its item list is read once here and used for every later
     * bind and count.
     */
    public OrderDetailPreviewAdapter(PrintOrderMulti printOrderMulti) {
        mPrintOrderMulti = printOrderMulti;
        mPrintItemList = printOrderMulti.getPrintItems();
    }

    @Override
    public OrderDetailPreviewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_orderdetail_preview, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(OrderDetailPreviewAdapter.ViewHolder holder, int position) {
        // Positions at or past the list size are the padding slots added by getItemCount.
        if(position < mPrintItemList.size()) {
            PrintItem printItem = mPrintItemList.get(position);

            // The product is looked up from the order's country and the item's product id, and its
            // display size is used below without a null check.
            PrintProduct printProduct = PrintProduct.getFromId(mPrintOrderMulti.getCountry(), "ANDROID", Quarera.getAppPackageName(), printItem.getProductId());

            holder.mImageView.setVisibility(View.VISIBLE);
            ImageLoaderManager.loadOrderDetailPhoto(holder.mImageView, printItem);

            holder.mImageView.setColorFilter(ImageSettings.getColorMatrixColorFilter(printItem));

            holder.mImageViewShadow.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the pin's layout space in real item cells.
            holder.mEmptyImageClothePin.setVisibility(View.INVISIBLE);

            holder.mSizeLabel.setText(printProduct.getDisplaySize());
            holder.mQtyLabel.setText(String.valueOf(printItem.getQuantity()));
        } else {
            // Placeholder slot: hide the photo and show an empty clothespin at a random offset
            holder.mImageView.setVisibility(View.INVISIBLE);
            holder.mImageViewShadow.setVisibility(View.INVISIBLE);


            ((RelativeLayout.LayoutParams)holder.mEmptyImageClothePin.getLayoutParams()).setMargins((int) (SizeManager.getScaledSize((float) (40.0 + Math.random() * 100))), 0, 0, 0);
            holder.mEmptyImageClothePin.setVisibility(View.VISIBLE);

            // Clears labels a recycled holder may still show from a real item.
            holder.mSizeLabel.setText("");
            holder.mQtyLabel.setText("");
        }
    }

    @Override
    public int getItemCount() {
        // At least enough slots to fill the screen width
        int addingEmptyImageNum = (SizeManager.getScreenSize().x / SizeManager.getScaledSize(190.0F) + 1);

        return mPrintItemList.size() >= addingEmptyImageNum ? mPrintItemList.size() : addingEmptyImageNum;
    }

    /**
     * Caches the subviews of one preview cell so binds need no repeated lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView mImageView;
        public TextView mSizeLabel;
        public TextView mQtyLabel;
        public View mEmptyImageClothePin;
        public View mImageViewShadow;

        public ViewHolder(View v) {
            super(v);
            mImageView = (ImageView) v.findViewById(R.id.image_view);
            mSizeLabel = (TextView) v.findViewById(R.id.size_preview_label);
            mQtyLabel = (TextView) v.findViewById(R.id.qty_preview_label);
            mEmptyImageClothePin = v.findViewById(R.id.empty_image_clothe_pin);
            mImageViewShadow = v.findViewById(R.id.image_view_shadow);
        }
    }



}
