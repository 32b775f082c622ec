/*
 * Keeps one shared list of print items, created on the first getInstance call, holding at most one
 * item per product id. Adding an item replaces any item with the same product id. Lookups need
 * both the photo and the product id to match, and clear empties the list.
 */
package com.quarera.android.tools;

import com.quarera.common.datamodel.Photo;
import com.quarera.common.datamodel.PrintItem;

import java.util.ArrayList;
import java.util.List;

public class PrintItemsHolder {

    private static PrintItemsHolder mInstance;
    private List<PrintItem> mPrintItems = new ArrayList<PrintItem>();

    public static PrintItemsHolder getInstance() {

        if (mInstance == null) {
            mInstance = new PrintItemsHolder();
        }
        return mInstance;
    }

    private PrintItemsHolder() {

    }

    private void removePrintItem(String producId) {

        // Walks backwards so that removing an entry does not shift the next one past the index.
        for (int i = mPrintItems.size() - 1; i >= 0; i--) {
            if (mPrintItems.get(i).getProductId().equals(producId)) {
                mPrintItems.remove(i);
            }
        }
    }

    public void addPrintItem(PrintItem printItem) {

        removePrintItem(printItem.getProductId());

        mPrintItems.add(printItem);
    }

    public PrintItem getPrintItem(Photo photo, String productId) {

        for (PrintItem pi : mPrintItems) {
            if (pi.getPhoto().equals(photo) && pi.getProductId().equals(productId)) {
                return pi;
            }
        }
        return null;
    }

    public void clear() {

        mPrintItems.clear();
    }
}
