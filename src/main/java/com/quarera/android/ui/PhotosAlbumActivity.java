/*
 * Shows the photos of one album in a swipe-to-refresh grid with a fast scroller. The album is
 * looked up in MemoryCache by the injected id before views exist and removed from it in onDestroy;
 * if it is missing, the activity finishes. load() runs one task at a time on a shared two-thread
 * pool. The task builds a Criteria from the album and, for non-local albums, shows disk-cached
 * photos first. It then fetches from the device or over RPC when needed, sorts, writes back to
 * disk and publishes. setThumbables refills mDataset on the UI thread for the adapter, and render
 * switches the spinner and empty text.
 */
package com.quarera.android.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MenuItem;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.tools.ActivityResultCodes;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.DialogManager;
import com.quarera.android.tools.MediaManager;
import com.quarera.android.tools.RPC;
import com.quarera.android.tools.Users;
import com.quarera.android.tools.cache.DiskLruCache;
import com.quarera.android.tools.cache.MemoryCache;
import com.quarera.android.ui.adapters.PhotoAbstractAdapter;
import com.quarera.android.ui.adapters.PhotoArrayRatioAdapter;
import com.quarera.android.ui.fastscroll.FastScroller;
import com.quarera.cardprint.R;
import com.quarera.common.Criteria;
import com.quarera.common.Result;
import com.quarera.common.datamodel.Album;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.enums.APP;
import com.quarera.common.tool.ToolCriteria;
import com.quarera.common.tool.ToolDate;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Show full clickable photos of a selected album ([All pictures of the device] or [an album of a social network]) <br>
 * This activity needs the full app id of the album as extra
 */
public class PhotosAlbumActivity extends AbstractCartActivity implements SwipeRefreshLayout.OnRefreshListener, FastScroller.FastScrollActivity {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold defaultstate="collapsed" desc="Static constants">

    private static final String ME = "me";
    /**
     * Parent id that getDevicePhotos treats as "keep every device photo", skipping the per-folder
     * filter; ME is used both as user and owner id for local criteria.
     */
    private static final String ALL = "all";

    private static final Logger LOG = LoggerFactory.getLogger(PhotosAlbumActivity.class);

    // </editor-fold>
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold defaultstate="collapsed" desc="Injected vars">

    // extras

    String albumFullAppId;

    // </editor-fold>
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold defaultstate="collapsed" desc="Regular declared vars">
    static final ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * Re-entrancy guard for load(): it is set on the calling thread before the task is submitted
     * and cleared in the task's finally block, so calls made while a load runs are ignored.
     */
    protected boolean loading = false;

    /**
     * Read from MemoryCache in afterInject; afterViews finishes the activity when it is null. Most
     * methods below dereference it without checking, so they rely on that early exit.
     */
    Album album;

    /**
     * The single list instance given to every adapter built here; setThumbables clears and refills
     * it in place on the UI thread rather than replacing it.
     */
    private List<Photo> mDataset;
    /**
     * Last task submitted by load(); an unfinished one is cancelled with interruption before the
     * next is submitted.
     */
    private Future<?> future;

    /**
     * Position to refresh when the photos-tab request returns; onActivityResult uses it only when
     * non-null and then clears it.
     */
    Integer mPosition;

    // </editor-fold>
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold defaultstate="collapsed" desc="Views">
    SwipeRefreshRecyclerView photosAlbumGridView;

    // </editor-fold>
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold defaultstate="collapsed" desc="Fields">

    private PhotoAbstractAdapter mAdapter;
    // </editor-fold>

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold defaultstate="collapsed" desc="Annotated methods">

    @Override
    protected int getLayoutId() {
        return R.layout.activity_album;
    }

    void afterInject() {
        // Fetches the album stored under the injected id. A missing entry leaves album null, which
        // afterViews turns into finish().
        album = (Album) MemoryCache.get().getObject(albumFullAppId);
    }

    void afterViews() {

        // Returns before any view setup, so the grid, adapter and load never start without an
        // album.
        if (album == null) {
            LOG.warn("null album");
            finish();
            return;
        } else {

            getSupportActionBar().setTitle(MediaManager.cleanAlbumTitle(album, false));

            String subfolder;
            APP app = album.getApp();
            String appUserId = album.getAppUserId();
            String appOwnerId = album.getAppOwnerId();

            // Builds a folder path from the album's origin: local albums give "me/<app>", albums
            // with no user id give "public/<app>", and remote albums whose owner full id is among
            // the current user's ids give "me/<app>", others "friend/<app>".
            if (app == APP.LOCAL) {
                subfolder = ME + "/" + app;
            } else {
                if (appUserId == null) {
                    subfolder = "public" + "/" + app;
                } else {
                    if (Users.getUser().getIds().contains(ToolString.getFullAppId(app, appOwnerId))) {
                        subfolder = ME + "/" + app;

                    } else {
                        subfolder = "friend" + "/" + app;
                    }

                }
            }
        }

        // Must follow the null check because it ends by calling load(), which needs the album.
        initSwipeRefreshRecyclerView();

        animateFab();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the cached album so the entry does not outlive this activity; a later instance
        // started with the same id finds nothing unless it is stored again.
        MemoryCache.get().removeObject(albumFullAppId);
    }

