/*
 * String constants shared across the app, added to those inherited from STRC: two intent action
 * names, names for notification extras, and keys for stored settings, tracking flags, cart, upload
 * and edit state. Each value is a plain literal, in most cases equal to its field name. Whatever
 * reads or writes data under a key depends on the exact string. Renaming a field is therefore
 * harmless, but changing a value makes data stored under the old string unreachable.
 */
package com.quarera.android;

import com.quarera.common.STRC;

public class STR extends STRC{
	// Intents
	public static final String INTENT_NOTIFICATION_CLICK = "com.quarera.intent.NOTIFICATION_CLICK";
	public static final String INTENT_NOTIFICATION_DELETE = "com.quarera.intent.NOTIFICATION_DELETE";
	
	// Android Notification
	public static final String androidNotificationId = "androidNotificationId";
	public static final String androidNotificationType = "androidNotificationType";
	public static final String androidNotificationIntentUri = "androidNotificationIntentUri";
	public static final String androidNotificationUrlMessage = "androidNotificationUrlMessage";
	public static final String androidNotificationFullMessage = "androidNotificationFullMessage";

	// Service / Share Preferences	
	public static final String lastDateRate 						= "lastDateRate";
	public static final String nbStars 								= "nbStars";
	public static final String showRatingDialog 					= "showRatingDialog";
	public static final String lastOrdersRefresh 					= "lastOrdersRefresh";
	public static final String currentlyDisplayedNotification 		= "currentlyDisplayedNotification";
	public static final String refresh_accounts 					= "refresh_accounts";
	public static final String accounts 							= "accounts";
	public static final String order_status_check_alarm_occ 		= "order_status_check_alarm_occ";
	public static final String is_order_status_check_alarm_set 		= "is_order_status_check_alarm_set";
	public static final String refresh_orders 						= "refresh_orders";
	public static final String lastNotification 					= "lastNotification";
	public static final String has_gallery_been_analyzed 			= "has_gallery_been_analyzed";
	public static final String lastNewPhotosCheck 					= "lastNewPhotosCheck";
	/**
	 * Has the same value as lastDateAppOpen, so both names read and write one stored entry.
	 */
	public static final String lastDateActivityOpen 				= "lastDateAppOpen";
	public static final String lastDateAppOpen 						= "lastDateAppOpen";
	public static final String lastDateAppClosed 					= "lastDateAppClosed";
	public static final String selectedFullAppId					= "selectedFullAppId";
	public static final String has_seen_faq 						= "has_seen_faq";
	public static final String has_tracked_pictures 				= "has_tracked_pictures";
	public static final String has_tracked_pictures_dates			= "has_tracked_pictures_dates";
	public static final String preview_aknowledged					= "preview_aknowledged";
	public static final String firstPrint							= "firstPrint";
	public static final String alarmSet								= "alarmSet";
	public static final String lastABFeaturesUpdate					= "lastABFeaturesUpdate";
	// Cart
	
	public static final String scrapDataWalgreens 					= "scrapDataWalgreens";
	public static final String lastPrintOrderDate 					= "lastPrintOrderDate";
	public static final String refresh_cart_selection 				= "refresh_cart_selection";
	public static final String refresh_selection 					= "refresh_selection";
	// Edit Activities
	public static final String refresh_crop 						= "refresh_crop";
	public static final String should_show_low_quality_dialog 		= "should_show_low_quality_dialog";
	
	// Tracking Properties
	public static final String app_invites_total                    = "app_invites_total";
	public static final String app_invites_dialog_shown             = "app_invites_dialog_shown";
	public static final String has_increased_quantity               = "has_increased_quantity";
	public static final String has_tapped_google_plus_one_button    = "has_tapped_google_plus_one_button";
	public static final String photo_face 							= "photo_face";
	public static final String nb_coupons_tried 					= "nb_coupons_tried";
	public static final String coupon_value 						= "coupon_value";
	public static final String moments_tracked                      = "moments_tracked";
	public static final String detector_enabled 					= "detector_enabled";
	public static final String detector_enabled_tracked 			= "detector_enabled_tracked";
	public static final String order_not_paid_id 					= "order_not_paid_id";
	
	
	public static final String ab_onboarding_dialog_shown			= "ab_onboarding_dialog_shown";
	public static final String cardprint_onboarding_tuto 			= "cardprint_onboarding_tuto";
	public static final String collagio_onboarding_dialog_shown 	= "collagio_onboarding_dialog_shown";
	public static final String update_welcome_v5_dialog_shown 		= "update_welcome_v5_dialog_shown";
	public static final String photobook_onboarding_dialog_shown 	= "photobook_onboarding_dialog_shown";
	/**
	 * The field name is spelled cardrpint, but its value is cardprint_onboarding_dialog_shown;
	 * lookups match on the value, not the field name.
	 */
	public static final String cardrpint_onboarding_dialog_shown 	= "cardprint_onboarding_dialog_shown";
	public static final String cross_promo_tab_title 				= "cross_promo_tab_title";
	public static final String open_history 						= "open_history";
	
	public static final String cart_updated_since_discount 			= "cart_updated_since_discount";
	public static final String current_pom_uploading 				= "current_pom_uploading";
	public static final String upload_processed 					= "upload_processed";
	public static final String upload_progress 						= "upload_progress";
	
	public static final String discount_percent 					= "discount_percent";
	public static final String referral 							= "referral";
	public static final String cart_is_reorder 						= "cart_is_reorder";
	//Next Activity
	public static final String nextActivity							= "nextActivity";
	//Last Theme used
	public static final String lastThemeUsed						= "last_theme";
	
	public static final String theme								= "theme";
	
	public static final String user_refreshed_from_server			= "user_refreshed_from_server";
	public static final String error_messages						= "error_messages";
	public static final String book_error							= "book_error";
		
	//NotificationBar
	public static final String user_action_notifications_opened		= "user_action_notifications_opened";
	public static final String nbNotificationsOpened				= "nbNotificationsOpened";
	public static final String criteria 							= "criteria";
}
