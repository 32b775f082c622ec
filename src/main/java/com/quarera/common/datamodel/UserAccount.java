package com.quarera.common.datamodel;

import com.google.appengine.api.datastore.Text;
import com.quarera.common.enums.APP;
import com.quarera.common.enums.CAPABILITY;
import com.quarera.common.interfaces.AppModel;
import com.quarera.common.interfaces.HasDateImport;
import com.quarera.common.interfaces.HasIndex;
import com.quarera.common.interfaces.Model;
import com.quarera.common.interfaces.Thumbable;
import com.quarera.common.tool.ToolString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to describe user's link to an application.
 */
public class UserAccount implements AppModel, HasDateImport, HasIndex, Thumbable, Serializable
{
	private static final long serialVersionUID = 1L;

	public enum FIELD
	{
		all,
		tokenText,
		tokenSecret,
		id,
		app, appId,
		email,
		userName,
		guid,
		customVariables,
		mostRecentFeedPhotoId,
		USERNAME_VALIDATED,
		nbErrors

	}


	/** Application's identifier*/
	private APP   app;

	/** Application user's id */
	private String appId;

	/** the "parent" appId in case of secondary account, for ex Facebook id for secondary account of type PAGE or GROUP */
	private String				appParentId;
	/** "type" of the account, PAGE/GROUP for FAcebook ...*/
	private String				type;

	/** This is the id as returned by the OpenID provider */
	private String   guid;

	/** Used for display purpose */
	private String userName;

	/** For Picassa we may have the user's email */
	private String email;

	/** Token text is the long-lived token from the OAuth - used to refresh the authToken */
	private Text tokenText;

	/** If the service uses OAuth1 this is the instance secret */
	private String tokenSecret;

	/** Date when token expires, NULL if no constraint */
	private Date tokenExpire;

	/** Id in the datastore */
	private String id;

	/** URL of the picture which represents the account */
	private String buddyIconUrl;

	/**Link to User object representing the same user in Quarera database*/
	private User owner;

	/**Quick access for different fields. In string format*/
	private String index = null;

	/**Map for storing different user account fields*/
	private Map<String, String> customVariables;

	/** Technical fields, import date */
	private Date				dateImport;

	/**Empty contructor*/
	@SuppressWarnings("unused")
	private UserAccount()
	{
	}

	/**
	 * Contructor. Every instantiation of this object should be made using the constructor
	 *
	 * @param app the social network
	 * @param appId the id of the user on the social network
	 */
	public UserAccount(APP app, String appId)
	{
		this.app = app;
		this.appId = appId;
		this.dateImport = new Date();
	}

	/**
	 * Contructor.
	 *
	 * @param simpleUser SimpleUser
	 */
	public UserAccount(SimpleUser simpleUser)
	{
		// The setter ignores blank icon URLs, which leaves buddyIconUrl null.
		this(simpleUser.getApp(), simpleUser.getAppId());
		this.setBuddyIconUrl(simpleUser.getBuddyIconUrl());
		this.setUserName(simpleUser.getUserName());
	}

