/*
 * Shows the albums of one of the signed-in user's accounts, picked by the "index" argument, in a
 * swipe-to-refresh grid. Each load runs on a shared background executor: it builds a query from
 * the account's app, shows any albums found in the disk cache, and only when the cache gives
 * nothing fetches albums from the device for LOCAL or over RPC for other apps. The result is then
 * sorted, written back to the cache and handed to the adapter on the UI thread. The volatile
 * loading flag lets only one load per fragment run at a time. onCreateView must set simpleUser
 * before load is called, since the query and the empty-view text read it.
 */
package com.quarera.android.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.collect.Collections2;
import com.quarera.android.tools.MediaManager;
import com.quarera.android.tools.RPC;
import com.quarera.android.tools.Users;
import com.quarera.android.tools.cache.DiskLruCache;
import com.quarera.android.ui.ItemOffsetDecoration;
import com.quarera.android.ui.SwipeRefreshRecyclerView;
import com.quarera.android.ui.adapters.AlbumArrayAdapter;
import com.quarera.cardprint.R;
import com.quarera.common.Criteria;
import com.quarera.common.FUNCTION;
import com.quarera.common.Result;
import com.quarera.common.datamodel.Album;
import com.quarera.common.datamodel.SimpleUser;
import com.quarera.common.datamodel.User;
import com.quarera.common.datamodel.UserAccount;
import com.quarera.common.enums.APP;
import com.quarera.common.enums.CAPABILITY;
import com.quarera.common.tool.ToolCriteria;
import com.quarera.common.tool.ToolDate;
import com.quarera.common.tool.ToolException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountTabFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private static final Logger LOG = LoggerFactory.getLogger(AccountTabFragment.class);

    private static final String TAG = AlbumsTabFragment.class.getSimpleName();
    private Future<?> future;
    /**
     * Static and shared by every instance, so with two threads the loads of two tabs can run at
     * once.
     */
    static final ExecutorService executor = Executors.newFixedThreadPool(2);
    /**
     * Written by the background task and read by load on the UI thread, hence volatile.
     */
    protected volatile boolean loading = false;
    private AlbumArrayAdapter mAdapter;
    private SwipeRefreshRecyclerView mSwipeRefreshRecyclerView;
    /**
     * The list handed to the adapter; it is only changed inside setThumbables, on the UI thread.
     */
    private List<Album> mDataset;
    private SimpleUser simpleUser;

    /**
     * The position becomes an index into the user's account list in onCreateView.
     */
    public static AccountTabFragment newInstance(int position) {
        AccountTabFragment f = new AccountTabFragment();
        // Supply index input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", position);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        User user = Users.getUser();
        // Defaults to 0 when the argument is absent; a position past the end of the account list
        // makes the following get throw.
        int position = getArguments().getInt("index", 0);
        UserAccount userAccount = user.getUserAccounts().get(position);
        // Must be set before initSwipeRefreshRecyclerView, which calls getNoDataText and load, and
        // both of those read simpleUser.
        this.simpleUser = new SimpleUser(userAccount);
        initSwipeRefreshRecyclerView();
        return mSwipeRefreshRecyclerView;

    }

    private void initSwipeRefreshRecyclerView() {
        mDataset = new ArrayList<>();
        mAdapter = new AlbumArrayAdapter(getActivity(), mDataset);
        mSwipeRefreshRecyclerView = new SwipeRefreshRecyclerView(getContext());
        // This empty-view text is only the starting value; render replaces it at the start and end
        // of each load.
        mSwipeRefreshRecyclerView.fastInit(R.dimen.album_grid_min_width, 1, this, mAdapter, getNoDataText());

        ItemOffsetDecoration itemOffsetDecoration = new ItemOffsetDecoration(getContext(), R.dimen.item_offset);
        mSwipeRefreshRecyclerView.addItemDecoration(itemOffsetDecoration);
        // Starts the first load as soon as the view exists, without waiting for a pull to refresh.
        load();
    }

    @Override
    public void onRefresh() {
        load();
    }

    protected String getNoDataText() {
        final String str;
        // The message is chosen as follows: a LOCAL account whose external storage is not mounted
        // gets unplug_device, any other app gets the service message, and a mounted LOCAL account
        // or a null simpleUser gets the generic one.
        if (simpleUser != null && (simpleUser.getApp() == APP.LOCAL) && !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            LOG.debug("getExternalStorageState : " + Environment.getExternalStorageState());
            str = getContext().getString(R.string.unplug_device);
        } else if ((simpleUser != null && simpleUser.getApp() != APP.LOCAL)) {
            str = getContext().getString(R.string.albums_grid_view_no_service_photo_found_error_message);
        } else {
            str = getContext().getString(R.string.albums_grid_view_no_photos_error_message);
        }
        return str;
    }

    /**
     * LOCAL uses owner "me", while null or QUARERA gets every album of the user. Any other app
     * gets the account's albums when the user has linked that account, otherwise its public
     * albums.
     */
    protected Criteria createCriteria() {
        final User user = Users.getUser();
        // simpleUser must already be set by onCreateView here; the branches below depend on its
        // app.
        APP app = simpleUser.getApp();
        String appUserId = simpleUser.getAppUserId();
        String appId = simpleUser.getAppId();

        final Criteria result;
        if (app == APP.LOCAL) {
            result = ToolCriteria.getAlbums(user.getId(), app, "me", appId);
        } else if (app == null || app == APP.QUARERA) {
            result = ToolCriteria.getAllAlbums(
                    user.getId()
            );
        } else {
            // A null account means the user has not linked this app account, so only public albums
            // are requested.
            UserAccount userAccount = Users.getUser().getUserAccount(app, appUserId);
            if (userAccount == null) {
                result = ToolCriteria.getPublicAlbums(user.getId(), app, appId);
            } else {
                result = ToolCriteria.getAlbums(user.getId(), app, appUserId, appId);
            }
        }
        return result;
    }

    /**
     * Posted to the UI thread because it is called from the executor task. It does nothing when
     * the fragment is detached.
     */
    protected void render(final boolean loading) {
        final Activity activity = getActivity();
        // When the fragment is detached the UI is left untouched, but load's finally block still
        // resets the loading flag.
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSwipeRefreshRecyclerView.setRefreshing(loading);
                if (loading) {
                    mSwipeRefreshRecyclerView.setEmptyViewText(getString(R.string.loading));
                } else {
                    mSwipeRefreshRecyclerView.setEmptyViewText(getNoDataText());
                }
            }
        });
    }

    protected final void load() {

        // A call while a load is running does nothing, so a pull to refresh during the first load
        // is ignored.
        if (!loading) {


            loading = true;

            render(true);

            // A task that has not finished yet is interrupted before the new one is submitted.
            if (future != null && !future.isDone() && !future.isCancelled()) {
                future.cancel(true);
            }

            future = executor.submit(new Runnable() {
                @Override
                public void run() {

                    final List<Album> newThumbables = new ArrayList<>();

                    try {

                        Criteria criteria = createCriteria();

                        if (newThumbables.isEmpty()) {

                            Result<Album> persistedThumbables = getPersistedThumbables(criteria);
                            if (persistedThumbables != null && !persistedThumbables.contentList.isEmpty()) {
                                for (Album persistedThumbable : persistedThumbables.contentList) {
                                    newThumbables.add(persistedThumbable);
                                }

                                if (!newThumbables.isEmpty()) {
                                    // A copy is passed because this task goes on to sort
                                    // newThumbables and publish it again, while the UI runnable
                                    // iterates its own list.
                                    setThumbables(new ArrayList<>(newThumbables));
                                }
                            }
                        }


                        // The fetch from the device or RPC runs only when the cache returned
                        // nothing, so a refresh with cached albums shows those cached albums
                        // again.
                        if (newThumbables.isEmpty()) {
                            if (criteria != null) {

                                criteria.setRefresh(false);
                            }

                            List<Album> freshThumbables = getFreshThumbables(false, criteria);
                            if (freshThumbables != null && !freshThumbables.isEmpty()) {
                                for (Album freshThumbable : freshThumbables) {
                                    // Albums equal to one already collected are skipped.
                                    if (!newThumbables.contains(freshThumbable))
                                        newThumbables.add(freshThumbable);
                                }
                            }
                        }

                        sort(newThumbables);
                        // The sorted list is written back under the same criteria, even when it is
                        // empty.
                        persistThumbables(newThumbables, criteria);

                    } catch (Throwable e) {
                        LOG.error(ToolException.stack2string(e));
                    } finally {
                        setThumbables(newThumbables);
                        render(false);
                        // The flag is cleared last, so a new load can start only after this one
                        // has posted its updates.
                        loading = false;
                    }
                }
            });
        }
    }

    /**
     * Sorts on the calling thread, then rebuilds mDataset on the UI thread and drops albums equal
     * to one already added; the adapter is refreshed in the finally block even if the copy fails.
     */
    protected void setThumbables(final List<Album> newThumbables) {
        if (newThumbables != null) {
            sort(newThumbables);
            final Activity activity = getActivity();
            if (activity == null) return;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mDataset.clear();
                        for (Album newThumbable : newThumbables) {
                            if (!mDataset.contains(newThumbable)) {
                                mDataset.add(newThumbable);
                            }
                        }
                    } catch (Throwable e) {
                        LOG.error(ToolException.stack2string(e));
                    } finally {
                        mAdapter.refreshDataset(mDataset);
                    }
                }
            });
        }
    }

    /**
     * Reads every cached album that matches the criteria; a null criteria gives null and a
     * warning.
     */
    protected Result<Album> superGetPersistedThumbables(Criteria criteria) {
        final Result<Album> result;
        if (criteria != null) {
            result = DiskLruCache.get().getAll(criteria, getThumbableClass());
        } else {
            result = null;
            LOG.warn("criteria is null, " + getClass().getSimpleName() + " should overide getPersistedThumbables");
        }
        return result;
    }


    /**
     * LOCAL criteria never read the cache, so device albums always come fresh. With a null app,
     * the cached albums of each album-capable account whose full app id is absent from the result
     * are appended. For example, if the result only holds albums from account A, then account B's
     * cached albums are added.
     */
    protected Result<Album> getPersistedThumbables(Criteria criteria) {
        final Result<Album> result;
        if (criteria.get(Album.FIELD.app) == APP.LOCAL) {
            result = null;
        } else {
            result = superGetPersistedThumbables(criteria);
            // Add cached albums of the user's album accounts not already in the result
            if (result != null && (criteria.get(Album.FIELD.app) == null || criteria.get(Album.FIELD.app) == APP.LOCAL)) {
                if (criteria.get(Album.FIELD.app) == null) {
                    // The full app ids of the albums already in the result, used to skip accounts
                    // that are already covered.
                    Collection<String> fullAppIds = new HashSet<String>(Collections2.transform(result.contentList, FUNCTION.TO_FULLAPPID));
                    User user = Users.getUser();
                    for (UserAccount userAccount : user.getUserAccounts(CAPABILITY.ALBUMS)) {
                        if (!fullAppIds.contains(userAccount.getFullAppId())) {
                            Criteria crit = ToolCriteria.getAlbums(user.getId(), userAccount.getApp(), userAccount.getAppId(), userAccount.getAppId());
                            Result<Album> r = superGetPersistedThumbables(crit);
                            if (r != null) {
                                result.contentList.addAll(r.contentList);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * LOCAL albums are never written, which matches getPersistedThumbables never reading them.
     */
    protected void persistThumbables(List<Album> thumbables, Criteria criteria) {
        if (criteria.get(Album.FIELD.app) != APP.LOCAL) {
            if (criteria != null)
                DiskLruCache.get().putAll(criteria, thumbables, false);
        }
    }

    protected Class<Album> getThumbableClass() {
        return Album.class;
    }

    /**
     * For LOCAL, an owner id of "moment" selects the device moments and any other id selects the
     * device albums. Every other app goes through the RPC getAlbums call, and a null RPC result
     * gives null.
     */
    protected List<Album> getFreshThumbables(boolean onlyRandoms, Criteria criteria) {
        final List<Album> result;

        com.quarera.common.enums.APP app = (APP) criteria.get(Album.FIELD.app);
        if (app == APP.LOCAL) {
            String albumId = (String) criteria.get(Album.FIELD.appOwnerId);
            if (albumId.equals("moment")) {
                result = MediaManager.getDeviceMoments();
            } else {
                result = MediaManager.getDeviceAlbums();
            }
        } else {
            String appOwnerId = (String) criteria.get(Album.FIELD.appUserId);
            Result rpcResult = RPC.getRpcService().getAlbums(criteria);
            result = rpcResult != null ? rpcResult.contentList : null;
        }
        return result;
    }

    /**
     * Shared ordering used both by the load task and by setThumbables.
     */
    protected void sort(List<Album> list) {
        ToolDate.sortByDateCreationOrDateImport(list);
    }
}
