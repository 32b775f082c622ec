/*
 * Builds and posts the app's system notifications: order status reminders, a photo book posting
 * error, and picture notifications with a downloaded thumbnail in custom RemoteViews. Each entry
 * point fills an AndroidNotification. Depending on the entry point, it then checks whether the
 * type is enabled, a time throttle, priority against the notification already on screen, and
 * whether the intent URI can be opened. It sets up a NotificationCompat builder through
 * initNotificationBuilder, attaches a PendingIntent and posts through showNotification. Every
 * notification is posted under the hash code of its type name, so a new notification of a type
 * replaces the earlier one. The SharedPreferences keys currentlyDisplayedNotification,
 * lastNotification and lastNotification_<type> carry state between calls.
 */
package com.quarera.android.tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Point;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.crashlytics.android.Crashlytics;
import com.quarera.android.Flavor;
import com.quarera.android.Quarera;
import com.quarera.android.widget.BitmapDrawable;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.AndroidNotification;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.enums.NOTIFICATION;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuareraNotificationManager {

    private static final Logger LOG = LoggerFactory.getLogger(QuareraNotificationManager.class);

    /**
     * Extra keys put on the main activity intents that notifications open.
     */
    public static final String INTENT_KEY_NOTIFICATION = "notification";
    public static final String INTENT_KEY_SCREEN_ID = "screen_id";

    /**
     * Create a not paid notification
     */
    public static void createOrderNotPaidNotification(String printOrderId, int nbDaysOrderNotPaid, int nbOfPrints) {

        String title = "Order status update";
        String description = "";
        // The key is made unique per call with the current time, for example
        // order_not_paid_1700000000000.
        String notificationKey = NOTIFICATION.order_not_paid + "_" + System.currentTimeMillis();

        switch (nbDaysOrderNotPaid) {

            case 1:
                if (nbOfPrints > 1) {
                    title = "Your " + nbOfPrints + " prints are still warm";
                    description = "Go get them now!";
                } else {
                    title = "Your print is still warm";
                    description = "Go get it now!";
                }
                break;

            case 2:
                title = "The ink is REALLY dry now";
                description = "You get the picture (get it?)";
                break;

            case 3:
                title = "With great prints comes great...";
                description = "..responsabilities. Save 'em from Walgreens";
                break;

            case 4:
            case 5:
                title = (7 - nbDaysOrderNotPaid) + " days left to get your prints";
                description = "Go get them now!";
                break;

            case 6:
                if (nbOfPrints > 1) {
                    title = "The day has finally come to get 'em";
                    description = "Remember ordering " + nbOfPrints + " cool pics?";
                } else {
                    title = "The day has come to get it";
                    description = "Remember ordering a cool pic?";
                }
                break;

            case 7:
                title = "Last day to get your prints";
                description = "Save them!";
                break;

            case 8:
                title = "You didn't collect prints";
                description = "Let us know what happened!";
                break;
        }

        Log.d("debugNotPaid", "title : " + title + "   des : " + description);

        AndroidNotification notification = new AndroidNotification(
                notificationKey,
                DeviceManager.getDeviceId(),
                NOTIFICATION.order_not_paid,
                "",
                title,
                description);

        // The day count is passed on as nbRelaunch, so it goes into the content intent's day_index
        // extra and into the analytics suffix.
        newOrderStatusNotificationDisplay(notification, printOrderId, nbDaysOrderNotPaid);
    }

    /**
     * Create a notification to tell the user the photobook
     * cannot be uploaded
     */
    public static void createErrorPostingBookNotification() {

        String notificationKey = NOTIFICATION.book_error_posting + "_" + System.currentTimeMillis();

        AndroidNotification notification = new AndroidNotification(notificationKey,
                DeviceManager.getDeviceId(),
                NOTIFICATION.book_error_posting,
                "",
                "Error posting your photo book",
                "Let's fix this!");

        NotificationManager notificationManager = (NotificationManager) Quarera.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = initNotificationBuilder(notification);

        builder.setContentIntent(buildOpenMainScreenIntent(notification.getType()));

        showNotification(notification, notificationManager, builder.build(), "book_error");
    }

    public static void createStatusOrderNotification(NOTIFICATION type, final String printOrderId) {
        // Uses -1 as the day count; the four-argument version does not read that value.
        createStatusOrderNotification(type, printOrderId, null, -1);
    }

    public static void createStatusOrderNotification(NOTIFICATION type, final String printOrderId, String title,
                                                     int nbDaysOrderNotPaid) {

        // The heading always starts as "Order status update", and only order_paid and
        // order_not_paid replace it. Other types change only the description.
        title = "Order status update";
        String description = "";
        String notificationKey = type + "_" + System.currentTimeMillis();

        if (type == NOTIFICATION.order_ready) {
            description = "Your order is ready!";
        } else if (type == NOTIFICATION.order_late) {
            description = "Your order is a bit late, we'll notify you as soon as it's ready!";
        } else if (type == NOTIFICATION.order_canceled) {
            description = "Your order has been canceled";
        } else if (type == NOTIFICATION.order_paid) {
            title = "Yay! You collected your prints!";
            description = "How was your experience?";
        } else if (type == NOTIFICATION.order_not_paid) {
            title = "Your prints still await for you";
            description = "Go get them now!";
        }

        AndroidNotification notification = new AndroidNotification(
                notificationKey,
                DeviceManager.getDeviceId(),
                type,
                "",
                title,
                description);

        // Goes through the two-argument display, so nbRelaunch is 0 and the analytics suffix has
        // no day count.
        newOrderStatusNotificationDisplay(notification, printOrderId);
    }

    /**
     * Shared setup for all notifications: small icon, accent color, ticker, title and text.
     * Callers add the content intent or custom views afterwards.
     */
    private static NotificationCompat.Builder initNotificationBuilder(AndroidNotification notification) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(Quarera.getAppContext());

        builder.setSmallIcon(R.drawable.notification_pictarinephoto);

        builder.setColor(ContextCompat.getColor(Quarera.getAppContext(), R.color.notification_icon_background));

        builder.setTicker(buildTicker(notification, notification.getTitle()));

        builder.setContentTitle(notification.getTitle());

        builder.setContentText(notification.getDescription());

        return builder;
    }

    public static boolean newOrderStatusNotificationDisplay(AndroidNotification notification, String printOrderId) {
        return newOrderStatusNotificationDisplay(notification, printOrderId, 0);
    }

    /**
     * Returns true only when the notification was posted. It returns false when the type is
     * disabled, when a strictly higher-priority notification is already shown, or when anything
     * throws, because every Throwable is caught and logged. order_late gets expanded text but no
     * content intent.
     */
    public static boolean newOrderStatusNotificationDisplay(AndroidNotification notification, String printOrderId, int nbRelaunch) {
        try {
            NOTIFICATION type = notification.getType();

            if (SharedPreferencesManager.isNotificationEnabled(type)) {
                NotificationManager notificationManager = (NotificationManager) Quarera.getAppContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                if (isCurrentNotificationMoreImportant(notification, notificationManager))
                    return false;

                NotificationCompat.Builder builder = initNotificationBuilder(notification);

                if (type == NOTIFICATION.order_late) {
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(notification.getDescription()));
                } else if (type == NOTIFICATION.order_paid) {
                    builder.setContentIntent(buildOpenMainScreenIntent(type));
                } else if (type == NOTIFICATION.order_not_paid) {
                    builder.setContentIntent(buildOpenOrderHistoryIntent(type, printOrderId, nbRelaunch));
                } else {
                    builder.setContentIntent(buildOpenOrderHistoryIntent(type, printOrderId));
                }

                // For example, nbRelaunch 3 and order abc give "3/abc", and nbRelaunch 0 gives
                // "/abc". Analytics then records order_not_paid_3/abc or order_ready_/abc.
                String suffix = nbRelaunch > 0 ? nbRelaunch + "/" + printOrderId : "/" + printOrderId;
                showNotification(notification, notificationManager, builder.build(), suffix);
                // Only the current type is stored here, not its lastNotification_ timestamp.
                // isCurrentNotificationMoreImportant ignores a current type that has no timestamp.
                SharedPreferencesManager.setStringProperty("currentlyDisplayedNotification", type.toString());
                return true;
            }

        } catch (Throwable t) {
            LOG.error(ToolException.stack2string(t));
        }

        return false;
    }

    private static void showNotification(AndroidNotification notification, NotificationManager notificationManager, Notification abstractNotification) {
        showNotification(notification, notificationManager, abstractNotification, "");
    }

    /**
     * The ID is the hash code of the type name, so posting a type replaces whatever of that type
     * is on screen. Later code cancels by the same ID. Analytics is flushed after every post.
     */
    private static void showNotification(AndroidNotification notification, NotificationManager notificationManager, Notification abstractNotification, String suffix) {
        // dismiss the notification once the user taps it
        abstractNotification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(notification.getType().name().hashCode(), abstractNotification);

        if (!suffix.isEmpty())
            Analytics.trackNotifShown(notification.getType().name() + "_" + suffix);
        else
            Analytics.trackNotifShown(notification.getType().name());

        Analytics.flush();
    }

    /**
     * Uses the builder supplied by the caller and posts without the enabled, throttle or priority
     * checks. The shown time is not persisted either. Any failure is logged and gives false.
     */
    public static boolean cartRecoveryPicturesNotificationDisplay(AndroidNotification notification, NotificationCompat.Builder builder, String imageUrl) {

        try {

            Point screenSize = SizeManager.getScreenSize();
            // The thumbnail is requested as a square of the shorter screen side, for example 1080
            // on a 1080x1920 screen.
            int size = Math.min(screenSize.x, screenSize.y);

            BitmapDrawable bitmapDrawable = getBitmapDrawableBlocking(size, imageUrl);

            RemoteViews remoteViews = buildRemoteViews(notification.getTitle(), bitmapDrawable);
            builder.setContent(remoteViews);

            Notification notif = builder.build();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                // The expanded view is set only on Jelly Bean and later; older versions get just
                // the collapsed custom view.
                notif.bigContentView = buildBigRemoteViews(notification.getTitle(), notification.getDescription(), bitmapDrawable);
            }

            // The collapsed view is set again on the built Notification and not only on the
            // builder.
            notif.contentView = remoteViews;

            NotificationManager notificationManager = (NotificationManager) Quarera.getAppContext()
                    .getSystemService(Context.NOTIFICATION_SERVICE);

            showNotification(notification, notificationManager, notif);

            return true;

        } catch (Throwable t) {
            LOG.error(ToolException.stack2string(t));
        }

        return false;
    }

    /**
     * Posts a picture notification. A tap and a swipe-away are both delivered as broadcasts
     * carrying the intent URI. It returns false when the type is disabled, when
     * shouldCancelNotification refuses, when a date range finds no device photo, or when anything
     * throws; failures are also reported to Crashlytics.
     */
    public static boolean newPicturesNotificationDisplay(AndroidNotification notification) {

        try {
            if (SharedPreferencesManager.isNotificationEnabled(notification.getType())) {

                NotificationManager notificationManager = (NotificationManager) Quarera.getAppContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);

                String intentUri = notification.getIntentUri();

                if (shouldCancelNotification(notification, notificationManager, intentUri))
                    return false;

                NotificationCompat.Builder builder = initNotificationBuilder(notification);

                builder.setContentIntent(buildNotificationClickIntent(notification, intentUri));

                builder.setDeleteIntent(buildNotificationDeleteIntent(notification, intentUri));

                String imageUrl = notification.getLargeImageUrl();

                Point screenSize = SizeManager.getScreenSize();
                int size = Math.min(screenSize.x, screenSize.y);

                Date minDate = notification.getDevicePhotosLowerDate();
                Date maxDate = notification.getDevicePhotosUpperDate();

                // A date range on the notification overrides the large image URL with the first
                // device photo in that range. With only one bound set, the other is passed as
                // null.
                if (minDate != null || maxDate != null) {

                    List<Photo> photos = MediaManager.getDevicePhotos(minDate, maxDate);

                    if (photos == null || photos.isEmpty()) {
                        LOG.warn("no device photos found between " + minDate + " and " + maxDate);
                        return false;
                    }

                    Photo photo = photos.get(0);
                    imageUrl = photo.getDirectUrl(size, size);
                }

                BitmapDrawable bitmapDrawable = getBitmapDrawableBlocking(size, imageUrl);

                Notification notif;

                // Custom views are used only when the thumbnail loaded and the OS is Jelly Bean or
                // later. Otherwise the notification keeps the standard title and text.
                if (bitmapDrawable != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    RemoteViews remoteViews = buildRemoteViews(notification.getTitle(), bitmapDrawable);
                    builder.setContent(remoteViews);

                    notif = builder.build();

                    notif.contentView = remoteViews;
                    notif.bigContentView = buildBigRemoteViews(notification.getTitle(), notification.getDescription(), bitmapDrawable);
                } else {
                    notif = builder.build();
                }

                showNotification(notification, notificationManager, notif);

                // Saving the time after posting feeds the throttle in shouldCancelNotification and
                // the priority check in isCurrentNotificationMoreImportant.
                persistNotificationLocally(notification);

                return true;
            }

        } catch (Throwable t) {
            LOG.error(ToolException.stack2string(t));
            Crashlytics.logException(t);
        }
        return false;
    }

    /**
     * Returns true to block the notification. The checks run in order: throttle, then priority,
     * then whether the intent URI can be opened. The priority check may already have cancelled the
     * current notification before the URI check refuses.
     */
    private static boolean shouldCancelNotification(AndroidNotification notification, NotificationManager notificationManager, String intentUri) {

        if (notification.getType().getDefaultFrequencySec() > 0) {
            long lastNotification = SharedPreferencesManager.getLongProperty("lastNotification");

            // The last-shown time is shared by all types, but the window comes from the new type.
            // A frequency of 3600 s gives 3,600,000 ms, so a notification shown 600,000 ms ago
            // blocks it.
            if (lastNotification > 0 && (System.currentTimeMillis() - lastNotification < notification.getType().getDefaultFrequencySec() * 1000L)) {
                LOG.info("notification displayed to recently for " + notification.getType());
                return true;
            }
        }

        if (isCurrentNotificationMoreImportant(notification, notificationManager)) {
            return true;
        }

        boolean intentUriOk = false;

        try {
            // A parse failure or null URI throws into the catch and leaves intentUriOk false, so
            // the notification is blocked. At least one activity must resolve the intent.
            Intent intent = Intent.parseUri(intentUri, Intent.URI_INTENT_SCHEME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PackageManager packageManager = Utils.context.getPackageManager();
            List<ResolveInfo> activities = packageManager.queryIntentActivities(
                    intent,
                    0
            );

            if (activities != null && !activities.isEmpty()) {
                LOG.debug("intentUri openable : " + intentUri);
                intentUriOk = true;
            } else {
                LOG.warn("cannot open : " + intentUri);
                intentUriOk = false;
            }

        } catch (Throwable t) {
            LOG.error(ToolException.stack2string(t));
        }

        if (!intentUriOk) {
            return true;
        }

        return false;
    }

    /**
     * The bitmap is set through RemoteViews' reflective setImageBitmap call on the thumbnail view;
     * with no bitmap, the layout's own image stays.
     */
    private static RemoteViews buildRemoteViews(String title, BitmapDrawable bitmapDrawable) {
        RemoteViews remoteViews = new RemoteViews(Quarera.getAppContext().getPackageName(), R.layout.view_notification);

        remoteViews.setTextViewText(R.id.title, title);

        if (bitmapDrawable != null)
            remoteViews.setBitmap(R.id.thumb_img, "setImageBitmap", bitmapDrawable.getBitmap());

        return remoteViews;
    }

    private static RemoteViews buildBigRemoteViews(String title, String description, BitmapDrawable bitmapDrawable) {
        RemoteViews remoteViews = new RemoteViews(Quarera.getAppContext().getPackageName(), R.layout.view_notification_big);

        if (bitmapDrawable != null)
            remoteViews.setBitmap(R.id.thumb_img, "setImageBitmap", bitmapDrawable.getBitmap());

        remoteViews.setTextViewText(R.id.title, title);

        // A blank description leaves the description view at the visibility set by the layout.
        if (ToolString.isNotBlank(description)) {
            remoteViews.setTextViewText(R.id.description, description);
            remoteViews.setViewVisibility(R.id.description, View.VISIBLE);
        }

        return remoteViews;
    }

    /**
     * The per-type timestamp is what lets isCurrentNotificationMoreImportant treat this type as on
     * screen. The global one drives the throttle.
     */
    private static void persistNotificationLocally(AndroidNotification notification) {
        SharedPreferencesManager.setLongProperty("lastNotification_" + notification.getType(), System.currentTimeMillis());
        SharedPreferencesManager.setLongProperty("lastNotification", System.currentTimeMillis());
        SharedPreferencesManager.setStringProperty("currentlyDisplayedNotification", notification.getType().toString());
    }

    /**
     * Returns null for a blank URL. The URL is first passed through BitmapLoader.getRealUrl, and
     * the bitmap is then requested as a size by size square.
     */
    private static BitmapDrawable getBitmapDrawableBlocking(int size, String imageUrl) {

        BitmapDrawable bitmapDrawable = null;

        if (ToolString.isNotBlank(imageUrl)) {
            String realUrl = BitmapLoader.get().getRealUrl(imageUrl);

            bitmapDrawable = BitmapLoader.get().getBitmapDrawable(realUrl, size, size, true, 0);

            LOG.debug("largeImageUrl : " + imageUrl + ", bitmap : " + bitmapDrawable);
        }

        return bitmapDrawable;
    }

    /**
     * The notification's own ticker wins when it is not blank; otherwise the title is used.
     */
    private static String buildTicker(AndroidNotification notification, String title) {
        if (ToolString.isNotBlank(notification.getTicker())) {
            return notification.getTicker();
        }

        return title;
    }

    private static PendingIntent buildOpenMainScreenIntent(NOTIFICATION notificationType) {

        Intent intent = Flavor.getMainActivityIntent(Quarera.getAppContext());
        intent.putExtra(INTENT_KEY_NOTIFICATION, notificationType.name());

        // Request code 0 with FLAG_UPDATE_CURRENT: a later pending intent that is equal apart from
        // extras replaces the extras of an earlier one, so the newest notification type wins.
        PendingIntent pendingIntent = PendingIntent.getActivity(Quarera.getAppContext(),
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }

    private static PendingIntent buildOnboardingMainScreenIntent(NOTIFICATION notificationType, int idScreen) {

        Intent intent = Flavor.getMainActivityIntent(Quarera.getAppContext());
        intent.putExtra(INTENT_KEY_NOTIFICATION, notificationType.name());
        intent.putExtra(INTENT_KEY_SCREEN_ID, idScreen);

        PendingIntent pendingIntent = PendingIntent.getActivity(Quarera.getAppContext(),
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;

    }

    public static final String INTENT_KEY_PRINT_ORDER_ID = "print_order_id";

    /**
     * The request code is the hash code of the type name, so different types keep separate pending
     * intents. Two orders of the same type share one, and the later order ID replaces the earlier.
     */
    private static PendingIntent buildOpenOrderHistoryIntent(NOTIFICATION notificationType, String printOrderId) {

        Intent intent = Flavor.getMainActivityIntent(Quarera.getAppContext());
        intent.putExtra(INTENT_KEY_NOTIFICATION, notificationType.name());
        intent.putExtra(INTENT_KEY_PRINT_ORDER_ID, printOrderId);

        PendingIntent pendingIntent = PendingIntent.getActivity(Quarera.getAppContext(),
                notificationType.name().hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }

    /**
     * Extra key for the reminder day, filled from nbRelaunch.
     */
    public static final String INTENT_KEY_DAY_INDEX = "day_index";
    private static PendingIntent buildOpenOrderHistoryIntent(NOTIFICATION notificationType, String printOrderId, int dayIndex) {

        Intent intent = Flavor.getMainActivityIntent(Quarera.getAppContext());
        intent.putExtra(INTENT_KEY_NOTIFICATION, notificationType.name());
        intent.putExtra(INTENT_KEY_PRINT_ORDER_ID, printOrderId);
        intent.putExtra(INTENT_KEY_DAY_INDEX, dayIndex);

        PendingIntent pendingIntent = PendingIntent.getActivity(Quarera.getAppContext(),
                notificationType.name().hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }

    /**
     * A broadcast sent when the user swipes the notification away. Its action differs from the
     * click broadcast's, so the two pending intents do not replace each other despite both using
     * request code 0.
     */
    private static PendingIntent buildNotificationDeleteIntent(AndroidNotification notification, final String intentUri) {

        Intent intent = new Intent("com.quarera.intent.NOTIFICATION_DELETE");

        intent.putExtra("androidNotificationIntentUri", intentUri);
        intent.putExtra("androidNotificationId", notification.getId());
        // The type extra carries the notification key, not the enum name.
        intent.putExtra("androidNotificationType", notification.getKey());

        PendingIntent pendingIntent = PendingIntent.getBroadcast(Quarera.getAppContext(),
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }

    /**
     * A broadcast sent on tap. The full message and URL extras are added only when they are not
     * blank.
     */
    private static PendingIntent buildNotificationClickIntent(AndroidNotification notification, final String intentUri) {

        Intent intent = new Intent("com.quarera.intent.NOTIFICATION_CLICK");

        intent.putExtra("androidNotificationIntentUri", intentUri);
        intent.putExtra("androidNotificationId", notification.getId());
        intent.putExtra("androidNotificationType", notification.getKey());
        intent.putExtra(INTENT_KEY_NOTIFICATION, notification.getType().name());

        if (ToolString.isNotBlank(notification.getFullMessage()))
            intent.putExtra("androidNotificationFullMessage", notification.getFullMessage());

        if (ToolString.isNotBlank(notification.getUrlMessage()))
            intent.putExtra("androidNotificationUrlMessage", notification.getUrlMessage());

        PendingIntent pendingIntent = PendingIntent.getBroadcast(Quarera.getAppContext(),
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return pendingIntent;
    }

    private static boolean isCurrentNotificationMoreImportant(AndroidNotification notification, NotificationManager notificationManager) {
        NOTIFICATION currentNotification = null;

        try {
            // The current type counts only when its lastNotification_ timestamp is positive. An
            // unknown enum name makes valueOf throw, which is swallowed and treated as nothing
            // shown.
            String currentNotificationString = SharedPreferencesManager.getStringProperty("currentlyDisplayedNotification");

            if (currentNotificationString != null && SharedPreferencesManager.getLongProperty("lastNotification_" + currentNotificationString) > 0)
                currentNotification = NOTIFICATION.valueOf(currentNotificationString);
        } catch (Throwable t) {
            // NO-OP
        }

        if (currentNotification != null) {
            // Only a strictly higher priority blocks. On equal or lower priority the current one
            // (shown under its type's id) is removed, before the caller has finished deciding
            // whether to show the new notification.
            if (currentNotification.getPriority() > notification.getType().getPriority()) {
                LOG.warn("Not displaying " + notification.getType() + " : " + currentNotification + " already displayed");
                return true;
            } else {
                LOG.warn("Clearing " + currentNotification + " to display " + notification.getType());
                notificationManager.cancel(currentNotification.name().hashCode());
            }
        }

        return false;
    }

    /**
     * Cancels every notification this app has posted. The stored preference keys are left
     * unchanged.
     */
    public static void clear() {
        try {
            LOG.debug("Clearing notifications");
            NotificationManager notificationManager = (NotificationManager) Quarera.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (Throwable t) {
            LOG.error(ToolException.stack2string(t));
        }
    }

    /**
     * Acts only when the stored current type is order_ready, order_late or order_canceled. It then
     * cancels all of the app's notifications, not just that one, and leaves
     * currentlyDisplayedNotification as it was.
     */
    public static void cancelOrderStatusNotification() {
        NOTIFICATION currentNotification = null;

        try {
            String currentNotificationString = SharedPreferencesManager.getStringProperty("currentlyDisplayedNotification");

            if (currentNotificationString != null)
                currentNotification = NOTIFICATION.valueOf(currentNotificationString);
        } catch (Throwable t) {
            // NO-OP
        }

        if (currentNotification != null) {
            if (currentNotification == NOTIFICATION.order_ready || currentNotification == NOTIFICATION.order_late || currentNotification == NOTIFICATION.order_canceled) {
                NotificationManager notificationManager = (NotificationManager) Quarera.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
            }
        }
    }
}
