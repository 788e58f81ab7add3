/*
 * Gathers the constants the rest of the app shares: preference key names with their default
 * values, broadcast action strings, unit conversion factors, numeric codes for sleep stages,
 * modes, sports, alarms and notification categories, watch-face settings, and format and URL
 * templates. It has no methods and no logic, so nothing here needs to be called in any order. The
 * only state it holds is a handful of public static fields that are not final and can be
 * reassigned at run time. All other members are fixed values that callers read directly.
 */
package com.lanratra.ibraceletplus.rswaves;

/**
 * Each final field of primitive or String type set by a constant expression is a compile-time
 * constant, and javac copies its value into every class that reads it. Editing such a value here
 * only reaches those classes once they are recompiled too.
 */
public class CommonAttributes {

    /**
     * Key names for stored account settings, not the settings themselves. If saved values are read
     * back by these strings, changing a string's text leaves anything saved under the old text
     * unreachable.
     */
    public static final String P_USER_ID			    = "userid";
    public static final String P_USER_NAME			    = "username";
    public static final String P_USER_SOURCE			= "source";
    public static final String P_MEMBER_ID			    = "memberid";
    public static final String P_NICK_NAME			    = "nickname";
    public static final String P_SYNC_HISTORY_DAY = "P_SYNC_HISTORY_DAY";

    /**
     * Body-profile keys; their default values are the P_USER_*_DEFAULT strings further down, for
     * example height "170" and weight "60".
     */
    public static final String P_USER_GENDER			= "Gender";
    public static final String P_USER_HEIGHT			= "Height";
    public static final String P_USER_WEIGHT			= "Weight";
    public static final String P_USER_BIRTHDAY			= "Birthday";
    public static final String P_USER_DISTANCEUNIT      = "DistanceUnit";
    public static final String P_USER_STEPSTRIDE        = "StepStride";

    public static final String P_UPDATE_USERINFO_STATE		= "State";
    public static final String P_UPDATE_USERINFO_LONGITUDE	= "Longitude";
    public static final String P_UPDATE_USERINFO_LATITUDE	= "Latitude";

    /**
     * Goal keys; their defaults are P_GOAL_STEP_DEF ("4000") and P_GOAL_SPORT_DEF ("240") further
     * down.
     */
    public static final String P_GOAL_STEP = "P_GOAL_STEP";
    public static final String P_GOAL_SPORT = "P_GOAL_SPORT";
    public static final String P_TOKEN_ID = "Token";

    public static final String P_ENABLE_TIME_24             = "P_ENABLE_TIME_24";

    /**
     * These two defaults are text, unlike the boolean defaults below, so they must be parsed
     * before use: Boolean.parseBoolean("false") gives false, and so does any text other than
     * "true" in any letter case.
     */
    public static final String ENABLE_SMS_NOTIFY_DEFAULT = "false";
    public static final String ENABLE_CALL_NOTIFY_DEFAULT = "false";
    public static final String P_ENABLE_NEW_CALL = "Enable_New_Call";
    public static final String P_ENABLE_NEW_SMS = "Enable_New_Sms";

    /**
     * The per-app keys that follow have matching boolean defaults in the ENABLE_*_NOTIFY_DEFAULT
     * group further down. Every one of them is false, so each app starts out disabled.
     */
    public static final boolean ENABLE_WECHAT_NOTIFY_DEFAULT		= false;
    public static final String P_ENABLE_NEW_WECHAT = "P_ENABLE_NEW_WECHAT";
    public static final String P_ENABLE_NEW_MOBILEQQ = "P_ENABLE_NEW_MOBILEQQ";
    public static final String P_ENABLE_NEW_FACEBOOK = "P_ENABLE_NEW_FACEBOOK";
    public static final String P_ENABLE_NEW_SKYPE = "P_ENABLE_NEW_SKYPE";
    public static final String P_ENABLE_NEW_TWITTER = "P_ENABLE_NEW_TWITTER";
    public static final String P_ENABLE_NEW_MESSENGER = "P_ENABLE_NEW_MESSENGER";
    public static final String P_ENABLE_NEW_INSTAGRAM = "P_ENABLE_NEW_INSTAGRAM";
    public static final String P_ENABLE_NEW_WHATSAPP = "P_ENABLE_NEW_WHATSAPP";
    public static final String P_ENABLE_NEW_LINE = "P_ENABLE_NEW_LINE";
    public static final String P_ENABLE_NEW_KAKAOTALK = "P_ENABLE_NEW_KAKAOTALK";

