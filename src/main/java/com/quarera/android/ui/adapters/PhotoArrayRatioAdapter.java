/*
 * Lays out a date-grouped photo timeline for a RecyclerView, with rows of photos that fill the
 * width at one height. The constructor measures the screen and derives row height and width
 * limits, then recreateDataSet fills mObjects in two passes. computeHeadersInDataSet inserts a
 * HeaderData with a photo count wherever the day changes, and computeRowsInDataSet packs the
 * photos between headers into PhotoRow objects by trying four (landscape only), three, two, then
 * one photo per row. onBindViewHolder draws headers as titles and rows as up to four sized slots,
 * showing Cart selection counts and a low-resolution marker. The position and index helpers count
 * a row as its number of entries and a header as one.
 */
package com.quarera.android.ui.adapters;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.quarera.android.tools.Cart;
import com.quarera.android.tools.DateManager;
import com.quarera.android.tools.PhotoManager;
import com.quarera.android.tools.imageloading.ImageLoaderManager;
import com.quarera.android.widget.ImageView;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PhotoVersion;
import com.quarera.common.enums.APP;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhotoArrayRatioAdapter extends PhotoAbstractAdapter {

	private static final String TAG = PhotoArrayRatioAdapter.class.getSimpleName();

	private PhotoAbstractAdapter.StickyHeaderListener mStickyHeaderListener;
	private boolean mAllEnabled = true;

	/**
	 * Margin from R.dimen.item_offset, applied on both sides of every slot and of the screen.
	 */
	float imageMarginInPixel;
	int   doubleImageMarginInPixel;
	protected int screenWidthInPixel;
	protected int heightInPixel;
	protected int minHeightInPixel;
	protected int  maxHeightInPixel;
	protected int  minWidthInPixel;



	public PhotoArrayRatioAdapter(List<Photo> photos, Activity context, PhotoAbstractAdapter.PhotoListSelectionInterface selectionInterface, PhotoAbstractAdapter.StickyHeaderListener headerListener) {
		super(context, selectionInterface);
		mPhotos = photos;
		mStickyHeaderListener = headerListener;

		// Calculate each width considering a given margin width
		imageMarginInPixel = context.getResources().getDimension(R.dimen.item_offset);
		// Rounded up so that a fractional margin still reserves whole pixels, e.g. 2.25 gives 4.5,
		// which becomes 5.
		doubleImageMarginInPixel = (int) Math.ceil(2 * imageMarginInPixel);
		Display display = context.getWindowManager().getDefaultDisplay();
		Point screenSize = new Point();
		display.getSize(screenSize);
		// Usable row width; every multi-photo row layout tries to make its widths add up to
		// exactly this value.
		screenWidthInPixel = screenSize.x - doubleImageMarginInPixel;
		heightInPixel = screenSize.y - doubleImageMarginInPixel;
		Log.d(TAG, "PhotoArrayRatioAdapter: screenWidthInPixel : "+ screenWidthInPixel);

		// Min/Max limit per device
		int max = Math.min(screenWidthInPixel, heightInPixel);
		minHeightInPixel = max / 3;
		maxHeightInPixel = max * 5 / 6;
		minWidthInPixel = max / 5;

		// Must run after the limits are set, because the row packing reads them.
		recreateDataSet(photos);
	}

	// rebuilds the headers and rows, then notifies the change
	@Override
	public void recreateDataSet(List<Photo> photos) {
		mPhotos = photos;
		mObjects = createDataSet(mPhotos);
		notifyDataSetChanged();
	}


	@Override
	public int getItemViewType(int position) {

		// Type 0 is a date header and type 1 is a photo row; mObjects holds only these two kinds
		// after createDataSet.
		return (mObjects.get(position) instanceof HeaderData) ? 0 : 1;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

		RecyclerView.ViewHolder vh;

		if (viewType == 0) {
			View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_timeline_header, viewGroup, false);
			vh = new HeaderViewHolder(v);
		}
		else {
			View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_photorow, viewGroup, false);
			vh = new RowViewHolder(v);
		}

		return vh;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
		final int type = getItemViewType(position);

		if (type == 1) {

			final PhotoRow item = (PhotoRow) mObjects.get(position);
			final RowViewHolder holder = (RowViewHolder) viewHolder;
			holder.itemView.setTag(item);
			final List<Object> photos = item.getRowData();
			final List<Integer> widths = item.getWidths();

			List<PhotoView> mImages = holder.mImages;
			// The holder may be recycled from a row with more photos, so all four slots are hidden
			// first and only the used ones are shown again.
			for (PhotoView photoView : mImages) {
				photoView.itemView.setVisibility(View.GONE);
			}

			// A row holds at most four entries, which matches the four slots created in
			// RowViewHolder.
			for (int l = 0; l < photos.size(); l++) {
				PhotoView photoView = mImages.get(l);
				if (photos.get(l) instanceof Photo) {
					final Photo photo = (Photo) photos.get(l);
					photoView.itemView.setVisibility(View.VISIBLE);
					// Every slot in a row shares the row height; only the width differs per photo.
					TableRow.LayoutParams params = new TableRow.LayoutParams(widths.get(l), item.height);
					photoView.itemView.setLayoutParams(params);

					photoView.itemView.setTag(photo);
					photoView.mImageView.setVisibility(View.VISIBLE);

					// The image is requested at the slot size minus the margin on both sides.
					int imageWidth = widths.get(l) - doubleImageMarginInPixel;
					int imageHeight = item.height - doubleImageMarginInPixel;

					ImageLoaderManager.loadSplashGalleryPhoto(photoView.mImageView, photo, imageWidth, imageHeight);

					// number selected
					final int nbsel = Cart.numberOfSelection(photo);
					final boolean selected = (nbsel > 0);
					setChecked(holder, nbsel, l);
					// An unselected slot has the color filter cleared from its drawable, so a tint
					// left by earlier use of the view is removed.
					if (!selected) {
						if (photoView.mImageView.getDrawable() != null) {
							photoView.mImageView.getDrawable().clearColorFilter();
						}
					}
					if (photo!=null) {
						// Local photos report their own resolution check; other photos compare
						// their largest version against the default print product.
						if (photo.getApp().equals(APP.LOCAL)) {
							photoView.mThumbLowQuality.setVisibility((photo.isResOk()) ? View.INVISIBLE : View.VISIBLE);
						}else {
							boolean bigEnough = true;
							try {
								PhotoVersion photoVersion = photo.getVersionMax();
								bigEnough = !Cart.defaultPrintProduct.isResolutionTooLow(photoVersion.getWidth(), photoVersion.getHeight());
							} catch (NullPointerException e) {
								bigEnough = true;
								if (e.getMessage() != null) {
									Log.e("ThumbPhotoSelect", e.getMessage());
								}
							}
							photoView.mThumbLowQuality.setVisibility((bigEnough) ? View.INVISIBLE : View.VISIBLE);
						}
					}
					// The listener is built from the whole row holder; the photo itself is on the
					// slot's tag.
					photoView.itemView.setOnClickListener(createOnClickListener(viewHolder));
				}

			}
		}
		else if (type == 0) {
			final HeaderData item = (HeaderData) mObjects.get(position);
			final HeaderViewHolder holder = (HeaderViewHolder) viewHolder;
			holder.title.setText(item.getDayDateString());
		}

	}

	@Override
	protected void updateStickyHeader(int headerPosition) {

		List<Photo> photos = new ArrayList<>();
		for (int i = headerPosition + 1; i < mObjects.size(); i++) {
			Object object = mObjects.get(i);
			if (object instanceof PhotoRow) {
				photos.addAll(((PhotoRow) object).getPhotos());
			}
			else {
				break;
			}
		}
		mStickyHeaderListener.updateStickyHeader();
	}

	/**
	 * position is the slot index (0 to 3) inside the row. The overlay and count are shown only
	 * when the quantity is above zero; the count text is set either way.
	 */
	public void setChecked(RowViewHolder holder, int selQuantity, int position) {
		boolean selected = (selQuantity > 0);
		((PhotoView) holder.mImages.get(position)).mThumbOverlay.setVisibility(selected ? View.VISIBLE : View.GONE);
		((PhotoView) holder.mImages.get(position)).mThumbSelectedQty.setVisibility(selected ? View.VISIBLE : View.GONE);
		((PhotoView) holder.mImages.get(position)).mThumbSelectedQty.setText(selQuantity + "");
	}

	/**
	 * return the date of the item at position index;
	 *
	 * @param index position of the item
	 * @return date of the item
	 */
	@Override
	public Date getElementDate(int index) {
		Object item = mObjects.get(index);
		Date date;
		// A header gives its own date; a row gives the date of its first entry, or of the first
		// photo when that entry is a list. Any other case retries the item before. Index 0 is
		// always a header when mObjects is not empty, which ends the backward walk.
		if (item instanceof HeaderData) {
			date = ((HeaderData) item).getDate();
		}
		else if (item instanceof PhotoRow) {
			if (((PhotoRow) item).getRowData().get(0) instanceof Photo) {
				return PhotoManager.getPhotoDate((Photo) ((PhotoRow) item).getRowData().get(0));
			}
			else if (((PhotoRow) item).getRowData().get(0) instanceof List) {
				return PhotoManager.getPhotoDate((Photo) ((List) ((PhotoRow) item).getRowData().get(0)).get(0));
			}
			else {
				return getElementDate(index - 1);
			}
		}
		else {
			return getElementDate(index - 1);
		}
		return date;
	}


	/**
	 * add in a list each element to display : header and rows
	 *
	 * @param photos : list of photo
	 */
	@Override
	protected List<Object> createDataSet(List<Photo> photos) {
		// Headers come first because rows are packed only within one day's run of photos.
		return computeRowsInDataSet(computeHeadersInDataSet(photos));
	}

	/**
	 * get the position in the list mObjects of the photo at the given index
	 * the datas in mObjects are a mix of headers (date) and photo arrays
	 *
	 * @param index of photo
	 * @return position
	 */
	@Override
	public int getPositionAtIndex(int index) {

		// Subtracts one per header and the entry count per row until the photo index is used up.
		// With [header, row of 3, row of 2], index 4 goes 3 after the header, then 0 at the first
		// row, so it returns 1. An index past the end returns 0.
		int position = 0;
		int rest = index;
		while (position < mObjects.size()) {
			if (mObjects.get(position) instanceof PhotoRow) {
				rest = rest - ((PhotoRow) mObjects.get(position)).getWidths().size();
			}
			else {
				rest--;
			}
			if (rest <= 0) {
				return position;
			}
			position++;
		}
		return 0;
	}

	@Override
	public int getIndexAtPosition(int position) {
		int index = 0;
		int i = 0;
		// Adds one per header and the entry count per row before position. With the list above,
		// position 2 gives 1 + 3 = 4.
		while (i < position) {
			index = (mObjects.get(i) instanceof PhotoRow) ? index + ((PhotoRow) mObjects.get(i)).getWidths().size() : index + 1;
			i++;
		}
		return index;
	}


	/**
	 * Collects photos, or grouped lists, until the next header. Then it packs them into rows,
	 * emits the rows before the header, and starts a new run.
	 */
	protected List<Object> computeRowsInDataSet(List<Object> dataset) {
		List<Object> result = new ArrayList<>();
		List<Object> row = new ArrayList<>();
		int i = 0;
		while (i < dataset.size()) {
			if (dataset.get(i) instanceof HeaderData) {
				if (!row.isEmpty()) {
					// computeRows empties row as it packs, so the clear() calls that follow only
					// guard the reuse of the list.
					result.addAll(computeRows(row));
					row.clear();
				}
				result.add(dataset.get(i));
			}
			else if (dataset.get(i) instanceof Photo) {
				row.add((Photo) dataset.get(i));
			}
			else if (dataset.get(i) instanceof List) {
				row.add(dataset.get(i));
			}
			i++;
		}
		if (!row.isEmpty()) {
			result.addAll(computeRows(row));
			row.clear();
		}

		return result;
	}

	/**
	 * Consumes the list from its front. Each computeRow looks at the first photos still left, and
	 * its nbPhotos entries are then removed. The loop ends because every row takes at least one
	 * entry: the one-photo fallback always adds one.
	 */
	protected List<PhotoRow> computeRows(List<Object> photos) {
		if (photos.isEmpty()) {
			return new ArrayList<>();
		}
		else {
			List<PhotoRow> rows = new ArrayList<>();
			while (!photos.isEmpty()) {
				PhotoRow newrow = computeRow(photos);
				// Removes from the highest index down so the lower indices still to be removed do
				// not shift.
				for (int i = newrow.nbPhotos; i > 0; i--) {
					photos.remove(i - 1);
				}
				rows.add(newrow);
			}
			return rows;
		}
	}

	/**
	 * Landscape is the only orientation that allows four photos per row.
	 */
	protected boolean isLandscape() {
		return (mActivity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	/**
	 * Accepts a Photo or a list whose first photo stands for it. Without a largest version or its
	 * width the result is 1. For a rotation of 90 or 270, width and height swap, so a 4000x3000
	 * photo rotated 90 gives 3000.
	 */
	protected static float getPhotoWidth(Object object) {
		Photo photo = null;
		if (object instanceof Photo) {
			photo = (Photo) object;
		} else if (object instanceof List){
			photo = (Photo) ((List<?>) object).get(0);
		}
		if ( (photo == null) || (photo.getVersionMax() == null) || (photo.getVersionMax().getWidth() == null) ) {
			return 1;
		}
		int rot = photo.getRotation();
		if ((rot == 90) || (rot == 270)) {
			return (float) photo.getVersionMax().getHeight();
		}
		return (float) photo.getVersionMax().getWidth();
	}

	protected static float getPhotoHeight(Object object) {
		Photo photo = null;
		if (object instanceof Photo) {
			photo = (Photo) object;
		} else if (object instanceof List){
			photo = (Photo) ((List<?>) object).get(0);
		}
		if ( (photo == null) || (photo.getVersionMax() == null) || (photo.getVersionMax().getHeight() == null) ) {
			return 1;
		}
		int rot = photo.getRotation();
		if ((rot == 90) || (rot == 270)) {
			return (float) photo.getVersionMax().getWidth();
		}
		return (float) photo.getVersionMax().getHeight();
	}

	public static PointF getPhotoSize(Object object) {
		return new PointF(getPhotoWidth(object), getPhotoHeight(object));
	}

	/**
	 * The row height is the total width divided by the sum of the aspect ratios, so all four
	 * photos fill the width at one height. The last width takes whatever remains, so truncation
	 * does not leave a gap.
	 */
	private PhotoRow get4PhotosPhotoRow(List<Object> data) {
		PointF p1 = getPhotoSize(data.get(0));
		PointF p2 = getPhotoSize(data.get(1));
		PointF p3 = getPhotoSize(data.get(2));
		PointF p4 = getPhotoSize(data.get(3));
		float totalWidth = (float) screenWidthInPixel;
		if ((p1.y != 0) && (p2.y != 0) && (p3.y != 0)) {
			int height = (int) (totalWidth / ((p1.x / p1.y) + (p2.x / p2.y) + (p3.x / p3.y) + (p4.x / p4.y)));

			if ((height <= maxHeightInPixel) && (height > minHeightInPixel)) {
				int width1 = (int) (height * p1.x / p1.y);
				int width2 = (int) (height * p2.x / p2.y);
				int width3 = (int) (height * p3.x / p3.y);
				int width4 = (int) (totalWidth - (width1 + width2 + width3));

				if ((width1 > minWidthInPixel) && (width2 > minWidthInPixel) && (width3 > minWidthInPixel) && (width4 > minWidthInPixel)) {
					PhotoRow row = new PhotoRow(height);
					row.addPhoto(data.get(0), width1);
					row.addPhoto(data.get(1), width2);
					row.addPhoto(data.get(2), width3);
					row.addPhoto(data.get(3), width4);
					return row;
				}
			}
			// When exactly four photos are left and the fitted height would be above the maximum,
			// the height is capped and each photo keeps its natural width. The row then ends up
			// narrower than the screen.
			if ((data.size() == 4) && (height > maxHeightInPixel)) {
				height = maxHeightInPixel;
				int width1 = (int) (height * p1.x / p1.y);
				int width2 = (int) (height * p2.x / p2.y);
				int width3 = (int) (height * p3.x / p3.y);
				int width4 = (int) (height * p4.x / p4.y);

				if ((width1 > minWidthInPixel) && (width2 > minWidthInPixel) && (width3 > minWidthInPixel) && (width4 > minWidthInPixel)) {
					PhotoRow row = new PhotoRow(height);
					row.addPhoto(data.get(0), width1);
					row.addPhoto(data.get(1), width2);
					row.addPhoto(data.get(2), width3);
					row.addPhoto(data.get(3), width4);
					return row;
				}
			}
		}
		return null;
	}


	/**
	 * Same fitting with three photos. With width 1064, three 4:3 photos sum to 4.0, which gives
	 * height 266 and is rejected as not above 354. Three 3:4 photos sum to 2.25, which gives
	 * height 472 and widths 354, 354 and 356, all above 212, so the row is accepted.
	 */
	private PhotoRow get3PhotosPhotoRow(List<Object> data) {
		PointF p1 = getPhotoSize(data.get(0));
		PointF p2 = getPhotoSize(data.get(1));
		PointF p3 = getPhotoSize(data.get(2));
		float totalWidth = (float) screenWidthInPixel;
		if ((p1.y != 0) && (p2.y != 0) && (p3.y != 0)) {
			int height = (int) (totalWidth / ((p1.x / p1.y) + (p2.x / p2.y) + (p3.x / p3.y)));

			if ((height <= maxHeightInPixel) && (height > minHeightInPixel)) {
				int width1 = (int) (height * p1.x / p1.y);
				int width2 = (int) (height * p2.x / p2.y);
				int width3 = (int) (totalWidth - (width1 + width2));

				if ((width1 > minWidthInPixel) && (width2 > minWidthInPixel) && (width3 > minWidthInPixel)) {
					PhotoRow row = new PhotoRow(height);
					row.addPhoto(data.get(0), width1);
					row.addPhoto(data.get(1), width2);
					row.addPhoto(data.get(2), width3);
					return row;
				}
			}
			// Used only when these three are the last photos of the run; otherwise null lets
			// computeRow fall back to fewer photos.
			if ((data.size() == 3) && (height > maxHeightInPixel)) {
				height = maxHeightInPixel;
				int width1 = (int) (height * p1.x / p1.y);
				int width2 = (int) (height * p2.x / p2.y);
				int width3 = (int) (height * p3.x / p3.y);

				if ((width1 > minWidthInPixel) && (width2 > minWidthInPixel) && (width3 > minWidthInPixel)) {
					PhotoRow row = new PhotoRow(height);
					row.addPhoto(data.get(0), width1);
					row.addPhoto(data.get(1), width2);
					row.addPhoto(data.get(2), width3);
					return row;
				}
			}
		}
		return null;
	}

	private PhotoRow get2PhotosPhotoRow(List<Object> data) {
		PointF p1 = getPhotoSize(data.get(0));
		PointF p2 = getPhotoSize(data.get(1));
		int totalWidth = screenWidthInPixel;
		if ((p1.y != 0) && (p2.y != 0)) {
			// Two 4:3 photos on a 1064 width sum to 2.667, which gives height 399 and widths 532
			// and 532.
			int height = (int) (totalWidth / ((p1.x / p1.y) + (p2.x / p2.y)));
			int width1;
			int width2;
			if ((height <= maxHeightInPixel) && (height > minHeightInPixel)) {
				width1 = (int) (height * p1.x / p1.y);
				width2 = totalWidth - width1;

				if ((width1 > minWidthInPixel) && (width2 > minWidthInPixel)) {
					PhotoRow row = new PhotoRow(height);
					row.addPhoto(data.get(0), width1);
					row.addPhoto(data.get(1), width2);
					return row;
				}
			}
			if ((data.size() == 2) && (height > maxHeightInPixel)) {
				height = maxHeightInPixel;
				width1 = (int) (height * p1.x / p1.y);
				width2 = (int) (height * p2.x / p2.y);

				if ((width1 > minWidthInPixel) && (width2 > minWidthInPixel)) {
					PhotoRow row = new PhotoRow(height);
					row.addPhoto(data.get(0), width1);
					row.addPhoto(data.get(1), width2);
					return row;
				}
			}
		}
		return null;
	}

	/**
	 * Starts at the maximum height and the natural width. If that is wider than the screen, the
	 * width is capped and the height is recomputed. It never returns null, so it is the final
	 * fallback of computeRow.
	 */
	private PhotoRow get1PhotoPhotoRow(List<Object> data) {
		int height = maxHeightInPixel;
		Object photo = data.get(0);
		PointF p = getPhotoSize(data.get(0));
		int rowWidth = (int) (height * p.x / p.y);
		if (rowWidth > screenWidthInPixel) {
			rowWidth = screenWidthInPixel;
			height = (int) (rowWidth * p.y / p.x);
		}
		// When more photos follow, the single photo takes the full width rather than leaving a gap
		// in the grid.
		if (data.size() > 1) {
			rowWidth = screenWidthInPixel;
		}
		// A leftover gap narrower than the minimum width is absorbed by taking the full width.
		if ((rowWidth + minWidthInPixel) > screenWidthInPixel) {
			rowWidth = screenWidthInPixel;
		}

		if (rowWidth < minWidthInPixel) {
			rowWidth = minWidthInPixel;
			height = Math.min(maxHeightInPixel, Math.max((int) (rowWidth * p.y / p.x), minHeightInPixel));
		}
		// A very wide photo ends up here. A 4:1 panorama is first capped to 1064x266, then the
		// height is raised to 354 and the width stays 1064.
		if (height < minHeightInPixel) {
			height = minHeightInPixel;
			rowWidth = Math.min(screenWidthInPixel, Math.max((int) (height * p.x / p.y), minWidthInPixel));
		}

		PhotoRow row = new PhotoRow(height);
		row.addPhoto(photo, rowWidth);
		return row;
	}


	/**
	 * Tries the larger groupings first and accepts the first that fits the limits, so a row is
	 * filled with as many photos as the limits allow.
	 */
	private PhotoRow computeRow(List<Object> data) {
		PhotoRow compute = null;

		if (isLandscape() && (data.size() >= 4)) {
			compute = get4PhotosPhotoRow(data);
			if (compute != null) {
				return compute;
			}
		}

		if (data.size() >= 3) {
			compute = get3PhotosPhotoRow(data);
			if (compute != null) {
				return compute;
			}
		}

		if (data.size() >= 2) {
			compute = get2PhotosPhotoRow(data);
			if (compute != null) {
				return compute;
			}
		}

		// we didn't find a right match
		compute = get1PhotoPhotoRow(data);
		return compute;

	}


	/**
	 * The first pass adds a Date before the first photo and at each change of day between
	 * neighbours. The second pass replaces each Date with a HeaderData counting the photos up to
	 * the next Date. Mon, Mon, Tue gives HeaderData(Mon, 2), p1, p2, HeaderData(Tue, 1), p3. A day
	 * that appears in two separate runs gets two headers.
	 */
	private List<Object> computeHeadersInDataSet(List<Photo> photolist) {
		List<Object> dataset = null;
		if (photolist.size() > 0) {
			Date lastdate = PhotoManager.getPhotoDate(photolist.get(0));
			dataset = new ArrayList<>();
			// add first Date
			dataset.add(lastdate);
			// Starts at 0, but the first photo is compared with its own date, so no second header
			// is added for it.
			for (int i = 0; i < photolist.size(); i++) {
				Date curDate = PhotoManager.getPhotoDate(photolist.get(i));
				if (DateManager.isDifferentDay(lastdate, curDate)) {
					dataset.add(curDate);
					lastdate = curDate;
				}
				dataset.add(photolist.get(i));
			}

			int itemcount = 0;
			int headerPosition = -1;
			Date lastHeaderDate;
			for (int i = 0; i < dataset.size(); i++) {
				if (dataset.get(i) instanceof Date) {
					if (headerPosition >= 0) {
						lastHeaderDate = (Date) dataset.get(headerPosition);
						dataset.set(headerPosition, new HeaderData(lastHeaderDate, itemcount));
					}
					itemcount = 0;
					headerPosition = i;
				}
				else if (dataset.get(i) instanceof Photo) {
					itemcount++;
				}
			}
			// The last header has no following Date to trigger its replacement, so it is finished
			// here.
			if (headerPosition >= 0) {
				lastHeaderDate = (Date) dataset.get(headerPosition);
				dataset.set(headerPosition, new HeaderData(lastHeaderDate, itemcount));
			}
		}
		else {
			dataset = new ArrayList<>();
		}
		return dataset;
	}

	@Override
	public List<Photo> getPhotoList(int start, int end) {
		// end is inclusive and both bounds are clamped to mObjects. Headers are skipped and
		// grouped lists are flattened into their photos.
		start = Math.max(0, start);
		end = Math.min(mObjects.size(), end + 1);
		List<Photo> photos = new ArrayList<>();
		while (start < end) {
			if (mObjects.get(start) instanceof PhotoRow) {
				photos.addAll(((PhotoRow) mObjects.get(start)).getPhotos());
			}
			start++;
		}
		return photos;
	}



	@Override
	public List<PhotoRow> getPhotoListForMemoryQueue(int start, int end) {
		// Same range rules as getPhotoList, but returns the rows themselves.
		start = Math.max(0, start);
		end = Math.min(mObjects.size(), end + 1);
		List<PhotoRow> photos = new ArrayList<>();
		while (start < end) {
			if (mObjects.get(start) instanceof PhotoRow) {
				photos.add((PhotoRow) mObjects.get(start));
			}
			start++;
		}
		return photos;
	}

	/**
	 * Holds one laid-out row. data holds Photo or List of Photo entries, widths runs parallel to
	 * it, and height is shared by all entries. nbPhotos counts entries, so a list counts as one,
	 * and computeRows uses it to drop consumed items.
	 */
	public static class PhotoRow {
		private int height;
		private List<Object> data;
		private List<Integer> widths;
		protected int     nbPhotos;

		protected PhotoRow(int height) {
			this.height = height;
			nbPhotos = 0;
			data = new ArrayList<>();
			widths = new ArrayList<>();
		}

		public List<Object> getRowData() {
			return data;
		}

		/**
		 * Flattens grouped lists into all their photos, while getCoverPhotos keeps only the first
		 * photo of each list.
		 */
		public List<Photo> getPhotos() {
			List<Photo> photos = new ArrayList<>();
			for (Object o : data) {
				if (o instanceof Photo) {
					photos.add((Photo) o);
				}
				else if (o instanceof List) {
					photos.addAll((List<Photo>) o);
				}
			}
			return photos;
		}

		public List<Photo> getCoverPhotos(){
			List<Photo> photos = new ArrayList<>();
			for (Object o : data) {
				if (o instanceof Photo) {
					photos.add((Photo) o);
				}
				else if (o instanceof List) {
					photos.add(((List<Photo>) o).get(0));
				}
			}
			return photos;
		}

		public List<Integer> getWidths() {
			return widths;
		}

		public int getHeight() {
			return height;
		}

		public void addPhoto(Object object, int width) {
			data.add(object);
			widths.add(width);
			nbPhotos++;
		}
	}

	/**
	 * Binds the four fixed slots of item_photorow; their order matches the entry order in
	 * PhotoRow.
	 */
	public class RowViewHolder extends RecyclerView.ViewHolder {

		private List<PhotoView> mImages;

		public RowViewHolder(View v) {
			super(v);
			mImages = new ArrayList<>();
			mImages.add(new PhotoView(v.findViewById(R.id.img_1)));
			mImages.add(new PhotoView(v.findViewById(R.id.img_2)));
			mImages.add(new PhotoView(v.findViewById(R.id.img_3)));
			mImages.add(new PhotoView(v.findViewById(R.id.img_4)));

		}
	}

	/**
	 * Wraps one slot of a row so its child views are looked up once.
	 */
	public class PhotoView extends RecyclerView.ViewHolder {

		private ImageView mImageView;
		private View      mThumbOverlay;
		private TextView  mThumbSelectedQty;
		private View      mThumbLowQuality;

		public PhotoView(View itemView) {
			super(itemView);
			mImageView = (ImageView) itemView.findViewById(R.id.thumb_img);
			mThumbOverlay = itemView.findViewById(R.id.thumb_overlay);
			mThumbSelectedQty = (TextView) itemView.findViewById(R.id.thumb_selected_qty);
			mThumbLowQuality = itemView.findViewById(R.id.thumb_low_quality);
		}
	}

}
