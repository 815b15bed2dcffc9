/*
 * Holds integer ids for drawables as public static final int fields, which other code reads by
 * name to refer to a drawable. Values ascend in declaration order. They run without gaps from
 * 2131230730 to 2131230815, then continue in separate runs for the btn_, notification and tooltip
 * groups. Some fields get their value at the declaration and are compile-time constants that javac
 * copies into the code using them. The rest are blank finals assigned in the static initializer,
 * so their values are read from this class at run time, once it has been initialized on first use.
 */
package app.ui.resource;

/**
 * Drawable id
 */
public final class DrawableIds {
    /**
     * Blank final with no value here, so it gets its single assignment in the static block below.
     * Reading it triggers initialization of DrawableIds, and it cannot serve as a switch case
     * label because it is not a constant expression.
     */
    public static final int abc_ab_share_pack_mtrl_alpha;
    /**
     * Initialized inline with a literal, so this is a constant variable. Callers compiled against
     * it hold 2131230731 directly, and a changed value only reaches them when they are recompiled.
     */
    public static final int abc_action_bar_item_background_material = 2131230731;
    public static final int abc_btn_borderless_material;
    public static final int abc_btn_check_material;
    public static final int abc_btn_check_material_anim;
    /**
     * Ids stay one apart across inline and blank fields alike. For example,
     * abc_btn_check_material_anim is set to 2131230734 in the static block and this entry is
     * 2131230735, so the numbering can only be followed by reading both the declarations and the
     * static block.
     */
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230735;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230736;
    public static final int abc_btn_colored_material;
    public static final int abc_btn_default_mtrl_shape;
    public static final int abc_btn_radio_material;
    public static final int abc_btn_radio_material_anim;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230741;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230742;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230743;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230744;
    public static final int abc_cab_background_internal_bg;
    public static final int abc_cab_background_top_material;
    public static final int abc_cab_background_top_mtrl_alpha;
    /**
     * An inline constant inside a stretch of blank finals: 2131230748 sits between
     * abc_cab_background_top_mtrl_alpha (2131230747) and abc_dialog_material_background
     * (2131230749), both set in the static block.
     */
    public static final int abc_control_background_material = 2131230748;
    public static final int abc_dialog_material_background;
    public static final int abc_edit_text_material;
    public static final int abc_ic_ab_back_material;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230752;
    public static final int abc_ic_clear_material = 2131230753;
    public static final int abc_ic_commit_search_api_mtrl_alpha;
    public static final int abc_ic_go_search_api_material = 2131230755;
    public static final int abc_ic_menu_copy_mtrl_am_alpha;
    public static final int abc_ic_menu_cut_mtrl_alpha;
    public static final int abc_ic_menu_overflow_material = 2131230758;
    public static final int abc_ic_menu_paste_mtrl_am_alpha;
    public static final int abc_ic_menu_selectall_mtrl_alpha;
    public static final int abc_ic_menu_share_mtrl_alpha;
    public static final int abc_ic_search_api_material = 2131230762;
    /**
     * The six star entries take 2131230763 through 2131230768, one per field in declaration order.
     */
    public static final int abc_ic_star_black_16dp = 2131230763;
    public static final int abc_ic_star_black_36dp = 2131230764;
    public static final int abc_ic_star_black_48dp = 2131230765;
    public static final int abc_ic_star_half_black_16dp = 2131230766;
    public static final int abc_ic_star_half_black_36dp = 2131230767;
    public static final int abc_ic_star_half_black_48dp = 2131230768;
    public static final int abc_ic_voice_search_api_material = 2131230769;
    public static final int abc_item_background_holo_dark = 2131230770;
    public static final int abc_item_background_holo_light = 2131230771;
    public static final int abc_list_divider_material = 2131230772;
    /**
     * A blank final between two inline constants; its value 2131230773 fills the slot between
     * abc_list_divider_material (2131230772) and abc_list_focused_holo (2131230774).
     */
    public static final int abc_list_divider_mtrl_alpha;
    public static final int abc_list_focused_holo = 2131230774;
    public static final int abc_list_longpressed_holo = 2131230775;
    public static final int abc_list_pressed_holo_dark = 2131230776;
    public static final int abc_list_pressed_holo_light = 2131230777;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230778;
    public static final int abc_list_selector_background_transition_holo_light = 2131230779;
    public static final int abc_list_selector_disabled_holo_dark = 2131230780;
    public static final int abc_list_selector_disabled_holo_light = 2131230781;
    public static final int abc_list_selector_holo_dark = 2131230782;
    public static final int abc_list_selector_holo_light = 2131230783;
    /**
     * Five blank finals in a row, assigned 2131230784 through 2131230788 in the static block.
     */
    public static final int abc_menu_hardkey_panel_mtrl_mult;
    public static final int abc_popup_background_mtrl_mult;
    public static final int abc_ratingbar_indicator_material;
    public static final int abc_ratingbar_material;
    public static final int abc_ratingbar_small_material;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230789;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230790;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230791;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230792;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230793;
    public static final int abc_seekbar_thumb_material;
    public static final int abc_seekbar_tick_mark_material;
    public static final int abc_seekbar_track_material;
    public static final int abc_spinner_mtrl_am_alpha;
    public static final int abc_spinner_textfield_background_material;
    public static final int abc_switch_thumb_material;
    public static final int abc_switch_track_mtrl_alpha;
    public static final int abc_tab_indicator_material;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230802;
    /**
     * Twelve consecutive blank finals, abc_text_cursor_material through
     * abc_textfield_search_material, take 2131230803 to 2131230814 in the static block. Since none
     * is a constant expression, code that branches on a drawable id must compare against them with
     * if statements rather than case labels.
     */
    public static final int abc_text_cursor_material;
    public static final int abc_text_select_handle_left_mtrl_dark;
    public static final int abc_text_select_handle_left_mtrl_light;
    public static final int abc_text_select_handle_middle_mtrl_dark;
    public static final int abc_text_select_handle_middle_mtrl_light;
    public static final int abc_text_select_handle_right_mtrl_dark;
    public static final int abc_text_select_handle_right_mtrl_light;
    public static final int abc_textfield_activated_mtrl_alpha;
    public static final int abc_textfield_default_mtrl_alpha;
    public static final int abc_textfield_search_activated_mtrl_alpha;
    public static final int abc_textfield_search_default_mtrl_alpha;
    public static final int abc_textfield_search_material;
    /**
     * Last value of the gap-free run, at 2131230815. The next field, btn_checkbox_checked_mtrl, is
     * 2131230839, so 2131230816 through 2131230838 belong to no field here.
     */
    public static final int abc_vector_test = 2131230815;
    /**
     * The btn_ group consists only of inline constants, 2131230839 to 2131230846, one apart in
     * declaration order.
     */
    public static final int btn_checkbox_checked_mtrl = 2131230839;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131230840;
    public static final int btn_checkbox_unchecked_mtrl = 2131230841;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131230842;
    public static final int btn_radio_off_mtrl = 2131230843;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131230844;
    public static final int btn_radio_on_mtrl = 2131230845;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131230846;
    /**
     * Notification entries restart at 2131231038 and run to 2131231049 without gaps, all as inline
     * constants.
     */
    public static final int notification_action_background = 2131231038;
    public static final int notification_bg = 2131231039;
    public static final int notification_bg_low = 2131231040;
    public static final int notification_bg_low_normal = 2131231041;
    public static final int notification_bg_low_pressed = 2131231042;
    public static final int notification_bg_normal = 2131231043;
    public static final int notification_bg_normal_pressed = 2131231044;
    public static final int notification_icon_background = 2131231045;
    public static final int notification_template_icon_bg = 2131231046;
    public static final int notification_template_icon_low_bg = 2131231047;
    public static final int notification_tile_bg = 2131231048;
    public static final int notify_panel_notification_icon_bg = 2131231049;
    /**
     * The two tooltip entries, 2131231096 and 2131231097, hold the highest values in this class.
     */
    public static final int tooltip_frame_dark = 2131231096;
    public static final int tooltip_frame_light = 2131231097;