    /**
     * Both operands are constants, so every ACTION_PREFIX + "..." below is itself a compile-time
     * constant and can serve as a switch case label. Each action is the prefix followed directly
     * by its suffix, and receivers must match on that full string.
     */
    private static final String ACTION_PREFIX                                   = "com.lanratra.ibraceletplus.rswaves";
    public static final String ACTION_ECG_CALLBACK_RECEIVE_ECG_INFO             = ACTION_PREFIX + "ACTION_ECG_CALLBACK_RECEIVE_ECG_INFO";
    public static final String ACTION_ECG_GET_REPORT_DATA                       = ACTION_PREFIX + "ACTION_ECG_GET_REPORT_DATA";
    public static final String ACTION_ECG_FUNCTION                             = ACTION_PREFIX + "ACTION_ECG_FUNCTION";
    public static final String ACTION_ECG_NEW_RECORD_SAVE                      = ACTION_PREFIX + "ACTION_ECG_NEW_RECORD_SAVE";
    public static final String ACTION_ECG_RECORD_TIMER                          = ACTION_PREFIX + "ACTION_ECG_RECORD_TIMER";
    public static final String ACTION_ECG_RECORD_TIMER_FINISH                   = ACTION_PREFIX + "ACTION_ECG_RECORD_TIMER_FINISH";

    /**
     * Some suffixes differ from their field names; DEVICE_DIALINFO_CHANGED, for example, drops the
     * ACTION_NOTIFY_ part. Compare by field, never by a hand-typed copy of the name.
     */
    public static final String ACTION_NOTIFY_GET_DEVICE_CODE                    = ACTION_PREFIX + "ACTION_NOTIFY_GET_DEVICE_CODE";
    public static final String ACTION_NOTIFY_DEVICE_DIALINFO_CHANGED            = ACTION_PREFIX + "DEVICE_DIALINFO_CHANGED";
    public static final String ACTION_DEVICE_ACTION                             = ACTION_PREFIX + "DEVICE_ACTION";
    public static final String ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION            = ACTION_PREFIX + "ACTION_NOTIFY_DEVICE_FIRMWARE_VERSION";
    public static final String ACTION_NOTIFY_PERMISSION                         = ACTION_PREFIX + "ACTION_NOTIFY_PERMISSION";
    public static final String ACTION_NOTIFY_SERVER_FIRMWARE_VERSION            = ACTION_PREFIX + "ACTION_NOTIFY_SERVER_FIRMWARE_VERSION";
    public static final String ACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_START      = ACTION_PREFIX + "ACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_START";
    public static final String ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_START     = ACTION_PREFIX + "ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_START";
    public static final String ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS   = ACTION_PREFIX + "ACTION_NOTIFY_SERVER_FIRMWARE_DOWNLOAD_SUCCESS";
    public static final String ACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_PROCEEDING         = ACTION_PREFIX + "ACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_PROCEEDING";
    public static final String ACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_SUCCESS            = ACTION_PREFIX + "ACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_SUCCESS";
    public static final String ACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_ERROR              = ACTION_PREFIX + "ACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_ERROR";
    public static final String ACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_ERROR_NOACTION    = ACTION_PREFIX + "ACTION_NOTIFY_SERVER_FIRMWARE_UPGRADE_ERROR_NOACTION";

    /**
     * Here too the string text does not always follow the field name.
     * ACTION_NOTIFY_BLE_STATE_CHANGED ends in BLESTATECHANGED_BROADCAST, and
     * ACTION_SYNC_HISTORY_END ends in ACTION_START_HISTORY_END, so the field must be used rather
     * than its name.
     */
    public static final String ACTION_NOTIFY_BLE_STATE_CHANGED                  = ACTION_PREFIX + "BLESTATECHANGED_BROADCAST";
    public static final String ACTION_NOTIFY_BLE_SYNC_DATA_START                = ACTION_PREFIX + "ACTION_NOTIFY_BLE_SYNC_DATA_START";
    public static final String ACTION_NOTIFY_BLE_SYNC_DATA_END                  = ACTION_PREFIX + "ACTION_NOTIFY_BLE_SYNC_DATA_END";
    public static final String ACTION_NOTIFY_BLE_SYNC_DATE_TIME                 = ACTION_PREFIX + "ACTION_NOTIFY_BLE_SYNC_DATE_TIME";
    public static final String ACTION_NOTIFY_BLE_SET_TEMPERATURE_MODE_SUCCESS   = ACTION_PREFIX + "ACTION_NOTIFY_BLE_SET_TEMPERATURE_MODE_SUCCESS";
    public static final String ACTION_NOTIFY_BLE_SET_TEMPERATURE_MODE_CHANGED   = ACTION_PREFIX + "ACTION_NOTIFY_BLE_SET_TEMPERATURE_MODE_CHANGED";
    public static final String ACTION_NOTIFY_BLE_SET_PERSONAL_INFO              = ACTION_PREFIX + "ACTION_NOTIFY_BLE_SET_PERSONAL_INFO";
    public static final String ACTION_NOTIFY_BLE_SET_BPADJUST_SUCCESS           = ACTION_PREFIX + "ACTION_NOTIFY_BLE_SET_BPADJUST_SUCCESS";
    public static final String ACTION_NOTIFY_BLE_SET_ALARM_SUCCESS              = ACTION_PREFIX + "ACTION_NOTIFY_BLE_SET_ALARM_SUCCESS";
    public static final String ACTION_SYNC_HISTORY_END                          = ACTION_PREFIX + "ACTION_START_HISTORY_END";

