/*
 * Checks the US card catalogue of PrintProduct and how a PrintOrderMulti prices itself: item
 * totals, shipping, discount percentage, paid total, the total frozen once persisted, and status
 * history. Each test builds its own order and reads products through the cards helper, so tests
 * share no state.
 */
package com.quarera.common.datamodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import com.quarera.common.enums.COUNTRY;
import com.quarera.common.enums.ORDER_STATUS;

import org.junit.Test;

/** The print catalogue and an order's price. */
public class PrintOrderMultiTest {

	/**
	 * Catalogue key used with COUNTRY.US and "ANDROID"; its first two products are expected at
	 * 2.99 and 10.99 each.
	 */
	private static final String CARDS = "com.quarera.cardprint";

	/**
	 * Picks a product by its position in the listed catalogue; an index past the end throws from
	 * List.get.
	 */
	private static PrintProduct cards(int index) {
		return PrintProduct.getAll(COUNTRY.US, "ANDROID", CARDS).get(index);
	}

	@Test
	public void orderTotalDiscountAndShippingComeFromItsItemsAndProducts() {
		PrintOrderMulti order = new PrintOrderMulti(COUNTRY.US, "ANDROID", CARDS, "order1");
		order.addPrintItemNewSize(Photo.createPhoto("file:///card.jpg"), cards(0), 3);
		order.addPrintItemNewSize(Photo.createPhoto("file:///card.jpg"), cards(1), 1);

		// Three of product 0 at 2.99 plus one of product 1 at 10.99 gives 8.97 + 10.99 = 19.96;
		// the 1e-9 tolerance covers floating-point rounding.
		assertEquals(3 * 2.99 + 10.99, order.getTotal(), 1e-9);
		assertEquals(1.99, order.getShippingCost(), 0);
		assertEquals(0, order.getDiscountPercentage());

		// Paying 75% of 19.96, that is 14.97, must read back as a whole 25 percent discount and as
		// the paid total.
		order.setDiscountedTotal(order.getTotal() * 0.75);
		assertEquals(25, order.getDiscountPercentage());
		assertEquals(order.getTotal() * 0.75, order.getPaidTotal(), 1e-9);

		// This coupon is expected to bring shipping from 1.99 down to 0.
		order.setRequestedCoupon("free_beers");
		assertEquals(0, order.getShippingCost(), 0);
	}

	@Test
	public void productLookupFindsByIdAndRefusesUnknownOnes() {
		PrintProduct first = cards(0);
		assertEquals(first, PrintProduct.getFromId(COUNTRY.US, "ANDROID", CARDS, first.getId()));
		assertEquals(PrintProduct.TYPE.card, first.getType());
		assertNull(PrintProduct.getFromId(COUNTRY.US, "ANDROID", CARDS, "no-such-id"));
		try {
			// A country with no catalogue here must throw IllegalStateException; the
			// AssertionError after it runs only if the call returns.
			PrintProduct.getAll(COUNTRY.FR, "ANDROID", CARDS);
			throw new AssertionError("an unknown catalogue must throw");
		} catch (IllegalStateException expected) {
		}
	}

	@Test
	public void resolutionRuleNeedsOneHundredPixelsPerInch() {
		PrintProduct print4x6 = PrintProduct.getDefault(COUNTRY.US, "ANDROID", "com.quarera.photoprint");
		assertEquals("4x6", print4x6.getSize());
		// A 4x6 print at 100 px/in needs 600x400 in either orientation; 599 on the long side falls
		// one pixel short.
		assertFalse(print4x6.isResolutionTooLow(600, 400));
		assertFalse(print4x6.isResolutionTooLow(400, 600));
		assertTrue(print4x6.isResolutionTooLow(599, 400));
	}

	@Test
	public void totalIsFrozenOncePersistedAndStatusKeepsItsHistory() {
		PrintOrderMulti order = new PrintOrderMulti(COUNTRY.US, "ANDROID", CARDS, "order2");
		order.addPrintItemNewSize(Photo.createPhoto("file:///a.jpg"), cards(0), 1);
		assertTrue(order.isNew());
		order.setStatus(ORDER_STATUS.persisted);
		// Once persisted, getTotal keeps this value while computeTotal still adds up the items:
		// two cards at 2.99 each.
		double frozen = order.getTotal();
		order.addPrintItemNewSize(Photo.createPhoto("file:///b.jpg"), cards(0), 1);
		assertEquals(frozen, order.getTotal(), 0);
		assertEquals(2 * 2.99, order.computeTotal(), 1e-9);

		order.setStatus(ORDER_STATUS.ready_for_pickup);
		// Moving on from persisted keeps it as the previous status, and isPersisted stays true
		// afterwards.
		assertEquals(ORDER_STATUS.persisted, order.getPreviousStatus());
		assertTrue(order.hadStatus(ORDER_STATUS.persisted));
		assertTrue(order.isPersisted());
	}
}
