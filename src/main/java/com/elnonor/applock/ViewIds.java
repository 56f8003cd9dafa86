package com.elnonor.applock;

/**
 * Holds one int constant per view id name, with no methods and no state. Every field is a static
 * final int set from a literal, so each is a compile-time constant. The Java compiler copies these
 * values into any class that reads them rather than looking them up at run time. If a value here
 * changes, every class that uses it must be recompiled, or it will keep the old number. Because
 * they are constant expressions, the fields can also serve as case labels in a switch. That only
 * works while all values stay distinct, since two equal labels in one switch fail to compile.
 */
public final class ViewIds {
    /**
     * The values run without gaps, each one more than the line before. The list starts at
     * 2131296256 here and ends at 2131296883 on the last field. That gives 2131296883 - 2131296256
     * + 1 = 628 constants, one per field. Adding or removing a name in the middle, while keeping
     * the run unbroken, shifts the value of every later field by one. Any number stored outside
     * this class would then point at a different name.
     */
    public static final int ALT = 2131296256;
    public static final int BOTTOM_END = 2131296257;
    public static final int BOTTOM_START = 2131296258;
    public static final int BOTTOM_TOP = 2131296259;
    /**
     * The names are ordered by plain character code, not alphabetically by meaning. Upper case
     * letters come before lower case ones, so BOTTOM_TOP (O is 79) sorts before BaseQuickAdapter
     * (a is 97). For the same reason, all the capitalised names at the top come before
     * accessibility_custom_action_0. A new name has to be placed by the same rule to keep the
     * values rising with the names.
     */
    public static final int BaseQuickAdapter_databinding_support = 2131296260;
    public static final int BaseQuickAdapter_dragging_support = 2131296261;
    public static final int BaseQuickAdapter_swiping_support = 2131296262;
    public static final int BaseQuickAdapter_viewholder_support = 2131296263;
    public static final int CTRL = 2131296264;
    public static final int FUNCTION = 2131296265;
    public static final int META = 2131296266;
    /**
     * NONE and the lower case none further down are separate fields with different values, because
     * Java names are case sensitive. Code that picks one by name must match the case exactly.
     */
    public static final int NONE = 2131296267;
    public static final int SHIFT = 2131296268;
    public static final int SYM = 2131296269;
    public static final int TOP_BOTTOM = 2131296270;
    public static final int TOP_END = 2131296271;
    public static final int TOP_START = 2131296272;
    public static final int accelerate = 2131296273;
    public static final int accessibility_action_clickable_span = 2131296274;
    public static final int accessibility_custom_action_0 = 2131296275;
    public static final int accessibility_custom_action_1 = 2131296276;
    /**
     * The numbered suffixes sort as text, not as numbers. So _10 through _19 come right after _1
     * and before _2, and _2 gets a larger value than _19. Code must not work out the value for
     * custom action n by adding n to the value for _0. For example, _0 is 2131296275, but _2 is
     * 2131296287, not 2131296277.
     */
    public static final int accessibility_custom_action_10 = 2131296277;
    public static final int accessibility_custom_action_11 = 2131296278;
    public static final int accessibility_custom_action_12 = 2131296279;
    public static final int accessibility_custom_action_13 = 2131296280;
    public static final int accessibility_custom_action_14 = 2131296281;
    public static final int accessibility_custom_action_15 = 2131296282;
    public static final int accessibility_custom_action_16 = 2131296283;
    public static final int accessibility_custom_action_17 = 2131296284;
    public static final int accessibility_custom_action_18 = 2131296285;
    public static final int accessibility_custom_action_19 = 2131296286;
    /**
     * This is the first field where the text sort and the numeric sort part ways. Its value is
     * twelve more than _1, because _10 through _19 sit in between.
     */
    public static final int accessibility_custom_action_2 = 2131296287;
    public static final int accessibility_custom_action_20 = 2131296288;
    public static final int accessibility_custom_action_21 = 2131296289;
    public static final int accessibility_custom_action_22 = 2131296290;
    public static final int accessibility_custom_action_23 = 2131296291;
    public static final int accessibility_custom_action_24 = 2131296292;
    public static final int accessibility_custom_action_25 = 2131296293;
    public static final int accessibility_custom_action_26 = 2131296294;
    public static final int accessibility_custom_action_27 = 2131296295;
    public static final int accessibility_custom_action_28 = 2131296296;
    public static final int accessibility_custom_action_29 = 2131296297;
    /**
     * As with _2, _3 follows _29, so its value is larger than _29's. For the lookup, see the note
     * on the first numbered action.
     */
    public static final int accessibility_custom_action_3 = 2131296298;
    public static final int accessibility_custom_action_30 = 2131296299;
    public static final int accessibility_custom_action_31 = 2131296300;
    public static final int accessibility_custom_action_4 = 2131296301;
    public static final int accessibility_custom_action_5 = 2131296302;
    public static final int accessibility_custom_action_6 = 2131296303;
    public static final int accessibility_custom_action_7 = 2131296304;
    public static final int accessibility_custom_action_8 = 2131296305;
    public static final int accessibility_custom_action_9 = 2131296306;
    public static final int action_add = 2131296307;
    public static final int action_all = 2131296308;
    public static final int action_bar = 2131296309;
    public static final int action_bar_activity_content = 2131296310;
    public static final int action_bar_container = 2131296311;
    public static final int action_bar_root = 2131296312;
    public static final int action_bar_spinner = 2131296313;
    public static final int action_bar_subtitle = 2131296314;
    public static final int action_bar_title = 2131296315;
    public static final int action_clear = 2131296316;
    public static final int action_container = 2131296317;
    public static final int action_context_bar = 2131296318;
    public static final int action_divider = 2131296319;
    public static final int action_download = 2131296320;
    public static final int action_edit = 2131296321;
    public static final int action_image = 2131296322;
    public static final int action_menu_divider = 2131296323;
    public static final int action_menu_presenter = 2131296324;
    public static final int action_mode_bar = 2131296325;
    public static final int action_mode_bar_stub = 2131296326;
    public static final int action_mode_close_button = 2131296327;
    public static final int action_search = 2131296328;
    public static final int action_setting = 2131296329;
    public static final int action_text = 2131296330;
    public static final int action_unall = 2131296331;
    public static final int actions = 2131296332;
    public static final int activity_chooser_view_content = 2131296333;
    public static final int add = 2131296334;
    public static final int alertTitle = 2131296335;
    public static final int alertView = 2131296336;
    public static final int all = 2131296337;
    public static final int always = 2131296338;
    public static final int anticipate = 2131296339;
    public static final int appBarLayout = 2131296340;
    public static final int asConfigured = 2131296341;
    public static final int async = 2131296342;
    public static final int auto = 2131296343;
    public static final int bannerImage = 2131296344;
    public static final int bannerView = 2131296345;
    public static final int banner_recycler_view = 2131296346;
    public static final int barrier = 2131296347;
    public static final int baseline = 2131296348;
    public static final int beginning = 2131296349;
    public static final int bgView = 2131296350;
    public static final int bivImage = 2131296351;
    public static final int blocking = 2131296352;
    public static final int bodyView = 2131296353;
    public static final int bottom = 2131296354;
    public static final int bottomView = 2131296355;
    public static final int bounce = 2131296356;
    public static final int browser_window_tag = 2131296357;
    public static final int btnBack = 2131296358;
    public static final int btnClose = 2131296359;
    public static final int btnForward = 2131296360;
    public static final int btnMore = 2131296361;
    public static final int btnNext = 2131296362;
    public static final int btnPlaceHolder = 2131296363;
    public static final int btnPlay = 2131296364;
    /**
     * The position suffixes 0, 3, 6 and 9 are single digits, so here the text order and the
     * numeric order agree. Each value is one more than the one before.
     */
    public static final int btnPos0 = 2131296365;
    public static final int btnPos3 = 2131296366;
    public static final int btnPos6 = 2131296367;
    public static final int btnPos9 = 2131296368;
    public static final int btnPrev = 2131296369;
    public static final int btnRewind = 2131296370;
    /**
     * The suffixes 1 to 5 are single digits, so the values rise in step with the suffix. Only
     * while the suffixes stay one digit can the value for star n be found as btnStar1 + n - 1. A
     * btnStar10 would sort between btnStar1 and btnStar2 and break that arithmetic.
     */
    public static final int btnStar1 = 2131296371;
    public static final int btnStar2 = 2131296372;
    public static final int btnStar3 = 2131296373;
    public static final int btnStar4 = 2131296374;
    public static final int btnStar5 = 2131296375;
    public static final int buttonPanel = 2131296376;
    public static final int cancel_button = 2131296377;
    public static final int cardItem = 2131296378;
    public static final int cardView = 2131296379;
    public static final int center = 2131296380;
    public static final int center_horizontal = 2131296381;
    public static final int center_vertical = 2131296382;
    public static final int chains = 2131296383;
    public static final int checkbox = 2131296384;
    public static final int checked = 2131296385;
    public static final int chip = 2131296386;
    public static final int chip_group = 2131296387;
    public static final int chronometer = 2131296388;
    /**
     * The single-digit suffixes 1 to 4 keep these four values consecutive and in suffix order.
     */
    public static final int clItem1 = 2131296389;
    public static final int clItem2 = 2131296390;
    public static final int clItem3 = 2131296391;
    public static final int clItem4 = 2131296392;
    public static final int clear_text = 2131296393;
    public static final int clip_horizontal = 2131296394;
    public static final int clip_vertical = 2131296395;
    public static final int collapseActionView = 2131296396;
    public static final int color = 2131296397;
    public static final int column = 2131296398;
    public static final int column_reverse = 2131296399;
    public static final int confirm_button = 2131296400;
    public static final int container = 2131296401;
    public static final int content = 2131296402;
    public static final int contentPanel = 2131296403;
    public static final int contentView = 2131296404;
    public static final int coordinator = 2131296405;
    public static final int cos = 2131296406;
    public static final int ctRootView = 2131296407;
    public static final int custom = 2131296408;
    public static final int customPanel = 2131296409;
    public static final int cut = 2131296410;
    public static final int dataBinding = 2131296411;
    public static final int date_picker_actions = 2131296412;
    public static final int decelerate = 2131296413;
    public static final int decor_content_parent = 2131296414;
    public static final int default_activity_button = 2131296415;
    public static final int deltaRelative = 2131296416;
    public static final int design_bottom_sheet = 2131296417;
    public static final int design_menu_item_action_area = 2131296418;
    public static final int design_menu_item_action_area_stub = 2131296419;
    public static final int design_menu_item_text = 2131296420;
    public static final int design_navigation_view = 2131296421;
    public static final int dialog_button = 2131296422;
    public static final int dimensions = 2131296423;
    public static final int direct = 2131296424;
    public static final int disableHome = 2131296425;
    public static final int divBottom = 2131296426;
    public static final int divBottomShadow = 2131296427;
    public static final int dragDown = 2131296428;
    public static final int dragLeft = 2131296429;
    public static final int dragRight = 2131296430;
    public static final int dragUp = 2131296431;
    public static final int drawer = 2131296432;
    public static final int drawerLayout = 2131296433;
    public static final int drawerMenu = 2131296434;
    public static final int drop = 2131296435;
    public static final int dropdown_menu = 2131296436;
    public static final int easeIn = 2131296437;
    public static final int easeInOut = 2131296438;
    public static final int easeOut = 2131296439;
    public static final int edit_query = 2131296440;
    public static final int emptyView = 2131296441;
    public static final int end = 2131296442;
    public static final int enterAlways = 2131296443;
    public static final int enterAlwaysCollapsed = 2131296444;
    public static final int etAnswer = 2131296445;
    public static final int etInput = 2131296446;
    public static final int etPassword = 2131296447;
    public static final int etQuestion = 2131296448;
    public static final int exitUntilCollapsed = 2131296449;
    public static final int expand_activities_button = 2131296450;
    public static final int expanded_menu = 2131296451;
    public static final int fabAdd = 2131296452;
    public static final int fabDelete = 2131296453;
    public static final int fabLock = 2131296454;
    public static final int fabUnlock = 2131296455;
    public static final int fade = 2131296456;
    public static final int fcActiveView = 2131296457;
    public static final int fcDoorView = 2131296458;
    public static final int fill = 2131296459;
    public static final int fill_horizontal = 2131296460;
    public static final int fill_vertical = 2131296461;
    public static final int filled = 2131296462;
    public static final int filter_chip = 2131296463;
    public static final int fitToContents = 2131296464;
    public static final int fixed = 2131296465;
    public static final int flAlert = 2131296466;
    public static final int flBgView = 2131296467;
    public static final int flBoard = 2131296468;
    public static final int flBoost = 2131296469;
    public static final int flBottom = 2131296470;
    public static final int flFingerprint = 2131296471;
    public static final int flGesture = 2131296472;
    public static final int flIcon = 2131296473;
    public static final int flIconBg = 2131296474;
    public static final int flIconLayer = 2131296475;
    public static final int flInput = 2131296476;
    public static final int flInputBase = 2131296477;
    public static final int flLock = 2131296478;
    public static final int flMargin = 2131296479;
    public static final int flOptsView = 2131296480;
    public static final int flPageLayer = 2131296481;
    public static final int flPlaceholder = 2131296482;
    public static final int flPlayView = 2131296483;
    public static final int flPopLayer = 2131296484;
    public static final int flPrivacy = 2131296485;
    public static final int flSave = 2131296486;
    public static final int flThemeNew = 2131296487;
    public static final int flToast = 2131296488;
    public static final int flex_end = 2131296489;
    public static final int flex_start = 2131296490;
    public static final int flip = 2131296491;
    public static final int forever = 2131296492;
    public static final int fpMain = 2131296493;
    public static final int fragment_container_view_tag = 2131296494;
    public static final int frameView = 2131296495;
    public static final int gestureView = 2131296496;
    public static final int ghost_view = 2131296497;
    public static final int ghost_view_holder = 2131296498;
    public static final int glide_custom_view_target_tag = 2131296499;
    public static final int gone = 2131296500;
    public static final int group_divider = 2131296501;
    public static final int groups = 2131296502;
    public static final int guide1 = 2131296503;
    public static final int guideline = 2131296504;
    public static final int header = 2131296505;
    public static final int headerView = 2131296506;
    public static final int hexAnimLayout = 2131296507;
    public static final int hideable = 2131296508;
    public static final int home = 2131296509;
    public static final int homeAsUp = 2131296510;
    public static final int horizontal = 2131296511;
    public static final int icon = 2131296512;
    public static final int icon_frame = 2131296513;
    public static final int icon_group = 2131296514;
    public static final int ifRoom = 2131296515;
    public static final int image = 2131296516;
    public static final int image_view_index_tag = 2131296517;
    public static final int imvImage = 2131296518;
    public static final int inNumMainView = 2131296519;
    public static final int info = 2131296520;
    public static final int invisible = 2131296521;
    public static final int italic = 2131296522;
    public static final int item_touch_helper_previous_elevation = 2131296523;
    public static final int ivAd = 2131296524;
    public static final int ivAppIcon = 2131296525;
    public static final int ivAppList = 2131296526;
    public static final int ivBanner = 2131296527;
    public static final int ivBg = 2131296528;
    public static final int ivCover = 2131296529;
    public static final int ivDefault = 2131296530;
    public static final int ivDelete = 2131296531;
    public static final int ivDownload = 2131296532;
    public static final int ivEmpty = 2131296533;
    public static final int ivEnvelope = 2131296534;
    public static final int ivFlag = 2131296535;
    public static final int ivGifFlag = 2131296536;
    public static final int ivIcon = 2131296537;
    public static final int ivIconSelect = 2131296538;
    public static final int ivImage = 2131296539;
    public static final int ivLogo = 2131296540;
    public static final int ivMore = 2131296541;
    public static final int ivRedDot = 2131296542;
    public static final int ivSelect = 2131296543;
    public static final int ivStar = 2131296544;
    public static final int ivTop = 2131296545;
    public static final int ivTouch = 2131296546;
    public static final int ivVideoFlag = 2131296547;
    public static final int jumpToEnd = 2131296548;
    public static final int jumpToStart = 2131296549;
    public static final int labeled = 2131296550;
    public static final int largeLabel = 2131296551;
    public static final int left = 2131296552;
    /**
     * line1 and line3 take adjacent values, 2131296553 and 2131296554, because no line2 field sits
     * between them. A gap in the names leaves no gap in the numbers.
     */
    public static final int line1 = 2131296553;
    public static final int line3 = 2131296554;
    public static final int linear = 2131296555;
    public static final int listMode = 2131296556;
    public static final int list_item = 2131296557;
    public static final int llBoost = 2131296558;
    public static final int llFolders = 2131296559;
    public static final int llInputView = 2131296560;
    public static final int llText = 2131296561;
    public static final int llToolbar = 2131296562;
    public static final int llUpdate = 2131296563;
    public static final int lmvApps = 2131296564;
    /**
     * lmvApps2 sorts straight after lmvApps, because a shorter name that is a prefix of a longer
     * one always comes first.
     */
    public static final int lmvApps2 = 2131296565;
    public static final int lmvControl1 = 2131296566;
    public static final int lmvPermission = 2131296567;
    public static final int load_more_load_complete_view = 2131296568;
    public static final int load_more_load_end_view = 2131296569;
    public static final int load_more_load_fail_view = 2131296570;
    public static final int load_more_loading_view = 2131296571;
    public static final int loadingView = 2131296572;
    public static final int loading_progress = 2131296573;
    public static final int loading_text = 2131296574;
    public static final int lockSwitch = 2131296575;
    public static final int lovRootView = 2131296576;
    public static final int lvBg = 2131296577;
    public static final int lvDelete = 2131296578;
    public static final int lvDetails = 2131296579;
    public static final int lvIcon = 2131296580;
    public static final int lvShare = 2131296581;
    public static final int lvTitle = 2131296582;
    public static final int lvUnlock = 2131296583;
    public static final int masked = 2131296584;
    public static final int message = 2131296585;
    public static final int middle = 2131296586;
    public static final int mini = 2131296587;
    public static final int month_grid = 2131296588;
    public static final int month_navigation_bar = 2131296589;
    public static final int month_navigation_fragment_toggle = 2131296590;
    public static final int month_navigation_next = 2131296591;
    public static final int month_navigation_previous = 2131296592;
    public static final int month_title = 2131296593;
    public static final int mtrl_calendar_day_selector_frame = 2131296594;
    public static final int mtrl_calendar_days_of_week = 2131296595;
    public static final int mtrl_calendar_frame = 2131296596;
    public static final int mtrl_calendar_main_pane = 2131296597;
    public static final int mtrl_calendar_months = 2131296598;
    public static final int mtrl_calendar_selection_frame = 2131296599;
    public static final int mtrl_calendar_text_input_frame = 2131296600;
    public static final int mtrl_calendar_year_selector_frame = 2131296601;
    public static final int mtrl_card_checked_layer_id = 2131296602;
    public static final int mtrl_child_content_container = 2131296603;
    public static final int mtrl_internal_children_alpha_tag = 2131296604;
    public static final int mtrl_picker_fullscreen = 2131296605;
    public static final int mtrl_picker_header = 2131296606;
    public static final int mtrl_picker_header_selection_text = 2131296607;
    public static final int mtrl_picker_header_title_and_selection = 2131296608;
    public static final int mtrl_picker_header_toggle = 2131296609;
    public static final int mtrl_picker_text_input_date = 2131296610;
    public static final int mtrl_picker_text_input_range_end = 2131296611;
    public static final int mtrl_picker_text_input_range_start = 2131296612;
    public static final int mtrl_picker_title_text = 2131296613;
    public static final int multi_page = 2131296614;
    public static final int multi_page_overlap = 2131296615;
    public static final int multi_page_scale = 2131296616;
    public static final int multiply = 2131296617;
    public static final int navView = 2131296618;
    public static final int navigation_header_container = 2131296619;
    public static final int nbvBoardView = 2131296620;
    public static final int negative = 2131296621;
    public static final int never = 2131296622;
    public static final int noScroll = 2131296623;
    /**
     * This is the lower case partner of NONE. Its value, 2131296624, is 357 more than NONE's
     * 2131296267, because every lower case name from accelerate onward sits between them.
     */
    public static final int none = 2131296624;
    public static final int normal = 2131296625;
    public static final int notification_background = 2131296626;
    public static final int notification_main_column = 2131296627;
    public static final int notification_main_column_container = 2131296628;
    public static final int notify_foreground = 2131296629;
    public static final int nowrap = 2131296630;
    public static final int off = 2131296631;
    public static final int on = 2131296632;
    public static final int onAttachStateChangeListener = 2131296633;
    public static final int onDateChanged = 2131296634;
    public static final int optsView = 2131296635;
    public static final int outline = 2131296636;
    public static final int ovChangeNum = 2131296637;
    public static final int ovChangePattern = 2131296638;
    public static final int ovDeviceAdmin = 2131296639;
    public static final int ovDownload = 2131296640;
    public static final int ovEnableAction = 2131296641;
    public static final int ovFake = 2131296642;
    public static final int ovFingerprint = 2131296643;
    public static final int ovHideApp = 2131296644;
    public static final int ovIntruder = 2131296645;
    public static final int ovIntruderCount = 2131296646;
    public static final int ovLockNew = 2131296647;
    public static final int ovNowUnlockNum = 2131296648;
    public static final int ovNowUnlockPattern = 2131296649;
    public static final int ovPowerMode = 2131296650;
    public static final int ovQuickSwitch = 2131296651;
    public static final int ovRandomNum = 2131296652;
    public static final int ovSecuritySettings = 2131296653;
    public static final int ovShortExit = 2131296654;
    public static final int ovVisiblePattern = 2131296655;
    public static final int oval = 2131296656;
    public static final int packed = 2131296657;
    public static final int parallax = 2131296658;
    public static final int parent = 2131296659;
    public static final int parentPanel = 2131296660;
    public static final int parentRelative = 2131296661;
    public static final int parent_matrix = 2131296662;
    public static final int particleView = 2131296663;
    public static final int passwordView = 2131296664;
    public static final int password_toggle = 2131296665;
    public static final int path = 2131296666;
    public static final int pathRelative = 2131296667;
    public static final int patternView = 2131296668;
    public static final int pbLoading = 2131296669;
    public static final int peekHeight = 2131296670;
    public static final int percent = 2131296671;
    public static final int pin = 2131296672;
    public static final int playPauseView = 2131296673;
    public static final int playQueueIv = 2131296674;
    public static final int playerView = 2131296675;
    public static final int position = 2131296676;
    public static final int positive = 2131296677;
    public static final int progress_circular = 2131296678;
    public static final int progress_horizontal = 2131296679;
    public static final int progress_num = 2131296680;
    public static final int radio = 2131296681;
    public static final int rectangle = 2131296682;
    public static final int rectangles = 2131296683;
    public static final int recycler_view = 2131296684;
    public static final int refreshLayout = 2131296685;
    public static final int reverseSawtooth = 2131296686;
    public static final int right = 2131296687;
    public static final int right_icon = 2131296688;
    public static final int right_side = 2131296689;
    public static final int root = 2131296690;
    public static final int rootView = 2131296691;
    public static final int rounded = 2131296692;
    public static final int row = 2131296693;
    public static final int row_reverse = 2131296694;
    public static final int rvAppList = 2131296695;
    public static final int rvFileList = 2131296696;
    public static final int rvFolderList = 2131296697;
    public static final int rvFuncList = 2131296698;
    public static final int rvGalleryList = 2131296699;
    public static final int rvIconList = 2131296700;
    public static final int rvIntruderList = 2131296701;
    public static final int rvMediaList = 2131296702;
    public static final int rvNoticeList = 2131296703;
    public static final int rvPhotoList = 2131296704;
    public static final int rvSceneList = 2131296705;
    public static final int rvThemeList = 2131296706;
    public static final int rvTimeList = 2131296707;
    public static final int rvVideoList = 2131296708;
    public static final int save_non_transition_alpha = 2131296709;
    public static final int save_overlay_view = 2131296710;
    public static final int sawtooth = 2131296711;
    public static final int sbVideoProgress = 2131296712;
    public static final int scale = 2131296713;
    public static final int scale_down = 2131296714;
    public static final int screen = 2131296715;
    public static final int scroll = 2131296716;
    public static final int scrollIndicatorDown = 2131296717;
    public static final int scrollIndicatorUp = 2131296718;
    public static final int scrollView = 2131296719;
    public static final int scrollable = 2131296720;
    public static final int search_badge = 2131296721;
    public static final int search_bar = 2131296722;
    public static final int search_button = 2131296723;
    public static final int search_close_btn = 2131296724;
    public static final int search_edit_frame = 2131296725;
    public static final int search_go_btn = 2131296726;
    public static final int search_mag_icon = 2131296727;
    public static final int search_plate = 2131296728;
    public static final int search_src_text = 2131296729;
    public static final int search_voice_btn = 2131296730;
    public static final int seekbar = 2131296731;
    public static final int seekbar_value = 2131296732;
    public static final int select_dialog_listview = 2131296733;
    public static final int selected = 2131296734;
    public static final int shortcut = 2131296735;
    public static final int showCustom = 2131296736;
    public static final int showHome = 2131296737;
    public static final int showTitle = 2131296738;
    public static final int sin = 2131296739;
    public static final int skipCollapsed = 2131296740;
    public static final int slide = 2131296741;
    public static final int smallLabel = 2131296742;
    public static final int snackbar_action = 2131296743;
    public static final int snackbar_text = 2131296744;
    public static final int snap = 2131296745;
    public static final int snapMargins = 2131296746;
    public static final int space_around = 2131296747;
    public static final int space_between = 2131296748;
    public static final int space_evenly = 2131296749;
    public static final int spacer = 2131296750;
    public static final int spinner = 2131296751;
    public static final int spline = 2131296752;
    public static final int split_action_bar = 2131296753;
    public static final int spread = 2131296754;
    public static final int spread_inside = 2131296755;
    public static final int square = 2131296756;
    public static final int src_atop = 2131296757;
    public static final int src_in = 2131296758;
    public static final int src_over = 2131296759;
    public static final int standard = 2131296760;
    public static final int starView = 2131296761;
    public static final int start = 2131296762;
    public static final int startHorizontal = 2131296763;
    public static final int startVertical = 2131296764;
    public static final int stcSwitch = 2131296765;
    public static final int stretch = 2131296766;
    public static final int submenuarrow = 2131296767;
    public static final int submit_area = 2131296768;
    public static final int swap = 2131296769;
    public static final int switchCompat = 2131296770;
    public static final int switchWidget = 2131296771;
    public static final int tabLayout = 2131296772;
    public static final int tabMode = 2131296773;
    public static final int tag_accessibility_actions = 2131296774;
    public static final int tag_accessibility_clickable_spans = 2131296775;
    public static final int tag_accessibility_heading = 2131296776;
    public static final int tag_accessibility_pane_title = 2131296777;
    public static final int tag_click_time = 2131296778;
    public static final int tag_img_loader = 2131296779;
    /**
     * Each tag_ field is a separate int constant like the others in this class. Two tags only
     * share a slot if they share a value, and the rising run rules that out.
     */
    public static final int tag_purple_img_view = 2131296780;
    public static final int tag_screen_reader_focusable = 2131296781;
    public static final int tag_transition_group = 2131296782;
    public static final int tag_unhandled_key_event_manager = 2131296783;
    public static final int tag_unhandled_key_listeners = 2131296784;
    public static final int test_checkbox_android_button_tint = 2131296785;
    public static final int test_checkbox_app_button_tint = 2131296786;
    public static final int text = 2131296787;
    public static final int text2 = 2131296788;
    public static final int textEnd = 2131296789;
    public static final int textSpacerNoButtons = 2131296790;
    public static final int textSpacerNoTitle = 2131296791;
    public static final int textStart = 2131296792;
    public static final int textWatcher = 2131296793;
    public static final int text_input_end_icon = 2131296794;
    public static final int text_input_start_icon = 2131296795;
    public static final int textinput_counter = 2131296796;
    public static final int textinput_error = 2131296797;
    public static final int textinput_helper_text = 2131296798;
    public static final int thinWorm = 2131296799;
    public static final int time = 2131296800;
    public static final int title = 2131296801;
    public static final int titleDividerNoCustom = 2131296802;
    public static final int title_template = 2131296803;
    public static final int tivThemeNew = 2131296804;
    public static final int toggle = 2131296805;
    public static final int toolbar = 2131296806;
    public static final int top = 2131296807;
    public static final int topPanel = 2131296808;
    public static final int touch_outside = 2131296809;
    public static final int transitionToEnd = 2131296810;
    public static final int transitionToStart = 2131296811;
    public static final int transition_current_scene = 2131296812;
    public static final int transition_layout_save = 2131296813;
    public static final int transition_position = 2131296814;
    public static final int transition_scene_layoutid_cache = 2131296815;
    public static final int transition_transform = 2131296816;
    public static final int triangle = 2131296817;
    public static final int tvAbout = 2131296818;
    public static final int tvAgree = 2131296819;
    public static final int tvAllow = 2131296820;
    public static final int tvAppName = 2131296821;
    public static final int tvApply = 2131296822;
    public static final int tvAuthor = 2131296823;
    public static final int tvCancel = 2131296824;
    public static final int tvConfirm = 2131296825;
    public static final int tvContent = 2131296826;
    public static final int tvCount = 2131296827;
    public static final int tvDelete = 2131296828;
    public static final int tvDesc = 2131296829;
    public static final int tvDuration = 2131296830;
    public static final int tvEdit = 2131296831;
    public static final int tvEmail = 2131296832;
    public static final int tvFeedback = 2131296833;
    public static final int tvFileName = 2131296834;
    public static final int tvFileSize = 2131296835;
    public static final int tvFormatDate = 2131296836;
    public static final int tvGuide = 2131296837;
    public static final int tvHint = 2131296838;
    public static final int tvHowto = 2131296839;
    public static final int tvLoading = 2131296840;
    public static final int tvLock = 2131296841;
    public static final int tvMessage = 2131296842;
    public static final int tvName = 2131296843;
    public static final int tvPostTime = 2131296844;
    public static final int tvPrivacy = 2131296845;
    public static final int tvQASave = 2131296846;
    public static final int tvQuestion = 2131296847;
    public static final int tvQuestionReset = 2131296848;
    public static final int tvRate = 2131296849;
    /**
     * The mixed case in tvRateDeSc is part of the field name. Any code that looks it up by name
     * must use that exact spelling.
     */
    public static final int tvRateDeSc = 2131296850;
    public static final int tvRateTitle = 2131296851;
    public static final int tvResolution = 2131296852;
    public static final int tvSave = 2131296853;
    public static final int tvSettingTip = 2131296854;
    public static final int tvShare = 2131296855;
    public static final int tvShortcut = 2131296856;
    public static final int tvSize = 2131296857;
    public static final int tvSkip = 2131296858;
    public static final int tvText = 2131296859;
    public static final int tvTime = 2131296860;
    public static final int tvTitle = 2131296861;
    public static final int tvToastMsg = 2131296862;
    public static final int tvVideoDuration = 2131296863;
    public static final int tvVideoTime = 2131296864;
    /**
     * Underscores (95) sort before lower case letters (97 and up). So tv_prompt comes after every
     * tvX name with a capital second letter, and just before unchecked.
     */
    public static final int tv_prompt = 2131296865;
    public static final int unchecked = 2131296866;
    public static final int uniform = 2131296867;
    public static final int unlabeled = 2131296868;
    public static final int up = 2131296869;
    public static final int useLogo = 2131296870;
    public static final int vertical = 2131296871;
    public static final int videoView = 2131296872;
    public static final int viewLine = 2131296873;
    public static final int viewPager = 2131296874;
    public static final int view_offset_helper = 2131296875;
    public static final int visible = 2131296876;
    public static final int visible_removing_fragment_view_tag = 2131296877;
    public static final int vp_main = 2131296878;
    public static final int withText = 2131296879;
    public static final int worm = 2131296880;
    public static final int wrap = 2131296881;
    public static final int wrap_content = 2131296882;
    /**
     * This is the last and largest value, 2131296883. A new name that sorts after wrap_reverse
     * would take 2131296884 without moving any existing value.
     */
    public static final int wrap_reverse = 2131296883;
}
