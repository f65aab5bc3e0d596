/*
 * Maps names to fixed int ids: most are constants set at declaration, and thirteen are blank
 * finals set in the static block at the bottom. Sorted by the character codes of their names, the
 * values strictly ascend, so no two names share a value, uppercase names hold the lowest values,
 * and an underscore sorts after uppercase letters but before lowercase ones. Declaration order
 * mostly follows that sort, and the class has no state beyond these static fields.
 */
package unnamed;

/**
 * Declared abstract, so it cannot be instantiated directly; every member is static and is read
 * through the class name.
 */
public abstract class ViewIds2 {

    /**
     * The uppercase names hold the lowest values, in step with capital letters having smaller
     * character codes than lowercase ones; BOTTOM_END at 2131296259 sits one below BOTTOM_START
     * because 'E' precedes 'S'.
     */
    public static final int BOTTOM_END					= 2131296259;
    public static final int BOTTOM_START				= 2131296260;

    /**
     * Numbering jumps from 2131296260 to 2131296434 here, and no constant in the class takes a
     * value in between, so the sequence is sorted but not contiguous.
     */
    public static final int NO_DEBUG					= 2131296434;

    /**
     * SHOW_ALL, SHOW_PATH and SHOW_PROGRESS take 2131296473 to 2131296475 in the alphabetical
     * order of their last word.
     */
    public static final int SHOW_ALL					= 2131296473;
    public static final int SHOW_PATH					= 2131296474;
    public static final int SHOW_PROGRESS				= 2131296475;
    /**
     * TOP_END and TOP_START close the uppercase run; the next value, accelerate at 2131296618,
     * opens the lowercase names.
     */
    public static final int TOP_END						= 2131296500;
    public static final int TOP_START					= 2131296501;

    public static final int accelerate					= 2131296618;
    /**
     * This name precedes the custom actions because 'a' sorts before 'c' at the first letter where
     * they differ.
     */
    public static final int accessibility_action_clickable_span		= 2131296619;
    /**
     * Suffixes are ordered as text, not as numbers: _0 is 2131296620 and _1 is 2131296621, _10
     * through _19 take 2131296622 to 2131296631, and _2 comes only at 2131296632. Adding an index
     * to _0 therefore gives the wrong name: 2131296620 plus 2 is 2131296622, which is _10, so a
     * lookup by index needs a table of these names.
     */
    public static final int accessibility_custom_action_0	= 2131296620;
    public static final int accessibility_custom_action_1	= 2131296621;
    public static final int accessibility_custom_action_10	= 2131296622;
    public static final int accessibility_custom_action_11	= 2131296623;
    public static final int accessibility_custom_action_12	= 2131296624;
    public static final int accessibility_custom_action_13	= 2131296625;
    public static final int accessibility_custom_action_14	= 2131296626;
    public static final int accessibility_custom_action_15	= 2131296627;
    public static final int accessibility_custom_action_16	= 2131296628;
    public static final int accessibility_custom_action_17	= 2131296629;
    public static final int accessibility_custom_action_18	= 2131296630;
    public static final int accessibility_custom_action_19	= 2131296631;
    /**
     * _2 follows _19, and _20 through _29 follow it in turn, in the same text order.
     */
    public static final int accessibility_custom_action_2	= 2131296632;
    public static final int accessibility_custom_action_20	= 2131296633;
    public static final int accessibility_custom_action_21	= 2131296634;
    public static final int accessibility_custom_action_22	= 2131296635;
    public static final int accessibility_custom_action_23	= 2131296636;
    public static final int accessibility_custom_action_24	= 2131296637;
    public static final int accessibility_custom_action_25	= 2131296638;
    public static final int accessibility_custom_action_26	= 2131296639;
    public static final int accessibility_custom_action_27	= 2131296640;
    public static final int accessibility_custom_action_28	= 2131296641;
    public static final int accessibility_custom_action_29	= 2131296642;
    public static final int accessibility_custom_action_3	= 2131296643;
    public static final int accessibility_custom_action_30	= 2131296644;
    /**
     * _31 at 2131296645 is the highest suffix, yet _4 through _9 come after it, ending at
     * 2131296651.
     */
    public static final int accessibility_custom_action_31	= 2131296645;
    public static final int accessibility_custom_action_4	= 2131296646;
    public static final int accessibility_custom_action_5	= 2131296647;
    public static final int accessibility_custom_action_6	= 2131296648;
    public static final int accessibility_custom_action_7	= 2131296649;
    public static final int accessibility_custom_action_8	= 2131296650;
    public static final int accessibility_custom_action_9	= 2131296651;


