/*
 * Describes each external service as a constant holding its display name, site, logout URL, OAuth
 * token parameter, optional OAuth2 endpoints, optional privacy list and a set of capabilities.
 * Callers ask one constant through isCapable, or list every constant with a given capability
 * through getApps, which scans values() in declaration order. Each constant owns a mutable
 * capability list, so addCapability and removeCapability change what isCapable and getApps report
 * for the whole runtime. The oAuth2 and privacies fields are null for many constants, and
 * oauthScopes holds an entry for GOOGLE only.
 */
package com.quarera.common.enums;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An enum describing the external services possible for Quarera.
 */
public enum APP
{
	/**
	 * Facebook
	 */
	FACEBOOK("Facebook", "www.facebook.com", "http://www.facebook.com/logout.php", "", new OAuth2("https://www.facebook.com/dialog/oauth", "https://graph.facebook.com/oauth/access_token", "user_photos,email"), 
			Arrays.asList( PRIVACY.PRIVATE, PRIVACY.FACEBOOK_FRIENDS_AND_THEIR_FRIENDS, PRIVACY.FACEBOOK_FRIENDS_ONLY, PRIVACY.PUBLIC), 
			CAPABILITY.ALBUMS, CAPABILITY.SUB_ACCOUNTS, CAPABILITY.FEED),

	/**
	 * Instagram
	 */
	INSTAGRAM("Instagram", "instagram.com", "", "", new OAuth2("https://api.instagram.com/oauth/authorize", "https://api.instagram.com/oauth/access_token", "basic+comments+likes+relationships"), 
			null, 
			CAPABILITY.ALBUMS, CAPABILITY.FEED, CAPABILITY.SCOPE_URL_ENCODER_NOT_SUPPORTED, CAPABILITY.TWITTER_STREAM, CAPABILITY.ALL_PUBLIC),

	/**
	 * Tumblr
	 */
	TUMBLR("Tumblr", "www.tumblr.com", "", "", null,
			null,
			CAPABILITY.SUB_ACCOUNTS, CAPABILITY.ALL_PUBLIC, CAPABILITY.FEED),

	/**
	 * Flickr
	 */
	FLICKR("Flickr", "www.flickr.com", "http://www.flickr.com/logout.gne", "", null,
			Arrays.asList( PRIVACY.PRIVATE, PRIVACY.FLICKR_FAMILY_ONLY, PRIVACY.FLICKR_FRIENDS_ONLY, PRIVACY.PUBLIC),
			CAPABILITY.ALBUMS, CAPABILITY.FEED),

	/**
	 * Twitter
	 */
	TWITTER("Twitter", "www.twitter.com", "http://twitter.com/logout", "",
			null,null,
			CAPABILITY.DEPRECATED),

	/**
	 * 500px
	 */
	PX500("500px", "500px.com", "", "", null, null,
			CAPABILITY.ALBUMS, CAPABILITY.ALL_PUBLIC, CAPABILITY.FEED),

	/**
	 * Google
	 */
	GOOGLE("Google", "www.google.com", "https://www.google.com/accounts/Logout", "openid.ext2.request_token",
			new OAuth2("https://accounts.google.com/o/oauth2/auth",
			     "https://accounts.google.com/o/oauth2/token",
			     "http://www.google.com/m8/feeds/ http://picasaweb.google.com/data/ https://www.googleapis.com/auth/plus.me"),
			 Arrays.asList(PRIVACY.PRIVATE,PRIVACY.GOOGLE_USERS_WITH_LINK, PRIVACY.PUBLIC),
			 CAPABILITY.AUTH_OPENID_HYBRID, CAPABILITY.ALBUMS, CAPABILITY.FEED),

	/**
	 * Dropbox
	 */
	DROPBOX("Dropbox", "www.dropbox.com", "", "",
			new OAuth2("https://www.dropbox.com/1/oauth2/authorize",
			    "https://api.dropboxapi.com/1/oauth2/token",
			    null),
			null,
			CAPABILITY.FEED, CAPABILITY.ALBUMS),

