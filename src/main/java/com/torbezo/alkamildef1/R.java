package com.torbezo.alkamildef1;

public final class R {
    public static final class attr {
    }
    public static final class bool {
        public static final int ga_autoActivityTracking=0x7f080000;
        public static final int ga_reportUncaughtExceptions=0x7f080001;
    }
    public static final class color {
        public static final int black_background=0x7f0a0000;
        public static final int clear_background=0x7f0a0001;
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int close_button=0x7f020001;
        public static final int kp_activity_indicator=0x7f020002;
        public static final int kp_cancel_video=0x7f020003;
        public static final int kp_play_video=0x7f020004;
    }
    public static final class id {
        public static final int loadingSpinner=0x7f0b0000;
        public static final int videoView=0x7f0b0001;
    }
    public static final class integer {
        public static final int google_play_services_version=0x7f090000;
    }
    public static final class layout {
        public static final int activity_video_ad=0x7f030000;
        public static final int webview_modal=0x7f030001;
    }
    public static final class raw {
        public static final int mraid=0x7f060000;
    }
    public static final class string {
        public static final int ga_trackingId=0x7f070000;
        public static final int app_id=0x7f070001;
        public static final int achievement_simple_achievement_example=0x7f070002;
        public static final int achievement_hidden_achievement_example=0x7f070003;
        public static final int achievement_incremental_achievement_example=0x7f070004;
        public static final int achievement_first_play_service_auth=0x7f070005;
        public static final int achievement_score_submit=0x7f070006;
        public static final int leaderboard_best_scores=0x7f070007;
        public static final int event_open_play_service_tab=0x7f070008;
        public static final int quest_play_service_intro=0x7f070009;
        public static final int quest_test3=0x7f07000a;
        public static final int quest_t3=0x7f07000b;
        public static final int quest_rt=0x7f07000c;
        public static final int quest_rt2=0x7f07000d;
        public static final int quest_rt3=0x7f07000e;
        public static final int app_name=0x7f07000f;
        public static final int save_picture_confirmation_toast=0x7f070010;
        public static final int save_picture_permission_message=0x7f070011;
        public static final int save_picture_permission_negative=0x7f070012;
        public static final int save_picture_permission_positive=0x7f070013;
        public static final int save_picture_permission_title=0x7f070014;
    }
    public static final class anim {
        public static final int fade_in=0x7f040000;
    }
    public static final class xml {
        public static final int file_paths = 0x7f050000;
    }
}
