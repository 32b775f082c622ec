/*
 * For objects with a cover Photo. isCoverSet reports whether one has been set.
 */
package com.quarera.common.interfaces;

import com.quarera.common.datamodel.Photo;

public interface HasCover {
	boolean isCoverSet();
	
	Photo getCover();
	
	void setCover(Photo cover);
}