	/**
	 * Live
	 */
	LIVE("Live", "live.com", "", "",
			new OAuth2("https://oauth.live.com/authorize",
			    "https://oauth.live.com/token",
			    "wl.basic,wl.offline_access,wl.contacts_photos"),
		null,
		CAPABILITY.ALBUMS),

	/**
	 * Photobucket
	 */
	PHOTOBUCKET("Photobucket", "photobucket.com", "", "",
			null, null, CAPABILITY.ALBUMS, CAPABILITY.FEED),

	/**
	 * Shutterfly
	 */
	SHUTTERFLY("Shutterfly", "shutterfly.com", "", "", null, null, CAPABILITY.DEPRECATED),

	/**
	 * Local
	 */
	LOCAL("Local", "", "", "", null, null,
			CAPABILITY.ALBUMS, CAPABILITY.FEED),

	/**
	 * Twitpic
	 */
	TWITPIC("Twitpic", "twitpic.com", "", "", null, null, CAPABILITY.DEPRECATED),

	/**
	 * Yfrog
	 */
	YFROG("Yfrog", "yfrog.com", "", "", null, null, CAPABILITY.DEPRECATED),

	/**
	 * Yahoo
	 */
	YAHOO("Yahoo", "www.yahoo.com", "https://login.yahoo.com/config/login?logout=1", "openid.oauth.request_token", null, null, CAPABILITY.DEPRECATED),

	/**
	 * Quarera!
	 */
	QUARERA("Quarera", "www.quarera.com", "http://www.quarera.com/", "", null, null),

	/**
	 * Picplz
	 */
	PICPLZ("Picplz", "picplz.com", "", "", null, null, CAPABILITY.DEPRECATED),

	/**
	 * Lockerz
	 */
	LOCKERZ("Lockerz", "lockerz.com", "", "", null, null, CAPABILITY.DEPRECATED),

	/**
	 * MobyPicture
	 */
	MOBY("mobypicture", "mobypicture.com", "", "", null, null, CAPABILITY.DEPRECATED),

	/**
	 * Other
	 */
	OTHER("Other", "", "", "", null, null, CAPABILITY.DEPRECATED),
	
	/**
	 * Walgreens
	 */
	WALGREENS("Walgreens", "www.walgreens.com", "http://www.walgreens.com/", "", null, null),
	
	/**
	 * Kodak
	 */
	KODAK("Kodak", "www.kodak.com", "http://www.kodak.com/", "", null, null),

	/**
	 * Pwinty
	 */
	PWINTY("Pwinty", "www.pwinty.com", "http://www.pwinty.com/", "", null, null);


	/**
	 * Maps a service and a capability to an OAuth scope string; it is filled once by the static
	 * block below, where GOOGLE gets the only entry.
	 */
	static final Map<APP, Map<CAPABILITY, String>>	oauthScopes = new HashMap<APP, Map<CAPABILITY, String>>();

	/**
	 * Enum static initializers run after every constant has been built, so GOOGLE is already
	 * usable as a map key here.
	 */
	static
	{
		//Google capabilities
		Map<CAPABILITY, String> m = new HashMap<CAPABILITY, String>();
		// Same text as the scope in GOOGLE's OAuth2 endpoints above; the two are separate
		// literals, so editing one leaves the other unchanged.
		m.put(CAPABILITY.ALBUMS, "http://www.google.com/m8/feeds/ http://picasaweb.google.com/data/ https://www.googleapis.com/auth/plus.me");
		oauthScopes.put(GOOGLE, m);
	}

	private final String simpleName;
	private final String website;
	private final String logoutUrl;
	/**
	 * Non-empty only for GOOGLE and YAHOO; every other constant passes an empty string.
	 */
	private final String oauthTokenParam;
	/**
	 * Null for constants built without endpoints, such as TUMBLR, FLICKR or PX500, so callers of
	 * getoAuth2 must handle null.
	 */
	private final OAuth2   oAuth2;

