/*
 * Enumerates command names, and each constant also carries the data of its latest use: channel
 * values, a string argument map, an integer value and a map point. Enum constants are single
 * shared instances, so whatever one caller stores on a constant is seen by every later reader
 * until overwritten, and the nested Channel constants are shared the same way. Callers fill a
 * constant through setChannel, setValue, setPoint or by assigning args, then read the data back
 * through the matching getter or getMultiPlanBean.
 */
package com.app.ehang.copter.event;

import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.bean.MultiPlanBean;
import com.app.ehang.copter.utils.StringUtil;
import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.EnumUtils;

public enum Command {
	lock,// 锁
	unlock,//解锁
	avatarloiter,//分身悬停
	loiter,//GPS悬停
	takeoff,//起飞
	avatarmodechange2,//分身进stabilize
	avatarmodechange5,//分身进loiter
	setchannel,
	rtl,//返航
	land,//降落
	follow,// 跟随
	flyto,// 自动飞行
	back,//航点任务返航
	skylock,//天空锁
	lowsatellitegps,//低卫星降级GPS
	lowsatellitefly,//低卫星不能续航
	lowbattery,//低电量返航
	lowheight,//低高度返航

	indoornopoint,//室内无点通知
	indoornopause,//室内没有暂停
	indoornogps,//室内没有GPS
	youcansetmap,//已结束围点画线，可自由切图
	please_cancel_hover,//请取消悬停
	indoornotakeoff,//未到地面站不可起飞提示
	stopVideo,
	startVideo,
	takePhoto,
	elralioNoPoint,//预留功能无点
	flightPlan,//显示飞行计划
	startWriting,//自动画线开始
	waypointBack,//航点任务续航返航
	removeAllWaypoint,//清除所有任务
	stopWaypointFly,//停止航点任务
	landPushing,//正在降落中
	landPushEnd,//降落完毕
	cancelWrite,
	cancelWriting,//取消画线
	youcansetexceptmap,//可以自由切图，但不会存
	modechange2,//地面进模式2
	newUnlock, //解锁——新手模式
	newTakeoff, //起飞——新手模式
	please_cancel_companion, //请解除副友机跟随
	teachTip1,
	teachTip2,
	teachTip3,
	teachTip4,
	teachTip5,
	teachTip6,
	teachTip7,
	teachTip8,
	teachTip9,
	teachTip10,
	teachTip11,
	teachTip12,
	teachTip13,
	teachTip14,
	teachTip15,
	teachTip16,
	teachTip17,
	teachTip18,
	teachTip19,
	teachTip20,
	teachTip21,
	teachTip22,
	teachTip23,
	teachTip24,
	please_follow,
	error,
	errorMessage,
	myerror,
	pleaseWaitRtl,//等地速地面站写返航点完毕3s后再返航
	avatarTip1,
	avatarTip2,
	avatarTip3,
	avatarTip4,
	avatarTip5,
	avatarTip6,
	avatarTip7,
	avatarTip8,
	avatarTip9,
	avatarTip10,
	avatarTip11,
	avatarTip12,
	avatarTip13,
	avatarTip14,
	avatarTip15,
	avatarTip16,
	avatarTip17,
	avatarTip18,
	avatarTip19,
	avatarTip20,
	avatarTip21,

	pleaseSearch,//分身搜索选项
	peaceAndTakeoff,//和平起飞
	peace11,//和平起飞状态11
	peace12,//和平起飞状态12
	peace13,//和平起飞状态13

	freeAvatar,// 串联模式自由分身
	youcanchoosemode,//分身到位提醒选择模式
	beginSelfie,//开始自拍
	stopSelfie,//停止自拍
	surroundspeed,//环绕速度命令

	pullOutNumber,//分身拔出数据线
	pause,//航点任务暂停
	confirmWrited,//是否确认写点完毕 切换模式

	wayPointTakeoff,// 航点任务起飞命令
	pauseElralioWaypoints,// 暂停航点任务
	continueElralioWaypoints,// 继续航点任务
	inVrMode,// 进入VR模式
	exitVrMode,// 退出VR模式
	LockGogglesControl,// 锁定眼镜控制权（音频）
	UnlockGogglesControl,// 解锁眼镜控制权
	wantVrMode,//询问是否进入VR模式
	elralioGs,// 确认到望天
	elralioQj,// 地面站确认去起降点命令
	elralioCz,// 地面站确认到固定航点命令
	elralioXz,// 地面站确认星轨命令
	elralioSp,// 地面站确认实拍命令
	stopSmart,// 智能飞行中断
	wantSmart,// 询问是否进入智能飞行
	smartStop,// 没有子命令的智能中断

	stopSmartehangCz,// 停止地面站固定航点
	stopSmartehangGs,// 地面站停止望天
	stopSmartehangQj,// 地面站停止去起降点
	stopSmartehangXz,// 地面站停止星轨
	stopSmartehangSp,// 停止地面站实拍

	elralioXzN,// 地面站N字形命令
	stopSmartehangXzN,// 地面站停止N字形飞行

	elralioSpL,// 地面站左拍命令
	stopSmartehangSpL,// 地面站停止左拍命令
	elralioSpR,// 地面站右拍命令
	stopSmartehangSpR,// 地面站停止右拍命令
	elralioLy,// 地面站确认开始环绕
	stopSmartehangLy,// 地面站停止环绕
	preElralioLy,// 地面站环绕中不响应其他命令
	elralioLyNextStep,// 地面站环绕进入自动部分


