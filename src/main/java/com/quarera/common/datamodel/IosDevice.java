package com.quarera.common.datamodel;

import com.quarera.common.tool.ToolString;

import java.io.Serializable;
import java.util.Date;

public class IosDevice implements Serializable
{
	private static final long serialVersionUID = 6522934875344460973L;

	private String id;

	private Date dateCreation;

	private String appVersion;

	private String apnsToken;

	/**
	 * @return the apnsToken
	 */
	public String getApnsToken()
	{
		return this.apnsToken;
	}

	/**
	 * @param apnsToken
	 *            the apnsToken to set
	 */
	public void setApnsToken( String apnsToken )
	{
		this.apnsToken = apnsToken;
	}

	/**
	 * Leaves every field null. The public constructor is the one that sets id, creation date and
	 * version.
	 */
	protected IosDevice()
	{
	}

	/**
	 * @param id
	 * @param dateCreation
	 * @param appVersion
	 */
	public IosDevice( String id, Date dateCreation, String appVersion )
	{
		this.id = id;
		this.dateCreation = dateCreation;
		this.appVersion = appVersion;
	}

	/**
	 * @return the id
	 */
	public String getId()
	{
		return this.id;
	}

	/**
	 * @return the dateCreation
	 */
	public Date getDateCreation()
	{
		return this.dateCreation;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		// The token itself is never printed, only whether one is present. A blank token counts as
		// absent.
		return this.id + " - " + this.appVersion + " - " + this.dateCreation + " - " + ( ToolString.isBlank( this.apnsToken ) ? "no apns" : "apns ok" );
	}

	/**
	 * @return the appVersion
	 */
	public String getAppVersion()
	{
		return this.appVersion;
	}

}