    /**
     * The action_bar group starts at 2131296655; the three values between _9 and here are not used
     * by any name in this class.
     */
    public static final int action_bar		= 2131296655;
    public static final int action_bar_activity_content		= 2131296656;
    public static final int action_bar_container		= 2131296657;
    public static final int action_bar_root		= 2131296658;
    public static final int action_bar_spinner		= 2131296659;
    public static final int action_bar_subtitle		= 2131296660;
    public static final int action_bar_title		= 2131296661;
    public static final int action_container		= 2131296662;
    public static final int action_context_bar		= 2131296663;
    public static final int action_divider		= 2131296664;
    public static final int action_image		= 2131296665;
    /**
     * No constant takes 2131296666, between action_image and action_menu_divider; only the
     * ordering matters, and the names still rise strictly.
     */
    public static final int action_menu_divider		= 2131296667;
    public static final int action_menu_presenter		= 2131296668;
    public static final int action_mode_bar		= 2131296669;
    public static final int action_mode_bar_stub		= 2131296670;
    public static final int action_mode_close_button		= 2131296671;
    public static final int action_text		= 2131296674;
    /**
     * action_text sorts before actions because '_' has a smaller character code than 's'.
     */
    public static final int actions		= 2131296677;
    public static final int activity_chooser_view_content		= 2131296678;
    public static final int add		= 2131296679;

    public static final int alertTitle = 2131296717;
    public static final int aligned = 2131296719;

    public static final int animateToEnd = 2131296729;
    public static final int animateToStart = 2131296730;
    public static final int arc = 2131296735;
    /**
     * asConfigured comes before async because uppercase 'C' sorts below lowercase 'y'.
     */
    public static final int asConfigured = 2131296740;
    public static final int async = 2131296741;
    public static final int auto = 2131296742;
    public static final int autoComplete = 2131296743;
    public static final int autoCompleteToEnd = 2131296744;
    public static final int autoCompleteToStart = 2131296745;
    public static final int baseline = 2131296758;
    public static final int blocking = 2131296764;
    public static final int bottom = 2131296766;
    public static final int bounce = 2131296768;
    /**
     * buttonPanel precedes the button_ names because 'P' sorts below '_'.
     */
    public static final int buttonPanel = 2131296922;
    /**
     * Blank final given 2131296928 in the static block, which places it between buttonPanel and
     * button_drive. Unlike the constants with initializers, it is not a constant expression, so it
     * cannot be a switch case label; code that branches on it has to compare with if statements.
     */
    public static final int button_console;
    public static final int button_drive = 2131296937;
    /**
     * Blank final set to 2131296950 in the static block, after button_drive's 2131296937 and
     * before cancel_button's 2131296972.
     */
    public static final int button_purchase;
    public static final int cancel_button = 2131296972;
    public static final int card_view = 2131296976;
    public static final int center = 2131297042;
    public static final int centerCrop = 2131297043;
    public static final int centerInside = 2131297044;
    public static final int chain = 2131297048;
    public static final int checkbox = 2131297058;
    public static final int checked = 2131297059;
    public static final int chronometer = 2131297060;
    public static final int circle_center = 2131297062;
    public static final int clear_text = 2131297065;
    public static final int clockwise = 2131297068;
    public static final int compress = 2131297079;
    public static final int confirm_button = 2131297080;
    public static final int container = 2131297082;
    public static final int content = 2131297083;
    public static final int contentPanel = 2131297086;
    /**
     * contentPanel at 2131297086 sorts before contiguous at 2131297089 because 'e' precedes 'i'.
     */
    public static final int contiguous = 2131297089;
    public static final int coordinator = 2131297092;
    public static final int cos = 2131297093;
    public static final int counterclockwise = 2131297094;
    public static final int cradle = 2131297097;
    public static final int custom = 2131297106;
    public static final int customPanel = 2131297107;
    public static final int cut = 2131297112;
    public static final int date_picker_actions = 2131297122;
    public static final int decelerate = 2131297123;
    public static final int decelerateAndComplete = 2131297124;
    public static final int decor_content_parent = 2131297125;
    public static final int default_activity_button = 2131297126;
    public static final int deltaRelative = 2131297129;
    /**
     * Blank final set to 2131297133 in the static block, four above deltaRelative and one below
     * design_bottom_sheet, so the sorted sequence stays intact.
     */
    public static final int description;

