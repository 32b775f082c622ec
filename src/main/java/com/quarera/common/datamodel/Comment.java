package com.quarera.common.datamodel;

import com.quarera.common.enums.APP;
import com.quarera.common.enums.COMMENT;
import com.quarera.common.enums.JCLASS;
import com.quarera.common.interfaces.AppModel;
import com.quarera.common.interfaces.Commentable;
import com.quarera.common.interfaces.HasDateCreation;
import com.quarera.common.interfaces.Model;
import com.quarera.common.interfaces.Thumbable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A comment on a Commentable object. It is identified by the app it came from and that app's id.
 */
public class Comment implements AppModel, HasDateCreation, Thumbable, Serializable
{
	/**
	 * Field enum
	 */
	public enum FIELD
	{
		all,
		objectType,
		type,
		app,
		objectId,
		ownerId,
		objectAppOwnerId,
		appUserId;
	}

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	///////////////////////////////////////////////////////////////
	// --- FIELDS
	///////////////////////////////////////////////////////////////

	private String content;

	private Date creationDate;

	private Commentable object;

	private JCLASS objectType;

	private String objectId;

	private String ownerId;

	private COMMENT type;

	private APP app;

	private String appId;

	private String appUserId;

	private String appOwnerId;

	private String objectParentId;

	private String objectAppOwnerId;

	///////////////////////////////////////////////////////////////
	// --- GETTERS & SETTERS
	///////////////////////////////////////////////////////////////

	/**
	 * Get the type.
	 * @return the type.
	 */
	public COMMENT getType()
	{
		return type;
	}

	/**
	 * Set the type.
	 * @param type
	 *            the type to set.
	 */
	public void setType( COMMENT type )
	{
		this.type = type;
	}

	protected Comment()
	{

	}

	/**
	 * @param type
	 */
	public Comment( COMMENT type )
	{
		setType( type );
	}

	/**
	 * Set the ownerId.
	 * @param ownerId
	 *            the ownerId to set.
	 */
	public void setOwnerId( String ownerId )
	{
		this.ownerId = ownerId;
	}

	/**
	 * Get the ownerId.
	 * @return the ownerId.
	 */
	public String getOwnerId()
	{
		return this.ownerId;
	}

	/**
	 * Get the creationDate.
	 * @return the creationDate.
	 */
	@Override
	public Date getDateCreation()
	{
		return this.creationDate;
	}

	/**
	 * Set the creationDate.
	 * @param creationDate
	 *            the creationDate to set.
	 */
	@Override
	public void setDateCreation( Date creationDate )
	{
		this.creationDate = creationDate;
	}

	/**
	 * Get the content.
	 * @return the content.
	 */
	public String getContent()
	{
		return this.content;
	}

	/**
	 * Set the content.
	 * @param content
	 *            the content to set.
	 */
	public void setContent( String content )
	{
		this.content = content;
	}

	/**
	 * Set the objectType.
	 * @param objectType
	 *            the objectType to set.
	 */
	public void setObjectType( JCLASS objectType )
	{
		this.objectType = objectType;
	}
	
	public void setObjectType( Class<?> objectType )
	{
		this.objectType = JCLASS.valueOf(objectType);
	}

	/**
	 * Get the objectType.
	 * @return the objectType.
	 */
	public Class<?> getObjectType()
	{
		// Throws NullPointerException if no object type has been set.
		return this.objectType.getJavaClass();
	}

	/**
	 * Set the objectId.
	 * @param objectId
	 *            the objectId to set.
	 */
	public void setObjectId( String objectId )
	{
		this.objectId = objectId;
	}