    /**
     * Actions for data pushed from the device, one per data kind. They share the same prefix rule
     * as the actions above.
     */
    public static final String ACTION_NOTIFY_SENSOR_DATA           = ACTION_PREFIX + "SENSORDATA_BROADCAST";
    public static final String ACTION_NOTIFY_ECG_DATA              = ACTION_PREFIX + "ECG_DATA_BROADCAST";
    public static final String ACTION_NOTIFY_BLOOD_DATA            = ACTION_PREFIX + "BLOOD_DATA_BROADCAST";
    public static final String ACTION_NOTIFY_TEMPERATURE_DATA      = ACTION_PREFIX + "TEMPERATURE_DATA_BROADCAST";
    public static final String ACTION_NOTIFY_WALK_DATA             = ACTION_PREFIX + "WALK_DATA_BROADCAST";
    public static final String ACTION_NOTIFY_RUN_DATA              = ACTION_PREFIX + "RUN_DATA_BROADCAST";
    public static final String ACTION_NOTIFY_SCAN_DEVICE_DATA      = ACTION_PREFIX + "SCANDEVICEDATA_BROADCAST";
    public static final String ACTION_NOTIFY_FUNCTION_CHANGED      = ACTION_PREFIX + "FUNCTION_CHANGED";

    public static final String ACTION_NOTIFY_BATTERY_DATA               = ACTION_PREFIX + "BATTERYDATA_BROADCAST";
    public static final String ACTION_NOTIFY_DEVICE_DIALINFO_CHANGED_TEST = ACTION_PREFIX + "ACTION_NOTIFY_DEVICE_DIALINFO_CHANGED_TEST";
    public static final String ACTION_NOTIFY_LOACTION_CHANGED       = ACTION_PREFIX + "LOACTION_CHANGED";
    public static final String ACTION_NOTIFY_CLOSE_CAMERA           = ACTION_PREFIX + "CLOSE_CAMERA_BROADCAST";
    public static final String ACTION_NOTIFY_NLS                    = ACTION_PREFIX + "ACTION_NOTIFY_NLS";
    public static final String ACTION_NOTIFY_QUITE                  = ACTION_PREFIX + "NOTIFY_QUITE";
    public static final String ACTION_NOTIFY_CHECK_CRC              = ACTION_PREFIX + "ACTION_NOTIFY_CHECK_CRC";

    /**
     * These three are written out as full literals instead of using ACTION_PREFIX, so their text
     * has a dot before the last word where the prefixed actions have none. Changing ACTION_PREFIX
     * does not change them.
     */
    public static final String ECG_PROGRESS = "com.lanratra.ibraceletplus.rswaves.ECG_PROGRESS";
    public static final String SYNC_PROCESSING 	= "com.lanratra.ibraceletplus.rswaves.SYNC_PROCESSING";
    public static final String SYNC_PROGRESS 	= "com.lanratra.ibraceletplus.rswaves.SYNC_PROGRESS";


    /**
     * Sleep-stage codes. The three values are distinct (0, 1 and 0x50, which is 80 in decimal), so
     * a stage can be told apart from its code alone.
     */
    public static final int sleepWake               = 0x00;
    public static final int sleepLight              = 0x01;
    public static final int sleepDeep               = 0x50;

    /**
     * The quiet window runs from 22:00 to 08:00, so its start is later in the day than its end and
     * it wraps past midnight. A time is inside when it is at or after 22:00 or before 08:00: 23:30
     * is inside, 12:00 is not. A plain start <= t < end test would match nothing.
     */
    public static final int QUITE_START_HOUR = 22;
    public static final int QUITE_START_MINTUE = 0;
    public static final int QUITE_END_HOUR = 8;
    public static final int QUITE_END_MINTUE = 0;

    /**
     * Key names for device feature flags. The two *_DEFAULT entries below them are values
     * ("default") for the dial product id and type keys, not keys themselves.
     */
    public static final String FUNCTION_NOTIFY = "FUNCTION_NOTIFY";
    public static final String FUNCTION_ECG = "FUNCTION_ECG";
    public static final String FUNCTION_ECG_XT = "FUNCTION_ECG_XT";
    public static final String FUNCTION_BLOOD = "FUNCTION_BLOOD";
    public static final String FUNCTION_BLOOD_ADJUST = "FUNCTION_BLOOD_ADJUST";
    public static final String FUNCTION_HEART = "FUNCTION_HEART";
    public static final String FUNCTION_WALLPAPER = "FUNCTION_WALLPAPER";
    public static final String FUNCTION_SPORT = "FUNCTION_SPORT";
    public static final String FUNCTION_DIAL = "FUNCTION_DIAL";
    public static final String FUNCTION_WEATHER = "FUNCTION_WEATHER";
    public static final String FUNCTION_TEMPERATURE = "FUNCTION_TEMPERATURE";
    public static final String FUNCTION_REMINDER = "FUNCTION_REMINDER";
    public static final String FUNCTION_LOST = "FUNCTION_LOST";
    public static final String FUNCTION_DIAL_ID = "FUNCTION_DIAL_ID";
    public static final String FUNCTION_DIAL_PRODUCTID = "FUNCTION_DIAL_PRODUCTID";
    public static final String FUNCTION_DIAL_PRODUCTTYPE = "FUNCTION_DIAL_PRODUCTTYPE";
    public static final String FUNCTION_DIAL_PRODUCTID_DEFAULT = "default";
    public static final String FUNCTION_DIAL_PRODUCTTYPE_DEFAULT = "default";
    public static final String FUNCTION_DIAL_CUSTOM = "FUNCTION_DIAL_CUSTOM";
    public static final String FUNCTION_REMINDER_NATEON = "FUNCTION_REMINDER_NATEON";

