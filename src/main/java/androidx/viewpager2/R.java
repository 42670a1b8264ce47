package androidx.viewpager2;

public final class R {

    public static final class attr {
        public static final int alpha = 0x7f03002a;
        public static final int fastScrollEnabled = 0x7f030164;
        public static final int fastScrollHorizontalThumbDrawable = 0x7f030165;
        public static final int fastScrollHorizontalTrackDrawable = 0x7f030166;
        public static final int fastScrollVerticalThumbDrawable = 0x7f030167;
        public static final int fastScrollVerticalTrackDrawable = 0x7f030168;
        public static final int font = 0x7f03017e;
        public static final int fontProviderAuthority = 0x7f030180;
        public static final int fontProviderCerts = 0x7f030181;
        public static final int fontProviderFetchStrategy = 0x7f030182;
        public static final int fontProviderFetchTimeout = 0x7f030183;
        public static final int fontProviderPackage = 0x7f030184;
        public static final int fontProviderQuery = 0x7f030185;
        public static final int fontStyle = 0x7f030186;
        public static final int fontVariationSettings = 0x7f030187;
        public static final int fontWeight = 0x7f030188;
        public static final int layoutManager = 0x7f0301eb;
        public static final int recyclerViewStyle = 0x7f0302d3;
        public static final int reverseLayout = 0x7f0302d8;
        public static final int spanCount = 0x7f030301;
        public static final int stackFromEnd = 0x7f03030c;
        public static final int ttcIndex = 0x7f0303b3;
    }

    public static final class color {
        public static final int notification_action_color_filter = 0x7f0500b7;
        public static final int notification_icon_bg_color = 0x7f0500b8;
        public static final int ripple_material_light = 0x7f0500c4;
        public static final int secondary_text_default_material_light = 0x7f0500c6;
    }

    public static final class dimen {
        public static final int compat_button_inset_horizontal_material = 0x7f060054;
        public static final int compat_button_inset_vertical_material = 0x7f060055;
        public static final int compat_button_padding_horizontal_material = 0x7f060056;
        public static final int compat_button_padding_vertical_material = 0x7f060057;
        public static final int compat_control_corner_material = 0x7f060058;
        public static final int compat_notification_large_icon_max_height = 0x7f060059;
        public static final int compat_notification_large_icon_max_width = 0x7f06005a;
        public static final int fastscroll_default_thickness = 0x7f06008d;
        public static final int fastscroll_margin = 0x7f06008e;
        public static final int fastscroll_minimum_range = 0x7f06008f;
        public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f060097;
        public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f060098;
        public static final int item_touch_helper_swipe_escape_velocity = 0x7f060099;
        public static final int notification_action_icon_size = 0x7f06016e;
        public static final int notification_action_text_size = 0x7f06016f;
        public static final int notification_big_circle_margin = 0x7f060170;
        public static final int notification_content_margin_start = 0x7f060171;
        public static final int notification_large_icon_height = 0x7f060172;
        public static final int notification_large_icon_width = 0x7f060173;
        public static final int notification_main_column_padding_top = 0x7f060174;
        public static final int notification_media_narrow_margin = 0x7f060175;
        public static final int notification_right_icon_size = 0x7f060176;
        public static final int notification_right_side_padding_top = 0x7f060177;
        public static final int notification_small_icon_background_padding = 0x7f060178;
        public static final int notification_small_icon_size_as_large = 0x7f060179;
        public static final int notification_subtext_size = 0x7f06017a;
        public static final int notification_top_pad = 0x7f06017b;
        public static final int notification_top_pad_large_text = 0x7f06017c;
    }

    public static final class drawable {
        public static final int notification_action_background = 0x7f07008e;
        public static final int notification_bg = 0x7f07008f;
        public static final int notification_bg_low = 0x7f070090;
        public static final int notification_bg_low_normal = 0x7f070091;
        public static final int notification_bg_low_pressed = 0x7f070092;
        public static final int notification_bg_normal = 0x7f070093;
        public static final int notification_bg_normal_pressed = 0x7f070094;
        public static final int notification_icon_background = 0x7f070095;
        public static final int notification_template_icon_bg = 0x7f070096;
        public static final int notification_template_icon_low_bg = 0x7f070097;
        public static final int notification_tile_bg = 0x7f070098;
        public static final int notify_panel_notification_icon_bg = 0x7f070099;
    }

