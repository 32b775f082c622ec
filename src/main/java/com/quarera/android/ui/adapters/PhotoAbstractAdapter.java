/*
 * Base adapter for photo grids that mix date headers with content rows in one flat list, mObjects,
 * which drives the item count and the view types. Subclasses build that list from photos, map
 * adapter positions to photo indices and back, and keep a sticky header current. This class
 * supplies the shared header lookups, which walk mObjects backward or forward to the nearest
 * HeaderData. Tapping a photo row first refreshes its header, then opens the photo through
 * PhotoListSelectionInterface. When the photo's resolution is flagged as not ok and the stored
 * low-quality setting is still on, it asks for confirmation before opening.
 */
package com.quarera.android.ui.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.Flavor;
import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.DateManager;
import com.quarera.android.tools.ImageManager;
import com.quarera.android.tools.SharedPreferencesManager;
import com.quarera.android.ui.WebViewCached;
import com.quarera.android.ui.fastscroll.FastScroller;
import com.quarera.android.widget.ImageView;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PrintProduct;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class PhotoAbstractAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FastScroller.SectionTitleProvider {

    protected final static int VIEW_HEADER = 0;
    protected final static int VIEW_NORMAL = 1;
    /**
     * Flat list of rows, where each HeaderData marks the start of a section and the rows after it
     * belong to that section. Every lookup below indexes it directly, so positions must lie in
     * 0..size-1.
     */
    protected List<Object> mObjects;
    protected Activity mActivity;
    protected PhotoListSelectionInterface mPhotoListSelectionInterface;
    /**
     * Passed whole to openPhoto as the priority list, whichever row was tapped.
     */
    protected List<Photo> mPhotos;

    /**
     * Scans backward from questionPosition, including it. For [H, p, p, H, p], position 2 gives 0
     * and position 4 gives 3. If there is no header at or before the position, the loop runs out
     * at -1 and that is returned.
     */
    public int getHeaderPosition(int questionPosition) {
        int headerPosition;
        for ( headerPosition = questionPosition; headerPosition >= 0; headerPosition--) {
            if (mObjects.get(headerPosition) instanceof HeaderData) {
                break;
            }
        }
        return headerPosition;
    }

    /**
     * Scans forward from questionPosition, including it. It returns -1 for a negative start or
     * when no header lies at or after the position. For [H, p, p, H, p], position 1 gives 3 and
     * position 4 gives -1.
     */
    public int getNextHeaderPosition(int questionPosition) {
        int headerPosition;
        if (questionPosition < 0) {
            headerPosition = -1;
        }
        else {
            for ( headerPosition = questionPosition; headerPosition < mObjects.size(); headerPosition++) {
                if (mObjects.get(headerPosition) instanceof HeaderData) {
                    break;
                }
            }
            if (headerPosition == mObjects.size()) {
                headerPosition = -1;
            }
        }
        return headerPosition;
    }

    /**
     * Unlike getHeaderPosition, the walk stops at index 0 and casts whatever is there, so a
     * HeaderData must exist at or before position.
     */
    public HeaderData getHeaderData(int position) {
        int i = position;
        // Walk back to the closest header, stopping at the first element
        while (!(mObjects.get(i) instanceof HeaderData) && i > 0) {
            --i;
        }
        return (HeaderData)mObjects.get(i);
    }

    /**
     * In this class every row counts as full width.
     */
    public boolean isFullRow( int position ){
        return true;
    }

    public boolean showCrossPromo() {
        return Flavor.shouldShowCrossPromo();
    }

    public interface PhotoListSelectionInterface {
        void openPhoto(View v, final Photo m, List<Photo> phs);
        void showResolutionWarning(final int message_id, final MaterialDialog.SingleButtonCallback dialogClickCallback);
    }

    public interface StickyHeaderListener {
        void updateStickyHeader();
    }

    public PhotoAbstractAdapter(Activity activity, PhotoListSelectionInterface listener) {
        mPhotoListSelectionInterface = listener;
        mActivity = activity;
    }

    public abstract void recreateDataSet(List<Photo> photos);
    protected abstract List<Object> createDataSet(List<Photo> inputPhotos);
    public abstract int getIndexAtPosition(int position);
    public abstract int getPositionAtIndex(int index);

    /**
     * The sticky header is set from the header enclosing adapterPosition before the full rebind.
     */
    public void updateContent(int adapterPosition)
    {
        updateStickyHeader(getHeaderPosition(adapterPosition));
        notifyDataSetChanged();
    }

    protected abstract void updateStickyHeader(int headerPosition);
    public abstract List<Photo> getPhotoList(int fromPosition, int lastPosition);
    public abstract List<PhotoArrayRatioAdapter.PhotoRow> getPhotoListForMemoryQueue(int fromPosition, int lastPosition);
    public abstract Date getElementDate(int position);

    @Override
    public int getItemViewType(int position) {
        // Any non-header object maps to VIEW_NORMAL.
        Object article = mObjects.get(position);
        return article instanceof HeaderData? VIEW_HEADER : VIEW_NORMAL;
    }

    protected void updateHeader(int adapterPosition) {
        // Position 0 and out-of-range values, including NO_POSITION (-1) from a detached holder,
        // are ignored.
        if (adapterPosition > 0 && adapterPosition < mObjects.size()) {
            int position;
            // The loop stops at 0 without testing that element, so if no header is found, position
            // 0 is the one notified and passed on.
            for (position = adapterPosition; position > 0; --position) {
                if (mObjects.get(position) instanceof HeaderData) {
                    break;
                }
            }
            notifyItemChanged(position);
            updateStickyHeader(position);
        }
    }

    public void refreshItem(int position) {
        notifyItemChanged(position);
        // The header above the row is also redrawn and pushed to the sticky header.
        updateHeader(position);
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public TextView title, count;

        public HeaderViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.title);
        }
    }

    public class PromoViewHolder extends RecyclerView.ViewHolder {
        public WebViewCached webView;

        public PromoViewHolder(View v) {
            super(v);

            // The item's root view itself must be a WebViewCached, or the cast fails.
            webView = (WebViewCached)v;
        }
    }

    /**
     * Marker row for a section, holding a date and a photo number given at construction; only the
     * date can change afterwards.
     */
    public static class HeaderData
    {
        private Date mDate;
        private int mNbPhotos;

        public HeaderData(Date d, int number) {
            mDate = d;
            mNbPhotos = number;
        }

        public Date getDate() {
            return mDate;
        }

        public void setDate(Date date) {
            mDate = date;
        }

        public int getNbPhotos() {
            return mNbPhotos;
        }

        public String getMonthDateString()
        {
            // The year is added only when mDate falls in a different year from now, as DateManager
            // decides.
            final SimpleDateFormat dateFormat = DateManager.isDifferentYear(mDate, new Date()) ? new SimpleDateFormat("MMMM yyyy", Locale.getDefault()) : new SimpleDateFormat("MMMM", Locale.getDefault());
            return dateFormat.format(mDate);
        }

        public String getDayDateString()
        {
            // Same rule for the full day form: weekday, day and short month, with the year only
            // outside the current year.
            final SimpleDateFormat dateFormat = DateManager.isDifferentYear(mDate, new Date()) ? new SimpleDateFormat("EEEE, d MMM yyyy", Locale.getDefault()) : new SimpleDateFormat("EEEE, d MMM", Locale.getDefault());
            return dateFormat.format(mDate);
        }
    }

    @Override
    public int getItemCount() {
        return mObjects.size();
    }

    /**
     * Only forwards the view, photo and priority list to openPhoto.
     */
    protected void animateCropScreen(final View v, final Photo p, final List<Photo> priorityPhotos) {
        mPhotoListSelectionInterface.openPhoto(v, p, priorityPhotos);
    }

    @Override
    public String getSectionTitle(int position) {
        // Unlike the header strings, the scroller label always includes the year.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
        return dateFormat.format(getElementDate(position));
    }

    /**
     * A square thumbnail, judged from the drawable's intrinsic size, gets the square print
     * product; with no drawable the default product is kept. It returns Cart.togglePhoto's result
     * and tracks the toggle under the activity's class name.
     */
    private boolean togglePhotoInCart(View view, Photo photo){
        ImageView imageView = (ImageView)view.findViewById(R.id.thumb_img);
        PrintProduct pp = Cart.defaultPrintProduct;
        if (imageView.getDrawable() != null && ImageManager.isSquare(imageView.getDrawable().getIntrinsicWidth(), imageView.getDrawable().getIntrinsicHeight())) {
            pp = Cart.defaultPrintProductSquare;
        }
        final boolean photoAdded = Cart.togglePhoto(photo, pp);
        Analytics.trackTogglePhoto(mActivity.getLocalClassName());
        return photoAdded;
    }

    public View.OnClickListener createOnClickListener(final RecyclerView.ViewHolder holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Only views tagged with a Photo react; other tags and null do nothing.
                if (v.getTag() instanceof Photo) {
                    final Photo photo = (Photo) v.getTag();

                    if (photo != null) {
                        // Defaults to true, so the warning keeps showing until the user turns it
                        // off.
                        final boolean showLowQualityWarning = SharedPreferencesManager.getBooleanProperty("should_show_low_quality_dialog", true);
                        // The header refresh runs before any dialog, whether or not the photo is
                        // opened afterwards.
                        updateHeader(holder.getAdapterPosition());

                        if (!photo.isResOk() && showLowQualityWarning) {
                            final MaterialDialog.SingleButtonCallback dialogClickCallback = new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    // Any other button, such as NEGATIVE, closes the dialog
                                    // without opening the photo.
                                    switch (which) {
                                        case POSITIVE:
                                            animateCropScreen(v, photo, mPhotos);
                                            break;

                                        case NEUTRAL:
                                            // The preference is written before the photo opens, so
                                            // later taps skip the dialog.
                                            SharedPreferencesManager.setBooleanProperty("should_show_low_quality_dialog", false);
                                            animateCropScreen(v, photo, mPhotos);
                                            break;
                                    }
                                }
                            };

                            mPhotoListSelectionInterface.showResolutionWarning(R.string.dialog_resolution_selection_content, dialogClickCallback);
                        } else {
                            animateCropScreen(v, photo, mPhotos);
                        }
                    }
                }
            }
        };
    }

}
