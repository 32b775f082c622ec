/*
 * Read and write access to a creation Date, with no Model requirement.
 */
package com.quarera.common.interfaces;

import java.util.Date;

public interface HasDateCreation {

	Date getDateCreation();
	
	void setDateCreation(Date date);
}