    static {
        // Runs once, when the class is initialized, and must assign every one of the 46 blank
        // finals above exactly once; javac rejects the class if one is missed or assigned twice.
        // The order of these assignments does not matter, since none reads another field.
        abc_ab_share_pack_mtrl_alpha = 2131230730;
        abc_btn_borderless_material = 2131230732;
        abc_btn_check_material = 2131230733;
        abc_btn_check_material_anim = 2131230734;
        abc_btn_colored_material = 2131230737;
        abc_btn_default_mtrl_shape = 2131230738;
        abc_btn_radio_material = 2131230739;
        abc_btn_radio_material_anim = 2131230740;
        abc_cab_background_internal_bg = 2131230745;
        abc_cab_background_top_material = 2131230746;
        abc_cab_background_top_mtrl_alpha = 2131230747;
        abc_dialog_material_background = 2131230749;
        abc_edit_text_material = 2131230750;
        abc_ic_ab_back_material = 2131230751;
        abc_ic_commit_search_api_mtrl_alpha = 2131230754;
        abc_ic_menu_copy_mtrl_am_alpha = 2131230756;
        abc_ic_menu_cut_mtrl_alpha = 2131230757;
        abc_ic_menu_paste_mtrl_am_alpha = 2131230759;
        abc_ic_menu_selectall_mtrl_alpha = 2131230760;
        abc_ic_menu_share_mtrl_alpha = 2131230761;
        abc_list_divider_mtrl_alpha = 2131230773;
        abc_menu_hardkey_panel_mtrl_mult = 2131230784;
        abc_popup_background_mtrl_mult = 2131230785;
        abc_ratingbar_indicator_material = 2131230786;
        abc_ratingbar_material = 2131230787;
        abc_ratingbar_small_material = 2131230788;
        abc_seekbar_thumb_material = 2131230794;
        abc_seekbar_tick_mark_material = 2131230795;
        abc_seekbar_track_material = 2131230796;
        abc_spinner_mtrl_am_alpha = 2131230797;
        abc_spinner_textfield_background_material = 2131230798;
        abc_switch_thumb_material = 2131230799;
        abc_switch_track_mtrl_alpha = 2131230800;
        abc_tab_indicator_material = 2131230801;
        abc_text_cursor_material = 2131230803;
        abc_text_select_handle_left_mtrl_dark = 2131230804;
        abc_text_select_handle_left_mtrl_light = 2131230805;
        abc_text_select_handle_middle_mtrl_dark = 2131230806;
        abc_text_select_handle_middle_mtrl_light = 2131230807;
        abc_text_select_handle_right_mtrl_dark = 2131230808;
        abc_text_select_handle_right_mtrl_light = 2131230809;
        abc_textfield_activated_mtrl_alpha = 2131230810;
        abc_textfield_default_mtrl_alpha = 2131230811;
        abc_textfield_search_activated_mtrl_alpha = 2131230812;
        abc_textfield_search_default_mtrl_alpha = 2131230813;
        abc_textfield_search_material = 2131230814;
    }
}
