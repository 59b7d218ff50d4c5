package com.lorvorix.gos.MainActivity;

public final class R {
	public static final class anim {
		public final static int logo = 0x7f040000;
	}
	public static final class attr {
		public final static int buttonSize = 0x7f010003;
		public final static int circleCrop = 0x7f010002;
		public final static int colorScheme = 0x7f010004;
		public final static int imageAspectRatio = 0x7f010001;
		public final static int imageAspectRatioAdjust = 0x7f010000;
		public final static int scopeUris = 0x7f010005;
	}
	public static final class color {
		public final static int black = 0x7f070000;
		public final static int common_google_signin_btn_text_dark = 0x7f07000a;
		public final static int common_google_signin_btn_text_dark_default = 0x7f070001;
		public final static int common_google_signin_btn_text_dark_disabled = 0x7f070002;
		public final static int common_google_signin_btn_text_dark_focused = 0x7f070003;
		public final static int common_google_signin_btn_text_dark_pressed = 0x7f070004;
		public final static int common_google_signin_btn_text_light = 0x7f07000b;
		public final static int common_google_signin_btn_text_light_default = 0x7f070005;
		public final static int common_google_signin_btn_text_light_disabled = 0x7f070006;
		public final static int common_google_signin_btn_text_light_focused = 0x7f070007;
		public final static int common_google_signin_btn_text_light_pressed = 0x7f070008;
		public final static int common_google_signin_btn_tint = 0x7f07000c;
		public final static int white = 0x7f070009;
	}
	public static final class drawable {
		public final static int common_full_open_on_phone = 0x7f020001;
		public final static int common_google_signin_btn_icon_dark = 0x7f020002;
		public final static int common_google_signin_btn_icon_dark_focused = 0x7f020003;
		public final static int common_google_signin_btn_icon_dark_normal = 0x7f020004;
		public final static int common_google_signin_btn_icon_dark_normal_background = 0x7f020005;
		public final static int common_google_signin_btn_icon_disabled = 0x7f020006;
		public final static int common_google_signin_btn_icon_light = 0x7f020007;
		public final static int common_google_signin_btn_icon_light_focused = 0x7f020008;
		public final static int common_google_signin_btn_icon_light_normal = 0x7f020009;
		public final static int common_google_signin_btn_icon_light_normal_background = 0x7f02000a;
		public final static int common_google_signin_btn_text_dark = 0x7f02000b;
		public final static int common_google_signin_btn_text_dark_focused = 0x7f02000c;
		public final static int common_google_signin_btn_text_dark_normal = 0x7f02000d;
		public final static int common_google_signin_btn_text_dark_normal_background = 0x7f02000e;
		public final static int common_google_signin_btn_text_disabled = 0x7f02000f;
		public final static int common_google_signin_btn_text_light = 0x7f020010;
		public final static int common_google_signin_btn_text_light_focused = 0x7f020011;
		public final static int common_google_signin_btn_text_light_normal = 0x7f020012;
		public final static int common_google_signin_btn_text_light_normal_background = 0x7f020013;
		public final static int googleg_disabled_color_18 = 0x7f020014;
		public final static int googleg_standard_color_18 = 0x7f020015;
		public final static int splash = 0x7f020017;
		public final static int splash_img = 0x7f020018;
	}
	public static final class id {
		public final static int adjust_height = 0x7f090000;
		public final static int adjust_width = 0x7f090001;
		public final static int auto = 0x7f090006;
		public final static int dark = 0x7f090007;
		public final static int icon_only = 0x7f090003;
		public final static int light = 0x7f090008;
		public final static int logo = 0x7f090019;
		public final static int none = 0x7f090002;
		public final static int standard = 0x7f090004;
		public final static int wide = 0x7f090005;
	}
	public static final class integer {
		public final static int google_play_services_version = 0x7f080000;
	}
	public static final class layout {
		public final static int splash_layout = 0x7f030001;
	}
	public static final class string {
		public final static int common_google_play_services_enable_button = 0x7f050000;
		public final static int common_google_play_services_enable_text = 0x7f050001;
		public final static int common_google_play_services_enable_title = 0x7f050002;
		public final static int common_google_play_services_install_button = 0x7f050003;
		public final static int common_google_play_services_install_text = 0x7f050004;
		public final static int common_google_play_services_install_title = 0x7f050005;
		public final static int common_google_play_services_notification_ticker = 0x7f050006;
		public final static int common_google_play_services_unknown_issue = 0x7f050007;
		public final static int common_google_play_services_unsupported_text = 0x7f050008;
		public final static int common_google_play_services_update_button = 0x7f050009;
		public final static int common_google_play_services_update_text = 0x7f05000a;
		public final static int common_google_play_services_update_title = 0x7f05000b;
		public final static int common_google_play_services_updating_text = 0x7f05000c;
		public final static int common_google_play_services_wear_update_text = 0x7f05000d;
		public final static int common_open_on_phone = 0x7f05000e;
		public final static int common_signin_button_text = 0x7f05000f;
		public final static int common_signin_button_text_long = 0x7f050010;
	}
	public static final class style {
		public final static int SplashTheme = 0x7f060001;
	}
	public static final class styleable {
		public final static int[] LoadingImageView = {
		0x7f010000, 0x7f010001, 0x7f010002
		};
		public final static int LoadingImageView_circleCrop = 2;
		public final static int LoadingImageView_imageAspectRatio = 1;
		public final static int LoadingImageView_imageAspectRatioAdjust = 0;
		public final static int[] SignInButton = {
		0x7f010003, 0x7f010004, 0x7f010005
		};
		public final static int SignInButton_buttonSize = 0;
		public final static int SignInButton_colorScheme = 1;
		public final static int SignInButton_scopeUris = 2;
	}
}
