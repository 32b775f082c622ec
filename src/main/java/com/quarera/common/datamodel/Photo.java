/*
 * Represents one photo from an app as a set of size versions and picks the version that fits a
 * requested display size. Versions live in a sorted set ordered by PhotoVersion.compareTo, largest
 * side ascending and then by URL, so the first entry is the smallest and the last the largest.
 * Identity comes from the app and appId pair rather than from a stored id: getId is always null
 * and isPersisted always false. copy rebuilds the versions one by one and then reapplies rotation,
 * because rotation is stored on each version, not on the photo.
 */
package com.quarera.common.datamodel;

import com.google.appengine.api.datastore.Text;
import com.quarera.common.enums.APP;
import com.quarera.common.enums.CAPABILITY;
import com.quarera.common.enums.PRIVACY;
import com.quarera.common.interfaces.AppModel;
import com.quarera.common.interfaces.HasDateCreation;
import com.quarera.common.interfaces.HasDateImport;
import com.quarera.common.interfaces.HasDescription;
import com.quarera.common.interfaces.HasTitle;
import com.quarera.common.interfaces.Model;
import com.quarera.common.interfaces.Thumbable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class Photo implements Model, Serializable, Thumbable, AppModel, HasTitle, HasDateCreation, HasDescription, HasDateImport {
	/**
	 * Names used by getField and getDate; getField maps only app, appId, appParentId and
	 * appUserId, and getDate tells importDate apart from every other value.
	 */
	public static enum FIELD {all, versionSet, title, description, appParentId, app, appId, rotation, parentId, ownerId, appUserId, importDate, creationDate, appOwnerId}
	/**
	 * Built once by getDefaultPhoto and then handed to every caller as the same instance, so a
	 * change made through one caller is seen by all.
	 */
	private static Photo defaultPhoto = null;
	private static final long serialVersionUID = 1L;
	private String parentId;
	private String ownerId;
	private String appParentId;
	
	private String objectId;
	
	/**
	 * Null until the first addVersion or getVersionSet call; isUpdated reports exactly whether it
	 * exists. Because compareTo decides membership, adding a second version with the same maxSize
	 * and URL leaves the set unchanged.
	 */
	private SortedSet<PhotoVersion>versionSet;
	private String title;
	/**
	 * Held as an App Engine datastore Text so long descriptions fit; the getter and setter convert
	 * to and from String.
	 */
	private Text description;
	private Date creationDate;
	private Date importDate;
	private String appOwnerId;
	private String appUserId;
	private String secret;
	private PRIVACY privacy;
	private String appId;
	private String pageUrl;
	private APP app;
	/**
	 * Null means not yet checked; isResOk reports that as true.
	 */
	private Boolean isResOk;
	
	public Photo(){
	}
	
	/**
	 * Creates a single version with only a max size, no width or height.
	 */
	public Photo(int size, String url){
		super();
		addVersion(size, url);
	}
	
	
	/**
	 * Only the app is taken from the album; everything else stays unset.
	 */
	Photo(Album album) {
		this.app = album.getApp();
	}

	public static Photo getDefaultPhoto(){
		if(defaultPhoto==null){
			defaultPhoto = new Photo();
			defaultPhoto.addVersion(500, "/images/default_photo.png");
		}
		return defaultPhoto;
	}

	@Override
	public void setId(String objectId) {
		// Not stored into DS
	}

	@Override
	public String getId() {
		return null;
	}

	@Override
	public APP getApp() {
		return app;
	}

	@Override
	public String getAppId() {
		return appId;
	}

	@Override
	public void setAppId(APP app, String appId) {
		this.app=app;
		this.appId=appId;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}
	
	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public void setTitle(String title) {
		// Longer titles become 498 characters plus one ellipsis character, so a 600-character
		// title is stored as 499 characters.
		if(title!=null && title.length()>500){
			this.title = title.substring(0, 498) + "…";
		}
		else {
			this.title = title;
		}
	}
	
	@Override
	public String getDescription() {
		return description == null ? null : description.getValue();
	}

	@Override
	public void setDescription(String description) {
		this.description = (description==null ? null : new Text(description));
	}

	public void addVersion(Size size, String url){
		if(versionSet==null) versionSet = new TreeSet<PhotoVersion>();
		// maxSize is the larger side: 800x600 gives maxSize 800, with both dimensions also kept on
		// the version.
		PhotoVersion version = new PhotoVersion(Math.max(size.getWidth(), size.getHeight()), url);
		version.setWidth(size.getWidth());
		version.setHeight(size.getHeight());
		versionSet.add(version);
	}
	
	
	public void addVersion(Integer width, Integer height, String url){
		if(versionSet==null) versionSet = new TreeSet<PhotoVersion>();
		PhotoVersion version = new PhotoVersion(Math.max(height, width), url);
		version.setWidth(width);
		version.setHeight(height);
		versionSet.add(version);
	}
	
	
	/**
	 * No width or height is recorded, so getVersion can match this version only by maxSize, and
	 * copy uses the missing height to pick this overload.
	 */
	public void addVersion(Integer size, String url){
		if(versionSet==null) versionSet = new TreeSet<PhotoVersion>();
		versionSet.add(new PhotoVersion(size, url));
	}
	
	public SortedSet<PhotoVersion> getVersionSet() {
		if(versionSet==null) versionSet = new TreeSet<PhotoVersion>();
		// Read-only view; changes go through addVersion or setVersionSet. Creating the empty set
		// here also makes isUpdated true from then on.
		return Collections.unmodifiableSortedSet(versionSet);
	}
	
	public void setVersionSet(Set<PhotoVersion>versionSet){
		// Null clears the versions; otherwise the entries are copied into a new TreeSet, so later
		// changes to the caller's set are not seen here.
		if(versionSet==null) this.versionSet=null;
		else {
			this.versionSet = new TreeSet<PhotoVersion>();
			this.versionSet.addAll(versionSet);
		}
	}

	public String getPageUrl() {
		return pageUrl;
	}

	public void setPageUrl(String pageUrl) {
		this.pageUrl = pageUrl;
	}
	
	/**
	 * Walks the versions from smallest to largest and returns the first one that covers the
	 * request within a 10% margin. For a 400x300 request with versions of max size 240, 500 and
	 * 1024, the limit is 360, so 240 is skipped and 500 is returned. When nothing is large enough,
	 * the largest version is returned; with no versions at all, a new 500 default version is
	 * returned without being added to the set.
	 */
	public PhotoVersion getVersion(int width, int height){
		if(versionSet==null || versionSet.isEmpty()) {
			return new PhotoVersion(500, "/images/default_photo.png");
		}
		for(PhotoVersion version : versionSet){
			// Both dimensions must reach 90% of the requested ones; this check runs only for
			// versions that record a width.
			if(version.getWidth()!=null && version.getWidth()>=(width*0.9) && version.getHeight()>=(height*0.9)) {
				return version;				
			}
			// Fallback on the larger side alone, which also serves versions added without
			// dimensions.
			if(version.getMaxSize()>=Math.max(width, height)*0.9){
				return version;
			}
		}
		return versionSet.last();
	}
	
	public PhotoVersion getVersionMax(){
		// Largest version by maxSize. Null while there is no version.
		return versionSet==null || versionSet.isEmpty() ? null : versionSet.last();
	}
	
	public boolean isSquare(){
		PhotoVersion version = getVersionMax();
		// True only when the largest version records both dimensions and they are equal; false
		// when there is no version or a dimension is missing.
		return  version!=null && version.getHeight()!=null && version.getWidth()!=null ? version.getHeight().equals(version.getWidth()) : false;
	}
	
	@Override
	public String getDirectUrl(int width, int height) {
		final PhotoVersion version = getVersion(width, height);
		return version.getUrl();
	}

	@Override
	public String getThumbTitle() {
		return getTitle();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj!=null && (obj instanceof Photo)){
			final Photo photo = (Photo)obj;
			// Two photos are equal when this photo has both app and appId set and they match the
			// other photo's pair; otherwise only the same instance is equal.
			return (app!=null && appId!=null && app.equals(photo.app) && appId.equals(photo.appId)) || super.equals(obj);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Sums the app and appId hashes, and falls back to the identity hash when either is
		// missing or the sum is 0.
		int hash = 0;
		if(app!=null && appId!=null){
			hash += app.hashCode() + appId.hashCode();
		}
		if(hash==0){
			hash = super.hashCode();
		}
		return hash;
	}

	@Override
	public Photo clone(){
		Photo clone = new Photo();
		clone.copy(this);
		return clone;
	}

	@Override
	public void copy(Model model) {
		// The model must be a Photo. The app and appId are taken only when the source has them;
		// objectId, importDate and isResOk are not copied.
		Photo o = (Photo)model;
		if(o.app!=null){
			this.app = o.app;
		}
		if(o.appId!=null){
			this.appId = o.appId;
		}
		this.secret = o.secret;
		this.appUserId = o.appUserId;
		this.ownerId = o.ownerId;
		this.parentId = o.parentId;
		this.appOwnerId = o.appOwnerId;
		this.appParentId = o.appParentId;
		this.title = o.title;
		this.description = o.description;
		this.pageUrl = o.pageUrl;
		// Versions are rebuilt as new objects: sized versions go through the width and height
		// overload, which recomputes maxSize as the larger side, and the others through the size
		// overload.
		this.versionSet = null;
		for(PhotoVersion version : o.getVersionSet()){
			if(version.getHeight()!=null){
				this.addVersion(version.getWidth(), version.getHeight(), version.getUrl());
			}
			else {
				this.addVersion(version.getMaxSize(), version.getUrl());
			}
		}
		// Must come after the versions are rebuilt, since setRotation writes only into versions
		// that already exist; it reads the source's rotation from its smallest version.
		this.setRotation(o.getRotation());
		this.creationDate = o.creationDate;
		this.privacy = o.privacy;
		
	}
	@Override
	public boolean isPersisted(){
		return false; // Not stored into DS
	}
	
	@Override
	public String toString(){
		return getId()+"-"+getApp()+"-"+getAppId()+"-"+getTitle();
	}
	
	@Override
	public boolean isUpdated(){
		// Becomes true as soon as the version set exists, including after a getVersionSet call on
		// an empty photo.
		return versionSet!= null;
	}
	
	
	@Override
	public List<String>getIds(){
		// Since getId is null here, the list holds at most the full app id and then the objectId,
		// each only when set.
		final List<String>idSet = new ArrayList<String>();
		if(getId()!=null){
			idSet.add(String.valueOf(getId()));
		}
		if(appId!=null){
			idSet.add(getFullAppId());
		}
		if(objectId!=null){
			idSet.add(objectId);
		}
		return idSet;
	}
	
	@Override
	public String getFullAppId(){
		// Format is APPID-, the app, a dash, then appId; a null app or appId prints as the text
		// null.
		return "APPID-"+app+"-"+appId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getParentId() {
		return parentId;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> T getField(Enum<?> field) {
		T value = null;
		try {
			// An enum that is not a FIELD throws a ClassCastException that is caught, so the
			// result is null; FIELD values that are not mapped are printed and also return null.
			switch ((FIELD)field) {
			case app: {
				value = (T)getApp();
				break;
			}
			case appId: {
				value = (T)getAppId();
				break;
			}
			case appParentId: {
				value = (T)getAppParentId();
				break;
			}
			case appUserId: {
				value = (T)getAppUserId();
				break;
			}
			default: {
				System.out.println("Photo unmapped field : "+field);
				break;
			}
			}
		}
		catch (Exception e) {
		}
		return value;
	}

	public void setObjectId(String objectId) {
		this.objectId = objectId;
	}

	public String getObjectId() {
		return objectId;
	}

	public void setAppParentId(String appParentId) {
		this.appParentId = appParentId;
	}

	public String getAppParentId() {
		return appParentId;
	}

	@Override
	public void setDateCreation(final Date creationDate) {
		this.creationDate = creationDate;
	}

	@Override
	public Date getDateCreation() {
		return creationDate;
	}

	public void setRotation(int rotation) {
		// Stored on each version, so this does nothing before any version exists and does not
		// reach versions added afterwards.
		if(versionSet==null) return;
		for(PhotoVersion version : versionSet) {
			version.setRotation(rotation);
		}
	}

	public int getRotation() {
		// Read from the smallest version; 0 when there are no versions or none has a rotation set.
		final PhotoVersion version = versionSet==null || versionSet.isEmpty() ? null : versionSet.first();
		if(version != null) {
			Integer rotation = version.getRotation();
			return rotation == null ? 0 : rotation;
		}
		return 0;
	}

	public void setAppOwnerId(String appOwnerId) {
		this.appOwnerId = appOwnerId;
	}

	public String getAppOwnerId() {
		return appOwnerId;
	}
	
	public String getFullAppOwnerId(){
		// Same prefix as getFullAppId, but null instead of a string when the id is unset.
		return appOwnerId != null ? "APPID-"+app+"-"+appOwnerId : null;
	}
	
	public String getFullAppUserId(){
		return appUserId != null ? "APPID-"+app+"-"+appUserId : null;
	}

	@Override
	public boolean isTemporary(){
		return false;
	}

	@Override
	public String getAppUserId() {
		return appUserId;
	}

	@Override
	public void setAppUserId(String appUserId) {
		this.appUserId = appUserId;
	}

	public String getSecret() {
		// When no secret is set, the literal secret is returned.
		return secret == null ? "secret" : secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public void setPrivacy(PRIVACY privacy) {
		this.privacy = privacy;
	}

	public PRIVACY getPrivacy() {
		return privacy;
	}
	
	public boolean isPublic(){
		// app must be set. The photo is public when its app is capable of ALL_PUBLIC or when its
		// privacy is PUBLIC.
		return app.isCapable(CAPABILITY.ALL_PUBLIC) || privacy==PRIVACY.PUBLIC;
	}

	@Override
	public void setDateImport(Date importTime) {
		this.importDate = importTime;
	}

	@Override
	public Date getDateImport() {
		return importDate;
	}

	public Date getDate(FIELD type){
		// Any type other than importDate returns creationDate.
		return (type==FIELD.importDate ? importDate : creationDate);
	}

	public static Photo createPhoto(final String url) {
		// One version of size 10000 satisfies getVersion's size check for any request up to about
		// 11111px. The URL doubles as the appId under QUARERA.
		final Photo photo = new Photo(10000, url);
		photo.setAppId(APP.QUARERA, url);
		return photo;
	}

	public void setIsResOk(Boolean isResOk) {
		this.isResOk = isResOk;
	}

	public Boolean isResOk() {
		// Unset counts as acceptable resolution.
		return isResOk != null ? isResOk : true;
	}
}
