/*
 * Checkout screen for a single card order. Setup sizes a header image to a 7:5 ratio and shows the
 * card from the first cart item's file, or from a temporary bitmap. It prefills the contact fields
 * and shows the selected store from the static Cart. Submitting validates and saves the contact
 * fields, then needs the terms accepted by checkbox or dialog. It then polls every few seconds
 * until the first item's image file is non-empty and posts the order once, guarded by the posting
 * flag. Scroll callbacks fade and shift the header, and coupon callbacks set a discount percent
 * that postOrder applies to the order total.
 */
package com.quarera.android.card.activities;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.ScrollState;
import com.github.ksoichiro.android.observablescrollview.ScrollUtils;
import com.google.common.base.Joiner;
import com.quarera.android.Quarera;
import com.quarera.android.card.managers.CardImageManager;
import com.quarera.android.card.managers.CardSessionManager;
import com.quarera.android.card.utils.ThemeUtils;
import com.quarera.android.card.view.SelectCardQuantityView;
import com.quarera.android.tools.AccountsManager;
import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.CouponManager;
import com.quarera.android.tools.DeviceManager;
import com.quarera.android.tools.DialogManager;
import com.quarera.android.tools.Orders;
import com.quarera.android.tools.SharedPreferencesManager;
import com.quarera.android.tools.SizeManager;
import com.quarera.android.tools.Stores;
import com.quarera.android.tools.ToastManager;
import com.quarera.android.tools.Users;
import com.quarera.android.tools.ViewUtils;
import com.quarera.android.ui.AbstractActivity;
import com.quarera.android.ui.WebViewActivity_;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.common.enums.COUNTRY;
import com.quarera.common.enums.ORDER_STATUS;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;
import com.quarera.conf.Config;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Card order activity
 * Show the products' list from a print order.
 * User can add it to the cart or remove it.
 * The user also provide its contact info from here
 * Selected store is previewed
 */
public class CardCheckoutActivity extends AbstractActivity implements ObservableScrollViewCallbacks, CouponManager.ApplyCouponListener {
    private static final Logger LOG = LoggerFactory.getLogger(CardCheckoutActivity.class);
    LinearLayout scrollContainer;

    Toolbar toolbar;
    View margin;
    RelativeLayout imageContainer;

    TextView orderTos;
    CheckBox orderTosBox;

    EditText firstNameBox;
    EditText lastNameBox;
    EditText emailBox;
    EditText phoneBox;

    View storeSelectedContainer;
    TextView storeName;
    TextView storeSelectedPickup;
    TextView storeSelectedAddress;
    TextView storeSelectedCity;

    View mOverlayView;
    ObservableScrollView mScrollView;
    int mActionBarSize;

    SelectCardQuantityView mSelectQuantityView;

    private MaterialDialog mLoadingDialog;

    TextView mDiscountLabel;

    /**
     * Delay in milliseconds between two runs of mStatusChecker while waiting for the card file.
     */
    private int mInterval = 3000; // 3 seconds
    /**
     * Percent from the last valid coupon; 0 means no discount, and postOrder only applies values
     * above 0.
     */
    private int mDiscountPercent = 0;

    static final List<String> bannedEmailDomains = Arrays.asList("printapp.example", "appspotmail.com", "test.com", "example.com");

    @Override
    protected int getLayoutId() {
        return R.layout.activity_card_checkout;
    }

    void onSubmitOrderClicked(View view) {
        startOrdering();
    }

