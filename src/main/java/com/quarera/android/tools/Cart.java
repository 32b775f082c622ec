/*
 * Keeps one shopping cart of prints (a PrintOrderMulti) in static fields for the whole app, and
 * saves it to a private app file between sessions. Each change to the cart edits the order,
 * updates the cropping and upload queues, and posts "refresh_selection" on EventBus. After
 * loadCart has registered the listener, that event makes persistCart write the cart: the bytes are
 * built on the calling thread, then written on a background executor. A flag records whether the
 * cart changed after a discounted total existed, and it is saved in shared preferences next to the
 * cart file.
 */
package com.quarera.android.tools;

import com.quarera.android.Flavor;
import com.quarera.android.Quarera;
import com.quarera.android.service.CroppingService;
import com.quarera.android.service.UploadGaeService;
import com.quarera.android.ui.AbstractActivity;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PhotoVersion;
import com.quarera.common.datamodel.PrintItem;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.common.datamodel.PrintStore;
import com.quarera.common.enums.APP;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;
import com.quarera.conf.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import de.greenrobot.event.EventBus;
import org.androidannotations.api.BackgroundExecutor;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cart {
    private static final Logger LOG = LoggerFactory.getLogger(Cart.class);

    /**
     * Name of the cart file in the app's private files directory; persistCart writes a ".tmp" file
     * first and then renames it to this name.
     */
    private static final String cartPhotosFileName = "currentPrintOrderMulti";


    /**
     * Set by updateDefaultProduct; getDefaultPrintProduct returns the square variant for square
     * photos and this one for all others.
     */
    public static PrintProduct defaultPrintProduct;
    public static PrintProduct defaultPrintProductSquare;


    public static PrintStore selectedStore;

    // -----------------------------
    // Persisting stuff
    // -----------------------------
    private static PrintOrderMulti printOrderMulti;

    /**
     * Set to true when the cart changes while a discounted total exists; cleared by
     * updatedSinceDiscountRead and clear; stored under "cart_updated_since_discount".
     */
    private static boolean mUpdatedSinceDiscount = false;

    static {
        // The defaults are computed when the class loads, using whatever country Config holds at
        // that moment.
        updateDefaultProduct();
    }

    /**
     * A null cart (for example after clear) deletes the file. If serialization fails, the method
     * returns early and the file on disk is left as it was.
     */
    public static void persistCart() {
        // the cart is serialized on the calling thread, where it is edited
        final byte[] data;
        try {
            // The background task gets a fixed byte snapshot, so later edits to the order cannot
            // change what is written.
            data = printOrderMulti == null ? null : serializeCart();
        } catch (Throwable e) {
            LOG.error(ToolException.stack2string(e));
            return;
        }
        // BackgroundExecutor runs tasks that share the serial "cart" one after another, so two
        // writes never overlap.
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fos = null;
                try {
                    if (data == null) {
                        Quarera.getAppContext().deleteFile(cartPhotosFileName);
                        return;
                    }
                    // write to a temporary file first, then rename it over the real one
                    File mFile = new File(Quarera.getAppContext().getFilesDir(), cartPhotosFileName + ".tmp");
                    fos = new FileOutputStream(mFile);
                    fos.write(data);
                    fos.close();
                    File f = new File(Quarera.getAppContext().getFilesDir(), cartPhotosFileName);
                    // The rename happens only after the full write has been closed, so a failure
                    // partway through leaves the previous file for loadCart to read.
                    mFile.renameTo(f);
                    LOG.info("persisted cart file: " + f);

                    // The flag is read when the task runs, not when persistCart was called.
                    SharedPreferencesManager.setBooleanProperty("cart_updated_since_discount", mUpdatedSinceDiscount);
                } catch (Throwable e) {
                    LOG.error(ToolException.stack2string(e));
                } finally {
                    // This covers a write that throws before fos.close(); closing an
                    // already-closed stream again has no effect.
                    IOUtils.closeQuietly(fos);
                }
            }
        }, "id", "cart");
    }

    /**
     * Uses Java serialization of the whole order graph, so everything PrintOrderMulti refers to
     * must be Serializable. Closing the stream flushes it before the bytes are read.
     */
    private static byte[] serializeCart() throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(printOrderMulti);
        oos.close();
        return bos.toByteArray();
    }

    /**
     * The in-memory cart is replaced only if a non-null order is read. A missing file is the
     * normal first-run case and is only logged at debug level.
     */
    public static void loadCart() {
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(Quarera.getAppContext().openFileInput(cartPhotosFileName));
            PrintOrderMulti printOrderMulti = (PrintOrderMulti) ois.readObject();
            if (printOrderMulti != null) {
                Cart.printOrderMulti = printOrderMulti;
                // The restored order is stamped again with the platform and the current app
                // package.
                Cart.printOrderMulti.setOs("ANDROID");
                Cart.printOrderMulti.setAppPackageName(Quarera.getAppPackageName());

                // Makes sure the restored items are queued for upload again, or already uploaded.
                UploadGaeService.ensureQueuedOrUploaded(Cart.printOrderMulti);
                mUpdatedSinceDiscount = SharedPreferencesManager.getBooleanProperty("cart_updated_since_discount", false);
            }
        } catch (FileNotFoundException e) {
            LOG.debug("no file " + cartPhotosFileName + " persisted");
        } catch (Throwable e) {
            LOG.error(ToolException.stack2string(e));
        } finally {
            IOUtils.closeQuietly(ois);
            // The finally block runs even after a failed read. The post comes before register, so
            // this refresh does not itself save the cart again.
            EventBus.getDefault().post("refresh_selection");
            EventBus.getDefault().register(eventListener);
        }
    }

    /**
     * Any "refresh_selection" event leads to persistCart. This is why the mutating methods end
     * with that event name. A public class, so that EventBus may call it on any Java host.
     */
    final static Object eventListener = new EventListener();

    public static class EventListener {
        /**
         * EventBus delivers this on the main thread. Other strings such as "refresh_crop" are
         * ignored, so they do not trigger a save.
         */
        public void onEventMainThread(String event) {
            if ("refresh_selection".equals(event)) {
                LOG.debug("persisting cart");
                persistCart();
            }
        }
    }

    // ---------------------
    // static methods
    // ---------------------

    public static int getNbSelected() {
        // Counts print items, not copies; gives 0 when no cart exists.
        return printOrderMulti != null ? printOrderMulti.getPrintItems().size() : 0;
    }

    /** finds a printitem index from photo index, or -1 if not present */
    public static int getPhotoIndex(Photo photo) {
        // Returns the position of the first item whose photo equals the argument.
        if (printOrderMulti != null) {
            for (PrintItem item : printOrderMulti.getPrintItems()) {
                if (item.getPhoto().equals(photo)) {
                    return printOrderMulti.getPrintItems().indexOf(item);
                }
            }
        }
        return -1;
    }

    /**
     * Does not create the cart; checkIfUpdatedSinceDiscount dereferences printOrderMulti, so a
     * cart must already exist.
     */
    public static PrintItem select(PrintItem item, PrintProduct printProduct) {
        item.setProductId(printProduct);
        CroppingService.dequeue(item);
        EventBus.getDefault().post("refresh_selection");
        checkIfUpdatedSinceDiscount();
        return item;
    }

    public static int getTotalPrintsCount() {
        // Flavor decides how prints are counted for the whole order.
        return printOrderMulti != null ? Flavor.getTotalPrintsCount(printOrderMulti) : 0;
    }
    public static int getTotalProductPrintsCount(PrintProduct product) {
        return printOrderMulti != null ? printOrderMulti.getTotalProductPrintsCount(product) : 0;
    }


    public static void select(PrintItem item, int quantity) {
        ensurePrintOrderMulti();
        item.setQuantity(quantity);
        EventBus.getDefault().post("refresh_selection");
        checkIfUpdatedSinceDiscount();
    }

    /**
     * Posts "refresh_crop", which the listener ignores, so the new crop is saved only with the
     * next "refresh_selection".
     */
    public static void setCropInfo(PrintItem printItem, float[] cropInfo) {
        printItem.setCropInfo(cropInfo);
        EventBus.getDefault().post("refresh_crop");
    }

    /**
     * Adds each photo with the product chosen by its shape, quantity 1, and queues it for cropping
     * and upload. When the cart reaches Flavor.NB_MAX_PRINTS it shows a message and returns false,
     * and the photos added before that stay in the cart. Example: a cap of 3, 2 items already in
     * the cart and 3 photos given gives one added photo and false.
     */
    public static boolean selectAll(Collection<?> list) {
        ensurePrintOrderMulti();
        boolean res = true;

        final Collection<Photo> filteredAll = new ArrayList<>();
        for (Object o : list) {
            // Every element is cast first, so an element that is not a Photo throws before the
            // cart is changed.
            filteredAll.add((Photo) o);
        }

        for (Photo photo : filteredAll) {
            if (printOrderMulti.getPrintItems().size() >= Flavor.NB_MAX_PRINTS) {
                showMaxSizeMessage();
                res = false;
                break;
            }

            PrintProduct defaultPrintProduct = getDefaultPrintProduct(photo);
            PrintItem printItem = printOrderMulti.addPrintItem(photo, defaultPrintProduct, 1);
            // Crop it
            CroppingService.enqueue(printItem);
            UploadGaeService.enqueue(printItem);
        }
        EventBus.getDefault().post("refresh_selection");
        checkIfUpdatedSinceDiscount();
        return res;
    }

    /**
     * Copies existing prints into the cart as clones, without checking the item limit and without
     * queuing them for cropping or upload.
     */
    public static void selectAllPrints(Collection<PrintItem> clone) {
        ensurePrintOrderMulti();
        for (PrintItem printItem : clone) {
            Photo newPhoto = printItem.getPhoto().clone();

            // Removing crop info from URLs
            for (PhotoVersion pv : newPhoto.getVersionSet()) {
                // A cheap substring test before parsing. When x1 is present, the four crop
                // parameters are removed and the URL is rebuilt from its part before the query
                // plus the parameters that remain.
                if (pv.getUrl().contains("x1=")) {
                    try {
                        URL url = new URL(pv.getUrl());
                        String query = url.getQuery();
                        Map<String, String> map = ToolString.getQueryMap(query);
                        if (map.containsKey("x1")) {
                            map.remove("x1");
                            map.remove("y1");
                            map.remove("x2");
                            map.remove("y2");

                            pv.setUrl(ToolString.toUrl(url.toString().replace("?" + query, ""), map));
                        }
                    } catch (Throwable e) {
                        LOG.error(ToolException.stack2string(e));
                    }
                }
            }

            // Looks up the product in the cart's own country, not in Config's country as contains
            // does.
            PrintProduct printProduct = PrintProduct.getFromId(printOrderMulti.getCountry(), "ANDROID", Quarera.getAppPackageName(), printItem.getProductId());
            printOrderMulti.addPrintItemNewSize(newPhoto, printProduct, printItem.getQuantity());
        }
        EventBus.getDefault().post("refresh_selection");
        checkIfUpdatedSinceDiscount();
    }

    /**
     * Must be called again after the country in Config changes; otherwise new items keep the old
     * defaults.
     */
    public static void updateDefaultProduct() {
        defaultPrintProduct = PrintProduct.getDefault(Config.getCountry(), "ANDROID", Quarera.getAppPackageName());
        defaultPrintProductSquare = PrintProduct.getDefaultSquare(Config.getCountry(), "ANDROID", Quarera.getAppPackageName());
    }

    /**
     * A photo counts as square only if the height of its largest version is known and ImageManager
     * judges the size square; otherwise the plain default is used.
     */
    public static PrintProduct getDefaultPrintProduct(Photo photo) {
        PrintProduct res = defaultPrintProduct;
        PhotoVersion max = photo.getVersionMax();
        if (max.getHeight() != null && ImageManager.isSquare(max.getWidth(), max.getHeight()))
            res = defaultPrintProductSquare;
        return res;
    }

    /**
     * Does nothing, posts no event and leaves the queues alone when the photo is not in the cart.
     */
    public static void remove(Photo photo) {
        if (printOrderMulti != null) {
            PrintItem printItem = printOrderMulti.removePrintItem(photo);
            if (printItem != null) {
                CroppingService.dequeue(printItem);
                UploadGaeService.dequeue(printItem);
                EventBus.getDefault().post("refresh_selection");
                checkIfUpdatedSinceDiscount();
            }
        }
    }

    public static void remove(Photo photo, String productId) {
        if (printOrderMulti != null) {
            PrintItem printItem = printOrderMulti.removePrintItem(photo, productId);
            if (printItem != null) {
                CroppingService.dequeue(printItem);
                UploadGaeService.dequeue(printItem);
                EventBus.getDefault().post("refresh_selection");
                checkIfUpdatedSinceDiscount();
            }
        }
    }

    /**
     * Posts one refresh after every removal, and none at all if nothing was removed. An element
     * that is not a Photo throws ClassCastException partway through.
     */
    public static void removeAll(Collection<?> collection) {
        if (printOrderMulti != null) {
            boolean del = false;
            for (Object obj : collection) {
                PrintItem printItem = printOrderMulti.removePrintItem((Photo) obj);
                if (printItem != null) {
                    CroppingService.dequeue(printItem);
                    UploadGaeService.dequeue(printItem);
                    del = true;
                }
            }
            if (del) {
                EventBus.getDefault().post("refresh_selection");
                checkIfUpdatedSinceDiscount();
            }
        }
    }

    /**
     * Needs a non-null cart. It does nothing while no discounted total exists.
     */
    private static void checkIfUpdatedSinceDiscount() {
        if (printOrderMulti.getDiscountedTotal() != null)
            mUpdatedSinceDiscount = true;
    }

    public static boolean isUpdatedSinceDiscount() {
        return mUpdatedSinceDiscount;
    }

    /**
     * Clears the flag in memory only; the stored value changes at the next persistCart.
     */
    public static void updatedSinceDiscountRead() {
        mUpdatedSinceDiscount = false;
    }

    /**
     * Returns true after a removal, and false only when adding failed because the cart was full.
     */
    public static boolean togglePhoto(Photo photo, PrintProduct printProduct) {
        // Track unselection
        boolean res = true;
        if (printOrderMulti != null && printOrderMulti.containsPrintItem(photo)) {
            remove(photo);
            Analytics.trackPhotoUnselected();
        } else {
            res = Cart.addPhoto(photo, printProduct) != null;
        }
        return res;
    }

    /**
     * A null product is replaced by the default for the photo's shape. Returns null, after showing
     * the limit message, when the cart already holds Flavor.NB_MAX_PRINTS items.
     */
    public static PrintItem addPhoto(Photo photo, PrintProduct printProduct) {
        ensurePrintOrderMulti();
        PrintItem res = null;
        if (printOrderMulti.getPrintItems().size() < Flavor.NB_MAX_PRINTS) {
            if (printProduct == null) {
                printProduct = getDefaultPrintProduct(photo);
            }
            res = printOrderMulti.addPrintItemNewSize(photo, printProduct, 1);

            CroppingService.dequeue(res);
            EventBus.getDefault().post("refresh_selection");
            UploadGaeService.enqueue(res);
        } else {
            showMaxSizeMessage();
        }
        return res;
    }

    /** adds this printItem if possible. Returns false if the maximum was already
     * reached */
    public static boolean addPrintItem(PrintItem printItem) {
        // Unlike addPhoto, this shows no message when the limit is reached.
        ensurePrintOrderMulti();
        boolean res = false;
        if (printOrderMulti.getPrintItems().size() < Flavor.NB_MAX_PRINTS) {
            printOrderMulti.addPrintItemNewSize(printItem);
            CroppingService.dequeue(printItem);
            EventBus.getDefault().post("refresh_selection");
            UploadGaeService.enqueue(printItem);
            res = true;
        }
        return res;
    }

    private static void ensurePrintOrderMulti() {
        if (printOrderMulti == null) {
            // The new order gets an id made of the device id, an underscore and the current time
            // in milliseconds.
            printOrderMulti = new PrintOrderMulti(Config.getCountry(), "ANDROID", Quarera.getAppPackageName(), DeviceManager.getDeviceId() + "_" + System.currentTimeMillis());
        }
    }

    public static void showMaxSizeMessage() {
        // The error text is formatted with the item limit.
        DialogManager.showMessage(AbstractActivity.getCurrentActivity(), Quarera.getAppContext().getString(R.string.cart_too_many_photos_error_message, Flavor.NB_MAX_PRINTS));
    }

    public static boolean isSelected(Photo photo) {
        return (printOrderMulti != null) ? printOrderMulti.containsPrintItem(photo) : false;
    }

    /**
     * Adds up the quantities of every item showing this photo; for example, items with quantities
     * 2 and 3 give 5.
     */
    public static int numberOfSelection(Photo photo) {
        int res = 0;
        if (printOrderMulti != null) {
            for (PrintItem printItem : printOrderMulti.getPrintItems()) {
                res = printItem.getPhoto().equals(photo) ? res + printItem.getQuantity() : res;
            }
        }
        return res;
    }

    public static boolean isSelected(Collection<?> list) {
        return (printOrderMulti != null) ? printOrderMulti.containsAllPrintItems(list) : false;
    }

    /**
     * Resets the in-memory and stored discount flag, the reorder marker and the crop queue. The
     * refresh event then reaches persistCart with a null cart, which deletes the file.
     */
    public static void clear() {
        printOrderMulti = null;
        mUpdatedSinceDiscount = false;
        SharedPreferencesManager.setBooleanProperty("cart_updated_since_discount", false);
        setReorderOriginalOrder(null);
        CroppingService.clear();
        EventBus.getDefault().post("refresh_selection");
    }

    /**
     * Crops every item again only when a product is given. It posts "refresh_crop", so the
     * listener does not save this change.
     */
    public static void setSizeQuantity(PrintProduct printProduct, Integer quantity) {
        if (printOrderMulti != null) {
            printOrderMulti.setSizeQuantity(printProduct, quantity);
            if (printProduct != null)
                CroppingService.enqueueAll(printOrderMulti.getPrintItems());
            EventBus.getDefault().post("refresh_crop");
        }
    }

    public static PrintOrderMulti getPrintOrderMulti() {
        return printOrderMulti;
    }

    /**
     * For device-local photos, reloads each photo from the media store and keeps its secret. Items
     * whose photo no longer exists are dropped through the iterator, which avoids a concurrent
     * modification error. An exception stops the loop and skips the refresh event.
     */
    public static void updateCartLocalPhotos() {
        if (printOrderMulti != null) {
            try {
                for (Iterator<PrintItem> iterator = printOrderMulti.getPrintItems().iterator(); iterator.hasNext(); ) {
                    PrintItem printItem = iterator.next();
                    Photo oldPhoto = printItem.getPhoto();
                    if (oldPhoto.getApp() == APP.LOCAL) {
                        Photo refreshedPhoto = MediaManager.getDevicePhoto(oldPhoto.getFullAppId());
                        if (refreshedPhoto == null) {
                            iterator.remove();
                            LOG.info("removing old photo: " + oldPhoto);
                        } else {
                            String secret = oldPhoto.getSecret();
                            if (secret != null)
                                refreshedPhoto.setSecret(secret);
                            printItem.setPhoto(refreshedPhoto);
                        }
                    }
                }
                EventBus.getDefault().post("refresh_selection");
            } catch (Exception e) {
                LOG.error(ToolException.stack2string(e));
            }
        }
    }

    /**
     * Passing null stores null as the reorder marker; clear does this.
     */
    public static void setReorderOriginalOrder(String orderId) {
        SharedPreferencesManager.setStringProperty("cart_is_reorder", orderId);
    }

    public static String getReorderOriginalOrder() {
        return SharedPreferencesManager.getStringProperty("cart_is_reorder");
    }

    /**
     * Resolves each item's product in Config's country. Returns false for a missing or empty cart.
     */
    public static boolean contains(PrintProduct.TYPE type) {
        if (printOrderMulti != null) {
            for (PrintItem item : printOrderMulti.getPrintItems()) {
                PrintProduct pp = PrintProduct.getFromId(Config.getCountry(), "ANDROID", Quarera.getAppPackageName(), item.getProductId());
                if (pp.getType() == type)
                    return true;
            }
        }
        return false;
    }

    /**
     * Returns true for a missing or empty cart, because no item breaks the condition.
     */
    public static boolean onlyContains(PrintProduct.TYPE type) {
        if (printOrderMulti != null) {
            for (PrintItem item : printOrderMulti.getPrintItems()) {
                PrintProduct pp = PrintProduct.getFromId(Config.getCountry(), "ANDROID", Quarera.getAppPackageName(), item.getProductId());
                if (pp.getType() != type)
                    return false;
            }
        }
        return true;
    }

}
