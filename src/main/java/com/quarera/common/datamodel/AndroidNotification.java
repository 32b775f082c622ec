/*
 * Records a notification addressed to one owner's device. The constructors join owner and device
 * into the id, take the current time as the creation date and store the notification type by name,
 * which getType parses back. The received, showed, opened and deleted dates are filled in later
 * through setters. The remaining fields carry the text, links and image shown to the user.
 */
package com.quarera.common.datamodel;

import com.quarera.common.enums.NOTIFICATION;
import com.quarera.common.interfaces.HasDateCreation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AndroidNotification implements HasDateCreation, Serializable {
	private static final long serialVersionUID = 1L;

	public static enum FIELD {
		id, deviceId, ownerId, dateCreation
	}

	/**
	 * Set to the owner id by the constructor; the ownerId field itself stays null until setOwnerId
	 * is called.
	 */
	private String key;

	private String id;
	private String ownerId;

	private String deviceId;

	/**
	 * Kept apart from deviceId; setDeviceIds stores a copy, while getDeviceIds hands out the
	 * stored list.
	 */
	private List<String> deviceIds;

	/**
	 * le type (cf NOTIFICATION)
	 */
	private String type;

	/**
	 * le nombre de photo
	 */
	private int nbPhotos = 0;

	/**
	 * La date de création
	 */
	private Date dateCreation;

	/**
	 * la date de réception par le device
	 */
	private Date dateReceived;
	/**
	 * la date d'ouverture par l'utilisateur
	 */
	private Date dateOpened;
	/**
	 * la date d'affichage
	 */
	private Date dateShowed;

	/**
	 * La date marquée comme effacé
	 */
	private Date dateDeleted;

	/**
	 * l'uri de la notification
	 */
	private String intentUri;

	/**
	 * le titre de la notification
	 */
	private String title;

	/**
	 * la description
	 */
	private String description;

	/**
	 * commentaires de l'admin
	 */
	private String admin_comments;

	/**
	 * le message court
	 */
	private String ticker;

	/**
	 * l'url de l'image large
	 */
	private String largeImageUrl;

	/**
	 * la plage de date basse (facultatif)
	 */
	private Date devicePhotosLowerDate;

	/**
	 * la plage de date haute (facultatif)
	 */
	private Date devicePhotosUpperDate;

	/**
	 * utilisé pour le message plein ecran
	 */
	private String fullMessage;

	/**
	 * utilisé pour le message plein ecran
	 */
	private String urlMessage;

	public AndroidNotification(String ownerId, String deviceId, NOTIFICATION type) {
		// Owner "u1" and device "d7" give the id "u1_d7"; string concatenation writes a null part
		// as "null".
		this.id = ownerId + "_" + deviceId;

		this.setKey(ownerId);
		this.setDeviceId(deviceId);

		// Stored as text so getType can parse it back; a null type throws NullPointerException
		// here.
		this.type = type.toString();

		this.dateCreation = new Date();
	}

	public AndroidNotification(String ownerId, String deviceId, NOTIFICATION type, String url, String title, String description) {
		this(ownerId, deviceId, type);

		this.intentUri = url;
		this.title = title;
		this.description = description;
	}

	public String getId() {
		return this.id;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getIntentUri() {
		return this.intentUri;
	}

	public String getTitle() {
		return this.title;
	}

	public String getDescription() {
		return this.description;
	}

	/**
	 * Parses the stored text with valueOf. Any failure, including an unknown name or a null type
	 * string, is caught as Throwable and mapped to NOTIFICATION.other.
	 */
	public NOTIFICATION getType() {
		NOTIFICATION type;
		try {
			type = NOTIFICATION.valueOf(this.type);
		} catch(Throwable t) {
			type = NOTIFICATION.other;
		}

		return type;
	}

	@Override
	public void setDateCreation(Date dateCreation) {
	}

	@Override
	public Date getDateCreation() {
		return this.dateCreation;
	}

	/**
	 * Includes the id, device, raw type text, creation date, intent uri and description; the title
	 * and the other dates are left out.
	 */
	@Override
	public String toString() {
		return this.id + " - " + this.getDeviceId() + " - " + this.type + " - " + this.dateCreation + " - " + this.intentUri + " - "+this.description;
	}

	public String getLargeImageUrl() {
		return largeImageUrl;
	}

	/**
	 * Fills the field that getLargeImageUrl reads.
	 */
	public void setImageUrl(String largeImageUrl) {
		this.largeImageUrl = largeImageUrl;
	}

	public Date getDateReceived() {
		return dateReceived;
	}

	public void setDateReceived(Date dateReceived) {
		this.dateReceived = dateReceived;
	}

	public Date getDateOpened() {
		return dateOpened;
	}

	public void setDateOpened(Date dateOpened) {
		this.dateOpened = dateOpened;
	}

	public Date getDateShowed() {
		return dateShowed;
	}

	public void setDateShowed(Date dateShowed) {
		this.dateShowed = dateShowed;
	}

	public String getAdminComments() {
		return admin_comments;
	}

	public void setAdminComments(String admin_comments) {
		this.admin_comments = admin_comments;
	}

	public String getTicker() {
		return ticker;
	}

	public void setTicker(String ticker) {
		this.ticker = ticker;
	}

	public Date getDateDeleted() {
		return dateDeleted;
	}

	public void setDateDeleted(Date dateDeleted) {
		this.dateDeleted = dateDeleted;
	}

	public List<String> getDeviceIds() {
		return deviceIds;
	}

	/**
	 * Copies the caller's list so later changes to it leave this notification unchanged; null is
	 * kept as null rather than turned into an empty list.
	 */
	public void setDeviceIds(List<String> deviceIds) {
		if (deviceIds == null) {
			this.deviceIds = null;
		} else {
			this.deviceIds = new ArrayList<String>(deviceIds);
		}
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * Starts at 0 until setNbPhotos is called.
	 */
	public int getNbPhotos() {
		return nbPhotos;
	}

	public void setNbPhotos(int nbPhotos) {
		this.nbPhotos = nbPhotos;
	}

	public void setIntentUri(String intentUri) {
		this.intentUri = intentUri;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getDevicePhotosLowerDate() {
		return devicePhotosLowerDate;
	}

	public void setDevicePhotosLowerDate(Date devicePhotosLowerDate) {
		this.devicePhotosLowerDate = devicePhotosLowerDate;
	}

	public Date getDevicePhotosUpperDate() {
		return devicePhotosUpperDate;
	}

	public void setDevicePhotosUpperDate(Date devicePhotosUpperDate) {
		this.devicePhotosUpperDate = devicePhotosUpperDate;
	}

	public String getFullMessage() {
		return fullMessage;
	}

	public void setFullMessage(String fullMessage) {
		this.fullMessage = fullMessage;
	}

	public String getUrlMessage() {
		return urlMessage;
	}

	public void setUrlMessage(String urlMessage) {
		this.urlMessage = urlMessage;
	}
}
