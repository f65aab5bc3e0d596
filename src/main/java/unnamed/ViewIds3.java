/*
 * Declares a fixed table of named int constants with no behavior. Names are listed in ASCII order,
 * and each value is larger than the one declared before it. The values have gaps between them, so
 * code must refer to a constant by name and cannot compute one by offset from another. Three
 * fields, toast_icon, toast_root and toast_text, get their values in the static block; all the
 * others are compile-time constants.
 */
package unnamed;

/**
 * Declared abstract and has no instance members, so it serves only as a holder for its static
 * fields.
 */
public abstract class ViewIds3 {
    /**
     * As constant variables, these values are copied into any class that references them when that
     * class compiles. A class compiled earlier keeps the old value until it is recompiled.
     */
    public static final int accessibility_action_clickable_span = 2131296619;
    /**
     * The numbered actions follow string order, not numeric order. _1 is followed by _10 through
     * _19 and then _2, and the values rise by one along this string order.
     */
    public static final int accessibility_custom_action_0 = 2131296620;
    public static final int accessibility_custom_action_1 = 2131296621;
    public static final int accessibility_custom_action_10 = 2131296622;
    public static final int accessibility_custom_action_11 = 2131296623;
    public static final int accessibility_custom_action_12 = 2131296624;
    public static final int accessibility_custom_action_13 = 2131296625;
    public static final int accessibility_custom_action_14 = 2131296626;
    public static final int accessibility_custom_action_15 = 2131296627;
    public static final int accessibility_custom_action_16 = 2131296628;
    public static final int accessibility_custom_action_17 = 2131296629;
    public static final int accessibility_custom_action_18 = 2131296630;
    public static final int accessibility_custom_action_19 = 2131296631;
    public static final int accessibility_custom_action_2 = 2131296632;
    public static final int accessibility_custom_action_20 = 2131296633;
    public static final int accessibility_custom_action_21 = 2131296634;
    public static final int accessibility_custom_action_22 = 2131296635;
    public static final int accessibility_custom_action_23 = 2131296636;
    public static final int accessibility_custom_action_24 = 2131296637;
    public static final int accessibility_custom_action_25 = 2131296638;
    public static final int accessibility_custom_action_26 = 2131296639;
    public static final int accessibility_custom_action_27 = 2131296640;
    public static final int accessibility_custom_action_28 = 2131296641;
    public static final int accessibility_custom_action_29 = 2131296642;
    public static final int accessibility_custom_action_3 = 2131296643;
    public static final int accessibility_custom_action_30 = 2131296644;
    public static final int accessibility_custom_action_31 = 2131296645;
    public static final int accessibility_custom_action_4 = 2131296646;
    public static final int accessibility_custom_action_5 = 2131296647;
    public static final int accessibility_custom_action_6 = 2131296648;
    public static final int accessibility_custom_action_7 = 2131296649;
    public static final int accessibility_custom_action_8 = 2131296650;
    public static final int accessibility_custom_action_9 = 2131296651;
    /**
     * The sequence skips three values after accessibility_custom_action_9.
     */
    public static final int action_bar = 2131296655;
    public static final int action_bar_activity_content = 2131296656;
    public static final int action_bar_container = 2131296657;
    public static final int action_bar_root = 2131296658;
    public static final int action_bar_spinner = 2131296659;
    public static final int action_bar_subtitle = 2131296660;
    public static final int action_bar_title = 2131296661;
    public static final int action_container = 2131296662;
    public static final int action_context_bar = 2131296663;
    public static final int action_divider = 2131296664;
    public static final int action_image = 2131296665;
    /**
     * One value is skipped after action_image.
     */
    public static final int action_menu_divider = 2131296667;
    public static final int action_menu_presenter = 2131296668;
    public static final int action_mode_bar = 2131296669;
    public static final int action_mode_bar_stub = 2131296670;
    public static final int action_mode_close_button = 2131296671;
    public static final int action_text = 2131296674;
    public static final int actions = 2131296677;
    public static final int activity_chooser_view_content = 2131296678;
    public static final int add = 2131296679;
    public static final int alertTitle = 2131296717;
    public static final int async = 2131296741;
    public static final int blocking = 2131296764;
    /**
     * Gaps can be large; checkbox, the next constant, is more than a hundred values past
     * buttonPanel.
     */
    public static final int buttonPanel = 2131296922;
    public static final int checkbox = 2131297058;
    public static final int checked = 2131297059;
    public static final int chronometer = 2131297060;
    public static final int content = 2131297083;
    public static final int contentPanel = 2131297086;
    public static final int custom = 2131297106;
    public static final int customPanel = 2131297107;
    public static final int decor_content_parent = 2131297125;
    public static final int default_activity_button = 2131297126;
    public static final int dialog_button = 2131297141;
    public static final int edit_query = 2131297178;
    public static final int expand_activities_button = 2131297292;
    public static final int expanded_menu = 2131297293;
    public static final int forever = 2131297322;
    public static final int fragment_container_view_tag = 2131297325;
    public static final int group_divider = 2131297346;
    public static final int home = 2131297356;
    public static final int icon = 2131297377;
    public static final int icon_group = 2131297379;
    public static final int image = 2131297394;
    public static final int info = 2131297416;
    public static final int italic = 2131297425;
    public static final int line1 = 2131297476;
    public static final int line3 = 2131297477;
    /**
     * listMode precedes list_item because uppercase letters sort before the underscore in ASCII.
     * The same rule places titleDividerNoCustom before title_template.
     */
    public static final int listMode = 2131297485;
    public static final int list_item = 2131297489;
    public static final int message = 2131297644;
    public static final int multiply = 2131297693;
    public static final int none = 2131297909;
    public static final int normal = 2131297911;
    public static final int notification_background = 2131297917;
    public static final int notification_main_column = 2131297918;
    public static final int notification_main_column_container = 2131297919;
    public static final int off = 2131297922;
    public static final int on = 2131297926;
    public static final int parentPanel = 2131297954;
    public static final int progress_circular = 2131297984;
    public static final int progress_horizontal = 2131297986;
    public static final int radio = 2131297990;
    public static final int right_icon = 2131298042;
    public static final int right_side = 2131298043;
    public static final int screen = 2131298075;
    public static final int scrollIndicatorDown = 2131298079;
    public static final int scrollIndicatorUp = 2131298080;
    public static final int scrollView = 2131298081;
    public static final int search_badge = 2131298087;
    public static final int search_bar = 2131298088;
    public static final int search_button = 2131298089;
    public static final int search_close_btn = 2131298091;
    public static final int search_edit_frame = 2131298092;
    public static final int search_go_btn = 2131298094;
    public static final int search_mag_icon = 2131298095;
    public static final int search_plate = 2131298097;
    public static final int search_src_text = 2131298099;
    public static final int search_voice_btn = 2131298100;
    public static final int select_dialog_listview = 2131298106;
    public static final int shortcut = 2131298117;
    public static final int spacer = 2131298169;
    public static final int special_effects_controller_view_tag = 2131298170;
    public static final int split_action_bar = 2131298180;
    public static final int src_atop = 2131298186;
    public static final int src_in = 2131298187;
    public static final int src_over = 2131298188;
    public static final int submenuarrow = 2131298201;
    public static final int submit_area = 2131298202;
    public static final int tabMode = 2131298228;
    public static final int tag_accessibility_actions = 2131298231;
    public static final int tag_accessibility_clickable_spans = 2131298232;
    public static final int tag_accessibility_heading = 2131298233;
    public static final int tag_accessibility_pane_title = 2131298234;
    public static final int tag_on_apply_window_listener = 2131298235;
    public static final int tag_on_receive_content_listener = 2131298236;
    public static final int tag_on_receive_content_mime_types = 2131298237;
    public static final int tag_screen_reader_focusable = 2131298238;
    public static final int tag_state_description = 2131298239;
    public static final int tag_transition_group = 2131298240;
    public static final int tag_unhandled_key_event_manager = 2131298241;
    public static final int tag_unhandled_key_listeners = 2131298242;
    public static final int tag_window_insets_animation_callback = 2131298244;
    public static final int text = 2131298248;
    public static final int text2 = 2131298249;
    public static final int textSpacerNoButtons = 2131298252;
    public static final int textSpacerNoTitle = 2131298253;
    public static final int time = 2131298349;
    public static final int title = 2131298350;
    public static final int titleDividerNoCustom = 2131298351;
    public static final int title_template = 2131298354;
    /**
     * These three have no initializer and are set in the static block, so they are not constant
     * variables. Other classes read them at run time, which first triggers initialization of this
     * class. They also cannot serve as case labels in a switch.
     */
    public static final int toast_icon;
    public static final int toast_root;
    public static final int toast_text;
    /**
     * topPanel follows toast_text in both name and value order, so the static-block values still
     * fit the ascending sequence.
     */
    public static final int topPanel = 2131298363;
    public static final int unchecked = 2131298529;
    public static final int uniform = 2131298531;
    public static final int up = 2131298534;
    public static final int view_tree_lifecycle_owner = 2131298546;
    public static final int view_tree_saved_state_registry_owner = 2131298548;
    public static final int view_tree_view_model_store_owner = 2131298549;
    public static final int visible_removing_fragment_view_tag = 2131298552;
    public static final int wrap_content = 2131298575;

    static {
        // As blank finals, each of the three must be assigned exactly once before the static
        // initializer ends, or the class does not compile.
        toast_icon = 2131298356;
        toast_root = 2131298357;
        toast_text = 2131298358;
    }
}
