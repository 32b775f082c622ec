/*
 * Binds the order history grid. Each row shows the print count, the total price, a status title
 * and image, a preview of the first photo and, where the flavour allows, a reorder button. Orders
 * come from Orders.getOrders() and are sorted in reverse of Orders.printOrderMultiComparator, both
 * at construction and in load(), which redraws every row. Taps on the photo, status title or
 * status image pass the order id to the OrderAdapterListener, and the reorder button passes the
 * whole order. With a null listener, taps only record analytics.
 */
package com.quarera.android.photocenter.memories;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.quarera.android.Flavor;
import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.Orders;
import com.quarera.android.tools.ReorderManager;
import com.quarera.android.tools.SizeManager;
import com.quarera.android.tools.imageloading.ImageLoaderManager;
import com.quarera.android.widget.ImageView;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PrintItem;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.enums.ORDER_STATUS;
import com.quarera.common.tool.ToolString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MemoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This may be null, and every click handler checks it before calling.
     */
    private final OrderAdapterListener mListener;

    /**
     * The field initializer runs before the constructor body, so the constructor sorts the list
     * fetched here.
     */
    List<PrintOrderMulti> mOrders = Orders.getOrders();

    /**
     * Despite the Res suffix, these hold resolved ARGB colour ints from ContextCompat.getColor,
     * passed straight to setTextColor.
     */
    private int mColorEnabledRes;
    private int mColorDisabledRes;

    private Resources mResources;

    public MemoriesAdapter(Context context, OrderAdapterListener orderAdapterListener) {
        super();
        // Reversing the comparator puts the orders it ranks highest first.
        Collections.sort(mOrders, Collections.reverseOrder(Orders.printOrderMultiComparator));
        mListener = orderAdapterListener;

        mColorEnabledRes = ContextCompat.getColor(context, R.color.quarera_red_accent);
        mColorDisabledRes = ContextCompat.getColor(context, R.color.transparentblack20);

        mResources = context.getResources();
    }

    /**
     * This re-fetches and re-sorts the orders, then notifyDataSetChanged rebinds every row, since
     * no per-item change events are sent.
     */
    public void load() {
        mOrders = Orders.getOrders();
        Collections.sort(mOrders, Collections.reverseOrder(Orders.printOrderMultiComparator));
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());

        // Every row uses this one layout and viewType is ignored, which is why onBindViewHolder
        // can cast each holder to ViewHolder.
        int layout = R.layout.item_order_history;
        View v = inflater.inflate(layout, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        final ViewHolder holder = (ViewHolder) viewHolder;

        final PrintOrderMulti order = mOrders.get(position);

        List<PrintItem> printItems = order.getPrintItems();
        // The count starts from Flavor.getTotalPrintsCount, and the quantity of each failed item
        // is added. For example, 10 prints plus one failed item of quantity 2 shows 12.
        int numberOfPrints = Flavor.getTotalPrintsCount(order);

        final List<PrintItem> failedPrintItems = order.getFailedPrintItems();
        if (failedPrintItems != null) {
            for (PrintItem item : failedPrintItems) {
                numberOfPrints += item.getQuantity();
            }
            // The items are copied so that addAll does not change the list returned by
            // getPrintItems. Failed items go last, so the preview only comes from a failed item
            // when there are no regular items.
            printItems = new ArrayList<>(printItems);
            printItems.addAll(failedPrintItems);
        }

        renderOrderInfo(order, numberOfPrints, holder);
        renderStatus(order.getStatus(), holder);

        // With no items at all, no preview photo is requested for this row.
        if (!printItems.isEmpty()) {
            Photo previewPhoto = printItems.get(0).getPhoto();

            int screenWidth = SizeManager.getScreenSize().x;
            // The preview is requested at the full screen width and 200 scaled through
            // SizeManager.
            int height = SizeManager.getScaledSize(200);

            ImageLoaderManager.loadHistoryPhoto(holder.mImageView, previewPhoto, screenWidth, height);
        }

        final PrintOrderMulti printOrderMulti = mOrders.get(holder.getAdapterPosition());
        holder.mImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.trackButtonTapped("history_image");
                if (mListener != null) {
                    mListener.onOrderClicked(printOrderMulti.getId());
                }
            }
        });

        holder.mStatusTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.trackButtonTapped("history_statustitle");
                if (mListener != null) {
                    mListener.onOrderClicked(printOrderMulti.getId());
                }
            }
        });

        holder.mStatusImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.trackButtonTapped("history_statusimage");
                if (mListener != null) {
                    mListener.onOrderClicked(printOrderMulti.getId());
                }
            }
        });

        // When reordering is not allowed, the button's visibility is left as the layout sets it.
        if (Flavor.isReorderAllowed()) {
            final boolean canReorder = ReorderManager.canReorder(printOrderMulti);

            holder.reorderButton.setVisibility(View.VISIBLE);
            holder.reorderButton.setEnabled(canReorder);
            // A disabled button gets the 20% transparent black colour and no click listener.
            holder.reorderButton.setTextColor(canReorder ? mColorEnabledRes : mColorDisabledRes);

            if (canReorder) {
                holder.reorderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Analytics.trackReorderPrints("orderdetail_history");

                        // The position is read at click time, so the order matches the row even if
                        // the list shifted after binding. NO_POSITION means the row is no longer
                        // tied to data, so the click is dropped.
                        int adapterPosition = holder.getAdapterPosition();
                        if (adapterPosition == RecyclerView.NO_POSITION) {
                            return;
                        }

                        PrintOrderMulti printOrderMulti = mOrders.get(adapterPosition);

                        if (mListener != null) {
                            mListener.onReorderClicked(printOrderMulti);
                        }
                    }
                });
            }
        }

        holder.itemView.setVisibility(View.VISIBLE);
    }

    private void renderOrderInfo(PrintOrderMulti order, int numberOfPrints, ViewHolder holder) {
        // The plural string is used only above 1, so 0 and 1 both take the singular form, and the
        // count is filled into the format argument.
        String countLabel = mResources.getString(numberOfPrints > 1 ? R.string.order_contact_prints_argument : R.string.order_contact_print_argument, numberOfPrints);
        holder.mPrintsCount.setText(countLabel);

        // A non-null discounted total wins over Flavor.getOrderTotal. In the shipping flavour,
        // shipping is then added, so a discounted 10.0 with 2.5 shipping shows 12.5 in the order's
        // country currency.
        double total;
        if (order.getDiscountedTotal() != null) {
            total = order.getDiscountedTotal();
        } else {
            total = Flavor.getOrderTotal(order);
        }
        if (Flavor.isShippingApp()) {
            total += order.getShippingCost();
        }

        holder.mPrice.setText(ToolString.getCurrencyPrice(order.getCountry(), total));
    }

    /**
     * The shipping flavour and the store-pickup flavour use different status steps.
     */
    private void renderStatus(ORDER_STATUS status, ViewHolder holder) {
        if (Flavor.isShippingApp()) {
            renderShippingStatus(status, holder);
        } else {
            renderPickupStoreStatus(status, holder);
        }
    }

    /**
     * This relies on the declaration order of ORDER_STATUS. Every status declared up to and
     * including posted shows processing. ready_for_shipping, shipped and the two failure statuses
     * each have their own title and image, and any other status sets neither view.
     */
    private void renderShippingStatus(ORDER_STATUS status, ViewHolder holder) {
        if (status.ordinal() <= ORDER_STATUS.posted.ordinal()) {
            holder.mStatusTitle.setText(R.string.status_processing_title);
            holder.mStatusImage.setImageResource(R.drawable.memories_status_processing);

        } else if (status == ORDER_STATUS.ready_for_shipping) {
            holder.mStatusTitle.setText(R.string.status_ready_for_shipping_title);
            holder.mStatusImage.setImageResource(R.drawable.memories_status_printing);

        } else if (status == ORDER_STATUS.shipped) {
            holder.mStatusTitle.setText(R.string.status_shipped_title);
            holder.mStatusImage.setImageResource(R.drawable.memories_status_ready);

        } else if (status == ORDER_STATUS.failed_permanently || status == ORDER_STATUS.failed) {
            holder.mStatusTitle.setText(R.string.status_failed_title);
            holder.mStatusImage.setImageResource(R.drawable.memories_status_failed);
        }
    }

    /**
     * Statuses declared before downloaded show processing, and those from downloaded up to but not
     * including ready_for_pickup show printing. ready_for_pickup and paid share the ready image
     * with different titles, and failures show the failed pair.
     */
    private void renderPickupStoreStatus(ORDER_STATUS status, ViewHolder holder) {
        if (status.ordinal() < ORDER_STATUS.downloaded.ordinal()) {
            holder.mStatusTitle.setText(R.string.status_processing_title);
            holder.mStatusImage.setImageResource(R.drawable.memories_status_processing);

        } else if (status.ordinal() < ORDER_STATUS.ready_for_pickup.ordinal()) {
            holder.mStatusTitle.setText(R.string.status_printing_title);
            holder.mStatusImage.setImageResource(R.drawable.memories_status_printing);

        } else if (status == ORDER_STATUS.ready_for_pickup) {
            holder.mStatusTitle.setText(R.string.status_ready_title);
            holder.mStatusImage.setImageResource(R.drawable.memories_status_ready);

        } else if (status == ORDER_STATUS.paid) {
            holder.mStatusTitle.setText(R.string.status_pickedup_title);
            holder.mStatusImage.setImageResource(R.drawable.memories_status_ready);

        } else if (status == ORDER_STATUS.failed_permanently || status == ORDER_STATUS.failed) {
            holder.mStatusTitle.setText(R.string.status_failed_title);
            holder.mStatusImage.setImageResource(R.drawable.memories_status_failed);
        }
    }

    @Override
    public int getItemCount() {
        return mOrders.size();
    }

    // ==========================================================================================
    // ViewHolder
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView mPrice;
        public TextView mPrintsCount;
        public TextView mStatusTitle;
        public ImageView mStatusImage;
        public ImageView mImageView;
        public Button reorderButton;

        /**
         * The views are looked up once per holder, so binding does not search the row layout
         * again. The image fields use the app's own ImageView widget.
         */
        public ViewHolder(View view) {
            super(view);
            mPrintsCount = (TextView) view.findViewById(R.id.history_prints_count);
            mPrice = (TextView) view.findViewById(R.id.history_price);
            mStatusTitle = (TextView) view.findViewById(R.id.history_status_title);
            mStatusImage = (ImageView) view.findViewById(R.id.history_status_image);
            mImageView = (ImageView) view.findViewById(R.id.history_photo);
            reorderButton = (Button) view.findViewById(R.id.order_reorder_button);
        }

    }

    /**
     * Row taps report only the order id, while reorder reports the whole order object.
     */
    public interface OrderAdapterListener {
        void onOrderClicked(String orderId);

        void onReorderClicked(PrintOrderMulti printOrderMulti);
    }
}
