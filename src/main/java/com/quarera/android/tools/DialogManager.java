/*
 * Static helpers that build and show MaterialDialog dialogs over an Android activity. Most of them
 * pass the button taps to a callback from the caller or handle them inline, and many record an
 * Analytics event. Two pieces of static state are shared. lastUpdateInfoShowed throttles the
 * update prompt. The bitmaps map carries a screenshot from showContactUsDialog to submitMessage.
 * The contact flow runs in order: the form is shown, a screenshot of the activity window is
 * stored, and a valid submit hands off to a background task. That task uploads the screenshot,
 * adds order, device and log details, and sends them all through the RPC help call.
 */
package com.quarera.android.tools;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.appsee.Appsee;
import com.google.android.gms.plus.PlusOneButton;
import com.quarera.android.Flavor;
import com.quarera.android.Quarera;
import com.quarera.android.service.UploadGaeService;
import com.quarera.android.ui.CartActivity_;
import com.quarera.android.ui.OrderDetailActivity;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.PrintItem;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.enums.COUNTRY;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;
import com.quarera.conf.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;

import org.androidannotations.api.BackgroundExecutor;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state: every field and method is static, so callers use it without creating an
 * object.
 */
public class DialogManager {

    private static final Logger LOG = LoggerFactory.getLogger(DialogManager.class);

    /**
     * Wall-clock milliseconds of the last time showUpdateDialog passed its throttle. It starts at
     * 0, so the first call in a process always passes, because the current time is far larger than
     * 600000.
     */
    private static long lastUpdateInfoShowed = 0;

    /**
     * Screenshots keyed by the parameter name they are sent under in the help request.
     * getScreenShot only writes the key screenshotScreen and replaces the previous bitmap each
     * time. The map is written on the UI thread and read in insertion order by submitMessage on a
     * background thread.
     */
    private static Map<String, Bitmap> bitmaps = new LinkedHashMap<String, Bitmap>();

    /**
     * Only the agree button runs callBack; cancel just closes the dialog. msg is used as given, so
     * the caller can pass styled text.
     */
    public static void showTOSDialog(Activity activity, CharSequence msg, MaterialDialog.SingleButtonCallback callBack) {
        new MaterialDialog.Builder(activity)
                .content(msg)
                .positiveText(R.string.order_contact_agree)
                .negativeText(R.string.order_contact_cancel)
                .onPositive(callBack).build().show();
    }