    public static final String FUNCTION_WECHAT = "FUNCTION_WECHAT";

    public static final String FUNCTION_TIME = "FUNCTION_TIME";
    /**
     * These factors are not final, so any class may reassign them, and because they are not
     * constants their current value is read at run time. KM2MILE example: 10 km × 0.621371 ≈ 6.21
     * miles.
     */
    public static float KM2MILE			= 0.621371f;
    public static float CALORIEQUOTE	= 0.78f;
    /**
     * KG2LB example: the default weight of 60 kg × 2.2046225 ≈ 132.28 lb.
     */
    public static float KG2LB			= 2.2046225f;

    /**
     * HEIGHT2STRIDE example: the default height of 170 × 0.45 = 76.5. That result is separate from
     * the stored stride default "60".
     */
    public static float HEIGHT2STRIDE	= 0.45f;
    /**
     * CM2INCH example: 170 cm × 0.3937008 ≈ 66.93 inches. METER2FEET example: 1000 m × 3.28084 =
     * 3280.84 feet.
     */
    public static float CM2INCH			= 0.3937008f;
    public static float METER2FEET		= 3.28084f;

    /**
     * Goal defaults are stored as text, so they are parsed before any arithmetic, as in
     * Integer.parseInt("4000") giving 4000.
     */
    public static final String P_GOAL_STEP_DEF = "4000";
    public static final String P_GOAL_SPORT_DEF = "240";
    public static final String P_TEMP_BATTERY = "P_TEMP_BATTERY";
    public static final String P_TEMP_STEP = "P_TEMP_STEP";
    public static final String P_TEMP_HEARTRATE_MAX = "P_TEMP_HEARTRATE";
    public static final String P_TEMP_HEARTRATE_MIN = "P_TEMP_HEARTRATE";
    public static final String P_TEMP_HEARTRATE = "P_TEMP_HEARTRATE";
    public static final String P_TEMP_CALORIE = "P_TEMP_CALORIE";
    public static final String P_TEMP_DISTANCE = "P_TEMP_DISTANCE";
    public static final String P_TEMP_STEP_TIMESTAMP = "P_TEMP_STEP_TIMESTAMP";
    public static final String P_TEMP_STEP_TIME = "P_TEMP_STEP_TIME";
    /**
     * Unlike the P_ names around them, these two hold default blood-pressure values rather than
     * key names.
     */
    public static final String P_USER_BPADJUST_SBP = "120";
    public static final String P_USER_BPADJUST_DBP = "80";

    /**
     * The lost-device key and its default, with the default again held as the text "false".
     */
    public static final String P_ENABLE_LOST        = "P_ENABLE_LOST";
    public static final String P_ENABLE_LOST_DEF    = "false";

    /**
     * This is a stored key name. It is a separate member from the final boolean ENABLE_GOOGLE_API
     * further down, which is fixed when the code is compiled.
     */
    public static final String P_ENABLE_GOOGLE_API = "P_ENABLE_GOOGLE_API";

    public static final boolean ENABLE_MOBILEQQ_NOTIFY_DEFAULT = false;
    public static final boolean ENABLE_FACEBOOK_NOTIFY_DEFAULT = false;
    public static final boolean ENABLE_SKYPE_NOTIFY_DEFAULT = false;
    public static final boolean ENABLE_TWITTER_NOTIFY_DEFAULT = false;
    public static final boolean ENABLE_MESSENGER_NOTIFY_DEFAULT = false;
    public static final boolean ENABLE_INSTAGRAM_NOTIFY_DEFAULT = false;
    public static final boolean ENABLE_WHATSAPP_NOTIFY_DEFAULT = false;
    public static final boolean ENABLE_LINE_NOTIFY_DEFAULT = false;
    public static final boolean ENABLE_KAKAOTALK_NOTIFY_DEFAULT = false;
    public static final boolean ENABLE_NATEON_NOTIFY_DEFAULT = false;

