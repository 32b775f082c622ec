/*
 * Plain error constants with no fields, for account-linking and image-size failures.
 */
package com.quarera.common.enums;

public enum ERROR {
	ACCOUNT_BELONGS_TO_ANOTHER_USER,
	IMAGE_SIZE_ERROR,
	ADD_ACCOUNT_FAILED;
}
