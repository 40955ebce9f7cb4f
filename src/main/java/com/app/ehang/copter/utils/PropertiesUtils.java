/*
 * Holds app configuration strings, one per enum constant, loaded from a properties file in the
 * assets folder. initProperties must run before any value() call, or value() returns null. Each
 * constant reads the property of the same name. When a value is split by ";", its leading segments
 * are replaced by the loaded values of the constants they name, and then the last segment is
 * appended. Constants are filled in declaration order, so a referenced constant must be declared
 * before the one that refers to it.
 */
package com.app.ehang.copter.utils;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public enum PropertiesUtils {
	SWTICH_CROSSWALK, 
	SWTICH_GPS_DATA,
	SWTICH_JS_VERSION_CONTROL,
	SWITCH_IM,
	APPSERVICE_BASE_URL,
	APPSERVICE_BASE_URL_EN,
	VERSION_UPDATE_PATH,
	OTA_UPDATE_PATH,
	APK_NAME,
	APK_BASE_URL,
	APK_BASE_URL_EN,
	GET_PROFILE,
	UPDATE_PROFILE,
	CONFIG_FILE_URL,
	CONFIG_FILE_URL_EN,
	GPS_DATA,
	ARMV7_LIBXWALKCORE_SIZE,
	AARCH64_LIBXWALKCORE_SIZE,
	X86_LIBXWALKCORE_SIZE,
	X64_LIBXWALKCORE_SIZE,
	SEARCH_USER_URL,
	GET_USER_PW_URL,
	POST_PICTURE_URL,
	PORTRAIT_BASE_URL,
	SET_FLIGHT_TOTAL_URL,
	GET_FLIGHT_TOTAL_URL,
	CAMERA_GET_THM_URL,
	UPLOAD_ERROR_MOBILE_INFO,
	GPS_DATA_SIZE,
	CAMERA_BASE_URL, 
	CAMERA_GET_RESOURCE_URL, 
	CAMERA_GET_RESOURCE_ROOT_URL, 
	CAMERA_GET_RESOURCE_URL_BY_LISTALLFILE_INTERFACE, 
	CAMERA_INFO_URL,
	CAMERA_CMD_PORT,
	CAMERA_DATA_PORT,
	SPEECH_SERVICE_DOWNLOAD_URL,
	SWITCH_BALL_CAMERA,
	USER_REGISTER_URL,
	ELRALIO_WEIBO_URL,
	ELRALIO_FACEBOOK_URL,
	XUNFEI_PACKAGE_NAME,
	AVATAR_HTML,
	STANDARD_HTML,
	HTML_VERSION,
	FLIGHTPLANNING_HTML,
	FORBIDEN_AREA_JUDGE,
	GET_USER_ICO_URL,
	USER_ICO_URL,
	WAYPOINT_HTML, 
	SWITCH_FLIGHT_PLANNING,
	SWITCH_REPAIR_FOR_TEST,
	SWITCH_COPTER_SETTING,
	THIRD_LOGIN_URL,
	SWITCH_DEBUG_GUIDE_SETTING,
	ELRALIO_TWITTER_URL,
	GET_FLIGHT_TIMES_URL,
	CLIENT_INFO_COLLECT,
	SWITCH_SELFIE_MODE,
	GET_NEED_WRITE_TO_GHOST_PARAM,
	COLLECT_DRONE_UNLOCK_STATUS,
	USER_FORGET_PW,
	SWITCH_AVATAR_BATTERY_LIMIT,
	AZURE_PRE_UPLOAD_URL,
	SWITCH_IS_CLOSE_CAMERA_WIFI,
	OFFICIAL_FUNCTION_URL,
	GET_BALLCAMERA_VERSION_URL,
	IS_FORCE_UPDATE_COPTER_FIRMWARE,
	COPTER_FIRMWARE_VERSION_VALUE,
	IS_UPDATE_BOOTLOADER,
	IS_FORCE_UPDATE_GIMBAL_FIRMWARE,
	GIMBAL_FIRMWARE_VALUE,
	SWITCH_GIMBAL_VERSION_DEBUG,
	HDOP_DATA_UPLOAD,
	SWITCH_IS_ACTIVATE_BALLCAMERA_UPDATE_FUNCTION,
	SWITCH_IS_WANT_TO_UPDATE_GIMBAL_FIRMWARE,
	SWITCH_IS_WANT_TO_UPDATE_COPTER_FIRMWARE,
	AIRPORTS_VERSION_RUL,
	NO_FLY_ZONE_RECORD_RUL,
	FLIGHT_RANKING_RUL,
	GET_FLIGHT_LIST_URL,
	NEW_GET_FLIGHT_LIST_URL,
	GET_RANKING_SHARE_LINK,
	GET_FAQ_URL,
	UPLOAD_USER_ACTION,
	IP_LOOKUP_URL,
	HELP_VIDEO_URL;

	private String value;

	public String value() {
		return value;
	}

	private void setValue(String value) {
		this.value = value;
	}
	/**
	 * Asset file names meant to be passed as configFileName; initProperties looks them up under
	 * the "properties/" asset folder.
	 */
	public static final String CONFIG_DEVELOP = "develop.properties";
	public static final String CONFIG_PRODUCTION = "production.properties";
	
	public static void initProperties(Context context, String configFileName)
			throws IOException {
		Properties pro = new Properties();
		InputStream is = context.getAssets().open("properties/" + configFileName);
		try {
			pro.load(is);
		} finally {
			is.close();
		}
		PropertiesUtils[] proper = PropertiesUtils.values();
		for (PropertiesUtils p : proper) {
			String value = pro.getProperty(p.name());
			// 以";"分隔的值：前面各段是已加载的其他键名，取其值后拼接最后一段
			if (value.contains(";")) {
				String[] values = value.split(";");
				PropertiesUtils ref = null;
				// For example, "APK_BASE_URL;x.apk" splits into two parts and becomes
				// APK_BASE_URL's value followed by "x.apk". Three parts join two referenced values
				// and the tail, and four or more keep the raw string. split drops trailing empty
				// segments, so "a;" gives one part and resolves to "a".
				switch (values.length) {
				case 1:
					value = values[0];
					break;
				case 2:
					ref = valueOf(values[0]);
					if (ref == null) {
						throw new IOException();
					} else {
						value = ref.value() + values[1];
					}
					break;
				case 3:
					PropertiesUtils e1 = valueOf(values[0]);
					PropertiesUtils e2 = valueOf(values[1]);
					if (e1 != null && e2 != null) {
						value = e1.value() + e2.value() + values[2];
					}
					break;

				default:
					break;
				}
			}
			
			p.setValue(value);
			System.out.println(p.name() + "=============" + p.value());

		}
	}

}