	/* (non-Javadoc)
	 * @see com.quarera.common.interfaces.AppModel#getId()
	 */
	@Override
	public String getId()
	{
		return this.id;
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarera.common.interfaces.AppModel#setId(java.lang.String)
	 */
	@Override
	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * @return the owner
	 */
	public User getOwner()
	{
		return this.owner;
	}

	/**
	 * @param user the owner to set
	 */
	public void setOwner(User user)
	{
		this.owner = user;
		//Prevent "back and forth" calls
		//Client has to understand that this account is linked
		if (!user.getUserAccounts().contains(this))
		{
			user.addAccount(this);
		}
	}

	/**
	 * @return the userName
	 */
	public String getUserName()
	{
		return this.userName;
	}

	/**
	 * @param userName String
	 */
	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	/**
	 * @return the email
	 */
	public String getEmail()
	{
		return this.email;
	}

	/**
	 * @param email the email to set
	 */
	public void setEmail(String email)
	{
		this.email = email;
	}

	/* (non-Javadoc)
	 * @see com.quarera.common.interfaces.AppModel#getApp()
	 */
	@Override
	public APP getApp()
	{
		return this.app;
	}

	/* (non-Javadoc)
	 * @see com.quarera.common.interfaces.AppModel#getAppId()
	 */
	@Override
	public String getAppId()
	{
		return this.appId;
	}

	/**
	 * @param token
	 */
	public void setToken(String token)
	{
		// null clears the token. Otherwise it is wrapped in a datastore Text, which holds longer
		// values than a datastore String property.
		if (token == null)
		{
			this.tokenText = null;
		}
		else
		{
			this.tokenText = new Text(token);
		}
	}

	/**
	 * @return the token
	 */
	public String getToken()
	{
		return this.tokenText == null ? null : this.tokenText.getValue();
	}

	/**
	 * @param s the buddyIcon to set
	 */
	public void setBuddyIconUrl(String s)
	{
		//a blank value doesn't override the current buddy icon
		if (ToolString.isNotBlank(s))
		{
			this.buddyIconUrl = s;
		}
	}

	public String getBuddyIconUrlDisplay()
	{
		return ToolString.isBlank(this.buddyIconUrl) ? getBuddyIconUrlDefault() : this.buddyIconUrl;
	}

	/**
	 * @return the buddyIcon
	 */
	public String getBuddyIconUrl()
	{
		return this.buddyIconUrl;
	}

	/**
	 * Return a user picture depending of their Quarera user id
	 * @return a url of a default buddy icon
	 */
	public String getBuddyIconUrlDefault()
	{
		// The owner's id is preferred, so every account of one user gets the same default icon.
		// Otherwise appId is used, and it must then be non-null.
		String refId = this.appId;

		if (owner != null && owner.getId() != null)
		{
			refId = this.owner.getId();
		}

		// hashCode() % 17 lies in -16..16, and Math.abs maps it to 0..16. For example, a hashCode
		// of -35 gives -1, so the icon is 1.png. Taking the modulo before Math.abs keeps
		// Integer.MIN_VALUE from producing a negative index.
		int indice = Math.abs(refId.hashCode() % User.NB_BUDDY);

		return ToolString.toUrl("images", "buddy", indice + ".png");
	}

	@Override
	public boolean equals(Object o)
	{
		boolean equal = false;

		if (o != null && UserAccount.class.equals(o.getClass()))
		{
			UserAccount ua = (UserAccount) o;
			// Accounts are equal when app and appId match. If this account lacks either one, only
			// the same instance is equal.
			equal = (this.app != null && this.appId != null && this.app.equals(ua.app) && this.appId.equals(ua.appId));

			if (!equal)
			{
				equal = super.equals(o);
			}
		}

		return equal;
	}

	@Override
	public int hashCode()
	{
		// Kept in line with equals: accounts with the same app and appId hash alike, and the rest
		// use the identity hash.
		if (this.app != null && this.appId != null)
		{
			return this.app.hashCode() + this.appId.hashCode();
		}
		return super.hashCode();
	}

	@Override
	public String toString()
	{
		return app + "-" + appId + "-" + userName + (email != null ? " (" + email + ")" : "");
	}

	public boolean isCapable(CAPABILITY... capabilities)
	{
		boolean ok = false;
		for (CAPABILITY c : capabilities)
		{
			// True only if the app has every requested capability, and true when none are passed.
			// app must be non-null.
			if (!this.app.isCapable(c))
			{
				return ok;
			}
		}

		ok = true;
		return ok;
	}

	@Override
	public UserAccount clone()
	{
		// The clone comes from the private constructor and copy() never sets id, owner, index or
		// dateImport, so these stay null.
		UserAccount clone = new UserAccount();
		clone.copy(this);
		return clone;
	}

	@Override
	public String getDirectUrl(int width, int height)
	{
		return getBuddyIconUrlDisplay();
	}

	@Override
	public String getThumbTitle()
	{
		return this.userName;
	}

	@Override
	public String getFullAppId()
	{
		return "APPID-" + this.app + "-" + this.appId;
	}

	@Override
	public boolean isUpdated()
	{
		return (this.appId != null);
	}

	@Override
	public List<String> getIds()
	{
		List<String> list = new ArrayList<String>();
		if (getId() != null)
		{
			list.add(getId());
		}
		if (getAppId() != null)
		{
			list.add(getFullAppId());
		}
		//The guid is also referenced as a Google app id
		if (getGuid() != null)
		{
			// For example, guid "abc" gives "APPID-GOOGLE-abc", the same form getFullAppId builds
			// for a GOOGLE account.
			list.add("APPID-" + APP.GOOGLE + "-" + getGuid());
		}
		return list;
	}

	@Override
	public void copy(Model model)
	{
		UserAccount ua = (UserAccount)model;
		this.app = ua.app;
		this.appId = ua.appId;
		this.appParentId = ua.appParentId;
		this.type = ua.type;
		this.guid = ua.guid;
		this.userName = ua.userName;
		this.email = ua.email;
		this.buddyIconUrl = ua.buddyIconUrl;
		this.tokenText = ua.tokenText;
		this.tokenSecret = ua.tokenSecret;
		this.tokenExpire = ua.tokenExpire;
		// Only customVariables gets its own map. The token Text and the tokenExpire Date are
		// shared with the source.
		this.customVariables = ua.customVariables == null ? null : new HashMap<String, String>(ua.customVariables);
	}

	@Override
	public boolean isPersisted()
	{
		return this.id != null;
	}

  @Override
  public <T> T getField(Enum<?> field)
  {
    System.out.println("UserAccount unmapped field : " + field);
    return null;
  }

  @Override
  public String getAppUserId()
  {
    // For facebook, sub-accounts (group, page...) use the id of the parent account
    return app == APP.FACEBOOK && ToolString.isNotBlank(appParentId) ? appParentId : appId;
  }

  @Override
  public void setAppUserId(String appUserId)
  {
  }

  public void setTokenSecret(String tokenSecret)
  {
    this.tokenSecret = tokenSecret;
  }

  public String getTokenSecret()
  {
    return tokenSecret;
  }

  public void setGuid(String guid)
  {
    this.guid = guid;
  }

  public String getGuid()
  {
    return guid;
  }

  @Override
  public void setAppId(APP app, String appId)
  {
    this.app = app;
    this.appId = appId;
  }

  public Date getTokenExpire()
  {
    return tokenExpire;
  }

  public void setTokenExpire(Date tokenExpire)
  {
    this.tokenExpire = tokenExpire;
  }

  /**
   * Store a custom variable under the form field - value.
   * @param field FIELD the custom constant variable
   * @param value String the value
   */
	public void addCustomVariable(FIELD field, String value)
	{
		if (this.customVariables == null)
    {
    	this.customVariables = new HashMap<String, String>();
    }
    // Keys are FIELD constant names, so getCustomVariable finds a value only through the same
    // constant.
    this.customVariables.put(field.toString(), value);
	}

	/**
   * Get a previously set custom variable
   * @param field FIELD
   * @return String
   */
  public String getCustomVariable(FIELD field)
	{
	  return customVariables != null ?
      customVariables.get(field.toString()) :
        null;
	}

	/**
	 * @return the customVariables
	 */
	public Map<String, String> getCustomVariables()
	{
		// Never returns null. The map is the live one, so edits through it change this account.
		if (this.customVariables == null)
		{
			this.customVariables = new HashMap<String, String>();
		}
		return customVariables;
	}

  @Override
  public boolean isTemporary()
  {
    return app == APP.LOCAL;

  }

  @Override
  public String getIndex()
  {
    // Built once and cached, so later changes to app, appId, userName or email do not refresh it.
    // For example, FACEBOOK, "42", "Bob" with no email gives "facebook-42-bob " with a trailing
    // space.
    if (index == null)
    {
      String idx = this.app + "-" + this.appId + "-" + this.userName + " ";
      if (this.email != null)
      {
    	  idx += this.email;
      }

      idx = ToolString.replaceAccents(idx.toLowerCase());
      this.index = idx;
    }
    return index;
  }

  @Override
  public void addIndex(String index)
  {
  }

  public String getAppParentId()
{
	return appParentId;
}

public void setAppParentId(String appParentId)
{
	this.appParentId = appParentId;
}

public String getType()
{
	return type;
}

public void setType(String type)
{
	this.type = type;
}

@Override
  public void setDateImport(Date date)
  {
    this.dateImport = date;
  }

	/**
	 * owner must be set whenever dateImport is null. Public constructors always set dateImport, so
	 * a null here comes from the private constructor, a clone, or setDateImport(null).
	 */
	@Override
	public Date getDateImport()
  {
    // If not set, take the date of user creation
	  
		return this.dateImport == null ? this.owner.getDateCreation() : this.dateImport;
  }
}
