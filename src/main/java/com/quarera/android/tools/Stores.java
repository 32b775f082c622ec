/*
 * Keeps print-store data in static state that background tasks share: a store map keyed by id,
 * filled from a bundled asset and then a local delta file; a favorites list, most recent first,
 * saved to private storage; and remote results for nearby stores and for products unavailable per
 * store. Most work runs through BackgroundExecutor, so callers get results through callbacks or by
 * reading the static fields later. initStores builds its list through loadStores. It marks
 * unsupported products only if prefetchProductsAvailability has already filled the unavailability
 * map; otherwise no store is marked.
 */
package com.quarera.android.tools;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.quarera.android.Flavor;
import com.quarera.android.Quarera;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.common.datamodel.PrintStore;
import com.quarera.common.enums.COUNTRY;
import com.quarera.common.tool.ToolException;
import com.quarera.conf.Config;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.androidannotations.api.BackgroundExecutor;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Stores {

	private static final Logger LOG = LoggerFactory.getLogger(Stores.class);

	/**
	 * Names of files in the app's private storage, used with openFileInput and openFileOutput.
	 */
	private static final  String favStoresFileName = "favstores", deltaStoresFileName = "deltastores";

    private static List<PrintStore>  mPrintStoreListFromFile;
    private static Map<PrintProduct.TYPE, Set<String>> mUnavailableStores;

	/**
	 * Index 0 holds the most recently added favorite. The background load and callers on other
	 * threads change this same list.
	 */
	private static final List<PrintStore> favoriteStores = new ArrayList<PrintStore>();
	private static List<PrintStore> mPrefetchStores = null;

    /**
     * Keyed by store id and filled by loadStores, and also by getStore when it finds a favorite.
     */
    static final Map<String, PrintStore> storesMap = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
	public static void loadFavoriteStores()
	{
		// Same as the callback version, but nobody is told when loading ends.
		loadFavoriteStores(null);
	}

    @SuppressWarnings("unchecked")
	public static void loadFavoriteStores(final Utils.Callback<Boolean> callback)
	{
		BackgroundExecutor.execute(new Runnable() {

			public void run() {
				ObjectInputStream in = null;
				try {
					in = new ObjectInputStream(Quarera.getAppContext().openFileInput(favStoresFileName));
					List<PrintStore> listStores = (List<PrintStore>) in.readObject();
					if (listStores != null) {
						for (PrintStore store : listStores) {
                            // contains relies on PrintStore equality, so calling this twice adds
                            // no duplicates. Favorites added before the load keep the front, and
                            // the loaded ones are appended after them.
                            if (!favoriteStores.contains(store))
    							favoriteStores.add(store);
						}
					}

				} catch (FileNotFoundException e) {
					// A missing file just means no favorites have been saved yet, so it is logged
					// at info level, not as an error.
					LOG.info("no file " + favStoresFileName + " persisted");
				} catch (Throwable e) {
					LOG.error(ToolException.stack2string(e));
				} finally {
					IOUtils.closeQuietly(in);
                    // This runs in finally, so the callback always gets true, even when the file
                    // is missing or reading failed.
                    if (callback != null) {
                        callback.onResult(true);
                    }
				}
			}
		});
	}

	public static void persistFavoriteStores() {
		// The copy is taken on the calling thread, so the writer saves a fixed list even if
		// favorites change while it runs.
		final List<PrintStore> snapshot = new ArrayList<PrintStore>(favoriteStores);
		// The last two arguments are the task id and serial key. Tasks with the same serial run
		// one after another, so writes to the file don't overlap.
		BackgroundExecutor.execute(new Runnable() {

			public void run() {
				ObjectOutputStream out = null;
				try {
					// MODE_PRIVATE replaces the whole file, so the file always holds the latest
					// full snapshot.
					out = new ObjectOutputStream(Quarera.getAppContext().openFileOutput(favStoresFileName, Context.MODE_PRIVATE));
					out.writeObject(snapshot);
				} catch (Throwable e) {
					LOG.error(ToolException.stack2string(e));
				} finally {
					IOUtils.closeQuietly(out);
				}
			}
		}, "favstores", favStoresFileName);
	}

	public static void addFavoriteStore(PrintStore store)
	{
		// Moves the store to the front. For example, [A, B, C] with C added again becomes [C, A,
		// B].
		int oldIdx = favoriteStores.indexOf(store);
		if (oldIdx >= 0)
			favoriteStores.remove(oldIdx);
		favoriteStores.add(0, store);

		persistFavoriteStores();
	}

    public static PrintStore getLastFavoriteStore() {
        return (favoriteStores.isEmpty()) ? null : favoriteStores.get(0);
    }

    /**
     * Return a Print Store by its id through the callback
     */
    public static void getStore(final String storeId, final Utils.Callback<PrintStore> callback) {
        // A null id returns at once, and the callback is never called.
        if (storeId == null) return;

        if (storesMap.containsKey(storeId)) {
            // Return store
            callback.onResult(storesMap.get(storeId));

        } else {
            // Try from favorites
            for(PrintStore favStore : favoriteStores) {
                // A matching favorite is cached in storesMap, so the next lookup for this id is
                // answered from the map.
                if (favStore.getId().equals(storeId)) {
                    storesMap.put(storeId, favStore);
                    callback.onResult(favStore);
                    return;
                }
            }

            // Reached only when the id is neither cached nor a favorite. The callback gets null if
            // loading does not reveal the id either.
            if (callback != null) {
                // Try to load from stores and return null if not found.
                BackgroundExecutor.execute(new Runnable() {
                    public void run() {
                        loadStores();
                        PrintStore printStore = storesMap.get(storeId);
                        callback.onResult(printStore);
                    }
                });
            }
        }

    }


    /**
     * Fetches fresh data for the given store and passes the updated store to the listener
     */
    public static void refreshSelectedStoreETP(final PrintStore store, final RefreshStoreDataListener listener)  {

        BackgroundExecutor.execute(new Runnable() {

            @Override
            public void run() {
                // Refreshes only while unavailability data has not been fetched. Once
                // mUnavailableStores is set, the listener is never called.
                if (mUnavailableStores == null) {

                    // Only the keys of this map are sent, so the request carries just the default
                    // product id for the current country and package.
                    Map<String, Integer> allPrintStoreProds = new HashMap<String, Integer>();
                    allPrintStoreProds.put(PrintProduct.getDefault(Config.getCountry(),
                            "ANDROID", Quarera.getAppPackageName()).getId(), 1);

                    // Asks the remote service for stores around the given store's coordinates. The
                    // store is then matched by id in the result.
                    final List<PrintStore> stores = RPC.getRpcService()
                            .getPrintStores3(store.getLatitude(), store.getLongitude(),
                                    new ArrayList<String>(allPrintStoreProds.keySet()));

                    // The listener is not called if the refreshed store is missing from the
                    // result.
                    for( final PrintStore newStore : stores) {
                        if (store.getId().equals(newStore.getId())) {
                            if (listener != null)
                                listener.onStoreRefreshed(newStore);
                        }
                    }


                }
            }
        }, "selectedstore", "refresh");

    }

    public interface RefreshStoreDataListener {
        public void onStoreRefreshed(PrintStore printStore);
    }

    /**
     * synchronized so that initStores and getStore don't load at the same time. Fewer than 100
     * entries (for example, only favorites cached by getStore) counts as not loaded, so the files
     * are read again.
     */
    public static synchronized Map<String, PrintStore> loadStores() {

        /* Skip if already loaded */
		if (storesMap.size() < 100) {

            long start = System.currentTimeMillis();

			/* All stores */
			ObjectInputStream in = null;
			try {
				in = new ObjectInputStream(Quarera.getAppContext().getAssets().open("stores.obj"));
				List<PrintStore> stores = (List<PrintStore>) in.readObject();
				if (stores != null) {
					for (PrintStore store : stores) {
						storesMap.put(store.getId(), store);
					}
				}

			} catch (Throwable e) {
				LOG.error(ToolException.stack2string(e));
			} finally {
				IOUtils.closeQuietly(in);
			}

			/* Patch */
			in = null;
			try {
				in = new ObjectInputStream(Quarera.getAppContext().openFileInput(deltaStoresFileName));
				List<PrintStore> listStores = (List<PrintStore>) in.readObject();
				if (listStores != null) {
					for (PrintStore store : listStores) {
						storesMap.put(store.getId(), store);
					}
					LOG.info("deltaStores: " + listStores.size());
				}

			} catch (FileNotFoundException e) {
				LOG.info("no file " + deltaStoresFileName + " persisted");
			} catch (Throwable e) {
				LOG.error(ToolException.stack2string(e));
			} finally {
				IOUtils.closeQuietly(in);
			}

			LOG.info(storesMap.size() + " stores loaded in "
                    + (System.currentTimeMillis() - start) + " ms");
		}
		return storesMap;
	}


	public static List<PrintStore> getFavoriteStores()
	{
		// Returns the live list, so a caller's changes show up in what persistFavoriteStores saves
		// next.
		return favoriteStores;
	}

	public static List<PrintStore> getPrefetchStores() {
		// Null until a prefetchStores task finishes, and again after resetStorePrefetch.
		return mPrefetchStores;
	}


    public static Map<PrintProduct.TYPE, Set<String>> getStoresProductsUnvailable() {
        // Null until prefetchProductsAvailability has fetched the map.
        return mUnavailableStores;
    }


    public static void resetStorePrefetch() {
		mPrefetchStores = null;
	}

    // Prefetch print stores near the given location (US only)
    public static void prefetchStores(final Location location) {
        // Outside the US nothing is scheduled, and mPrefetchStores keeps its old value.
        if (Config.getCountry() == COUNTRY.US)
        BackgroundExecutor.execute(new Runnable() {
            public void run() {
                Map<String, Integer> allPrintStoreProds = new HashMap<String, Integer>();
                allPrintStoreProds.put(PrintProduct.getDefault(Config.getCountry(),
                        "ANDROID", Quarera.getAppPackageName()).getId(), 1);

                // Replaces any earlier prefetch result with the remote list.
                mPrefetchStores =  RPC.getRpcService().getPrintStores3(location.getLatitude(),
                        location.getLongitude(),new ArrayList<String>(allPrintStoreProds.keySet()));
            }
        });
    }


    /* Load the store list from file */
    public static void initStores() {
        BackgroundExecutor.execute(new Runnable() {

            public void run() {
                try {
                // Builds the list once per process. The field is set only after loading, so
                // overlapping calls may each run loadStores, one after the other.
                if ( mPrintStoreListFromFile == null) {
                    Map<String, PrintStore> printStoreMap = loadStores();

                    // A snapshot of the map values; stores added to the map later do not appear in
                    // it.
                    mPrintStoreListFromFile  = new ArrayList<>(printStoreMap.values());

                    updateStoreWithUnsupportedProducts(mPrintStoreListFromFile);
                }
                } catch (Throwable e) {
                    Log.e("Quarera", "Error initializing stores : " +e.getMessage());
                }
            }

        });
    } // !initStores


    public static List<PrintStore> getPrintStoreListFromFile() {
        return mPrintStoreListFromFile;
    }

    // Fetch the stores where enabled products are unavailable
    public static void prefetchProductsAvailability()  {

        if (Config.getCountry() == COUNTRY.US) {
            BackgroundExecutor.execute(new Runnable() {
                public void run() {
                    // Fetched once; later calls do nothing once the map is set.
                    if (mUnavailableStores == null) {

                        ArrayList<PrintProduct.TYPE> types = Flavor.getPrintProductsEnabled();
                        mUnavailableStores = RPC.getRpcService().getUnavailableStores(types);

                    }
                }
            }, "products", "prefetchstores");

        }

    } // !prefetchProductsAvailability


    /**
     * Marks each store whose id appears in a product type's unavailable set with that type. The
     * work is the number of types times the number of stores.
     */
    public static void updateStoreWithUnsupportedProducts(List<PrintStore> printStoreList) {

        long start = System.currentTimeMillis();

        Map<PrintProduct.TYPE, Set<String>> unavailableStores = getStoresProductsUnvailable();

        if (unavailableStores != null) {
            for(PrintProduct.TYPE key : unavailableStores.keySet()) {
                Set<String> stores = unavailableStores.get(key);

                for(PrintStore store : printStoreList) {
                    // Ids are compared as strings through the set lookup, so a store id must match
                    // the remote id exactly.
                    if (stores.contains(store.getId())) {
                        store.addUnsupportedProduct(key);
                    }
                }

            } // !for keyset

        } // !if unavailableStores != null

        LOG.info(printStoreList.size() + " stores updated in "
                + (System.currentTimeMillis() - start) + " ms");

    }

}