    public static final int design_bottom_sheet = 2131297134;
    public static final int design_menu_item_action_area = 2131297135;
    public static final int design_menu_item_action_area_stub = 2131297136;
    public static final int design_menu_item_text = 2131297137;
    public static final int design_navigation_view = 2131297138;


    public static final int dialog_button = 2131297141;
    public static final int disjoint = 2131297148;
    public static final int dragDown = 2131297160;
    public static final int dragEnd = 2131297161;
    public static final int dragLeft = 2131297162;
    public static final int dragRight = 2131297163;
    public static final int dragStart = 2131297164;
    public static final int dragUp = 2131297165;
    public static final int dropdown_menu = 2131297170;
    public static final int easeIn = 2131297171;
    public static final int easeInOut = 2131297172;
    public static final int easeOut = 2131297173;
    public static final int edge = 2131297175;
    public static final int edit_query = 2131297178;
    public static final int elastic = 2131297180;
    public static final int embed = 2131297181;
    /**
     * Declared ahead of end and endToStart, yet its static-block value 2131297201 is above both of
     * theirs (2131297184 and 2131297185) because 'r' sorts after 'n', so declaration order and
     * value order part here.
     */
    public static final int error_textview;
    public static final int end = 2131297184;
    public static final int endToStart = 2131297185;
    /**
     * expand_activities_button sorts before expanded_menu because '_' precedes 'e'.
     */
    public static final int expand_activities_button = 2131297292;
    public static final int expanded_menu = 2131297293;
    public static final int fade = 2131297296;
    public static final int fill = 2131297303;
    public static final int filled = 2131297306;
    public static final int fitCenter = 2131297308;
    public static final int fitEnd = 2131297309;
    public static final int fitStart = 2131297310;
    public static final int fitXY = 2131297312;
    public static final int fixed = 2131297313;
    public static final int flip = 2131297318;
    public static final int floating = 2131297320;
    public static final int forever = 2131297322;
    public static final int fragment_container_view_tag = 2131297325;

    public static final int free_or_premium = 2131297326;

    public static final int fullscreen_header = 2131297328;
    public static final int gas_gauge = 2131297330;
    public static final int ghost_view = 2131297331;
    public static final int ghost_view_holder = 2131297332;
    public static final int gone = 2131297342;
    public static final int group_divider = 2131297346;
    public static final int header_title = 2131297350;
    public static final int home = 2131297356;
    public static final int honorRequest = 2131297358;
    public static final int icon = 2131297377;
    public static final int icon_group = 2131297379;
    public static final int ignore = 2131297384;
    public static final int ignoreRequest = 2131297385;
    public static final int image = 2131297394;
    public static final int indeterminate = 2131297413;
    public static final int info = 2131297416;
    public static final int invisible = 2131297421;
    public static final int inward = 2131297422;
    public static final int italic = 2131297425;
    public static final int item_touch_helper_previous_elevation = 2131297426;
    public static final int jumpToEnd = 2131297463;
    public static final int jumpToStart = 2131297464;
    public static final int labeled = 2131297466;
    public static final int layout = 2131297469;

    public static final int left = 2131297471;
    public static final int leftToRight = 2131297472;

    public static final int legacy = 2131297474;
    public static final int line1 = 2131297476;
    /**
     * line3 follows line1 directly at 2131297477, and no line2 is declared here.
     */
    public static final int line3 = 2131297477;
    public static final int linear = 2131297478;
    /**
     * Blank final set to 2131297484 in the static block, one below listMode, so listMode and then
     * list_item follow it in value as they do in name.
     */
    public static final int list;
    public static final int listMode = 2131297485;
    public static final int list_item = 2131297489;
    /**
     * m3_side_sheet sorts before marquee because the digit '3' has a smaller code than any letter.
     */
    public static final int m3_side_sheet = 2131297563;

