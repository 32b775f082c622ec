/*
 * Keeps one process-wide, in-memory list of print orders, fills it once from a serialized file in
 * app storage, and rewrites that file on a background thread after most changes. Orders arrive
 * from local submission, server refreshes and single-order updates, and a matching entry (found by
 * equals through indexOf) is usually replaced in place, otherwise the order is appended. A live
 * filtered view tracks orders whose status comes before persisted, and OrderService is woken when
 * there are such orders. Changes are announced on the EventBus, either as the changed order or as
 * the string "refresh_orders". Methods that change the list synchronize on the class.
 */
package com.quarera.android.tools;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.quarera.android.Quarera;
import com.quarera.android.receiver.AlarmBroadcastReceiver;
import com.quarera.android.service.NotificationService;
import com.quarera.android.service.OrderService;
import com.quarera.android.ui.AbstractActivity;
import com.quarera.common.datamodel.PrintOrderMulti;
import com.quarera.common.enums.NOTIFICATION;
import com.quarera.common.enums.ORDER_STATUS;
import com.quarera.common.tool.ToolException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Orders {

	private static final Logger LOG = LoggerFactory.getLogger(Orders.class);
	public static final String ordersFileName = "orders";
	
    private static final List<PrintOrderMulti> orders = new ArrayList<PrintOrderMulti>();
    /**
     * Collections2.filter returns a live view rather than a copy, so later adds and replacements
     * in orders show up here. An order qualifies when its status enum constant is declared before
     * persisted.
     */
    private static final Collection<PrintOrderMulti> ordersToPersistRemotely = Collections2.filter(orders, new Predicate<PrintOrderMulti>() {
        public boolean apply(PrintOrderMulti printOrderMulti) {
            return printOrderMulti.getStatus().ordinal() < ORDER_STATUS.persisted.ordinal();
        }
    });
    
    /**
     * Set before the file read starts, so a second call made while the first load is still running
     * takes the first branch and gets the list as it stands at that moment.
     */
    private static boolean loaded = false;
    
    public static void loadOrders(final Utils.Callback<List<PrintOrderMulti>> callback) {
    	
    	if(loaded) {
    		if(!ordersToPersistRemotely.isEmpty()) {
    			OrderService.wake();
    		}
    		
    		if(callback!=null) {
    			// Hands over the internal list itself, unlike getOrders, which returns a snapshot.
    			callback.onResult(orders);
    		}
    	}else {
    		//just to avoid double verification
    		loaded=true; 
	    	BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					ObjectInputStream in  = null;
					FileInputStream fis = null;
					// Records that the callback has already run, so the catch blocks never call it
					// a second time when a later step throws.
					boolean delivered = false;
					try {
						long t0 = System.currentTimeMillis();
						fis = Quarera.getAppContext().openFileInput(ordersFileName);
						in = new ObjectInputStream(fis);
						// This local variable shadows the static loaded flag. The callback below
						// receives the deserialized list as read from the file, not the merged
						// in-memory list.
						List<PrintOrderMulti> loaded = (List<PrintOrderMulti>) in.readObject();
						
						if(callback!=null) {
							delivered = true;
							callback.onResult(loaded);
						}
						
						LOG.debug(loaded.size() + " orders loaded in " + (System.currentTimeMillis() - t0) + " ms");
						
						//register this loaded orders
						if(loaded!=null) {
							boolean shouldSendGcm = false;
							synchronized (Orders.class) {
							for(PrintOrderMulti order : loaded) {
								// An order already in memory, for example one submitted before the
								// load finished, keeps its in-memory version, and the copy from
								// the file is skipped.
								if(!orders.contains(order)) {
									orders.add(order);
									if(order.getStatus().ordinal() < ORDER_STATUS.persisted.ordinal())
										shouldSendGcm = true;
								}
							}
							}
							// Runs after the synchronized block has been left, so the service is
							// woken without holding the class lock.
							if(shouldSendGcm)
								OrderService.wake();
						}
					} catch (FileNotFoundException e){
						// The normal case when nothing has been saved yet. The callback then gets
						// the current in-memory list, which may be empty.
						LOG.debug("no file " + ordersFileName + " persisted");
						if(callback!=null && !delivered) {
							callback.onResult(orders);
						}
					} catch (Throwable t) {
						LOG.error(ToolException.stack2string(t));
						if(callback!=null && !delivered) {
							callback.onResult(orders);
						}
					} finally {
						IOUtils.closeQuietly(in);
						IOUtils.closeQuietly(fis);
					}
				}
			});
    	}
    }
    
    public static void loadOrders() {
    	loadOrders(null);
    }
        
    public static void persistSubmittedOrders() {
    	// The trailing id and serial arguments make AndroidAnnotations' BackgroundExecutor run
    	// tasks that share the "orders" serial one after another, so two writes never interleave.
    	BackgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
                ObjectOutputStream out = null;
                try {
                	// Writing to "orders.tmp" and then renaming it means a reader opening "orders"
                	// sees either the old file or the complete new one. getOrders supplies a copy
                	// taken under the lock.
                	File file = new File(Quarera.getAppContext().getFilesDir(), ordersFileName + ".tmp");
                    out = new ObjectOutputStream(new FileOutputStream(file));
                    out.writeObject(getOrders());                    
                    out.close();
                    
                    //try to have an atomic operation
                	File saved = new File(Quarera.getAppContext().getFilesDir(), ordersFileName);
					file.renameTo(saved);
					LOG.info("persisted " + ordersFileName + " file: " + saved);
                }catch (Throwable t){
                	LOG.error(ToolException.stack2string(t));                    
                }finally{
                	IOUtils.closeQuietly(out);
                	// Posted whether or not the write succeeded, so listeners reload the list in
                	// either case.
                	de.greenrobot.event.EventBus.getDefault().post("refresh_orders");                	
                }				
			}
		},"orders", ordersFileName);
    }
    
    public static Collection<PrintOrderMulti> getOrdersToPersistRemotely() {
		return ordersToPersistRemotely;
	}
    
    public static synchronized void submitOrder(PrintOrderMulti order) {
        if (!orders.contains(order)) {
            orders.add(order);
        }
        // The error counter is reset before the order is saved, and OrderService is then woken so
        // that it sends the order.
        order.setNbSubmissionError(0) ;
        persistSubmittedOrders();
        OrderService.wake();
    }

    /**
     * Replaces the cached order by a new version of the same order (same id)
     * @param from the cached order
     * @param to the new version of the order
     */
    public static synchronized void update(PrintOrderMulti from, PrintOrderMulti to) {

        // When the ids differ, the method only logs, and the list and the EventBus are left
        // untouched.
        if (!from.getId().equals(to.getId())) {
            LOG.warn("Not the same order: " + from + " and " + to);
        }
        else {
            int idx = orders.indexOf(from);
            if (idx >= 0) {
                 orders.remove(idx);
                 orders.add(idx, to);
                 //TODO : notify a notification manager if useful
            }
            else {
                 orders.add(to);
            }
            de.greenrobot.event.EventBus.getDefault().post(to);
        }
    }

    /**
     * Callers get their own copy to iterate or serialize without holding the class lock while the
     * list keeps changing.
     */
    public static synchronized List<PrintOrderMulti> getOrders() {
        return new ArrayList<PrintOrderMulti>(orders);
    }
    
    public static boolean shouldRefresh(){
    	//we refresh every 1h
        long one_hour = 60*60*1000;
        Long lastRefresh = SharedPreferencesManager.getLongProperty("lastOrdersRefresh");
        // Example: a refresh 90 minutes ago gives a delay of 5,400,000 ms, which is above
        // 3,600,000, so the method returns true.
        long delay = System.currentTimeMillis() - lastRefresh;
       return delay > one_hour;
    }

    public static List<PrintOrderMulti> getFreshOrders() {
    	// Guests get an empty list, and the cache and the refresh timestamp are left as they are.
    	if(Users.getUser().isGuest()) {
    		LOG.debug("User not logged in => no need to check orders");
    		return new ArrayList<PrintOrderMulti>();
    	}
        List<PrintOrderMulti> freshOrders = null;
        try {
            // This is a blocking remote call on the caller's thread. The timestamp is recorded
            // only when a non-null list comes back.
            freshOrders = RPC.getRpcService().getOrders(null);
            if (freshOrders != null) {
                SharedPreferencesManager.setLongProperty("lastOrdersRefresh", System.currentTimeMillis());
                synchronized (Orders.class) {
                // Orders missing from the response stay in the cache. Returned orders replace
                // their match at the same index, or are appended.
                for (PrintOrderMulti pom : freshOrders) {
                    int idx = orders.indexOf(pom);

                    if (idx >= 0) {
                        //TODO : notify a notification manager if useful
                        orders.remove(idx);
                        orders.add(idx, pom);
                    }
                    else {
                        orders.add(pom);
                    }
                }
                }

                persistSubmittedOrders();
                de.greenrobot.event.EventBus.getDefault().post("refresh_orders");
            }
            else {
                LOG.warn("freshOrders is null");
            }
        } catch (Throwable e) {
            LOG.error(ToolException.stack2string(e));
        }
        // Also reached after an exception, so the caller always receives the current cached
        // snapshot.
        return getOrders();
    }
    
    /**
     * Directly refresh order id
     */
    public static void refreshOrder(String orderId, boolean fromGCM) {
    	try{
    		LOG.debug("refreshing orderId " + orderId );
    		// The single id is wrapped in a list. Each returned order goes through
    		// updateCachedOrder so that status-change notifications fire.
    		List<PrintOrderMulti> orderMultis = RPC.getRpcService().getOrders(Lists.newArrayList(new String[]{orderId}));
    		if(orderMultis!=null) {
    			for(PrintOrderMulti orderMulti : orderMultis) {
    				updateCachedOrder(orderMulti, fromGCM);
    			}
    		}else {
    			LOG.warn("freshOrders is null");
    		}
    	}catch (Throwable e) {
            LOG.error(ToolException.stack2string(e));
            com.crashlytics.android.Crashlytics.logException(e);
        }
    }
    
    public static void updateCachedOrder(final PrintOrderMulti order) {
    	updateCachedOrder(order, null);
    }
    
    /**
     * The incoming status is compared with the cached entry at the same index before that entry is
     * replaced, so a notification fires only on a transition into ready_for_pickup or
     * failed_permanently. A transition into paid starts the paid-order alarm instead. Orders not
     * yet cached are appended with no notification.
     */
    public static synchronized void updateCachedOrder(final PrintOrderMulti order, Boolean fromGCM) {
    	int idx = orders.indexOf(order);
        if (idx >= 0) {
        	if(order.getStatus() == ORDER_STATUS.ready_for_pickup && orders.get(idx).getStatus() != ORDER_STATUS.ready_for_pickup) {
				
				// fromGCM is null when the one-argument overload is used.
				if(fromGCM != null)
					Analytics.trackNotifDebugEvent("ready_GCM_" + fromGCM);
				else
					Analytics.trackNotifDebugEvent("ready_GCM_null");
				//deactivate alarm
				SharedPreferencesManager.setBooleanProperty("is_order_status_check_alarm_set", false);
  				// When the current screen is the order detail activity, matched by exact class
  				// name, and it is visible, no tray notification is shown and the skip is tracked.
  				// Otherwise NotificationService is started.
  				AbstractActivity activity = AbstractActivity.getCurrentActivity();
  				//app in background : display notification in the tray
	  			if (activity != null && activity.getClass().getName().equals("com.quarera.android.ui.OrderDetailActivity_")) {
	  				if(activity.isPaused() || activity.isStopped()){
	  					Log.d("Orders", "order Ready");
	  					launchNotificationService(Quarera.getAppContext(), NOTIFICATION.order_ready.name(), order.getId());	  			
	  		  	   	}else {
	  		  	   		Analytics.trackNotificationNotShown("order_ready/" + order.getId());
	  		  	   	}
        		}else {
        			Log.d("Orders", "order Ready");
        			launchNotificationService(Quarera.getAppContext(), NOTIFICATION.order_ready.name(), order.getId());   	  	   		
	  	   	    }
			}
        	else if(order.getStatus() == ORDER_STATUS.failed_permanently && orders.get(idx).getStatus() != ORDER_STATUS.failed_permanently) {
  				AbstractActivity activity = AbstractActivity.getCurrentActivity();
  				//app in background : display notification in the tray
      			if(activity != null && activity.getClass().getName().equals("com.quarera.android.ui.OrderDetailActivity_")) {
      				if(activity.isPaused() || activity.isStopped()) {
      					Log.d("Orders", "order canceled");
      					launchNotificationService(Quarera.getAppContext(), NOTIFICATION.order_canceled.name(), order.getId());
      				}else {
      					Analytics.trackNotificationNotShown("failed_permanently/" + order.getId());
      				}
      			}else {
      				Log.d("Orders", "order canceled");
      				launchNotificationService(Quarera.getAppContext(), NOTIFICATION.order_canceled.name(), order.getId());
      			}
			}else if(order.getStatus() == ORDER_STATUS.paid && orders.get(idx).getStatus() != ORDER_STATUS.paid) {
				//Initialize the alarm when the order is paid
				AlarmBroadcastReceiver.initOrderPaidAlarm();
			}
        	
            // Removing then inserting at idx keeps the order at its position in the list.
            orders.remove(idx);
            orders.add(idx, order);
        }else {
        	orders.add(order);
        }
        
        persistSubmittedOrders();
        de.greenrobot.event.EventBus.getDefault().post(order);
    }
    
    /**
     * Uses equals. An order that is not present leaves the list unchanged, yet the list is still
     * saved and the refresh is still posted.
     */
    public static synchronized void remove(final PrintOrderMulti order) {
    	orders.remove(order);
    	persistSubmittedOrders();
    	de.greenrobot.event.EventBus.getDefault().post("refresh_orders");
    }
    
    public static void launchNotificationService(Context context, String notifString, String orderId) {
        // NotificationService reads the "type" extra, a NOTIFICATION constant name, and the
        // "order_id" extra.
        Intent intent = new Intent(context, NotificationService.class);
        intent.putExtra("type", notifString);
        intent.putExtra("order_id", orderId);
        context.startService(intent);
    }
    
   //Order comparator used to sort orders ascending by creation-date
    public static Comparator<PrintOrderMulti> printOrderMultiComparator = new Comparator<PrintOrderMulti>() {
		@Override
		public int compare(PrintOrderMulti order1, PrintOrderMulti order2) {
			// Ascending by creation date, so an order created earlier sorts before a later one.
			return order1.getDateCreation().compareTo(order2.getDateCreation());
		}
	};
}
