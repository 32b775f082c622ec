/*
 * Checks whether a past order can be reordered and, if it can, loads its prints into the cart and
 * opens the cart screen. canReorder needs a status at or beyond posted in the enum's declared
 * order, plus at least one print item. reorder puts the failed items first, then the print items,
 * selects them all, records the original order id, starts CartActivity_ and optionally finishes
 * the calling activity.
 */
package com.quarera.android.tools;

import android.app.Activity;

import com.quarera.android.ui.CartActivity_;
import com.quarera.common.datamodel.PrintItem;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.enums.ORDER_STATUS;

import java.util.ArrayList;
import java.util.List;

public class ReorderManager
{

	public static boolean canReorder(PrintOrderMulti order)
	{
		ORDER_STATUS status = order.getStatus();
		// This comparison depends on the declaration order of ORDER_STATUS; reordering the enum
		// changes which orders count as reorderable.
		boolean reorderable = (status.ordinal() >= ORDER_STATUS.posted.ordinal());
		boolean hasItems = !order.getPrintItems().isEmpty();
		
		return reorderable && hasItems;
	}

	public static void reorder(Activity activity, PrintOrderMulti order, boolean finishActivity)
	{
		List<PrintItem> itemsToAdd = new ArrayList<PrintItem>();

		List<PrintItem> failedPrintItems = order.getFailedPrintItems();
		if (failedPrintItems != null)
		{
			itemsToAdd.addAll(failedPrintItems);
		}

		itemsToAdd.addAll(order.getPrintItems());

		Cart.selectAllPrints(itemsToAdd);
		Cart.setReorderOriginalOrder(order.getId());

		CartActivity_.intent(activity).start();
		
		if(finishActivity)
		{
			activity.finish();
		}
	}
}