    //Keep track of provided contact info
    Map<String, String> scrapData = new HashMap<String, String>();

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Removes the window's background drawable, so only the layout's own backgrounds are
        // drawn.
        getWindow().setBackgroundDrawable(null);
    }

    /**
     * Header height in pixels, 0 until afterViews sets it; onScrollChanged also uses it to get the
     * fade range.
     */
    int height = 0;

    protected void afterViews() {
        // We have to set the height here as our image is a fixed ratio
        int width = SizeManager.getScreenSize().x;
        // Integer math with a 7:5 ratio: a 1080 px wide screen gives 1080 * 5 / 7 = 771 px.
        height = width * 5 / 7;

        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setTitle(getString(R.string.checkout_screen_title));
        ab.setDisplayShowHomeEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        // Kept so onScrollChanged can stop the overlay once only an action bar's height of it is
        // still visible.
        mActionBarSize = getActionBarSize();

        // The later renderSelectedStore and startOrdering both read Cart.selectedStore, so a
        // missing store ends the screen here.
        if (Cart.selectedStore == null) {
            LOG.error("selectedStore should not be null");
            finish();
        } else {
            setTosInfo(orderTos);
            renderUserInfo();
            renderSelectedStore();
        }

        // Under this configuration the terms count as accepted and are hidden, so startOrdering
        // always goes straight to startRepeatingTask.
        if (Config.isKodak()) {
            orderTosBox.setChecked(true);
            orderTosBox.setVisibility(View.GONE);
            orderTos.setVisibility(View.GONE);
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        imageContainer.setLayoutParams(layoutParams);

        ImageView image = new ImageView(this, null);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        // Inserted at index 0, so the other children of the container are drawn above the image.
        imageContainer.addView(image, 0, imageParams);
        if (Cart.getNbSelected() > 0) {
            // The first print item's photo app id is used as the card file path; a missing or
            // empty file means the card is not generated yet.
            String imagePath = Cart.getPrintOrderMulti().getPrintItems().get(0).getPhoto().getAppId();
            File f = new File(imagePath);
            if (f == null || f.length() == 0) { // Get buffered image
                Analytics.trackCardGeneration("false");
                Bitmap bitmap = CardSessionManager.getTemporaryCard();
                if (bitmap != null) {
                    image.setImageBitmap(bitmap);
                }
            } else {
                Analytics.trackCardGeneration("true");
                // Loads the generated card scaled to the header's width and height; the
                // "true"/"false" analytics value records which source was used.
                CardImageManager.getInstance().loadBitmap(image, imagePath, width, height, null, true);
            }
        }
        else {
            Analytics.trackCardGeneration("false");
            Bitmap bitmap = CardSessionManager.getTemporaryCard();
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
            }
        }

        FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        mOverlayView.setLayoutParams(overlayParams);

        LinearLayout.LayoutParams marginParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        margin.setLayoutParams(marginParams);
        // Overlay and toolbar start fully transparent; onScrollChanged fades them in as the user
        // scrolls.
        mOverlayView.setAlpha(0);
        toolbar.setAlpha(0);

        // Add the listener for scroll
        mScrollView.setScrollViewCallbacks(this);

        // Reapply a previously entered coupon, if any
        CouponManager.reapplyCouponIfAny(this);
    }

    /**
     * Reads the theme's actionBarSize attribute in pixels, returning -1 when the theme does not
     * define it.
     */
    protected int getActionBarSize() {
        TypedValue typedValue = new TypedValue();
        int[] textSizeAttr = new int[] { R.attr.actionBarSize };
        int indexOfAttrTextSize = 0;
        TypedArray a = obtainStyledAttributes(typedValue.data, textSizeAttr);
        int actionBarSize = a.getDimensionPixelSize(indexOfAttrTextSize, -1);
        // A TypedArray must be recycled once its values have been read.
        a.recycle();
        return actionBarSize;
    }

    /**
     * Each run either finds the card file ready and hands off to stopRepeatingTask, or schedules
     * itself again after mInterval on the shared handler. The loop only ends through that
     * hand-off, a dialog cancel or onDestroy.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            boolean crafted = false;
            try {
                if (isCardCrafted()) {
                    crafted = true;
                    stopRepeatingTask();
                }
            } finally {
                // Keep polling until the card is crafted, even if
                // the check throws an exception
                if (!crafted) {
                    Quarera.getHandler().postDelayed(mStatusChecker, mInterval);
                }
            }
        }
    };

    /**
     * If the card is already crafted, the order posts at once with no dialog. Otherwise a
     * loading dialog stays up while the first check runs immediately; cancelling it stops the checks.
     */
    private void startRepeatingTask() {
        if (isCardCrafted())
            postOrder();
        else {
            // Kept in the field so stopRepeatingTask can dismiss it once the card is ready.
            dialog = DialogManager.showLoadingDialog(this, "Generating your card", false);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    Quarera.getHandler().removeCallbacks(mStatusChecker);
                }
            });
            // The first check runs synchronously on the calling thread; later checks come from the
            // handler.
            mStatusChecker.run();
        }
    }

    @Override
    protected void onDestroy() {
        // Drops pending checks so a destroyed screen never goes on to post an order from a queued
        // run.
        Quarera.getHandler().removeCallbacks(mStatusChecker);
        super.onDestroy();
    }

    /**
     * Order matters: pending runs are removed and the dialog closed before postOrder, so no extra
     * check fires while the order is being built.
     */
    private void stopRepeatingTask() {
        Quarera.getHandler().removeCallbacks(mStatusChecker);
        if (dialog != null) {
            dialog.dismiss();
        }
        postOrder();
    }

    /**
     * True only when the cart has items and the first item's file has a non-zero length;
     * File.length returns 0 for a missing file. With an empty cart it stays false, so polling goes
     * on until the dialog is cancelled or the screen is destroyed.
     */
    private boolean isCardCrafted() {
        if (Cart.getNbSelected() > 0) {
            String imagePath = Cart.getPrintOrderMulti().getPrintItems().get(0).getPhoto().getAppId();
            File f = new File(imagePath);
            if (f != null) {
                return f.length() != 0;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Builds the terms text with clickable spans, each opening a web view: one link for the UK and
     * two for other countries. The same text is used inline and as the dialog content.
     */
    private CharSequence buildTosInfo() {
        if (Config.getCountry() == COUNTRY.UK) {
            return TextUtils.concat("I have read, understood and accept the ", makeLinkSpan("Terms and Conditions", new OnClickListener() {
                @Override
                public void onClick(View widget) {
                    WebViewActivity_.intent(activity).url("https://photo.retailer-uk.example/mweb5/checkout/termsofuse_uk.jsp").title("Terms and Conditions").start();
                }
            }), ".");
        } else {
            return TextUtils.concat("I acknowledge that I have read, understand and agree to be bound by the ", makeLinkSpan("Terms of Use", new OnClickListener() {
                @Override
                public void onClick(View widget) {
                    WebViewActivity_.intent(activity).url("https://m5.retailer-us.example/mweb5/checkout/termsofuse.jsp").title("Terms of Use").start();
                }
            }), " and ", makeLinkSpan("Online Privacy & Security Policy", new OnClickListener() {
                @Override
                public void onClick(View widget) {
                    WebViewActivity_.intent(activity).url("https://m5.retailer-us.example/mweb5/checkout/onlineprivacyinfo.jsp").title("Online Privacy & Security Policy").start();
                }
            }), ".");
        }
    }

    /**
     * Links inside the text only react to taps once a LinkMovementMethod is set, which
     * makeLinksFocusable does.
     */
    private void setTosInfo(TextView textView) {
        textView.setText(buildTosInfo());
        makeLinksFocusable(textView);
    }

    /**
     * Render current user's info
     */
    void renderUserInfo() {
        //Get data from preferences
        if (scrapData.isEmpty()) {
            // Loads the saved contact map only while the in-memory map is empty, so values kept
            // from an earlier call are not replaced.
            Map<String, String> existingScrapProp = SharedPreferencesManager.getMapProperty("scrapDataWalgreens");
            scrapData.putAll(existingScrapProp);
        }

        String userEmail = scrapData.get(PrintOrderMulti.FIELD.email.toString());
        String userFirstName = scrapData.get(PrintOrderMulti.FIELD.firstName.toString());
        String userLastName = scrapData.get(PrintOrderMulti.FIELD.lastName.toString());
        String userPhone = scrapData.get(PrintOrderMulti.FIELD.phoneNumber.toString());

        LOG.info("scrapData:" + scrapData);

        if (ToolString.isBlank(userEmail)) {
            try {
                // Guests take the first device account email. Signed-in users take their profile
                // email, and their user name is split on spaces: "Ann Marie Smith" gives first
                // "Ann" and last "Marie Smith". The name fills only fields still blank.
                if (Users.getUser().isGuest()) {
                    List<String> accountEmails = AccountsManager.getAccountEmails();
                    if (!accountEmails.isEmpty())
                        userEmail = accountEmails.get(0);
                } else {
                    userEmail = Users.getUser().getEmail();
                    String userName = Users.getUser().getUserName();
                    if (userName != null) {
                        String[] split = userName.trim().split(" ");
                        if (ToolString.isBlank(userFirstName)) {
                            userFirstName = split[0];
                        }
                        if (ToolString.isBlank(userLastName) && split.length > 1) {
                            userLastName = Joiner.on(" ").join(Arrays.asList(split).subList(1, split.length));
                        }
                    }
                }
            } catch (Throwable t) {
                LOG.error(ToolException.stack2string(t));
            }
        }

        // When both names are still blank, a name comes from the profile or else from the email's
        // local part, with dots turned into spaces. For example "jane.doe" becomes "jane doe"
        // before ToolString cleans it. If the cleaned value is unchanged, capitalize gives first
        // "Jane" and last "Doe".
        if (ToolString.isBlank(userFirstName) && ToolString.isBlank(userLastName)) {
            try {
                String userName = null;

                if (!Users.getUser().isGuest()) {
                    userName = Users.getUser().getUserName();
                }

                if (ToolString.isBlank(userName) && ToolString.isNotBlank(userEmail)) {
                    String name = userEmail.substring(0, userEmail.indexOf('@'));
                    name = name.replaceAll("\\.", " ");

                    userName = ToolString.cleanWalgreenName(name, "");
                }

                if (ToolString.isNotBlank(userName)) {
                    String[] split = userName.trim().split(" ");
                    userFirstName = WordUtils.capitalize(split[0]);
                    if (split.length > 1) {
                        userLastName = WordUtils.capitalize(Joiner.on(" ").join(Arrays.asList(split).subList(1, split.length)));
                    }
                }
            } catch (Throwable t) {
                LOG.error(ToolException.stack2string(t));
            }
        }


        if (ToolString.isBlank(userPhone)) {
            try {
                TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // Any failure of the telephony lookup, such as a missing permission, is caught and
                // only logged.
                userPhone = tMgr.getLine1Number();
            } catch (Throwable t) {
                LOG.error(ToolException.stack2string(t));
            }
        }

        if (ToolString.isBlank(userPhone)) {
            try {
                AccountManager accountManager = AccountManager.get(this);
                // Falls back to the name of the first account whose type matches the one checked
                // below, used as the phone number.
                for (android.accounts.Account account : accountManager.getAccounts()) {
                    // We are looking for WhatsApp and its phone number
                    if ("com.whatsapp".equals(account.type)) {
                        userPhone = account.name;
                        break;
                    }
                }
            } catch (Throwable t) {
                LOG.error(ToolException.stack2string(t));
            }
        }

        if (Config.getCountry() == COUNTRY.US) {
            // Drop a leading '1' from long US numbers
            if (userPhone != null && userPhone.length() > 9 && userPhone.startsWith("1")) {
                userPhone = userPhone.substring(1);
            }
        }


        LOG.debug("userFirstName:" + userFirstName + ", userLastName:" + userLastName + ", userPhone:" + userPhone + ", userEmail:" + userEmail);

        // A null first name, or one containing "android" in any case, clears both name boxes
        // instead of showing it.
        if (userFirstName == null || userFirstName.toLowerCase(Locale.US).contains("android")) {
            firstNameBox.setText(null);
            lastNameBox.setText(null);
        } else {
            firstNameBox.setText(userFirstName);
            lastNameBox.setText(userLastName);
        }

        // Set even when null, which leaves the phone box empty for the user to fill.
        phoneBox.setText(userPhone);

        // An invalid email is never written to the box; a valid one is written, then cleared again
        // if it ends with a banned suffix.
        if (ToolString.isValidEmail(userEmail)) {
            emailBox.setText(userEmail);
            for (String bannedDomain : bannedEmailDomains) {
                if (userEmail.toLowerCase(Locale.US).endsWith(bannedDomain)) {
                    LOG.warn("Cannot use banned email: " + userEmail);
                    emailBox.setText(null);
                    break;
                }
            }
        }
    }

    /**
     * Render selected store info
     */
    void renderSelectedStore() {
        // Address and city are title-cased. The pickup line is empty when there is no estimate,
        // shows a fixed phrase when the estimate contains the date string checked below, and
        // otherwise uses the country-specific display.
        storeName.setText(Cart.selectedStore.getName());

        storeSelectedAddress.setText(WordUtils.capitalizeFully(Cart.selectedStore.getAddress()));
        storeSelectedCity.setText(WordUtils.capitalizeFully(Cart.selectedStore.getCity()) + " " + Cart.selectedStore.getZipCode());

        if (Cart.selectedStore.getEstimatedPickupTime() == null) {
            storeSelectedPickup.setText("");
        } else if (Cart.selectedStore.getEstimatedPickupTime() != null && Cart.selectedStore.getEstimatedPickupTime().contains("01-01-3000")) {
            storeSelectedPickup.setText("within 48 hours");
        } else {
            storeSelectedPickup.setText(Cart.selectedStore.getPickupDateTimeDisplay(Config.getCountry()));
        }
    }

    /**
     * Starts ordering process. Contact data is checked before order
     */
    void startOrdering() {
        // Checks run in a fixed order, blank fields before format checks, so missing and malformed
        // values get different messages. The first failure toasts, focuses and shakes its field,
        // then stops.
        if (Cart.selectedStore == null) {
            finish();
            return;
        }

        //Check first name
        if (ToolString.isBlank(firstNameBox.getText())) {
            ToastManager.toast(R.string.contact_info_screen_first_name_error_message);
            firstNameBox.requestFocus();
            ViewUtils.shakeView(firstNameBox);

            return;
        }

        //Check last name
        if (ToolString.isBlank(lastNameBox.getText())) {
            ToastManager.toast(R.string.contact_info_screen_last_name_error_message);
            lastNameBox.requestFocus();
            ViewUtils.shakeView(lastNameBox);

            return;
        }

        //Check email
        if (ToolString.isBlank(emailBox.getText())) {
            ToastManager.toast(R.string.contact_info_screen_email_missing_error_message);
            emailBox.requestFocus();
            ViewUtils.shakeView(emailBox);

            return;
        }

        //Check phone
        if (ToolString.isBlank(phoneBox.getText())) {
            ToastManager.toast(R.string.contact_info_screen_phone_missing_error_message);
            phoneBox.requestFocus();
            ViewUtils.shakeView(phoneBox);

            return;
        }

        //Check email format
        if (!ToolString.isValidEmail(emailBox.getText().toString())) {
            ToastManager.toast(R.string.contact_info_screen_invalid_email_error_message);
            emailBox.requestFocus();
            ViewUtils.shakeView(emailBox);

            return;
        }

        //Check phone format
        if (ToolString.cleanPhoneNumber(Config.getCountry(), phoneBox.getText().toString()) == null) {
            ToastManager.toast(R.string.contact_info_screen_invalid_phone_error_message);
            phoneBox.requestFocus();
            ViewUtils.shakeView(phoneBox);

            return;
        }

        //Save checked data
        scrapData.clear();
        // Values are trimmed and saved to preferences, so the next renderUserInfo prefills them
        // from the saved map.
        scrapData.put(PrintOrderMulti.FIELD.firstName.toString(), firstNameBox.getText().toString().trim());
        scrapData.put(PrintOrderMulti.FIELD.lastName.toString(), lastNameBox.getText().toString().trim());
        scrapData.put(PrintOrderMulti.FIELD.email.toString(), emailBox.getText().toString().trim());
        scrapData.put(PrintOrderMulti.FIELD.phoneNumber.toString(), phoneBox.getText().toString().trim());

        SharedPreferencesManager.setMapProperty("scrapDataWalgreens", scrapData);

        // With the box unchecked, agreeing in the dialog goes on to the same task without checking
        // the box.
        if (orderTosBox.isChecked()) {
            startRepeatingTask(); // Checks that the card is crafted before
                                  // posting
        } else {
            showTosDialog();
        }
    }

    void showTosDialog() {
        // No dialog is built for a screen that is already finishing.
        if (!isFinishing()) {
            new MaterialDialog.Builder(this).content(buildTosInfo()).positiveText(R.string.order_contact_agree).negativeText(R.string.order_contact_cancel).callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog materialDialog) {
                    startRepeatingTask();
                }
            }).build().show();
        }
    }

    /**
     * Loading dialog shown while waiting for the card file to be generated.
     */
    private MaterialDialog dialog;

    /**
     * Guards against double submission. It is reset only when posting fails, so the order can be
     * sent again.
     */
    boolean posting = false;

    /**
     * Post order to the server
     */
    void postOrder() {

        // The flag is tested and set inside a lock on the activity, so a second call made while it
        // is true returns without posting again.
        try {
            synchronized (this) {
                if (posting) {
                    return;
                } else {
                    posting = true;
                }

                // Runs before submission, so the store stays a favorite even if submitOrder later
                // throws.
                Stores.addFavoriteStore(Cart.selectedStore);

                // Get value from logic view
                PrintProduct p = mSelectQuantityView.getPrintProductSelected();
                // Applies the product chosen in the quantity view to the first print item; this
                // method is only reached after isCardCrafted has found that item.
                Cart.select(Cart.getPrintOrderMulti().getPrintItems().get(0), p);

                //Get order
                PrintOrderMulti printOrder = Cart.getPrintOrderMulti();

                printOrder.setStatus(ORDER_STATUS.validated_locally);
                printOrder.setDeviceId(DeviceManager.getDeviceId());
                printOrder.setEmail(emailBox.getText().toString());
                printOrder.setDateCreation(new Date());
                printOrder.setFirstName(firstNameBox.getText().toString().trim());
                printOrder.setLastName(lastNameBox.getText().toString().trim());
                // Stores the cleaned number, which startOrdering has already checked is not null.
                printOrder.setPhoneNumber(ToolString.cleanPhoneNumber(Config.getCountry(), phoneBox.getText().toString()));
                printOrder.setStoreId(Cart.selectedStore.getId());
                printOrder.setRetailerId(Cart.selectedStore.getRetailerId());
                printOrder.setPromiseTime(Cart.selectedStore.getEstimatedPickupTime());

                if(mDiscountPercent > 0) {
                    // A 20% coupon gives 1 - 20 / 100 = 0.8, so a total of 10.00 becomes a
                    // discounted total of 8.00.
                    float percent = 1 - (((float) mDiscountPercent) / 100);
                    printOrder.setDiscountedTotal(printOrder.getTotal() * percent);
                }

                //Post order to the server
                Orders.submitOrder(printOrder);

                // Cart and coupon are cleared only if submitOrder returns without throwing. On a
                // throw, the cart stays as it was and posting is reset.
                Cart.clear();
                CouponManager.clearCoupon();

                SharedPreferencesManager.setLongProperty("lastPrintOrderDate", System.currentTimeMillis());

                // Returns to the main screen first, then opens the confirmation screen on top of
                // it.
                returnToMainActivity();
                CardOrderConfirmedActivity.startActivity(activity);
            }
        } catch (Throwable t) {
            // Resetting posting lets the user tap submit again after the error toast; the loading
            // dialog was already dismissed before posting began.
            LOG.error(ToolException.stack2string(t));
            posting = false;
            ToastManager.toast(R.string.an_error_occured_please_try_again);
        }
    }

    @Override
    protected void onUserResume(boolean firstAttempt) {
        super.onUserResume(firstAttempt);

        // Only the first resume closes an empty-cart screen; the checkout analytics event is sent
        // on every resume.
        if (firstAttempt && Cart.getNbSelected() <= 0) {
            //If no products are selected
            finish();
        }

        Analytics.trackUserCheckout();
    }

    /**
     * Span that forwards a tap on its text to the listener it was built with.
     */
    private static class ClickableString extends ClickableSpan {
        private OnClickListener mListener;

        public ClickableString(OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View widget) {
            mListener.onClick(widget);
        }
    }

    private SpannableString makeLinkSpan(CharSequence text, OnClickListener listener) {
        SpannableString link = new SpannableString(text);
        // The span covers the whole link text.
        link.setSpan(new ClickableString(listener), 0, text.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return link;
    }

    /**
     * Sets LinkMovementMethod only when the view has no such method yet and links are enabled on
     * it; without it, ClickableSpans get no taps.
     */
    private void makeLinksFocusable(TextView tv) {
        MovementMethod m = tv.getMovementMethod();
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            if (tv.getLinksClickable()) {
                tv.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * ActionBar, Image and logicview logic
     */
    @Override
    public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {
        // Fade range example: height 771 with a 168 px action bar gives 603, so a scrollY of 301
        // gives about half alpha. The overlay follows the scroll and the image moves at half speed
        // (integer division). Both are clamped between 0 and action bar size minus overlay height,
        // for example 168 - 771 = -603.
        float flexibleRange = height - mActionBarSize;
        int minOverlayTransitionY = mActionBarSize - mOverlayView.getHeight();
        mOverlayView.setTranslationY(ScrollUtils.getFloat(-scrollY, minOverlayTransitionY, 0));
        imageContainer.setTranslationY(ScrollUtils.getFloat(-scrollY / 2, minOverlayTransitionY, 0));
        mOverlayView.setAlpha(ScrollUtils.getFloat(scrollY / flexibleRange, 0, 1));
        toolbar.setAlpha(ScrollUtils.getFloat(scrollY / flexibleRange, 0, 1));

        // The toolbar only gets a solid primary color once the overlay is fully opaque; below that
        // it stays transparent.
        if (mOverlayView.getAlpha() == 1) {
            toolbar.setBackgroundColor(ThemeUtils.getCurrentPrimaryColor(this));
        } else {
            toolbar.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), android.R.color.transparent));
        }
    }

    /**
     * Required by the scroll callback interface; touch-down needs no handling here.
     */
    @Override
    public void onDownMotionEvent() {

    }

    /**
     * Required by the interface; the header depends only on the scroll position.
     */
    @Override
    public void onUpOrCancelMotionEvent(ScrollState scrollState) {

    }

    /**
     * Apply coupon methods
     */
    @Override
    public void onCouponCheckStarted() {
        // Kept so the valid and invalid callbacks can dismiss it.
        mLoadingDialog = DialogManager.showLoadingDialog(this, "Applying coupon...", false);
    }

    @Override
    public void onCouponValid(int discountPercent) {
        if (mLoadingDialog != null)
            mLoadingDialog.dismiss();

        // The percent goes to the quantity view and the label and is kept for postOrder.
        mSelectQuantityView.setDiscountPercent(discountPercent);
        mDiscountLabel.setText("Discount: - " + discountPercent + "%");
        mDiscountPercent = discountPercent;
    }

    @Override
    public void onCouponInvalid(int statusCode, String couponCode, String couponDesc) {
        if (mLoadingDialog != null)
            mLoadingDialog.dismiss();

        // An invalid code leaves any earlier discount percent unchanged.
        showCouponInvalidNoRetryDialog(this);
    }

    public void showCouponInvalidNoRetryDialog(Activity activity) {
        new MaterialDialog.Builder(activity).title("Oh no!").content("The code is invalid. Please contact us.").positiveText("Ok").show();
    }

    /**
     * Does nothing when no view has focus, since the focused view's window token is needed to hide
     * the keyboard.
     */
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }

    @Override
    protected boolean handleOptionsItemSelected(MenuItem item) {
        // Hides the keyboard on the up button before the base class handles the item.
        if (item.getItemId() == android.R.id.home) {
            hideSoftKeyboard();
        }

        return super.handleOptionsItemSelected(item);
    }
}
