/*
 * Order status constants. Reordering them changes their ordinal() values and their compareTo
 * results.
 */
package com.quarera.common.enums;

public enum ORDER_STATUS {
	created,
	validated_locally,
	persisted,
	posted,
	received,
	downloaded,
	ready_for_pickup,
	paid,
	ready_for_shipping,
	shipped,
	shipping_received,
	failed,
	failed_permanently,
	
	undefined;
}
