package de.qualatra.ems.mobile.sdk;

public final class R
{
    public final static class bool
    {
	/**
	 * Should a permitted location be shortened?
	 */
	public static final int ems_shorten_location = 2131558408;
	/**
	 * Should test mode be activated or not?
	 */
	public static final int ems_test_mode = 2131558409;
    }
    
    public final static class string
    {
	public static final int sound = 2131165687;
	public static final int videoPreload = 2131165688;
	public static final int videoRunning = 2131165689;
	public static final int videoSkip = 2131165690;
	public static final int accept = 2131165735;
	public static final int decline = 2131165774;
	public static final int close = 2131165283;

	/**
	 * prefix for bLevel parameters
	 */
	 public static final int attributePrefix = 2131165745;

	public static final int zoneId = 2131166007;
	
	public static final int connectAd = 2131165760;
	
	public static final int siteId = 2131165876;
	
	public static final int onAdSuccess = 2131165820;
	
	public static final int onAdEmpty = 2131165818;
	
	public static final int onAdError = 2131165819;
	
	public static final int formats = 2131165788;
	
	
	public static final int deviceId = 2131165775;
	public static final int baseParams = 2131165751;
	public static final int pStatusParam = 2131165821;
	public static final int bLevelParam = 2131165748;
	public static final int nkeyword = 2131165807;
	public static final int keyword = 2131165797;
	public static final int loading = 2131165420;
	public static final int geo = 2131165790;
	public static final int longitude = 2131165802;
	public static final int latitude = 2131165798;
	
	public static final int baseUrl = 2131165752;
	public static final int securityHeaderName = 2131165832;
	
	public static final int backfillSiteId = 2131165749;
	public static final int backfillZoneId = 2131165750;

    public static final int amobeeAdSpace = 2131165737;

    public static final int amobeeLatitude = 2131165738;

    public static final int amobeeLongitude = 2131165739;

    public static final int amobeeUserId = 2131165740;
	
	
	/**
	 * Titles and Messages for the calendar and picture store
	 */
	public static final int create_calendar_message = 2131165763;
	public static final int create_calendar_title = 2131165764;
	public static final int store_picture_message = 2131165877;
	public static final int store_picture_title = 2131165878;

	public static final int auth_google_play_services_client_facebook_display_name = 2131165746;
	public static final int auth_google_play_services_client_google_display_name = 2131165747;
	public static final int common_android_wear_notification_needs_update_text = 2131165201;
	public static final int common_android_wear_update_text = 2131165202;
	public static final int common_android_wear_update_title = 2131165203;
	public static final int common_google_play_services_api_unavailable_text = 2131165204;
	public static final int common_google_play_services_enable_button = 2131165205;
	public static final int common_google_play_services_enable_text = 2131165206;
	public static final int common_google_play_services_enable_title = 2131165207;
	public static final int common_google_play_services_error_notification_requested_by_msg = 2131165208;
	public static final int common_google_play_services_install_button = 2131165209;
	public static final int common_google_play_services_install_text_phone = 2131165210;
	public static final int common_google_play_services_install_text_tablet = 2131165211;
	public static final int common_google_play_services_install_title = 2131165212;
	public static final int common_google_play_services_invalid_account_text = 2131165213;
	public static final int common_google_play_services_invalid_account_title = 2131165214;
	public static final int common_google_play_services_needs_enabling_title = 2131165215;
	public static final int common_google_play_services_network_error_text = 2131165216;
	public static final int common_google_play_services_network_error_title = 2131165217;
	public static final int common_google_play_services_notification_needs_update_title = 2131165218;
	public static final int common_google_play_services_notification_ticker = 2131165219;
	public static final int common_google_play_services_sign_in_failed_text = 2131165220;
	public static final int common_google_play_services_sign_in_failed_title = 2131165221;
	public static final int common_google_play_services_unknown_issue = 2131165222;
	public static final int common_google_play_services_unsupported_text = 2131165223;
	public static final int common_google_play_services_unsupported_title = 2131165224;
	public static final int common_google_play_services_update_button = 2131165225;
	public static final int common_google_play_services_update_text = 2131165226;
	public static final int common_google_play_services_update_title = 2131165227;
	public static final int common_google_play_services_updating_text = 2131165228;
	public static final int common_google_play_services_updating_title = 2131165229;
	public static final int common_open_on_phone = 2131165230;
	public static final int common_signin_button_text = 2131165758;
	public static final int common_signin_button_text_long = 2131165759;
    }
    
    public final static class id
    {
	public static final int emsIntLayout = 2131689810;
	public static final int emsIntCloseButton2 = 2131689811;
	public static final int emsIntSpinner2 = 2131689812;
	public static final int emsIntProgLayout = 2131689813;
	public static final int emsIntCloseButton = 2131689814;
	public static final int emsIntProgBar = 2131689815;
	public static final int emsIntSpinner = 2131689816;
	public static final int emsVidIntLayout = 2131689913;
	public static final int emsVideoView = 2131689915;
	public static final int emsVidIntButton = 2131689914;
	public static final int emsVidIntSpinner = 2131689916;
	public static final int emsVideoText = 2131689917;
	public static final int emsVidIntSndButton = 2131689918;

	public static final int adjust_height = 2131689573;
	public static final int adjust_width = 2131689574;
	public static final int none = 2131689535;
    }
    
    public final static class layout
    {
	public static final int interstitial_noprogress = 2130903166;
	
	/**
	 * interstitial layout with progress bar
	 */
	public static final int interstitial_progress = 2130903167;
	
	public static final int video_interstitial = 2130903241;
    }
    
