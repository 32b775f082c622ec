package com.quarera.common.datamodel;

import com.quarera.common.enums.APP;
import com.quarera.common.interfaces.Model;
import com.quarera.common.interfaces.Thumbable;
import com.quarera.common.tool.ToolString;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A feed message carried as a Photo. Its identity, equality and hash all derive from type alone.
 */
public class EngagementMessage extends Photo
{
	public static final int DEFAULT_FREQUENCY = 12;

	private static final long serialVersionUID = 7751483976045180929L;

	private String type;

	private String message;

	private Date dateCreation;

	private String imageUrl;

	private String intentUri;

	private String actionUrl;

	private String actionMessage;

	/**
	 * Applies when the protected constructor is used. The public constructors always set frequency
	 * explicitly.
	 */
	private int frequency = DEFAULT_FREQUENCY;

	private boolean acknowledgeOnClick = true;

	private boolean dismissOnClick = false;

	private transient String feedName;

	protected EngagementMessage()
	{
	}

	/**
	 * @param type
	 * @param frequency
	 */
	public EngagementMessage( String type, int frequency )
	{
		setFrequency( frequency );
		setType( type );
	}

	/**
	 * @param type
	 */
	public EngagementMessage( String type )
	{
		this( type, DEFAULT_FREQUENCY );
	}

	/**
	 * @return the type
	 */
	public String getType()
	{
		return this.type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType( String type )
	{
		this.type = type;
	}

	/**
	 * @return the message
	 */
	public String getMessage()
	{
		return this.message;
	}

	/**
	 * @param friendlyMessage
	 *            the message to set
	 */
	public void setMessage( String friendlyMessage )
	{
		this.message = friendlyMessage;
	}

	/**
	 * @return the dateCreation
	 */
	@Override
	public Date getDateCreation()
	{
		return this.dateCreation;
	}

	/**
	 * @param dateCreation
	 *            the dateCreation to set
	 */
	@Override
	public void setDateCreation( Date dateCreation )
	{
		this.dateCreation = dateCreation;
	}

	/**
	 * @return the imageUrl
	 */
	public String getImageUrl()
	{
		return this.imageUrl;
	}

	/**
	 * @param imageUrl
	 *            the imageUrl to set
	 */
	public void setImageUrl( String imageUrl )
	{
		this.imageUrl = imageUrl;
	}

	/**
	 * @return the intentUri
	 */
	public String getIntentUri()
	{
		return this.intentUri;
	}

	/**
	 * @param intentUri
	 *            the intentUri to set
	 */
	public void setIntentUri( String intentUri )
	{
		this.intentUri = intentUri;
	}

	/**
	 * @return the actionUrl
	 */
	public String getActionUrl()
	{
		return this.actionUrl;
	}

	/**
	 * @param actionUrl
	 *            the actionUrl to set
	 */
	public void setActionUrl( String actionUrl )
	{
		this.actionUrl = actionUrl;
	}

	/**
	 * @return the actionMessage
	 */
	public String getActionMessage()
	{
		return this.actionMessage;
	}

	/**
	 * @param actionMessage
	 *            the actionMessage to set
	 */
	public void setActionMessage( String actionMessage )
	{
		this.actionMessage = actionMessage;
	}

	/** Not persisted */
	private transient Object object;

	/**
	 * Get the object.
	 * @return the object.
	 */
	public Object getObject()
	{
		return this.object;
	}

	/**
	 * Set the object.
	 * @param object
	 *            the object to set.
	 */
	public void setObject( Object object )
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
		// The id is derived from type, so setId has nothing to store and ignores its argument.
		return getFullAppId();
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarera.common.interfaces.HasId#setId(java.lang.String)
	 */
	@Override
	public void setId( String id )
	{
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarera.common.interfaces.AppModel#getIds()
	 */
	@Override
	public List<String> getIds()
	{
		// Returns a fixed-size list holding exactly one element.
		return Arrays.asList( getFullAppId() );
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarera.common.interfaces.Model#isUpdated()
	 */
	@Override
	public boolean isUpdated()
	{
		return false;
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
	 * @see com.quarera.common.interfaces.Model#isPersisted()
	 */
	@Override
	public boolean isPersisted()
	{
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarera.common.interfaces.Model#copy
	 * (com.quarera.common.interfaces.Model)
	 */
	@Override
	public void copy( Model model )
	{
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarera.common.interfaces.Model#getField(java.lang.Enum)
	 */
	@Override
	public <T> T getField( Enum<?> field )
	{
		// No field is exposed through getField, and copy does nothing.
		return null;
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarera.common.datamodel.Element#getFullAppId()
	 */
	@Override
	public String getFullAppId()
	{
		return ToolString.getFullAppId( APP.QUARERA, this.type );
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarera.common.interfaces.Thumbable#getThumbTitle()
	 */
	@Override
	public String getThumbTitle()
	{
		return this.message;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.quarera.common.interfaces.Thumbable#getDirectUrl(int, int)
	 */
	@Override
	public String getDirectUrl( int width, int height )
	{
		// Picks a url in this order: the explicit imageUrl, then the attached object's thumbnail
		// if it is Thumbable, then a fixed placeholder. The result is never null.
		if ( this.imageUrl != null ) {
			return this.imageUrl;
		} else if ( this.object instanceof Thumbable ) {
			return ( (Thumbable)this.object ).getDirectUrl( width, height );
		} else {
			return "default://engagement";
		}
	}

	/**
	 * Get the frequency.
	 * @return the frequency.
	 */
	public int getFrequency()
	{
		return this.frequency;
	}

	/**
	 * Set the frequency.
	 * @param frequency
	 *            the frequency to set.
	 */
	public void setFrequency( int frequency )
	{
		this.frequency = frequency;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		// Matches equals: hashes by type when it is set, and falls back to Photo's hash otherwise.
		return this.type != null ? this.type.hashCode() : super.hashCode();
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals( Object obj )
	{
		// The ternary binds looser than &&. When obj is an EngagementMessage and type is set,
		// types are compared. Otherwise Photo's equals decides.
		return obj instanceof EngagementMessage && this.type != null ? this.type.equals( ( (EngagementMessage)obj ).type ) : super.equals( obj );
	}

	/**
	 * Set the acknowledgeOnClick.
	 * @param acknowledgeOnClick
	 *            the acknowledgeOnClick to set.
	 */
	public void setAcknowledgeOnClick( boolean acknowledgeOnClick )
	{
		this.acknowledgeOnClick = acknowledgeOnClick;
	}

	/**
	 * Set the dismissOnClick.
	 * @param dismissOnClick
	 *            the dismissOnClick to set.
	 */
	public void setDismissOnClick( boolean dismissOnClick )
	{
		this.dismissOnClick = dismissOnClick;
	}

	/**
	 * Get the feedName.
	 * @return the feedName.
	 */
	public String getFeedName()
	{
		return this.feedName;
	}

	/**
	 * Set the feedName.
	 * @param feedName
	 *            the feedName to set.
	 */
	public void setFeedName( String feedName )
	{
		this.feedName = feedName;
	}

}
