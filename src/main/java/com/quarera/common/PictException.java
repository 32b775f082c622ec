/*
 * A checked throwable that carries a failure category, the app and the app user id alongside its
 * message, and prints all four in toString.
 */
package com.quarera.common;

import com.quarera.common.enums.APP;

import java.io.Serializable;

public class PictException extends Throwable implements Serializable {
	
	private static final long serialVersionUID = -7653285756229505573L;
	
	public enum TYPE{
		TOKEN,
		UNAUTHORIZED,
		SESSION_EXPIRED,
		UNAUTHORIZED_ZEST_ACCESS,
		UNKNOWN_ACCOUNT,
		OAUTH_SCOPE, 
		EMAIL_ALREADY_USED,
		WRONG_PASS
	}
	
	public TYPE type;
	public APP app;
	public String appUserId;
	
	public PictException(TYPE type, APP app, String appUserId, String message){
		super(message);
		this.type = type;
		this.app = app;
		this.appUserId = appUserId;
	}
	
	/**
	 * Leaves type, app and appUserId null, and toString then prints them as "null".
	 */
	public PictException(){}
	
	@Override
	public String toString(){
		return "PictException : " + type + "-" + app + "-"+ appUserId+" : " + getMessage();
	}

}
