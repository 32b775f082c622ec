/*
 * Places two orders on the test server, marks the older one ready for pickup, then starts the home
 * screen and opens its history tab through an EventBus message. The list is checked by reading the
 * adapter's order list for positions and by binding view holders for the status titles. A tap
 * opens the order detail, whose store, counts, receipt and status line are read from its views; a
 * status change on the server then reaches the detail after a pause and resume. The private
 * helpers find the history fragment, a receipt row, a view's text, an order's adapter position and
 * its bound status view.
 */
package com.quarera.android.photocenter.memories;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarera.android.AppTest;
import com.quarera.android.Quarera;
import com.quarera.android.service.Services;
import com.quarera.android.tools.Orders;
import com.quarera.android.tools.Stores;
import com.quarera.android.tools.Users;
import com.quarera.android.ui.OrderDetailActivity_;
import com.quarera.android.ui.SplashScreen;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.enums.ORDER_STATUS;

import de.greenrobot.event.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The order history tab of the photo home lists the user's orders from the server, newest
 * first, with their status; a tap opens the order detail, which follows the server's status.
 */
@RunWith(RobolectricTestRunner.class)
public class MemoriesFragmentTest extends AppTest {

	@Test
	public void historyListsTheServersOrdersNewestFirstAndTheDetailFollowsTheStatus() throws Exception {
		// Orders can only be placed for a user the server knows, so the test waits for start-up
		// and a non-guest user.
		waitFor("the user of this device from the server", () -> Quarera.isApplicationReady() && !Users.getUser().isGuest());
		// The older order gets 3 * 24 in this argument and the newer one 0; the newest-first
		// assertions below rest on that difference.
		PrintOrderMulti older = Services.placeOrder(server.getUrl(), 3 * 24, "w1001", 1);
		PrintOrderMulti newer = Services.placeOrder(server.getUrl(), 0, "d2001", 2);
		// Only the older order changes, so the newer one keeps the processing status checked
		// below.
		server.setOrderStatus(older.getId(), ORDER_STATUS.ready_for_pickup);
		// the checkout keeps the chosen store among the favourites, where the detail finds it
		Stores.addFavoriteStore(newer.getStoreInfos());

		// Stored RPC answers are dropped so the home screen's fetch sees the two orders just
		// placed.
		Services.forgetRpcAnswers();
		// The home screen fetches the user's orders as it starts; "open_history" shows their tab.
		SplashScreen home = Robolectric.buildActivity(SplashScreen.class).setup().get();
		EventBus.getDefault().post("open_history");
		// The fragment and its view appear after the message is handled, so both null checks are
		// part of the wait.
		waitFor("the order history tab", () -> memories(home) != null && memories(home).getView() != null);
		RecyclerView list = (RecyclerView) memories(home).getView().findViewById(R.id.recycler_view);
		// Orders arrive after a server call, so the test waits until both ids are in the adapter.
		waitFor("both orders in the history", () -> indexOf(list, older.getId()) >= 0 && indexOf(list, newer.getId()) >= 0);
		// Newest first: the order placed with 0 sits at position 0 and the older one further down.
		assertEquals(0, indexOf(list, newer.getId()));
		assertTrue(indexOf(list, older.getId()) > 0);
		assertEquals(home.getString(R.string.status_processing_title), statusTitle(list, newer.getId()).getText().toString());
		assertEquals(home.getString(R.string.status_ready_title), statusTitle(list, older.getId()).getText().toString());

		// statusTitle binds the row first, so the click lands on a real item view.
		statusTitle(list, newer.getId()).performClick();
		Intent opened = shadowOf(home).getNextStartedActivity();
		assertEquals(OrderDetailActivity_.class.getName(), opened.getComponent().getClassName());
		// The started intent is passed on, so the detail receives the same extras the list put in
		// it.
		ActivityController<OrderDetailActivity_> controller = Robolectric.buildActivity(OrderDetailActivity_.class, opened).setup();
		OrderDetailActivity_ detail = controller.get();
		waitFor("the store of the order", () -> "Duane Reade Herald Square".equals(text(detail, R.id.status_store_name)));
		// Both the five prints and the $21.98 total come from the order's single receipt line with
		// quantity 2.
		assertEquals(detail.getResources().getString(R.string.order_contact_prints_argument, 5), text(detail, R.id.status_prints_count));
		assertEquals("$21.98", text(detail, R.id.status_order_total));
		View row = receiptRow(detail, "5 Cards");
		assertEquals("2", ((TextView) row.findViewById(R.id.quantity)).getText().toString());
		assertEquals("$21.98", ((TextView) row.findViewById(R.id.total_price)).getText().toString());
		assertEquals(detail.getString(R.string.status_processing_partner_line), text(detail, R.id.status_line));

		// The status changes on the server only after the detail has shown "processing".
		server.setOrderStatus(newer.getId(), ORDER_STATUS.ready_for_pickup);
		// the user comes back to the screen later
		Services.forgetRpcAnswers();
		// Pause then resume makes the detail fetch the order again, and the answers were cleared
		// just before.
		controller.pause().resume();
		waitFor("the ready status", () -> detail.getString(R.string.status_ready_line).equals(text(detail, R.id.status_line)));
		assertEquals(ORDER_STATUS.ready_for_pickup, Orders.getOrders().get(Orders.getOrders().indexOf(newer)).getStatus());
		// The controller is destroyed so the activity does not outlive the test.
		controller.pause().stop().destroy();
	}

	/**
	 * Returns null until a MemoriesFragment is attached; waitFor treats that as not ready yet.
	 */
	private static MemoriesFragment memories(SplashScreen home) {
		for (Fragment fragment : home.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof MemoriesFragment) {
				return (MemoriesFragment) fragment;
			}
		}
		return null;
	}

	/** The receipt's row of that product. */
	private static View receiptRow(OrderDetailActivity_ detail, String product) {
		// Each child of the table is one receipt row; children without a print_size_title view are
		// skipped by the null check.
		ViewGroup receipt = (ViewGroup) detail.findViewById(R.id.table_container);
		for (int i = 0; i < receipt.getChildCount(); i++) {
			TextView size = (TextView) receipt.getChildAt(i).findViewById(R.id.print_size_title);
			if (size != null && product.equals(size.getText().toString())) {
				return receipt.getChildAt(i);
			}
		}
		throw new AssertionError("no receipt row for " + product);
	}

	private static String text(OrderDetailActivity_ activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Positions come from the adapter's own list, so an order off screen is still found; a missing
	 * adapter or id gives -1.
	 */
	private static int indexOf(RecyclerView list, String orderId) {
		MemoriesAdapter adapter = (MemoriesAdapter) list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.mOrders.size(); i++) {
			if (adapter.mOrders.get(i).getId().equals(orderId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Scrolling, then measuring and laying out at 1080x1920, makes the RecyclerView create and
	 * bind a holder for that position; without the layout pass findViewHolderForAdapterPosition
	 * would return null.
	 */
	private static TextView statusTitle(RecyclerView list, String orderId) {
		int position = indexOf(list, orderId);
		list.scrollToPosition(position);
		// A measure spec of 0 is UNSPECIFIED with size 0, so the list measures freely before the
		// fixed layout.
		list.measure(0, 0);
		list.layout(0, 0, 1080, 1920);
		return (TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.history_status_title);
	}
}
