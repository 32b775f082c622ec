/*
 * Describes an album imported from an external app, whose identity is the pair of app and the
 * app's own album id, set together through setAppId. That pair drives getId, getIds, equals and
 * hashCode, so an album lacking either part has no derived id and is compared by object identity.
 * copy and clone duplicate the state field by field. getField gives generic access to part of the
 * fields through the FIELD enum. addIndex builds a space-separated search text that getIndex reads
 * back.
 */
package com.quarera.common.datamodel;

import com.quarera.common.enums.APP;
import com.quarera.common.enums.PRIVACY;
import com.quarera.common.interfaces.AppModel;
import com.quarera.common.interfaces.HasCover;
import com.quarera.common.interfaces.HasDateCreation;
import com.quarera.common.interfaces.HasDescription;
import com.quarera.common.interfaces.HasIndex;
import com.quarera.common.interfaces.HasPrivacy;
import com.quarera.common.interfaces.HasSize;
import com.quarera.common.interfaces.HasTitle;
import com.quarera.common.interfaces.Model;
import com.quarera.common.interfaces.Thumbable;
import com.quarera.common.tool.ToolString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

public class Album implements AppModel, HasCover, HasDateCreation, HasDescription, HasIndex, HasPrivacy, HasSize, HasTitle, Model, Thumbable, Serializable {
    public enum TYPE {
        /**
         * Parfois on ne connait pas le type de l'album
         */
        DEFAULT,
        TAGGED,
        PAGE,
        WALL,
        /**
         * Réservé pour les albums avec timelimit
         */
        DATELIMIT,

        /**
         * Réservé pour mobile
         */
        MOBILE,
        /**
         * Réservé pour les photos de profil
         */
        PROFILE,

        /**
         * Réservé pour stream
         */
        STREAM
    }

    public enum FIELD {
        all,
        app,
        appId,
        creationDate,
        size,
        title,
        type,
        mainPhotoUrls,
        description,
        appOwnerId,
        ownerId,
        privacy,
        appUserId
    }

    private static final long serialVersionUID = 1L;
    /**
     * Types that isStream treats as streams; DEFAULT, PAGE and DATELIMIT are left out.
     */
    private final static EnumSet<TYPE> STREAM_TYPES = EnumSet.of(TYPE.MOBILE,TYPE.WALL,TYPE.PROFILE,TYPE.TAGGED,TYPE.STREAM);

    private APP app;
    private String appId;
    private String ownerId;
    private String appUserId;
    private String appOwnerId, appOwnerName;
    private List<String> appOwnerIds;
    private Photo coverPhoto;
    private String pageUrl;
    private String appMainPhotoId;
    /**
     * Nombre de photo
     */
    private int size;

    private TYPE type;

    private String title;
    private String description;
    private Date creationDate;
    private Date importDate;
    private String index;
    private PRIVACY privacy;
    private String secret;

    public Album() {
    }

    @Override
    public String getId() {
        if(this.app != null && this.appId != null) {
            // Derived in long arithmetic from both hash codes, e.g. appId "a" contributes 97. app
            // contributes the hash of its name, so the id is the same in every running JVM.
            // Null unless both parts are set.
            return String.valueOf(Math.abs((long) app.name().hashCode()) + Math.abs((long) appId.hashCode()));
        } else {
            return null;
        }
    }

    /**
     * The id is never stored: getId derives it from app and appId, so this setter only logs the
     * value it is given and leaves the album unchanged.
     */
    @Override
    public void setId(String id) {
        System.out.println("not setting album id : "+id);
    }

    public String getOwnerId() {
        return this.ownerId;
    }

    @Override
    public APP getApp() {
        return this.app;
    }

    @Override
    public String getAppId() {
        return this.appId;
    }

    @Override
    public void setAppId(APP app, String appAlbumId) {
        this.app = app;
        this.appId = appAlbumId;
    }

    public <T> void setOwnerId(T ownerId) {
        // A null owner is stored as null. copy() passes ownerId
        // through here too.
        this.ownerId = ownerId == null ? null : String.valueOf(ownerId);
    }

