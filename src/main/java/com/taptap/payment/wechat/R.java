package com.taptap.payment.wechat;

public final class R {
   private R() {
   }

   public static final class anim {
      public static int compliance_anim_loading = 2130772005;

      private anim() {
      }
   }

   public static final class color {
      public static int compliance_color_15c5ce = 2131034166;
      public static int compliance_color_222222 = 2131034167;
      public static int compliance_color_888888 = 2131034168;
      public static int compliance_color_bfbfbf = 2131034169;
      public static int compliance_color_black_a30 = 2131034170;
      public static int tc_TapInternational_Color_Black10 = 2131034216;
      public static int tc_TapInternational_Color_Black20 = 2131034217;
      public static int tc_TapInternational_Color_Black30 = 2131034218;
      public static int tc_TapInternational_Color_Black40 = 2131034219;
      public static int tc_TapInternational_Color_Black50 = 2131034220;
      public static int tc_TapInternational_Color_Black60 = 2131034221;
      public static int tc_TapInternational_Color_Black70 = 2131034222;
      public static int tc_TapInternational_Color_Blue40 = 2131034223;
      public static int tc_TapInternational_Color_Blue60 = 2131034224;
      public static int tc_TapInternational_Color_Blue80 = 2131034225;
      public static int tc_TapInternational_Color_Border = 2131034226;
      public static int tc_TapInternational_Color_Caption = 2131034227;
      public static int tc_TapInternational_Color_Coral40 = 2131034228;
      public static int tc_TapInternational_Color_Coral60 = 2131034229;
      public static int tc_TapInternational_Color_Coral80 = 2131034230;
      public static int tc_TapInternational_Color_Divider = 2131034231;
      public static int tc_TapInternational_Color_Green40 = 2131034232;
      public static int tc_TapInternational_Color_Green60 = 2131034233;
      public static int tc_TapInternational_Color_Green80 = 2131034234;
      public static int tc_TapInternational_Color_Lilac40 = 2131034235;
      public static int tc_TapInternational_Color_Lilac60 = 2131034236;
      public static int tc_TapInternational_Color_Lilac80 = 2131034237;
      public static int tc_TapInternational_Color_Modal = 2131034238;
      public static int tc_TapInternational_Color_Overlay = 2131034239;
      public static int tc_TapInternational_Color_Overlay_white = 2131034240;
      public static int tc_TapInternational_Color_PrimaryBlack = 2131034241;
      public static int tc_TapInternational_Color_PrimaryBlue = 2131034242;
      public static int tc_TapInternational_Color_PrimaryCoral = 2131034243;
      public static int tc_TapInternational_Color_PrimaryGreen = 2131034244;
      public static int tc_TapInternational_Color_PrimaryLilac = 2131034245;
      public static int tc_TapInternational_Color_PrimaryWhite = 2131034246;
      public static int tc_TapInternational_Color_White10 = 2131034247;
      public static int tc_TapInternational_Color_White20 = 2131034248;
      public static int tc_TapInternational_Color_White_Body = 2131034249;

      private color() {
      }
   }

   public static final class drawable {
      public static int bg_loading = 2131165273;
      public static int cancel = 2131165283;
      public static int cancel_pressed = 2131165284;
      public static int compliance_alert_disable_bg = 2131165304;
      public static int compliance_alert_negative_gray_bg = 2131165305;
      public static int compliance_alert_positive_bg = 2131165306;
      public static int compliance_bg_white_radius_8dp = 2131165307;
      public static int compliance_common_bg_toast = 2131165308;
      public static int compliance_edit_cursor = 2131165309;
      public static int compliance_loading = 2131165310;
      public static int compliance_loading_bg = 2131165311;
      public static int compliance_real_name_submit_bg = 2131165312;
      public static int compliance_shape_bg_edit_text_18dp = 2131165313;
      public static int compliance_shape_bg_switch_account = 2131165314;
      public static int compliance_shape_solid_black_bg_12dp = 2131165315;
      public static int ic_webview_close = 2131165322;
      public static int icon_back = 2131165323;
      public static int icon_close = 2131165324;
      public static int icon_triangle = 2131165325;
      public static int logo_tap_certification_service = 2131165328;
      public static int tap_toast_avatar = 2131165342;
      public static int tap_wechat_activity_background = 2131165343;
      public static int toast_bg = 2131165369;
      public static int web_container_background = 2131165390;

      private drawable() {
      }
   }

   public static final class id {
      public static int alert_root = 2131296328;
      public static int close = 2131296385;
      public static int container = 2131296392;
      public static int et_user_identification = 2131296447;
      public static int et_user_real_name = 2131296448;
      public static int fl_toast_loading = 2131296454;
      public static int include_title_bar = 2131296481;
      public static int iv_back = 2131296488;
      public static int iv_close = 2131296489;
      public static int iv_toast_loading = 2131296492;
      public static int ll_detail_tips = 2131296508;
      public static int ll_use_tap_real_name_tips = 2131296510;
      public static int progress = 2131296565;
      public static int tv_agree_use_button = 2131296689;
      public static int tv_alert_button_container = 2131296690;
      public static int tv_alert_negative = 2131296691;
      public static int tv_alert_positive = 2131296692;
      public static int tv_detail_information_tips = 2131296698;
      public static int tv_disagree_use_button = 2131296699;
      public static int tv_function_button = 2131296701;
      public static int tv_limit_tips = 2131296703;
      public static int tv_real_name_tips = 2131296706;
      public static int tv_switch_account_button = 2131296707;
      public static int tv_tap_toast = 2131296708;
      public static int tv_title = 2131296709;
      public static int tv_toast_message = 2131296710;
      public static int tv_user_authorization_verifying_tips = 2131296711;
      public static int web_container = 2131296723;
      public static int web_content = 2131296724;
      public static int web_view = 2131296725;
      public static int webview = 2131296726;

