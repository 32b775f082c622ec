/*
 * Notification kinds, each with a default frequency in seconds and a priority, both 0 for
 * constants declared without arguments. For example, print_week has 518400 seconds (six days) and
 * priority 100, while each order_ constant has 0 and 5000.
 */
package com.quarera.common.enums;

public enum NOTIFICATION {
	order_ready(0, 5000),
	order_late(0, 5000),
	order_canceled(0, 5000),
	order_paid(0, 5000),
	order_not_paid(0, 5000),
	mail,
	other,
	
	print_day(86400, 10),
	print_week(518400, 100),
	print_selection(86400, 1000),

	book_error_posting,
	
	android_contacts_photos,
	
	android_favorite_friends_photos,
	
	android_public_photos;
	
	private final int defaultFrequency;
	private final int priority;
	
	private NOTIFICATION() {
		this(0, 0);
	}

	private NOTIFICATION(int defaultFrequency, int priority) {
		this.defaultFrequency = defaultFrequency;
		this.priority = priority;
	}
	
	public int getDefaultFrequencySec() {
		return defaultFrequency;
	}

	public int getPriority() {
		return priority;
	}
}
