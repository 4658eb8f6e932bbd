package com.uc.dialog;

public final class R {

    public static final class attr {
        public static final int alertDialogCenterButtons = 2130771983;
        public static final int alertDialogStyle = 2130771984;
        public static final int alertDialogTheme = 2130771985;
        public static final int alertDialogTitleDividerColor = 2130771986;
        public static final int borderlessButtonStyle = 2130771987;
        public static final int buttonBarButtonStyle = 2130771988;
        public static final int buttonBarStyle = 2130771989;
        public static final int dialogTheme = 2130771990;
        public static final int dividerHorizontal = 2130771991;
        public static final int listDividerAlertDialog = 2130771992;
        public static final int textAppearanceListItem = 2130771993;
        public static final int textColorAlertDialogListItem = 2130771994;
        public static final int windowFixedHeightMajor = 2130771995;
        public static final int windowFixedHeightMinor = 2130771996;
        public static final int windowFixedWidthMajor = 2130771997;
        public static final int windowFixedWidthMinor = 2130771998;
        public static final int windowMinHeightMajor = 2130771999;
        public static final int windowMinHeightMinor = 2130772000;
        public static final int bottomBright = 2130771968;
        public static final int bottomDark = 2130771969;
        public static final int bottomMedium = 2130771970;
        public static final int centerBright = 2130771971;
        public static final int centerDark = 2130771972;
        public static final int centerMedium = 2130771973;
        public static final int fullBright = 2130771974;
        public static final int fullDark = 2130771975;
        public static final int layout = 2130771976;
        public static final int listItemLayout = 2130771977;
        public static final int listLayout = 2130771978;
        public static final int multiChoiceItemLayout = 2130771979;
        public static final int singleChoiceItemLayout = 2130771980;
        public static final int topBright = 2130771981;
        public static final int topDark = 2130771982;
    }

    public static final class color {
        public static final int uc_orange_light = 2131165184;
        public static final int transparent = 2131165185;
        public static final int background_dark = 2131165186;
        public static final int background_light = 2131165187;
        public static final int background_holo_dark = 2131165188;
        public static final int background_holo_light = 2131165189;
        public static final int bright_foreground_holo_light = 2131165190;
        public static final int bright_foreground_disabled_holo_light = 2131165191;
        public static final int hint_foreground_uc_dark = 2131165192;
        public static final int hint_foreground_uc_light = 2131165193;
        public static final int highlighted_text_uc_dark = 2131165194;
        public static final int highlighted_text_uc_light = 2131165195;
        public static final int primary_text_uc_light = 2131165238;
    }

    public static final class dimen {
        public static final int alert_dialog_title_height = 2131230720;
        public static final int alert_dialog_button_bar_height = 2131230721;
        public static final int dialog_list_item_min_height = 2131230722;
        public static final int dialog_min_width_major = 2131230723;
        public static final int dialog_min_width_minor = 2131230724;
    }

    public static final class drawable {
        public static final int dialog_bottom_uc_light = 2130837602;
        public static final int dialog_full_uc_light = 2130837603;
        public static final int dialog_middle_uc_light = 2130837604;
        public static final int dialog_top_uc_light = 2130837605;
        public static final int ic_launcher = 2130837638;
        public static final int item_background_uc_light = 2130837650;
        public static final int list_divider_uc_light = 2130837652;
        public static final int list_selector_uc_light = 2130837653;
        public static final int transparent = 2130837696;
        public static final int background_cache_hint_selector_uc_light = 2130837536;
        public static final int background_uc_light = 2130837537;
    }

    public static final class id {
        public static final int parentPanel = 2131361843;
        public static final int topPanel = 2131361844;
        public static final int title_template = 2131361846;
        public static final int icon = 2131361847;
        public static final int alertTitle = 2131361848;
        public static final int titleDivider = 2131361849;
        public static final int contentPanel = 2131361850;
        public static final int scrollView = 2131361851;
        public static final int message = 2131361852;
        public static final int customPanel = 2131361853;
        public static final int custom = 2131361854;
        public static final int buttonPanel = 2131361855;
        public static final int select_dialog_listview = 2131362106;
        public static final int progress = 2131361840;
        public static final int progress_percent = 2131361841;
        public static final int progress_number = 2131361842;
        public static final int button2 = 2131361857;
        public static final int button3 = 2131361858;
        public static final int button1 = 2131361859;
        public static final int buttonPanelTopDivivder = 2131361856;
        public static final int titleDividerTop = 2131361845;
    }

    public static final class layout {
        public static final int alert_dialog_progress_uc = 2130903043;
        public static final int alert_dialog_uc = 2130903044;
        public static final int progress_dialog_uc = 2130903105;
        public static final int select_dialog_item_uc = 2130903113;
        public static final int select_dialog_multichoice_uc = 2130903114;
        public static final int select_dialog_singlechoice_uc = 2130903115;
        public static final int select_dialog_uc = 2130903116;
    }

    public static final class style {
        public static final int UC = 2131296256;
        public static final int UC_TextAppearance = 2131296257;
        public static final int UC_TextAppearance_DialogWindowTitle = 2131296258;
        public static final int UC_TextAppearance_Medium = 2131296259;
        public static final int UC_DialogWindowTitle = 2131296260;
        public static final int UC_Button_Borderless = 2131296261;
        public static final int UC_ButtonBar_AlertDialog = 2131296262;
        public static final int UC_ListView = 2131296263;
        public static final int UC_AlertDialog = 2131296264;
        public static final int UC_Theme_Dialog_Light = 2131296265;
        public static final int UC_Theme_Dialog_Alert_Light = 2131296266;
    }

    public static final class styleable {
        public static final int[] AlertDialog = {16842927, 2130771968, 2130771969, 2130771970, 2130771971, 2130771972, 2130771973, 2130771974, 2130771975, 2130771976, 2130771977, 2130771978, 2130771979, 2130771980, 2130771981, 2130771982};
        public static final int AlertDialog_android_gravity = 0;
        public static final int AlertDialog_bottomBright = 1;
        public static final int AlertDialog_bottomDark = 2;
        public static final int AlertDialog_bottomMedium = 3;
        public static final int AlertDialog_centerBright = 4;
        public static final int AlertDialog_centerDark = 5;
        public static final int AlertDialog_centerMedium = 6;
        public static final int AlertDialog_fullBright = 7;
        public static final int AlertDialog_fullDark = 8;
        public static final int AlertDialog_layout = 9;
        public static final int AlertDialog_listItemLayout = 10;
        public static final int AlertDialog_listLayout = 11;
        public static final int AlertDialog_multiChoiceItemLayout = 12;
        public static final int AlertDialog_singleChoiceItemLayout = 13;
        public static final int AlertDialog_topBright = 14;
        public static final int AlertDialog_topDark = 15;
        public static final int[] TextAppearance = {16842901, 16842902, 16842903, 16842904, 16842905, 16842906, 16842907, 16843660, 16843692};
        public static final int TextAppearance_android_textSize = 0;
        public static final int TextAppearance_android_typeface = 1;
        public static final int TextAppearance_android_textStyle = 2;
        public static final int TextAppearance_android_textColor = 3;
        public static final int TextAppearance_android_textColorHighlight = 4;
        public static final int TextAppearance_android_textColorHint = 5;
        public static final int TextAppearance_android_textColorLink = 6;
        public static final int TextAppearance_android_textAllCaps = 7;
        public static final int TextAppearance_android_fontFamily = 8;
    }
}
