package com.app.ehang.copter.event;

/**
 * Each type carries its own index, separate from its ordinal. Declaration order does not follow
 * index order, so use getIndex rather than ordinal() when the number matters.
 */
public enum EventType {

    // Socket 用户登陆相关类型
    USER_LOGIN_SUCCESS ( 1000),// 登陆成功
    USER_LOGIN_ERROR_NOUSER ( 1001),// 用户不存在
    USER_DROPPED ( 1002 ),// 在其它设备上登录
    USER_LOGIN_ERROR_PW ( 1003 ),// 密码错误
    USER_LOGIN_ERROR_OTHER ( 1004 ),// 其它原因导致的登录失败
    GET_USER_LOGIN_PW_ERROR ( 1005 ),// 重置登录密码,密码错误
    GET_USER_LOGIN_PW_SUCCESS ( 1006 ),// 重置登录密码,成功

    // Socket 消息类型
    GET_USER_FRIEND_LIST ( 1007 ),// 获取好友列表
    MESSAGE_RECEIVED ( 1008 ),// 接收到消息
    FILE_SEND_PROGRESS ( 1009 ),// 文件发送进度
    GET_USER_CHAT_RECORD ( 1010 ),// 获取用户聊天记录
    IMAGE_REV( 1011 ),// 接收到图片(el)
    SCROLLVIEW_SCROLL_TO_BOTTOM(1012),// 滑动消息界面到底部
    CHANGE_IMAGE_LEFT( 1013 ),// 切换图片视图到左侧
    CHANGE_IMAGE_RIGHT( 1014 ),// 切换图片视图到右侧
    SET_MAP_VIEW ( 1015 ),// 设置地图视图显示区域
    CLOSE_PROGRESS_DIALOG( 1016 ),// 关闭进度条弹出框

	// 蓝牙连接相关
    CONNECTION_BLUETOOTH( 1017 ),// 蓝牙连接。执行该命令时会弹出搜索蓝牙对话框，搜索到蓝牙会自动进行连接
    CONNECTION_BLUETOOTH_SUCCESS( 1018 ),// 蓝牙连接成功
    CONNECTION_BLUETOOTH_FAILED( 1019 ),// 蓝牙连接失败
    BLUETOOTH_DISCONNECT ( 1020 ),// 蓝牙断开
    PAIRING( 1021 ),// 配对中
    STOP_PAIR( 1022 ),// 停止配对
    PAIR_SUCCESS( 1023),// 配对成功

    // 地图种类
    CHANGE_MAP_TYPE_SATELLITE( 1024 ),
    CHANGE_MAP_TYPE_NORMAL( 1025 ),

    WRITE_COPTER_PID( 1026 ),

    CLOSE_BLUETOOTH_DIALOG( 1027),// 收到close命令时，需要关闭尝试搜寻蓝牙的对话框
    /**
     * This index is 10271, outside the 1000 to 1121 run used by the other types.
     */
    CLOSE_BLUETOOTH_CONNECTINT ( 10271 ),// 关闭正在连接蓝牙的进度条

    CHANGE_ACTIVITY_LANDSCAPE( 1028 ),// 旋转到水平方向
    CHANGE_ACTIVITY_PORTRAIT(1029),// 旋转到垂直方向

    SEND_MESSAGE_TO_UI ( 1030),// 发送消息到聊天界面
    
    READ_COPTER_SETTING(1031),//读取飞控配置
    READ_COPTER_SETTING_SUCCESS(1032),//读取飞控配置成功
    SAVE_COPTER_SETTING_SUCCESS(1033),//保存飞控配置成功
    GET_PARAMETER (1034), //将某个参数存储到Sharedpref中
    WRITE_PARAMETER_DONE(1035),  //写参数成功后，算完后
    TEST_MESSAGE(1036),//显示字符测试用
    SET_COPTER_SETTING_DONE(1037),//设置参数完后回调
    GET_COMPASS_DATA (1038),
    GET_SENSOR_OFFSET (1039),

    GET_FIRMWAREVERSION_FAILED(1040),//获取飞控版本失败

    SHOW_COMPASS_DIALOG(1041), //校罗盘后，数据传回来，更新进度条
    DELETE_USER_STATUE(1042),  //删除用户状态
    RECEIVE_MESSAGES(1043),
    REQUEST_ADD_FRIEND(1044), //请求添加了好友
    REFUSE_ADD_FRIEND(1045),  //拒绝添加好友
    ADDED_FRIEND_SUCCESS(1046),//添加好友成功
    SCROLLVIEW_SCROLL_TO_UP(1047), //监听的事件

    GET_COPTER_DATA(1048),
    READ_PID_DONE(1049),   //读取pid


    APP_NONE_UPDATE (1050),// app是否更新

    GLOBAL_CRASH(1051),

