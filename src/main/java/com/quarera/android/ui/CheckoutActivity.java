/*
 * Runs the checkout screen for the print order held in the static Cart. It shows the print count
 * and price, fills the contact form from saved values, the account or the device, and shows the
 * pickup store. A tap on the bottom bar validates the form, asks for the pickup agreement and
 * submits the order. Coupons go through CouponManager, which reports back through the three
 * ApplyCouponListener callbacks: a check start shakes the price, a valid coupon plays a staged
 * price animation, and an invalid one shows a toast, a dialog or a single fallback coupon.
 * Cart.selectedStore is shared state, written here, by the store refresh callback and after the
 * store picker returns.
 */
package com.quarera.android.ui;

import android.animation.Animator;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.quarera.android.Quarera;
import com.quarera.android.receiver.AlarmBroadcastReceiver;
import com.quarera.android.tools.AccountsManager;
import com.quarera.android.tools.ActivityResultCodes;
import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.CouponManager;
import com.quarera.android.tools.DeviceManager;
import com.quarera.android.tools.DialogManager;
import com.quarera.android.tools.MemoryLeakFixManager;
import com.quarera.android.tools.Orders;
import com.quarera.android.tools.PosterCreator;
import com.quarera.android.tools.SharedPreferencesManager;
import com.quarera.android.tools.SizeManager;
import com.quarera.android.tools.Stores;
import com.quarera.android.tools.ToastManager;
import com.quarera.android.tools.Users;
import com.quarera.android.tools.ViewUtils;
import com.quarera.android.widget.BitmapDrawable;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.PrintItem;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.common.datamodel.PrintStore;
import com.quarera.common.datamodel.User;
import com.quarera.common.enums.COUNTRY;
import com.quarera.common.enums.ORDER_STATUS;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;
import com.quarera.conf.Config;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckoutActivity extends AbstractActivity implements CouponManager.ApplyCouponListener {

    private final static Logger LOG = LoggerFactory.getLogger(CheckoutActivity.class);

	/**
	 * Base unit in milliseconds for the animations: one shake cycle takes half of it (150 ms), the
	 * discount pop takes nine times it (2700 ms), and the price fling takes 300 ms after a delay
	 * of 8.2 times it (2460 ms).
	 */
	public static final int ANIM_DURATION = 300;
    /**
     * Coupon code that showErrors applies on its own, once, when a first-time user's coupon is
     * rejected.
     */
    public static final String EMERGENCY_COUPON = "SHNEK40";

    EditText firstNameBox;
    EditText lastNameBox;
    EditText emailBox;
    EditText phoneBox;

    TextView printsCount;
    TextView mRegularPrice;
    TextView mRegularPriceAnimable;
    View mDiscountLayout;
    TextView mDiscountPrice;
    TextView mDiscountPriceTag;

    CheckBox orderTosBox;
    TextView orderTos;
    TextView mBottomBar;

    // StoreSelection
    TextView storeName;
    TextView storeSelectedAddress;
    TextView storeSelectedCity;
    TextView storeSelectedPickup;
    View storeSelectedContainer;
    View storeEditButton;
    View storeEmptyContainer;

    View headerPictures;
    Bitmap posterBitmap;

    private boolean mIsInviteDialogShown;
    /**
     * Makes sure showErrors requests the fallback coupon at most once per activity instance; if
     * that coupon is also rejected, the normal error path runs.
     */
    private boolean mEmergencyCouponApplied;
    private enum AnimState {
        DISABLED,
        VIEW_DETAIL_STATE,
        APPLY_COUPON_STATE
    }
    private AnimState mAnimState;
    /**
     * Endless vertical shake built by shakePrice. Both cancelPriceShake and the start of the price
     * fling cancel it, so they expect shakePrice to have run first.
     */
    private ObjectAnimator mShakePriceObjectAnimator;

    ScrollView mScrollMainLayout;

    /**
     * Contact fields keyed by PrintOrderMulti.FIELD names. The map is loaded from the preferences
     * map when empty and replaced with the trimmed form values once the form passes validation.
     */
    Map<String, String> scrapData = new HashMap<String, String>();

    /**
     * Set inside the synchronized block of postOrder and cleared only when posting throws.
     */
    boolean posting = false;

    private Boolean mIsA;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_checkout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Show the activity without showing windowAnimation
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        mIsInviteDialogShown = false;

        // Closes a checkout that has no selected items; onUserResume repeats this check on the
        // first resume.
        if (Cart.getNbSelected() <= 0) {
            finish();
        }

        if (Cart.selectedStore != null) {
            // The refreshed store arrives asynchronously. It replaces the cart's store only if the
            // user has not switched to another store in the meantime, so a late reply cannot undo
            // a newer choice.
            Stores.refreshSelectedStoreETP(Cart.selectedStore, new Stores.RefreshStoreDataListener() {
                @Override
                public void onStoreRefreshed(PrintStore store) {
                    if (Cart.selectedStore != null && Cart.selectedStore.getId().equals(store.getId())) {
                        Cart.selectedStore = store;
                        renderStoreSection();
                    }
                }
            });
        }


    }

    /**
     * Sets up the screen in this order: the header and price (which may start a coupon request),
     * then the terms text, contact form and store section, and last the order button.
     */
    void afterViews() {

        setUpActionBar();
        setUpHeaderInfo();

        setTosInfo(orderTos);

        renderUserInfo();

        renderStoreSection();

        // Under this Config flag the terms count as accepted: the box is ticked, and both the box
        // and its text are hidden.
        if (Config.isKodak()) {
            orderTosBox.setChecked(true);
            orderTosBox.setVisibility(View.GONE);
            orderTos.setVisibility(View.GONE);
        }

        mBottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startOrdering();
            }
        });
    }

    /**
     * Replaces the action bar title with an inflated custom TextView that shows the checkout
     * title.
     */
    private void setUpActionBar() {
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        TextView tv = (TextView) getLayoutInflater().inflate(R.layout.view_toolbartitle_pictarinefont, null);
        tv.setText(getString(R.string.checkout_screen_title));
        getSupportActionBar().setCustomView(tv);
    }

    private void setUpHeaderInfo() {

        final int printsCount = Cart.getTotalPrintsCount();
        final Resources res = getResources();
        // Uses the plural string only above one print, so a count of 0 or 1 takes the singular
        // form.
        this.printsCount.setText(res.getString(printsCount>1?R.string.order_contact_prints_argument:R.string.order_contact_print_argument, printsCount));

        PrintOrderMulti printOrder = Cart.getPrintOrderMulti();
        final double total = printOrder.getTotal();
        mRegularPrice.setText(ToolString.getCurrencyPrice(printOrder.getCountry(), total));

        // A coupon still held by CouponManager is applied again, so its result comes back through
        // the listener callbacks and animates the price.
        if (CouponManager.hasCoupon()) {
            applyCoupon(CouponManager.getCoupon());
        } else if (printOrder.getDiscountedTotal() != null) {
            if (Cart.isUpdatedSinceDiscount()) {
                applyCoupon(printOrder.getRequestedCoupon());
                // Marks the change as handled, so the next header setup shows the stored discount
                // instead of requesting it again.
                Cart.updatedSinceDiscountRead();
            }
            else {
                mRegularPrice.setVisibility(View.INVISIBLE);
                mDiscountLayout.setVisibility(View.VISIBLE);
                setUpDiscountLayout();
            }
        }

        mAnimState = AnimState.DISABLED;

        // Without a prepared bitmap, the header uses a layered poster sized from the header
        // dimension; when PosterCreator returns null, the background stays as it is.
        if (posterBitmap != null) {
            ViewUtils.setViewBackground(headerPictures, new BitmapDrawable(posterBitmap));
        } else {
            final LayerDrawable d = PosterCreator.getLayerDrawable((int) getResources().getDimension(R.dimen.order_contact_infos_header_pictures));
            if (d != null) {
                ViewUtils.setViewBackground(headerPictures, d);
            }
        }
    }

	/**
	 * Builds the acceptance sentence with tappable links, each opening WebViewActivity with a page
	 * and a title. When isUk is true there is one link; otherwise there are two links joined by "
	 * and ". Both forms end with a period.
	 */
	private CharSequence buildTosInfo() {
		boolean isUk = "us".equalsIgnoreCase("uk");
		final CharSequence agreedText, tacText, touText, ppText, accountCreationText;
		if (isUk) {
			agreedText = "I have read, understood and accept the ";
			tacText = makeLinkSpan("Terms and Conditions", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WebViewActivity_.intent(activity).url("https://photo.chemist.example/mweb5/checkout/termsofuse_uk.jsp").title("Terms and Conditions").start();
				}
			});
			touText = null;
			ppText = null;
			accountCreationText = ".";
		} else {
			agreedText = "I acknowledge that I have read, understand and agree to be bound by the ";
			tacText = null;
			touText = makeLinkSpan("Terms of Use", new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WebViewActivity_.intent(activity).url("https://m5.pharmacy.example/mweb5/checkout/termsofuse.jsp").title("Terms of Use").start();
				}
			});
			ppText = makeLinkSpan("Privacy Policy",new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					WebViewActivity_.intent(activity).url("https://m5.pharmacy.example/mweb5/checkout/onlineprivacyinfo.jsp").title("Privacy Policy").start();
				}
			});
			accountCreationText = ".";
		}

		// TextUtils.concat keeps the ClickableSpans of each part, so the links stay tappable in
		// the joined text.
		return isUk ? TextUtils.concat(agreedText, tacText, accountCreationText) : TextUtils.concat(agreedText, touText, " and ", ppText, accountCreationText);
	}


    /**
     * ClickableSpans react to taps only when the TextView has a LinkMovementMethod, which
     * makeLinksFocusable supplies.
     */
    private void setTosInfo(TextView tv) {

        tv.setText(buildTosInfo());

        // Force clickable links
        makeLinksFocusable(tv);
    }

    @SuppressWarnings("unchecked")
    void renderUserInfo() {

        // The preference is read only while the map is empty; once startOrdering has filled the
        // map, it is not read again in this instance.
        if (scrapData.isEmpty()) {
            scrapData.putAll(SharedPreferencesManager.getMapProperty("scrapDataWalgreens"));
        }
        String userEmail = scrapData.get(PrintOrderMulti.FIELD.email.toString());

        final String scrapFirstName = scrapData.get(PrintOrderMulti.FIELD.firstName.toString());
        final String scrapLastName = scrapData.get(PrintOrderMulti.FIELD.lastName.toString());
        String userFirstName = scrapFirstName;
        String userLastName = scrapLastName;

        String userPhone = scrapData.get(PrintOrderMulti.FIELD.phoneNumber.toString());

        LOG.info("scrapData:" + scrapData);

        // Only a missing email sends the code to the account. Guests take the device's first
        // account email. Other users take their profile email and, for blank name fields, a split
        // of their user name.
        if (ToolString.isBlank(userEmail)) {
            try {
                if (Users.getUser().isGuest()) {
                    List<String> accountEmails = AccountsManager.getAccountEmails();
                    if (!accountEmails.isEmpty()) {
                        userEmail = accountEmails.get(0);
                    }
                } else {
                    userEmail = Users.getUser().getEmail();

                    final String userName = Users.getUser().getUserName();
                    if (userName != null) {
                        // Splits on single spaces: "Ann Marie Lee" gives first name "Ann" and last
                        // name "Marie Lee". A one-word name leaves the last name as it was.
                        final String[] splittedName = userName.trim().split(" ");
                        if (ToolString.isBlank(userFirstName)) {
                            userFirstName = splittedName[0];
                        }
                        if (ToolString.isBlank(userLastName)) {
                            if (splittedName.length > 1) {
                                userLastName = com.google.common.base.Joiner.on(" ").join(Arrays.asList(splittedName).subList(1, splittedName.length));
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // Any throwable is logged, and the later sources are still tried.
                LOG.error(ToolException.stack2string(e));
            }
        }

        // When both names are still blank, they come from the profile user name for non-guests; if
        // that is blank, they come from the email's local part.
        if (ToolString.isBlank(userFirstName) && ToolString.isBlank(userLastName)) {
            try {
                String userName = null;
                if (!Users.getUser().isGuest()) {
                    userName = Users.getUser().getUserName();
                }
                if (ToolString.isBlank(userName) && ToolString.isNotBlank(userEmail)) {
                    // Takes the text before '@' and turns dots into spaces, so "jane.doe@host"
                    // becomes "jane doe". After ToolString's name cleanup, it is split and
                    // capitalised like a user name. An address without '@' makes substring throw,
                    // which the catch below logs.
                    String emailSplitPart = userEmail.substring(0, userEmail.indexOf('@'));
                    emailSplitPart = emailSplitPart.replaceAll("\\.", " ");
                    userName = ToolString.cleanWalgreenName(emailSplitPart, "");
                }
                if (ToolString.isNotBlank(userName)) {
                    final String[] splittedName = userName.trim().split(" ");
                    userFirstName = WordUtils.capitalize(splittedName[0]);
                    if (splittedName.length > 1) {
                        userLastName = WordUtils.capitalize(com.google.common.base.Joiner.on(" ").join(Arrays.asList(splittedName).subList(1, splittedName.length)));
                    }
                }
            } catch (Throwable e) {
                LOG.error(ToolException.stack2string(e));
            }
        }

        // A blank phone falls back to the SIM's line number. A failure here, such as a
        // SecurityException without phone permission, is logged and leaves the phone blank.
        if (ToolString.isBlank(userPhone)) {
            try {
                TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                userPhone = tMgr.getLine1Number();
            } catch (Throwable e) {
                LOG.error(ToolException.stack2string(e));
            }
        }
		// Drops a leading 1 from numbers longer than nine characters: "12345678901" becomes
		// "2345678901", and so does any ten-character number that starts with 1.
		if ("us".equalsIgnoreCase("us") && userPhone != null && userPhone.length() > 9 && userPhone.startsWith("1")) {
            userPhone = userPhone.substring(1);
        }
        LOG.debug("userFirstName:" + userFirstName + ", userLastName:" + userLastName + ", userPhone:" + userPhone + ", userEmail:" + userEmail);

        // A first name that contains "android" in any letter case clears both name fields.
        if (userFirstName != null && !userFirstName.toLowerCase(Locale.US).contains("android")) {
            firstNameBox.setText(userFirstName);
            lastNameBox.setText(userLastName);
        } else {
            firstNameBox.setText(null);
            lastNameBox.setText(null);
        }
        phoneBox.setText(userPhone);
        // An email that fails validation is never written to the box.
        if (ToolString.isValidEmail(userEmail)) {
            emailBox.setText(userEmail);

            // Clear the email box when the address belongs to a banned domain
            for (String bannedEmail : bannedEmailDomains) {
                if (userEmail.toLowerCase(Locale.US).endsWith(bannedEmail)) {
                    LOG.warn("Cannot use banned email: " + userEmail);
                    userEmail = null;
                    emailBox.setText(userEmail);
                    break;
                }
            }
        }
    }

    /**
     * Email domains that are not accepted for an order
     */
    static final List<String> bannedEmailDomains = Arrays.asList("printapp.example", "appspotmail.com", "test.com", "example.com");

    /**
     * Checks the form in a fixed order and stops at the first failure, focusing and shaking that
     * field. The order is: store, first name, last name, email present, phone present, email
     * format, phone format.
     */
    void startOrdering() {
        if (Cart.selectedStore == null) {
            toast("Please select a store to complete your order");
        } else {
            if (ToolString.isBlank(firstNameBox.getText())) {
                toast(R.string.contact_info_screen_first_name_error_message);
                firstNameBox.requestFocus();
                ViewUtils.shakeView(firstNameBox);
            } else if (ToolString.isBlank(lastNameBox.getText())) {
                toast(R.string.contact_info_screen_last_name_error_message);
                lastNameBox.requestFocus();
                ViewUtils.shakeView(lastNameBox);
            } else if (ToolString.isBlank(emailBox.getText())) {
                toast(R.string.contact_info_screen_email_missing_error_message);
                emailBox.requestFocus();
                ViewUtils.shakeView(emailBox);
            } else if (ToolString.isBlank(phoneBox.getText())) {
                toast(R.string.contact_info_screen_phone_missing_error_message);
                phoneBox.requestFocus();
                ViewUtils.shakeView(phoneBox);
            } else if (!ToolString.isValidEmail(emailBox.getText().toString())) {
                toast(R.string.contact_info_screen_invalid_email_error_message);
                emailBox.requestFocus();
                ViewUtils.shakeView(emailBox);
            } else if (ToolString.cleanPhoneNumber(Config.getCountry(), phoneBox.getText().toString()) == null) {
                toast(R.string.contact_info_screen_invalid_phone_error_message);
                phoneBox.requestFocus();
                ViewUtils.shakeView(phoneBox);
            }
            else {
                // Only valid input is saved. The whole map is replaced, so renderUserInfo prefills
                // these values on the next visit.
                scrapData.clear();
                scrapData.put(PrintOrderMulti.FIELD.firstName.toString(), firstNameBox.getText().toString().trim());
                scrapData.put(PrintOrderMulti.FIELD.lastName.toString(), lastNameBox.getText().toString().trim());
                scrapData.put(PrintOrderMulti.FIELD.email.toString(), emailBox.getText().toString().trim());
                scrapData.put(PrintOrderMulti.FIELD.phoneNumber.toString(), phoneBox.getText().toString().trim());
                SharedPreferencesManager.setMapProperty("scrapDataWalgreens", scrapData);

                // The order is posted only from the agreement dialog's callback.
                showTosDialog();
            }
        }

    }

    void showTosDialog() {
        // A finishing activity shows no dialog, so it posts no order.
        if (!isFinishing()) {
            DialogManager.showPickupAgreementDialog(this, new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    Analytics.trackButtonTapped("PickupAgreement_Agree");
                    postOrder();
                }
            });
        }
    }

    /**
     * Copies the form and store into the cart's order, records analytics and submits the order. It
     * then clears the cart and coupon and moves to the confirmation screen. Any throwable resets
     * posting and shows a retry toast, so the user can tap again.
     */
    void postOrder() {
        try {

            // posting is set to true below and reset only when posting fails, so each activity
            // instance submits at most one order, even if the agreement callback fires twice.
            synchronized (this) {
                if (posting) {
                    return;
                }

                posting = true;

                Stores.addFavoriteStore(Cart.selectedStore);
                Quarera.resetStorePrefetch();

                PrintOrderMulti printOrder = Cart.getPrintOrderMulti();
                // The names are trimmed but the email is stored as typed; the phone is stored in
                // the form cleanPhoneNumber returns.
                printOrder.setStatus(ORDER_STATUS.validated_locally);
                printOrder.setDeviceId(DeviceManager.getDeviceId());
                printOrder.setEmail(emailBox.getText().toString());
                printOrder.setDateCreation(new Date());
                printOrder.setFirstName(firstNameBox.getText().toString().trim());
                printOrder.setLastName(lastNameBox.getText().toString().trim());
                printOrder.setPhoneNumber(ToolString.cleanPhoneNumber(Config.getCountry(), phoneBox.getText().toString()));
                printOrder.setStoreId(Cart.selectedStore.getId());
                printOrder.setRetailerId(Cart.selectedStore.getRetailerId());

                // promiseTime is the time where the user can pick her/his order
                printOrder.setPromiseTime(Cart.selectedStore.getEstimatedPickupTime());

                // lowResCount counts print items whose photo fails isResOk, one per item whatever
                // its quantity. The four origin counters sum quantities per photo secret code; a
                // null code or any other code adds to none of them.
                int lowResCount = 0;
                int countCm = 0, countTl = 0, countAlbum = 0, countDm = 0;
                for (final PrintItem pi : printOrder.getPrintItems()) {
                    if (!pi.getPhoto().isResOk()) {
                        lowResCount++;
                    }
                    if (pi.getPhoto().getSecret() != null) {
                        switch (pi.getPhoto().getSecret()) {
                        case "AL":
                            countAlbum += pi.getQuantity();
                            break;
                        case "DM":
                            countDm += pi.getQuantity();
                            break;
                        case "CM":
                            countCm += pi.getQuantity();
                            break;
                        case "TL":
                            countTl += pi.getQuantity();
                            break;
                        }
                    }
                }
                Analytics.trackNbLowResOrdered(lowResCount);
                Analytics.trackOrderedPhotosOrigin(printOrder.getTotalPrintsCount(), countTl, countCm, countDm, countAlbum);

                // Everything after this line assumes the submission worked. If submitOrder throws,
                // the cart is left intact and posting goes back to false.
                Orders.submitOrder(printOrder);
                Analytics.trackReorder(printOrder.getId());

                // Reset cart
                Cart.clear();
                // Clears the coupon together with the cart, so the next checkout starts without
                // one.
                CouponManager.clearCoupon();

                // Save time of last print order
                SharedPreferencesManager.setLongProperty("lastPrintOrderDate", System.currentTimeMillis());

                // Navigate to home
                returnToMainActivity();
                OrderConfirmedActivity.startActivity(activity);

                // Acknowledge the first print feature
                User user = Users.getUser();
                // Records the first order on the user; showErrors checks the same feature name to
                // decide whether to offer the fallback coupon.
                if (!user.getFeaturesAcknowledged().contains("firstPrint")) {
                    user.addFeatureAcknowledged("firstPrint");
                    Users.persistCurrentUser();
                }

                // Activate order status check
                SharedPreferencesManager.setLongProperty("order_status_check_alarm_occ", 0L);
                // Resets the stored occurrence count to 0 before scheduling the status check for
                // this order's id.
                AlarmBroadcastReceiver.initNextOrderStatusCheck(true, printOrder.getId());

            }

        } catch (Throwable e) {
            LOG.error(ToolException.stack2string(e));
            posting = false;
            toast(R.string.an_error_occured_please_try_again);
        }
    }

    /**
     * Results arrive later through onCouponCheckStarted, onCouponValid and onCouponInvalid on this
     * activity.
     */
    void applyCoupon(String couponCode) {
        CouponManager.applyCoupon(couponCode, this);
    }

    /**
     * Switches back to the regular price only when the discount is showing; otherwise the views
     * stay as they are.
     */
    void showRegularPrice() {
        if (mDiscountLayout.getVisibility() == View.VISIBLE) {
            mDiscountLayout.setVisibility(View.INVISIBLE);
            mRegularPrice.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null short message shows nothing. Otherwise the shake stops, and a first-time user gets
     * the fallback coupon once. After that, an errorCount of 1 or 2 gives a toast, and 3 or more
     * gives a dialog with the extended message.
     */
    void showErrors(int errorCount, String shortMsg, String extendedMsg) {
        if (shortMsg != null) {
            cancelPriceShake();
            final boolean firstUser = !Users.hasAcknowledgeFeature("firstPrint");
            // First-time users get the emergency coupon instead of an error
            if (firstUser && !mEmergencyCouponApplied) {
                mEmergencyCouponApplied = true;
                applyCoupon(EMERGENCY_COUPON);
            } else {
                if (errorCount <= 2) {
                    ToastManager.toast(shortMsg);
                } else {
                    DialogManager.showFinalCouponInvalidDialog(this, extendedMsg);
                }
            }
        }
    }

    /**
     * Runs in stages. The discount badge pops in over 2700 ms. After 2460 ms, a copy of the
     * regular price spins 45 degrees, grows fivefold and flies to the screen centre in 300 ms. The
     * top layout then shakes sideways for 400 ms with vibration. Finally, 600 ms later, the copy
     * falls off the screen over 1200 ms and is reset and hidden.
     */
    void animatePriceChange() {

		setUpDiscountLayout();
		mDiscountLayout.setVisibility(View.VISIBLE);
		mRegularPrice.setVisibility(View.VISIBLE);
		// Start the discount layout collapsed
		mDiscountLayout.setScaleX(0f);
		mDiscountLayout.setScaleY(0f);

		// Calculate the fly coordinate
		final int[] topLocation = new int[2];
		View topLayout = findViewById(R.id.animation_layout);
		// The copy's Y translation is the price's screen position minus the top of
		// animation_layout, which places it over the real price inside that layout.
		topLayout.getLocationOnScreen(topLocation);

		final int[] newLocation = new int[2];
		mRegularPrice.getLocationOnScreen(newLocation);

		mRegularPriceAnimable.setText(mRegularPrice.getText().toString());
		mRegularPriceAnimable.setTranslationX(newLocation[0]);
		mRegularPriceAnimable.setTranslationY(newLocation[1] - topLocation[1]);
		// Puts the pivot at the centre of the real price, so the copy scales and rotates around
		// its middle.
		mRegularPriceAnimable.setPivotX(mRegularPrice.getWidth() / 2);
		mRegularPriceAnimable.setPivotY(mRegularPrice.getHeight() / 2);
		mDiscountLayout.animate().scaleX(1f).scaleY(1f).setInterpolator(new AccelerateOvershootInterpolator(7, 4)).setDuration(Math.round(ANIM_DURATION * 9f)).start();
		// The target centres the copy: Y is half the screen height less half the fivefold height,
		// and X is half the screen width less half the unscaled width.
		mRegularPriceAnimable.animate()
                .scaleX(5f).scaleY(5f).rotation(45).translationY(SizeManager.getScreenSize().y / 2 - mRegularPrice.getHeight() * 5 / 2).translationX(SizeManager.getScreenSize().x / 2 - mRegularPrice.getWidth() / 2).setStartDelay(Math.round(ANIM_DURATION * 8.2f))
                .setDuration(ANIM_DURATION).setListener(new Animator.AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                        // Stops the endless price shake and swaps the real price for the flying
                        // copy just as the copy starts to move.
                        mShakePriceObjectAnimator.cancel();
                        mRegularPriceAnimable.setVisibility(View.VISIBLE);
                        mRegularPrice.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Clears the delay and listener on the view's shared ViewPropertyAnimator,
                        // so the next animate() call on this view does not inherit them.
                        mRegularPriceAnimable.animate().setStartDelay(0).setListener(null);
                        final View topLayout = findViewById(R.id.topLayout);
                        final int screenShakeFactor = SizeManager.getScaledSize(10);
                        // Swings the layout left and right by 10 scaled units twice, one keyframe
                        // every 20%, and returns it to zero.
                        final PropertyValuesHolder pvh = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X, Keyframe.ofFloat(0f, 0), Keyframe.ofFloat(.2f, -screenShakeFactor),
                                Keyframe.ofFloat(.4f, screenShakeFactor), Keyframe.ofFloat(.6f, -screenShakeFactor), Keyframe.ofFloat(.8f, screenShakeFactor), Keyframe.ofFloat(1f, 0));
                        final int screenShakeDur = Math.round(400f);
                        final ObjectAnimator screenShaker = ObjectAnimator.ofPropertyValuesHolder(topLayout, pvh).setDuration(screenShakeDur);
                        screenShaker.addListener(new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                screenShaker.removeAllListeners();
                                // Let the old price fall off the screen
                                mRegularPriceAnimable.animate()
                                        .setStartDelay(Math.round(300 * 2f)).translationY(SizeManager.getScreenSize().y * 5).setInterpolator(new AccelerateInterpolator(5))
                                        .setDuration(Math.round(300 * 4f)).setListener(new Animator.AnimatorListener() {

                                            @Override
                                            public void onAnimationStart(Animator animation) {
                                            }

                                            @Override
                                            public void onAnimationRepeat(Animator animation) {
                                            }

                                            @Override
                                            public void onAnimationCancel(Animator animation) {
                                            }

                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                // Clears the animator state again and restores
                                                // rotation and scale, so the next animatePriceChange
                                                // starts from a plain copy.
                                                mRegularPriceAnimable.animate().setStartDelay(0).setListener(null);
                                                mRegularPriceAnimable.setRotation(0);
                                                mRegularPriceAnimable.setScaleX(1f);
                                                mRegularPriceAnimable.setScaleY(1f);
                                                mRegularPriceAnimable.setVisibility(View.GONE);
                                            }
                                        }).start();
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }
                        });
						screenShaker.start();

						// Vibrate while the screen shakes
						Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
						// Vibrates for the same 400 ms as the screen shake, which needs the
						// vibrate permission.
						vibrator.vibrate(screenShakeDur);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                }).start();
    }

    /**
     * Reads the discounted total and the percentage from the cart's order and shows the percentage
     * with a trailing "%".
     */
    private void setUpDiscountLayout() {
		final PrintOrderMulti po = Cart.getPrintOrderMulti();
		final COUNTRY country = po.getCountry();
		mDiscountPrice.setText(ToolString.getCurrencyPrice(country, po.getDiscountedTotal()));
		mDiscountPriceTag.setText(po.getDiscountPercentage() + "%");
    }

    @Override
    protected void onUserResume(boolean firstTime) {
        super.onUserResume(firstTime);

        // The emptiness check runs only on the first resume; checkout analytics run on every
        // resume.
        if (firstTime) {
            if (Cart.getNbSelected() <= 0) {
                finish();
            }
        }

        Analytics.trackUserCheckout();
    }

	/**
	 * ClickableSpan that passes taps to a View.OnClickListener, so the link spans can reuse the
	 * plain click listeners built in buildTosInfo.
	 */
	private static class ClickableString extends ClickableSpan {
		private View.OnClickListener mListener;

		public ClickableString(View.OnClickListener clickListener) {
			super();
			this.mListener = clickListener;
		}

		@Override
		public void onClick(View widget) {
			mListener.onClick(widget);
		}
	}

	private SpannableString makeLinkSpan(CharSequence text, View.OnClickListener listener) {
		SpannableString link = new SpannableString(text);
		// The span covers the whole text, from 0 to its length.
		link.setSpan(new ClickableString(listener), 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return link;
	}

	private void makeLinksFocusable(TextView tv) {
		MovementMethod m = tv.getMovementMethod();
		// Installs LinkMovementMethod only when none is set yet and the view allows link clicks;
		// without it, the ClickableSpans get no taps.
		if ((m == null) || !(m instanceof LinkMovementMethod)) {
			if (tv.getLinksClickable()) {
				tv.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}


    /**
     * Starts an endless vertical bounce of the regular price while a coupon is checked. The price
     * moves down 10 scaled units at 25% of the cycle, up the same at 75%, and back to zero at the
     * end, with each cycle lasting 150 ms.
     */
    void shakePrice() {
        final int distancia = SizeManager.getScaledSize(10);
        final PropertyValuesHolder pvh = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_Y, Keyframe.ofFloat(0f, 0), Keyframe.ofFloat(.25f, distancia),
                Keyframe.ofFloat(.75f, -distancia), Keyframe.ofFloat(1f, 0));

        mShakePriceObjectAnimator = ObjectAnimator.ofPropertyValuesHolder(mRegularPrice, pvh);
        // -1 is ValueAnimator.INFINITE, so the shake runs until it is cancelled.
        mShakePriceObjectAnimator.setRepeatCount(-1);
        mShakePriceObjectAnimator.setDuration(ANIM_DURATION / 2);
        mShakePriceObjectAnimator.setInterpolator(new AccelerateInterpolator());
        mShakePriceObjectAnimator.start();
    }

    private void cancelPriceShake() {
        // Expects shakePrice to have created the animator.
        mShakePriceObjectAnimator.cancel();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCouponCheckStarted() {
        shakePrice();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCouponValid(int couponValue) {
        animatePriceChange();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCouponInvalid(int errorCount, String shortMsg, String extendedMsg) {
        showErrors(errorCount, shortMsg, extendedMsg);
    }


    /**
     * Remove the keyboard from the screen
     */
    public void hideSoftKeyboard() {
        // Acts only when a view has focus; that view's window token tells the input method which
        // window's keyboard to hide.
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    protected boolean handleOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Hides the keyboard on up navigation; the item still goes on to super.
            hideSoftKeyboard();
            break;
        }
        return super.handleOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The store picker's result is handled whatever its resultCode; only Cart.selectedStore
        // tells whether a store was chosen.
        switch (requestCode) {
        case ActivityResultCodes.SELECT_STORE_RESULT:
            // Store selected
            if (Cart.selectedStore != null) {
                renderStoreSection();
                if (mScrollMainLayout != null) {
                    // Scrolls down by getMaxScrollAmount, the largest single step this ScrollView
                    // allows.
                    int scrollAmount = mScrollMainLayout.getMaxScrollAmount();
                    mScrollMainLayout.scrollBy(0, scrollAmount);
                }
            }
            else {
                ToastManager.toast("You have to select a store to print your order");
            }
            break;
        }


    }

	/**
	 * Feeds the accelerate curve into the overshoot curve. With factor 7 the input becomes t^14,
	 * so at t=0.9 the overshoot sees about 0.23, and most of the pop and overshoot happen near the
	 * end.
	 */
	public class AccelerateOvershootInterpolator implements Interpolator {
		private AccelerateInterpolator ai;
		private OvershootInterpolator oi;

		public AccelerateOvershootInterpolator(float accelerate, float tension) {
			ai = new AccelerateInterpolator(accelerate);
			oi = new OvershootInterpolator(tension);
		}

		@Override
		public float getInterpolation(float time) {
			return oi.getInterpolation(ai.getInterpolation(time));
		}
	}


    /**
     * Chooses and shows the pickup store. It defaults to the last favourite store and drops a
     * store that cannot print magnets when the cart has magnets. It then shows either the store
     * details or the empty placeholder.
     */
    void renderStoreSection() {

        if (Cart.selectedStore == null) {
            Cart.selectedStore = Stores.getLastFavoriteStore();
        }

        if (Cart.selectedStore != null) {
            if (Cart.contains(PrintProduct.TYPE.magnet) && !Cart.selectedStore.support(PrintProduct.TYPE.magnet)) {
                // This order has magnets and the selected store does not support magnet printing
                // We must select another store
                Cart.selectedStore = null;
            }
        }

        if (Cart.selectedStore != null) {
            storeEditButton.setVisibility(View.VISIBLE);
            storeEditButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSelectStoreClicked();
                }
            });

            // Tapping the store details asks for confirmation first; only the positive button
            // opens the store picker.
            storeSelectedContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MaterialDialog.SingleButtonCallback onDialogClicked = new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            switch (which) {
                            case POSITIVE:
                                onSelectStoreClicked();
                                break;
                            }
                        }
                    };
                    DialogManager.showWantToEditStoreDialog(CheckoutActivity.this, onDialogClicked);
                }
            });

            storeSelectedContainer.setVisibility(View.VISIBLE);
            storeEmptyContainer.setVisibility(View.GONE);
            storeName.setText(Cart.selectedStore.getName());
            storeSelectedAddress.setText(WordUtils.capitalizeFully(Cart.selectedStore.getAddress()));
            storeSelectedCity.setText(WordUtils.capitalizeFully(Cart.selectedStore.getCity()) + " " + Cart.selectedStore.getZipCode());
            // The pickup text is empty when there is no estimate. It is the fixed text "within 48
            // hours" when the estimate carries the fixed marker value. Otherwise it is the store's
            // formatted pickup time for the configured country.
            if (Cart.selectedStore.getEstimatedPickupTime() == null) {
                storeSelectedPickup.setText("");
            }
            else if (Cart.selectedStore.getEstimatedPickupTime() != null && Cart.selectedStore.getEstimatedPickupTime().contains("01-01-3000")) {
                storeSelectedPickup.setText("within 48 hours");
            }
            else {
                storeSelectedPickup.setText(Cart.selectedStore.getPickupDateTimeDisplay(Config.getCountry()));
            }

        }
        else {
            storeSelectedContainer.setVisibility(View.GONE);
            storeEmptyContainer.setVisibility(View.VISIBLE);
        }

    }

    void onSelectStoreClicked() {
        Analytics.trackButtonTapped("EditStoreSelected");
        // The picker's result comes back to onActivityResult under SELECT_STORE_RESULT.
        SelectStoreActivity_.intent(this).startForResult(ActivityResultCodes.SELECT_STORE_RESULT);
    }

    @Override
    protected void onDestroy() {
        MemoryLeakFixManager.clearTextLineCache();

        super.onDestroy();
    }
}
