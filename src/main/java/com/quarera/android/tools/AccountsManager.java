/*
 * Provides account helpers built on Android's AccountManager. It lists device accounts of selected
 * types whose names look like email addresses, ordered by type priority, and finds an account name
 * for a given app. It maps an app value to its drawable. It also lazily builds placeholder
 * SimpleUser objects that stand for the device's own photos and albums.
 */
package com.quarera.android.tools;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.quarera.android.Quarera;
import com.quarera.cardprint.R;
import com.quarera.common.datamodel.SimpleUser;
import com.quarera.common.enums.APP;
import com.quarera.common.tool.ToolString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountsManager {

	/**
	 * Captured when the class loads; only getLocalAlbumsAccount uses it, while the other methods
	 * fetch the context again.
	 */
	static Context context = Quarera.getAppContext();
	private static final Logger LOG = LoggerFactory.getLogger(AccountsManager.class);

	/**
	 * The position in this list is also the sort priority used by getAccountsWithEmail, so
	 * reordering it changes which accounts come first.
	 */
	final static List<String> supportedAccountTypes = Arrays.asList(
			"com.google",
			"com.facebook.auth.login",
			"com.android.email",
			"com.linkedin.android",
			"com.yahoo.mobile.client.share.sync",
			"com.yahoo.mobile.client.share.account",
			"com.android.exchange");

	/**
	 * Any app without its own case logs a warning and gets the empty placeholder shape.
	 */
	public static int getAppImage(APP app) {
		switch (app) {
			case GOOGLE:
				return R.drawable.accounts_googleplus;
			case FACEBOOK:
				return R.drawable.accounts_facebook;
			case INSTAGRAM:
				return R.drawable.accounts_instagram;
			case DROPBOX:
				return R.drawable.accounts_dropbox;
			case LOCAL:
				return R.drawable.accounts_devicephotos;
			default:
				LOG.warn("No app image for " + app);
				return R.drawable.accountsmanager_emptyshape;

		}
	}

	/**
	 * Returns the normalised names from getAccountsWithEmail, in the same type-priority order.
	 */
	public static List<String> getAccountEmails() {
		List<String> listAccounts = new ArrayList<>();

		List<Account> accountsWithEmail = getAccountsWithEmail();
		for (Account account : accountsWithEmail) {
			listAccounts.add(account.name);
		}

		return listAccounts;
	}

	public static List<Account> getAccountsWithEmail() {
		List<Account> accountsWithEmail = new ArrayList<>();
		Context context = Quarera.getAppContext();

		AccountManager mAccountManager = AccountManager.get(context);
		Account[] accounts = mAccountManager.getAccounts();

		for (Account account : accounts) {
			if (supportedAccountTypes.contains(account.type)) {
				// Null names are skipped before they are lowercased.
				if (account.name == null) continue;
				// Lowercasing with a fixed locale matters because the pattern lists only
				// lower-case letters; the returned Account is a new object carrying this
				// normalised name.
				String name = account.name.toLowerCase(Locale.ENGLISH).trim();
				String EMAIL_PATTERN = "^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$";
				if (name.matches(EMAIL_PATTERN)) {
					accountsWithEmail.add(new Account(name, account.type));
				}
			}
		}

		// Collections.sort is stable, so accounts of the same type keep AccountManager's order.
		// Example: a com.google account (index 0) sorts before a com.android.exchange account
		// (index 6).
		Collections.sort(accountsWithEmail, new Comparator<Account>() {
			@Override
			public int compare(Account lhs, Account rhs) {
				return supportedAccountTypes.indexOf(lhs.type)
						- supportedAccountTypes.indexOf(rhs.type);
			}
		});

		return accountsWithEmail;
	}

	/**
	 * Unlike getAccountsWithEmail, this ignores the supported-type list. It returns the first
	 * non-blank name whose type contains the lowercased string of app, for example "facebook"
	 * matching "com.facebook.auth.login", and returns null if there is none.
	 */
	public static String getAccountId(APP app) {
		Context context = Quarera.getAppContext();

		AccountManager mAccountManager = AccountManager.get(context);

		for (Account account : mAccountManager.getAccounts()) {
			if (ToolString.isNotBlank(account.name) && account.type
					.contains(app.toString().toLowerCase(Locale.ENGLISH))) {
				return account.name;
			}
		}

		return null;
	}

	/**
	 * Created on the first call and then reused; the display name is read from resources only at
	 * creation.
	 */
	private static SimpleUser momentAccount;

	/**
	 * Shares its icon and display name with getLocalPhotoAccount; the two differ only by id,
	 * "moment" versus "me".
	 */
	public static SimpleUser getMomentPhotoAccount() {
		if (momentAccount == null) {
			momentAccount = new SimpleUser(APP.LOCAL, "moment");
			momentAccount.setType(SimpleUser.TYPE.fake);
			momentAccount
					.setBuddyIconUrl("drawable://2130837594");
			momentAccount.setUserName(
					Quarera.getAppContext().getString(R.string.my_device_photos));
		}

		return momentAccount;
	}

	private static SimpleUser localAccount;

	public static SimpleUser getLocalPhotoAccount() {
		if (localAccount == null) {
			localAccount = new SimpleUser(APP.LOCAL, "me");
			localAccount.setType(SimpleUser.TYPE.fake);
			localAccount
					.setBuddyIconUrl("drawable://2130837594");
			localAccount.setUserName(
					Quarera.getAppContext().getString(R.string.my_device_photos));
		}

		return localAccount;
	}

	private static SimpleUser localAlbumAccount;

	/**
	 * Uses a different icon and the device_albums label, resolved through the static context
	 * field.
	 */
	public static SimpleUser getLocalAlbumsAccount() {
		if (localAlbumAccount == null) {
			localAlbumAccount = new SimpleUser(APP.LOCAL, "me_albums");
			localAlbumAccount.setType(SimpleUser.TYPE.fake);
			localAlbumAccount
					.setBuddyIconUrl("drawable://2130837593");
			localAlbumAccount.setUserName(context.getString(R.string.device_albums));
		}

		return localAlbumAccount;
	}

}
