package com.quarera.android.tools;

import com.quarera.android.Quarera;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;

import org.androidannotations.api.BackgroundExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the coupon the user wants to use (typed in, or brought by a deep link or an invitation)
 * in pref "coupon_value" until the order is placed, and checks it against the cart with RPC
 * applyPrintCoupon4(code, cart product quantities).
 *
 * The server answers an Object[] laid out as:
 * <pre>
 * [0] Integer discountPercent   > 0 when the coupon applies to this cart, null or 0 otherwise
 * [1] String  couponCode        the coupon as the server recorded it (stored as the real coupon)
 * [2] String  shortMessage      why it was refused, one line (toast), null when valid
 * [3] String  extendedMessage   why it was refused, longer (final dialog), may be null
 * </pre>
 * A null answer means the server could not be reached (onCouponInvalid then gets a null short
 * message). Pref "nb_coupons_tried" counts the refused
 * tries since the last valid coupon; it is what the listeners get as the first argument of
 * onCouponInvalid. The listener is called on the main thread.
 */
public class CouponManager {
	private static final Logger LOG = LoggerFactory.getLogger(CouponManager.class);

	public interface ApplyCouponListener {
		void onCouponCheckStarted();

		void onCouponValid(int discountPercent);

		void onCouponInvalid(int tries, String shortMsg, String extendedMsg);
	}

	public static void setCouponValue(String coupon) {
		SharedPreferencesManager.setStringProperty("coupon_value", ToolString.isBlank(coupon) ? null : coupon.trim());
	}

	public static boolean hasCoupon() {
		return ToolString.isNotBlank(getCoupon());
	}

	public static String getCoupon() {
		return SharedPreferencesManager.getStringProperty("coupon_value");
	}

	public static void clearCoupon() {
		SharedPreferencesManager.setStringProperty("coupon_value", null);
		SharedPreferencesManager.setIntProperty("nb_coupons_tried", 0);
	}

	/**
	 * Checks again the pending coupon, or else the coupon behind the cart's current discount.
	 * Does nothing when there is neither.
	 */
	public static void reapplyCouponIfAny(ApplyCouponListener listener) {
		PrintOrderMulti order = Cart.getPrintOrderMulti();
		if (hasCoupon()) {
			applyCoupon(getCoupon(), listener);
		} else if (order != null && order.getDiscountedTotal() != null && ToolString.isNotBlank(order.getRequestedCoupon())) {
			applyCoupon(order.getRequestedCoupon(), listener);
		}
	}

	/**
	 * Call from the main thread. The coupon becomes the pending one; a refused coupon is dropped
	 * and the cart loses its discount, a valid one sets the cart's requested/real coupon and
	 * discounted total.
	 */
	public static void applyCoupon(final String couponCode, final ApplyCouponListener listener) {
		final String code = couponCode == null ? null : couponCode.trim();
		listener.onCouponCheckStarted();
		if (ToolString.isBlank(code)) {
			notifyInvalid(listener, incrementTries(), "Please enter a coupon code.", null);
			return;
		}
		setCouponValue(code);
		Analytics.trackCouponSubmitted(code);

		BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				Object[] result = null;
				final PrintOrderMulti order = Cart.getPrintOrderMulti();
				try {
					if (order != null) {
						result = RPC.getRpcService().applyPrintCoupon4(code, order.getProductQuantities());
					}
				} catch (Throwable t) {
					LOG.error(ToolException.stack2string(t));
				}

				if (order == null) {
					notifyInvalid(listener, getTries(), "Your cart is empty.", null);
				} else if (result == null) {
					// Not reached the server: the coupon stays pending and the try is not counted. No
					// short message, so CheckoutActivity does not fall back to its emergency coupon.
					notifyInvalid(listener, getTries(), null, "The coupon could not be checked. Please check your connection.");
				} else {
					final Integer percent = result.length > 0 && result[0] instanceof Number ? ((Number) result[0]).intValue() : null;
					if (percent != null && percent > 0) {
						String realCoupon = result.length > 1 && result[1] != null ? result[1].toString() : code;
						order.setRequestedCoupon(code);
						order.setRealCoupon(realCoupon);
						order.setDiscountedTotal(order.getTotal() * (1 - percent / 100d));
						Cart.persistCart();
						SharedPreferencesManager.setIntProperty("nb_coupons_tried", 0);
						Analytics.trackAppliedCoupon(code);
						LOG.info("coupon " + code + " valid: " + percent + "%");
						Quarera.getHandler().post(new Runnable() {
							@Override
							public void run() {
								listener.onCouponValid(percent);
							}
						});
					} else {
						String shortMsg = result.length > 2 && result[2] != null ? result[2].toString() : "The code " + code + " is invalid.";
						String extendedMsg = result.length > 3 && result[3] != null ? result[3].toString() : null;
						if (code.equalsIgnoreCase(order.getRequestedCoupon())) {
							order.setDiscountedTotal(null);
							order.setRealCoupon(null);
							Cart.persistCart();
						}
						setCouponValue(null);
						LOG.info("coupon " + code + " refused: " + shortMsg);
						notifyInvalid(listener, incrementTries(), shortMsg, extendedMsg);
					}
				}
			}
		});
	}

	private static int getTries() {
		return Math.max(0, SharedPreferencesManager.getIntProperty("nb_coupons_tried", 0));
	}

	private static int incrementTries() {
		int tries = getTries() + 1;
		SharedPreferencesManager.setIntProperty("nb_coupons_tried", tries);
		return tries;
	}

	private static void notifyInvalid(final ApplyCouponListener listener, final int tries, final String shortMsg, final String extendedMsg) {
		Quarera.getHandler().post(new Runnable() {
			@Override
			public void run() {
				listener.onCouponInvalid(tries, shortMsg, extendedMsg);
			}
		});
	}
}