    COMPASS_AGAIN(1052),
    COMPASS_FINISH(1053),

    WP_COUNT(1054),
    CHAT_CHANGE_PAGE(1055),
    CLOSE_CHAT_ACTIVITY(1056),
    NOTIFY_CHAT_DETAIL(1057),

    GET_USER_DATA(1058),
	GET_FIRMWAREVERSION_SUCCESS(1059),
	START_ACTIVITY(1083),
	SHOW_DRAW_DONE(1084),
	CONNECTED_COPTER_DONE(1085),

	GET_PLANE_HEARTBEAT(1060),
	NOTIFY_PLANE_OFFLINE(1061),
	NOTIFY_GBOX_OFFLINE(1062),
	UPDATE_PROFILE(1070),
	APPEAR_MODULE_CHOOSE(1071),
	HIDE_MODULE_CHOOSE(1072),
	SHOW_COUNTRY_LIST(1090),
	HIDE_PROGRESSDIALOG(1091),

	UPDATE_SIGN(1073),
	FRAG_CHANGE(1074),
	BACK_FRAG_CHANGE(1075),
	NOTIFY_PLANE_ONLINE(1074),
	NOTIFY_GBOX_ONLINE(1075),
	CONNECT_BUTTON_PRESSED(1076),
	WEBVIEW_LOADFINISHED(1080),
    CANCEL_LOITER(1081),
    DISAPPEAR_RED_POINT(1083),

    COM_CAL_STEP_TWO(1084),    //罗盘校准第二步
    COM_CAL_STEP_THREE(1085),  //罗盘校准第三步
    COM_CAL_COMPLETE(1086),    //罗盘校准完成
    COM_CAL_AGAIN(1087),         //罗盘校准再来一次

	FIRMWARE_NONE_UPDATE(1088), //固件是否已经最新
	CLOSE_OTHER_WINDOW(1089),

	//ghostdrone固件更新提示
	GHOSTDRONE_STANDARD_1_POINT_0(1090),
	GHOSTDRONE_AERIALVERSION_1_POINT_0(1091),
	GHOSTDRONE_PASIC_1_POINT_0(1092),
	GHOSTDRONE_2_POINT_0_SERIES(1093),
	COPTER_DISCONNECT(1093),

	NEED_ACC_CALIBRATION(1094),
	ACC_CALIBRATION_DONE(1095),

	APP_HAVE_UPDATE(1096),

	UPDATE_COPTER_SETTING(1097),//通知更新飞控参数显示
	READ_PARAM_DONE(1098),//读取飞控参数完毕
	WRITE_PARAM_FAILED(1099),//连续设置同一个参数3次失败
	AVATAR_VIBRATE(1100),//分身震动
	EXIT_VR_MODE(1101),//退出VR模式
	VR_MODE_VIBRATE(1102),//VR模式操作震动
	UPDATE_TAKEOFF_LOCATION(1103),//修改起飞点，用于重绘
	AVATAR_LOITER(1104),//分身地面站悬停
	COM_CAL_DIALOG_DISMISS(1105),//罗盘校准窗口消失
    SCROLL_TO_TOP(1106),//socket消息定位到顶端
	CHECK_GIMBAL_VERSION(1107),//查看万向节版本
	FLY_TO_LATLNG_COMPLETED(1108),//一键飞行成功
	CLEAN_MULTI_PLAN_TO_GO(1109),//去多点飞行后清除一键飞行
	SHOW_PROGRESS_DIALOG(1110),//显示进度条对话框
	DISMISS_PROGRESS_DIALOG(1111),//消失进度条对话框
	SET_WAYPOINTS_DONE(1112),//航点设置完成
	GET_NEW_TRACK (1113),//修改模式为航迹时
	GET_NEW_TRACK_END(1114),//航迹结束

	REFRESH_BALL_CAM_PARAM(1115),
	REGET_BALLCAMERA_VERSION(1116),//重新获取万向节的版本
	CLEAR_ALL_UPDATE_RED_POINT(1117),
	FW_SIZE(1118),//固件长度
	HAVE_NEW_UPGRADE(1119),//是否有新的固件需要升级
	REFLUSH_DRAW_LAYOUT(1120),//刷新画线模式控制浮层
	GHOST_NOT_STABLE(1121),//飞机不稳定，不能切模式
	OTHER(1122),
	;
	private int index;
	
	/**
	 * Set once per constant when the enum class loads.
	 */
	EventType(int index) {
		this.index = index;
	}

	/**
	 * @return the index
	 */
	public int getIndex() {
		return index;
	}

	/**
	 * @param index the index to set
	 */
	public void setIndex(int index) {
		// This changes the number on the shared constant for the whole process, so every later
		// getIndex call on this type returns the new value.
		this.index = index;
	}


}