    /**
     * The title is a literal English string, while the other texts come from resources. The shown
     * event is tracked after show() returns, before the user answers, and only the cancel path
     * records a button event here.
     */
    public static void showPickupAgreementDialog(Activity activity, MaterialDialog.SingleButtonCallback callBack) {
        new MaterialDialog.Builder(activity)
                .title("Pickup Agreement")
                .content(R.string.order_contact_commitment_content)
                .iconRes(R.drawable.pickupdialogagreement_contract)
                .positiveText(R.string.order_contact_agree)
                .negativeText(R.string.order_contact_cancel)
                .onPositive(callBack).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                Analytics.trackButtonTapped("PickupAgreement_Cancel");
            }
        }).build().show();
        Analytics.trackDialogShown("PickupAgreement");
    }

    /**
     * Once the user has acknowledged the android_rateApp feature, the invite dialog is shown
     * instead, with origin 5 passed through unchanged. Otherwise the dialog can't be cancelled, so
     * the user must tap one of the two buttons. Only the positive path marks the feature as
     * acknowledged, so choosing no thanks leaves the prompt eligible to show again.
     */
    public static void show5StarsExperienceDialog(final Activity activity) {

        if (!Users.hasAcknowledgeFeature("android_rateApp")) {
            new MaterialDialog.Builder(activity)
                    .cancelable(false)
                    .positiveText(R.string.ok_sure)
                    .neutralText(R.string.no_thanks)
                    .content(R.string.rating_dialog_message)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {

                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            // Opens the market page from Config through an ACTION_VIEW intent;
                            // whichever app handles that URI takes over.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Config.MARKET_URL)));
                            // mark "do not show it to this user again"
                            Users.acknowledgeFeature("android_rateApp");
                            Analytics.trackRatingDialogToPlayStore(true);
                        }
                    })
                    .onNeutral(new MaterialDialog.SingleButtonCallback() {

                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            Analytics.trackRatingDialogToPlayStore(false);
                        }
                    })
                    .show();
            // show() returns as soon as the dialog appears, so this event and the lastDateRate
            // timestamp are recorded whatever the user picks later.
            Analytics.trackRatingDialogShown();
            SharedPreferencesManager.setLongProperty("lastDateRate", System.currentTimeMillis());
        } else {
            showInviteFriendsDialog(activity, 5);
        }
    }

    /**
     * Returns the dialog already shown so the caller can dismiss it when the work ends.
     * progress(true, 0) gives an indeterminate spinner with no value to update. With cancelable
     * false, only the caller's dismiss closes it.
     */
    public static MaterialDialog showLoadingDialog(Context context, String message, boolean cancelable) {
        return new MaterialDialog.Builder(context)
                .cancelable(cancelable)
                .content(message)
                .progress(true, 0)
                .show();
    }

    /**
     * Same as the String overload, but the message comes from a string resource id.
     */
    public static MaterialDialog showLoadingDialog(Context context, int resId, boolean cancelable) {
        return new MaterialDialog.Builder(context)
                .cancelable(cancelable)
                .content(resId)
                .progress(true, 0)
                .show();
    }

    /**
     * 600000 ms is the 10 minutes of the comment below. Example: a call at t and another at t +
     * 300000 differ by 300000, which is not above 600000, so the second call returns silently with
     * no dialog.
     */
    public static void showUpdateDialog(final Activity activity) {
        // update info should be displayed every 10 minutes max
        if ((System.currentTimeMillis() - lastUpdateInfoShowed) > 600000) {
            // The timestamp is set before posting to the UI thread. A second caller arriving
            // meanwhile is already throttled, even if this dialog never appears.
            lastUpdateInfoShowed = System.currentTimeMillis();

            // Posting to the UI thread lets this method be called from any thread. The later
            // button has no handler, so it only closes the dialog and nothing is recorded.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    new MaterialDialog.Builder(activity)
                            .cancelable(false)
                            .positiveText(R.string.update_it_now)
                            .negativeText(R.string.later)
                            .content(R.string.update_it_now_description)
                            .titleGravity(GravityEnum.CENTER)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {

                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Config.MARKET_URL)));
                                }
                            })
                            .show();
                }
            });
        }
    }

    /**
     * callback receives the lowercased, trimmed address on a valid OK, or null on cancel, and in
     * both cases it runs on the UI thread. autoDismiss(false) keeps the dialog open on invalid
     * input, so each button handler dismisses the dialog itself once it has a result.
     */
    public static void showEmailDialog(final Activity activity, final Utils.Callback<String> callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The EditText taken from the shown dialog is the same view that the button
                // handlers look up again through getCustomView(). It is kept here only to raise
                // the keyboard.
                final EditText emailEditText = (EditText) new MaterialDialog.Builder(activity)
                        .cancelable(false)
                        .autoDismiss(false)
                        .positiveText(R.string.ok)
                        .negativeText(R.string.cancel)
                        .customView(R.layout.view_email_edittext, false)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                EditText emailEditText = (EditText) dialog.getCustomView().findViewById(R.id.email);
                                String email = emailEditText.getText().toString().toLowerCase(Locale.ENGLISH).trim();
                                if (email.matches("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$")) {
                                    KeyboardManager.hideKeyboard(emailEditText);
                                    callback.onResult(email);
                                    dialog.dismiss();
                                }
                                else {
                                    // On invalid input the dialog stays open and the callback is
                                    // not called. The user can fix the address or cancel.
                                    Utils.vibrate(40);
                                    Toast.makeText(activity, R.string.enter_valid_email, Toast.LENGTH_SHORT).show();
                                }
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // The keyboard is hidden before the dialog goes away. The null
                                // result tells the caller the user declined.
                                KeyboardManager.hideKeyboard((EditText) dialog.getCustomView().findViewById(R.id.email));
                                callback.onResult(null);
                                dialog.dismiss();
                            }
                        })
                        .show().getCustomView().findViewById(R.id.email);

                //give it a little time to make sure the dialog is completely displayed
                emailEditText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        KeyboardManager.showKeyboard(emailEditText);
                    }
                }, 250);
            }
        });
    }

    /**
     * Shorthand that leaves the activity open after the message is dismissed.
     */
    public static void showMessage(Activity activity, String msg) {
        showMessage(activity, msg, false);
    }

    /**
     * Posts to the UI thread, so it can be called from any thread. When finishActivity is set, the
     * activity finishes on any dismissal of the dialog, whether by OK, back or a touch outside.
     */
    public static void showMessage(final Activity activity, final String msg, final boolean finishActivity) {
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                try {
                    MaterialDialog dialog = new MaterialDialog.Builder(activity)
                            .content(msg)
                            .positiveText(R.string.ok)
                            .show();

                    if (finishActivity) {
                        // The listener is attached after show(). This still works because
                        // dismissal can only happen on a later UI event.
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                activity.finish();
                            }
                        });
                    }
                } catch (Throwable e) {
                    // Any Throwable raised while building or showing is logged and swallowed. In
                    // that case no dialog appears and the activity is not finished.
                    LOG.error(ToolException.stack2string(e));
                }
            }
        });
    }

    /**
     * numberWarning is formatted into the message resource. The dialog can't be cancelled, and
     * only the confirm button clears the Cart and, if finishOnCartClear is set, finishes the
     * activity.
     */
    public static void showDeleteConfirmationDialog(final Activity activity, int numberWarning, final boolean finishOnCartClear) {

        new MaterialDialog.Builder(activity).cancelable(false)
                .content(activity.getResources().getString(R.string.order_delete_confirmation_message, numberWarning))
                .positiveText(R.string.order_delete_confirm)
                .negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The user wants to delete the order
                        Cart.clear();
                        // The event label joins the outcome prefix with the activity's local class
                        // name, so one event name covers every screen that uses this dialog.
                        Analytics.trackDeleteCart("CartDeleted_" + activity.getLocalClassName());
                        if (finishOnCartClear) {
                            activity.finish();
                        }
                    }
                }).show();

        // Recorded as soon as the dialog is shown, independent of the answer. Comparing it with
        // CartDeleted_ counts tells shows apart from confirmations.
        Analytics.trackDeleteCart("DialogShown_" + activity.getLocalClassName());
    }

    /**
     * Deletes nothing itself: the caller's callback runs only on confirm, and cancel just closes
     * the dialog.
     */
    public static void showBookDeleteConfirmationDialog(final Activity activity, int numberWarning, MaterialDialog.SingleButtonCallback callback) {

        new MaterialDialog.Builder(activity)
                .cancelable(false)
                .content(activity.getResources().getString(R.string.book_delete_confirmation_message, numberWarning))
                .positiveText(R.string.book_delete_confirm)
                .negativeText(R.string.cancel)
                .onPositive(callback)
                .show();
    }

    public static void showUserInvitedDialog(final Activity activity) {
        new MaterialDialog.Builder(activity)
                .cancelable(false)
                .title(R.string.invitated_dialog_title)
                .content(R.string.invitated_dialog_content)
                .positiveText(R.string.ok).show();
        Analytics.trackInvitedDialogShown();
    }

    /**
     * No button text is set, so the dialog shows the message alone.
     */
    public static void showCraftedDialog(final Activity activity, String message){

        new MaterialDialog.Builder(activity)
                .content(message).show();
    }

    /**
     * The second argument true wraps the FAQ layout in a scroll view. The neutral button opens the
     * contact form in its non-feedback mode, which requires a message.
     */
    public static void showFaqDialog(final Activity activity) {

        new MaterialDialog.Builder(activity)
                .title(R.string.faq_title)
                .customView(R.layout.view_dialog_faq, true)
                .positiveText(R.string.ok)
                .neutralText(R.string.contact_us_title)
                .onNeutral(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        showContactUsDialog(activity, false);
                    }
                })
                .show();
    }

    /**
     * @param callBack receives the clicks on every button of the dialog
     */
    public static void showActionResolutionWarningDialog(final Activity activity, int resolutionImageWarning, MaterialDialog.SingleButtonCallback callBack) {
        // resolutionImageWarning is a string resource id used as the content. onAny sends all
        // three buttons to callBack, which must tell them apart by DialogAction; the neutral one
        // is the never-ask-again choice.
        new MaterialDialog.Builder(activity)
                .title(R.string.dialog_resolution_title)
                .iconRes(R.drawable.all_lowquality)
                .content(resolutionImageWarning)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .contentGravity(GravityEnum.CENTER)
                .neutralText(R.string.dialog_resolution_never_ask_again)
                .onAny(callBack).show();
    }

    public static void showInfoResolutionWarningCropDialog(final Activity activity) {
        new MaterialDialog.Builder(activity)
                .title(R.string.dialog_resolution_title)
                .iconRes(R.drawable.all_lowquality)
                .content(R.string.dialog_resolution_in_crop_content)
                .positiveText(R.string.ok).show();
    }

    /**
     * Delegates entirely to Flavor, passing origin through unchanged.
     */
    public static void showInviteFriendsDialog(final Activity activity, int origin) {
        Flavor.showInviteFriendsDialog(activity, origin);
    }

    /**
     * The Onboarding dialog
     */
    public static void showOnBoardingTutorialDialog(final Activity activity) {
        new MaterialDialog.Builder(activity)
                .customView(R.layout.view_dialog_onboarding, true)
                .positiveText(R.string.on_boarding_dialog_start)
                .show();
    }

    /**
     * The Shipping Onboarding dialog
     */
    public static void showShippingOnBoardingTutorialDialog(final Activity activity) {
        new MaterialDialog.Builder(activity)
                .customView(R.layout.view_dialog_shippingonboarding, true)
                .positiveText(R.string.on_boarding_dialog_start)
                .show();
    }

    public static void showContactUsDialog(final Activity activity, final boolean isFeedbackDialog) {

        //stop appsee in the help dialog
        Appsee.stopAndUpload();

        // Inflated with no parent because MaterialDialog adds the view to its own layout through
        // customView.
        View messageDialogView = View.inflate(activity, R.layout.view_helpdialog_message, null);
        new MaterialDialog.Builder(activity).title(R.string.contact_us_title).customView(messageDialogView, true).positiveText(R.string.submit_title).negativeText(R.string.cancel)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                        // The checks run in order and stop at the first failure. A blank email
                        // shows the missing-email toast, and an email that fails
                        // ToolString.isValidEmail shows the invalid-email toast. Otherwise the
                        // message length is checked.
                        EditText emailEditText = (EditText) materialDialog.getCustomView().findViewById(R.id.email);
                        if (ToolString.isBlank(emailEditText.getText())) {
                            ToastManager.toast(R.string.contact_info_screen_email_missing_error_message);
                        } else if (!ToolString.isValidEmail(emailEditText.getText().toString())) {
                            ToastManager.toast(R.string.contact_info_screen_invalid_email_error_message);
                        } else {
                            EditText editText = (EditText) materialDialog.getCustomView().findViewById(R.id.edit_text);
                            // The length check applies only outside feedback mode. Example: " hi "
                            // trims to 2 characters, which is below 10, so it is rejected. In
                            // feedback mode even an empty message is accepted.
                            if (editText.getText().toString().trim().length() < 10 && !isFeedbackDialog) {
                                ToastManager.toast(R.string.help_dialog_missing_message);
                            } else {
                                // Passes the raw, untrimmed email and message text. All sending
                                // work happens on a background thread, so the dialog closes right
                                // away.
                                submitMessage(activity, emailEditText.getText().toString(), editText.getText().toString(), isFeedbackDialog);
                                // ANALYTICS START
                                Analytics.trackButtonTapped("SendContactUs");
                                // ANALYTICS END
                                materialDialog.dismiss();
                            }
                        }
                    }
                }).show();

        // Runs after show() returns and captures the activity's own window, storing it in bitmaps.
        // submitMessage reads it only when the user later submits.
        getScreenShot(activity);
        // ANALYTICS START
        Analytics.trackDialogShown("ContactUs");
        // ANALYTICS END
    }

    private static void submitMessage(final Activity activity, final String email, final String message, final boolean isFeedbackDialog) {

        BackgroundExecutor.execute(new Runnable() {

            @SneakyThrows
            @Override
            public void run() {
                ToastManager.toast(R.string.help_dialog_sending_toast);

                // A LinkedHashMap keeps the keys in insertion order, so they reach the help call
                // in the order written below.
                Map<String, String> helpParams = new LinkedHashMap<String, String>();
                helpParams.put("message", message);
                helpParams.put("requested email", email);
                //get screenshots  / other screenshot by adding their keys to the list
                for (String screenshotKey : bitmaps.keySet()) {
                    Bitmap bitmap = bitmaps.get(screenshotKey);
                    // Null entries are skipped and add no key to the request.
                    if (bitmap != null) {

                        File file = null;
                        String result = null;
                        FileOutputStream out = null;
                        try {
                            // The temp file lives in the cache dir and is deleted in the finally
                            // block, whether the upload succeeds or not.
                            file = File.createTempFile("screenshot", ".jpg", activity.getCacheDir());
                            out = new FileOutputStream(file);
                            int width = bitmap.getWidth();
                            int height = bitmap.getHeight();
                            int longSide = Math.max(width, height);

                            // reduce the size of the image
                            if (longSide > 720) {
                                int scaledWidth;
                                int scaledHeight;
                                if (width == longSide) {
                                    scaledHeight = height * 720 / width;
                                    scaledWidth = 720;
                                } else {
                                    scaledWidth = width * 720 / height;
                                    scaledHeight = 720;
                                }
                                bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
                            }
                            // JPEG quality 90. The log line that follows reports the resulting
                            // file size.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                            LOG.debug("uploading " + ToolString.formatFileSize(file.length()) + " : " + file.getAbsolutePath());
                            //upload and get gae output
                            result = UploadGaeService.uploadImage(file);
                            LOG.debug("uploaded " + ToolString.formatFileSize(file.length()) + " file, " + file.getAbsolutePath() + " => " + result);
                        } catch (Exception e) {
                            LOG.error(ToolException.stack2string(e));
                        } finally {
                            IOUtils.closeQuietly(out);
                            if (file != null) {
                                file.delete();
                            }
                        }
                        // Only a non-blank upload result is added, under the screenshot's key. A
                        // failed or empty upload leaves that key out of the request.
                        if (ToolString.isNotBlank(result)) {
                            helpParams.put(screenshotKey, result);
                        }
                    }
                }

                //get informations necessary for order problem support
                try {
                    // Order details are added only when the dialog was opened from
                    // OrderDetailActivity.
                    if (activity instanceof OrderDetailActivity) {
                        OrderDetailActivity orderDetailActivity = (OrderDetailActivity) activity;
                        PrintOrderMulti printOrderMulti = orderDetailActivity.getPrintOrderMulti();
                        helpParams.put("order id", "" + printOrderMulti.getId());
                        helpParams.put("order status", "" + printOrderMulti.getStatus());

                        int uploaded = 0;
                        for (PrintItem printItem : printOrderMulti.getPrintItems()) {
                            if (printItem.getUrl() != null) {
                                uploaded++;
                            }
                        }
                        List<PrintItem> failedPrintItems = printOrderMulti.getFailedPrintItems();
                        int failedPrintItemsCount = failedPrintItems == null ? 0 : failedPrintItems.size();
                        // Example: 10 items of which 7 have a URL, with 2 failed items, gives
                        // "7/10, 2 failed upload". A null failed list counts as 0.
                        helpParams.put("upload status", uploaded + "/" + printOrderMulti.getPrintItems().size()
                                + ", " + failedPrintItemsCount + " failed upload");
                    }

                    PrintOrderMulti printOrderMulti = Cart.getPrintOrderMulti();
                    if (printOrderMulti != null && printOrderMulti.getRequestedCoupon() != null) {
                        helpParams.put("cart requested coupon", "" + printOrderMulti.getRequestedCoupon());
                    }
                    // Joining with "" turns a null value into the text "null" rather than failing.
                    helpParams.put("user", "" + Users.getUser());
                    helpParams.put("app version", "" + Config.FULL_VERSION_NAME);
                    helpParams.put("device id", "" + DeviceManager.getDeviceId());
                    helpParams.put("device", "" + DeviceManager.createAndroidDevice());
                    helpParams.put("isfeedbackdialog", "" + isFeedbackDialog);

                    Context appContext = Quarera.getAppContext();
                    // firstInstallTime is epoch milliseconds, and Date's toString formats it in
                    // the device's default time zone.
                    Date dateInstall = new Date(appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).firstInstallTime);
                    helpParams.put("date install", "" + dateInstall);

                    // The build date is read as the modification time of the classes.dex entry
                    // inside the installed APK file. If that entry is missing, getEntry returns
                    // null and the exception it causes is caught below, which leaves date build
                    // out.
                    ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(), 0);
                    ZipFile zf = new ZipFile(ai.sourceDir);
                    ZipEntry ze = zf.getEntry("classes.dex");
                    long time = ze.getTime();
                    zf.close();

                    Date dateBuild = new Date(time);
                    helpParams.put("date build", "" + dateBuild);
                } catch (Throwable e) {
                    LOG.error(ToolException.stack2string(e));
                }

                try {
                    // Flushing first lets the tail include the most recent log output. The tail is
                    // taken with a limit of 300, as Utils.tail defines it.
                    Quarera.flushLogs();

                    File log = new File(Quarera.getLogFilePath());
                    helpParams.put("logs", Utils.tail(log, 300));
                } catch (Throwable e) {
                    LOG.error(ToolException.stack2string(e));
                }

                // Sends whatever was collected, even when every earlier stage failed. In that case
                // the map holds at least the message and the requested email.
                RPC.getRpcService().help(helpParams);
            }
        });
    }

    /**
     * Any failure, such as getDrawingCache returning null, is logged. The put is then never
     * reached, so bitmaps keeps whatever screenshot it held before.
     */
    private static void getScreenShot(Activity activity) {
        try {
            Bitmap bitmap;
            View v = activity.getWindow().getDecorView();

            v.setDrawingCacheEnabled(true);
            // The white background fills transparent areas of the cached image, because the later
            // JPEG encoding has no alpha.
            v.setDrawingCacheBackgroundColor(Color.WHITE);

            //create a bitmap from the current activity
            bitmap = Bitmap.createBitmap(v.getDrawingCache());
            //set in the bitmaps list
            bitmaps.put("screenshotScreen", bitmap);
            // The drawing cache is turned back off only after the bitmap has been created and
            // stored.
            v.setDrawingCacheEnabled(false);
        } catch (Throwable e) {
            LOG.error(ToolException.stack2string(e));
        }
    }

    /**
     * The dialog can't be cancelled, so it closes only through the edit or skip button. onAny
     * sends both to callBack, which tells them apart by DialogAction.
     */
    public static void showEmptyCardText(Activity activity, MaterialDialog.SingleButtonCallback callBack) {
        new MaterialDialog.Builder(activity)
                .cancelable(false)
                .positiveText(R.string.edit_text)
                .negativeText(R.string.skip)
                .content(R.string.dialog_text_empty_content)
                .title(R.string.dialog_text_empty_title).onAny(callBack).show();
    }

    /**
     * Only a positive button is set and the dialog can't be cancelled, so the callback always
     * receives POSITIVE.
     */
    public static void showEmptyCardImage(Activity activity, MaterialDialog.SingleButtonCallback callBack) {
        new MaterialDialog.Builder(activity)
                .cancelable(false)
                .positiveText(R.string.edit_image)
                .content(R.string.dialog_image_empty_content)
                .title(R.string.dialog_text_empty_title).onAny(callBack).show();
    }

    public static void showPreferenceCoupon(Activity activity) {
        new MaterialDialog.Builder(activity)
                .title(R.string.dialog_preference_coupon_title)
                .content(R.string.dialog_preference_coupon_content)
                .positiveText(R.string.dialog_preference_coupon_positive).show();
    }

    public static void showPreferenceOhNo(Activity activity) {
        new MaterialDialog.Builder(activity)
                .content(R.string.dialog_preference_ohno_content)
                .positiveText(R.string.dialog_preference_ohno_positive)
                .show();
    }

    /**
     * messageResourceId is a string resource for the content. The analytics label carries the
     * activity's local class name to tell screens apart.
     */
    public static void showOnBoardingScreenDialog(Activity activity, int messageResourceId) {

        new MaterialDialog.Builder(activity)
                .title(R.string.dialog_onboarding_screenbased_title)
                .content(messageResourceId)
                .positiveText(R.string.dialog_positive_got_it)
                .show();

        // ANALYTICS START
        Analytics.trackDialogShown("OnBoardingScreen_" + activity.getLocalClassName());
        // ANALYTICS END
    }

    /**
     * Returns null for a null drawable. Otherwise each side is 200 scaled through SizeManager. The
     * bitmap is RGB_565, which has no alpha, and it is erased to white before the drawable is
     * drawn at its current bounds.
     */
    private static Bitmap createBitmap(LayerDrawable layerDrawable) {
        Bitmap fitBitmap = null;
        if (layerDrawable != null) {
            int maxSize = 200;
            int width = maxSize;
            int height = maxSize;

            int scaledSize = SizeManager.getScaledSize(width);
            int scaledwidth = scaledSize;
            int scaledHeight = SizeManager.getScaledSize(height);

            fitBitmap = Bitmap.createBitmap(scaledwidth, scaledHeight, Bitmap.Config.RGB_565);
            fitBitmap.eraseColor(Color.WHITE);

            Canvas tempCanvas = new Canvas(fitBitmap);
            layerDrawable.draw(tempCanvas);
        }
        return fitBitmap;
    }

    /**
     * The price is formatted in the configured country's currency and appears in both the title
     * and the content. Got it opens the cart screen through the AndroidAnnotations-generated
     * CartActivity_ intent builder.
     */
    public static void showMinimumAmountWarning(final Activity activity, double minimumOrderPrice) {
        COUNTRY country = Config.getCountry();
        String minimumOrderPriceStr = ToolString.getCurrencyPrice(country, minimumOrderPrice);
        String title = activity.getString(R.string.dialog_minimum_amount_title, minimumOrderPriceStr);
        String content = activity.getString(R.string.dialog_minimum_amount_warning_content, minimumOrderPriceStr);

        new MaterialDialog.Builder(activity)
                .title(title)
                .iconRes(R.drawable.minimumamountdialog_warning)
                .content(content)
                .positiveText(R.string.dialog_positive_got_it)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        CartActivity_.intent(activity).start();
                    }
                })
                .show();
    }


    /**
     * Uses the same title as the warning variant but different content. It has no button action,
     * so it only informs the user.
     */
    public static void showMinimumAmountBlocking(final Activity activity, double minimumOrderPrice) {
        COUNTRY country = Config.getCountry();
        String minimumOrderPriceStr = ToolString.getCurrencyPrice(country, minimumOrderPrice);
        String title = activity.getString(R.string.dialog_minimum_amount_title, minimumOrderPriceStr);
        String content = activity.getString(R.string.dialog_minimum_amount_blocking_content, minimumOrderPriceStr);

        new MaterialDialog.Builder(activity)
                .title(title)
                .iconRes(R.drawable.all_alert)
                .content(content)
                .positiveText(R.string.dialog_positive_got_it)
                .show();
    }

    /**
     * The caller's listener runs only on Delete; Cancel just closes the dialog.
     */
    public static void showDeleteOrderConfirmation(Activity activity, MaterialDialog.SingleButtonCallback listener) {
        new MaterialDialog.Builder(activity).title("Delete current order")
                .iconRes(R.drawable.all_alert)
                .content("You're about to delete your current order. You collage will be lost.")
                .positiveText("Delete")
                .negativeText("Cancel")
                .onPositive(listener)
                .show();
    }

    /**
     * The listener runs only on Ok.
     */
    public static void showCollagePhotosMissing(Activity activity, MaterialDialog.SingleButtonCallback listener) {
        new MaterialDialog.Builder(activity).title("Fill in the blanks")
                .content("There's still room available, add some of your amazing photos before printing your collage.")
                .positiveText("Ok")
                .onPositive(listener)
                .show();
    }

    /**
     * The caller builds and owns the RadioGroup, and it is wrapped in a scroll view. onAny sends
     * OK and Cancel to callback, which reads the selection from the group.
     */
    public static void showCountryDialog(final Activity activity, RadioGroup radioGroup, MaterialDialog.SingleButtonCallback callback) {
        new MaterialDialog.Builder(activity).customView(radioGroup, true)
                .onAny(callback)
                .positiveText(R.string.ok)
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * onAny sends both Yes and No to callback, which must check DialogAction.
     */
    public static void showWantToEditStoreDialog(final Activity activity, MaterialDialog.SingleButtonCallback callback) {
        new MaterialDialog.Builder(activity).content("Do you want to change the selected store?")
                .onAny(callback)
                .positiveText("Yes")
                .negativeText("No")
                .show();
    }

    /**
     * The EditText is created here and not returned, so callback must fetch it through
     * dialog.getCustomView() to read the code. Its input type sets only the no-suggestions flag.
     */
    public static void showApplyCouponDialog(final Activity activity, MaterialDialog.SingleButtonCallback callback) {

        EditText couponInput = new EditText(activity);
        couponInput.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        new MaterialDialog.Builder(activity).title("Apply coupon")
                .customView(couponInput, true)
                .onAny(callback)
                .positiveText("Apply")
                .negativeText("Cancel")
                .show();
    }

    /**
     * discountPercent goes straight into the title; for example 20 gives "Sweeeet! 20% off!".
     */
    public static void showCouponValidDialog(Activity activity, int discountPercent) {
        new MaterialDialog.Builder(activity).title("Sweeeet! " + discountPercent + "% off!")
                .content("Go to checkout to see your discounted total.")
                .positiveText("OK")
                .show();
    }

    /**
     * Retry and Cancel both reach callback through onAny, so the caller decides whether to show
     * the coupon entry dialog again.
     */
    public static void showCouponInvalidDialog(final Activity activity, MaterialDialog.SingleButtonCallback callback) {
        new MaterialDialog.Builder(activity).title("Oh no!")
                .content("The code is invalid. Please try again.")
                .onAny(callback)
                .positiveText("Retry")
                .negativeText("Cancel")
                .show();
    }

    /**
     * A null reason falls back to generic text that points to the Help menu; any non-null reason
     * is shown as given.
     */
    public static void showFinalCouponInvalidDialog(Activity activity, String reason) {
        new MaterialDialog.Builder(activity).title("Invalid coupon")
                .content(reason == null ? "You can contact us by using the Help button in the menu if you need more infos." : reason)
                .positiveText(R.string.ok)
                .show();
    }

    /**
     * Returns the shown dialog so the caller can dismiss it. The +1 button is initialized with
     * GOOGLE_PLUS_ONE_REQUEST_CODE, so its activity result comes back to the caller's
     * onActivityResult under that code.
     */
    public static MaterialDialog showGooglePlusOneDialog(Activity activity) {
        MaterialDialog materialDialog =
                new MaterialDialog.Builder(activity)
                        .customView(R.layout.view_dialog_googleplusone, false)
                        .show();

        View rootView = materialDialog.getCustomView();

        // Find the +1 button
        final PlusOneButton plusOneButton = (PlusOneButton) rootView.findViewById(R.id.plus_one_standard_button);
        // Set the Url to plus
        final String url = "https://play.google.com/store/apps/details?id=com.quarera.photoprint&referrer=network%3Dgplus";
        plusOneButton.initialize(url, ActivityResultCodes.GOOGLE_PLUS_ONE_REQUEST_CODE);

        return materialDialog;
    }

    /**
     * OK finishes the activity. Contact us opens the contact form in non-feedback mode and
     * dismisses this dialog. Both paths go through the same onAny switch, and the form opens
     * before the dismiss runs.
     */
    public static void showBookErrorCheckoutDialog(final Activity activity) {

        new MaterialDialog.Builder(activity)
                .title("Here's the thing...")
                .content("We're having trouble processing some photos from your order. It's likely that some of" +
                        " them were removed from your phone. We'll take you back to the book screen so you can" +
                        " double check that.")
                .positiveText(R.string.ok)
                .neutralText("Contact us")
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        switch (which) {
                            case POSITIVE:
                                activity.finish();
                                break;
                            case NEUTRAL:
                                showContactUsDialog(activity, false);
                                dialog.dismiss();
                                break;
                        }
                    }
                })
                .show();
    }

    public static void showBookErrorNotificationDialog(final Activity activity) {

        new MaterialDialog.Builder(activity)
                .title("Here's the thing...")
                .content("We're having trouble processing some photos from your order. It's likely that some of" +
                        " them were removed from your phone. Please double check the content of your book and" +
                        " order again.")
                .positiveText(R.string.ok)
                .show();
    }

    /**
     * Stay only dismisses the dialog, while leave finishes the activity. onAny routes both through
     * the switch.
     */
    public static void showPreviewSizesQuantityDialog(final Activity activity) {
        new MaterialDialog.Builder(
                activity)
                .title("Wait!")
                .content("You need to add quantity down below to put this print in your cart.")
                .positiveText("stay")
                .neutralText("leave")
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        switch (which) {
                            case POSITIVE:
                                dialog.dismiss();
                                break;
                            case NEUTRAL:
                                activity.finish();
                                break;
                        }

                    }
                })
                .show();
    }

    /**
     * The dialog is built by RatingDialogManager from the order. The Show event is tracked just
     * before the dialog appears.
     */
    public static void showRatingDiaglog(final Activity activity, PrintOrderMulti printOrderMulti) {
        MaterialDialog materialDialog = RatingDialogManager.createRatingDialog(activity, printOrderMulti);

        Analytics.trackOrderRatingDialogUsage("Show");
        materialDialog.show();
    }

    /**
     * The only button is positive, and the switch just dismisses the dialog.
     */
    public static void showWelcomeBackDialog(final Activity activity) {
        new MaterialDialog.Builder(
                activity)
                .title("Look, a new design!")
                .content("Changes are scary, we know. \n" +
                        "But this new version is wayyyy better. \n" +
                        "Browsing your photos is now a lot more fun with our new gallery layout!")
                .positiveText("Let's go")
                .onAny(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        switch (which) {
                            case POSITIVE:
                                dialog.dismiss();
                                break;
                        }

                    }
                })
                .show();
    }

    /**
     * build() followed by a separate show() behaves like show() on the builder. The callback runs
     * only on Delete.
     */
    public static void showDeletePictureFromDeviceDialog(Activity activity, MaterialDialog.SingleButtonCallback callback) {
        MaterialDialog dialog = new MaterialDialog.Builder(activity).title("Delete")
                .content("Are you sure you want to delete this file from your device?")
                .positiveText("Delete")
                .negativeText("Cancel")
                .onPositive(callback)
                .build();

        dialog.show();
    }

    /**
     * The callback runs only on Discard; Cancel just closes the dialog, and nothing is saved here.
     */
    public static void showEditPicturesExitDialog(Activity activity, MaterialDialog.SingleButtonCallback callback) {
        MaterialDialog dialog = new MaterialDialog.Builder(activity)
                .title("Discard changes?")
                .content("Your changes are not saved")
                .positiveText("Discard")
                .negativeText("Cancel")
                .onPositive(callback)
                .build();

        dialog.show();
    }
}
