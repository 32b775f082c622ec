/*
 * A Model whose import Date can be read and set.
 */
package com.quarera.common.interfaces;

import java.util.Date;

public interface HasDateImport extends Model {

	Date getDateImport();
	void setDateImport(Date date);

}
