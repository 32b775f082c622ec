/*
 * Shows print stores as clustered, tappable markers on a map, lets the user pick one, and fills a
 * detail panel with its address, pickup status and distance. afterViews adds a map fragment and
 * loads the map in the background; once it is ready, initCluster sets up clustering, the camera
 * and marker clicks, and stores are fed to addStores. addStores builds marker options on a
 * background thread, then displayStores merges them into the map on the main handler. Camera moves
 * are debounced and throttled before requestStoreListUpdate asks the listener for fresh stores,
 * which come back through onFreshStores. mMap stays null until the map is ready, so many paths
 * either check it, buffer work or retry later.
 */
package com.quarera.android.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidmapsextensions.ClusteringSettings;
import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.Marker;
import com.androidmapsextensions.MarkerOptions;
import com.androidmapsextensions.OnMapReadyCallback;
import com.androidmapsextensions.SupportMapFragment;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.ui.IconGenerator;
import com.quarera.android.Flavor;
import com.quarera.android.Quarera;
import com.quarera.android.map.CustomClusterOptionsProvider;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.Stores;
import com.quarera.android.tools.cache.BitmapDescriptorMemoryCache;
import com.quarera.android.tools.cache.MemoryCache;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.common.datamodel.PrintStore;
import com.quarera.common.tool.ToolDate;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;
import com.quarera.conf.Config;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectStoreMapFragment extends SelectStoreFragment {

    private static final Logger LOG = LoggerFactory.getLogger(SelectStoreMapFragment.class);
    /**
     * Shared by every instance of this fragment: maps a coordinate key rounded by latLngFormat to
     * the time of the last refresh request for it; entries are only ever added here, never
     * removed.
     */
    static Map<String, Long> lastStoreCheck = new HashMap<>();

    ImageView storeDetailIcon;
    TextView storeDetailAddress;
    TextView storeDetailDistance;
    TextView storeDetailPickup;
    View mStoreView;
    View mLoadingView;
    private IconGenerator mSelectedIconFactory;
    private IconGenerator mDefaultIconFactory;
    /**
     * Current selection; renderStore and setMarkerSelected read it without a null check, so their
     * callers check it first.
     */
    private PrintStore mSelectedStore;
    /**
     * Marker that currently carries the selected icon; it is reset to the default icon when
     * another store is chosen, and cleared in onDestroy.
     */
    private Marker mSelectedMarker;
    private boolean mIsVisible = false;
    private Location mCurrentLocation;
    /**
     * Stores that arrive through onFreshStores before the map is ready; onMapReady passes them to
     * addStores.
     */
    private ArrayList<PrintStore> mStoresToDisplay = new ArrayList<>();
    /**
     * Formats distances in miles with two decimals, e.g. 1.5 becomes "1.50".
     */
    DecimalFormat df = new DecimalFormat("0.00");
    private GoogleMap mMap;
    private Handler mHandler = new Handler();
    /**
     * Pending debounced refresh posted by the camera listener; it is kept so a quick follow-up
     * camera move can cancel it.
     */
    private Runnable mRunnable;
    /**
     * Time of the last camera change, used to tell whether the pending runnable was posted less
     * than a second ago.
     */
    private long mTimer = 0;
    /**
     * Set while a refresh request is outstanding; onFreshStores clears it when stores come back.
     */
    private boolean mIsGetStoresRunning = false;
    /**
     * Rounds coordinates to one decimal for throttle keys, e.g. 40.7128 and -74.0060 give the key
     * "40.7,-74".
     */
    DecimalFormat latLngFormat = new DecimalFormat("#.#");

    /**
     * Clears the memory cache and initializes the maps library before any map use; a failure there
     * is only logged, so the icon factories are still built.
     */
    void calledAfterInjection() {
        try {
            MemoryCache.get().clear();
            MapsInitializer.initialize(getActivity());
        } catch (Throwable e) {
            LOG.error(ToolException.stack2string(e));
        }
        initIconFactories();
    }

    /**
     * Builds two icon generators that differ only in background drawable and text style; getIcon
     * and the selection code pick one depending on whether a marker is selected.
     */
    private void initIconFactories() {
        Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.selectstore_mapmarker);
        mDefaultIconFactory = new IconGenerator(Quarera.getAppContext());
        mDefaultIconFactory.setBackground(drawable);
        mDefaultIconFactory.setTextAppearance(R.style.map_pin_text);
        mDefaultIconFactory.setContentPadding(0, 0, 0, 0);

        Drawable selectedDrawable = ContextCompat.getDrawable(getContext(), R.drawable.selectstore_mapmarker_selected);
        mSelectedIconFactory = new IconGenerator(Quarera.getAppContext());
        mSelectedIconFactory.setBackground(selectedDrawable);
        mSelectedIconFactory.setTextAppearance(R.style.map_pin_text_selected);
        mSelectedIconFactory.setContentPadding(0, 0, 0, 0);
    }


    /**
     * Called with each new device location; the location is always stored for distance display,
     * but the camera is recentred at zoom 10 only if no store is selected, the map is ready and
     * the point lies in the supported country.
     */
    @Override
    public void onLocationChanged(Location location) {
        try {
            LOG.debug("new location : " + location);
            mCurrentLocation = location;
            if (mSelectedStore == null && mMap != null) {
                final double latitude = mCurrentLocation.getLatitude();
                final double longitude = mCurrentLocation.getLongitude();
                if (Flavor.isInRightCountry(latitude, longitude)) {
                    LOG.info("moving camera to " + latitude + "," + longitude);
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 10));
                } else {
                    LOG.warn("location not in right country: " + location);
                }
            }

        } catch (Throwable e) {
            LOG.error(ToolException.stack2string(e));
        }
    }

    /**
     * The loading text is shown first; the map fragment is added through the child fragment
     * manager, and all map setup waits for onMapReady.
     */
    protected void afterViews() {
        try {
            renderLoadingView(true);
            SupportMapFragment mapFragment = SupportMapFragment.newInstance();
            mapFragment.getExtendedMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    mMap = googleMap;
                    // Clustering and the first camera position are set before any markers are
                    // added.
                    initCluster(0);

                    // A store already selected before the map loaded gets its marker straight away
                    // with the selected icon, and the detail panel is filled.
                    if (mSelectedStore != null) {
                        String markerText = getMarkerText(mSelectedStore);
                        MarkerOptions markerOption = new MarkerOptions()
                                .title(mSelectedStore.getId())
                                .position(new LatLng(mSelectedStore.getLatitude(), mSelectedStore.getLongitude()))
                                .icon(BitmapDescriptorFactory.fromBitmap(mSelectedIconFactory.makeIcon(markerText)))
                                .anchor(0.5f, 1.0f)
                                .data(mSelectedStore);
                        mSelectedMarker = mMap.addMarker(markerOption);
                        renderStore();
                    }

                    if (!mStoresToDisplay.isEmpty()) {
                        addStores(mStoresToDisplay);
                    }

                    // Stores from the buffer and from the file can both reach addStores;
                    // displayStores matches markers by store id, so the same store is not added
                    // twice.
                    loadStoresFromFile();

                    // The camera listener is attached one second later, after initCluster has
                    // already issued its first camera move.
                    Quarera.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initMapOnCameraChangeListener();
                        }
                    }, 1000);

                }
            });
            getChildFragmentManager().beginTransaction().add(R.id.map_fragment_container, mapFragment).commit();
        } catch (Throwable e) {
            LOG.error(ToolException.stack2string(e));
        }
    }

    /**
     * Zooms to street level (15) on the selected store; it does nothing if no store is selected.
     */
    void onStoreViewClicked() {
        if (mSelectedStore != null) {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mSelectedStore.getLatitude(), mSelectedStore.getLongitude()), 15));
        }
    }

    /**
     * The pickup line is chosen in order: offline gives "No photo service"; a magnet in the cart
     * at a store without magnet support gives "Magnets unavailable"; a store in maintenance gives
     * "Ready within 48h"; otherwise the pickup time is shown.
     */
    void renderStore() {
        storeDetailIcon.setBackgroundResource(mSelectedStore.isDuane() ? R.drawable.all_circlebackground_black : R.drawable.all_circle_red);
        storeDetailIcon.setImageResource(mSelectedStore.isDuane() ? R.drawable.all_duanereadelogo : R.drawable.all_wlogo);
        storeDetailAddress.setText(WordUtils.capitalizeFully(mSelectedStore.getAddress()));
        if (mSelectedStore.isOffline() || (Cart.contains(PrintProduct.TYPE.magnet) && !mSelectedStore.support(PrintProduct.TYPE.magnet))) {
            String str = mSelectedStore.isOffline() ? "No photo service" : "Magnets unavailable";
            storeDetailPickup.setText(str);
            Drawable drawable = getDrawable(R.drawable.selectstore_photoserviceclosed);
            if (drawable != null)
                storeDetailPickup.setCompoundDrawables(drawable, null, null, null);
        } else {
            if (isInMaintenance(mSelectedStore)) {
                storeDetailPickup.setText("Ready within 48h");
            } else {
                // A blank pickup time is filled with the promise date for the configured country
                // and saved on the store, so later calls reuse it.
                if (ToolString.isBlank(mSelectedStore.getEstimatedPickupTime()))
                    mSelectedStore.setEstimatedPickupTime(ToolDate.getPromiseDate(Config.getCountry()));
                storeDetailPickup.setText("Anytime after " + mSelectedStore.getPickupTimeDisplay(Config.getCountry()));
            }
            Drawable drawable = getDrawable(R.drawable.selectstore_alarmpickup);
            if (drawable != null)
                storeDetailPickup.setCompoundDrawables(drawable, null, null, null);
        }
        // The distance is computed again from the latest device location on each render and also
        // stored on the store object.
        if (mCurrentLocation != null) {
            mSelectedStore.setDistance(getDistanceMiles(mCurrentLocation, mSelectedStore));
            storeDetailDistance.setText(df.format(mSelectedStore.getDistance()) + " miles");
        } else {
            storeDetailDistance.setText("Waiting for location...");
        }
    }

    public double getDistanceMiles(Location deviceLocation, PrintStore printStore) {
        return getDistanceMiles(deviceLocation, printStore.getLatitude(), printStore.getLongitude());
    }

    /**
     * Location.distanceBetween writes the distance in meters into results[0], which is converted
     * to miles, e.g. 1000 m × 0.000621371 ≈ 0.62 miles. If deviceLocation is null, results[0]
     * keeps its initial 0 and the result is 0; any exception returns -1 instead.
     */
    public double getDistanceMiles(Location deviceLocation, double latitude, double longitude) {
        double distance;
        try {
            float[] results = new float[3];
            if (deviceLocation != null) {
                Location.distanceBetween(latitude, longitude, deviceLocation.getLatitude(), deviceLocation.getLongitude(), results);
            }
            distance = results[0] * 0.000621371f;
        } catch (Throwable t) {
            LOG.warn(t.getClass().getSimpleName() + " : " + t.getMessage());
            distance = -1;
        }
        return distance;
    }


    /**
     * Stores from the file are loaded when the cart holds only prints or when the
     * unavailable-products data is not null (the second test in the condition reduces to that).
     * The cached file list is used if present; otherwise the stores are loaded and their map
     * values are used.
     */
    void loadStoresFromFile() {
        try {
            if (Cart.onlyContains(PrintProduct.TYPE.print) || (!Cart.onlyContains(PrintProduct.TYPE.print) && Stores.getStoresProductsUnvailable() != null)) {
                List<PrintStore> stores;
                if (Stores.getPrintStoreListFromFile() != null) {
                    stores = Stores.getPrintStoreListFromFile();
                } else {
                    Map<String, PrintStore> mapPrintStore = Stores.loadStores();
                    //convert store
                    stores = new ArrayList<>(mapPrintStore.values());
                }
                initOfflineStores(stores);

            }
        } catch (Throwable e) {
            LOG.error(ToolException.stack2string(e));
        }
    }

    void initOfflineStores(List<PrintStore> stores) {
        try {
            addStores(stores);
        } catch (Throwable e) {
            LOG.error(ToolException.stack2string(e));
        }
    }

    /**
     * Markers are added to clusters dynamically, with a cluster size of 140 and cluster icons from
     * CustomClusterOptionsProvider; this does nothing while mMap is null.
     */
    void initClustering() {
        if (mMap != null) {
            ClusteringSettings clusterOptions = new ClusteringSettings();
            clusterOptions.addMarkersDynamically(true);
            clusterOptions.clusterOptionsProvider(new CustomClusterOptionsProvider(getResources()));
            clusterOptions.clusterSize(140.0);
            mMap.setClustering(clusterOptions);
        }
    }

    /**
     * If the first camera move throws, the method logs the error and schedules itself again after
     * one second, up to retry 10, so there are at most 11 attempts; the UI settings and click
     * listener are set only on an attempt that gets past the camera move.
     */
    void initCluster(final int retry) {
        try {
            initClustering();
            try {
                // The first camera target is the selected store at zoom 15, else the device
                // location at zoom 13 if it lies in the supported country, else the default area
                // and zoom of the flavor.
                if (mSelectedStore != null) {
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mSelectedStore.getLatitude(), mSelectedStore.getLongitude()), 15));
                } else {
                    if (mCurrentLocation != null && Flavor.isInRightCountry(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude())) {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()), 13));
                    } else {
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(Flavor.getDefaultAreaCenter(),
                                Flavor.getDefaultAreaZoom()));
                    }
                }

            } catch (Throwable e) {
                LOG.error(ToolException.stack2string(e));
                if (retry < 10) {
                    Quarera.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            initCluster(retry + 1);
                        }
                    }, 1000);
                }
                return;
            }

            UiSettings uiSettings = mMap.getUiSettings();
            uiSettings.setMapToolbarEnabled(false);
            uiSettings.setTiltGesturesEnabled(true);
            uiSettings.setRotateGesturesEnabled(true);
            uiSettings.setCompassEnabled(false);
            uiSettings.setZoomControlsEnabled(false);
            uiSettings.setMyLocationButtonEnabled(true);
            mMap.setMyLocationEnabled(true);

            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {
                    try {
                        if (!marker.isCluster()) {
                            PrintStore store = (PrintStore) marker.getData();
                            // Tapping the store that is already selected changes nothing; any
                            // other store moves the selected icon to the new marker, notifies the
                            // listener, redraws the panel and asks for stores around the new
                            // selection.
                            if (mSelectedStore == null || !mSelectedStore.equals(store)) {
                                if (mSelectedStore != null) {
                                    String markerText = getMarkerText(mSelectedStore);
                                    mSelectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(mDefaultIconFactory.makeIcon(markerText)));
                                }
                                mSelectedStore = store;
                                mListener.onStoreSelected(mSelectedStore, true);


                                setMarkerSelected(marker);

                                renderLoadingView(true);
                                renderStore();
                                requestStoreListUpdate(mSelectedStore.getLatitude(), mSelectedStore.getLongitude());
                            }
                        } else {
                            // zoom onto the stores grouped in the clicked cluster
                            LatLngBounds.Builder builder = LatLngBounds.builder();
                            for (Marker item : marker.getMarkers()) {
                                builder.include(item.getPosition());
                            }
                            // The camera fits the bounds of all markers in the cluster with 100 px
                            // padding, animated over 300 ms.
                            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
                            mMap.animateCamera(update, 300, null);
                        }
                    } catch (Throwable e) {
                        LOG.error(ToolException.stack2string(e));
                    }
                    return true;
                }
            });
        } catch (Throwable e) {
            LOG.error(ToolException.stack2string(e));
        }
    }

    private void initMapOnCameraChangeListener() {
        // Debounces camera moves: each change posts a refresh one second later, and a change that
        // comes within a second of the last one cancels the pending refresh, so only the final
        // position of a quick pan is requested.
        mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(final CameraPosition cameraPosition) {
                // Example: a change at t=0 posts a runnable; another at t=400 gives 400 - (0 +
                // 1000) < 0, so the first runnable is removed before a new one is posted.
                if (mTimer > 0 && System.currentTimeMillis() - (mTimer + 1000) < 0 && mRunnable != null) {
                    mHandler.removeCallbacks(mRunnable);
                    LOG.debug("Removed runnable");
                }
                final float zoom = cameraPosition.zoom;
                final LatLng target = cameraPosition.target;
                mRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // At zoom 5.4 or below, no refresh is requested.
                        if (zoom > 5.4f) {
                            requestStoreListUpdate(target.latitude, target.longitude);
                        }
                    }
                };

                mHandler.postDelayed(mRunnable, 1000);
                mTimer = System.currentTimeMillis();
                LOG.debug("onCameraChange " + cameraPosition.target + " Zoom " + cameraPosition.zoom);
                // If markers are displayed but none lies inside the visible region, the camera
                // zooms out one level; the zoom-out fires this listener again, so it keeps zooming
                // out until a marker is in view.
                List<Marker> markerList = mMap.getDisplayedMarkers();
                if (!markerList.isEmpty()) {
                    LatLngBounds latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
                    boolean noMarkerInBound = true;
                    for (Marker marker : markerList) {
                        if (latLngBounds.contains(marker.getPosition())) {
                            noMarkerInBound = false;
                            break;
                        }
                    }
                    if (noMarkerInBound) {
                        LOG.info("no store found at " + cameraPosition + ", zooming out.");
                        mMap.animateCamera(CameraUpdateFactory.zoomOut());
                    }
                }
            }
        });
    }

    /**
     * Works only while the fragment is visible to the user. A rounded coordinate key is refreshed
     * at most once every 30 seconds, e.g. two requests at (40.71, -74.00) and (40.73, -74.02)
     * share the key "40.7,-74" and the second is skipped if it comes within 30 s.
     */
    void requestStoreListUpdate(final double latitude, final double longitude) {
        if (mIsVisible) {
            try {
                String key = latLngFormat.format(latitude) + "," + latLngFormat.format(longitude);
                Long aLong = lastStoreCheck.get(key);
                LOG.debug(key + " => " + aLong);
                if (aLong == null || System.currentTimeMillis() - aLong > (30 * 1000)) {
                    // The timestamp is saved before the request is made, so a key counts as
                    // checked even if no request goes out.
                    lastStoreCheck.put(key, System.currentTimeMillis());
                    if (!mIsGetStoresRunning) {
                        if (mListener != null) {
                            mIsGetStoresRunning = true;
                            mListener.requestStoresRefresh(latitude, longitude);
                        }
                    } else {
                        LOG.error("Called Canceled");
                        mIsGetStoresRunning = false;
                    }
                }
            } catch (Throwable e) {
                LOG.error(ToolException.stack2string(e));
                mIsGetStoresRunning = false;
            }
        }
    }

    /**
     * Bitmaps for the marker options are built on the "map" background executor, and the result
     * goes to the main handler because markers may only change on the UI thread. While mMap is
     * null the method retries every three seconds.
     */
    void addStores(final List<PrintStore> stores) {
        org.androidannotations.api.BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mMap != null) {
                    final HashMap<String, MarkerOptions> markerOptionsMap
                            = new HashMap<>();
                    final long startTs = System.currentTimeMillis();
                    PrintStore freshSelected = null;
                    for (PrintStore store : stores) {
                        boolean selected = false;
                        boolean isAdd = true;
                        // For the selected store, an entry that has a pickup time replaces
                        // mSelectedStore later; one without a pickup time is not added, so the
                        // existing marker keeps its current data.
                        if (mSelectedStore != null && store != null && mSelectedStore.equals(store)) {
                            if (store.getEstimatedPickupTime() != null) {
                                freshSelected = store;
                            } else {
                                isAdd = false;
                            }
                            selected = true;
                        }
                        if (isAdd) {
                            final String markerText = getMarkerText(store);
                            BitmapDescriptor icon = getIcon(markerText, selected);
                            if (icon != null) {
                                MarkerOptions markerOption = new MarkerOptions()
                                        .title(store.getId())
                                        .position(new LatLng(store.getLatitude(), store.getLongitude()))
                                        .icon(icon)
                                        .anchor(0.5f, 1.0f)
                                        .data(store);
                                markerOptionsMap.put(store.getId(), markerOption);
                            }
                        }
                    }
                    LOG.info("markerOptions loaded in " + (System.currentTimeMillis() - startTs) + "ms | " + stores.size() + " stores");
                    final PrintStore newSelected = freshSelected;
                    Quarera.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The selection is swapped only if it still equals the fresh copy,
                            // since the user may have picked another store while the background
                            // work ran.
                            if (newSelected != null && newSelected.equals(mSelectedStore)) {
                                mSelectedStore = newSelected;
                                if (mListener != null) {
                                    mListener.onStoreSelected(mSelectedStore, true);
                                }
                            }
                            displayStores(markerOptionsMap);
                        }
                    });
                } else {
                    Quarera.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            addStores(stores);
                        }
                    }, 3000);
                }
            }
        }, "map", "map");
    }


    /**
     * Icons are cached by marker text plus the selected flag, e.g. text "12" gives the keys
     * "12true" and "12false", so both variants of a label are built once. On a caught error the
     * method returns null and addStores skips that store.
     */
    private BitmapDescriptor getIcon(String markerText, boolean selected) {
        BitmapDescriptor markerIcon = null;
        try {
            String key = markerText + selected;
            markerIcon = BitmapDescriptorMemoryCache.get().getBitmapDescriptor(key);
            if (markerIcon == null) {
                Bitmap bitmap;
                if (selected) {
                    bitmap = mSelectedIconFactory.makeIcon(markerText);
                } else {
                    bitmap = mDefaultIconFactory.makeIcon(markerText);
                }

                final int byteCount = bitmap.getByteCount();
                markerIcon = BitmapDescriptorFactory.fromBitmap(bitmap);
                BitmapDescriptorMemoryCache.get().putBitmap(key, markerIcon, byteCount);
            }

        } catch (OutOfMemoryError e) {
            LOG.error("MARKER OOM " + markerText);
            com.crashlytics.android.Crashlytics.logException(e);
        } catch (IllegalStateException e) {
            LOG.error("Error as bug #122 in CL : inside makeIcon ");
            com.crashlytics.android.Crashlytics.logException(e);
        } catch (NullPointerException e) {
            LOG.error("Error as bug #219 in CL : inside makeIcon ", e);
            com.crashlytics.android.Crashlytics.logException(e);
        }
        return markerIcon;
    }

    /**
     * Must run on the main thread with mMap set. Existing store markers whose id appears in the
     * new map are updated in place when the new data has a pickup time; each matched entry is
     * removed either way, so only new store ids are added as markers.
     */
    void displayStores(HashMap<String, MarkerOptions> markerOptionsMap) {
        int count = 0;
        // update the markers already on the map
        for (Marker marker : mMap.getMarkers()) {
            if (!marker.isCluster()) {
                PrintStore printStore = (PrintStore) marker.getData();
                if (markerOptionsMap.containsKey(printStore.getId())) {
                    MarkerOptions markerOptions = markerOptionsMap.get(printStore.getId());
                    PrintStore store = (PrintStore) markerOptions.getData();
                    if (store.getEstimatedPickupTime() != null) {
                        marker.setIcon(markerOptions.getIcon());
                        marker.setData(markerOptions.getData());
                        count++;
                    }
                    markerOptionsMap.remove(printStore.getId());
                }
            }
        }
        LOG.info("marker updated " + count);
        LOG.info("markerOptionsMap.size " + markerOptionsMap.size());
        //add new markers found
        if (!markerOptionsMap.isEmpty()) {
            ArrayList<MarkerOptions> markerOptionFinal
                    = new ArrayList<>(markerOptionsMap.values());
            for (MarkerOptions marker : markerOptionFinal) {
                mMap.addMarker(marker);
            }
        }
        if (mSelectedStore != null) {
            // If no selected marker is known yet, the markers are scanned for the selected store;
            // the loop does not stop at a match, so the last match wins.
            if (mSelectedMarker == null) {
                for (Marker marker : mMap.getMarkers()) {
                    if (marker.getData().equals(mSelectedStore)) {
                        mSelectedMarker = marker;
                    }
                }
            }
            renderStore();
        }
        renderLoadingView(false);
        mListener.onMapMarkersLoaded();
    }


    /**
     * Makes sure a very small viewport spans at least about 0.01 degrees on one axis, with
     * latitude checked first. Example: a latitude span of 0.002 moves each edge out by 0.005 -
     * 0.001 = 0.004, giving 0.010; the longitude is then left as it is.
     */
    private LatLngBounds adjustBoundsForMaxZoomLevel(LatLngBounds bounds) {
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        double deltaLat = Math.abs(sw.latitude - ne.latitude);
        double deltaLon = Math.abs(sw.longitude - ne.longitude);

        final double zoomN = 0.005; // minimum zoom coefficient
        if (deltaLat < zoomN) {
            sw = new LatLng(sw.latitude - (zoomN - deltaLat / 2), sw.longitude);
            ne = new LatLng(ne.latitude + (zoomN - deltaLat / 2), ne.longitude);
            bounds = new LatLngBounds(sw, ne);
        } else if (deltaLon < zoomN) {
            sw = new LatLng(sw.latitude, sw.longitude - (zoomN - deltaLon / 2));
            ne = new LatLng(ne.latitude, ne.longitude + (zoomN - deltaLon / 2));
            bounds = new LatLngBounds(sw, ne);
        }

        return bounds;

    }


    public GoogleMap getMap() {
        return mMap;
    }

    /**
     * The overlay is visible only while no store is selected and shows either the loading text or
     * the selection prompt; once a store is selected it is hidden.
     */
    private void renderLoadingView(boolean isLoading) {
        if (mSelectedStore == null) {
            mLoadingView.setVisibility(View.VISIBLE);
            TextView textView = (TextView) mLoadingView.findViewById(R.id.description);
            if (isLoading) {
                textView.setText("Loading stores…");
            } else {
                textView.setText("Select the store where you want to pick up your prints");
            }

        } else {
            mLoadingView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onFreshStores(List<PrintStore> stores) {
        LOG.info("marker onFreshStores " + stores.size());
        if (mMap != null) {
            addStores(stores);
        } else {
            mStoresToDisplay.addAll(stores);
        }
        mIsGetStoresRunning = false;
    }

    @Override
    public void onSelectedStoreChanged(PrintStore store) {
        mSelectedStore = store;
        if (mSelectedStore != null && mMap != null) {
            List<Marker> markers = mMap.getMarkers();
            int len = markers.size();
            boolean markerFound = false;
            for (int i = 0; i < len && !markerFound; i++) {
                Marker marker = markers.get(i);
                if (marker.getData() != null && marker.getData().equals(mSelectedStore)) {
                    //reset old marker
                    if (mSelectedMarker != null) {
                        String markerText = getMarkerText((PrintStore) mSelectedMarker.getData());
                        mSelectedMarker.setIcon(BitmapDescriptorFactory.fromBitmap(mDefaultIconFactory.makeIcon(markerText)));
                    }
                    setMarkerSelected(marker);
                    markerFound = true;
                }
            }
            onStoreViewClicked();
            renderStore();
        }
    }

    /**
     * Requires mSelectedStore to be set already, because the label is taken from the selected
     * store and not from the marker's own data.
     */
    private void setMarkerSelected(Marker marker) {
        //new selected marker
        String markerText = getMarkerText(mSelectedStore);
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(mSelectedIconFactory.makeIcon(markerText)));
        mSelectedMarker = marker;
    }

    @Override
    public void onAutoCompleteSelected(com.quarera.common.datamodel.Location adressLocation) {
        if (adressLocation.getViewportSouthwestBound() != null) {
            LatLng sw = new LatLng(adressLocation.getViewportSouthwestBound()[0], adressLocation.getViewportSouthwestBound()[1]);
            LatLng ne = new LatLng(adressLocation.getViewportNortheastBound()[0], adressLocation.getViewportNortheastBound()[1]);
            CameraUpdate update = CameraUpdateFactory.newLatLngBounds(adjustBoundsForMaxZoomLevel(new LatLngBounds(sw, ne)), 10);
            mMap.animateCamera(update);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        mIsVisible = isVisibleToUser;
    }


    @Override
    public void onDestroy() {
        if (mMap != null) {
            mMap.clear();
            mSelectedMarker = null;
            mMap.setMyLocationEnabled(false);
        }

        super.onDestroy();
    }

}
