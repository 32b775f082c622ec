/*
 * Read and write access to a PRIVACY level on any implementing type.
 */
package com.quarera.common.interfaces;

import com.quarera.common.enums.PRIVACY;

public interface HasPrivacy {
	
	PRIVACY getPrivacy();
	
	void setPrivacy(PRIVACY privacy);
}
