package com.selrovik.ui.chips;

/**
 * Customized <code>R</code> class for
 * <code>com.selrovik.ui.chips</code> module.
 *
 */
public final class R {
    private R() {

    }

    /**
     * Customized <code>R.drawable</code> class for
     * <code>com.selrovik.ui.chips</code> module.
     *
     */
    public static final class drawable {
        public static final int chip_background=2131231002;
        public static final int chip_background_invalid=2131231003;
        public static final int chip_background_selected=2131231004;
        public static final int chip_delete=2131231005;
        public static final int chips_item_selector=2131231007;
        public static final int gray=2131231101;
        public static final int ic_contact_picture=2131231251;
        public static final int list_item_font_primary=2131231846;
        public static final int list_item_font_secondary=2131231847;
        public static final int vet_mob_badge_viewed_down=2131232146;
        public static final int vet_mob_badge_viewed_up=2131232147;
        public static final int white=2131232157;
        private drawable() {

        }
    }

     /**
     * Customized <code>R.dimen</code> class for
     * <code>com.selrovik.ui.chips</code> module.
     *
     */
    public static final class dimen {
        public static final int chip_height=2131165595;
        public static final int chip_icon_margin_start=2131165596;
        public static final int chip_padding=2131165597;
        public static final int chip_subtitle_padding_start=2131165598;
        public static final int chip_text_size=2131165599;
        public static final int chip_title_padding_start=2131165600;
        public static final int error_icon_height=2131165695;
        public static final int error_line_height=2131165696;
        public static final int extra_chip_height=2131165697;
        public static final int line_spacing_extra=2131165832;
        public static final int padding_no_picture=2131166005;
        public static final int password_eye_image_size=2131166009;
        private dimen() {

        }
    }

     /**
     * Customized <code>R.attr</code> class for
     * <code>com.selrovik.ui.chips</code> module.
     *
     */
    public static final class attr {
        public static final int avatarPosition=2130968633;
         /**
     	 * <p>自定义chip 背景图片</p>
     	 *
     	 */
        public static final int chipBackground=2130968678;
         /**
     	 * <p>按压chip时候的背景</p>
     	 *
     	 */
        public static final int chipBackgroundPressed=2130968679;
         /**
     	 * <p>chip上关闭按钮的图标</p>
     	 *
     	 */
        public static final int chipDelete=2130968680;
         /**
     	 * <p>选中chip的字体颜色</p>
     	 *
     	 */
        public static final int chipFontSelectColor=2130968681;
         /**
     	 * <p>chip字体大小</p>
     	 *
     	 */
        public static final int chipFontSize=2130968682;
         /**
     	 * <p>未选中chip的字体颜色</p>
     	 *
     	 */
        public static final int chipFontUnselectColor=2130968683;
         /**
     	 * <p>chip高度</p>
     	 *
     	 */
        public static final int chipHeight=2130968684;
         /**
     	 * <p>chip文本内容到边框距离宽度</p>
     	 *
     	 */
        public static final int chipPadding=2130968685;
         /**
     	 * <p>chip的最大行数</p>
     	 *
     	 */
        public static final int chipsMaxline=2130968686;
         /**
     	 * <p>chip文本字体的样式</p>
     	 *
     	 */
        public static final int chipstextTypeface=2130968687;
        public static final int classType=2130968689;
         /**
     	 * <p>自定义的正则表达式</p>
     	 *
     	 */
        public static final int customRegexp=2130968729;
         /**
     	 * <p>默认状态背景</p>
     	 *
     	 */
        public static final int defaultBackground=2130968730;
         /**
     	 * <p>默认头像</p>
     	 *
     	 */
        public static final int default_photo_icon=2130968733;
         /**
     	 * <p>是否禁用chip上的删除按钮</p>
     	 *
     	 */
        public static final int disableDelete=2130968737;
        public static final int emptyAllowed=2130968752;
        public static final int emptyErrorString=2130968753;
         /**
     	 * <p>错误状态背景</p>
     	 *
     	 */
        public static final int errorBackground=2130968754;
        public static final int errorFontColor=2130968756;
        public static final int errorFontSize=2130968757;
        public static final int errorIcon=2130968758;
        public static final int errorIconHeightSize=2130968759;
        public static final int errorIconWidthSize=2130968760;
        public static final int errorMessage=2130968761;
        public static final int focusBackground=2130968783;
        public static final int fontFile=2130968786;
        public static final int hint=2130968804;
        public static final int illegalCheck=2130968814;
        public static final int illegalCheckErrMsg=2130968815;
        public static final int illegalCheckRegex=2130968816;
        public static final int imageSpanAlignment=2130968820;
         /**
     	 * <p>无效tip背景图片</p>
     	 *
     	 */
        public static final int invalidChipBackground=2130968824;
        public static final int leftCompoundIcon=2130968889;
        public static final int passwordEnabled=2130968945;
        public static final int popupLeft=2130968954;
        public static final int popupTop=2130968957;
        public static final int skin=2130969044;
        public static final int validationMaxLength=2130969140;
        public static final int validationMinLength=2130969141;
        public static final int validationType=2130969142;
        private attr() {

        }
    }

