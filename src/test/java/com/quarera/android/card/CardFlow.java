package com.quarera.android.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quarera.android.AppTest;
import com.quarera.android.DeviceMediaStore;
import com.quarera.android.Quarera;
import com.quarera.android.card.activities.CardCheckoutActivity_;
import com.quarera.android.card.activities.CardCreationActivity_;
import com.quarera.android.card.activities.CardSelectionActivity_;
import com.quarera.android.card.managers.CardSessionManager;
import com.quarera.android.card.managers.CelebrationManager;
import com.quarera.android.service.Services;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.CouponManager;
import com.quarera.android.tools.Stores;
import com.quarera.android.ui.SelectStoreActivity_;
import com.quarera.cardprint.R;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The card flow's steps as a user goes them, from the launcher: the device's media store with
 * its photos, the screens opened from the intents the app starts, and the services the app starts
 * run as Android would run them (Robolectric only records startService).
 */
public final class CardFlow {

	public final Application app = RuntimeEnvironment.getApplication();
	public final DeviceMediaStore media = DeviceMediaStore.install();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<Intent> heldBack = new ArrayList<>();
	private Class<?> holding;

	/**
	 * The app's process-wide state outlives a test in one JVM: the session, cart store,
	 * favourites, location, store and photo caches that a new process would not have are dropped.
	 */
	public CardFlow() throws Exception {
		forgetStores();
		CardSessionManager.setSelectedCard(null);
		CardSessionManager.setSelectedPhoto(null);
		CardSessionManager.setTemporaryCard(null);
		// the cards are installed in this test's files folder (a new one per test)
		Field celebrations = CelebrationManager.class.getDeclaredField("mCelebrationList");
		celebrations.setAccessible(true);
		((List<?>) celebrations.get(null)).clear();
	}

	/**
	 * No location, no store chosen or in the favourites, no coupon, no store search of an earlier
	 * test held back.
	 */
	public static void forgetStores() throws Exception {
		Quarera.setUserLocation(null);
		Cart.selectedStore = null;
		Stores.getFavoriteStores().clear();
		Stores.resetStorePrefetch();
		CouponManager.clearCoupon();
		Field storeChecks = Class.forName("com.quarera.android.ui.SelectStoreActivity").getDeclaredField("lastStoreCheck");
		storeChecks.setAccessible(true);
		((Map<?, ?>) storeChecks.get(null)).clear();
	}

	/** A photo taken with the camera: a JPEG on the device, added to the media store. */
	public File takePhoto(String name, int width, int height, int color) throws IOException {
		return media.addPhoto(0, "Camera", name, width, height, color, System.currentTimeMillis());
	}

	/** The starts of that service wait (as on a busy device) until release(). */
	public void holdBack(Class<? extends Service> type) {
		holding = type;
	}

	public void release() {
		holding = null;
	}

