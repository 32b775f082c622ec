/*
 * Tests the album screen: one test reaches it from the home's albums tab and follows a photo
 * through details and print sizes into the cart, the other starts it directly for an album held in
 * memory and checks the photo query sent to the server. Views are found by id anywhere in the tree
 * with all(), and rows are reached by climbing parent links from a title to the list's direct
 * child, which takes the click.
 */
package com.quarera.android.ui;

import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quarera.android.photocenter.photodetails.PhotoDetailsActivity;
import com.quarera.android.previewsizes.PreviewSizesActivity;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.cache.MemoryCache;
import com.quarera.android.ui.adapters.AlbumArrayAdapter;
import com.quarera.cardprint.R;
import com.quarera.common.Criteria;
import com.quarera.common.datamodel.Album;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.enums.APP;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * From the albums tab of the home, one album's photos open; a photo chosen there for
 * printing goes into the cart, and the album screen's cart badge counts it.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotosAlbumActivityTest extends PhotoAppTest {

	@Test
	public void anAlbumOpensAndAPhotoSelectedThereIsCountedInTheCart() throws Exception {
		long now = System.currentTimeMillis();
		// Three photos in two folders: "Holidays" holds two, dated one and two hours back, so its
		// album should show two cells.
		photo("Camera", "street.jpg", 800, 600, now - 60000);
		photo("Holidays", "beach.jpg", 800, 600, now - 3600000);
		photo("Holidays", "sea.jpg", 800, 600, now - 7200000);

		SplashScreen home = startHome();
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager);
		RecyclerView albums = null;
		// Several lists in the pager share this id; the album list is the one whose adapter is an
		// AlbumArrayAdapter. If none matches, albums stays null and the next loop fails.
		for (View list : all(pager, R.id.recycler_view)) {
			if (((RecyclerView) list).getAdapter() instanceof AlbumArrayAdapter) {
				albums = (RecyclerView) list;
			}
		}
		View holidays = null;
		for (View title : all(albums, R.id.title)) {
			if ("Holidays".equals(((TextView) title).getText().toString())) {
				// The title's parent is only part of the row; the loop below climbs further.
				holidays = (View) title.getParent();
			}
		}
		// Stops at the direct child of the album list, the row that handles the click.
		while (holidays.getParent() != albums) {
			holidays = (View) holidays.getParent();
		}
		holidays.performClick();

		PhotosAlbumActivity_ album = next(home, PhotosAlbumActivity_.class);
		assertEquals("Holidays", album.getSupportActionBar().getTitle().toString());
		// Waits until the grid has a visible first-column cell, meaning the album's photos are
		// bound.
		waitFor("the album's photos", () -> all(album.findViewById(R.id.gridview), R.id.img_1).size() > 0
				&& all(album.findViewById(R.id.gridview), R.id.img_1).get(0).getVisibility() == View.VISIBLE);
		View grid = album.findViewById(R.id.gridview);
		int shown = 0;
		// A grid row holds up to four cells; counting the visible ones over all rows gives the
		// photos shown, 2 for beach.jpg and sea.jpg.
		for (int id : new int[] {R.id.img_1, R.id.img_2, R.id.img_3, R.id.img_4}) {
			for (View cell : all(grid, id)) {
				shown += cell.getVisibility() == View.VISIBLE ? 1 : 0;
			}
		}
		assertEquals(2, shown);
		// The cart badge starts at "0" because startApp emptied the cart.
		assertEquals("0", text(album, R.id.fab_label));

		// The first cell of the first row, asserted below to be beach.jpg, the newer of the two.
		all(grid, R.id.img_1).get(0).performClick();
		PhotoDetailsActivity details = next(album, PhotoDetailsActivity.class);
		details.findViewById(R.id.print).performClick();
		PreviewSizesActivity sizes = next(details, PreviewSizesActivity.class);
		// The tag "android:switcher:<pager id>:0" is the one a FragmentPagerAdapter gives its
		// first page; add_quantity there adds one print.
		sizes.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0")
				.getView().findViewById(R.id.add_quantity).performClick();

		assertEquals(1, Cart.getNbSelected());
		assertEquals("beach.jpg", Cart.getPrintOrderMulti().getPrintItems().get(0).getPhoto().getTitle());
		// The album screen's badge shows the new count while the print-size screen is on top.
		assertEquals("1", text(album, R.id.fab_label));
	}

	/**
	 * The album of a service account the user has not connected is asked from the server by its
	 * owner (an album the stand-in has no photos for: its photos carry no date, which the photo
	 * grid needs).
	 */
	@Test
	public void theAlbumOfAnAccountNotConnectedIsAskedFromTheServer() throws Exception {
		Album album = new Album();
		album.setAppId(APP.FACEBOOK, "fb-a9");
		album.setAppOwnerId("fb-1001");
		album.setTitle("Trips");
		album.setSize(2);
		// The album is cached under its full app id, the same key the screen is started with.
		MemoryCache.get().putObject(album.getFullAppId(), album);
		PhotosAlbumActivity_ screen = Robolectric.buildActivity(PhotosAlbumActivity_.class,
				PhotosAlbumActivity_.intent(RuntimeEnvironment.getApplication()).albumFullAppId(album.getFullAppId()).get()).setup().get();

		// loading turns false once the album's query has finished.
		waitFor("the album loaded", () -> !screen.loading);
		List<Object[]> calls = server.getCalls("getPhotos");
		// The last getPhotos call carries a Criteria as its first argument; it must hold the
		// album's app id and its owner's id.
		Criteria asked = (Criteria) calls.get(calls.size() - 1)[0];
		assertEquals("fb-a9", asked.get(Photo.FIELD.appParentId));
		assertEquals("fb-1001", asked.get(Album.FIELD.appOwnerId));
	}
}
