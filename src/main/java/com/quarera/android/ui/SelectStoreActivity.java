/*
 * Lets the user pick a print store for the cart, showing stores on a map page and a list page of a
 * tabbed pager, with an address search box in the action bar. On create it fills the selected
 * store, the prefetched stores and the current location from shared state, and connects a location
 * client only when no last-known fix exists. Typing in the search box is debounced and geocoded
 * into suggestions. A chosen suggestion starts a throttled store fetch around its coordinates.
 * Fresh stores, location fixes and selections are pushed into whichever map and list fragments the
 * pager has created, and the bottom bar checks the selection before starting the next screen.
 */
package com.quarera.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.quarera.android.Flavor;
import com.quarera.android.Quarera;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.KeyboardManager;
import com.quarera.android.tools.RPC;
import com.quarera.android.tools.Stores;
import com.quarera.android.tools.Utils;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.common.datamodel.PrintStore;
import com.quarera.common.enums.COUNTRY;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;
import com.quarera.common.tool.ToolURL;
import com.quarera.conf.Config;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.LoggerFactory;

public class SelectStoreActivity extends AbstractActivity implements
    GoogleApiClient.ConnectionCallbacks,
    LocationListener,
    SelectStoreFragment.SelectStoreFragmentListener {

  private static final org.slf4j.Logger LOG = LoggerFactory.getLogger(SelectStoreActivity.class);

  private SelectStorePagerAdapter    mPagerAdapter;
  private ViewPager                  mPager;

  /**
   * Each is set when the pager creates its page and may stay null, for example when tabs are
   * hidden or the map-less fragment is used, so every push to them is null-checked.
   */
  private SelectStoreFragment        mMapFragment;
  private SelectStoreFragment        mListFragment;

  /**
   * Built only when no last-known location exists at create time, so it can still be null in
   * onLocationChanged and onDestroy.
   */
  private GoogleApiClient            mGoogleApiClient;

  private AutoCompleteTextView       searchbox;
  private ImageView                  mClearButton;
  private ProgressWheel              mProgressWheel;
  /**
   * Geocoded address chosen from the suggestions. It is cleared when the box is blanked or a new
   * query is fetched, and compared with the box text so the same address is not fetched again.
   */
  private com.quarera.common.datamodel.Location searchLocation;

  private Location                   mCurrentLocation;

  /**
   * When non-null, this list is handed to each newly created fragment, and afterContentView starts
   * no initial load.
   */
  private List<PrintStore>           mPrefetchStores;

  /*
   * Poster bitmap passed on to the next activity
   */
  protected Bitmap            posterBitmap;

  /**
   * Maps the rounded "lat,lon" key built in load to the time of the last store fetch for that
   * cell. It is static, so the throttle is shared by every instance of this activity.
   */
  static Map<String, Long> lastStoreCheck = new HashMap<String, Long>();

  /**
   * Mirrors the progress wheel state last set through setLoading.
   */
  boolean loading = false;

  /**
   * UI Initialization
   */

  @Override
  protected int getLayoutId() {
    return R.layout.activity_selectstore;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // posterBitmap is an instance field, so this renders the flavor's poster drawable once per
    // activity, sized by the header dimension, for startNextActivity to pass on.
    if (posterBitmap == null) {
      final LayerDrawable layerDrawable = Flavor.getPosterLayerDrawable((int) getResources().getDimension(R.dimen.order_contact_infos_header_pictures));
      if (layerDrawable != null) {
        createBitmap(layerDrawable);
      }
    }

    getWindow().setBackgroundDrawable(null);

    // A cached fix avoids connecting the location client. Only when it is missing does onConnected
    // have to supply one.
    mCurrentLocation = Quarera.getLastKnownLocation();
    if (mCurrentLocation == null) {
      buildGoogleApiClient();
      mGoogleApiClient.connect();
    }

    // Falls back to the last favorite store so the screen opens with a preselection when one
    // exists.
    if (Cart.selectedStore == null) {
      Cart.selectedStore = Stores.getLastFavoriteStore();
    }
    if (Cart.selectedStore != null) {
      mPrefetchStores = Stores.getPrefetchStores();
      if(mPrefetchStores != null) {
        // Copies the estimated pickup time from the matching prefetched entry, matched through
        // PrintStore.equals, onto the selected store.
        for(final PrintStore p : mPrefetchStores) {
          if(p.equals(Cart.selectedStore)) {
            Cart.selectedStore.setEstimatedPickupTime(p.getEstimatedPickupTime());
          }
        }
      }
    } else {
      mPrefetchStores = Stores.getPrefetchStores();
    }

    // Distances are filled only when a location is already known; otherwise the prefetched stores
    // keep the values they came with.
    if (mCurrentLocation != null && mPrefetchStores != null) {
      for (PrintStore store : mPrefetchStores) {
        store.setDistance(getDistanceMiles(mCurrentLocation, store));
      }
    }

  }

  @Override
  protected void afterContentView() {
    super.afterContentView();

    // The adapter creates the fragments on demand and records them in mMapFragment and
    // mListFragment as a side effect of getItem.
    mPager = (ViewPager) findViewById(R.id.pager);
    mPagerAdapter = new SelectStorePagerAdapter(getSupportFragmentManager());
    mPager.setAdapter(mPagerAdapter);

    PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
    tabs.setViewPager(mPager);
    // When tabs are hidden the adapter also reports a single page, so only the list fragment is
    // created.
    tabs.setVisibility(Flavor.shouldShowTabsSelectStore() ? View.VISIBLE : View.GONE);

    if (!Utils.isGooglePlayServiceAvailable()) {
      // Without Play services there is no map, so the pager opens on the second page, the list.
      mPager.setCurrentItem(1);
    }

    ActionBar actionBar = getSupportActionBar();
    actionBar.setTitle((CharSequence) null);
    actionBar.setCustomView(R.layout.view_selectstore_search);

    actionBar.setDisplayOptions(22);

    // The progress wheel and the clear button are toggled against each other by setLoading.
    mProgressWheel = (ProgressWheel) actionBar.getCustomView().findViewById(R.id.progress_wheel);
    mClearButton = (ImageView) actionBar.getCustomView().findViewById(R.id.clear);
    mClearButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // Setting null text triggers afterTextChanged, which hides this button and resets
        // searchLocation.
        searchbox.setText(null);
        KeyboardManager.showKeyboard(searchbox);
      }
    });

    searchbox = (AutoCompleteTextView) actionBar.getCustomView().findViewById(R.id.search);
    searchbox.clearFocus();

    searchbox.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Debounce: each edit cancels the pending search and reposts it, so onSearchBoxChange runs
        // only once 400 ms have passed after the last edit.
        Quarera.getHandler().removeCallbacks(onTextChangeRunnable);
        Quarera.getHandler().postDelayed(onTextChangeRunnable, 400);

        if (ToolString.isBlank(searchbox.getText().toString())) {
          mClearButton.setVisibility(View.INVISIBLE);
          searchLocation = null;
        } else {
          mClearButton.setVisibility(View.VISIBLE);
          mProgressWheel.setVisibility(View.INVISIBLE);
        }
      }
    });
    searchbox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The keyboard search action searches at once with fromEnter true, so the first suggestion
        // is selected directly instead of the dropdown being shown.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          // user has press search key on android keyboard...
          onSearchBoxChange(true);
          return true;
        }
        return false;
      }
    });
    searchbox.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        onAutoCompleteSelected(position);
      }
    });

    try {
      // Starts in the loading state only when Play services are available. Errors are logged here
      // so the rest of the setup still runs.
      setLoading(Utils.isGooglePlayServiceAvailable());
      if (searchbox != null) {
        searchbox.clearFocus();
      }
    } catch (Throwable t) {
      LOG.error(ToolException.stack2string(t));
    }

    TextView textView = (TextView) findViewById(R.id.bottom_bar_view);
    textView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        onBottomBarClicked();
      }
    });

    // With no prefetched stores, stores are fetched around the selected store if there is one.
    // load always clears the loading state in its finally block, so setLoading(true) comes
    // afterwards and keeps the wheel spinning until onMapMarkersLoaded or setAutoComplete clears
    // it.
    if (mPrefetchStores == null) {
      if (Cart.selectedStore != null) {
        load(Cart.selectedStore.getLatitude(), Cart.selectedStore.getLongitude());
      }
      setLoading(true);
    }
  }

  /**
   * When not loading, the clear button is shown only if the box holds non-blank text. searchbox
   * must already be looked up before this is called.
   */
  void setLoading(boolean load) {
    loading = load;

    if (loading) {
      mProgressWheel.setVisibility(View.VISIBLE);
      mClearButton.setVisibility(View.INVISIBLE);
    } else {
      mProgressWheel.setVisibility(View.INVISIBLE);
      String query = searchbox.getText().toString().toLowerCase(Locale.US).trim();
      mClearButton.setVisibility(ToolString.isBlank(query) ? View.INVISIBLE : View.VISIBLE);
    }
  }

  @Override
  protected synchronized void buildGoogleApiClient() {
    // Only connection callbacks and the location API are registered; onConnected then starts the
    // location lookup.
    mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addApi(LocationServices.API).build();
  }

  /**
   * Renders the poster layer drawable into posterBitmap
   */
  void createBitmap(LayerDrawable posterLayerDrawable) {
    // Draws the drawable at its intrinsic size into an ARGB_8888 bitmap. A null drawable leaves
    // posterBitmap unchanged.
    if (posterLayerDrawable != null) {
      final int width = posterLayerDrawable.getIntrinsicWidth();
      final int height = posterLayerDrawable.getIntrinsicHeight();
      final Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      final Canvas canvas = new Canvas(b);
      posterLayerDrawable.setBounds(0, 0, posterLayerDrawable.getIntrinsicWidth(), posterLayerDrawable.getIntrinsicHeight());
      posterLayerDrawable.draw(canvas);

      posterBitmap = b;
    }
  }

  @Override
  protected void onUserResume(boolean is_resumed) {
    super.onUserResume(is_resumed);

    // Checked on every user resume, so the screen closes whenever the flavor reports it should,
    // for example when the cart is empty.
    if (Flavor.shouldFinishActivity()) {
      LOG.error("CART is empty - Activity finished");
      finish();
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    return true;
  }

  protected void startNextActivity() {
    // Passes the rendered poster, which may be null, to the flavor's next screen.
    Flavor.startSelectStoreNextActivity(this, posterBitmap);
  }

  @Override
  public void onConnected(Bundle bundle) {
    // Uses the cached fused location if there is one. Otherwise it requests high-accuracy updates
    // every second, at most every 500 ms, which onLocationChanged cancels after the first fix.
    Location lastLocaction = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
    if (lastLocaction != null) {
      onLocationChanged(lastLocaction);
    } else {
      LocationRequest mLocationRequest = new LocationRequest();
      mLocationRequest.setInterval(1000L);
      mLocationRequest.setFastestInterval(500L);
      mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

      LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }
  }

  @Override
  public void onConnectionSuspended(int i) {
  }

  @Override
  public void onLocationChanged(Location location) {
    // de-activate location updates
    if (mGoogleApiClient != null) {
      LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    // Kept so that fragments created later by the adapter, and distances computed in load, use
    // this fix.
    mCurrentLocation = location;

    if (mMapFragment != null) {
      mMapFragment.onLocationChanged(location);
    }
    if (mListFragment != null) {
      mListFragment.onLocationChanged(location);
    }
  }

  @Override
  public void onBackPressed() {
    // On the first page, back leaves the screen and drops an offline store from the cart's
    // selection. On any later page it steps back one page.
    if (mPager.getCurrentItem() == 0) {
      if (Cart.selectedStore != null && Cart.selectedStore.isOffline()) {
        Cart.selectedStore = null;
      }
      super.onBackPressed();
    } else {
      mPager.setCurrentItem(mPager.getCurrentItem() - 1);
    }
  }

  /*
   * GEOCODING / AUTOCOMPLETE
   */

  Runnable onTextChangeRunnable = new Runnable() {
    @Override
    public void run() {
      onSearchBoxChange(false);
    }
  };

  void onSearchBoxChange(boolean fromEnter) {
    String query = searchbox.getText().toString().trim();
    // Needs at least three characters, so "Par" searches but "Pa" does not, and skips the fetch
    // when the text equals the address already chosen. The old adapter is detached first so stale
    // suggestions are not shown.
    if (query.length() >= 3 && (searchLocation == null || !searchLocation.getFormattedAddress().equals(query))) {
      searchLocation = null;
      searchbox.setAdapter(null);
      fetchAutoComplete(fromEnter);
    }
  }

  /**
   * Suggestions per lower-cased, trimmed query, kept for the activity's lifetime. A null result is
   * stored too but reads back as null, so that query is fetched again next time.
   */
  Map<String, List<com.quarera.common.datamodel.Location>> autoCompleteResults = new HashMap<String, List<com.quarera.common.datamodel.Location>>();

  void fetchAutoComplete(boolean fromEnter) {
    List<com.quarera.common.datamodel.Location> results = null;
    String query = searchbox.getText().toString().toLowerCase(Locale.US).trim();
    try {
      results = autoCompleteResults.get(query);

      if (results == null) {
        setLoading(true);
        COUNTRY country = Config.getCountry();
        results = getLocationSuggestions(query, country, null);
        autoCompleteResults.put(query, results);
      }
    } catch (Throwable e) {
      LOG.error(ToolException.stack2string(e));
    } finally {
      // Results are applied only if the box still holds the same query, so a slow lookup for older
      // text cannot replace suggestions for newer input. Running this in finally means a failed
      // lookup still reaches setAutoComplete with null.
      if (query.equals(searchbox.getText().toString().toLowerCase(Locale.US).trim())) {
        setAutoComplete(results, fromEnter);
      }
    }
  }

  /**
   * The loading state is always cleared first; a null or empty list returns without attaching an
   * adapter.
   */
  void setAutoComplete(List<com.quarera.common.datamodel.Location> locations, boolean fromEnter) {
    try {
      setLoading(false);
      if(locations == null || locations.isEmpty()) {
        return;
      }
      // destroyed comes from the base activity, and no adapter is attached once it is set.
      if (!destroyed) {
        searchbox.setAdapter(new LocationAdapter(locations));
        if (fromEnter) {
          onAutoCompleteSelected(0);
        } else {
          searchbox.showDropDown();
        }
      }
    } catch (Throwable t) {
      LOG.error(ToolException.stack2string(t));
    }
  }

  private void onAutoCompleteSelected(int position) {
    try {
      // The adapter's item at the position is the chosen Location. The adapter is then dropped so
      // the next search builds a fresh one.
      searchLocation = (com.quarera.common.datamodel.Location) searchbox.getAdapter().getItem(position);
      searchbox.setAdapter(null);
      searchbox.clearFocus();

      if (mMapFragment != null) {
        mMapFragment.onAutoCompleteSelected(searchLocation);
      }
      if (mListFragment != null) {
        mListFragment.onAutoCompleteSelected(searchLocation);
      }

      KeyboardManager.hideKeyboard(searchbox);

      // Stores around the chosen address are then fetched, subject to load's throttle.
      load(searchLocation.getLatitude(), searchLocation.getLongitude());
    } catch (Throwable t) {
      LOG.error(ToolException.stack2string(t));
    }
  }

  /**
   * Shows each suggestion's formatted address, reusing the given row view when there is one.
   */
  class LocationAdapter extends ArrayAdapter<com.quarera.common.datamodel.Location> {

    private List<com.quarera.common.datamodel.Location> locations;

    public LocationAdapter(List<com.quarera.common.datamodel.Location> locations) {
      super(activity, R.layout.item_adressautocomplete, locations);
      this.locations = locations;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
      if (v == null) {
        v = View.inflate(activity, R.layout.item_adressautocomplete, null);
      }

      com.quarera.common.datamodel.Location value = locations.get(position);
      TextView textView = (TextView) v.findViewById(R.id.address);
      textView.setText(value.getFormattedAddress());

      return v;
    }
  }

  /**
   * Builds a GET query from the address, a country component, a fixed sensor flag and optional
   * bounds against the configured geocoding URL, runs it on the calling thread and parses the JSON
   * results into Locations. It returns null when the request fails, the body is not a JSON object
   * or "results" is missing or null, and an empty list when no entry survives parsing.
   */
  public static List<com.quarera.common.datamodel.Location> getLocationSuggestions(String address, COUNTRY country, double[] mapBounds) {
    List<com.quarera.common.datamodel.Location> locations = null;
    String str = null;
    try {
      Map<String, String> params = new HashMap<String, String>();
      params.put("address", ToolURL.encode(address));
      params.put("components", "country:" + country);
      params.put("sensor", "false");

      // Bounds are added only for exactly four values; for example {1.0, 2.0, 3.0, 4.0} becomes
      // "1.0,2.0|3.0,4.0".
      if (mapBounds != null && mapBounds.length == 4) {
        //southwest.lat, southwest.lng, northeast.lat, northeast.lng
        String bounds = mapBounds[0] + "," + mapBounds[1] + "|" + mapBounds[2] + "," + mapBounds[3];
        params.put("bounds", bounds);
      }

      OkHttpClient client = new OkHttpClient();

      String url = ToolString.toUrl(Config.getGeocodingUrl(), params);
      Request request = new Request.Builder()
          .url(url)
          .get()
          .build();
      Response response = client.newCall(request).execute();
      str = response.body().string();
      // A body that does not start with "{" is only logged, and null is returned.
      if (str.startsWith("{")) {
        LOG.debug("search result for: " + address + ":\n" + str);
        org.json.JSONObject responseJson = new org.json.JSONObject(str);
        if (!responseJson.isNull("results")) {
          locations = new ArrayList<com.quarera.common.datamodel.Location>();
          org.json.JSONArray resultsArray = responseJson.optJSONArray("results");
          if (resultsArray != null && resultsArray.length() > 0) {
            for (int i = 0; i < resultsArray.length(); i++) {
              org.json.JSONObject result = resultsArray.getJSONObject(i);
              // Entries missing an address or geometry are skipped. A parse error in one entry is
              // logged and the other entries are kept.
              if (result.isNull("formatted_address") || result.isNull("geometry")) {
                continue;
              }
              try {
                String formattedAddress = result.getString("formatted_address");
                org.json.JSONObject geometry = result.getJSONObject("geometry");
                org.json.JSONObject locationJson = geometry.getJSONObject("location");

                double pickupLat = locationJson.getDouble("lat");
                double pickupLng = locationJson.getDouble("lng");

                com.quarera.common.datamodel.Location location = new com.quarera.common.datamodel.Location();
                location.setLatitude(pickupLat);
                location.setLongitude(pickupLng);
                location.setFormattedAddress(formattedAddress);

                // The viewport is optional, but when present both corners must parse, or the catch
                // drops the whole entry before it is added.
                if (!geometry.isNull("viewport")) {
                  org.json.JSONObject viewport = geometry.getJSONObject("viewport");

                  org.json.JSONObject northeast = viewport.getJSONObject("northeast");
                  location.setViewportNortheastBound(northeast.getDouble("lat"), northeast.getDouble("lng"));
                  org.json.JSONObject southwest = viewport.getJSONObject("southwest");
                  location.setViewportSouthwestBound(southwest.getDouble("lat"), southwest.getDouble("lng"));

                }
                locations.add(location);
              } catch (Throwable t) {
                LOG.error("failed to parse : " + result + "\n" + ToolException.stack2string(t));
              }
            }
          }
        }
      } else {
        LOG.warn(str);
      }
    } catch (Throwable t) {
      LOG.error(t.getClass().getSimpleName() + "\n" + ToolException.stack2string(t) + "\n" + str);
    }
    return locations;
  }

  public void onBottomBarClicked() {
    // Moves on only for a selected, online store that supports magnets whenever the cart contains
    // magnets. Each failed check shows its own toast.
    if (Cart.selectedStore != null) {
      if (!Cart.selectedStore.isOffline()) {
        if (!Cart.contains(PrintProduct.TYPE.magnet) || Cart.selectedStore.support(PrintProduct.TYPE.magnet)) {
          startNextActivity();
        } else {
          toast("Magnets unavailable at this location");
        }
      } else {
        toast("Store is down. Please select another one.");
      }
    } else {
      toast("Please select a store");
    }
  }

  /**
   * One-decimal format used to bucket coordinates in load; in a locale with a dot separator,
   * 48.8566 and 2.3522 give the key "48.9,2.4".
   */
  DecimalFormat latLngFormat = new DecimalFormat("#.#");

  /*
   * STORE MANAGEMENT
   */
  void load(double lat, double lon) {
    // Fetches stores near lat/lon for the products of the flavor's loading order and pushes them
    // to both fragments. Nothing is fetched when that order is null or has no print items, or when
    // the same rounded cell was fetched less than 10 seconds ago; a second call for "48.9,2.4"
    // five seconds later is skipped. The timestamp is stored before the RPC, so a failing call
    // also blocks that cell for 10 seconds.
    try {
      String range = latLngFormat.format(lat) + "," + latLngFormat.format(lon);

      Long last = lastStoreCheck.get(range);
      LOG.debug(range + " => " + last);

      if (last == null || System.currentTimeMillis() - last > 10000) {
        PrintOrderMulti printOrderMulti = Flavor.getStoresLoadingPrintOrder();
        if (printOrderMulti != null && !printOrderMulti.getPrintItems().isEmpty()) {
          setLoading(true);

          Map<String, Number> productQuantities = printOrderMulti.getProductQuantities();

          lastStoreCheck.put(range, System.currentTimeMillis());

          List<String> products = new ArrayList<String>(productQuantities.keySet());
          List<PrintStore> stores = RPC.getRpcService().getPrintStores3(lat, lon, products);

          LOG.debug("result store api call : size=" + stores.size());

          Stores.updateStoreWithUnsupportedProducts(stores);

          // Distances are set only when a location is known; otherwise the stores keep what the
          // RPC returned.
          if (mCurrentLocation != null) {
            for (PrintStore store : stores) {
              store.setDistance(getDistanceMiles(mCurrentLocation, store));
            }
          }

          LOG.info("marker load " + stores.size());

          if (mMapFragment != null) {
            mMapFragment.onFreshStores(stores);
          }
          if (mListFragment != null) {
            mListFragment.onFreshStores(stores);
          }
        }
      }
    } catch (Throwable t) {
      LOG.error(ToolException.stack2string(t));
    } finally {
      // Clears the loading state on every path, including when the throttle or an empty order
      // skips the fetch.
      setLoading(false);
    }
  }

  @Override
  public void requestStoresRefresh(double lat, double lon) {
    // Refreshes asked for by the fragments go through load's per-cell 10-second throttle.
    load(lat, lon);
  }

  @Override
  public void onStoreSelected(PrintStore store, boolean fromList) {
    // Acts only on a real change: no current selection, a different store, or the same store with
    // a different estimated pickup time. Only the fragment the selection came from is notified.
    if (Cart.selectedStore == null
        || !Cart.selectedStore.equals(store)
        || !Cart.selectedStore.getEstimatedPickupTime().equalsIgnoreCase(
        store.getEstimatedPickupTime())) {
      Cart.selectedStore = store;

      if (fromList) {
        if (mListFragment != null) {
          mListFragment.onSelectedStoreChanged(store);
        }
      } else if (mMapFragment != null) {
        mMapFragment.onSelectedStoreChanged(store);
      }
    }
  }

  @Override
  public void onMapMarkersLoaded() {
    // The fragments report when markers are loaded, which ends the spinner that afterContentView
    // left running.
    setLoading(false);
  }

  /**
   * Returns the straight-line distance in miles; for example, 1609 m times 0.000621371 gives about
   * 1.0. A null location leaves the results array at zero, giving 0, and any exception gives -1.
   */
  public double getDistanceMiles(Location location, PrintStore store) {
    float distance = 0;
    try {
      float[] results = new float[3];

      if (location != null) {
        Location.distanceBetween(store.getLatitude(), store.getLongitude(), location.getLatitude(),
            location.getLongitude(), results);
      }
      distance = results[0] * 0.000621371F; // miles
    } catch (Throwable t) {
      LOG.warn(t.getClass().getSimpleName() + " : " + t.getMessage());
      distance = -1;
    }
    return distance;
  }

  private class SelectStorePagerAdapter extends FragmentPagerAdapter {

    /**
     * Evaluated once per adapter: two pages when tabs are shown, one page (the list) when they are
     * hidden.
     */
    private final int NUM_PAGES = Flavor.shouldShowTabsSelectStore() ? 2 : 1;

    public SelectStorePagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      Fragment fragment;
      // Create new Fragment instance

      if (position == 0 && Flavor.shouldShowTabsSelectStore()) {
        // The map fragment needs Play services and a Config check to pass. Otherwise a map-less
        // fragment fills page 0 and mMapFragment stays null.
        if (Utils.isGooglePlayServiceAvailable() && !Config.isKodak()) {
          // Each new fragment is given the current selection, location and prefetched stores, so
          // it shows the state gathered before it existed.
          mMapFragment = new SelectStoreMapFragment_();
          mMapFragment.setSelectStoreFragmentListener(SelectStoreActivity.this);
          if (Cart.selectedStore != null) {
            mMapFragment.onSelectedStoreChanged(Cart.selectedStore);
          }
          if (mCurrentLocation != null) {
            mMapFragment.onLocationChanged(mCurrentLocation);
          }
          if (mPrefetchStores != null && !mPrefetchStores.isEmpty()) {
            mMapFragment.onFreshStores(mPrefetchStores);
          }

          fragment = mMapFragment;
        } else {
          // Fragment without a map
          fragment = new SelectStoreNoMapFragment_();
        }
      } else {
        // Positions other than 0, and position 0 when tabs are hidden, get the list fragment.
        mListFragment = new SelectStoreListFragment_();
        mListFragment.setSelectStoreFragmentListener(SelectStoreActivity.this);
        if (Cart.selectedStore != null) {
          mListFragment.onSelectedStoreChanged(Cart.selectedStore);
        }
        if (mCurrentLocation != null) {
          mListFragment.onLocationChanged(mCurrentLocation);
        }
        if (mPrefetchStores != null && !mPrefetchStores.isEmpty()) {
          mListFragment.onFreshStores(mPrefetchStores);
        }

        fragment = mListFragment;
      }

      return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      return position == 0 ? "MAP" : "LIST";
    }

    @Override
    public int getCount() {
      return NUM_PAGES;
    }
  }

  @Override
  protected void onDestroy() {
    // Clearing the map reference stops later pushes to it. Location updates are removed only while
    // connected, and then the client is disconnected.
    mMapFragment = null;
    if (mGoogleApiClient != null) {
      if (mGoogleApiClient.isConnected()) {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
      }
      mGoogleApiClient.disconnect();
    }
    super.onDestroy();
  }
}