    @Override
    public void setCover(Photo photo) {
        this.coverPhoto = photo;
    }

    @Override
    public Photo getCover() {
        return this.coverPhoto;
    }

    /**
     * Delegates the size to the cover photo; with no cover set, the fixed default image path is
     * returned whatever the width and height.
     */
    @Override
    public String getDirectUrl(int width, int height) {
        return this.coverPhoto != null ? this.coverPhoto.getDirectUrl(width, height) : "/images/default_photo.png";
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public int getSize() {
        return this.size;
    }

    public void setPageUrl(String userName) {
        this.pageUrl = userName;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    @Override
    public String getThumbTitle() {
        return this.getTitle();
    }

    /**
     * Only title, description and cover count as updates; an album holding just identity, owner or
     * size data reports false.
     */
    @Override
    public boolean isUpdated() {
        return this.title != null || this.description != null || this.coverPhoto != null;
    }

    /**
     * Holds up to two entries in this order: the derived numeric id, present only when both app
     * and appId are set, then the prefixed string from getFullAppId whenever appId is set, even if
     * app is null.
     */
    @Override
    public List<String> getIds() {
        List<String> ids = new ArrayList<String>();

        if(this.getId() != null) {
            ids.add(String.valueOf(this.getId()));
        }

        if(this.getAppId() != null) {
            ids.add(this.getFullAppId());
        }

        return ids;
    }

    /**
     * Joins the literal prefix, the app's string form and appId with dashes, so appId "42" gives a
     * result ending in "-42"; a null app or appId is printed as "null".
     */
    @Override
    public String getFullAppId() {
        return "APPID-" + this.getApp() + "-" + this.getAppId();
    }

    @Override
    public String toString() {
        return this.getApp() + "-" + this.getAppId() + "-" + this.getTitle();
    }

    /**
     * Two albums match when this one has both app and appId and the other carries equal values. In
     * every other case super.equals decides, which is reference identity because Album's
     * superclass is Object.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj == null || !(obj instanceof Album)) {
            return false;
        } else {
            Album album = (Album) obj;

            return (this.app != null && this.appId != null && this.app.equals(album.app) && this.appId.equals(album.appId)) ? true : super.equals(obj);
        }
    }

    /**
     * Sums the app and appId hashes so albums equal by that pair share a hash. When either part is
     * missing, or the sum happens to be 0, Object's identity hash is used instead.
     */
    @Override
    public int hashCode() {
        int hashCode = 0;
        if(this.app != null && this.appId != null) {
            hashCode += this.app.hashCode() + this.appId.hashCode();
        }

        return hashCode == 0 ? super.hashCode() : hashCode;
    }

    /**
     * Copies through the setters, but app and appId are only overwritten when the source has both,
     * so otherwise the target keeps its own identity. The cover photo and the appOwnerIds list are
     * assigned by reference and end up shared with the source.
     */
    @Override
    public void copy(Model model) {
        Album album = (Album) model;
        if(album.app != null && album.appId != null) {
            this.setAppId(album.app, album.appId);
        }
        this.setDescription(album.getDescription());
        this.setCover(album.getCover());
        this.setOwnerId(album.ownerId);
        this.setAppUserId(album.appUserId);
        this.setAppOwnerId(album.appOwnerId);
        this.setAppOwnerName(album.appOwnerName);
        this.setDateImport(album.importDate);
        this.setAppMainPhotoId(album.appMainPhotoId);
        this.setPageUrl(album.pageUrl);
        this.setSize(album.size);
        this.setTitle(album.title);
        this.setType(album.type);
        this.setDateCreation(album.getDateCreation());
        this.setPrivacy(album.getPrivacy());
        this.appOwnerIds = album.appOwnerIds;
        this.index = album.index;
        this.secret = album.secret;
    }

    @Override
    public boolean isPersisted() {
        return false;
    }

    /**
     * Only ownerId, app, appId, creationDate, type, appUserId and appOwnerId are mapped; the other
     * FIELD values fall out of the switch, get logged and yield null. An attribute from another
     * enum fails the cast and a null one fails the switch; both exceptions are caught and turned
     * into null without logging.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getField(Enum<?> attribute) {
        try {
            FIELD field = (FIELD) attribute;
            switch(field) {
                case ownerId :
                    return (T) this.getOwnerId();
                case app :
                    return (T) this.getApp();
                case appId :
                    return (T) this.getAppId();
                case creationDate :
                    return (T) this.getDateCreation();
                case type:
                    return (T) this.getType();
                case appUserId :
                    return (T) this.getAppUserId();
                case appOwnerId:
                    return (T) this.getAppOwnerId();
            }
        } catch(Exception e) {
            return null;
        }

        System.out.println("Album UNMAPPED FIELD : "+attribute);

        return null;
    }

    public void setDateImport(Date importDate) {
        this.importDate=importDate;
    }
    public Date getDateImport() {
        return this.importDate;
    }

    public void setType(TYPE type) {
        this.type=type;
    }
    public TYPE getType() {
        return this.type;
    }

    /**
     * Builds a fresh Album and fills it with copy rather than calling Object.clone, so the clone
     * shares copy's cover and appOwnerIds list with the source.
     */
    @Override
    public Object clone() {
        Album album=new Album();
        album.copy(this);
        return album;
    }

    @Override
    public boolean isCoverSet() {
        return coverPhoto!=null;
    }

    public void setAppOwnerId(String appOwnerId) {
        this.appOwnerId=appOwnerId;
    }
    public String getAppOwnerId() {
        return this.appOwnerId;
    }

    @Override
    public void setDateCreation(Date date) {
        creationDate=date;
    }

    @Override
    public Date getDateCreation() {
        return creationDate;
    }

    @Override
    public void setPrivacy(PRIVACY privacy) {
        this.privacy = privacy;
    }

    @Override
    public PRIVACY getPrivacy() {
        return privacy;
    }

    public void setAppMainPhotoId(String appMainPhotoId) {
        this.appMainPhotoId=appMainPhotoId;
    }

    public String getAppMainPhotoId() {
        return appMainPhotoId;
    }

    public String getAppOwnerName() {
        return appOwnerName;
    }

    public void setAppOwnerName(String appOwnerName) {
        this.appOwnerName = appOwnerName;
    }

    /**
     * Creates the list on first access and returns the stored instance, so callers add owner ids
     * by mutating what they get back.
     */
    public List<String> getAppOwnerIds() {
        if(appOwnerIds==null) {
            appOwnerIds=new ArrayList<String>();
        }
        return appOwnerIds;
    }

    /**
     * Only DATELIMIT albums count as temporary.
     */
    @Override
    public boolean isTemporary() {
        return this.type == TYPE.DATELIMIT;
    }

    /**
     * Never returns null: an album with nothing indexed yields an empty string.
     */
    @Override
    public String getIndex() {
        return this.index != null ? this.index : "";
    }

    /**
     * Appends with a single space as separator and skips input that ToolString.isNotBlank rejects.
     * If both pass, addIndex("beach") then addIndex("sunset") leaves "beach sunset".
     */
    @Override
    public void addIndex(String index) {
        if(ToolString.isNotBlank(index)) {
            if(this.index == null) {
                this.index = index;
            } else {
                this.index = this.index + " " + index;
            }
        }
    }

    @Override
    public String getAppUserId() {
        return appUserId;
    }

    @Override
    public void setAppUserId(String appUserId) {
        this.appUserId = appUserId;
    }

    /**
     * When ToolString.isBlank accepts the stored secret, the word "private" is returned in its
     * place.
     */
    public String getSecret() {
        return ToolString.isBlank(this.secret) ? "private" : this.secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    /**
     * True only for the types listed in STREAM_TYPES; an album with no type is not a stream.
     */
    public boolean isStream() {
        return this.type != null && STREAM_TYPES.contains(this.type);
    }

    /**
     * Unlike getFullAppId, which builds its string locally, this delegates to
     * ToolString.getFullAppId and passes the owner's app id rather than the album's.
     */
    public String getFullAppOwnerId() {
        return ToolString.getFullAppId(this.app,this.appOwnerId);
    }
}
