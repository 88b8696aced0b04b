package com.melrazo.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int vault_bg = 0x7f06006c;
        public static int vault_border = 0x7f06006d;
        public static int vault_dim_text = 0x7f06006e;
        public static int vault_gold = 0x7f06006f;
        public static int vault_primary_text = 0x7f060070;
        public static int vault_red = 0x7f060071;
        public static int vault_row_bg = 0x7f060072;
        public static int vault_surface = 0x7f060073;
        public static int vault_yellow = 0x7f060074;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_close = 0x7f080115;
        public static int ic_file = 0x7f080116;
        public static int lucide_arrow_down_left = 0x7f0800c3;
        public static int lucide_arrow_up_right = 0x7f0800c4;
        public static int lucide_audio_lines = 0x7f0800c5;
        public static int lucide_bell = 0x7f0800c6;
        public static int lucide_bell_off = 0x7f0800c7;
        public static int lucide_braces = 0x7f0800c8;
        public static int lucide_brain = 0x7f0800c9;
        public static int lucide_camera = 0x7f0800ca;
        public static int lucide_check = 0x7f0800cb;
        public static int lucide_chevron_down = 0x7f0800cc;
        public static int lucide_chevron_left = 0x7f0800cd;
        public static int lucide_chevron_right = 0x7f0800ce;
        public static int lucide_circle = 0x7f0800cf;
        public static int lucide_circle_alert = 0x7f0800d0;
        public static int lucide_circle_check = 0x7f0800d1;
        public static int lucide_circle_dashed = 0x7f0800d2;
        public static int lucide_circle_help = 0x7f0800d3;
        public static int lucide_circle_minus = 0x7f0800d4;
        public static int lucide_circle_pause = 0x7f0800d5;
        public static int lucide_circle_play = 0x7f0800d6;
        public static int lucide_circle_plus = 0x7f0800d7;
        public static int lucide_circle_user_round = 0x7f0800d8;
        public static int lucide_circle_x = 0x7f0800d9;
        public static int lucide_code_xml = 0x7f0800da;
        public static int lucide_copy = 0x7f0800db;
        public static int lucide_credit_card = 0x7f0800dc;
        public static int lucide_download = 0x7f0800dd;
        public static int lucide_eye = 0x7f0800de;
        public static int lucide_eye_off = 0x7f0800df;
        public static int lucide_file = 0x7f0800e0;
        public static int lucide_file_search = 0x7f0800e1;
        public static int lucide_file_text = 0x7f0800e2;
        public static int lucide_footprints = 0x7f0800e3;
        public static int lucide_forward = 0x7f0800e4;
        public static int lucide_globe = 0x7f0800e5;
        public static int lucide_graduation_cap = 0x7f0800e6;
        public static int lucide_heart_pulse = 0x7f0800e7;
        public static int lucide_hourglass = 0x7f0800e8;
        public static int lucide_image = 0x7f0800e9;
        public static int lucide_images = 0x7f0800ea;
        public static int lucide_inbox = 0x7f0800eb;
        public static int lucide_info = 0x7f0800ec;
        public static int lucide_laptop = 0x7f0800ed;
        public static int lucide_layers = 0x7f0800ee;
        public static int lucide_link = 0x7f0800ef;
        public static int lucide_lock = 0x7f0800f0;
        public static int lucide_mail = 0x7f0800f1;
        public static int lucide_message_circle = 0x7f080117;
        public static int lucide_mic = 0x7f0800f2;
        public static int lucide_mic_off = 0x7f0800f3;
        public static int lucide_monitor_up = 0x7f0800f4;
        public static int lucide_paperclip = 0x7f0800f5;
        public static int lucide_phone = 0x7f0800f6;
        public static int lucide_phone_incoming = 0x7f0800f7;
        public static int lucide_phone_off = 0x7f0800f8;
        public static int lucide_pin = 0x7f0800f9;
        public static int lucide_play = 0x7f0800fa;
        public static int lucide_plus = 0x7f0800fb;
        public static int lucide_record = 0x7f0800fc;
        public static int lucide_reply = 0x7f0800fd;
        public static int lucide_scale = 0x7f0800fe;
        public static int lucide_search = 0x7f0800ff;
        public static int lucide_send = 0x7f080100;
        public static int lucide_share = 0x7f080101;
        public static int lucide_shield_check = 0x7f080102;
        public static int lucide_shield_half = 0x7f080103;
        public static int lucide_sparkles = 0x7f080104;
        public static int lucide_stethoscope = 0x7f080105;
        public static int lucide_switch_camera = 0x7f080106;
        public static int lucide_trash_2 = 0x7f080107;
        public static int lucide_trending_up = 0x7f080108;
        public static int lucide_user = 0x7f080109;
        public static int lucide_user_minus = 0x7f08010a;
        public static int lucide_user_plus = 0x7f08010b;
        public static int lucide_user_search = 0x7f08010c;
        public static int lucide_user_x = 0x7f08010d;
        public static int lucide_users = 0x7f08010e;
        public static int lucide_users_round = 0x7f08010f;
        public static int lucide_video = 0x7f080110;
        public static int lucide_video_off = 0x7f080111;
        public static int lucide_volume = 0x7f080112;
        public static int lucide_volume_2 = 0x7f080113;
        public static int lucide_x = 0x7f080114;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int ai_aider = 0x7f100000;
        public static int ai_chatgpt = 0x7f100001;
        public static int ai_claude = 0x7f100002;
        public static int ai_claudecode = 0x7f100003;
        public static int ai_coach = 0x7f100004;
        public static int ai_codex = 0x7f100005;
        public static int ai_concierge = 0x7f100006;
        public static int ai_cursor = 0x7f100007;
        public static int ai_dalle = 0x7f100008;
        public static int ai_deepseek = 0x7f100009;
        public static int ai_doctor = 0x7f10000a;
        public static int ai_financial = 0x7f10000b;
        public static int ai_gemini = 0x7f10000c;
        public static int ai_geminilive = 0x7f10000d;
        public static int ai_gptimage = 0x7f10000e;
        public static int ai_gptrealtime = 0x7f10000f;
        public static int ai_grok = 0x7f100010;
        public static int ai_grokimagine = 0x7f100011;
        public static int ai_kling = 0x7f100012;
        public static int ai_lawyer = 0x7f100013;
        public static int ai_midjourney = 0x7f100014;
        public static int ai_nanobanana = 0x7f100015;
        public static int ai_perplexity = 0x7f100016;
        public static int ai_runway = 0x7f100017;
        public static int ai_tax = 0x7f100018;
        public static int ai_therapist = 0x7f100019;
        public static int ai_tutor = 0x7f10001a;
        public static int ai_veo = 0x7f10001b;
        public static int ai_windsurf = 0x7f10001c;
        public static int nav_ai_models = 0x7f10001e;
        public static int nav_calls = 0x7f10001f;
        public static int nav_channels = 0x7f100020;
        public static int nav_chats = 0x7f100021;
        public static int nav_settings = 0x7f100022;

        private raw() {
        }
    }

    public static final class string {
        public static int acc_contacts = 0x7f11001b;
        public static int acc_new_chat = 0x7f11001c;
        public static int action_back = 0x7f11001d;
        public static int action_cancel_reply = 0x7f11001e;
        public static int action_send = 0x7f11001f;
        public static int app_name = 0x7f110021;
        public static int call_status_incoming = 0x7f110029;
        public static int call_status_missed = 0x7f11002a;
        public static int call_status_outgoing = 0x7f11002b;
        public static int call_tab_history = 0x7f1100f7;
        public static int calls_empty_body = 0x7f11002c;
        public static int calls_empty_title = 0x7f11002d;
        public static int channel_pinned_badge = 0x7f11002e;
        public static int channels_empty_body = 0x7f11002f;
        public static int channels_empty_title = 0x7f110030;
        public static int chats_empty_body = 0x7f110031;
        public static int chats_empty_title = 0x7f110032;
        public static int composer_placeholder = 0x7f110047;
        public static int gcm_defaultSenderId = 0x7f110080;
        public static int google_api_key = 0x7f110081;
        public static int google_app_id = 0x7f110082;
        public static int google_crash_reporting_api_key = 0x7f110083;
        public static int google_storage_bucket = 0x7f110084;
        public static int invites_action_copy_code = 0x7f110087;
        public static int invites_action_copy_link = 0x7f110088;
        public static int invites_action_revoke = 0x7f110089;
        public static int invites_action_share = 0x7f11008a;
        public static int invites_badge_expired = 0x7f11008b;
        public static int invites_badge_open = 0x7f11008c;
        public static int invites_badge_revoked = 0x7f11008d;
        public static int invites_badge_used = 0x7f11008e;
        public static int invites_empty_body = 0x7f11008f;
        public static int invites_new = 0x7f110090;
        public static int invites_section_active = 0x7f110091;
        public static int invites_section_inactive = 0x7f110092;
        public static int invites_section_used = 0x7f110093;
        public static int invites_share_body = 0x7f110094;
        public static int invites_share_chooser = 0x7f110095;
        public static int invites_share_subject = 0x7f110096;
        public static int invites_title = 0x7f110097;
        public static int invites_used_by = 0x7f110098;
        public static int personas_disclaimer = 0x7f1100d5;
        public static int personas_title = 0x7f1100d6;
        public static int pinned_concierge = 0x7f1100d7;
        public static int pinned_concierge_subtitle = 0x7f1100d8;
        public static int pinned_personal_assistants = 0x7f1100d9;
        public static int pinned_personal_assistants_subtitle = 0x7f1100da;
        public static int placeholder_coming_soon = 0x7f1100db;
        public static int project_id = 0x7f1100dc;
        public static int reply_prefix = 0x7f1100df;
        public static int section_ai_models = 0x7f1100e1;
        public static int section_recent = 0x7f1100e2;
        public static int settings_my_invites = 0x7f1100e4;
        public static int settings_sign_out = 0x7f1100e5;
        public static int settings_signed_in_as = 0x7f1100e6;
        public static int signin_button = 0x7f1100e7;
        public static int signin_error_default = 0x7f1100e8;
        public static int signin_placeholder = 0x7f1100e9;
        public static int signin_subtitle = 0x7f1100ea;
        public static int signin_title = 0x7f1100eb;
        public static int tab_ai = 0x7f1100f2;
        public static int tab_calls = 0x7f1100f3;
        public static int tab_channels = 0x7f1100f4;
        public static int tab_chats = 0x7f1100f5;
        public static int tab_settings = 0x7f1100f6;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Vault_Splash = 0x7f120134;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f140000;
        public static int file_paths = 0x7f140001;

        private xml() {
        }
    }
}
