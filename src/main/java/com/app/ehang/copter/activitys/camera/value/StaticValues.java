/*
 * Holds shared values for the app: broadcast action names, storage paths under
 * ConfigFile.CONFIG_SD_PATH, camera Wi-Fi names and integer result codes. Most fields are
 * non-final, so any code can reassign them. Derived paths copy their base value once, when the
 * class is initialised.
 */
package com.app.ehang.copter.activitys.camera.value;

import com.app.ehang.copter.utils.file.ConfigFile;

import java.io.File;

public class StaticValues {
	
	/**
	 * Two distinct action strings, one for general download details and one for camera firmware
	 * download progress.
	 */
	public static final String ELRALIO_DOWNLOADINGDETAIL_ACTION="com.elralio.downloadingdetails";
	public static final String ELRALIO_CAMERA_FIRMWARE_DOWNLOADINGDETAIL_ACTION="com.elralio.firmware_download_details";
	//临时目录
	public static String sElralioTempDirPath=new File(ConfigFile.CONFIG_SD_PATH,"/temp").getPath()+"/";
	
	//飞行Track文件保存目录
	public static String sElralioFlightTrackDirPath=new File(ConfigFile.CONFIG_SD_PATH,"/track").getPath()+"/";
	
	//相机固件文件路径
	public static String sElralioCameraFirmwarePath =new File(sElralioTempDirPath).getPath()+"/"+"AmbaSysFW.zip";
	//用户头像文件
	public static String sElralioUserProfileName="UserProfile.jpg";
	/**
	 * Built from sElralioTempDirPath, so it must stay declared below it; otherwise the compiler
	 * rejects it as an illegal forward reference. getPath drops the trailing slash, and the code
	 * adds it back. For example, if the SD path is "/sd/app", the result is
	 * "/sd/app/temp/UserProfile.jpg". Reassigning the temp path later leaves this value unchanged.
	 */
	public static String sElralioUserProfilePath =new File(sElralioTempDirPath).getPath()+"/"+sElralioUserProfileName;
	//自拍图片保存路径
	public static String sElralioRealPhotoDirPath=new File(ConfigFile.CONFIG_SD_PATH,"/MyPhoto").getPath()+"/";
	//视频演示demo和下载路径
	public static String sElralioHelpVideoDirPath=new File(ConfigFile.CONFIG_SD_PATH,"/HelpVideo").getPath()+"/";
	//飞行保养指南下载路径
	public static String sElralioHelpPDFDirPath=new File(ConfigFile.CONFIG_SD_PATH,"/PDF").getPath()+"/";
	//分享飞行详情图片路径
	public static String sElralioFlightDetailSharePath=new File(ConfigFile.CONFIG_SD_PATH,"/temp").getPath()+"/flightRecordShare.png";
	
	//相机Wifi的SSID
	public static String sBallCameraWifiSSID1="ELRALIO-CAM";
	public static String sBallCameraWifiSSID2="ElraLioCam";
	/**
	 * These are three accepted camera network names, spelled exactly as written.
	 */
	public static String sBallCameraWifiSSID3="FOREAM";
	
	//相机IP地址
	public static String sBallCameraImagesIPAdress="0.0.0.0";
	
	//删除文件
	public static int SURE_TO_DELETE_FILE=1001;
	/**
	 * The eight codes from 1001 to 1008 come in pairs, and each value is distinct, so a receiver
	 * can tell every outcome apart.
	 */
	public static int CANCEL_DELETE_FILE=1002;
	//更换Wifi网络
	public static int HAD_SWITCH_WIFI=1003;
	public static int HAD_NOT_SWITCH_WIFI=1004;
	//是否需要更新列表
	public static int NEED_UPDATE_LIST=1005;
	public static int NOT_NEED_UPDATE_LIST=1006;
	//制作短视频结果
	public static int FAILURE_MAKING_SHORT_VIDEO=1007;
	public static int SUCESS_MAKING_SHORT_VIDEO=1008;
	
	public static String languageDe="de";
	public static String FACEBOOK_WEB_SIGN="scontent.xx.fbcdn.net";
	
}
