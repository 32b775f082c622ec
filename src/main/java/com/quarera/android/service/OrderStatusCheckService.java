/*
 * Refreshes the status of the order named by the "order_id" extra. It then schedules the next
 * check through AlarmBroadcastReceiver while a run counter kept in preferences stays below 5.
 */
package com.quarera.android.service;

import android.app.IntentService;
import android.content.Intent;

import com.quarera.android.receiver.AlarmBroadcastReceiver;
import com.quarera.android.tools.Orders;
import com.quarera.android.tools.SharedPreferencesManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrderStatusCheckService extends IntentService {

	private static final Logger LOG = LoggerFactory.getLogger(OrderStatusCheckService.class);

	public static final String INTENT_ORDER_ID = "order_id";

	public OrderStatusCheckService() {
		super("OrderStatusCheckService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String orderId = intent.getStringExtra(INTENT_ORDER_ID);
		Orders.refreshOrder(orderId, false);
		
		// schedule the next status check a limited number of times
        int occurence = (int) SharedPreferencesManager.getLongProperty("order_status_check_alarm_occ") + 1;
        if (occurence < 5) {
            AlarmBroadcastReceiver.initNextOrderStatusCheck(false,orderId);
        }
	    SharedPreferencesManager.setLongProperty("order_status_check_alarm_occ", occurence);
	}

}