    public final static class drawable
    {
	public static final int sound_button_off = 2130837848;
	public static final int sound_button_on = 2130837849;
	public static final int closebutton = 2130837583;
	public static final int close = 2130837578;
	
	public static final int refresh = 2130837839;
	public static final int leftarrow = 2130837809;
	public static final int rightarrow = 2130837840;

	public static final int close_button = 2130837579;
	public static final int close_button_focus = 2130837580;
	public static final int close_button_pressed = 2130837581;
	public static final int closebox = 2130837582;
	public static final int common_full_open_on_phone = 2130837636;
	public static final int common_ic_googleplayservices = 2130837637;
	public static final int common_signin_btn_icon_dark = 2130837638;
	public static final int common_signin_btn_icon_disabled_dark = 2130837639;
	public static final int common_signin_btn_icon_disabled_focus_dark = 2130837640;
	public static final int common_signin_btn_icon_disabled_focus_light = 2130837641;
	public static final int common_signin_btn_icon_disabled_light = 2130837642;
	public static final int common_signin_btn_icon_focus_dark = 2130837643;
	public static final int common_signin_btn_icon_focus_light = 2130837644;
	public static final int common_signin_btn_icon_light = 2130837645;
	public static final int common_signin_btn_icon_normal_dark = 2130837646;
	public static final int common_signin_btn_icon_normal_light = 2130837647;
	public static final int common_signin_btn_icon_pressed_dark = 2130837648;
	public static final int common_signin_btn_icon_pressed_light = 2130837649;
	public static final int common_signin_btn_text_dark = 2130837650;
	public static final int common_signin_btn_text_disabled_dark = 2130837651;
	public static final int common_signin_btn_text_disabled_focus_dark = 2130837652;
	public static final int common_signin_btn_text_disabled_focus_light = 2130837653;
	public static final int common_signin_btn_text_disabled_light = 2130837654;
	public static final int common_signin_btn_text_focus_dark = 2130837655;
	public static final int common_signin_btn_text_focus_light = 2130837656;
	public static final int common_signin_btn_text_light = 2130837657;
	public static final int common_signin_btn_text_normal_dark = 2130837658;
	public static final int common_signin_btn_text_normal_light = 2130837659;
	public static final int common_signin_btn_text_pressed_dark = 2130837660;
	public static final int common_signin_btn_text_pressed_light = 2130837661;
	public static final int ic_plusone_medium_off_client = 2130837795;
	public static final int ic_plusone_small_off_client = 2130837796;
	public static final int ic_plusone_standard_off_client = 2130837797;
	public static final int ic_plusone_tall_off_client = 2130837798;
    }
    
    public final static class styleable
    {
	public static final int GuJEMSAdView_ems_bfSiteId = 0;
	public static final int GuJEMSAdView_ems_geo = 2;
	public static final int GuJEMSAdView_ems_bfZoneId = 1;
	public static final int GuJEMSAdView_ems_kw = 3;
	public static final int GuJEMSAdView_ems_uid = 11;
	public static final int GuJEMSAdView_ems_zoneId = 12;
	public static final int GuJEMSAdView_ems_onAdEmpty = 7;
	public static final int GuJEMSAdView_ems_onAdError = 8;
	public static final int GuJEMSAdView_ems_onAdSuccess = 9;
	public static final int GuJEMSAdView_ems_siteId = 10;
	
	public static final int GuJEMSNativeAdView_ems_bfSiteId = 0;
	public static final int GuJEMSNativeAdView_ems_geo = 2;
	public static final int GuJEMSNativeAdView_ems_bfZoneId = 1;
	public static final int GuJEMSNativeAdView_ems_kw = 3;
	public static final int GuJEMSNativeAdView_ems_uid = 11;
	public static final int GuJEMSNativeAdView_ems_zoneId = 12;
	public static final int GuJEMSNativeAdView_ems_onAdEmpty = 7;
	public static final int GuJEMSNativeAdView_ems_onAdError = 8;
	public static final int GuJEMSNativeAdView_ems_onAdSuccess = 9;
	public static final int GuJEMSNativeAdView_ems_siteId = 10;
	
	public static final int[] GuJEMSAdView = { 2130771969, 2130771970, 2130771971, 2130771972, 2130771973, 2130771974, 2130771975,
		2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981 };
	public static final int[] GuJEMSNativeAdView = { 2130771969, 2130771970, 2130771971, 2130771972, 2130771973, 2130771974,
		2130771975, 2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981 };
	
	public static final int GuJEMSAdView_ems_lat = 4;
	public static final int GuJEMSNativeAdView_ems_lat = 4;
	public static final int GuJEMSAdView_ems_lon = 5;
	public static final int GuJEMSNativeAdView_ems_lon = 5;
	public static final int GuJEMSAdView_ems_nkw = 6;
	public static final int GuJEMSNativeAdView_ems_nkw = 6;
	
	public static final int AdsAttrs_adSize = 0;
	public static final int AdsAttrs_adSizes = 1;
	public static final int AdsAttrs_adUnitId = 2;
	public static final int[] AdsAttrs = { 2130772012, 2130772013, 2130772014 };

	public static final int LoadingImageView_imageAspectRatioAdjust = 0x00000000;
	public static final int LoadingImageView_imageAspectRatio = 0x00000001;
	public static final int LoadingImageView_circleCrop = 0x00000002;
	public static final int[] LoadingImageView = {0x7f01007b, 0x7f01007c, 0x7f01007d };
    }
    
    public final static class integer
    {
    	public static final int ems_location_maxage_ms = 2131427347;
		public static final int google_play_services_version = 2131427352;
    }
}