    /**
     * Evaluates to 600,000, and WEATHER_TIMEOUT evaluates to 3,600,000. Both are far below the int
     * limit of 2,147,483,647, so the multiplication cannot overflow.
     */
    public static final int TIMEOUT_SERVICE		= 1000 * 60 * 10;
    /**
     * The default heart-rate window runs from 00:00 to 23:59 inside a single day, so unlike the
     * quiet and night-sleep windows it does not wrap.
     */
    public static final int HEARTRATE_SNOOZE	= 2;
    public static final int HEARTRATE_SNOOZE_REPEAT	= 60;
    public static final int HEARTRATE_ENABLE	= 0;
    public static final int HEARTRATE_START_HOUR	= 0;
    public static final int HEARTRATE_START_MIN	= 0;
    public static final int HEARTRATE_END_HOUR	= 23;
    public static final int HEARTRATE_END_MIN	= 59;

    /**
     * The night window, 21:00 to 08:00, wraps past midnight the same way the quiet window does.
     * The noon window, 13:00 to 14:00, does not wrap.
     */
    public static final int SLEEP_NIGHT_START_HOUR	= 21;
    public static final int SLEEP_NIGHT_START_MIN	= 0;
    public static final int SLEEP_NIGHT_END_HOUR	= 8;
    public static final int SLEEP_NIGHT_END_MIN	    = 0;

    public static final int SLEEP_NOON_START_HOUR	= 13;
    public static final int SLEEP_NOON_START_MIN	= 0;
    public static final int SLEEP_NOON_END_HOUR		= 14;
    public static final int SLEEP_NOON_END_MIN	    = 0;

    /**
     * Connection states rise from 0 to 2 in order: disconnected, connecting, connected.
     */
    public static final int BLE_DISCONNECT = 0;
    public static final int BLE_CONNECTING = 1;
    public static final int BLE_CONNECTED = 2;

    /**
     * Run phase codes: start 0, end 1, cancel 2.
     */
    public static final int RUN_START = 0;
    public static final int RUN_END   = 1;
    public static final int RUN_CANCEL = 2;

    public static final String P_CUR_BLE_STATE = "cur_ble_state";

    /**
     * Each folder path begins with a slash and each file name below has none, so joining a base
     * folder, a path and a file name needs one more separator between the path and the file name.
     */
    public static final String P_LOG_PATH = "/RSWaveS/log/";
    public static final String P_IMAGE_PATH = "/RSWaveS/imgs";
    public static final String P_IMAGE_DIAL_PATH = "/RSWaveS/dailimgs";
    public static final String P_FIRMWARE_PATH = "/RSWaveS/firmware";
    public static final String P_IMAGE_HEADIMG = "headimg.jpg";
    public static final String P_IMAGE_HEADIMG_TEMP = "headimg_temp.jpg";
    public static final String P_FIRMWARE_bin = "firmware.bin";
    public static final String P_WALLPAPER_bin = "wallpaper.bin";
    public static final String P_IMAGE_WECHAT = "wechat.png";
    public static final String P_IMAGE_SHARE = "share.jpg";
    public static final String P_IMAGE_DIAL_EXT = ".pmg";

    public static final String bFirst = "bFirst";

    /**
     * Activity mode ids. mode_sport_id (100) and mode_all_id (-1) sit outside the 0–12 range that
     * the other ids use.
     */
    public static final int mode_run_id = 0;
    public static final int mode_walk_id = 1;
    public static final int mode_sleep_id = 2;
    public static final int mode_heart_id = 3;
    public static final int mode_sport_id = 100;
    public static final int mode_bicycle_id = 2;
    public static final int mode_dance_id = 3;
    public static final int mode_basketball_id = 4;
    public static final int mode_football_id = 5;
    public static final int mode_yoga_id = 6;
    public static final int mode_kungfu_id = 7;
    public static final int mode_climb_id = 8;
    public static final int mode_golf_id = 9;
    public static final int mode_swim_id = 10;
    public static final int mode_rest_id = 11;
    public static final int mode_temperature_id = 12;

    public static final int mode_all_id = -1;

    /**
     * Record type codes in decimal are 1, 13, 4, 16 and 15, where 0x10 is 16 and 0x0f is 15. They
     * are not contiguous.
     */
    public static final int TYPE_HEART = 1;
    public static final int TYPE_FATIGUE = 13;
    public static final int TYPE_BLOOD_PRESSURE = 4;
    public static final int TYPE_BODY_TEMPERATURE 	        = 0x10;
    public static final int TYPE_OXYGEN = 0x0f;

    public static final int ECG_TYPE_NORMAL = 1;
    public static final int ECG_TYPE_XT = 2;

    /**
     * Both values are seconds by their suffix. The recording limit of 250 s is five times the 50 s
     * start limit and equals 4 min 10 s.
     */
    public static final int ECG_XT_STRAT_REC_TIMEOUT_SEC = 50;
    public static final int ECG_XT_REC_TIMEOUT_SEC = 250;

    /**
     * The body-temperature bounds are symmetric around zero, from -327 to 327.
     */
    public static final int BODY_TEMPERATURE_MIN = -327;
    public static final int BODY_TEMPERATURE_MAX = 327;

