/*
 * Shows a photo timeline in a RecyclerView grid, backed by one flat list that mixes Photo items,
 * Date placeholder cells, header and mini-header entries, and special-moment start and end
 * markers. TimelineManager.computeDataSet builds that list from a photo list and a column count.
 * getItemViewType maps each entry's class to a view type, onCreateViewHolder inflates the matching
 * layout, and onBindViewHolder fills it. The position lookups walk the list backward or forward
 * from an index to find the nearest header or a special moment whose date range covers a date.
 * Tapping a photo may first show a resolution warning, then tags the photo with a code, logs
 * analytics and hands it to the selection interface with the adapter's own photo list.
 */
package com.quarera.android.photocenter.timeline;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.PhotoManager;
import com.quarera.android.tools.SharedPreferencesManager;
import com.quarera.android.tools.SizeManager;
import com.quarera.android.tools.imageloading.ImageLoaderManager;
import com.quarera.android.ui.SwipeRefreshRecyclerView;
import com.quarera.android.ui.adapters.PhotoAbstractAdapter;
import com.quarera.android.widget.ImageView;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PhotoVersion;
import com.quarera.common.enums.APP;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Adapter whose positions are indexes into mDataSet, so every lookup method below takes and
 * returns dataset indexes.
 */
public class TimelineAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType; every type except VIEW_NORMAL spans a full grid
     * row (see isFullRow).
     */
    public static final int VIEW_HEADER = 0;
    public static final int VIEW_MINI_HEADER = 1;
    public static final int VIEW_NORMAL = 2;
    public static final int VIEW_SPECIAL = 3;
    public static final int VIEW_SPECIAL_END_PADDING = 4;

    /**
     * Receives the resolution-warning request and the final openPhoto call when a photo cell is
     * tapped.
     */
    protected PhotoAbstractAdapter.PhotoListSelectionInterface mPhotoListSelectionInterface;
    /**
     * Used only to get the layout manager that header shortcuts are wired to.
     */
    private SwipeRefreshRecyclerView mSwipeRefreshRecyclerView;
    /**
     * Kept so that recreateDataset rebuilds the list with the same column count the constructor
     * used.
     */
    private int nbColumns;

    /**
     * Holds Photo, Date, HeaderData, MiniHeaderData, SpecialMoment and SpecialMomentEnd objects,
     * and is read by index in every method.
     */
    private List<Object> mDataSet = new ArrayList<>();
    /**
     * The adapter's own list of photos, passed whole to openPhoto so the selection screen sees all
     * photos and not only the tapped one.
     */
    private List<Photo> mPhotos;
    /**
     * Set once when the class loads: a quarter of the screen width in pixels, used as both width
     * and height of each thumbnail request. For example, a 1080 px wide screen gives 270.
     */
    private static int photoWidth = SizeManager.getScreenSize().x / 4;

    /**
     * Copies the caller's photos element by element, so adding to or removing from the caller's
     * list later does not change mPhotos. The display list is computed from the caller's list as
     * passed.
     */
    public TimelineAdapter(SwipeRefreshRecyclerView refeshLayout, List<Photo> mPhotos, PhotoAbstractAdapter.PhotoListSelectionInterface photosTabFragment, int nbColumns){
        this.mPhotoListSelectionInterface = photosTabFragment;
        this.mSwipeRefreshRecyclerView = refeshLayout;
        this.mPhotos = new ArrayList<>();
        for (Photo photo : mPhotos) {
            this.mPhotos.add(photo);
        }
        this.nbColumns = nbColumns;
        mDataSet = TimelineManager.computeDataSet(mPhotos, nbColumns);
    }


    /**
     * Replaces both the photo copy and the display list, then calls notifyDataSetChanged so every
     * visible cell is rebound. Because item positions change, scroll-dependent state such as
     * sticky headers must be refreshed by the caller.
     */
    public void recreateDataset(List<Photo> mPhotos){
        this.mPhotos = new ArrayList<>();
        for (Photo photo : mPhotos) {
            this.mPhotos.add(photo);
        }
        mDataSet = TimelineManager.computeDataSet(mPhotos, nbColumns);
        notifyDataSetChanged();
    }

    /**
     * Used by the grid's span size lookup: headers, mini headers and special-moment markers take
     * the whole row, and photo or placeholder cells take one column.
     */
    public boolean isFullRow(int position) {
        int viewType = getItemViewType(position);
        return viewType == VIEW_HEADER || viewType == VIEW_MINI_HEADER || viewType == VIEW_SPECIAL || viewType == VIEW_SPECIAL_END_PADDING;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        if (viewType == VIEW_MINI_HEADER) {
            // attachToRoot is false because RecyclerView attaches the view itself; passing the
            // parent still applies its layout params.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timeline_miniheader, parent, false);
            viewHolder = new MiniHeaderViewHolder(view);
        } else if (viewType == VIEW_HEADER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timeline_header, parent, false);
            viewHolder = new HeaderViewHolder(view);
        } else if (viewType == VIEW_SPECIAL) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timeline_specialmoment, parent, false);
            viewHolder = new SpecialMomentViewHolder(view);
        } else if (viewType == VIEW_SPECIAL_END_PADDING) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timeline_specialmomentend, parent, false);
            viewHolder = new SpecialMomentEndViewHolder(view);
        } else {
            // VIEW_NORMAL and any unrecognised type use the photo layout, which Date placeholder
            // cells share.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_timeline_photo, parent, false);
            viewHolder = new PhotoViewHolder(view);
        }

        return viewHolder;
    }

    @Override
    public int getItemViewType(int position) {
        // Starts at VIEW_NORMAL, so Photo entries and any class not matched below, such as the
        // Date placeholders, become VIEW_NORMAL. onBindViewHolder then tells them apart.
        int viewType = VIEW_NORMAL;
        if (!(mDataSet.get(position) instanceof Photo)) {
            if (mDataSet.get(position) instanceof HeaderData) {
                viewType = VIEW_HEADER;
            } else if (mDataSet.get(position) instanceof MiniHeaderData) {
                viewType = VIEW_MINI_HEADER;
            } else if (mDataSet.get(position) instanceof SpecialMoment) {
                viewType = VIEW_SPECIAL;
            } else if (mDataSet.get(position) instanceof SpecialMomentEnd) {
                viewType = VIEW_SPECIAL_END_PADDING;
            }
        }

        return viewType;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == VIEW_NORMAL) {
            // VIEW_NORMAL covers two entry kinds: a real Photo, or a Date placeholder handled in
            // the else branch.
            if (mDataSet.get(position) instanceof Photo) {
                final Photo photo = (Photo) mDataSet.get(position);
                final PhotoViewHolder photoViewHolder = (PhotoViewHolder) viewHolder;
                // The tag carries the photo to the click listener, which reads it from the view. A
                // recycled view therefore always acts on the photo it was last bound to.
                photoViewHolder.itemView.setTag(photo);
                photoViewHolder.mImageView.setVisibility(View.VISIBLE);
                ImageLoaderManager.loadSplashGalleryPhoto(photoViewHolder.mImageView, photo, photoWidth, photoWidth);

                // The quantity in the Cart drives the badge. For example, qty 2 shows the overlay
                // and the text "2", and qty 0 hides both.
                int qty = Cart.numberOfSelection(photo);
                boolean isSelected = qty > 0;
                photoViewHolder.mThumbOverlay.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                photoViewHolder.mThumbSelectedQty.setVisibility(isSelected ? View.VISIBLE : View.GONE);
                photoViewHolder.mThumbSelectedQty.setText("" + qty);
                // When the photo is not selected, any colour filter left on the drawable is
                // removed.
                if (!isSelected && photoViewHolder.mImageView.getDrawable()!=null) {
                    photoViewHolder.mImageView.getDrawable().clearColorFilter();
                }

                if (photo != null){

                    // Local photos use their stored isResOk flag. Other photos are checked by
                    // passing the width and height of their largest version to the default print
                    // product's resolution test.
                    if (photo.getApp().equals(APP.LOCAL)) {
                        // INVISIBLE rather than GONE keeps the badge's space in the cell, so cell
                        // layout does not change between photos.
                        photoViewHolder.mThumbLowQuality.setVisibility(photo.isResOk() ? View.INVISIBLE : View.VISIBLE);
                    } else {
                        // Starts as true, so when the version or product is null the
                        // NullPointerException is caught and no low-quality badge is shown. The
                        // exception is logged only if it has a message.
                        boolean resOk = true;
                        try {
                            PhotoVersion pv = photo.getVersionMax();
                            resOk = !Cart.defaultPrintProduct.isResolutionTooLow(pv.getWidth(), pv.getHeight());
                        } catch (NullPointerException e) {
                            if (e.getMessage() != null){
                                Log.e("ThumbPhotoSelect", e.getMessage());
                            }
                        }
                        photoViewHolder.mThumbLowQuality.setVisibility(resOk ? View.INVISIBLE : View.VISIBLE);
                    }

                    // Paddings for the background
                    int padding = SizeManager.getScaledSize(1);
                    // Photo cells always get a 1-unit padding; placeholder cells below use 4 units
                    // inside a special moment.
                    photoViewHolder.mBackground.setPadding(padding, padding, padding, padding);
                    // The cell takes the colour of the first special moment found walking back
                    // from this position whose range contains the photo's date; otherwise the
                    // background is transparent.
                    SpecialMoment specialMoment = getSpecialMoment(position, PhotoManager.getPhotoDate(photo));
                    if (specialMoment == null){
                        photoViewHolder.mBackground.setBackgroundColor(Color.parseColor("#00000000"));
                    } else {
                        photoViewHolder.mBackground.setBackgroundColor(specialMoment.getBackgroundColor());
                    }

                }

                // A new listener is set on every bind, replacing the one from the view's previous
                // item.
                photoViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Placeholder cells have a null tag, so this check makes taps on them do
                        // nothing.
                        if (v.getTag() instanceof Photo) {
                            final Photo photo = (Photo) v.getTag();
                            if (photo != null) {
                                // The preference defaults to true, so the warning keeps appearing
                                // until the user picks the neutral button once.
                                boolean showLowQualityDialog = SharedPreferencesManager.getBooleanProperty("should_show_low_quality_dialog", true);
                                if (!photo.isResOk() && showLowQualityDialog) {
                                    MaterialDialog.SingleButtonCallback callback = new MaterialDialog.SingleButtonCallback(){
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction action) {
                                            // POSITIVE and NEUTRAL both continue to the photo
                                            // screen, and NEUTRAL also turns the warning off for
                                            // good. Any other action just closes the dialog
                                            // without opening the photo.
                                            switch (action) {
                                                case POSITIVE:
                                                    // The position is read when the button is clicked,
                                                    // not captured at bind time, so it follows any later
                                                    // inserts or removals.
                                                    animateCropScreen(v, photo, viewHolder.getAdapterPosition());
                                                    break;
                                                case NEUTRAL:
                                                    SharedPreferencesManager.setBooleanProperty("should_show_low_quality_dialog", false);
                                                    animateCropScreen(v, photo, viewHolder.getAdapterPosition());
                                                    break;
                                            }
                                        }
                                    };
                                    mPhotoListSelectionInterface.showResolutionWarning(R.string.dialog_resolution_selection_content, callback);
                                } else {
                                    animateCropScreen(v, photo, viewHolder.getAdapterPosition());
                                }
                            }
                        }
                    }
                });
            } else {
                // Simulate Date
                Date date = (Date) mDataSet.get(position);
                // A placeholder reuses the photo layout with everything hidden or cleared, so only
                // the background colour of a surrounding special moment shows.
                PhotoViewHolder photoViewHolder = (PhotoViewHolder) viewHolder;
                // INVISIBLE keeps the cell the same size as a photo cell, so the grid stays
                // aligned.
                photoViewHolder.mImageView.setVisibility(View.INVISIBLE);
                // Clearing the tag stops a recycled view from keeping the previous photo and
                // opening it on tap.
                photoViewHolder.itemView.setTag(null);
                photoViewHolder.mThumbLowQuality.setVisibility(View.INVISIBLE);

                photoViewHolder.mThumbOverlay.setVisibility(View.GONE);
                photoViewHolder.mThumbSelectedQty.setVisibility(View.GONE);

                SpecialMoment specialMoment = getSpecialMoment(position, date);
                if (specialMoment == null) {
                    // Outside a moment the placeholder is transparent with the same 1-unit padding
                    // as a photo.
                    photoViewHolder.mBackground.setBackgroundColor(Color.parseColor("#00000000"));

                    // Paddings for the background
                    int padding1 = SizeManager.getScaledSize(1);
                    photoViewHolder.mBackground.setPadding(padding1, padding1, padding1, padding1);
                } else {
                    photoViewHolder.mBackground.setBackgroundColor(specialMoment.getBackgroundColor());

                    // Paddings for the background
                    int padding4 = SizeManager.getScaledSize(4);
                    // Inside a moment the larger padding frames the placeholder in the moment's
                    // colour.
                    photoViewHolder.mBackground.setPadding(padding4, padding4, padding4, padding4);
                }
            }
        } else if (viewType == VIEW_SPECIAL) {
            // A start marker shows the moment's name on a background of the moment's colour.
            SpecialMoment specialMoment = (SpecialMoment) mDataSet.get(position);
            SpecialMomentViewHolder specialMomentViewHolder = (SpecialMomentViewHolder)viewHolder;
            specialMomentViewHolder.setColor(specialMoment.getBackgroundColor());
            specialMomentViewHolder.mText.setText(specialMoment.getName());
        } else if (viewType == VIEW_SPECIAL_END_PADDING) {
            SpecialMomentEnd specialMomentEnd = (SpecialMomentEnd) mDataSet.get(position);
            // An end marker has no colour of its own; it takes the colour of the moment found by
            // walking back from its position with its date.
            SpecialMoment specialMoment = getSpecialMoment(position, specialMomentEnd.getDate());
            SpecialMomentEndViewHolder specialMomentEndViewHolder = (SpecialMomentEndViewHolder)viewHolder;
            specialMomentEndViewHolder.setColor(specialMoment.getBackgroundColor());
        } else if (viewType == VIEW_HEADER) {
            HeaderData headerData = (HeaderData) mDataSet.get(position);
            HeaderViewHolder headerViewHolder = (HeaderViewHolder)viewHolder;
            headerViewHolder.mText.setText(headerData.getName());

            // Shortcuts are computed from the whole list relative to this header's index. They are
            // then bound into the two jump containers together with the layout manager.
            List<ShortCut> shortcuts = TimelineManager.getShortCuts(mDataSet, position);
            TimelineManager.setShortCuts(shortcuts, headerViewHolder.itemView, headerViewHolder.jump1, headerViewHolder.jump2, null, null, mSwipeRefreshRecyclerView.getLayoutManager());
        } else if (viewType == VIEW_MINI_HEADER) {
            MiniHeaderData miniHeaderData = (MiniHeaderData) mDataSet.get(position);
            MiniHeaderViewHolder miniHeaderViewHolder = (MiniHeaderViewHolder)viewHolder;
            miniHeaderViewHolder.mText.setText(miniHeaderData.getName());
        }

    }

    /**
     * Runs when a photo is confirmed. It logs analytics, stores a code on the photo with
     * setSecret, and opens the photo via the selection interface.
     */
    protected void animateCropScreen(View v, final Photo photo, final Integer position) {
        // The analytics label is the covering moment's name with all whitespace removed, or "KO"
        // when none covers the photo. For example, "Summer Holidays" becomes "SummerHolidays".
        SpecialMoment specialMoment = getSpecialMoment(position, PhotoManager.getPhotoDate(photo));

        // Log event to analytics
        Analytics.trackTimelineSelection(specialMoment == null ? "KO" : specialMoment.getName().replaceAll("\\s+",""));
        // getHeaderPosition returns 0 when no header precedes the photo, so the cast can fail on
        // entry 0. Any exception here is reported as "crash" instead of stopping the tap.
        try {
            int headerPosition = getHeaderPosition(position);
            Analytics.trackPhotoHeaderSelection(((HeaderData)mDataSet.get(headerPosition)).getName());
        } catch (Exception e) {
            Analytics.trackPhotoHeaderSelection("crash");
        }

        // The code stored on the photo depends on the covering moment: "TL" when there is none,
        // "CM" for a celebration, and "DM" for any other moment.
        if (specialMoment == null) {
            photo.setSecret("TL");
        } else if (specialMoment.isCelebration()) {
            photo.setSecret("CM");
        } else {
            photo.setSecret("DM");
        }
        // Open the photo selection screen
        mPhotoListSelectionInterface.openPhoto(v, photo, mPhotos);
    }

    /**
     * Scans from position down to 0 inclusive and returns the first SpecialMoment whose range
     * contains date according to TimelineManager.dateIsBetween, or null if none does. The scan
     * does not stop at end markers. For example, with [Header, Moment(Jul 1–15), Photo(Jul 3)],
     * starting at 2 checks index 1 and returns that moment. A negative position returns null at
     * once.
     */
    public SpecialMoment getSpecialMoment(int position, Date date) {
        while (position >= 0) {
            if (mDataSet.get(position) instanceof SpecialMoment) {
                SpecialMoment specialMoment = (SpecialMoment) mDataSet.get(position);
                if (TimelineManager.dateIsBetween(date, specialMoment.getBegin(), specialMoment.getEnd())) {
                    return specialMoment;
                }
            }
            position --;
        }
        return null;
    }

    /**
     * Same backward scan as getSpecialMoment, but returns the moment's index, or -1 when none
     * covers date.
     */
    public int getSpecialMomentPosition(int position, Date date) {
        while (position >= 0) {
            if (mDataSet.get(position) instanceof SpecialMoment) {
                SpecialMoment specialMoment = (SpecialMoment) mDataSet.get(position);
                if (TimelineManager.dateIsBetween(date, specialMoment.getBegin(), specialMoment.getEnd())) {
                    return position;
                }
            }
            position --;
        }
        return -1;
    }

    /**
     * Takes the date from whatever entry is at position and delegates to the two-argument
     * overload. A start marker returns its own index. Photos use their photo date, headers and
     * mini headers their begin date, and end markers their date. A negative position, or an entry
     * with no date, gives -1.
     */
    public int getSpecialMomentPosition(int position) {
        if (position < 0) {
            return -1;
        }
        int viewType = getItemViewType(position);
        Date date = null;

        if (viewType == VIEW_NORMAL) {
            if (mDataSet.get(position) instanceof Photo) {
                date = PhotoManager.getPhotoDate((Photo)mDataSet.get(position));
            } else {
                date = (Date) mDataSet.get(position);
            }
        } else if (viewType == VIEW_SPECIAL) {
            return position;
        } else if (viewType == VIEW_SPECIAL_END_PADDING) {
            date = ((SpecialMomentEnd) mDataSet.get(position)).getDate();
        } else if (viewType == VIEW_HEADER) {
            date = ((HeaderData) mDataSet.get(position)).getDateBegin();
        } else if (viewType == VIEW_MINI_HEADER) {
            date = ((MiniHeaderData) mDataSet.get(position)).getDateBegin();
        }

        if (date != null) {
            return getSpecialMomentPosition(position, date);
        }
        return -1;
    }

    /**
     * Scans forward from position inclusive to the next SpecialMomentEnd and returns its index, or
     * -1 if the list ends first. A negative argument is returned unchanged.
     */
    public int getSpecialMomentEndPosition(int position) {
        if (position < 0) {
            return position;
        }
        while (position < mDataSet.size()) {
            if (mDataSet.get(position) instanceof SpecialMomentEnd) {
                return position;
            }
            position ++;
        }
        return -1;
    }

    /**
     * Returns the entry at position when it is a SpecialMoment, and null otherwise. Index 0 always
     * gives null because of the position > 0 test.
     */
    public SpecialMoment getSpecialMomentAtPosition(int position) {
        Object object = mDataSet.get(position);
        SpecialMoment momentBeforeEvent = null;
        if (position > 0 && object instanceof SpecialMoment) {
            momentBeforeEvent = (SpecialMoment) object;
        }
        return momentBeforeEvent;
    }

    /**
     * Walks back from position, inclusive, to the nearest HeaderData; 0 when there is none.
     */
    public int getHeaderPosition(int position) {
        while(position >= 0 && !(mDataSet.get(position) instanceof HeaderData)) {
            position --;
        }

        // A result of 0 can mean either a header at index 0 or no header at all. Callers that need
        // a real header must check the entry, as getHeaderDataWithShortCuts does.
        if(position < 0 || !(mDataSet.get(position) instanceof HeaderData)) {
            return 0;
        }
        return position;
    }

    /**
     * Forward scan from position inclusive. It returns the index of the next HeaderData, or -1 for
     * a negative start or when no header follows.
     */
    public int getNextHeaderPosition(int position) {
        if (position < 0) return -1;

        while(position < mDataSet.size() && !(mDataSet.get(position) instanceof HeaderData)) {
            position ++;
        }

        if(position == mDataSet.size()) {
            return -1;
        }
        return position;
    }

    /**
     * Resolves the header at or before position and returns its name with its shortcuts, or null
     * when the entry found is not a HeaderData. Position must be a valid index, since the first
     * get is not guarded.
     */
    public HeaderDataWithShortCuts getHeaderDataWithShortCuts(int position) {
        HeaderData headerData = null;
        List<ShortCut> shortcuts;
        if (mDataSet.get(position) instanceof HeaderData) {
            headerData = (HeaderData) mDataSet.get(position);
        } else {
            position = getHeaderPosition(position);
            if (mDataSet.get(position) instanceof HeaderData) {
                headerData = (HeaderData) mDataSet.get(position);
            }
        }
        if (headerData == null) {
            return null;
        }
        // position now holds the header's index, so the shortcuts match those onBindViewHolder
        // builds for the same header.
        shortcuts = TimelineManager.getShortCuts(mDataSet, position);
        return new HeaderDataWithShortCuts(headerData.getName(), shortcuts);
    }

    @Override
    public int getItemCount() {
        return mDataSet.size();
    }


    /**
     * Holds the views of one photo cell; Date placeholder cells use this holder too.
     */
    public class PhotoViewHolder extends RecyclerView.ViewHolder {

        private ImageView mImageView;
        private View mThumbOverlay;
        private TextView mThumbSelectedQty;
        private View mThumbLowQuality;
        /**
         * Its padding and background colour form the frame that marks photos inside a special
         * moment.
         */
        private View mBackground;

        public PhotoViewHolder(View view) {
            super(view);

            mImageView = (ImageView) view.findViewById(R.id.thumb_img);
            mThumbOverlay = view.findViewById(R.id.thumb_overlay);
            mThumbSelectedQty = (TextView) view.findViewById(R.id.thumb_selected_qty);
            mThumbLowQuality = view.findViewById(R.id.thumb_low_quality);
            mBackground = view.findViewById(R.id.thumb_background);
        }

    }

    /**
     * jump1 and jump2 are the two containers that TimelineManager.setShortCuts fills with shortcut
     * links.
     */
    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView mText;
        private LinearLayout jump1;
        private LinearLayout jump2;

        public HeaderViewHolder(View view) {
            super(view);

            mText = (TextView) view.findViewById(R.id.title);
            jump1 = (LinearLayout) view.findViewById(R.id.linearlayout_header_jump_1);
            jump2 = (LinearLayout) view.findViewById(R.id.linearlayout_header_jump_2);
        }
    }

    public class MiniHeaderViewHolder extends RecyclerView.ViewHolder {

        private TextView mText;

        public MiniHeaderViewHolder(View view) {
            super(view);

            mText = (TextView) view.findViewById(R.id.title);
        }
    }

    /**
     * setColor colours only the title text view, not the whole item.
     */
    public class SpecialMomentViewHolder extends RecyclerView.ViewHolder {

        private TextView mText;

        public SpecialMomentViewHolder(View view) {
            super(view);

            mText = (TextView) view.findViewById(R.id.title);
        }

        public void setColor(int color) {
            mText.setBackgroundColor(color);
        }
    }

    /**
     * Holds the bar that closes a special moment, coloured like the moment it ends.
     */
    public class SpecialMomentEndViewHolder extends RecyclerView.ViewHolder {

        private View mView;

        public SpecialMomentEndViewHolder(View view) {
            super(view);

            mView = view.findViewById(R.id.frame_layout);
        }

        public void setColor(int color) {
            mView.setBackgroundColor(color);
        }
    }

    /**
     * Gives headers and mini headers a common begin-date accessor.
     */
    public static abstract class AbstractHeader {
        abstract public Date getDateBegin();
        abstract public void setDateBegin(Date dateBegin);
    }

    /**
     * A full-width section header. The name is its title, and the begin date is what
     * getSpecialMomentPosition uses to find its moment.
     */
    public static class HeaderData extends AbstractHeader {
        private String mName;
        private Date mDateBegin;

        public String getName() {
            return mName;
        }

        public Date getDateBegin() {
            return mDateBegin;
        }

        public void setDateBegin(Date date) {
            this.mDateBegin = date;
        }

        public HeaderData(String name, Date dateBegin) {
            this.mName = name;
            this.mDateBegin = dateBegin;
        }
    }

    /**
     * A smaller header row. The shortcut name is stored with it but not read in this adapter.
     */
    public static class MiniHeaderData extends AbstractHeader {
        private String mName;
        private Date mDateBegin;
        private String mShortcutName;

        public String getName() {
            return mName;
        }

        public Date getDateBegin() {
            return mDateBegin;
        }

        public void setDateBegin(Date mDateBegin) {
            this.mDateBegin = mDateBegin;
        }

        public String getShortcutName() {
            return mShortcutName;
        }

        public MiniHeaderData(String name, Date dateBegin, String shortcutName) {
            this.mName = name;
            this.mDateBegin = dateBegin;
            this.mShortcutName = shortcutName;
        }
    }


    /**
     * Returned by getHeaderDataWithShortCuts. As a non-static inner class, each instance keeps a
     * reference to its adapter.
     */
    public class HeaderDataWithShortCuts {
        private String mName;
        private List<ShortCut> mShortCuts;

        public HeaderDataWithShortCuts(String name, List<ShortCut> shortCuts) {
            this.mName = name;
            this.mShortCuts = shortCuts;
        }

        public String getName() {
            return mName;
        }

        public List<ShortCut> getShortCuts() {
            return mShortCuts;
        }
    }

    /**
     * A dated range shown as a start marker. Its colour tints the cells and end marker inside it,
     * and isCelebration selects the "CM" code in animateCropScreen.
     */
    public static class SpecialMoment {
        private Date begin;
        private Date end;
        private int backgroundColor;
        private String name;
        private String shortcut;
        private boolean isCelebration;

        public SpecialMoment(Date begin, Date end, int backgroundColor, String name, String shortcut, boolean isCelebration) {
            this.begin = begin;
            this.end = end;
            this.backgroundColor = backgroundColor;
            this.name = name;
            this.shortcut = shortcut;
            this.isCelebration = isCelebration;
        }

        public Date getBegin() {
            return begin;
        }

        public Date getEnd() {
            return end;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        public String getName() {
            return name;
        }

        public String getShortcut() {
            return shortcut;
        }

        public boolean isCelebration() {
            return isCelebration;
        }

    }

    /**
     * Closes a special moment. Its date is used to find which moment it ends.
     */
    public static class SpecialMomentEnd {
        private Date date;

        public SpecialMomentEnd(Date date) {
            this.date = date;
        }

        public Date getDate() {
            return date;
        }
    }

    /**
     * A jump link to a dataset position. The first constructor makes a plain shortcut with a size
     * and no colour; the second makes a special-moment shortcut with a colour and size 0.
     */
    public static class ShortCut{
        /**
         * Parsed once per class load and used whenever no colour was given.
         */
        private static final int defaultColor = Color.parseColor("#CE93D8");
        private String name;
        // Position in the dataSet
        private int position;
        private int size;

        private boolean isSpecialMoment;
        private Integer color;

        public ShortCut(String name, int position, int size) {
            this.name = name;
            this.position = position;
            this.isSpecialMoment = false;
            this.size = size;
        }

        /**
         * color may be null, in which case getColor falls back to defaultColor.
         */
        public ShortCut(String name, int position, Integer color) {
            this.name = name;
            this.position = position;
            this.isSpecialMoment = true;
            this.color = color;
        }

        public boolean isSpecialMoment() {
            return isSpecialMoment;
        }

        public int getColor() {
            // Unboxes the stored colour only when it is not null.
            return color == null ? defaultColor : color;
        }

        public String getName() {
            return name;
        }

        public int getPosition() {
            return position;
        }

        public int getSize() {
            return size;
        }
    }
}
