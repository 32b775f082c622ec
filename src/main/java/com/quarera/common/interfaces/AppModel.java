/*
 * A Model bound to an APP. setAppId sets the app and its id in one call.
 */
package com.quarera.common.interfaces;

import com.quarera.common.enums.APP;

public interface AppModel extends Model {

	void setAppId(APP app, String appId);

	String getAppId();

	String getAppUserId();

	APP getApp();

	void setAppUserId(String appUserId);
}