    @Override
    protected void onRefreshSelection() {
        super.onRefreshSelection();
        // The adapter exists only after afterViews built it, so a selection change before that
        // only reaches super.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    protected boolean handleOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        // GENERAL
        if (item.getItemId() == R.id.delete_order) {

            // Confirms deletion of the current cart selection, passing the selected count; every
            // other item falls through to the cart handling in super.
            DialogManager.showDeleteConfirmationDialog(this, Cart.getNbSelected(), false);
            handled = true;
        } else { // CART
            handled = super.handleOptionsItemSelected(item);
        }

        return handled;
    }

    // </editor-fold>

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold defaultstate="collapsed" desc="Public methods">

    public List<Photo> computeDataSet() {
        // Must return a mutable list, because setThumbables clears and adds to this same instance.
        return new ArrayList<>();
    }

    // </editor-fold>

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold defaultstate="collapsed" desc="Refresh">

    private void initSwipeRefreshRecyclerView() {
        mDataset = computeDataSet();
        // The adapter and the grid work on mDataset itself, so later in-place refills are seen
        // through recreateDataSet.
        mAdapter = new PhotoArrayRatioAdapter(mDataset, this, this, photosAlbumGridView);

        photosAlbumGridView.fastInitPhotoList(this, mAdapter, getNoDataText());
        ItemOffsetDecoration itemOffsetDecoration = new ItemOffsetDecoration(this, R.dimen.item_offset);
        photosAlbumGridView.addItemDecoration(itemOffsetDecoration);


        FastScroller fastScroller = getFastScroller();
        photosAlbumGridView.setFastScroller(fastScroller);
        fastScroller.setVisibility(View.VISIBLE);

        // Starts the first fetch once the grid and fast scroller are ready.
        load();
    }

    @Override
    public void onRefresh() {
        // A pull while a load runs is ignored by the guard; the running task's render(false) still
        // stops the spinner.
        load();
    }

    // </editor-fold>

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold defaultstate="collapsed" desc="Overidden methods">

    public void notifyDataChanged(int position) {
        mAdapter.refreshItem(position);
    }

    @Override
    public void showResolutionWarning(int position, MaterialDialog.SingleButtonCallback clickedButton) {
        DialogManager.showActionResolutionWarningDialog(this, position, clickedButton);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Back from the photos tab: refresh only the remembered item, then clear it so it is
        // refreshed once. Back from photo details with the recreate result: reload everything.
        if (requestCode == ActivityResultCodes.PHOTOS_TAB_REQUEST_CODE) {

            if (mPosition != null) {
                notifyDataChanged(mPosition);
                mPosition = null;
            }

            animateFab();

        } else if (requestCode == ActivityResultCodes.PHOTO_DETAILS_REQUEST) {
            if (resultCode == ActivityResultCodes.PHOTO_DETAILS_RECREATE_RESULT) {
                load();
            }
        }
    }

    @Override
    public FastScroller getFastScroller() {
        return (FastScroller) findViewById(R.id.fast_scroller);
    }


    // </editor-fold>

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold defaultstate="collapsed" desc="Protected & private methods">

    protected String getNoDataText() {
        final String text;
        // The unplug message is shown only for a local album when external storage is not mounted;
        // every other case, including a null album, shows the generic no-photo text.
        if (album != null && album.getApp() == APP.LOCAL && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            LOG.debug("getExternalStorageState : " + Environment.getExternalStorageState());

            text = getString(R.string.unplug_device);
        } else {
            text = getString(R.string.no_photo);
        }
        return text;
    }

    ///////////////////////////////// LOAD DATA PROCESS //////////////////////////////////////////
    protected Criteria createCriteria() {

        // Local albums use ME for both user and owner. For remote albums, when the current user
        // has no account for (app, appUserId), public criteria with only owner and album id are
        // used; otherwise user-scoped criteria are used.
        APP app = album.getApp();
        String appUserId = album.getAppUserId();

        final Criteria criteria;

        if (app == APP.LOCAL) {
            criteria = ToolCriteria.getAlbumPhotos(album.getApp(), ME, ME, album.getAppId());
        } else {
            if (Users.getUser().getUserAccount(app, appUserId) == null)
                criteria = ToolCriteria.getPublicAlbumPhotos(album.getApp(), album.getAppOwnerId(), album.getAppId());
            else
                criteria = ToolCriteria.getAlbumPhotos(app, appUserId, album.getAppOwnerId(), album.getAppId());
        }

        return criteria;
    }