    public static final int marquee = 2131297586;
    public static final int masked = 2131297587;
    /**
     * match_parent at 2131297589 precedes every material_ name because 'c' sorts before 'e' in the
     * fourth letter.
     */
    public static final int match_parent = 2131297589;

    public static final int material_clock_display = 2131297590;
    public static final int material_clock_display_and_toggle = 2131297591;
    public static final int material_clock_face = 2131297592;
    public static final int material_clock_hand = 2131297593;
    public static final int material_clock_level = 2131297594;
    public static final int material_clock_period_am_button = 2131297595;
    public static final int material_clock_period_pm_button = 2131297596;
    public static final int material_clock_period_toggle = 2131297597;
    public static final int material_hour_text_input = 2131297598;
    public static final int material_hour_tv = 2131297599;
    public static final int material_label = 2131297600;
    public static final int material_minute_text_input = 2131297601;
    public static final int material_minute_tv = 2131297602;
    public static final int material_textinput_timepicker = 2131297603;
    public static final int material_timepicker_cancel_button = 2131297604;
    public static final int material_timepicker_container = 2131297605;
    public static final int material_timepicker_mode_button = 2131297606;
    public static final int material_timepicker_ok_button = 2131297607;
    public static final int material_timepicker_view = 2131297608;
    public static final int material_value_index = 2131297609;
    /**
     * matrix at 2131297610 follows every material_ name because 'e' sorts before 'r' in the fourth
     * letter.
     */
    public static final int matrix = 2131297610;
    public static final int message = 2131297644;
    public static final int middle = 2131297646;
    public static final int mini = 2131297648;
    public static final int month_grid = 2131297655;
    public static final int month_navigation_bar = 2131297656;
    public static final int month_navigation_fragment_toggle = 2131297657;
    public static final int month_navigation_next = 2131297658;
    public static final int month_navigation_previous = 2131297659;
    public static final int month_title = 2131297660;
    public static final int motion_base = 2131297662;