      private id() {
      }
   }

   public static final class layout {
      public static int activity_wechat_web = 2131492893;
      public static int activty_tap_login = 2131492894;
      public static int compliance_dialog_common_title_bar = 2131492895;
      public static int compliance_dialog_compliance_alert = 2131492896;
      public static int compliance_dialog_health_reminder = 2131492897;
      public static int compliance_dialog_real_name = 2131492898;
      public static int compliance_dialog_tap_authorization = 2131492899;
      public static int compliance_loading_dialog = 2131492900;
      public static int compliance_view_toast_message = 2131492901;
      public static int fragment_webview_login = 2131492903;
      public static int toast_layout = 2131492931;

      private layout() {
      }
   }

   public static final class string {
      public static int compliance_dialog_tap_authorization_title = 2131755056;
      public static int compliance_fetch_realname_fail = 2131755057;
      public static int compliance_network_error = 2131755058;
      public static int compliance_realname_success = 2131755059;
      public static int compliance_retry = 2131755060;
      public static int compliance_return_game = 2131755061;
      public static int double_confirm_payment_error = 2131755071;
      public static int login_account_logged_tip = 2131755086;
      public static int page_purchase_on_internal_server_error = 2131755104;
      public static int page_purchase_on_network_error = 2131755105;
      public static int page_purchase_on_payment_canceled = 2131755106;
      public static int page_purchase_on_payment_currency_code_not_support = 2131755107;
      public static int page_purchase_on_payment_failed = 2131755108;
      public static int page_purchase_on_sandbox_not_support = 2131755109;
      public static int page_purchase_on_time_not_sync = 2131755110;
      public static int page_purchase_on_too_many_request = 2131755111;
      public static int wechat_pay_not_install = 2131755239;

      private string() {
      }
   }

   public static final class style {
      public static int TapInternational = 2131820748;
      public static int TapInternational_TextAppearance = 2131820749;
      public static int TapInternational_TextAppearance_Body = 2131820750;
      public static int TapInternational_TextAppearance_Body_12 = 2131820751;
      public static int TapInternational_TextAppearance_Body_13 = 2131820752;
      public static int TapInternational_TextAppearance_Body_14 = 2131820753;
      public static int TapInternational_TextAppearance_Body_16 = 2131820754;
      public static int TapInternational_TextAppearance_Body_16_Bold = 2131820755;
      public static int TapInternational_TextAppearance_Body_16_Italic = 2131820756;
      public static int TapInternational_TextAppearance_Caption = 2131820757;
      public static int TapInternational_TextAppearance_Caption_10 = 2131820758;
      public static int TapInternational_TextAppearance_Caption_11 = 2131820759;
      public static int TapInternational_TextAppearance_Caption_11_Bold = 2131820760;
      public static int TapInternational_TextAppearance_Caption_8 = 2131820761;
      public static int TapInternational_TextAppearance_Caption_8_Bold = 2131820762;
      public static int TapInternational_TextAppearance_Heading = 2131820763;
      public static int TapInternational_TextAppearance_Heading_12 = 2131820764;
      public static int TapInternational_TextAppearance_Heading_12_Bold = 2131820765;
      public static int TapInternational_TextAppearance_Heading_12_Bold_Italic = 2131820766;
      public static int TapInternational_TextAppearance_Heading_13 = 2131820767;
      public static int TapInternational_TextAppearance_Heading_13_Bold = 2131820768;
      public static int TapInternational_TextAppearance_Heading_14 = 2131820769;
      public static int TapInternational_TextAppearance_Heading_14_Bold = 2131820770;
      public static int TapInternational_TextAppearance_Heading_14_Bold_Italic = 2131820771;
      public static int TapInternational_TextAppearance_Heading_16 = 2131820772;
      public static int TapInternational_TextAppearance_Heading_16_Bold = 2131820773;
      public static int TapInternational_TextAppearance_Heading_16_Bold_Italic = 2131820774;
      public static int TapInternational_TextAppearance_Heading_20 = 2131820775;
      public static int TapInternational_TextAppearance_Heading_20_Bold = 2131820776;
      public static int TapInternational_TextAppearance_Heading_20_Bold_Italic = 2131820777;
      public static int TapInternational_TextAppearance_Heading_24 = 2131820778;
      public static int TapInternational_TextAppearance_Heading_24_Bold = 2131820779;
      public static int TapInternational_TextAppearance_Heading_24_Bold_Italic = 2131820780;
      public static int TapInternational_TextAppearance_Heading_36 = 2131820781;
      public static int TapInternational_TextAppearance_Heading_36_Bold = 2131820782;
      public static int TapInternational_TextAppearance_Heading_68 = 2131820783;
      public static int TapInternational_TextAppearance_Heading_68_Bold = 2131820784;
      public static int TapInternational_TextAppearance_Heading_68_Bold_Italic = 2131820785;
      public static int compliance_common_text_style = 2131820961;

      private style() {
      }
   }
}
