/*
 * Sends locally queued print orders to the server from a background thread owned by a started
 * service. onCreate starts a loop that stops the service once Orders has nothing left to persist
 * remotely. Otherwise the loop waits for a non-guest user, then for each queued order either
 * submits it through the RPC service or makes sure its photos are queued for upload, saving the
 * queue after changes. Between passes the thread waits on mPauseLock. wake, also triggered by an
 * "upload_processed" EventBus event, cuts that wait short or restarts the service.
 */
package com.quarera.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.quarera.android.Flavor;
import com.quarera.android.Quarera;
import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.Orders;
import com.quarera.android.tools.RPC;
import com.quarera.android.tools.Users;
import com.quarera.common.datamodel.PrintItem;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.enums.ORDER_STATUS;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderService extends Service {

    private static final Logger LOG = LoggerFactory.getLogger(OrderService.class);


    /**
     * Maximum number of submission errors before considering the order failed.
     */
    private static final int MAX_RETRIES = 30;

    @Override
    public IBinder onBind(Intent intent) {
        LOG.debug("intent : " + intent);
        // Returning null means clients cannot bind; the service only runs when started.
        return null;
    }


    @Override
    public void onDestroy() {
        LOG.info("stopping OrderService");
        // Matches the registration in onCreate, so the destroyed instance stops receiving events.
        de.greenrobot.event.EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * Set by onCreate and cleared by the worker thread; wake reads it under mPauseLock. Clearing
     * it ends the loop.
     */
    static boolean running = false;


    @Override
    public void onCreate() {
        LOG.info("starting OrderService");

        super.onCreate();
        running = true;

        de.greenrobot.event.EventBus.getDefault().register(this);

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                while (running) {
                    try {
                        boolean empty;
                        // The emptiness check, the clearing of running and stopSelf all happen
                        // under the lock that wake uses. A concurrent wake therefore either
                        // notifies a live loop or sees running false and starts the service again.
                        synchronized (mPauseLock) {
                            empty = Orders.getOrdersToPersistRemotely().isEmpty();
                            if (empty) {
                                running = false;
                                OrderService.this.stopSelf();
                            }
                        }
                        if (empty) {
                            return;
                        } else {

                            // Submission waits until the user is no longer a guest, calling
                            // createUser again after each wait of up to 10 s; wake can end each
                            // wait early.
                            while (Users.getUser().isGuest()) {
                                LOG.debug("trying to create a user before submiting order");
                                Users.createUser();

                                synchronized (mPauseLock) {
                                    mPauseLock.wait(1000 * 10); // wait before checking the user again
                                }
                            }


                            // Each branch below overwrites delay, so the value from the last order
                            // that sets it decides the pause. If no order sets it, the clamp below
                            // turns it into 20 minutes.
                            long delay = Long.MAX_VALUE; // bounded before pausing
                            boolean persist = false;
                            List<PrintOrderMulti> ordersToSubmit;
                            synchronized (Orders.class) {
                                // Works on a copy taken while holding the Orders class lock, so
                                // Orders can change while this pass runs.
                                ordersToSubmit = new ArrayList<PrintOrderMulti>(Orders.getOrdersToPersistRemotely());
                            }
                            for (PrintOrderMulti po : ordersToSubmit) {
                                if (isPhotosUploaded(po)) {
                                    // all photos uploaded
                                    int nbError = po.getNbSubmissionError();

                                    // An order with no items passes isPhotosUploaded, so it
                                    // reaches this check and is failed here instead of being
                                    // submitted.
                                    if (po.getPrintItems().isEmpty()) {
                                        LOG.error("all uploads failed, cancelling order: " + po);
                                        po.setStatus(ORDER_STATUS.failed_permanently);
                                        po.setErrorCode(PrintOrderMulti.ERROR.FAILED_UPLOADS);
                                    } else if (nbError >= MAX_RETRIES) {
                                        LOG.error("too many failures, cancelling order: " + po);
                                        po.setStatus(ORDER_STATUS.failed_permanently);
                                        po.setErrorCode(PrintOrderMulti.ERROR.TOO_MANY_RETRIES);
                                    } else {
                                        try {
                                            LOG.info("persisting: " + po);
                                            // Lets isSubmitting report this order while the RPC
                                            // call is in flight; the finally block clears it on
                                            // every outcome.
                                            currentlySubmitting = po;

                                            if (Flavor.isOrderValid(po)) {
                                                PrintOrderMulti posted = RPC.getRpcService().orderPrint2(po);

                                                if (posted == null) {

                                                    LOG.warn("failed to post order " + po + ", retrying soon");

                                                    delay = 10 * 1000;

                                                    po.setNbSubmissionError(nbError + 1);
                                                } else if (posted.getStatus().ordinal() >= ORDER_STATUS.failed.ordinal()) {
                                                    LOG.warn("failed order " + po + " => " + posted);
                                                    Orders.update(po, posted);
                                                } else if (posted.getStatus().ordinal() >= ORDER_STATUS.persisted.ordinal()) {
                                                    LOG.info("succesfully posted order " + po + " => " + posted);
                                                    Orders.update(po, posted);                                                    

                                                    // tracking
                                                    Analytics.trackOrderPosted(posted);

                                                } else {
                                                    // A returned order still before persisted is treated
                                                    // like a transport failure: it is retried in 10 s
                                                    // and one more error is counted.
                                                    LOG.warn("order should not be in persisted or more submitted from the server " + po + ", retrying soon");
                                                    delay = 10 * 1000;
                                                    po.setNbSubmissionError(nbError + 1);
                                                }
                                            } else {
                                                // invalid order
                                                Flavor.handleOrderInvalid();
                                            }
                                        } catch (Exception e) {
                                            LOG.error(ToolException.stack2string(e));
                                            delay = 10 * 1000;
                                            po.setNbSubmissionError(nbError + 1);
                                        } finally {
                                            currentlySubmitting = null;
                                        }
                                    }
                                    // persist is not reset per order, so once one order sets it,
                                    // the queue is saved after every remaining order of the pass.
                                    persist = true;
                                } else {
                                    // While photos still lack a URL, the order is checked again in
                                    // 5 s. It is saved only when UploadGaeService reports it as
                                    // queued or uploaded.
                                    delay = 5 * 1000;
                                    if (UploadGaeService.ensureQueuedOrUploaded(po)){
                                    	persist = true;
                                    }
                                }
                                if (persist) {
                                    Orders.persistSubmittedOrders();
                                }

                            }

                            synchronized (mPauseLock) {
                                // Clamps the pause to between 1 s and 20 min: Long.MAX_VALUE
                                // becomes 1,200,000 ms, while 10,000 and 5,000 stay as they are.
                                delay = Math.max(1000, Math.min(1000 * 60 * 20, delay));
                                LOG.debug("pausing for " + ToolString.formatDuration(delay));
                                mPauseLock.wait(delay);
                            }
                        }

                    } catch (final Throwable e) {
                        // Any failure is logged, and the loop goes on while running is set.
                        LOG.error(ToolException.stack2string(e));
                    }


                }
            }

        });
        t.start();

    }


    /**
     * True when every print item has a URL, which also holds for an order with no items.
     */
    public static boolean isPhotosUploaded(PrintOrderMulti po) {
        for (PrintItem pi : po.getPrintItems()) {
            if (pi.getUrl() == null) {
                return false;
            }
        }

        return true;
    }

    private static PrintOrderMulti currentlySubmitting = null;
    private static final Object mPauseLock = new Object();

    /**
     * EventBus delivers String events here on the main thread; only "upload_processed" wakes the
     * loop.
     */
    public void onEventMainThread(final String orderId) {
        if ("upload_processed".equals(orderId)) {
            wake();
        }
    }

    /**
     * Wake up the thread as we got new orders (also via bus).
     */
    public static void wake() {
        // Starting the service when the loop is not running triggers onCreate, which sets running
        // and starts a new worker thread. notifyAll ends any current pause, so queued orders are
        // looked at right away.
        try {
            synchronized (mPauseLock) {
                if (!running) {
                    Context appContext = Quarera.getAppContext();
                    appContext.startService(new Intent(appContext, OrderService.class));
                }
                mPauseLock.notifyAll();
            }
        } catch (Throwable e) {
            LOG.error(ToolException.stack2string(e));
        }
    }

    /**
     * Check if an order is currently being submitted
     */
    public static boolean isSubmitting(PrintOrderMulti order) {
        // Compared by equals with the order currently inside the submit call.
        return (currentlySubmitting != null && currentlySubmitting.equals(order));
    }


}