     /**
     * Customized <code>R.color</code> class for
     * <code>com.selrovik.ui.chips</code> module.
     *
     */
    public static final class color {
         /**
     	 * <p>蓝色</p>
     	 *
     	 */
        public static final int blue=2131099708;
        public static final int default_color=2131099772;
        public static final int error_color=2131099800;
        public static final int focus_color=2131099805;
        public static final int gray_f0=2131099822;
        public static final int white=2131099933;
        private color() {

        }
    }

     /**
     * Customized <code>R.style</code> class for
     * <code>com.selrovik.ui.chips</code> module.
     *
     */
    public static final class style {
        public static final int ChipIconStyle=2131886265;
        public static final int ChipSubtitleStyle=2131886266;
        public static final int ChipTitleStyle=2131886267;
        public static final int RecipientEditTextView=2131886312;
        private style() {

        }
    }

     /**
     * Customized <code>R.id</code> class for
     * <code>com.selrovik.ui.chips</code> module.
     *
     */
    public static final class id {
        public static final int baseline=2131296458;
        public static final int bottom=2131296480;
        public static final int custom=2131296648;
        public static final int default_=2131296659;
        public static final int email=2131296733;
        public static final int end=2131296744;
        public static final int error_line=2131296751;
        public static final int error_message_layout=2131296752;
        public static final int eye_image=2131296765;
        public static final int eye_layout=2131296766;
        public static final int gray=2131296836;
        public static final int nocheck=2131297247;
        public static final int numericRange=2131297254;
        public static final int password=2131297264;
        public static final int personFullName=2131297271;
        public static final int personName=2131297272;
        public static final int regexp=2131297335;
        public static final int start=2131297532;
        public static final int text1=2131297560;
        public static final int validation_container=2131297675;
        public static final int validation_layout=2131297676;
        public static final int wifiPassword=2131297708;
        public static final int wifiSsid=2131297709;
        private id() {

        }
    }

     /**
     * Customized <code>R.string</code> class for
     * <code>com.selrovik.ui.chips</code> module.
     *
     */
    public static final class string {
        public static final int copy_email=2131820977;
        public static final int copy_number=2131820980;
        public static final int done=2131821074;
        public static final int error_email_invalid=2131821135;
        public static final int error_field_empty=2131821136;
        public static final int error_illegal_msg=2131821138;
        public static final int error_only_numeric_digits_range_allowed=2131821141;
        public static final int error_person_fullname_invalid=2131821143;
        public static final int error_person_name_invalid=2131821144;
        public static final int error_wifi_password=2131821155;
        public static final int error_wifi_ssid=2131821156;
        public static final int more_string=2131821390;
        public static final int vet_error_password_max_length=2131821929;
        public static final int vet_error_password_min_length=2131821930;
        public static final int vet_error_ssid_end_space=2131821931;
        public static final int vet_error_ssid_max_length=2131821932;
        public static final int vet_error_ssid_min_length=2131821933;
        public static final int vet_error_ssid_start_space=2131821934;
        public static final int vet_password=2131821935;
        public static final int vet_validation_field_length=2131821936;
        private string() {

        }
    }

