/*
 * Cookie names, each carrying a sessionOnly flag read through isSessionOnly. USERID, JSESSIONID,
 * LANGUAGE, POPUP_BLOCKED and ADMIN_INT set the flag to false.
 */
package com.quarera.common.enums;

public enum COOKIE {
	USERID(false),
	JSESSIONID(false),
	SERVERNAME,
	THEME,
	LANGUAGE(false),
	REDIRECT,
	TOKEN_REFRESH,
	TOKEN_REFRESH_FAILED,
	ERROR,
	POPUP_BLOCKED(false),
	NEWAVATARURL,
	OPENID_NO_EXIST_INFOS_USERNAME,
	OPENID_NO_EXIST_INFOS_SERVICE,
	FB_INVIT,
	CURRENT_LOGIN_SERVICES,
	ZESTID,
	ADMIN_FUNCTION,
	HISTORY_TOKEN,
	BETA_CODE_ERROR,
	RESET_PASSWORD,
	ADD_ACCOUNT,
	STANDALONE,
	LAST_CLOSE,
	CHROME_APP_INSTALLED,
	MULTI_ACCOUNT,
	MULTI_ACCOUNT_FAILED,
	ADMIN_INT(false),
	MAIL_REDIRECT,
	DIRECT_ADD_ACCOUNT,
	DEVICEID,
	JSESSIONID2,
	GUESTID;
	
	private final boolean sessionOnly;
	
	/**
	 * Constants declared without arguments come through here, so their sessionOnly is true.
	 */
	private COOKIE() {
		this(true);
	}
	
	private COOKIE(boolean sessionOnly) {
		this.sessionOnly = sessionOnly;
	}
	
	public boolean isSessionOnly() {
		return sessionOnly;
	}
}