    public static final int mtrl_anchor_parent = 2131297669;
    public static final int mtrl_calendar_day_selector_frame = 2131297670;
    /**
     * days_of_week follows day_selector_frame because '_' sorts before 's'.
     */
    public static final int mtrl_calendar_days_of_week = 2131297671;
    public static final int mtrl_calendar_frame = 2131297672;
    public static final int mtrl_calendar_main_pane = 2131297673;
    public static final int mtrl_calendar_months = 2131297674;
    public static final int mtrl_calendar_selection_frame = 2131297675;
    public static final int mtrl_calendar_text_input_frame = 2131297676;
    public static final int mtrl_calendar_year_selector_frame = 2131297677;
    public static final int mtrl_card_checked_layer_id = 2131297678;
    public static final int mtrl_child_content_container = 2131297679;
    public static final int mtrl_internal_children_alpha_tag = 2131297680;
    public static final int mtrl_motion_snapshot_view = 2131297681;
    public static final int mtrl_picker_fullscreen = 2131297682;
    public static final int mtrl_picker_header = 2131297683;
    public static final int mtrl_picker_header_selection_text = 2131297684;
    public static final int mtrl_picker_header_title_and_selection = 2131297685;
    public static final int mtrl_picker_header_toggle = 2131297686;
    public static final int mtrl_picker_text_input_date = 2131297687;
    public static final int mtrl_picker_text_input_range_end = 2131297688;
    public static final int mtrl_picker_text_input_range_start = 2131297689;
    public static final int mtrl_picker_title_text = 2131297690;
    public static final int mtrl_view_tag_bottom_padding = 2131297691;
    /**
     * multiply at 2131297693 follows every mtrl_ name because 't' precedes 'u' in the second
     * letter; the next value, 2131297883, leaves a wide gap.
     */
    public static final int multiply = 2131297693;
    public static final int navigation_bar_item_active_indicator_view = 2131297883;
    public static final int navigation_bar_item_icon_container = 2131297884;
    public static final int navigation_bar_item_icon_view = 2131297885;
    public static final int navigation_bar_item_labels_group = 2131297886;
    public static final int navigation_bar_item_large_label_view = 2131297887;
    public static final int navigation_bar_item_small_label_view = 2131297888;
    public static final int navigation_header_container = 2131297889;
    public static final int none = 2131297909;
    public static final int normal = 2131297911;
    public static final int notification_background = 2131297917;
    public static final int notification_main_column = 2131297918;
    public static final int notification_main_column_container = 2131297919;
    public static final int off = 2131297922;
    public static final int on = 2131297926;
    /**
     * The single open_search_bar name sorts ahead of every open_search_view name because 'b'
     * precedes 'v'.
     */
    public static final int open_search_bar_text_view = 2131297930;
    public static final int open_search_view_background = 2131297931;
    public static final int open_search_view_clear_button = 2131297932;
    public static final int open_search_view_content_container = 2131297933;
    public static final int open_search_view_divider = 2131297934;
    public static final int open_search_view_dummy_toolbar = 2131297935;
    public static final int open_search_view_edit_text = 2131297936;
    public static final int open_search_view_header_container = 2131297937;
    public static final int open_search_view_root = 2131297938;
    public static final int open_search_view_scrim = 2131297939;
    public static final int open_search_view_search_prefix = 2131297940;
    public static final int open_search_view_status_bar_spacer = 2131297941;
    public static final int open_search_view_toolbar = 2131297942;
    public static final int open_search_view_toolbar_container = 2131297943;
    public static final int outline = 2131297945;
    public static final int outward = 2131297946;
    public static final int packed = 2131297949;
    public static final int parallax = 2131297952;
    public static final int parent = 2131297953;
    /**
     * Uppercase 'P' and 'R' sort before '_', so parentPanel and parentRelative take 2131297954 and
     * 2131297955, ahead of parent_matrix.
     */
    public static final int parentPanel = 2131297954;
    public static final int parentRelative = 2131297955;
    public static final int parent_matrix = 2131297956;
    public static final int password_toggle = 2131297957;
    public static final int path = 2131297958;
    public static final int pathRelative = 2131297959;
    public static final int percent = 2131297962;
    public static final int pin = 2131297966;
    public static final int position = 2131297971;
    public static final int postLayout = 2131297972;
    public static final int pressed = 2131297976;
    /**
     * Blank final set to 2131297977 in the static block, one above pressed and seven below
     * progress_circular.
     */
    public static final int price;
    public static final int progress_circular = 2131297984;
    public static final int progress_horizontal = 2131297986;
    public static final int radio = 2131297990;
    public static final int rectangles = 2131298031;
    public static final int report_drawn = 2131298034;
    public static final int reverseSawtooth = 2131298035;
    public static final int right = 2131298040;
    public static final int rightToLeft = 2131298041;
    public static final int right_icon = 2131298042;
    public static final int right_side = 2131298043;
    public static final int rounded = 2131298050;
    public static final int row_index_key = 2131298054;
    public static final int save_non_transition_alpha = 2131298069;
    public static final int save_overlay_view = 2131298070;
    public static final int sawtooth = 2131298071;
    public static final int scale = 2131298073;
    public static final int screen = 2131298075;
    /**
     * screen_main and screen_wait are blank finals set to 2131298076 and 2131298077, the two slots
     * right after screen.
     */
    public static final int screen_main;
    public static final int screen_wait;
    public static final int scrollIndicatorDown = 2131298079;
    public static final int scrollIndicatorUp = 2131298080;
    public static final int scrollView = 2131298081;
    /**
     * scrollable comes after scrollView because lowercase 'a' has a larger code than 'V'.
     */
    public static final int scrollable = 2131298083;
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
    /**
     * select_dialog_listview precedes selected because '_' sorts before 'e', and selected precedes
     * selection_type because 'e' sorts before 'i'.
     */
    public static final int selected = 2131298107;
    public static final int selection_type = 2131298109;
    public static final int shortcut = 2131298117;
    public static final int sin = 2131298124;
    /**
     * Blank final set to 2131298129 in the static block, between sin at 2131298124 and slide at
     * 2131298130.
     */
    public static final int sku_icon;
    public static final int slide = 2131298130;
    public static final int snackbar_action = 2131298132;
    public static final int snackbar_text = 2131298133;
    public static final int spacer = 2131298169;
    public static final int special_effects_controller_view_tag = 2131298170;
    public static final int spline = 2131298179;
    public static final int split_action_bar = 2131298180;
    public static final int spread = 2131298182;
    public static final int spread_inside = 2131298183;
    public static final int square = 2131298185;

