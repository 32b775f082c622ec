/*
 * Handles incoming push messages on a background IntentService thread. It decodes the SERIALIZED
 * extra and dispatches on the result: a String is tracked in analytics and then mapped to a
 * command, while an AndroidNotification is shown as a notification. Every failure is caught and
 * logged, so a bad message never escapes the handler.
 */
package com.quarera.android.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.Orders;
import com.quarera.android.tools.QuareraNotificationManager;
import com.quarera.android.tools.Streams;
import com.quarera.android.tools.Users;
import com.quarera.android.tools.Utils;
import com.quarera.android.tools.cache.DiskLruCache;
import com.quarera.android.tools.cache.MemoryCache;
import com.quarera.common.datamodel.AndroidNotification;
import com.quarera.common.tool.ToolException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GCMService extends IntentService {

    private static final Logger LOG = LoggerFactory.getLogger(GCMService.class);
    public GCMService() {
        super("GCMService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Log.d("GCMService", "onHandleIntent");
            String msg = intent.getStringExtra("SERIALIZED");
            // The payload is a serialized object rather than plain text, so both commands and
            // notification data arrive through the same extra.
            final Object object = Streams.decode(msg);
            LOG.debug("object : " + object);
            if(object instanceof String) {
                Log.d("GCMService", "object instanceof String");
                String s = (String) object;
                Analytics.trackGCMReceived(s);
                // Events are flushed right away, before the command runs.
                Analytics.flush();
                // Known commands: refresh the user, clear the memory and disk caches, upload logs,
                // or refresh the order whose id follows the order_update_ prefix. Any other string
                // is only tracked.
                if(s.startsWith("user_update"))
                    Users.getFreshUser();
                else if(s.equals("clear_cache")) {
                    MemoryCache.get().clear();
                    DiskLruCache.clearCache();
                }else if(s.equals("UPLOAD_LOGS"))
                    Utils.uploadLogs(false);
                else if(s.startsWith("order_update_"))
                    Orders.refreshOrder(s.replaceAll("order_update_",""),true);
            }
            else if(object instanceof AndroidNotification)
            {
                AndroidNotification notification = (AndroidNotification)object;
                QuareraNotificationManager.newPicturesNotificationDisplay(notification);
            }
        }catch(Throwable e){
            LOG.error(ToolException.stack2string(e));
        }
    }
}
