/*
 * Application subclass that sets up process-wide services once per process and keeps shared static
 * state. onCreate records the application context and the first-launch flag on the main thread. It
 * then hands a background task the setup of file logging, Adjust, Crashlytics with a chained crash
 * handler, analytics, the Facebook SDK, user and cart loading, archive cleanup and the advertising
 * ID. Static fields hold the context, a main-thread Handler, the user's last location and
 * readiness flags, which other code reads through static getters. Logging helpers build, flush and
 * prune a rolling log file under the app's files directory.
 */
package com.quarera.android;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.rolling.TriggeringPolicy;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.quarera.android.service.TrackUserCrashedService;
import com.quarera.android.tools.AdjustManager;
import com.quarera.android.tools.Analytics;
import com.quarera.android.tools.Cart;
import com.quarera.android.tools.RPC;
import com.quarera.android.tools.SharedPreferencesManager;
import com.quarera.android.tools.Stores;
import com.quarera.android.tools.Users;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.tool.ToolException;
import com.quarera.conf.Config;

import io.fabric.sdk.android.Fabric;

import org.androidannotations.api.BackgroundExecutor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class Quarera extends Application {
	static String packageName;
	/**
	 * A TreeMap backs this map, so keys stay in ascending String order; it is public and static,
	 * so all code in the process shares one instance.
	 */
	public static SortedMap<String, List<Photo>> mMomentPhotos = new TreeMap<String, List<Photo>>();
	
	/**
	 * Set at the start of onCreate; the package-name and log-path helpers dereference it, so they
	 * throw NullPointerException if called before onCreate.
	 */
	private static Context context;
	private static Location mUserLocation;
	private static Handler handler;
	/**
	 * Holds whatever handler was installed before ours; it is saved just before the replacement so
	 * crashes can still be passed on.
	 */
	private static Thread.UncaughtExceptionHandler mDefaultUncaughtExceptionHandler;

	private void enableStrictMode() {
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().penaltyLog().build());
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
	}

	/**
	 * Starts crash tracking through TrackUserCrashedService, then hands the same thread and
	 * throwable to the previously installed handler, so it still receives every uncaught
	 * exception.
	 */
	private static Thread.UncaughtExceptionHandler mCaughtExceptionHandler = new Thread.UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(final Thread thread, final Throwable ex) {
			TrackUserCrashedService.startTrackCrash(context);
			mDefaultUncaughtExceptionHandler.uncaughtException(thread, ex);

		}
	};
	
	/**
	 * True when SharedPreferencesManager reports a stored version of zero or less. It is computed
	 * on the main thread before the background task starts because initAdjustSdk passes it on, and
	 * it stays false if reading the version throws.
	 */
	static boolean isFirstLaunch=false;
	@Override
	public void onCreate() {
		Log.i("Quarera", "onCreate Quarera start");
		context = getApplicationContext();
		try {
			isFirstLaunch = (SharedPreferencesManager.getVersion() <= 0);
			
		} catch (Throwable t) {
			Log.e("Quarera",ToolException.stack2string(t));
		}
		
		// The stages run in a fixed order: logging comes first so later steps can log to file.
		// Stages wrapped in their own try block fail independently, so a crash-reporting error,
		// for example, does not stop the cart from loading.
		BackgroundExecutor.execute(new Runnable() {

			@Override
			public void run() {
				initLogs();
				// Gives this worker thread a Looper, so code run here that constructs a Handler
				// without an explicit Looper does not throw.
				Looper.prepare();
				try {
					Log.i("Quarera","initializing analytics");
					
					initAdjustSdk(context);
					
					Crashlytics defaultTracker = new Crashlytics.Builder().core(new CrashlyticsCore.Builder().build()).build();
					Fabric.with(context, defaultTracker);
					Crashlytics.setUserIdentifier(Users.getUser().getId());

					// The current default handler must be saved before ours is installed, because
					// mCaughtExceptionHandler delegates to the saved one.
					mDefaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
					Thread.setDefaultUncaughtExceptionHandler(mCaughtExceptionHandler);
					
					Analytics.init();
				} catch (Throwable e) {
					Log.e("Quarera","Error initializing Quarera analytics : "+e.getMessage()+"\n"+ToolException.stack2string(e));
				}
				
				// Set even when the analytics block failed, and before the Facebook, user, cart
				// and advertising-ID steps, so isApplicationReady() turns true while those are
				// still running.
				applicationReady = true;
				FacebookSdk.sdkInitialize(Quarera.this);
				AppEventsLogger.activateApp(Quarera.this);
				
				try{
					// A guest user with a stored user ID triggers a blocking reload of the current
					// user from the network; the elapsed time is logged.
					if(Users.getUser().isGuest() && SharedPreferencesManager.getUserId()!=null){
						long start = System.currentTimeMillis();
						Log.i("Quarera","loading user from network");
						Users.loadCurrentUser(true);
						Log.i("Quarera","user loaded in "+(System.currentTimeMillis()-start)+"ms");
					}
				}catch(Exception e){
					Log.e("Quarera","Error initializing Quarera : "+e.getMessage()+"\n"+ToolException.stack2string(e));
				}
				
				try {
					long start = System.currentTimeMillis();
					Log.i("Quarera","initializing Quarera data");
					
					Cart.loadCart();
					cleanLogs();
					
					Log.i("Quarera","quarera data loaded in "+(System.currentTimeMillis()-start)+"ms");
				} catch (Throwable e) {
					Log.e("Quarera","Error initializing Quarera : "+e.getMessage()+"\n"+ToolException.stack2string(e));
				}
				
				try{
					// The ID is fetched and sent over RPC only while nothing is stored under
					// "advertisingId". It is stored after the RPC call returns, so a failed call
					// leaves the key unset and a later launch tries again.
					if(SharedPreferencesManager.getStringProperty("advertisingId")==null){
						AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
						RPC.getRpcService().setAdvertisingId(adInfo.getId(), adInfo.isLimitAdTrackingEnabled());
						SharedPreferencesManager.setStringProperty("advertisingId", adInfo.getId());
					}
				}catch(Throwable t){
					Log.e("Quarera","Failed getting AdvertisingIdClient : "+t.getMessage()+"\n"+ToolException.stack2string(t));
				}
			}
		});

		// Created on the main thread inside onCreate, so it posts to the main Looper.
		handler = new Handler();
		super.onCreate();
		Log.i("Quarera", "onCreate Quarera end");

		Flavor.initFontOverriding(this);
	}
	
	private static void logInstalledApps(String type) {
		Analytics.trackAppInstalled(type);

	}

	/**
	 * Reports the flag set by the background task; it is false until crash reporting and analytics
	 * setup have been attempted.
	 */
	public static boolean isApplicationReady() {
		return applicationReady;
	}

	private void initAdjustSdk(Context context) {
		AdjustManager.initAdjust(context, isFirstLaunch);
		AdjustManager.bindAdjustCallbacks(this);
	}

	public static Context getAppContext() {
		return context;
	}

	/**
	 * Computed once and cached. replaceAll treats ".debug" as a regular expression and removes
	 * each match, so com.quarera.android.debug becomes com.quarera.android.
	 */
	public static String getAppPackageName() {
		if (packageName == null) {
			packageName = context.getPackageName().replaceAll(".debug", "");
		}
		return packageName;
	}

	/**
	 * Fallback that creates a Handler lazily, bound to the Looper of the first calling thread;
	 * normally onCreate has already set the main-thread one.
	 */
	public static Handler getHandler() {
		if (handler == null) {
			handler = new Handler();
		}
		return handler;
	}

	/**
	 * Active log file in the app's private files directory; the archive folder below sits beside
	 * it under the same logs directory.
	 */
	public static String getLogFilePath() {
		return getAppContext().getFilesDir().getPath()+"/logs/quarera.log";
	}
	
	public static String getLogOldFolderPath() {
		return getAppContext().getFilesDir().getPath()+"/logs/old";
	}
	
	private static boolean logReady = false;
	public static boolean isLogReady() {
		return logReady;
	}
	
	/**
	 * Builds the logback setup by hand: a rolling file appender named "file" and, in debug builds,
	 * a logcat appender, both attached to the root logger. Archives are named from the day stamp
	 * and an index %i, so the third 2 MB roll on one day becomes quarera.<day>.2.log in logs/old.
	 * maxHistory 3 keeps three periods of archives.
	 */
	public static void initLogs() {
		ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger("ROOT");
		
		LoggerContext loggerContext = rootLogger.getLoggerContext();
		rootLogger = loggerContext.getLogger("ROOT");
		
		// Log Policy
		TimeBasedRollingPolicy rollingPolicy = new TimeBasedRollingPolicy<>();
		rollingPolicy.setMaxHistory(3);
		ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP sizeTriggerPolicy = new ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP<>();
		sizeTriggerPolicy.setMaxFileSize("2MB");
		rollingPolicy.setTimeBasedFileNamingAndTriggeringPolicy(sizeTriggerPolicy);
        rollingPolicy.setFileNamePattern(getLogOldFolderPath()+"/quarera.%d{yyyy-MM-dd}.%i.log");
        rollingPolicy.setContext(loggerContext);
        
         // File appender
        RollingFileAppender appender = new RollingFileAppender<>();
        appender.setContext(loggerContext);
        
        // Filters
        ch.qos.logback.classic.filter.ThresholdFilter thresholdFilter = new ch.qos.logback.classic.filter.ThresholdFilter();
        // Drops events below INFO, so DEBUG and TRACE never reach the file; the logcat appender
        // has no such filter.
        thresholdFilter.setLevel("INFO");
        thresholdFilter.start();
        appender.addFilter(thresholdFilter);
        appender.setFile(getLogFilePath());
        
        // One TimeBasedRollingPolicy object serves as both rolling and triggering policy.
        // setParent lets it find the appender's active file, and it must be started before
        // appender.start().
        appender.setRollingPolicy((ch.qos.logback.core.rolling.RollingPolicy) rollingPolicy);
        appender.setTriggeringPolicy((TriggeringPolicy) rollingPolicy);
        rollingPolicy.setParent(appender);
                
        // Encoder
        ch.qos.logback.classic.encoder.PatternLayoutEncoder encoder = new ch.qos.logback.classic.encoder.PatternLayoutEncoder();
        encoder.setContext(loggerContext);
        encoder.setCharset(Charset.defaultCharset());
        encoder.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %class{0}.%method:%L > %msg%n");
        // Output is buffered instead of flushed per event, which is why flushLogs exists to push
        // pending lines to disk.
        encoder.setImmediateFlush(false);
        encoder.start();
        
         appender.setEncoder(encoder);
        // flushLogs finds the appender by this name.
        appender.setName("file");
        
        rollingPolicy.start();
        appender.start();
        
        if(Config.isDebug()){
         // Console appender
	        ch.qos.logback.classic.encoder.PatternLayoutEncoder cearEncoder = new ch.qos.logback.classic.encoder.PatternLayoutEncoder();
	        cearEncoder.setContext(loggerContext);
	        // The logcat tag becomes "Quarera." followed by the simple class name of the logging
	        // call site.
	        cearEncoder.setPattern("Quarera.%class{0}");
	        cearEncoder.start();
	        
	        ch.qos.logback.classic.encoder.PatternLayoutEncoder layout = new ch.qos.logback.classic.encoder.PatternLayoutEncoder();
	        layout.setContext(loggerContext);
	        layout.setPattern("[%thread] %method:%L > %msg%n");
	        layout.start();
	        
	        ch.qos.logback.classic.android.LogcatAppender cearAppender = new ch.qos.logback.classic.android.LogcatAppender();
	        cearAppender.setContext(loggerContext);
	        cearAppender.setTagEncoder(cearEncoder);
	        cearAppender.setEncoder(layout);
	        cearAppender.start();
		        
	        rootLogger.addAppender(cearAppender);
        }
        rootLogger.addAppender(appender);
        
        // Set only after both appenders are attached.
        logReady = true;
	}
	
	/**
	 * Finds the "file" appender on the root logger and flushes its stream. Any failure is logged
	 * to logcat and swallowed, including the NullPointerException raised when initLogs has not run
	 * and no appender exists.
	 */
	public static void flushLogs() {
		try {
			ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger("ROOT");
			LoggerContext loggerContext = rootLogger.getLoggerContext();
			rootLogger = loggerContext.getLogger("ROOT");
			RollingFileAppender appender = (RollingFileAppender) rootLogger.getAppender("file");
			appender.getOutputStream().flush();
		}catch(Throwable t){
			Log.e("Quarera", t.getMessage(), t);
		}
	}
	
	/**
	 * Deletes archived logs last modified more than 2 days ago: 1000*60*60*24*2 = 172,800,000 ms,
	 * which still fits in an int. A missing folder or an empty listing does nothing, and each
	 * delete has its own catch so one failure does not stop the loop.
	 */
	public static void cleanLogs() {
		try {
			File folder = new File(getLogOldFolderPath());
			if(folder.exists() && folder.isDirectory()) {
				File[] children = folder.listFiles();
				if(children!=null && children.length > 0) {
					for(File child : children) {
						try {
							if(System.currentTimeMillis()-child.lastModified()> (1000*60*60*24*2)){ //2 Days
								child.delete();
							}
						}catch(Throwable t){
							Log.e("Quarera", t.getMessage(), t);
						}
					}
				}
			}
		}catch(Throwable t){
			Log.e("Quarera", t.getMessage(), t);
		}
	}

	/**
	 * Reads the bundled asset.index, one path per line, and keeps lines starting with dirName. The
	 * test is a plain prefix, so "img" also matches "images/a.png". Any exception ends reading and
	 * returns what was collected so far, possibly an empty list.
	 */
	public static ArrayList<String> getAssetIndexOfDirectory(String dirName) {
		ArrayList<String> files = new ArrayList<String>();
		try {
			// Open the items list as a stream
			BufferedReader indexFileStream= new BufferedReader(new InputStreamReader(context.getAssets().open("asset.index")));

			// Read the contents of the stream (one line for each path)
			String line;
			while ((line = indexFileStream.readLine()) != null) {
				// Add only if the item starts with the given directory
				if (line.startsWith(dirName) ) {
					files.add(line);
				}
			}
			indexFileStream.close();
		} catch (Exception e) {
		}
		return files;
	}


	static boolean applicationReady = false;

	public static void setUserLocation(Location location) {
		mUserLocation = location;
	}
	
	/**
	 * Clears the cached location as well as the store prefetch, so getLastKnownLocation() returns
	 * null until setUserLocation is called again.
	 */
	public static void resetStorePrefetch() {
		mUserLocation = null;
		Stores.resetStorePrefetch();
	}

	public static Location getLastKnownLocation() {
		return mUserLocation;
	}
}
