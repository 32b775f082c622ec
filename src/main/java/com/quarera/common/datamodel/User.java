/*
 * Models a persisted user: a numeric id, names, emails, linked app accounts, sessions, devices,
 * feature flags and a string key-value store. Linked accounts live in one list, and two transient
 * multimaps index them by app and by each app's capabilities. ensureCaches rebuilds both maps
 * whenever either is null, and addAccount and removeUserAccount null them in finally blocks. The
 * cached id list is reset the same way by setId, copy and account changes, so getIds follows the
 * current accounts. copy fills this user from another one, putting collections into new containers
 * and re-adding cloned accounts through addAccount, and clone is built on it.
 */
package com.quarera.common.datamodel;

import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.quarera.common.FUNCTION;
import com.quarera.common.enums.APP;
import com.quarera.common.enums.CAPABILITY;
import com.quarera.common.enums.NOTIFICATION;
import com.quarera.common.interfaces.Model;
import com.quarera.common.interfaces.Thumbable;
import com.quarera.common.tool.ToolString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class User implements Thumbable, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Number of default buddy icons: a default icon index is the absolute value of a hash modulo
	 * 17, so it falls in 0 to 16. The field is package-visible because SimpleUser uses the same
	 * count.
	 */
	static final int NB_BUDDY = 17;

	/**
	 * Constants built with true are store fields and all others take the no-argument constructor,
	 * which passes false; the store uses each constant's name as its key.
	 */
	public static enum FIELD {
		all, userName, password, emails, buddyIconUrl, dateLastLogin, userAccounts, language, id, dateCreation, JSESSIONIDs, profils, featuresAcknowledged, features, androidDevices, timezoneOffset, store, referrer(true), market(true), otherInfos(
			true), referralCode;

		private final boolean storeField;

		private FIELD() {
			this(false);
		}

		private FIELD(boolean storeField) {
			this.storeField = storeField;
		}

		public boolean isStoreField() {
			return storeField;
		}

	}

	private String userName;

	private String password;

	private List<String> emails;

	/**
	 * The only list of linked accounts; both transient multimaps are derived from it and must be
	 * rebuilt after it changes.
	 */
	private List<UserAccount> userAccounts;

	/**
	 * caches transient des comptes par app et par capacité, recalculés à la
	 * demande
	 */
	private transient Multimap<APP, UserAccount> appUserAccounts;
	private transient Multimap<CAPABILITY, UserAccount> capabilityUserAccounts;

	private String language;

	private String country;

	private String referralCode;

	/**
	 * Kept as a Long, so setId must receive a numeric string; getId returns null while it is
	 * unset.
	 */
	private Long id;

	/** cache des ids */
	private transient List<String> ids = null;

	private Date dateCreation;

	private Date dateLastLogin;

	private String buddyIconUrl;

	public User() {
		this(false);
	}

	public User(boolean guest) {
		this.guest = guest;
	}

	/**
	 * This initializer runs before the constructor body, so the value passed to User(boolean) is
	 * the one that stays.
	 */
	private boolean guest = false;

	private List<String> JSESSIONIDs;

	private Set<String> features;

	/** String android device id 2 Device */
	private Map<String, AndroidDevice> androidDevices;
	/** String ios device id 2 Device */
	private Map<String, IosDevice> iosDevices;

	/**
	 * getTimezoneOffset reads null as 0.
	 */
	private Integer timezoneOffset;

	private Set<String> featuresAcknowledged;

	/**
	 * String values keyed by FIELD constant names or NOTIFICATION names; numbers are kept as their
	 * decimal text.
	 */
	private Map<String, String> store;

	@Override
	public String getId() {
		return id != null ? id.toString() : null;
	}

	@Override
	public void setId(String id) {
		if (id == null) {
			this.id = null;
		} else {
			// Long.valueOf throws NumberFormatException on non-numeric input, and in that case
			// neither id nor the ids cache changes.
			this.id = Long.valueOf(id);
		}
		// getIds includes the bare id, so its cache is dropped whenever the id changes.
		ids = null;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getEmail() {
		return emails != null && emails.size() > 0 ? emails.get(0) : null;
	}

	public void setEmail(String e) {
		if (ToolString.isBlank(e)) {
			return;
		}

		if (emails == null) {
			emails = new ArrayList<String>();
		}

		// create the new email as the unique first email address
		emails.remove(e.toLowerCase(Locale.US).trim());
		emails.add(0, e.toLowerCase(Locale.US).trim());
	}

	/**
	 * Same normalization as setEmail, but the address is appended, and only when it is not already
	 * present, so the primary address does not move.
	 */
	public void addEmail(String e) {
		if (ToolString.isBlank(e)) {
			return;
		}

		if (emails == null) {
			emails = new ArrayList<String>();
		}

		// add the e only if not already
		if (!emails.contains(e.toLowerCase(Locale.US).trim())) {
			emails.add(e.toLowerCase(Locale.US).trim());
		}
	}

	public List<String> getEmails() {
		if (emails == null) {
			emails = new ArrayList<String>();
		}
		return emails;
	}

	public List<UserAccount> getUserAccounts() {
		if (userAccounts == null) {
			userAccounts = new ArrayList<UserAccount>();
		}
		return userAccounts;
	}

	public Set<APP> getUserAccountsAPPs() {
		// The LinkedHashSet drops repeated apps but keeps the order in which each app first
		// appears in the account list.
		return new LinkedHashSet<APP>(Lists.transform(getUserAccounts(), FUNCTION.TO_APP));
	}

	/**
	 * Both maps are transient, so after deserialization they are null and get rebuilt here on
	 * first use. An account is filed under its app and under every capability its app declares, so
	 * one account can appear under several capabilities. Each map is wrapped in a synchronized
	 * view.
	 */
	private void ensureCaches() {
		// recréé les capabilities si besoin
		if (capabilityUserAccounts == null || appUserAccounts == null) {
			// CAPACITIES
			capabilityUserAccounts = ArrayListMultimap.create();
			capabilityUserAccounts = Multimaps.synchronizedMultimap(capabilityUserAccounts);
			appUserAccounts = ArrayListMultimap.create();
			appUserAccounts = Multimaps.synchronizedMultimap(appUserAccounts);
			for (UserAccount ua : getUserAccounts()) {
				appUserAccounts.put(ua.getApp(), ua);
				for (com.quarera.common.enums.CAPABILITY capa : ua.getApp()
						.getCapabilities()) {
					capabilityUserAccounts.put(capa, ua);
				}
			}
		}
	}

	public Collection<UserAccount> getUserAccounts(CAPABILITY capability) {
		ensureCaches();
		// Guava returns an empty collection for a capability with no accounts; the result is a
		// live view of the cache.
		return capabilityUserAccounts.get(capability);
	}

	public void addAccount(UserAccount userAccount) {
		try {
			// test si on doit merger plutôt que d'ajouter.
			UserAccount ua = getUserAccount(userAccount.getApp(),
					userAccount.getAppId());
			// ua is null when no account matches the app and appId, and equals(null) is false, so
			// a new account takes the add branch. A matching account only gets its token, secret,
			// expiry and user name replaced.
			if (userAccount.equals(ua)) {
				// MERGE
				ua.setToken(userAccount.getToken());
				ua.setTokenSecret(userAccount.getTokenSecret());
				ua.setTokenExpire(userAccount.getTokenExpire());
				ua.setUserName(userAccount.getUserName());
			} else {
				// ajout
				userAccounts.add(userAccount);

				// ajout au user du userAccount.
				if (!this.equals(userAccount.getOwner())) {
					// The owner link is set so the account points back to this user; then the
					// account's email is added to the user's list if absent.
					userAccount.setOwner(this);
				}
				addEmail(userAccount.getEmail());
			}
		} finally {
			// This runs even when the add throws. Nulling appUserAccounts alone is enough, because
			// ensureCaches rebuilds both maps when either is null.
			ids = null;

			// reset capacities
			// (re)création de la map de capacité
			appUserAccounts = null;
		}
	}

	public void setDateLastLogin(Date dateLastLogin) {
		this.dateLastLogin = dateLastLogin;
	}

	public Date getDateLastLogin() {
		return dateLastLogin;
	}

	public Collection<UserAccount> getUserAccounts(APP app) {
		ensureCaches();
		return appUserAccounts.get(app);
	}

	/**
	 * A null app or id returns null without building the caches. Otherwise the accounts of that
	 * app are scanned, and the first whose appId equals id is returned.
	 */
	public UserAccount getUserAccount(APP app, String id) {
		if (app == null) {
			return null;
		}

		if (id == null) {
			return null;
		}

		Iterator<UserAccount> expirationIterator = getUserAccounts(app)
				.iterator();
		while (expirationIterator.hasNext()) {
			UserAccount ua = expirationIterator.next();
			if (ua.getAppId().equals(id)) {
				return ua;
			}
		}
		return null;
	}

	public void removeUserAccount(APP app, String uid) {
		try {
			UserAccount ua = getUserAccount(app, uid);
			if (ua != null) {
				userAccounts.remove(ua);

				// If the removed account supplied the user's icon, the first remaining account's
				// icon takes its place, or null when none is left.
				if (this.buddyIconUrl != null
						&& this.buddyIconUrl.equals(ua.getBuddyIconUrl())) {
					// si on supprime un user account qui était l'icone du
					// compte, alors on prend l'icone du premier compte
					this.buddyIconUrl = this.getUserAccounts().isEmpty() ? null
							: this.getUserAccounts().get(0).getBuddyIconUrl();
				}
				// même comportement pour le userName
				if (this.userName != null
						&& this.userName.equals(ua.getUserName())) {
					this.userName = this.getUserAccounts().isEmpty() ? null
							: this.getUserAccounts().get(0).getUserName();
				}
			}
		} finally {
			ids = null;

			// reset capacities
			// (re)création de la map de capacité
			appUserAccounts = null;
		}

	}

	/**
	 * Blank values are ignored, so this setter cannot clear an icon.
	 */
	public void setBuddyIconUrl(String buddyIconUrl) {
		if (ToolString.isNotBlank(buddyIconUrl)) {
			this.buddyIconUrl = buddyIconUrl;
		}
	}

	public String getBuddyIconUrlDisplay() {
		return ToolString.isBlank(buddyIconUrl) ? getBuddyIconUrlDefault()
				: buddyIconUrl;
	}

	public String getBuddyIconUrl() {
		return buddyIconUrl;
	}

	public String getBuddyIconUrlDefault() {
		// A guest with an email hashes the email, so guests sharing an address get the same icon.
		// Otherwise the hash of the numeric id is used (0 when there is no id), and the result
		// is in 0 to 16 as in SimpleUser.
		int hashCode = id != null ? id.hashCode() : 0;
		if (guest && ToolString.isNotBlank(getEmail())) {
			// on stabilise la couleur du buddy pour les utilisateurs qui
			// utilisent la même adresse email (si y en a plusieurs)
			hashCode = getEmail().hashCode();
		}
		// For example, id 20 hashes to 20, and 20 % 17 = 3 gives buddy icon 3.png. A negative hash
		// such as -5 gives a remainder of -5, which Math.abs turns into 5.
		return ToolString.toUrl("images", "buddy", Math.abs(hashCode
				% NB_BUDDY)
				+ ".png");
	}

	public boolean isGuest() {
		return guest;
	}

	@Override
	public String getDirectUrl(int thumbIndex, int blocDim) {
		return this.getBuddyIconUrlDisplay();
	}

	@Override
	public String getThumbTitle() {
		// A null or whitespace-only name shows as "empty".
		if (userName != null && userName.trim().length() != 0)
			return userName;
		else
			return "empty";
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof User) {
			User u = (User) obj;
			// A user without an id equals only itself, since the reference check above is the only
			// way to return true.
			return id != null && id.equals(u.id);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// With no id, the hash falls back to the identity hash, which keeps it consistent with
		// equals.
		return id != null ? 17 + id.hashCode() * 31 : 17 + super
				.hashCode() * 31;
	}

	@Override
	public String toString() {
		return getId() + "-" + getUserName();
	}

	@Override
	public boolean isPersisted() {
		return id != null;
	}

	/**
	 * rend la version modifiable des jsessionids
	 */
	public List<String> getJSESSIONIDs() {
		if (JSESSIONIDs == null) {
			JSESSIONIDs = new ArrayList<String>();
		}
		return JSESSIONIDs;
	}

	/**
	 * At most five ids are kept, newest at index 0: with five stored, a new id drops index 4 and
	 * goes in first. An id already present is not moved.
	 */
	public void addJSESSIONID(String jsessionid) {
		// garde au plus 5 jsessionids, le plus récent en tête
		if (!getJSESSIONIDs().contains(jsessionid)) {
			if (JSESSIONIDs.size() >= 5) {
				JSESSIONIDs.remove(4);
			}
			JSESSIONIDs.add(0, jsessionid);
		}
	}

	public void setDateCreation(Date creation) {
		this.dateCreation = creation;
	}

	public Date getDateCreation() {
		return dateCreation;
	}

	/**
	 * @return true if the user has one of the fields to set
	 */
	@Override
	public boolean isUpdated() {
		// Accounts count as an update here, unlike emails, language or features.
		return buddyIconUrl != null || userName != null
				|| getUserAccounts().size() > 0 || password != null;
	}

	/**
	 * Calculer et mettre en cache la liste des identifiants du user, à usage
	 * essentiellement interne (persistence).
	 */
	@Override
	public List<String> getIds() {
		// The cache holds the bare id and its QUARERA full app id, followed by every account's
		// ids. addAccount, removeUserAccount and copy reset it.
		if (ids == null) {
			ids = new ArrayList<String>();
			if (id != null) {
				ids.add(id.toString());
				ids.add(ToolString.getFullAppId(APP.QUARERA, id.toString()));
			}

			for (UserAccount ua : getUserAccounts()) {
				// Each account contributes whatever ids it reports, appended after the user's own
				// two.
				ids.addAll(ua.getIds());
			}
		}

		return ids;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getLanguage() {
		return language;
	}

	public String getSupportedLanguage() {
		// Any language other than "fr", including null, maps to "en".
		return "fr".equals(language) ? "fr" : "en";
	}

	@Override
	public User clone() {
		// A fresh non-guest user is filled by copy, which sets the guest flag from the source.
		User u = new User();
		u.copy(this);
		return u;
	}

	@Override
	public void copy(Model model) {
		User u = (User) model;

		// Attention aux getters qui transforme set<->list, etc..
		this.id = u.id;
		ids = null;
		this.userName = u.userName;
		this.password = u.password;
		this.emails = u.emails == null ? null : new ArrayList<String>(u.emails);
		this.language = u.language;
		this.country = u.country;

		this.referralCode = u.referralCode;

		this.dateCreation = u.dateCreation;

		// Each account is cloned and passed through addAccount, which points the clone's owner at
		// this user and adds its email to the already copied list. When the source has no account
		// list, this user's list is not replaced.
		if (u.userAccounts != null) {
			this.userAccounts = new ArrayList<UserAccount>();
			for (UserAccount ua : u.userAccounts) {
				addAccount(ua.clone());
			}
		}

		this.dateLastLogin = u.dateLastLogin;
		this.buddyIconUrl = u.buddyIconUrl;
		this.androidDevices = u.androidDevices == null ? null
				: new HashMap<String, AndroidDevice>(u.androidDevices);
		this.iosDevices = u.iosDevices == null ? null
				: new HashMap<String, IosDevice>(u.iosDevices);
		this.store = u.store == null ? null
				: new HashMap<String, String>(u.store);
		this.guest = u.guest;
		this.JSESSIONIDs = u.JSESSIONIDs == null ? null
				: new ArrayList<String>(u.JSESSIONIDs);

		this.featuresAcknowledged = u.featuresAcknowledged == null ? null
				: new HashSet<String>(u.featuresAcknowledged);
		this.timezoneOffset = u.timezoneOffset;
		this.features = (u.features != null ? new HashSet<String>(
				u.features) : null);
	}

	/**
	 * With no feature set, every feature is refused.
	 */
	public boolean isAllowedFeature(String feature) {
		if (this.features == null) {
			return false;
		} else {
			return this.features.contains(feature);
		}
	}

	public void addFeature(String feature) {
		if (ToolString.isNotBlank(feature)) {
			if (this.features == null) {
				this.features = new HashSet<String>();
			}
			// hashset means not duplicate
			if (!this.features.contains(feature)) {
				this.features.add(feature);
			}
		}
	}

	public void removeFeature(String feature) {
		if (this.features != null) {
			this.features.remove(feature);
		}
	}

	public Set<String> getFeatures() {
		if (features == null) {
			features = new HashSet<String>();
		}
		return features;
	}

	/**
	 * Only the store is read, so any field not saved there yields null and a console message. The
	 * cast to T is unchecked.
	 */
	@Override
	public <T> T getField(Enum<?> field) {
		T _field = (T) getString((FIELD) field);
		if (_field == null) {
			System.out.println("User unmapped field : " + field);
		}
		return _field;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public Set<String> getFeaturesAcknowledged() {
		if (featuresAcknowledged == null) {
			featuresAcknowledged = new HashSet<String>();
		}
		return featuresAcknowledged;
	}

	public void addFeatureAcknowledged(String feature) {
		if (featuresAcknowledged == null) {
			this.featuresAcknowledged = new HashSet<String>();
		}
		this.featuresAcknowledged.add(feature);
	}

	public void removeFeatureAcknowledged(String feature) {
		if (featuresAcknowledged != null) {
			this.featuresAcknowledged.remove(feature);
		}
	}

	@Override
	public boolean isTemporary() {
		return false;
	}

	public String getCountry() {
		return country;
	}

	public void setNotificationFrequency(NOTIFICATION notification,
			int frequency) {
		if (store == null) {
			store = new HashMap<String, String>();
		}
		// For example, frequency 7 is stored as "7" under the notification's name.
		store.put(notification.toString(), String.valueOf(frequency));
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void addAndroidDevice(AndroidDevice device) {
		if (device == null) {
			return;
		}

		if (androidDevices == null) {
			androidDevices = new HashMap<String, AndroidDevice>();
		}

		// Devices are keyed by their id; a second device with the same id replaces the first after
		// a console message.
		AndroidDevice oldDevice = this.androidDevices.get(device.getId());
		if (oldDevice != null) {
			// duplicate androidId, probably a status update.
			System.out.println("replacing device " + oldDevice + " with "
					+ device);
		}

		this.androidDevices.put(device.getId(), device);
	}

	public void removeAndroidDevice(AndroidDevice device) {
		if (device == null) {
			return;
		}
		if (androidDevices != null) {
			androidDevices.remove(device.getId());
		}
	}

	public void set(FIELD field, Object otherInfo) {
		if (store == null) {
			store = new HashMap<String, String>();
		}
		// Only String, Integer and Long values are stored: 42L becomes "42". Any other type,
		// including null, is printed and not stored.
		if (otherInfo instanceof String) {
			store.put(field.toString(), (String) otherInfo);
		} else if (otherInfo instanceof Integer || otherInfo instanceof Long) {
			store.put(field.toString(), otherInfo + "");
		} else {
			System.out.println("cannot serialize : " + otherInfo);
		}
	}

	public String getString(FIELD field) {
		return store != null ? store.get(field.toString()) : null;
	}

	public Long getLong(FIELD field) {
		if (store != null) {
			String value = store.get(field.toString());
			if (value != null) {
				// A stored value that is not a decimal long makes Long.parseLong throw
				// NumberFormatException.
				return Long.parseLong(value);
			}
		}
		return null;
	}

	public Long getLong(FIELD field, long defaultValue) {
		Long value = getLong(field);
		// A missing key gives defaultValue; a present but non-numeric one still throws from
		// getLong.
		return value == null ? defaultValue : value;
	}

	public int getTimezoneOffset() {
		return timezoneOffset == null ? 0 : timezoneOffset;
	}

	public void setTimezoneOffset(Integer timezoneOffset) {
		this.timezoneOffset = timezoneOffset;
	}

	public void remove(FIELD field) {
		if (store != null) {
			store.remove(field.toString());
		}
	}

	@Override
	public String getFullAppId() {
		// Builds the QUARERA full app id from the numeric id, the same value getIds lists second.
		return ToolString.getFullAppId(APP.QUARERA, id.toString());
	}

	public String getReferralCode() {
		return referralCode;
	}

	public void setReferralCode(String refferal) {
		this.referralCode = refferal;
	}

	public boolean isNotGuest() {
		// The exact negation of isGuest.
		return guest ? false : true;
	}
}