	exitZoomOut,// 地面站退出缩放命令


	wantToOrbit, // 询问是否要环绕模式
	startOrbit,  // 进入环绕模式
	quitOrbit, // 退出环绕模式
	elralioHr, // 地面站确认到悬停点命令
	orbitCenter, // 确认是否是环绕中点
	startOrbitCenter, // 环绕模式以点为中心


	wantInSetting,//是否进入相机设置



	xj2, // 飞机端命令效果
	xj1, // 飞机端命令效果

	sp4, // 飞机端命令效果
	zp1, // 飞机端命令效果
	zp2, // 飞机端命令效果
	zp3, // 飞机端命令效果
	sp1, // 飞机端命令效果
	sp2, // 飞机端命令效果
	sp3, // 飞机端命令效果
	skipGimbalModify, // 跳过万向节安装方式修改
	xj3, // 飞机端确认断开地面站

	wantToUnlock,//是否确认解锁
	wantToTakeoff,//是否确认起飞

	exitCameraSettingDiv,//退出相机dialog

	noFlyConfirm,//不在可飞区续航提示

	stillWantToFly,//是否确认不在可飞区飞行用户
	noflyCancel,//终止不在可飞区续航

	mapLayerComplete,//地图解析完成

    //多点飞行
    multiPlan,
	multiPlanToGo,
    elralioHidePlan,

	backToMain,
	clickehangCz,
	clickehangXz,
	clickehangSp,
	clickehangGs,
	clickehangHr,
	clickehangLy,
	startGs,
	startLy,
	startCz,
	startXz,
	startHr,


	startTrackLeft,
	startTrackRight,
	stopAction,
	frontLy,
	selfLy,


	cancelHoverToAdjust,
	stopOrbit,
	tfExit,
	clickCameraGrey,
	youcanstartvrmode,
	lowHeightNoWaypoints,
	badSixModify;

	/**
	 * Rebuilt by each setChannel call; it holds the shared Channel constants themselves, so their
	 * values change for every holder of the list.
	 */
	private List<Channel> channels = new ArrayList<>();
    /**
     * Read by getMultiPlanBean; setChannel and setValue use their own map parameter and do not
     * store it here.
     */
    public Map<String,String> args;
    public int value;

    public void setChannel(Map<String,String> args) {
        // A null map leaves the previous channel list as it was instead of clearing it.
        if (args==null)
            return;
        channels.clear();
        Iterator<String> iterator = args.keySet().iterator();
        while (iterator.hasNext()) {
            String next = iterator.next();
            // Keys must match a Channel name exactly, ch1 to ch8; EnumUtils returns null for any
            // other key, and that entry is skipped.
            Channel channel = EnumUtils.getEnum(Channel.class, next);
            if (channel!=null) {
				try {
					// Parsed as a float then truncated, so "1523.7" becomes 1523; a non-numeric
					// value falls back to 1500 in the catch.
					float value = Float.parseFloat(args.get(next));
					channel.setValue((int) value);
				}catch (NumberFormatException e){
					LogUtils.d("number error "+e.getMessage());
					channel.setValue(1500);
				}
			    // Map keys are unique, so each channel is added at most once per call, in the
			    // map's iteration order.
			    channels.add(channel);
			}
        }
    }
    public MultiPlanBean getMultiPlanBean(){
        LogUtils.d(""+args);
        BaseActivity.logger.writeLog(""+args);
        if (args==null){
            return null;
        }
        String is = args.get("index");
        String lat = args.get("lat");
        String lng = args.get("lng");
        // Any of the three keys missing or blank yields null; index must also be an integer
        // string, or Integer.valueOf throws.
        if (StringUtil.isBlank(is)
                ||StringUtil.isBlank(lat)
                ||StringUtil.isBlank(lng))
            return null;

        // The bean receives index first, then longitude, then latitude.
        return new MultiPlanBean(Integer.valueOf(is),lng,lat);
    }

    public void setValue(Map<String,String> args, String key) {
        if (args==null)
            return;
        // Example: {"h":"12"} with key "h" sets value to 12; "12.5" or "abc" sets it to 0; a
        // missing key keeps the old value.
        String s = args.get(key);
        if (s!=null) {
            try {
                int value = Integer.parseInt(s);
                this.value = value;
            }catch (Exception e){
                this.value = 0;
            }
        }
    }
    public int getValue() {
        return value;
    }

    private LatLng point;
    public List<Channel> getChannels() {
        return channels;
    }

    public LatLng getPoint() {
        return point;
    }

    /**
     * Returns this constant so the point can be set and the command passed on in one expression.
     */
    public Command setPoint(LatLng point) {
        this.point = point;
        return this;
    }

    /**
     * All eight channels start at 1500 and each holds one mutable value, shared by every Command
     * whose list contains it.
     */
    public enum Channel{
        ch1(1500),
        ch2(1500),
        ch3(1500),
        ch4(1500),
        ch5(1500),
        ch6(1500),
        ch7(1500),
        ch8(1500);

        Channel(int value) {
            this.value = value;
        }

        private int value;
        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

    }
}