	/**
	 * Get the objectId.
	 * @return the objectId.
	 */
	public String getObjectId()
	{
		return this.objectId;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return this.app + "-" + this.appId + "-" + ownerId + "-" + getContent();
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarera.common.interfaces.AppModel#getIds()
	 */
	@Override
	public List<String> getIds()
	{
		// getId always returns null here, so in practice the list holds at most the full app id.
		List<String> ids = new ArrayList<>();
		if ( getId() != null ) {
			ids.add( String.valueOf( getId() ) );
		}
		if ( this.appId != null ) {
			ids.add( getFullAppId() );
		}
		return ids;
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarera.common.interfaces.Thumbable#getDirectUrl(int, int)
	 */
	@Override
	public String getDirectUrl( int width, int height )
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarera.common.interfaces.Thumbable#getThumbTitle()
	 */
	@Override
	public String getThumbTitle()
	{
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarera.common.interfaces.Identifiable#isUpdated()
	 */
	@Override
	public boolean isUpdated()
	{
		// A comment counts as updated once it has a creation date.
		return this.creationDate != null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarera.common.interfaces.Identifiable#copy
	 * (com.quarera.common.interfaces.Model)
	 */
	@Override
	public void copy( Model identifiable )
	{
		// Throws ClassCastException for anything that is not a Comment. The copy is shallow:
		// object is shared, and appOwner is not carried over.
		Comment comment = ((Comment)identifiable);
		this.content = comment.content;
		this.creationDate = comment.creationDate;
		this.object = comment.object;
		this.objectId = comment.objectId;
		this.objectType = comment.objectType;
		this.ownerId = comment.ownerId;
		this.type = comment.type;
		this.app = comment.app;
		this.appId = comment.appId;
		this.appUserId = comment.appUserId;
		this.appOwnerId = comment.appOwnerId;
		this.objectParentId = comment.objectParentId;
		this.objectAppOwnerId = comment.objectAppOwnerId;
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarera.common.interfaces.Model#isPersisted()
	 */
	@Override
	public boolean isPersisted()
	{
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarera.common.interfaces.Model#getField(java.lang.Enum)
	 */
	@SuppressWarnings( "unchecked" )
	@Override
	public <T> T getField( Enum<?> field )
	{
		// Only these five fields are mapped. all, objectType and objectAppOwnerId print a message
		// and return null.
		if ( field == FIELD.type ) {
			return (T)getType();
		} else if ( field == FIELD.app ) {
			return (T)getApp();
		} else if ( field == FIELD.objectId ) {
			return (T)getObjectId();
		} else if ( field == FIELD.ownerId ) {
			return (T)getOwnerId();
		} else if ( field == FIELD.appUserId ) {
			return (T)getAppUserId();
		}
		System.out.println( "Comment unmapped field : " + field.getClass() + "." + field );
		return null;
	}

	@Override
	public boolean equals( Object obj )
	{
		if ( obj != null && obj instanceof Comment ) {
			Comment comment = (Comment)obj;
			// Two comments with the same app and the same non-null appId are equal. Any other pair
			// falls back to identity.
			if ( this.app == comment.app && this.appId != null && this.appId.equals( comment.appId ) ) return true;
		}
		return super.equals( obj );
	}

	@Override
	public int hashCode()
	{
		// Stays consistent with equals: when appId is set, the hash depends only on app and appId.
		// Changing either of them while the comment sits in a hash set or map breaks lookups.
		if ( this.app == null || this.appId == null ) return super.hashCode();
		return this.app.hashCode() + this.appId.hashCode();
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarera.common.interfaces.AppModel#getApp()
	 */
	@Override
	public APP getApp()
	{
		return this.app;
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarera.common.interfaces.AppModel#getAppId()
	 */
	@Override
	public String getAppId()
	{
		return this.appId;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.quarera.common.interfaces.AppModel#setAppId(com.quarera.common
	 * .enums.APP, java.lang.String)
	 */
	@Override
	public void setAppId( APP app, String appId )
	{
		// Both values must be non-null, because equals, hashCode and getFullAppId rely on them
		// together.
		if ( app == null || appId == null ) throw new IllegalArgumentException( "app and appId can't be null" );
		this.app = app;
		this.appId = appId;
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarera.common.interfaces.AppModel#getFullAppId()
	 */
	@Override
	public String getFullAppId()
	{
		// Yields "APPID-" + app + "-" + appId. For example, app X and appId "42" give
		// "APPID-X-42". Returns null when appId is unset.
		return this.appId != null ? "APPID-" + app + "-" + appId : null;
	}

	/**
	 * Get the appOwnerId.
	 * @return the appOwnerId.
	 */
	public String getAppOwnerId()
	{
		return appOwnerId;
	}

	/**
	 * Get the fullAppOwnerId.
	 * @return the fullAppOwnerId.
	 */
	public String getFullAppOwnerId()
	{
		// Uses this comment's own app in the prefix, so appOwnerId is expected to belong to the
		// same app.
		return appOwnerId != null ? "APPID-" + app + "-" + appOwnerId : null;
	}

	/**
	 * Set the appOwnerId.
	 * @param appOwnerId
	 *            the appOwnerId to set.
	 */
	public void setAppOwnerId( String appOwnerId )
	{
		this.appOwnerId = appOwnerId;
	}

	/**
	 * Get the objectParentId.
	 * @return the objectParentId.
	 */
	public String getObjectParentId()
	{
		return objectParentId;
	}

	/**
	 * Set the objectParentId.
	 * @param objectAlbumId
	 *            the objectParentId to set.
	 */
	public void setObjectParentId( String objectAlbumId )
	{
		this.objectParentId = objectAlbumId;
	}

	/**
	 * Get the objectAppOwnerId.
	 * @return the objectAppOwnerId.
	 */
	public String getObjectAppOwnerId()
	{
		return objectAppOwnerId;
	}

	/**
	 * Set the objectAppOwnerId.
	 * @param objectAppOwnerId
	 *            the objectAppOwnerId to set.
	 */
	public void setObjectAppOwnerId( String objectAppOwnerId )
	{
		this.objectAppOwnerId = objectAppOwnerId;
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarera.common.interfaces.Model#isTemporary()
	 */
	@Override
	public boolean isTemporary()
	{
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarera.common.interfaces.AppModel#getAppUserId()
	 */
	@Override
	public String getAppUserId()
	{
		return appUserId;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.quarera.common.interfaces.AppModel#setAppUserId(java.lang.String)
	 */
	@Override
	public void setAppUserId( String appUserId )
	{
		this.appUserId = appUserId;
	}

	/**
	 * Get the object.
	 * @return the object.
	 */
	public com.quarera.common.interfaces.Commentable getObject()
	{
		return this.object;
	}

	/**
	 * Set the object.
	 * @param object
	 *            the object to set.
	 */
	public void setObject( com.quarera.common.interfaces.Commentable object )
	{
		this.object = object;
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarera.common.interfaces.HasId#getId()
	 */
	@Override
	public String getId()
	{
		// Comments have no id of their own, and setId ignores its argument. Identity comes from
		// app and appId.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarera.common.interfaces.HasId#setId(java.lang.String)
	 */
	@Override
	public void setId( String id )
	{
	}

	private SimpleUser appOwner;

	public SimpleUser getAppOwner()
	{
		return this.appOwner;
	}

	public void setAppOwner( SimpleUser appOwner )
	{
		this.appOwner = appOwner;
	}

}