    /**
     * Notification category ids run from 0x00 to 0x12 (0 to 18 in decimal), with 0x0A left unused.
     * A new category must not reuse an id already listed here.
     */
    public static final int ANCS_CATEGORYID_PHONE  		= 0x00;
    public static final int ANCS_CATEGORYID_SMS  		= 0x01;
    public static final int ANCS_CATEGORYID_WEIXIN  	= 0x02;
    public static final int ANCS_CATEGORYID_MQQ  		= 0x03;
    public static final int ANCS_CATEGORYID_FACEBOOK  	= 0x04;
    public static final int ANCS_CATEGORYID_SKYPE  		= 0x05;
    public static final int ANCS_CATEGORYID_TWITTER  	= 0x06;
    public static final int ANCS_CATEGORYID_WHATISAPP  	= 0x07;
    public static final int ANCS_CATEGORYID_LINE  		= 0x08;
    public static final int ANCS_CATEGORYID_KAKAOTALK  	= 0x09;
    public static final int ANCS_CATEGORYID_DING  		= 0x0B;
    public static final int ANCS_CATEGORYID_WANG  		= 0x0C;
    public static final int ANCS_CATEGORYID_INSTAGRAM	= 0x0D;
    public static final int ANCS_CATEGORYID_LINKEDIN	= 0x0E;
    public static final int ANCS_CATEGORYID_SNAPCHAT	= 0x0F;
    public static final int ANCS_CATEGORYID_WEIBO		= 0x10;
    public static final int ANCS_CATEGORYID_TUMBLR		= 0x11;
    public static final int ANCS_CATEGORYID_NATEON		= 0x12;

    public static final String APP_DBNAME = "com.lanratra.ibraceletplus.rswaves.db";
    public static final int APP_DBVER		= 4;

    public static final int REQUEST_ECG		= 1;
    public static final int REQUEST_RUN		= 2;
    public static final int REQUEST_CUSTOMWALLPAPER = 3;

    public static final int GPS_STRONG = 5;
    public static final int GPS_MIDDLE = 10;

    public static final int WEATHER_TIMEOUT = 1000 * 60 * 60;
    public static final int WEATHER_OUT_DISTANCE = 2000;

    /**
     * The default alarm runs from 09:00 to 17:00. The week mask 0x1F is binary 11111 (31), so its
     * five lowest bits are set, and bit i is on when (mask >> i) & 1 equals 1.
     */
    public static final int ALARM_DEFAULT_START_HOUR	= 9;
    public static final int ALARM_DEFAULT_START_MINUTE	= 0;
    public static final int ALARM_DEFAULT_END_HOUR		= 17;
    public static final int ALARM_DEFAULT_END_MINUTE	= 0;
    public static final int ALARM_DEFAULT_SNOOZE		= 5;
    public static final int ALARM_DEFAULT_SNOOZE_REPEAT		= 5;
    public static final int ALARM_DEFAULT_ENABLE		= 0;
    public static final int ALARM_DEFAULT_WEEK          = 0x1F;

    /**
     * Alarm kinds 0 to 6; the larger kinds 256 to 258 follow further down.
     */
    public static final int alarm_type_quite	= 0;
    public static final int alarm_type_simple	= 1;
    public static final int alarm_type_pill		=2;
    public static final int alarm_type_drink	=3;
    public static final int alarm_type_interval	=4;
    public static final int alarm_type_sedentary= 5;
    public static final int alarm_type_reminder	= 6;

    public static final int ALARM_PILL_SNOOZE		= 30;
    public static final int ALARM_DRINK_SNOOZE		= 20;
    public static final int ALARM_SEDENTARY_SNOOZE	= 10;

    /**
     * These kinds, 256 to 258, are all above 255, so they lie outside the 0 to 6 kinds and cannot
     * be held in a single unsigned byte.
     */
    public static final int alarm_type_noon			=256;
    public static final int alarm_type_night		=257;
    public static final int alarm_type_heart		=258;

