package com.quarera.common.enums;

/**
 * Capabilities we may need for a given APP in order to implement all of Quarera features.
 */
public enum CAPABILITY
{
	//Classical capabilities
	/**
	 * When a user can gather its albums on a social network
	 */
	ALBUMS,
	/**
	 * When an APP has a feed of recently added pictures by the current user
	 */
	FEED,
	
	/** When an APP has a feed of recently of the current user's friends */
	FRIENDS_FEED,
	
	
	/**When you can retrieve a list of user's connections* */
	CONTACT,
	/** When you can follow some users like on Twitter. */
	FOLLOW,
	/**
	 * When you can see the public photos of somebody else
	 */
	PUBLIC_PHOTOS,
	/**
	 * When an APP only proposes public photos
	 */
	ALL_PUBLIC,
	
	/**
	 * Authentication with OpenID AND get OAuth1 token
	 */
	AUTH_OPENID_HYBRID,
	
	/**
	 * You can like a photo
	 */
	PHOTO_LIKES,
	/**
	 * You can comment a photo
	 */
	PHOTO_COMMENTS,
	/**
	 * You can add a comment
	 */
	CREATE_COMMENT,
	/**
	 * Simple scope with one elt,  no "s needed for OAuth scope. Eg = Instagram
	 */
	SCOPE_URL_ENCODER_NOT_SUPPORTED,
	
	/**
	 * whether the APP permits Quarera to imports multiple accounts per user
	 */
	SUB_ACCOUNTS,

	/**
   * Use streaming API
   */
  TWITTER_STREAM,
	
	/**
	 * You can reshare a photo
	 */
	PHOTO_RESHARE,
	
	/**
	 * You can get all the comments, likes,reshares in one shot
	 */
	PHOTO_COMMENTS_LIKES_RESHARES,
	
	/**
	 * To differentiate the Quarera App, you can follow friends...
	 */
	QUARERA_FOLLOW,
	
	/**
	 * This APP proposes a printing service to Quarera
	 */
	PRINT,
	
	/**
	 * This APP is useless or not working anymore
	 */
	DEPRECATED,
	
	/**
	 * This APP is able to POST to APP pages...
	 */
	POST,
	
  /**
   * This APP has an AUTOSHARE service possible
   */
  AUTOSHARE,

  /**Robot APP fetch all the public photos */
  ROBOT,
  
  /**Can search by tag for photo */
  TAG_SEARCH;
	
}