	/** Runs the services the app asked to start, as Android would (create once, then onStartCommand). */
	public void serve() {
		Intent next;
		while ((next = shadowOf(app).getNextStartedService()) != null) {
			if (next.getComponent() != null) { // none: Play services' location service, not on this host
				heldBack.add(next);
			}
		}
		for (Intent intent : new ArrayList<>(heldBack)) {
			if (holding != null && intent.getComponent().getClassName().equals(holding.getName())) {
				continue;
			}
			heldBack.remove(intent);
			try {
				@SuppressWarnings("unchecked")
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				ServiceController<? extends Service> controller = services.get(type);
				if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
					if (Services.isRunning(type)) {
						continue; // started earlier in this JVM: the app asks for it only when its flag says it is not
					}
					controller = Robolectric.buildService(type, intent).create();
					services.put(type, controller);
				}
				controller.withIntent(intent).startCommand(0, 1);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits, running the main looper and the started services, until the condition holds. */
	public void waitFor(String what, Callable<Boolean> condition) throws Exception {
		AppTest.waitFor(what, () -> {
			serve();
			return condition.call();
		});
	}

	/** The screen the app started from that one, opened as Android would open it. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The app started from the launcher, its card tabs filled. */
	public CardSelectionActivity_ launch() throws Exception {
		AppTest.waitFor("the application's start-up", () -> Quarera.isApplicationReady());
		AppTest.waitFor("the cart loaded", () -> EventBus.getDefault().hasSubscriberForEvent(String.class));
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		CardSelectionActivity_ selection = Robolectric.buildActivity(CardSelectionActivity_.class, launcher).setup().get();
		waitFor("the cards of the first tab", () -> cards(selection) != null && cards(selection).getChildCount() > 0);
		return selection;
	}

	/** The card list of the tab shown (the pager also holds the next tab's page). */
	public static RecyclerView cards(CardSelectionActivity_ selection) {
		ViewPager pager = (ViewPager) selection.findViewById(R.id.menuContent);
		Fragment page = selection.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + pager.getId() + ":" + pager.getCurrentItem());
		return page == null || page.getView() == null ? null : (RecyclerView) page.getView().findViewById(R.id.cards_list);
	}

	/** A tap on a card of the tab shown opens the creation screen. */
	public CardCreationActivity_ tapCard(CardSelectionActivity_ selection, int position) throws Exception {
		cards(selection).getChildAt(position).performClick();
		CardCreationActivity_ creation = next(selection, CardCreationActivity_.class);
		waitFor("the card laid out", () -> creation.mTextCard.getWidth() > 0 && gallery(creation).getChildCount() == gallery(creation).getAdapter().getItemCount()
				&& ((ImageView) creation.findViewById(R.id.backgroundCard)).getDrawable() != null);
		return creation;
	}

	/** The device photos strip of the creation screen. */
	public static RecyclerView gallery(Activity creation) {
		return (RecyclerView) creation.findViewById(R.id.recycler_view);
	}

	/** A tap on a photo of the strip puts it in the card. */
	public void pickPhoto(CardCreationActivity_ creation, int position) throws Exception {
		gallery(creation).getChildAt(position).performClick();
		waitFor("the photo in the card", () -> creation.mImage.getDrawable() != null);
	}

	/** Each character typed into the card's text line. */
	public static void type(TextView text, String typed) {
		text.requestFocus();
		for (char c : typed.toCharArray()) {
			text.append(String.valueOf(c));
		}
	}

	/** "Next" renders the card (the cart gets it) and opens the store screen. */
	public SelectStoreActivity_ next(CardCreationActivity_ creation) throws Exception {
		shadowOf(creation).clickMenuItem(R.id.next);
		SelectStoreActivity_ stores = next(creation, SelectStoreActivity_.class);
		waitFor("the card file in the cart", () -> Cart.getNbSelected() == 1
				&& new File(Cart.getPrintOrderMulti().getPrintItems().get(0).getPhoto().getAppId()).length() > 0);
		return stores;
	}

	/**
	 * The address searched as the user types it and presses the keyboard's search key; done
	 * once the list got the stores of the first place found and its loading view is gone.
	 */
	public void search(SelectStoreActivity_ stores, String address) throws Exception {
		ListView list = storeList(stores);
		View loading = stores.findViewById(R.id.loading_store_list_view);
		int[] changes = { 0 };
		DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		};
		list.getAdapter().registerDataSetObserver(observer);
		TextView search = (TextView) stores.getSupportActionBar().getCustomView().findViewById(R.id.search);
		search.setText(address);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor("the stores near " + address, () -> changes[0] > 0 && loading.getVisibility() != View.VISIBLE
				&& list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
		list.getAdapter().unregisterDataSetObserver(observer);
	}

	public static ListView storeList(Activity stores) {
		return (ListView) stores.findViewById(R.id.listview);
	}

	/** A tap on a row of the store list, then the bottom bar opens the checkout. */
	public CardCheckoutActivity_ chooseStore(SelectStoreActivity_ stores, int position) throws Exception {
		View row = storeList(stores).getChildAt(position);
		row.performClick();
		stores.findViewById(R.id.bottom_bar_view).performClick();
		return next(stores, CardCheckoutActivity_.class);
	}

	/** A photo of the device on the first card, with that text, next, then the store search. */
	public SelectStoreActivity_ toStores(String text, String address) throws Exception {
		takePhoto("IMG_1001.jpg", 1200, 900, Color.rgb(120, 40, 160));
		CardCreationActivity_ creation = tapCard(launch(), 0);
		pickPhoto(creation, 0);
		type(creation.mTextCard, text);
		SelectStoreActivity_ stores = next(creation);
		search(stores, address);
		return stores;
	}

	/** The contact fields of the card or photo checkout filled as the user types them. */
	public static void fillContact(Activity checkout, String first, String last, String email, String phone) {
		((TextView) checkout.findViewById(R.id.first_name)).setText(first);
		((TextView) checkout.findViewById(R.id.last_name)).setText(last);
		((TextView) checkout.findViewById(R.id.email)).setText(email);
		((TextView) checkout.findViewById(R.id.phone)).setText(phone);
	}

	/** A tap on the bottom bar, then what the screen does on the main thread. */
	public void submit(CardCheckoutActivity_ checkout) throws Exception {
		checkout.findViewById(R.id.bottom_bar_view).performClick();
		AppTest.waitFor("the submit handled", () -> true);
	}
}