    /**
     * Watch-face setting key names. Their defaults follow as text and must be parsed before use.
     */
    public static final String WALLPAPER_WATCH_REVIEWWIDTH		= "WALLPAPER_WATCH_REVIEWWIDTH";
    public static final String WALLPAPER_WATCH_IMG_FILENAME	    = "WALLPAPER_WATCH_IMG_FILENAME";
    public static final String WALLPAPER_WATCH_REVIEWHEIGHT		= "WALLPAPER_WATCH_REVIEWHEIGHT";
    public static final String	WALLPAPER_WATCH_WIDTH				= "WALLPAPER_WATCH_WIDTH";
    public static final String WALLPAPER_WATCH_HEIGHT			= "WALLPAPER_WATCH_HEIGHT";
    public static final String WALLPAPER_WATCH_UNITWIDTH		= "WALLPAPER_WATCH_UNITWIDTH";
    public static final String WALLPAPER_WATCH_TIME_POS			= "WALLPAPER_WATCH_TIME_POS";
    public static final String WALLPAPER_WATCH_TIME_BELOW_CONTENT			= "WALLPAPER_WATCH_TIME_BELOW_CONTENT";
    public static final String WALLPAPER_WATCH_TIME_ABOVE_CONTENT			= "WALLPAPER_WATCH_TIME_ABOVE_CONTENT";
    public static final String WALLPAPER_WATCH_FONT_COLOR						= "WALLPAPER_WATCH_FONT_COLOR";
    public static final String WALLPAPER_WATCH_FONT_COLOR_TYPE					= "WALLPAPER_WATCH_FONT_COLOR_TYPE";
    public static final String WALLPAPER_WATCH_FONT_COLOR_POS					= "WALLPAPER_WATCH_FONT_COLOR_POS";
    public static final String WALLPAPER_WATCH_COLORMODE						= "WALLPAPER_WATCH_COLORMODE";
    public static final String WALLPAPER_WATCH_SHAPE						= "WALLPAPER_WATCH_SHAPE";
    public static final String WALLPAPER_WATCH_IS_CUSTOM = "WALLPAPER_WATCH_IS_CUSTOM";

    /**
     * The defaults give a 240 × 240 face and a 160 × 160 preview. A unit width of 30 divides 240
     * exactly, because 8 × 30 = 240.
     */
    public static final String WALLPAPER_WATCH_SHAPE_DEFAULT = "0";
    public static final String WALLPAPER_WATCH_COLORMOD_DEFAULT = "0";
    public static final String WALLPAPER_WATCH_FONT_COLOR_POS_DEFAULT = "0";
    public static final String WALLPAPER_WATCH_TIME_ABOVE_CONTENT_DEFAULT = "0";
    public static final String WALLPAPER_WATCH_TIME_BELOW_CONTENT_DEFAULT = "0";
    public static final String WALLPAPER_WATCH_TIME_POS_DEFAULT = "3";
    public static final String WALLPAPER_WATCH_UNITWIDTH_DEFAULT = "30";
    public static final String WALLPAPER_WATCH_HEIGHT_DEFAULT = "240";
    public static final String WALLPAPER_WATCH_WIDTH_DEFAULT = "240";
    public static final String WALLPAPER_WATCH_REVIEWHEIGHT_DEFAULT = "160";
    public static final String WALLPAPER_WATCH_REVIEWWIDTH_DEFAULT = "160";

    private static final String DIALMARKET_PREFIX = "keepfit";

    /**
     * SERVER_URL ends with a slash, so a service name such as IPSVR_URL_MEMBER can be appended
     * directly without adding one.
     */
    public static final String SERVER_URL = "http://api.vendor.example:8081/";
    public static final String IPSVR_URL_MEMBER = "ronaldo-member";
    public static final String IPSVR_URL_GEAR = "ronaldo-gearcenter";
    public static final String IPSVR_URL_GPS = "ronaldo-dc";
    public static final String IPSVR_VERSION = "1.0";

    /**
     * PHONENAME_FMT joins two String.format arguments with one space, so ("A", "B") gives "A B".
     * FORMAT_TIME_HM pads each int to two digits, so (8, 5) gives "08:05", and values of 100 or
     * more print in full.
     */
    public static final String PHONENAME_FMT = "%1$s %2$s";
    public static final String FORMAT_TIME_HM = "%1$02d:%2$02d";

    public static final String VID = "000001001113";
    public static final String OS = "Android";

    /**
     * Key names for the state of the last firmware update.
     */
    public static final String OTA_LAST_NAME = "OTA_LAST_NAME";
    public static final String OTA_LAST_ADRESS_NEW = "OTA_LAST_ADRESS_NEW";
    public static final String OTA_LAST_ADRESS_OLD = "OTA_LAST_ADRESS_OLD";
    public static final String OTA_LAST_STATE = "OTA_LAST_STATE";

    public static final String P_USER_ID_DEFAULT			= "";
    public static final String P_USER_NAME_DEFAULT			= "";
    public static final String P_USER_PASSPORT_DEFAULT		= "";

    public static final String P_NICK_NAME_DEFAULT = "";
    public static final String P_USER_GENDER_DEFAULT = "1"; //male is 1
    public static final String P_USER_GENDER_FEMALE = "0"; //female is 0
    public static final String P_USER_HEIGHT_DEFAULT = "170";
    public static final String P_USER_WEIGHT_DEFAULT = "60";
    public static final String P_USER_BIRTHDAY_DEFAULT = "1990-01-01";
    public static final String P_USER_DISTANCEUNIT_DEFAULT = "0"; //0 metric, 1 US
    public static final String P_USER_DISTANCEUNIT_US = "1";
    public static final String P_USER_STEPSTRIDE_DEFAULT = "60";
    public static final String P_ENABLE_TIME_DEFAULT = "0"; //12 hour
    public static final String P_USER_SOURCE_DEF = "origin";

