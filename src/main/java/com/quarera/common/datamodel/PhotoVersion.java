/*
 * Holds one size version of a photo: its URL, its larger side as maxSize, and optional width,
 * height and rotation. compareTo orders versions by maxSize and then by URL, with a null URL
 * first, and Photo's sorted set relies on that order. equals and hashCode look only at the URL.
 */
package com.quarera.common.datamodel;

import java.io.Serializable;

public class PhotoVersion implements Serializable, Comparable<PhotoVersion>{
	private static final long serialVersionUID = 7044012549286341251L;
	/**
	 * The larger side for sized versions, or the given size otherwise; it cannot change after
	 * construction.
	 */
	private int maxSize=0;
	private String url;
	private Integer height;
	private Integer width;
	private Integer rotation;
	
	protected PhotoVersion(){
		
	}
	
	PhotoVersion(int maxSize, String url){
		this.maxSize = maxSize;
		this.url = url;
	}
	
	@Override
	public int compareTo(PhotoVersion o) {
		// Negative when this version is smaller: 500 against 1024 gives -524. Equal sizes are
		// ordered by URL, so two versions with the same size and URL compare as 0.
		int ret = maxSize-o.maxSize;
		if(ret==0){
			if(url!=null) {
				ret = o.url!=null ? url.compareTo(o.url) : 1;
			}
			else if(o.url!=null) {
				ret = -1;
			}
		}
		return ret;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public Integer getHeight() {
		return height;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}

	public Integer getWidth() {
		return width;
	}

	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public Integer getRotation() {
		return rotation;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public boolean equals(Object obj) {
		if(obj instanceof PhotoVersion){
			final PhotoVersion photo = (PhotoVersion)obj;
			// URL must be non-null; size is ignored, so two versions with the same URL are equal
			// even at different sizes.
			return url.equals(photo.url);
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		return url.hashCode();
	}

	public Integer getMaxSize() {
		return maxSize;
	}

	@Override
	public String toString() {
		return maxSize+" ("+width+","+height+") "+rotation+" - "+url;
	}
}
