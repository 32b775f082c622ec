package com.quarera.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quarera.android.AppTest;
import com.quarera.android.Quarera;
import com.quarera.android.card.CardFlow;
import com.quarera.android.card.activities.CardCheckoutActivity_;
import com.quarera.android.tools.Cart;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.PrintStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The pickup store of a card order, against the stand-in's stores. The host has no Play
 * services: the first page is the no-map page and the screen opens on the list.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectStoreActivityTest extends AppTest {

	private CardFlow flow;

	@Before
	public void setUp() throws Exception {
		flow = new CardFlow();
	}

	private SelectStoreActivity_ openStores() throws Exception {
		flow.takePhoto("IMG_0003.jpg", 1000, 750, 0xff339966);
		com.quarera.android.card.activities.CardCreationActivity_ creation = flow.tapCard(flow.launch(), 0);
		flow.pickPhoto(creation, 0);
		CardFlow.type(creation.mTextCard, "Hi");
		return flow.next(creation);
	}

	/**
	 * With the user at Times Square, a search for Chicago asks the stand-in for the stores
	 * there; they are listed nearest to the user first; the first one chosen goes on to checkout.
	 */
	@Test
	public void theStoresAreListedNearestFirstAndTheChosenOneGoesToCheckout() throws Exception {
		Location timesSquare = new Location("gps");
		timesSquare.setLatitude(40.7580);
		timesSquare.setLongitude(-73.9855);
		Quarera.setUserLocation(timesSquare);
		SelectStoreActivity_ stores = openStores();

		ViewPager pager = (ViewPager) stores.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		assertTrue(stores.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0") instanceof SelectStoreNoMapFragment_);
		assertEquals(0, CardFlow.storeList(stores).getAdapter().getCount());
		assertEquals(View.VISIBLE, stores.findViewById(R.id.empty_init_no_play_services).getVisibility());

		flow.search(stores, "Chicago");
		List<Object[]> calls = server.getCalls("getPrintStores3");
		Object[] call = calls.get(calls.size() - 1);
		assertEquals(41.8781, (Double) call[0], 1e-6);
		assertEquals(-87.6298, (Double) call[1], 1e-6);
		assertEquals(Arrays.asList("w1001", "d2001", "w1002", "d2002", "w1003", "w1004", "w1005"), ids(CardFlow.storeList(stores)));
		TextView distance = (TextView) CardFlow.storeList(stores).getChildAt(0).findViewById(R.id.store_detail_distance);
		assertEquals("0.17 miles", distance.getText().toString());

		CardCheckoutActivity_ checkout = flow.chooseStore(stores, 0);
		assertEquals("w1001", Cart.selectedStore.getId());
		assertEquals("Walgreens Times Square", ((TextView) checkout.findViewById(R.id.store_name)).getText().toString());
	}

	/** Without a location of the user (none without Play services), the list follows the searched place. */
	@Test
	public void withoutTheUsersLocationTheListFollowsTheSearchedPlace() throws Exception {
		SelectStoreActivity_ stores = openStores();

		flow.search(stores, "Brooklyn");
		assertEquals("w1003", ids(CardFlow.storeList(stores)).get(0));
		TextView distance = (TextView) CardFlow.storeList(stores).getChildAt(0).findViewById(R.id.store_detail_distance);
		assertEquals("Waiting for location...", distance.getText().toString());

		flow.search(stores, "San Francisco");
		assertEquals(Arrays.asList("w1005", "w1004"), ids(CardFlow.storeList(stores)).subList(0, 2));
		assertEquals("Waiting for location...", distance.getText().toString());
	}

	private static List<String> ids(ListView list) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ids.add(((PrintStore) list.getAdapter().getItem(i)).getId());
		}
		return ids;
	}
}