    /**
     * Update view state
     */
    protected void render(final boolean loading) {
        // render is called from the worker thread, so view changes are posted to the UI thread;
        // the flag is captured as final for the Runnable.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                photosAlbumGridView.setRefreshing(loading);
                if (loading) {
                    photosAlbumGridView.setEmptyViewText(getString(R.string.loading));
                } else {
                    photosAlbumGridView.setEmptyViewText(getNoDataText());
                }
            }
        });
    }

    /**
     * Load process : <br>
     * - Retrieve cached data from disk (if not a local album) <br>
     * - Retrieve data from device or network (if necessary) and sort it <br>
     * - Store data on disk (if not a local album) <br>
     * - display results
     */
    protected final void load() {
        if (!loading) {

            loading = true;
            render(true);

            // Interrupts an earlier task that has not finished before starting a new one.
            if (future != null && !future.isDone() && !future.isCancelled()) {
                future.cancel(true);
            }

            future = executor.submit(new Runnable() {

                // Created fresh for each submitted task, so it starts empty. It collects cached
                // photos first, then fresh ones not already present by equals.
                final List<Photo> thumbables = new ArrayList<>();

                @Override
                public void run() {

                    try {
                        // CRITERIA
                        final Criteria criteria = createCriteria();

                        // CACHE FOR NON LOCAL ALBUM
                        if (thumbables.isEmpty()) {

                            // Cached photos are published at once through a copy, because the
                            // worker keeps appending to thumbables while the UI thread reads what
                            // it was given.
                            final Result<Photo> persistedThumbables = getPersistedThumbables(criteria);

                            if (persistedThumbables != null && !persistedThumbables.contentList.isEmpty()) {

                                for (Photo thumbable : persistedThumbables.contentList)
                                    thumbables.add(thumbable);

                                if (!thumbables.isEmpty()) {
                                    setThumbables(new ArrayList<>(thumbables));
                                }
                            }
                        }

                        // Fetch when the grid count differs from the album size or the cache gave
                        // nothing; the refresh flag on the criteria tells the source which of the
                        // two applies.
                        final boolean shouldRefresh = shouldRefresh();

                        if (shouldRefresh || thumbables.isEmpty()) {
                            if (criteria != null)
                                criteria.setRefresh(shouldRefresh);

                            // Fresh photos are appended after cached ones and skipped when already
                            // present, so the cached order comes first until sort runs.
                            final List<Photo> freshThumbables = getFreshThumbables(false, criteria);
                            if (freshThumbables != null && !freshThumbables.isEmpty()) {
                                for (Photo photo : freshThumbables) {
                                    if (!thumbables.contains(photo)) {
                                        thumbables.add(photo);
                                    }
                                }
                            }
                        }

                        // The merged list is sorted, then stored under the same criteria key the
                        // cache was read with.
                        sort(thumbables);
                        persistThumbables(thumbables, criteria);

                    } catch (Throwable caught) {
                        // Any failure is logged and swallowed; the finally block still publishes
                        // whatever was gathered.
                        LOG.error(ToolException.stack2string(caught));
                    } finally {

                        // Publishes the final list, stops the spinner and clears the guard so that
                        // a later load can start.
                        setThumbables(thumbables);
                        render(false);
                        loading = false;
                    }
                }
            });
        }
    }


    protected void setThumbables(final List<Photo> newThumbables) {
        // A null list is ignored. Sorting happens on the calling thread; the copy into mDataset
        // happens on the UI thread and skips duplicates.
        if (newThumbables != null) {

            sort(newThumbables);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mDataset.clear();
                        for (Photo photo : newThumbables) {
                            if (!mDataset.contains(photo)) {
                                mDataset.add(photo);
                            }
                        }
                    } catch (Throwable error) {
                        LOG.error(ToolException.stack2string(error));
                    } finally {
                        // Runs even if the copy failed part way, so the adapter always gets the
                        // current contents of mDataset.
                        mAdapter.recreateDataSet(mDataset);
                    }
                }
            });
        }
    }

    /**
     * Local albums are never read from disk and return null; for others a null criteria logs a
     * warning and also returns null.
     */
    protected Result<Photo> getPersistedThumbables(final Criteria criteria) {
        Result<Photo> result = null;
        if (album.getApp() != APP.LOCAL) {
            if (criteria != null) {
                result = DiskLruCache.get().getAll(criteria, getThumbableClass());
            } else {
                LOG.warn("criteria is null, " + getClass().getSimpleName() + " should overide getPersistedThumbables");
            }
        }
        return result;
    }

    /**
     * Mirrors getPersistedThumbables: local albums and null criteria are never written.
     */
    protected void persistThumbables(final List<Photo> thumbables, final Criteria criteria) {
        if (album.getApp() != APP.LOCAL) {
            if (criteria != null) {
                DiskLruCache.get().putAll(criteria, thumbables, false);
            }
        }
    }

    protected Class<Photo> getThumbableClass() {
        return Photo.class;
    }

    protected List<Photo> getFreshThumbables(boolean previousLoadingFailed, final Criteria criteria) {

        final List<Photo> photos;

        // Local criteria read device photos by parent id. Remote criteria with no owner id and no
        // matching user account fetch nothing. Otherwise the photos come from the RPC service, and
        // a null result yields null, which load treats as nothing new.
        if (criteria.get(Photo.FIELD.app) == APP.LOCAL) {
            photos = getDevicePhotos((String) criteria.get(Photo.FIELD.appParentId));
        } else {

            final APP app = (APP) criteria.get(Photo.FIELD.app);
            final String userId = (String) criteria.get(Photo.FIELD.appUserId);
            final Object ownerId = criteria.get(Album.FIELD.appOwnerId);


            Result<Photo> result = null;
            if (ownerId == null && Users.getUser().getUserAccount(app, userId) == null) {
                LOG.warn("public access unimplemented");
            } else {
                result = RPC.getRpcService().getPhotos(criteria);
            }

            photos = (result != null) ? result.contentList : null;

        }

        return photos;
    }

    /**
     * Only stream albums are reordered; other albums keep the order their source returned.
     */
    protected void sort(List<Photo> thumbables) {
        // sort photos of a stream by creation or import date
        if (album.isStream())
            ToolDate.sortByDateCreationOrDateImport(thumbables);
    }

    static List<Photo> getDevicePhotos(final String appParentId) {
        List<Photo> photos = null;
        try {
            // A "moment" parent id is looked up in the moments map after removing "moment_", so
            // "moment_42" becomes key "42"; this branch is not sorted here.
            if (appParentId.startsWith("moment")) {
                String momentId = appParentId.replace("moment_", "");
                photos = MediaManager.allMoments.get(momentId);

            } else {
                photos = MediaManager.getDevicePhotos(null, null);

                if (!ALL.equals(appParentId)) {
                    // Removes photos of other folders through the iterator, which allows removal
                    // during iteration.
                    for (Iterator<Photo> iterator = photos.iterator(); iterator.hasNext(); ) {
                        Photo photo = iterator.next();
                        if (!appParentId.equals(photo.getParentId())) {
                            iterator.remove();
                        }
                    }
                }

                ToolDate.sortByDateCreationOrDateImport(photos);
            }
        } catch (Exception caught) {
            // Any exception, including one from a null parent id, is logged and yields null.
            LOG.error(ToolException.stack2string(caught));
            photos = null;
        }

        return photos;
    }

    protected boolean shouldRefresh() {
        // A mismatch means the grid is incomplete: with an album size of 50, 50 shown photos
        // return false and 48 return true.
        return mDataset.size() != album.getSize();
    }

    // </editor-fold>
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold defaultstate="collapsed" desc="Interfaces methods">
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the middle of the view across the rebuild: first 10 and last 21 give ceil(31 /
        // 2.0) = 16. The data index at that position is read from the old adapter before it is
        // replaced, and the new adapter maps it back to its own position.
        int firstItem = photosAlbumGridView.getLayoutManager().findFirstVisibleItemPosition();
        int lastItem = photosAlbumGridView.getLayoutManager().findLastVisibleItemPosition();

        int currentItem = (int) Math.ceil((firstItem + lastItem) / 2.0);
        int indexAtPosition = mAdapter.getIndexAtPosition(currentItem);

        mAdapter = new PhotoArrayRatioAdapter(mDataset,  this, this, photosAlbumGridView);
        photosAlbumGridView.fastInitPhotoList(this, mAdapter, getNoDataText());
        photosAlbumGridView.getLayoutManager().scrollToPosition(mAdapter.getPositionAtIndex(indexAtPosition));
        FastScroller fastScroller = getFastScroller();
        photosAlbumGridView.setFastScroller(fastScroller);
    }

    // </editor-fold>
    ////////////////////////////////////////////////////////////////////////////////////////////////
}
