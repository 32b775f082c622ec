/*
 * Supplies static per-build answers that shared app code asks for: which locations count as
 * in-country and where the map starts, which activity comes next, which features are on, and how
 * an order is counted and checked. Many hooks return a fixed value or do nothing, which keeps the
 * feature they guard off in this build. The rest hand off to the card session, cart, theme, A/B
 * test and location helpers. No state is kept here, so each call reads its helper fresh.
 */
package com.quarera.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.LayerDrawable;
import android.widget.ImageView;

import com.google.common.collect.Lists;
import com.google.android.gms.maps.model.LatLng;
import com.quarera.android.card.activities.CardCheckoutActivity_;
import com.quarera.android.card.activities.CardSelectionActivity_;
import com.quarera.android.card.managers.CardSessionManager;
import com.quarera.android.card.utils.FontsOverride;
import com.quarera.android.card.utils.ThemeUtils;
import com.quarera.android.tools.AbTestManager;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.CountryLocationManager;
import com.quarera.android.ui.AbstractActivity;
import com.quarera.android.ui.SelectStoreActivity_;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.PrintItem;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.datamodel.PrintProduct;
import com.quarera.common.enums.COUNTRY;

import java.util.ArrayList;

public class Flavor {

    public static final int NB_MAX_PRINTS = 200;

    /**
     * A point qualifies when any one of isUSMainLand, isPuertoRico or isHawai accepts it, and is
     * rejected everywhere else.
     */
    public static boolean isInRightCountry(double lat, double lon) {
        return CountryLocationManager.isUSMainLand(lat, lon) || CountryLocationManager.isPuertoRico(lat, lon) || CountryLocationManager.isHawai(lat, lon);
    }

    public static LatLng getDefaultAreaCenter() {
        return CountryLocationManager.getUSCenter();
    }

    public static int getDefaultAreaZoom() {
        return 3;
    }

    /**
     * All four generic typeface slots point at the same bundled font asset, so every family
     * renders alike.
     */
    public static void initFontOverriding(Context context) {
        FontsOverride.setDefaultFont(context, "DEFAULT", "fonts/Coolstory-Regular.ttf");
        FontsOverride.setDefaultFont(context, "MONOSPACE", "fonts/Coolstory-Regular.ttf");
        FontsOverride.setDefaultFont(context, "SERIF", "fonts/Coolstory-Regular.ttf");
        FontsOverride.setDefaultFont(context, "SANS_SERIF", "fonts/Coolstory-Regular.ttf");
    }

    public static void startSelectStoreNextActivity(Activity activity, Bitmap bitmap) {
        CardCheckoutActivity_.intent(activity).start();
    }

    public static boolean hasNewPhotoAlarm() {
        return false;
    }

    public static boolean useCoupon() {
        return false;
    }

    public static Intent getMainActivityIntent(Context context) {
        return CardSelectionActivity_.intent(context).get();
    }

    public static LayerDrawable getPosterLayerDrawable(int id) {
        return null;
    }

    /**
     * Looks up each item's product for the US, Android and this package, parses its size-for-count
     * string as an int and sums the results. For example, items with sizes "1" and "2" give 3. An
     * empty item list gives 0, and a non-numeric size makes parseInt throw NumberFormatException.
     */
    public static int getTotalPrintsCount(PrintOrderMulti orderMulti) {
        int totalPrintCount = 0;
        for (PrintItem printItem : orderMulti.getPrintItems()) {
            totalPrintCount += Integer.parseInt(PrintProduct.getFromId(COUNTRY.US, "ANDROID", "com.quarera.cardprint", printItem.getProductId()).getSizeForCount());
        }
        return totalPrintCount;
    }

    /**
     * Reapplies the last theme as a side effect before answering, and the answer is always true.
     */
    public static boolean shouldApplyTheme(Activity activity) {
        ThemeUtils.applyLastTheme(activity);
        return true;
    }

    public static void setABInvitesIsA(Boolean value) {
        // Never set AB Testing
    }

    /**
     * Null reports neither variant, consistent with the setter storing nothing.
     */
    public static Boolean isABInvitesA() {
        return null;
    }

    public static void updateAbTests() {
        AbTestManager.updateABFeatures();
    }

    public static void registerOnBoardingNotification(Activity activity) {
    }

    public static void startActivityAfterMainActivity(Activity activity) {
    }

    public static void startActivityAfterOrderPreview(Activity activity) {
    }

    public static void showOnboardingDialog(Activity activity) {
    }

    public static boolean shouldShowCrossPromo() {
        return false;
    }

    public static void showInviteFriendsDialog(Activity activity, int value) {
    }

    public static void startInviteFriendsActivity(Activity activity) {
    }

    /**
     * True only while the card session has no selected card.
     */
    public static boolean shouldFinishActivity() {
        return CardSessionManager.getSelectedCard() == null;
    }

    public static boolean shouldFadeInImages() {
        return false;
    }

    public static int getPlaceHolderResId() {
        // The placeholder is a plain colour resource, not an image drawable.
        return R.color.grey_image_placeholder;
    }

    public static Intent getAfterPreviewActivityIntent(Context context) {
        return new Intent(context, SelectStoreActivity_.class);
    }

    public static boolean isShippingApp() {
        return false;
    }

    /**
     * Android never issues 0 as a resource id, so 0 means no back drawable.
     */
    public static int getCropActivityBackDrawable() {
        return 0;
    }

    public static boolean shouldShowTabsSelectStore() {
        return true;
    }

    public static boolean shouldOnlyDisplayBitmapAsIs() {
        return false;
    }

    /**
     * The order's own total is used with no adjustment in this build.
     */
    public static double getOrderTotal(PrintOrderMulti printOrderMulti) {
        return printOrderMulti.getTotal();
    }

    public static boolean isReorderAllowed() {
        return false;
    }

    /**
     * Every order passes, so handleOrderInvalid is never needed here.
     */
    public static boolean isOrderValid(PrintOrderMulti printOrderMulti) {
        return true;
    }

    public static void handleOrderInvalid() {

    }

    public static ImageView.ScaleType getOrderDetailsScaleType() {
        return ImageView.ScaleType.MATRIX;
    }

    /**
     * Stores load against the current cart's order rather than a separate one.
     */
    public static PrintOrderMulti getStoresLoadingPrintOrder() {
        return Cart.getPrintOrderMulti();
    }

    /**
     * Only the card product type is enabled, and each call gets a new mutable list.
     */
    public static ArrayList<PrintProduct.TYPE> getPrintProductsEnabled() {
        return Lists.newArrayList(PrintProduct.TYPE.card);
    }

    public static boolean isWrongCouponAllowedForFirstOrder() {
        return false;
    }

    public static boolean isOrderRatingActivity(AbstractActivity activity) {
        return activity instanceof CardSelectionActivity_;
    }

    public static int orderRatingFirstVersion() {
        return 181;
    }
}
