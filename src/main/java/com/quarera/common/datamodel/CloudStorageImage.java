/*
 * Tracks one image stored in a cloud bucket: an id built from device id, md5 hash and length, an
 * upload URL held as a datastore Text, and that URL's expiry. Once the upload is recorded, the URL
 * and its expiry are cleared. The range holds a byte offset set by callers and reads as 0 when
 * unset.
 */
package com.quarera.common.datamodel;

import com.google.appengine.api.datastore.Text;
import com.quarera.common.tool.ToolDate;
import com.quarera.common.tool.ToolString;

import java.io.Serializable;
import java.util.Date;

public class CloudStorageImage implements Serializable
{
	static final long serialVersionUID = 5107274780152348217L;

	private String id;
	private String bucket;
	private Date dateCreation;
	private Date dateUploaded;
	private long length;
	private Long range;
	private Text uploadUrl;
	private Date uploadUrlExpiration;

	private String deviceId;
	private String md5hash;

	public CloudStorageImage( String bucket, String deviceId, String md5hash, long length, String uploadUrl )
	{
		// For example, device "d1", hash "abc" and length 42 give the id "d1/abc_42".
		id = deviceId + "/" + md5hash + "_" + length;
		this.bucket = bucket;
		this.dateCreation = new Date();
		this.length = length;
		this.uploadUrl = new Text( uploadUrl );
		// The upload URL expires six days after construction.
		this.uploadUrlExpiration = ToolDate.addDays( new Date(), 6 );
		this.deviceId = deviceId;
		this.md5hash = md5hash;
	}

	/**
	 * Takes a ready-made id; deviceId and md5hash stay null until updateDeviceId parses them from
	 * it.
	 */
	public CloudStorageImage( String bucket, String id, long length )
	{
		this.id = id;
		this.bucket = bucket;
		this.dateCreation = new Date();
		this.length = length;
	}

	public String toString()
	{
		return bucket + ":" + id + " - "
				+ ( dateUploaded == null ? "not uploaded" : ToolString.formatDuration( System.currentTimeMillis() - dateUploaded.getTime() ) );
	}

	public void updateDeviceId()
	{
		// Parses the id back into its parts only if either part is missing; "d1/abc_42" and
		// "d1/abc" both give device "d1" and hash "abc". The id must contain "/", or ss[1] throws.
		if ( deviceId == null || md5hash == null ) {
			String[] ss = id.split( "/" );
			this.deviceId = ss[0];
			if ( ss[1].contains( "_" ) ) {
				this.md5hash = ss[1].split( "_" )[0];
			} else {
				this.md5hash = ss[1];
			}
		}
	}

	public String getId()
	{
		return id;
	}

	public Date getDateCreation()
	{
		return dateCreation;
	}

	public String getBucket()
	{
		return bucket;
	}

	/**
	 * @return the uploadUrl
	 */
	public String getUploadUrl()
	{
		return uploadUrl == null ? null : uploadUrl.getValue();
	}

	/**
	 * @return the uploadUrlExpiration
	 */
	public Date getUploadUrlExpiration()
	{
		return uploadUrlExpiration;
	}

	/**
	 * @return the dateUploaded
	 */
	public Date getDateUploaded()
	{
		return dateUploaded;
	}

	/**
	 * @param dateUploaded
	 *            the dateUploaded to set
	 */
	public void setDateUploaded( Date dateUploaded )
	{
		this.dateUploaded = dateUploaded;
		// Clearing the URL and expiry makes isUploadUrlValid return false from now on.
		this.uploadUrl = null;
		this.uploadUrlExpiration = null;
	}

	/**
	 * @return if upload url exists and is still valid
	 */
	public boolean isUploadUrlValid()
	{
		return uploadUrl != null && uploadUrlExpiration != null && uploadUrlExpiration.after( new Date() );
	}

	/**
	 * @return the range
	 */
	public long getRange()
	{
		// A range that was never set reads as 0.
		return range == null ? 0 : range;
	}

	/**
	 * @param nextByte
	 *            the range to set
	 */
	public void setRange( long nextByte )
	{
		this.range = nextByte;
	}

	/**
	 * @return the length
	 */
	public long getLength()
	{
		return length;
	}

}
