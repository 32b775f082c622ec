/*
 * Bundles the albums fetched for one owner from one app account and stamps the import date when
 * the bundle is built; after construction, only the album list, import date and owner can change.
 */
package com.quarera.common.datamodel;

import com.quarera.common.enums.APP;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AlbumBeans {
	private Long id;
	private String ownerId;
	private APP app;
	private String appOwnerId;
	private List<Album> albums;
	private Date importDate;

	public AlbumBeans(String ownerId, APP app, String appOwnerId, List<Album> albums) {

		this.ownerId = ownerId;
		this.app = app;
		this.appOwnerId = appOwnerId;
		this.albums = albums;
		this.importDate = new Date();
	}

	public String getId() {
		return id != null ? id.toString() : null;
	}

	public List<Album> getAlbums() {
		return albums;
	}

	/**
	 * The first call copies the given list; later calls refill the existing list in place. Passing
	 * that same list back is skipped so that clear does not empty it.
	 */
	public void setAlbums(List<Album> newAlbums) {
		if(albums == null) {
			albums = new ArrayList<Album>(newAlbums);
		} else if (albums != newAlbums) {
			albums.clear();
			albums.addAll(newAlbums);
		}
	}

	public Date getImportDate() {
		return importDate;
	}
	public void setImportDate(Date newDate) {
		importDate=newDate;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public APP getApp() {
		return app;
	}

	public String getAppOwnerId() {
		return appOwnerId;
	}

	public void setOwnerId(String ownerIdWhoHold) {
		this.ownerId=ownerIdWhoHold;
	}
}
