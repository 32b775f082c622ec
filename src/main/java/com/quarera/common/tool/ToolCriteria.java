/*
 * Builds Criteria query objects for photos and albums by putting field/value pairs on a Criteria
 * bound to Photo or Album. The public variants leave out the user fields and mark the criteria
 * non-persistable. The Album overload of getAlbumPhotos forwards the album's own app, user and
 * owner, and passes its app id as the photos' appParentId.
 */
package com.quarera.common.tool;

import com.quarera.common.Criteria;
import com.quarera.common.datamodel.Album;
import com.quarera.common.datamodel.Photo;
import com.quarera.common.enums.APP;

public class ToolCriteria {

	public static Criteria getAlbumPhotos(APP app, String appUserId, String appOwnerId, String appParentId) {

		Criteria criteria = new Criteria(Photo.class);
		criteria.put(Photo.FIELD.app, app);
		criteria.put(Photo.FIELD.appParentId, appParentId);
		criteria.put(Photo.FIELD.appUserId, appUserId);
		criteria.put(Album.FIELD.appOwnerId, appOwnerId);

		return criteria;
	}

	public static Criteria getAlbums(String ownerId, APP app, String appUserId, String appOwnerId) {

		Criteria criteria = new Criteria(Album.class);
		criteria.put(Album.FIELD.app, app);
		criteria.put(Album.FIELD.appUserId, appUserId);
		criteria.put(Album.FIELD.appOwnerId, appOwnerId);
		criteria.put(Album.FIELD.ownerId, ownerId);

		return criteria;

	}

	/**
	 * Unlike getAlbumPhotos, no appUserId is set, so the match does not depend on which app user
	 * the photos carry.
	 */
	public static Criteria getPublicAlbumPhotos(APP app, String appOwnerId, String appParentId) {

		Criteria criteria = new Criteria(Photo.class);
		criteria.put(Photo.FIELD.app, app);
		criteria.put(Photo.FIELD.appParentId, appParentId);
		criteria.put(Album.FIELD.appOwnerId, appOwnerId);
		criteria.setPersistable(false);

		return criteria;
	}

	/**
	 * Filters on the owner only, so that owner's albums from every app and app user match.
	 */
	public static Criteria getAllAlbums(String ownerId) {

		Criteria criteria = new Criteria(Album.class);
		criteria.put(Album.FIELD.ownerId, ownerId);

		return criteria;
	}

	public static Criteria getPublicAlbums(String ownerId, APP app, String appOwnerId) {

		Criteria criteria = new Criteria(Album.class);
		criteria.put(Album.FIELD.app, app);
		criteria.put(Album.FIELD.appOwnerId, appOwnerId);
		criteria.setPersistable(false);

		return criteria;
	}

	public static Criteria getAlbumPhotos(Album album) {

		return getAlbumPhotos(album.getApp(), album.getAppUserId(), album.getAppOwnerId(), album.getAppId());
	}

}