    public static final class id {
        public static final int accessibility_action_clickable_span = 0x7f080010;
        public static final int accessibility_custom_action_0 = 0x7f080011;
        public static final int accessibility_custom_action_1 = 0x7f080012;
        public static final int accessibility_custom_action_10 = 0x7f080013;
        public static final int accessibility_custom_action_11 = 0x7f080014;
        public static final int accessibility_custom_action_12 = 0x7f080015;
        public static final int accessibility_custom_action_13 = 0x7f080016;
        public static final int accessibility_custom_action_14 = 0x7f080017;
        public static final int accessibility_custom_action_15 = 0x7f080018;
        public static final int accessibility_custom_action_16 = 0x7f080019;
        public static final int accessibility_custom_action_17 = 0x7f08001a;
        public static final int accessibility_custom_action_18 = 0x7f08001b;
        public static final int accessibility_custom_action_19 = 0x7f08001c;
        public static final int accessibility_custom_action_2 = 0x7f08001d;
        public static final int accessibility_custom_action_20 = 0x7f08001e;
        public static final int accessibility_custom_action_21 = 0x7f08001f;
        public static final int accessibility_custom_action_22 = 0x7f080020;
        public static final int accessibility_custom_action_23 = 0x7f080021;
        public static final int accessibility_custom_action_24 = 0x7f080022;
        public static final int accessibility_custom_action_25 = 0x7f080023;
        public static final int accessibility_custom_action_26 = 0x7f080024;
        public static final int accessibility_custom_action_27 = 0x7f080025;
        public static final int accessibility_custom_action_28 = 0x7f080026;
        public static final int accessibility_custom_action_29 = 0x7f080027;
        public static final int accessibility_custom_action_3 = 0x7f080028;
        public static final int accessibility_custom_action_30 = 0x7f080029;
        public static final int accessibility_custom_action_31 = 0x7f08002a;
        public static final int accessibility_custom_action_4 = 0x7f08002b;
        public static final int accessibility_custom_action_5 = 0x7f08002c;
        public static final int accessibility_custom_action_6 = 0x7f08002d;
        public static final int accessibility_custom_action_7 = 0x7f08002e;
        public static final int accessibility_custom_action_8 = 0x7f08002f;
        public static final int accessibility_custom_action_9 = 0x7f080030;
        public static final int action_container = 0x7f08003b;
        public static final int action_divider = 0x7f08003d;
        public static final int action_image = 0x7f08003e;
        public static final int action_text = 0x7f080044;
        public static final int actions = 0x7f080045;
        public static final int async = 0x7f080052;
        public static final int blocking = 0x7f08005e;
        public static final int chronometer = 0x7f08007a;
        public static final int dialog_button = 0x7f08009d;
        public static final int forever = 0x7f0800c5;
        public static final int icon = 0x7f0800d8;
        public static final int icon_group = 0x7f0800d9;
        public static final int info = 0x7f0800e0;
        public static final int italic = 0x7f0800e3;
        public static final int item_touch_helper_previous_elevation = 0x7f0800e4;
        public static final int line1 = 0x7f0800f0;
        public static final int line3 = 0x7f0800f1;
        public static final int normal = 0x7f080136;
        public static final int notification_background = 0x7f080138;
        public static final int notification_main_column = 0x7f080139;
        public static final int notification_main_column_container = 0x7f08013a;
        public static final int right_icon = 0x7f080157;
        public static final int right_side = 0x7f080158;
        public static final int tag_accessibility_actions = 0x7f08019d;
        public static final int tag_accessibility_clickable_spans = 0x7f08019e;
        public static final int tag_accessibility_heading = 0x7f08019f;
        public static final int tag_accessibility_pane_title = 0x7f0801a0;
        public static final int tag_screen_reader_focusable = 0x7f0801a1;
        public static final int tag_transition_group = 0x7f0801a2;
        public static final int tag_unhandled_key_event_manager = 0x7f0801a3;
        public static final int tag_unhandled_key_listeners = 0x7f0801a4;
        public static final int text = 0x7f0801a9;
        public static final int text2 = 0x7f0801aa;
        public static final int time = 0x7f0801b9;
        public static final int title = 0x7f0801ba;
    }

    public static final class integer {
        public static final int status_bar_notification_info_maxnum = 0x7f090014;
    }

    public static final class layout {
        public static final int custom_dialog = 0x7f0b001e;
        public static final int notification_action = 0x7f0b0059;
        public static final int notification_action_tombstone = 0x7f0b005a;
        public static final int notification_template_custom_big = 0x7f0b005b;
        public static final int notification_template_icon_group = 0x7f0b005c;
        public static final int notification_template_part_chronometer = 0x7f0b005d;
        public static final int notification_template_part_time = 0x7f0b005e;
    }

    public static final class string {
        public static final int status_bar_notification_info_overflow = 0x7f0e0066;
    }

    public static final class style {
        public static final int TextAppearance_Compat_Notification = 0x7f0f0162;
        public static final int TextAppearance_Compat_Notification_Info = 0x7f0f0163;
        public static final int TextAppearance_Compat_Notification_Line2 = 0x7f0f0164;
        public static final int TextAppearance_Compat_Notification_Time = 0x7f0f0165;
        public static final int TextAppearance_Compat_Notification_Title = 0x7f0f0166;
        public static final int Widget_Compat_NotificationActionContainer = 0x7f0f024e;
        public static final int Widget_Compat_NotificationActionText = 0x7f0f024f;
    }

    public static final class styleable {
        public static final int[] ColorStateListItem = {
            0x010101a5, 0x0101031f, 0x7f03002a
        };
        public static final int[] FontFamily = {
            0x7f030180, 0x7f030181, 0x7f030182, 0x7f030183,
            0x7f030184, 0x7f030185
        };
        public static final int[] FontFamilyFont = {
            0x01010532, 0x01010533, 0x0101053f, 0x0101056f,
            0x01010570, 0x7f03017e, 0x7f030186, 0x7f030187,
            0x7f030188, 0x7f0303b3
        };
        public static final int[] GradientColor = {
            0x0101019d, 0x0101019e, 0x010101a1, 0x010101a2,
            0x010101a3, 0x010101a4, 0x01010201, 0x0101020b,
            0x01010510, 0x01010511, 0x01010512, 0x01010513
        };
        public static final int[] GradientColorItem = {
            0x010101a5, 0x01010514
        };
        public static final int[] RecyclerView = {
            0x010100c4, 0x010100eb, 0x010100f1, 0x7f030164,
            0x7f030165, 0x7f030166, 0x7f030167, 0x7f030168,
            0x7f0301eb, 0x7f0302d8, 0x7f030301, 0x7f03030c
        };
        public static final int[] ViewPager2 = {
            0x010100c4
        };
    }
}