    /**
     * Key names for the last data, sync and weather times.
     */
    public static final String P_LAST_TIME_DATA = "P_LAST_TIME_DATA";
    public static final String P_LAST_TIME_SYNC = "P_LAST_TIME_SYNC";
    public static final String P_WEATHER_TIMESTAMP = "P_WEATHER_TIMESTAMP";

    public static final String BUILD_NO = "20210401";
    /**
     * Not final, so it can be reassigned. String.split reads its argument as a regular expression,
     * but a comma has no special meaning there, so "1,2,3" splits into "1", "2" and "3", and
     * trailing empty pieces are dropped.
     */
    public static String ECG_SPLIT = ",";

    /**
     * These app package names are not final and not constants, so any class can replace them and
     * readers always see the current value.
     */
    public static String NOTIFICATION_PACKAGE_MMS = "com.android.mms";
    public static String NOTIFICATION_PACKAGE_MMS_SAMSUNG = "com.samsung.android.messaging";
    public static String NOTIFICATION_PACKAGE_WECHAT = "com.tencent.mm";
    public static String NOTIFICATION_PACKAGE_MOBILEQQ = "com.tencent.mobileqq";
    public static String NOTIFICATION_PACKAGE_WANGWANG = "com.alibaba.mobileim";
    public static String NOTIFICATION_PACKAGE_EMAIL = "com.android.email";
    public static String NOTIFICATION_PACKAGE_FACEBOOK = "com.facebook";
    public static String NOTIFICATION_PACKAGE_SKYPE = "com.skype";
    public static String NOTIFICATION_PACKAGE_TWITTER = "com.twitter.android";
    public static String NOTIFICATION_PACKAGE_LINKEDIN = "com.linkedin.android";
    public static String NOTIFICATION_PACKAGE_WEIBO = "com.sina.weibo";
    public static String NOTIFICATION_PACKAGE_TUMBLR = "com.tumblr";
    public static String NOTIFICATION_PACKAGE_WHATSAPP = "com.whatsapp";
    public static String NOTIFICATION_PACKAGE_LINE = "jp.naver.line.android";
    public static String NOTIFICATION_PACKAGE_KAKAOTALK = "com.kakao.talk";
    public static String NOTIFICATION_PACKAGE_DINGDING = "com.alibaba.android.rimet";
    public static String NOTIFICATION_PACKAGE_INSTAGRAM = "com.instagram.android";
    public static String NOTIFICATION_PACKAGE_SNAPCHAT = "com.snapchat.android";
    public static String NOTIFICATION_PACKAGE_NATEON = "Uxpp.UC";

    /**
     * Sport codes run from 101 to 113, with 112 unused. They form a separate range from the mode
     * ids above.
     */
    public static final int sport_run = 102;
    public static final int sport_walk = 101;
    public static final int sport_bike = 103;
    public static final int sport_climb = 104;
    public static final int sport_swim = 105;
    public static final int sport_badmiton = 106;
    public static final int sport_tabletennis = 107;
    public static final int sport_basketball = 108;
    public static final int sport_football = 109;
    public static final int sport_ropeskipping = 110;
    public static final int sport_tennis = 111;
    public static final int sport_baseball = 113;

    /**
     * Both flags are compile-time false. javac may leave out the code inside if (DEBUG) or if
     * (ENABLE_GOOGLE_API) blocks entirely, so turning a flag on needs those callers rebuilt.
     */
    public static final boolean ENABLE_GOOGLE_API = false;
    public static final boolean DEBUG = false;

    public static final int INTERVAL_SYNC = 300;

    /**
     * Password length bounds, from 6 to 16 characters.
     */
    public static final int PWD_LEN_MIN = 6;
    public static final int PWD_LEN_MAX = 16;

    /**
     * Update templates for String.format. This one takes one argument, the firmware template below
     * takes two in order, and the dial template takes one.
     */
    public static final String upgrade_xml = "http://download.vendor.example/apps/smartband/com.lanratra.ibraceletplus.rswaves/autoupdater/%1$s/update.json";

    public static final String fw_upgrade_xml = "http://download.vendor.example/apps/smartband/com.lanratra.ibraceletplus.rswaves/fwupdater/%1$s/%2$s/update.json";

    public static final String dial_upgrade_json = "http://download.vendor.example/apps/smartband/keepfit/dialinfo/%1$s/dail.json";

    /**
     * The two %s slots are filled in order, and the literal 1 that follows the second slot stays
     * in the result.
     */
    public static final String user_manual = "http://download.vendor.example:8181/docs/com.lanratra.ibraceletplus.rswaves/an_%s_%s1";

    /**
     * The agreement and privacy templates each take one argument, which becomes a folder under the
     * app's bundled web assets.
     */
    public static final String user_agreement = "file:///android_asset/web/%s/agreement.html";

    public static final String user_privacy = "file:///android_asset/web/%s/privacy.html";

    public static final String VERIFY_CODE = "abcdef";
}
