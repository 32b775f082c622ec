/*
 * Three constants whose lowercase names are exactly what name() returns.
 */
package com.quarera.common.enums;

public enum SESSION {
	openid_mac,
	referrer,
	admin;
}
