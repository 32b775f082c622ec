/*
 * Shared base for the store-selection views: it holds the listener that reports selection,
 * map-marker loading and refresh requests, and it works out how each store's pickup status is
 * shown. Subclasses receive store lists, selection, location and auto-complete events through the
 * abstract callbacks.
 */
package com.quarera.android.ui;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import com.quarera.android.tools.Cart;
import com.quarera.common.datamodel.Location;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.common.datamodel.PrintStore;
import com.quarera.common.tool.ToolDate;
import com.quarera.common.tool.ToolString;
import com.quarera.conf.Config;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SelectStoreFragment extends Fragment {
    private static final Logger LOG = LoggerFactory.getLogger(SelectStoreFragment.class);

    protected SelectStoreFragmentListener mListener;

    /**
     * A null argument is ignored, so this setter cannot clear a listener that is already set.
     */
    public void setSelectStoreFragmentListener(SelectStoreFragmentListener defaultListener) {
        if (defaultListener != null) {
            mListener = defaultListener;
        }
    }

    public abstract void onAutoCompleteSelected(Location location);

    public abstract void onFreshStores(List<PrintStore> resultPrintStores);

    public abstract void onSelectedStoreChanged(PrintStore printStore);

    public abstract void onLocationChanged(android.location.Location location);

    public boolean isInMaintenance(PrintStore printStore) {
        // Maintenance is marked by a fixed date string inside the estimated pickup time; a null
        // pickup time counts as not marked.
        boolean hasMaintenancePeriod = printStore.getEstimatedPickupTime() != null &&
                printStore.getEstimatedPickupTime().contains("01-01-3000");
        boolean hasNoPrintAvailable = !printStore.support(PrintProduct.TYPE.print);
        // Either condition is enough: for example, a store with a normal pickup time but no print
        // support still counts as in maintenance.
        return hasMaintenancePeriod || hasNoPrintAvailable;
    }

    public String getMarkerText(PrintStore printStore) {

        String text;

        // The branches are checked in order, so an offline store shows the no-service text even if
        // it is also in maintenance or lacks magnets.
        if (printStore.isOffline()) {
            text = "No service";
        } else if (isInMaintenance(printStore)) {
            text = "2 days";
        } else if (Cart.contains(PrintProduct.TYPE.magnet) && !printStore.support(PrintProduct.TYPE.magnet)) {
            text = "No magnets";
        } else if (ToolString.isBlank(printStore.getEstimatedPickupTime())) {
            // When the store gives no pickup time, the country's promise date is shown instead.
            text = PrintStore.getDisplayDateString(Config.getCountry(), ToolDate.getPromiseDate(Config.getCountry()));
        } else {
            text = printStore.getMarkerPickupTimeDisplay(Config.getCountry());
        }
        return text;
    }


    /**
     * Returns null when the fragment has no context, for example when it is detached, so callers
     * must check the result.
     */
    protected Drawable getDrawable(int resouceId) {
        Drawable picAlarmPickup = null;
        if (getContext() != null) {
            picAlarmPickup = android.support.v4.content.ContextCompat.getDrawable(getContext(), resouceId);
            // Bounds are set to the drawable's minimum size because setCompoundDrawables draws
            // nothing for a drawable that has no bounds.
            picAlarmPickup.setBounds(0, 0, picAlarmPickup.getMinimumWidth(), picAlarmPickup.getMinimumHeight());
        }
        return picAlarmPickup;
    }

    public interface SelectStoreFragmentListener {


        public void onMapMarkersLoaded();

        public void onStoreSelected(PrintStore printStore, boolean fromMap);

        /**
         * Asks the host to reload stores around the given coordinates.
         */
        void requestStoresRefresh(double latitude, double longitude);
    }
}
