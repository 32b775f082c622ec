/*
 * Keeps one process-wide current User in a static field and decides where it comes from: the
 * stored user id and the disk cache first, then the RPC service, and a local guest as the last
 * fallback. loadCurrentUser drives this flow. A cache hit is validated, which syncs the timezone,
 * and is refreshed from the server once it is more than a day old. A guest starts a background
 * thread that asks the server for a real user every 10 s for up to an hour. setCurrentUser stores
 * the id, caches the user, validates it and posts it on the EventBus so listeners see the change;
 * guests are never cached.
 */
package com.quarera.android.tools;

import com.google.common.collect.Lists;
import com.quarera.android.tools.cache.DiskLruCache;
import com.quarera.common.datamodel.Action;
import com.quarera.common.datamodel.User;
import com.quarera.common.enums.JCLASS;
import com.quarera.common.tool.ToolAndroid;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.androidannotations.api.BackgroundExecutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Users {

	private final static Logger LOG = LoggerFactory.getLogger(Users.class);

	private static User currentUser;
	private static Thread createUserThread;

	/**
	 * Calls loadCurrentUser(false), so a first call never contacts the server on a cache miss and
	 * ends with a guest instead.
	 */
	public static User getUser() {
		if (currentUser == null) {
			loadCurrentUser(false);
		}
		return currentUser;
	}

	/**
	 * Synchronized on the class; only a null or guest user is replaced, so a real user already in
	 * memory is kept as is.
	 */
	public static synchronized void loadCurrentUser(boolean tryRpc) {
		try {
			if ((currentUser == null) || currentUser.isGuest()) {

				String userId = SharedPreferencesManager.getUserId();
				LOG.info("loading user : " + userId);
				if (ToolString.isNotBlank(userId)) {
					User cachedUser = DiskLruCache.get().get(userId, User.class);
					if (cachedUser != null) {
						currentUser = cachedUser;
						validateCurrentUser();

						long lastRefreshedTime = SharedPreferencesManager
								.getLongProperty("user_refreshed_from_server");
						// 24 * 3600 * 1000 = 86,400,000 ms, one day, which still fits in an int; a
						// stored time of zero or less is logged as "never".
						if ((System.currentTimeMillis() - lastRefreshedTime) > 24 * 3600 * 1000) {
							LOG.info("refreshing user from server, last refresh: "
									+ (lastRefreshedTime <= 0 ? "never" : ToolString.formatDuration(System
											.currentTimeMillis() - lastRefreshedTime)));
							getFreshUser();
						}
					} else if (tryRpc && currentUser != null) {
						getFreshUser();
					}
				}
			}

			// try to create/fetch a user from the server
			if ((currentUser == null) && tryRpc) {
				getFreshUser();
			}

		} catch (Throwable t) {
			LOG.error(ToolException.stack2string(t));
		}

		// last chance to create a guest user
		if (currentUser == null) {
			currentUser = createGuestUser();
		}
	}

	/**
	 * Sends a description of this device; a non-null result becomes the current user with a forced
	 * notification and stamps the refresh time, while null leaves all state unchanged.
	 */
	public static User getFreshUser() {
		User newUser = RPC.getRpcService().createOrFetchUser(DeviceManager.createAndroidDevice());
		if (newUser != null) {
			setCurrentUser(newUser, true);
			SharedPreferencesManager.setLongProperty("user_refreshed_from_server", System.currentTimeMillis());
		}
		return newUser;
	}

	/**
	 * The guest id is derived from the device, and a creation thread is started so the guest is
	 * only temporary.
	 */
	private static User createGuestUser() {
		User guest = new User(true);
		guest.setId(ToolAndroid.getGuestId(DeviceManager.createAndroidDevice()));
		guest.setUserName("Guest");

		createUser();

		return guest;
	}

	public static void createUser() {
		// At most one creation thread runs; while it is alive, further calls do nothing.
		if ((createUserThread == null) || !createUserThread.isAlive()) {
			createUserThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						long start = System.currentTimeMillis();
						// Runs until a non-guest user is current or 3,600,000 ms pass; each
						// attempt is followed by a 10 s sleep, about 360 attempts at most, and a
						// failed attempt is logged without ending the loop.
						while (Users.getUser().isGuest()
								&& ((System.currentTimeMillis() - start) < 3600 * 1000)) {
							try {
								LOG.debug("trying to create a user: "
										+ ToolString.formatDuration(System.currentTimeMillis()
												- start));
								Users.getFreshUser();
								Thread.sleep(10000);// 10s
							} catch (Throwable t) {
								LOG.error(ToolException.stack2string(t));
							}
						}
					} catch (NullPointerException e) {
						// wait until a user is available, then retry
						while (Users.getUser() == null) {
							try {
								// Reached when getUser returned null; polls every 500 ms until
								// some user exists.
								Thread.sleep(500);
							} catch (Throwable t1) {
								LOG.error(ToolException.stack2string(t1));
							}
						}
						Users.createUser();
					}
				}
			});
			createUserThread.start();
		}
	}

	/**
	 * Runs only for a non-guest user. It compares the raw offset, which ignores daylight saving,
	 * with the stored one; UTC+1 gives 3,600,000 ms. The action list is created lazily, so nothing
	 * is cached or sent when the offset has not changed.
	 */
	private static void validateCurrentUser() {
		if ((currentUser != null) && !currentUser.isGuest()) {

			List<Action> actions = null;

			// synchronize timezone offset
			int currentTimezoneOffset = TimeZone.getDefault().getRawOffset();
			if (currentUser.getTimezoneOffset() != currentTimezoneOffset) {
				// the offset has changed, set the new value and sync with server
				Action action = new Action(Action.TYPE.ADD, currentTimezoneOffset, User.class,
						User.FIELD.timezoneOffset, currentUser.getId());
				if (actions == null) {
					actions = new ArrayList<Action>();
				}
				actions.add(action);

				currentUser.setTimezoneOffset(currentTimezoneOffset);
			}

			if (actions != null) {
				persistCurrentUser();
				RPC.getRpcService().doActions(JCLASS.User, actions);
			}

		}
	}

	/**
	 * The guest also starts a creation thread; passing true clears the stored id so the next load
	 * cannot restore the old user from the cache.
	 */
	public static void clearCurrentUser(boolean removeStoredId) {
		if (removeStoredId) {
			SharedPreferencesManager.setUserId(null);
		}
		currentUser = createGuestUser();

		// also notify the current activity that the user has changed
		de.greenrobot.event.EventBus.getDefault().post(currentUser);
	}

	/**
	 * The user is new when none is current, the current one is a guest, or the ids differ; user
	 * and its id must be non-null.
	 */
	public static void setCurrentUser(User user, boolean notifyEvenIfAlreadyPresent) {
		LOG.info("setCurrentUser : " + user);

		// check if it was a new user
		final boolean newUser = (currentUser == null) || currentUser.isGuest()
				|| !user.getId().equals(currentUser.getId());

		currentUser = user;
		// Only real users' ids are stored, so a guest never overwrites the stored id.
		if (newUser && !currentUser.isGuest()) {
			SharedPreferencesManager.setUserId(currentUser.getId());
		}
		persistCurrentUser();
		validateCurrentUser();

		// also notify the current activity that the user has changed
		if (newUser || notifyEvenIfAlreadyPresent) {
			// Posts when the user changed or when the caller forces it, as getFreshUser does.
			de.greenrobot.event.EventBus.getDefault().post(currentUser);
		}
	}

	/**
	 * Keyed by user id, which is the key loadCurrentUser reads back.
	 */
	public static void persistCurrentUser() {
		if ((currentUser != null) && !currentUser.isGuest()) {
			DiskLruCache.get().put(currentUser.getId(), currentUser);
		}
	}

	public static void acknowledgeFeature(final String feature) {
		// A quick check on the calling thread skips scheduling when the feature is already
		// acknowledged; with no user yet, the work is always scheduled.
		if ((currentUser == null) || !currentUser.getFeaturesAcknowledged().contains(feature)) {

			BackgroundExecutor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						if (Users.currentUser == null) {
							// Loads with RPC allowed; a guest result records nothing.
							Users.loadCurrentUser(true);
						}
						if ((Users.currentUser != null) && !Users.currentUser.isGuest()) {
							// Checked again because another background task may have added the
							// feature since the caller's check.
							if (!Users.currentUser.getFeaturesAcknowledged().contains(feature)) {
								Users.currentUser.addFeatureAcknowledged(feature);
								persistCurrentUser();

								Action action = new Action(Action.TYPE.ADD, feature, User.class,
										User.FIELD.featuresAcknowledged, Users.currentUser.getId());

								RPC.getRpcService().doActions(JCLASS.User,
										Lists.newArrayList(new Action[] { action }));
							}
						}
					} catch (Throwable t) {
						LOG.error(ToolException.stack2string(t));
					}
				}
			});
		}
	}

	/**
	 * Returns false while no user is loaded, without triggering a load.
	 */
	public static boolean hasAcknowledgeFeature(String feature) {
		return (currentUser != null) ? currentUser.getFeaturesAcknowledged().contains(feature)
				: false;
	}
}