     /**
     * Customized <code>R.layout</code> class for
     * <code>com.selrovik.ui.chips</code> module.
     *
     */
    public static final class layout {
        public static final int chips_alternate_item=2131492981;
        public static final int chips_recipient_dropdown_item=2131492983;
        public static final int copy_chip_dialog_layout=2131492993;
        public static final int more_item=2131493080;
        public static final int validation_layout=2131493212;
        private layout() {

        }
    }

     /**
     * Customized <code>R.integer</code> class for
     * <code>com.selrovik.ui.chips</code> module.
     *
     */
    public static final class integer {
        public static final int chips_max_lines=2131361797;
        private integer() {

        }
    }

     /**
     * Customized <code>R.styleable</code> class for
     * <code>com.selrovik.ui.chips</code> module.
     *
     */
    public static final class styleable {
         /**
     	 * <p>Attributes that can be used with a validation (VET implementation). 包含如下属性:</p>
     	 * <p>1.<code>{@link #vet_classType}:</code> </p>
     	 * <p>2.<code>{@link #vet_customRegexp}:</code> </p>
     	 * <p>3.<code>{@link #vet_defaultBackground}:</code> </p>
     	 * <p>4.<code>{@link #vet_emptyAllowed}:</code> </p>
     	 * <p>5.<code>{@link #vet_emptyErrorString}:</code> </p>
     	 * <p>6.<code>{@link #vet_errorBackground}:</code> </p>
     	 * <p>7.<code>{@link #vet_errorFontColor}:</code> </p>
     	 * <p>8.<code>{@link #vet_errorFontSize}:</code> </p>
     	 * <p>9.<code>{@link #vet_errorIcon}:</code> </p>
     	 * <p>10.<code>{@link #vet_errorIconHeightSize}:</code> </p>
     	 * <p>11.<code>{@link #vet_errorIconWidthSize}:</code> </p>
     	 * <p>12.<code>{@link #vet_errorMessage}:</code> </p>
     	 * <p>13.<code>{@link #vet_focusBackground}:</code> </p>
     	 * <p>14.<code>{@link #vet_fontFile}:</code> </p>
     	 * <p>15.<code>{@link #vet_hint}:</code> </p>
     	 * <p>16.<code>{@link #vet_illegalCheck}:</code> </p>
     	 * <p>17.<code>{@link #vet_illegalCheckErrMsg}:</code> </p>
     	 * <p>18.<code>{@link #vet_illegalCheckRegex}:</code> </p>
     	 * <p>19.<code>{@link #vet_leftCompoundIcon}:</code> </p>
     	 * <p>20.<code>{@link #vet_passwordEnabled}:</code> </p>
     	 * <p>21.<code>{@link #vet_popupLeft}:</code> </p>
     	 * <p>22.<code>{@link #vet_popupTop}:</code> </p>
     	 * <p>23.<code>{@link #vet_skin}:</code> </p>
     	 * <p>24.<code>{@link #vet_validationMaxLength}:</code> </p>
     	 * <p>25.<code>{@link #vet_validationMinLength}:</code> </p>
     	 * <p>26.<code>{@link #vet_validationType}:</code> </p>
     	 * 
     	 */
        public static final int[] vet={R.attr.classType,
        R.attr.customRegexp,
        R.attr.defaultBackground,
        R.attr.emptyAllowed,
        R.attr.emptyErrorString,
        R.attr.errorBackground,
        R.attr.errorFontColor,
        R.attr.errorFontSize,
        R.attr.errorIcon,
        R.attr.errorIconHeightSize,
        R.attr.errorIconWidthSize,
        R.attr.errorMessage,
        R.attr.focusBackground,
        R.attr.fontFile,
        R.attr.hint,
        R.attr.illegalCheck,
        R.attr.illegalCheckErrMsg,
        R.attr.illegalCheckRegex,
        R.attr.leftCompoundIcon,
        R.attr.passwordEnabled,
        R.attr.popupLeft,
        R.attr.popupTop,
        R.attr.skin,
        R.attr.validationMaxLength,
        R.attr.validationMinLength,
        R.attr.validationType};

         public static final int RecipientEditTextView_avatarPosition = 0;
         
        /**
         * <p>自定义chip 背景图片</p>
         * 
         */
         public static final int RecipientEditTextView_chipBackground = 1;
         
