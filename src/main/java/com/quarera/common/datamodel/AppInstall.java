/*
 * Holds one app installation on a device: the device id, a map from package name to AndroidDevice,
 * a deduplicated list of emails, creation, update and uninstall dates, and the client ip. The
 * public constructor seeds all of these from one AndroidDevice. The protected no-arg constructor
 * leaves every field null, so the map and email getters create empty collections on first use.
 */
package com.quarera.common.datamodel;

import com.quarera.common.interfaces.HasDateCreation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class AppInstall implements HasDateCreation, Serializable
{
	public enum FIELD
	{
		deviceId,
		androidDevice,
		emails,
		ownerIds,
		dateCreation,
		dateUninstall;
	}

	private static final long serialVersionUID = 1L;

	private String deviceId;
	private AndroidDevice androidDevice;
	private Map<String, AndroidDevice> androidDevices;

	private Date dateCreation;
	private Date dateUpdate;

	private Date dateUninstall;

	private String ip;

	private List<String> ownerIds;

	private List<String> emails;

	protected AppInstall()
	{
	}

	/**
	 * @param androidDevice
	 * @param ip
	 */
	public AppInstall( AndroidDevice androidDevice, String ip )
	{
		// The device must be non-null; its id becomes the install's deviceId.
		deviceId = androidDevice.getId();
		this.androidDevices = new HashMap<String, AndroidDevice>();
		// The map starts with one entry, keyed by the device's own package name.
		this.androidDevices.put( androidDevice.getPackageName(), androidDevice );
		List<String> emails = androidDevice.getEmails();
		// Passing through a HashSet drops duplicates but loses order, e.g. ["a","b","a"] yields
		// two entries in any order; a null list yields an empty one.
		this.emails = emails == null ? new ArrayList<String>() : new ArrayList<String>( new HashSet<String>( emails ) );
		this.dateCreation = new Date();
		this.dateUpdate = new Date();
		this.ip = ip;
	}

	public void setAndroidDevice( String packageName, AndroidDevice androidDevice )
	{
		// The map is created here if absent; a second device with the same package name replaces
		// the first.
		if ( this.androidDevices == null ) this.androidDevices = new HashMap<>();
		this.androidDevices.put( packageName, androidDevice );
	}

	public AndroidDevice getAndroidDevice( String packageName )
	{
		if ( this.androidDevices != null ) {
			return this.androidDevices.get( packageName );
		} else {
			// With no map yet, this creates an empty one and returns null.
			this.androidDevices = new HashMap<>();
			if ( this.androidDevice != null ) {
			}
		}
		return null;
	}

	public Map<String, AndroidDevice> getAndroidDevices()
	{
		// Returns the live map, so callers' changes alter this record.
		if ( this.androidDevices == null ) this.androidDevices = new HashMap<>();
		return this.androidDevices;
	}

	/**
	 * @return the androidDevice
	 */
	public AndroidDevice getAndroidDevice()
	{
		return this.androidDevice;
	}

	/**
	 * @return the emails
	 */
	public List<String> getEmails()
	{
		if ( this.emails == null ) {
			this.emails = new ArrayList<String>();
		}
		return this.emails;
	}

	/**
	 * @return the deviceId
	 */
	public String getDeviceId()
	{
		return this.deviceId;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return this.androidDevices + "-" + this.dateCreation + " : " + this.ownerIds + " : " + this.emails;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.quarera.common.interfaces.HasDateCreation#setDateCreation(java.util
	 * .Date)
	 */
	@Override
	public void setDateCreation( Date date )
	{
		this.dateCreation = date;
	}

	/*
	 * (non-Javadoc)
	 * @see com.quarera.common.interfaces.HasDateCreation#getDateCreation()
	 */
	@Override
	public Date getDateCreation()
	{
		return this.dateCreation;
	}

	public Date getDateUninstall()
	{
		return this.dateUninstall;
	}

	public void setDateUninstall( Date dateUninstall )
	{
		this.dateUninstall = dateUninstall;
	}

	/**
	 * @param ip
	 */
	public void setIp( String ip )
	{
		this.ip = ip;
	}

	/**
	 * @return the ip
	 */
	public String getIp()
	{
		return this.ip;
	}

	/**
	 * @return the dateUpdate
	 */
	public Date getDateUpdate()
	{
		return this.dateUpdate;
	}

	/**
	 * @param dateUpdate
	 *            the dateUpdate to set
	 */
	public void setDateUpdate( Date dateUpdate )
	{
		this.dateUpdate = dateUpdate;
	}

}
