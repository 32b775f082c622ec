/*
 * Three constants, in ordinal order: COMMENT, LIKE, RESHARE.
 */
package com.quarera.common.enums;

public enum COMMENT
{
	COMMENT,
	LIKE,
	RESHARE
}