    public static final int src_atop = 2131298186;
    public static final int src_in = 2131298187;
    public static final int src_over = 2131298188;

    public static final int standard = 2131298189;
    public static final int start = 2131298190;
    public static final int startHorizontal = 2131298191;
    public static final int startToEnd = 2131298192;
    public static final int startVertical = 2131298193;
    public static final int staticLayout = 2131298196;
    public static final int staticPostLayout = 2131298197;
    /**
     * Declared after staticPostLayout, but its static-block value 2131298195 falls between
     * startVertical at 2131298193 and staticLayout at 2131298196, because 'state_' sorts before
     * 'static'.
     */
    public static final int state_button;
    public static final int stop = 2131298198;
    public static final int stretch = 2131298199;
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
    /**
     * Blank final set to 2131298256 in the static block, above textSpacerNoTitle's 2131298253 and
     * below text_input_end_icon's 2131298333, because 'V' sorts before '_'.
     */
    public static final int textView;
    public static final int text_input_end_icon = 2131298333;
    public static final int text_input_error_icon = 2131298334;
    public static final int text_input_start_icon = 2131298335;
    public static final int textinput_counter = 2131298336;
    public static final int textinput_error = 2131298337;
    public static final int textinput_helper_text = 2131298338;
    public static final int textinput_placeholder = 2131298339;
    public static final int textinput_prefix_text = 2131298340;
    public static final int textinput_suffix_text = 2131298341;
    public static final int time = 2131298349;
    /**
     * Blank final set to 2131298350 in the static block, between time at 2131298349 and
     * titleDividerNoCustom at 2131298351.
     */
    public static final int title;
    public static final int titleDividerNoCustom = 2131298351;
    public static final int title_template = 2131298354;
    /**
     * Blank final set to 2131298361 in the static block, one below top.
     */
    public static final int toolbar;
    public static final int top = 2131298362;
    public static final int topPanel = 2131298363;
    public static final int touch_outside = 2131298366;
    public static final int transition_current_scene = 2131298372;
    public static final int transition_layout_save = 2131298373;
    public static final int transition_position = 2131298374;
    public static final int transition_scene_layoutid_cache = 2131298375;
    public static final int transition_transform = 2131298376;
    public static final int triangle = 2131298379;
    public static final int unchecked = 2131298529;
    public static final int uniform = 2131298531;
    public static final int unlabeled = 2131298533;
    public static final int up = 2131298534;
    public static final int view_offset_helper = 2131298543;
    public static final int view_tree_lifecycle_owner = 2131298546;
    public static final int view_tree_on_back_pressed_dispatcher_owner = 2131298547;
    public static final int view_tree_saved_state_registry_owner = 2131298548;
    public static final int view_tree_view_model_store_owner = 2131298549;
    public static final int visible = 2131298551;
    public static final int visible_removing_fragment_view_tag = 2131298552;
    public static final int with_icon = 2131298572;
    /**
     * with_icon sorts before withinBounds because '_' precedes 'i', which gives them 2131298572
     * and 2131298573.
     */
    public static final int withinBounds = 2131298573;
    public static final int wrap = 2131298574;
    /**
     * At 2131298575 this is the highest value in the class.
     */
    public static final int wrap_content = 2131298575;

    // Assigned at class initialization so the values are not inlined as compile-time constants
    static {
        // Each of the thirteen blank finals must be assigned exactly once here, or the class does
        // not compile, and each value fits into the same sorted order as the declared constants.
        button_console = 2131296928;
        button_purchase = 2131296950;
        description = 2131297133;
        error_textview = 2131297201;
        list = 2131297484;
        price = 2131297977;
        screen_main = 2131298076;
        screen_wait = 2131298077;
        sku_icon = 2131298129;
        state_button = 2131298195;
        textView = 2131298256;
        title = 2131298350;
        toolbar = 2131298361;
    }
}