	private final List<CAPABILITY> capabilities;
	/**
	 * Null for constants built without a list; where present it comes from Arrays.asList, so its
	 * size is fixed.
	 */
	private final List<PRIVACY> privacies;

	public static class OAuth2
	{
		private final String   authorizeUrl;
		private final String   tokenUrl;
		private final String   scope;

		/**
		 * Private, so only code in this enum can build endpoint sets; scope may be null, as for
		 * DROPBOX.
		 */
		private OAuth2(String authorizeUrl, String tokenUrl, String scope)
		{
			this.authorizeUrl = authorizeUrl;
			this.tokenUrl = tokenUrl;
			this.scope = scope;
		}

    public String getTokenUrl()
    {
      return tokenUrl;
    }

    public String getAuthorizeUrl()
    {
      return authorizeUrl;
    }

    public String getScope()
    {
      return scope;
    }
	}

	private APP(String simpleName, String website, String logoutUrl, String oauthTokenParameter, OAuth2 oAuth2,
			List<PRIVACY> privacies, CAPABILITY... capabilities)
	{
		this.simpleName = simpleName;
		this.website = website;
		this.logoutUrl = logoutUrl;
		this.oauthTokenParam = oauthTokenParameter;
		this.oAuth2 = oAuth2;
		// Copied into an ArrayList because the Arrays.asList view is fixed-size and would reject
		// add and remove; with no varargs, as for QUARERA or KODAK, the list is empty and
		// isCapable is false for every capability.
		this.capabilities = new ArrayList<CAPABILITY>(Arrays.asList(capabilities));
		// Stored as passed, without a copy.
		this.privacies = privacies;
	}

	/**
	 * @return simple name of the social service provider
	 */
	public String getSimpleName()
	{
		return this.simpleName;
	}

	/**
	 * To quickly check if our application is capable of a certain action on a remote service
	 * @param cap CAPABILITY
	 * @return boolean
	 */
	public boolean isCapable(CAPABILITY cap)
	{
		// Linear search of this constant's list; for example FACEBOOK answers true for
		// SUB_ACCOUNTS and false for PRINT.
		return this.capabilities.contains(cap);
	}

	public void addCapability(CAPABILITY cap)
	{
	  // Duplicates are kept, and the change is seen by every caller of this constant in the same
	  // runtime.
	  this.capabilities.add(cap);
	}

  public void removeCapability(CAPABILITY cap)
  {
    // Removes one occurrence only: after two addCapability calls with the same value, one removal
    // still leaves isCapable true.
    this.capabilities.remove(cap);
  }

	/**
	 * @return the capabilities
	 */
	public List<CAPABILITY> getCapabilities()
	{
		// Returns the live list, so edits made through it act like addCapability or
		// removeCapability.
		return this.capabilities;
	}


  /**
	 * @return the privacies
	 */
	public List<PRIVACY> getPrivacies()
	{
		// May be null, for example for INSTAGRAM or TUMBLR.
		return this.privacies;
	}

	/**
	 * @return the website
	 */
	public String getWebsite()
	{
		return this.website;
	}

	/**
	 * @return the logoutUrl
	 */
	public String getLogoutUrl()
	{
		return this.logoutUrl;
	}

	/**
	 * @return the oauthTokenParam
	 */
	public String getOauthTokenParam()
	{
		return this.oauthTokenParam;
	}

	/**
	 * @return the oAuth2
	 */
	public OAuth2 getoAuth2()
	{
		return this.oAuth2;
	}

	/**
	 * Gets a list of the APPs that are capable of a certain capability.
	 * @param capability the capability the returned APPs must have.
	 * @return the list of APPs that are capable of that capability.
	 */
	public static List<APP> getApps(CAPABILITY capability)
	{
		// A new list on each call, so callers may change it without touching any constant.
		List<APP> apps = new ArrayList<APP>();

		for (APP app : APP.values())
		{
			// Reflects capabilities added or removed at runtime; with the declared lists,
			// SUB_ACCOUNTS yields [FACEBOOK, TUMBLR].
			if (app.isCapable(capability))
			{
				apps.add(app);
			}
		}

		return apps;
	}
}