        /**
         * <p>按压chip时候的背景</p>
         * 
         */
         public static final int RecipientEditTextView_chipBackgroundPressed = 2;
         
        /**
         * <p>chip上关闭按钮的图标</p>
         * 
         */
         public static final int RecipientEditTextView_chipDelete = 3;
         
        /**
         * <p>选中chip的字体颜色</p>
         * 
         */
         public static final int RecipientEditTextView_chipFontSelectColor = 4;
         
        /**
         * <p>chip字体大小</p>
         * 
         */
         public static final int RecipientEditTextView_chipFontSize = 5;
         
        /**
         * <p>未选中chip的字体颜色</p>
         * 
         */
         public static final int RecipientEditTextView_chipFontUnselectColor = 6;
         
        /**
         * <p>chip高度</p>
         * 
         */
         public static final int RecipientEditTextView_chipHeight = 7;
         
        /**
         * <p>chip文本内容到边框距离宽度</p>
         * 
         */
         public static final int RecipientEditTextView_chipPadding = 8;
         
        /**
         * <p>chip的最大行数</p>
         * 
         */
         public static final int RecipientEditTextView_chipsMaxline = 9;
         
        /**
         * <p>chip文本字体的样式</p>
         * 
         */
         public static final int RecipientEditTextView_chipstextTypeface = 10;
         
        /**
         * <p>默认头像</p>
         * 
         */
         public static final int RecipientEditTextView_default_photo_icon = 11;
         
        /**
         * <p>是否禁用chip上的删除按钮</p>
         * 
         */
         public static final int RecipientEditTextView_disableDelete = 12;
         
         public static final int RecipientEditTextView_imageSpanAlignment = 13;
         
        /**
         * <p>无效tip背景图片</p>
         * 
         */
         public static final int RecipientEditTextView_invalidChipBackground = 14;
         
         public static final int RecipientEditTextView[]={
        	 R.attr.avatarPosition,
        	 R.attr.chipBackground,
        	 R.attr.chipBackgroundPressed,
        	 R.attr.chipDelete,
        	 R.attr.chipFontSelectColor,
        	 R.attr.chipFontSize,
        	 R.attr.chipFontUnselectColor,
        	 R.attr.chipHeight,
        	 R.attr.chipPadding,
        	 R.attr.chipsMaxline,
        	 R.attr.chipstextTypeface,
        	 R.attr.default_photo_icon,
        	 R.attr.disableDelete,
        	 R.attr.imageSpanAlignment,
        	 R.attr.invalidChipBackground
         };
         
         public static final int vet_classType = 0;
         
        /**
         * <p>自定义的正则表达式</p>
         * 
         */
         public static final int vet_customRegexp = 1;
         
        /**
         * <p>默认状态背景</p>
         * 
         */
         public static final int vet_defaultBackground = 2;
         
         public static final int vet_emptyAllowed = 3;
         
         public static final int vet_emptyErrorString = 4;
         
        /**
         * <p>错误状态背景</p>
         * 
         */
         public static final int vet_errorBackground = 5;
         
         public static final int vet_errorFontColor = 6;
         
         public static final int vet_errorFontSize = 7;
         
         public static final int vet_errorIcon = 8;
         
         public static final int vet_errorIconHeightSize = 9;
         
         public static final int vet_errorIconWidthSize = 10;
         
         public static final int vet_errorMessage = 11;
         
         public static final int vet_focusBackground = 12;
         
         public static final int vet_fontFile = 13;
         
         public static final int vet_hint = 14;
         
         public static final int vet_illegalCheck = 15;
         
         public static final int vet_illegalCheckErrMsg = 16;
         
         public static final int vet_illegalCheckRegex = 17;
         
         public static final int vet_leftCompoundIcon = 18;
         
         public static final int vet_passwordEnabled = 19;
         
         public static final int vet_popupLeft = 20;
         
         public static final int vet_popupTop = 21;
         
         public static final int vet_skin = 22;
         
         public static final int vet_validationMaxLength = 23;
         
         public static final int vet_validationMinLength = 24;
         
         public static final int vet_validationType = 25;
        
        private styleable() {

        }
    }
}
