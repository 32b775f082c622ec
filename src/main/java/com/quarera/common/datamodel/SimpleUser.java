package com.quarera.common.datamodel;

import com.google.common.collect.Collections2;
import com.quarera.common.FUNCTION;
import com.quarera.common.enums.APP;
import com.quarera.common.interfaces.AppModel;
import com.quarera.common.interfaces.HasIndex;
import com.quarera.common.interfaces.Model;
import com.quarera.common.interfaces.Thumbable;
import com.quarera.common.tool.ToolString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SimpleUser implements AppModel, HasIndex, Thumbable, Serializable {

	private static final long serialVersionUID = 1L;

	public static enum TYPE {
		contact, contact_of_contact, fake, add_account
	}

	public static enum FIELD {
		all, app, appUserId, type
	}

	// optionnal access to the real user
	private transient User user;

	private APP app;

	private String appId;

	private String appUserId;
	private String index = null;

	private String realName;
	private String username;
	private String buddyIconUrl;
	private Set<SimpleUser> accounts;

	// type de contact, contact par défaut si non renseigné
	private TYPE type;

	protected SimpleUser() {
		// empty, usefull for lean deserialization
	}

	public SimpleUser(User u) {
		setAppId(APP.QUARERA, u.getId());
		this.user = u;
		this.username = u.getUserName();
		this.buddyIconUrl = u.getBuddyIconUrl();

		// accounts
		for (UserAccount account : u.getUserAccounts()) {
			addAccount(new SimpleUser(account));
		}
	}

	public SimpleUser(UserAccount a) {
		setAppId(a.getApp(), a.getAppId());
		this.username = a.getUserName();
		this.buddyIconUrl = a.getBuddyIconUrl();
		this.appUserId = a.getAppId();
	}

	public SimpleUser(APP app, String id) {
		setAppId(app, id);
	}

	@Override
	@Deprecated
	public void setId(String id) {
		if (id != null) {
			// This accepts what getId returns: a full id starting with "APPID" is split back into
			// app and id, and anything else is taken as a bare QUARERA id. APP.valueOf throws if
			// the app part names no constant.
			if (id.startsWith("APPID")) {
				String[] appIdAndId = ToolString.parseFullAppId(id);
				setAppId(APP.valueOf(appIdAndId[0]), appIdAndId[1]);
			} else {
				setAppId(APP.QUARERA, id);
			}
		}
	}

	public void setBuddyIconUrl(String buddyIconUrl) {
		// Blank values are ignored, so this setter cannot clear the icon.
		if (ToolString.isNotBlank(buddyIconUrl)) {
			this.buddyIconUrl = buddyIconUrl;
		}
	}

	public String getBuddyIconUrlDisplay() {
		// The icon comes from the linked User first, then the stored URL, then a Facebook graph
		// URL, then the hashed default.
		if (user != null) {
			return user.getBuddyIconUrlDisplay();
		}
		if (ToolString.isBlank(buddyIconUrl)) {
			if (app == APP.FACEBOOK) {
				return "https://graph.facebook.com/" + appId + "/picture";
			} else {
				return getBuddyIconUrlDefault();
			}
		}
		return buddyIconUrl;
	}

	public String getBuddyIconUrl() {
		return buddyIconUrl;
	}

	public String getBuddyIconUrlDefault() {
		// The remainder keeps the icon number within 0 to 16, and abs handles negative hashes. For
		// example, a hash of -20 gives -20 % 17 = -3, which becomes "3.png".
		return ToolString.toUrl("images", "buddy", Math.abs(appId.hashCode()
				% User.NB_BUDDY)
				+ ".png");
	}

	public void setUserName(String userName) {
		this.username = userName;
	}

	public String getUserName() {
		return username;
	}

	@Override
	public APP getApp() {
		return app;
	}

	@Override
	public String getDirectUrl(int thumbIndex, int blocDim) {
		return this.getBuddyIconUrlDisplay();
	}

	@Override
	public String getThumbTitle() {
		return ToolString.isNotBlank(realName) ? realName : getUserName();
	}

	/**
	 * Two SimpleUser are equal if they share the same app and the same appId.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof SimpleUser) {
			SimpleUser u = (SimpleUser) obj;
			// Identity is the app plus the id inside that app, so the same person seen through two
			// apps gives two unequal objects. Both fields must be set before comparing or hashing.
			return app == u.app && appId.equals(u.appId);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// This uses the same two fields as equals, so equal objects hash alike. Changing app or
		// appId through setAppId or copy while the object sits in a HashSet leaves it filed under
		// its old hash.
		return 31 * (527 + app.hashCode()) + appId.hashCode();
	}

	@Override
	public String toString() {
		return app + "-" + appId + " (" + appUserId + ") -" + username;
	}

	@Override
	public boolean isUpdated() {
		return buddyIconUrl != null || username != null;
	}

	/**
	 * My id followed by the full app ids of my accounts.
	 */
	@Override
	public List<String> getIds() {
		List<String> ids = new ArrayList<String>();
		ids.add(getId());
		if (accounts != null) {
			ids.addAll(Collections2.transform(accounts, FUNCTION.TO_FULLAPPID));
		}
		return ids;
	}

	@Override
	public String getAppId() {
		return appId;
	}

	@Override
	@Deprecated
	public String getId() {
		// QUARERA ids stay bare and every other app gets the full "APPID-" form, so setId can
		// read either back.
		return app == APP.QUARERA ? getAppId() : getFullAppId();
	}

	@Override
	public String getFullAppId() {
		return "APPID-" + app + "-" + appId;
	}

	@Override
	public void copy(Model model) {
		SimpleUser u = (SimpleUser) model;

		// A non-QUARERA source never overwrites a QUARERA user. It only updates the matching
		// account, and only when one exists.
		if ((app == APP.QUARERA && u.app != APP.QUARERA)) {
			// mise à jour d'un user d'une autre app sur un user de quarera :
			// on ne met à jour que le compte correspondant, s'il existe
			if (accounts != null) {
				SimpleUser simpleUser = getAccount(u.app);
				if (simpleUser != null) {
					simpleUser.copy(u);
				}
			}
		} else {
			this.app = u.app;
			this.appId = u.appId;
			this.appUserId = u.appUserId;
			this.buddyIconUrl = u.buddyIconUrl;
			this.username = u.username;
			this.realName = u.realName;
			if (u.accounts != null) {
				if (accounts == null) {
					// With no accounts of its own, this object takes the source's set instance
					// itself, so later changes to either set show in both.
					accounts = u.accounts;
				} else {
					accounts.clear();
					accounts.addAll(u.accounts);
				}
			}
		}
	}

	@Override
	public boolean isPersisted() {
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getField(Enum<?> field) {
		Object val;
		// Only FIELD.app is mapped. Every other field is logged and yields null.
		if (field == com.quarera.common.datamodel.SimpleUser.FIELD.app) {
			val = this.getApp();
		} else {
			System.out.println("SimpleUser unmapped field : " + field);
			val = null;
		}
		return (T) val;
	}

	private SimpleUser getAccount(APP app) {
		if (accounts != null) {
			for (SimpleUser u : accounts) {
				if (u.getApp() == app) {
					return u;
				}
			}
		}
		return null;
	}

	private void addAccount(SimpleUser simpleUser) {
		if (accounts == null) {
			accounts = new HashSet<SimpleUser>();
		}
		for (SimpleUser u : accounts) {
			// An account equal by app and appId is merged into the existing one instead of being
			// added again.
			if (u.equals(simpleUser)) {
				// duplicate
				u.copy(simpleUser);
				return;
			}
		}
		accounts.add(simpleUser);
		index = null;
	}

	public Collection<SimpleUser> getAccounts() {
		if (accounts == null) {
			accounts = new HashSet<SimpleUser>();
		}
		return Collections.unmodifiableCollection(accounts);
	}

	@Override
	public String getIndex() {
		// The index is cached. Only addAccount clears it, so other setters leave it unchanged. It
		// is lowercased and has its accents replaced.
		if (index == null) {
			String intermediate = app + " " + appId + " " + username;

			// index autres comptes
			if (app == APP.QUARERA) {
				for (SimpleUser a : getAccounts()) {
					intermediate += " " + a.getAppId() + " " + a.getUserName();
				}
			}

			index = ToolString
					.replaceAccents(intermediate.toLowerCase());
		}
		return index;
	}

	@Override
	public void setAppId(APP app, String id) {
		this.app = app;
		this.appId = id;
	}

	@Override
	public boolean isTemporary() {
		return false;
	}

	@Override
	public void addIndex(String index) {
	}

	@Override
	public String getAppUserId() {
		return appUserId;
	}

	@Override
	public void setAppUserId(String appUserId) {
		this.appUserId = appUserId;
	}

	public TYPE getType() {
		// An unset type reads as contact.
		if (type == null) {
			return TYPE.contact;
		}
		return type;
	}

	public void setType(TYPE type) {
		this.type = type;
	}

	public boolean isUser(User u) {
		// A LOCAL entry matches any user, even null.
		return app == APP.LOCAL || (u != null && u.getIds().contains(getFullAppId()));
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}
}
