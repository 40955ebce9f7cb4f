/*
 * Static helpers for the copter app: a toast countdown that closes an activity, foreground and
 * network checks, region lookup by polling an IP service or by scraping a downloaded page,
 * fire-and-forget uploads of device, unlock and HDOP data through EhHttpUtils, and flat-earth
 * offset math for coordinates. The network helpers report through EhCallback or HttpCallback
 * asynchronously, so no return value carries a result. The firmware parameter flow has an order:
 * getNeedWriteToCopterParam caches the server's parameter JSON in preferences, and
 * uploadUnlockStatus and uploadHdopCollectedData later read that same preference key.
 */
package com.app.ehang.copter.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.VersionUpdateActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.LatLng;
import com.app.ehang.copter.bean.NeedWriteToCopterParams;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.utils.file.HardwareUtil;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.elralio.gcs_amap.comms.CopterClient;
import com.google.gson.Gson;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtils {

	private static final double EARTH_RADIUS = 6371000;
	private static final double GLOBE_RADIUS = 6371000;
	private static final double GLOBE_CIRCUMFERENCE = 2 * Math.PI * GLOBE_RADIUS;
	/**
	 * Degrees of latitude per meter: 360 divided by the circumference of a 6,371,000 m sphere
	 * (about 40,030,174 m), about 8.993e-6, so 100 m of northward travel is about 0.0008993
	 * degrees.
	 */
	private static final double METERS_TO_LAT_SPAN = 360/ GLOBE_CIRCUMFERENCE;
	private static final double DEG_TO_RAD = Math.PI / 180.0;

	/**
	 * Shows a closing notice, then a countdown toast every 1.5 s, then finishes the activity. With
	 * second = 3 the counter starts at 4 and the ticks show the notice, "3", "2" and "1"; the
	 * fifth tick, 6 s after the start, finishes the activity and cancels the task.
	 */
	public static void autoCloseActivity(final int second, final Activity act){
		TimerTask timeTask = new TimerTask() {
			// Starts one above second so the first tick can be told apart as the notice tick
			// rather than a number.
			private int count = second+1;
			@Override
			public void run() {
				// The counter is read and decremented only inside the posted Runnable, so all its
				// changes happen on the UI thread.
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(count == second+1){
							ToastUtil.showShortToast(act.getApplicationContext(),act.getString(R.string.willCloseActivity));
						}else if(count > 0){
							ToastUtil.showShortToast(act.getApplicationContext(),count+"");
						}
						// Post-decrement: the test sees the value before it drops, so finishing
						// happens on the tick that found count at 0, where neither toast branch
						// fires; cancel() is the enclosing TimerTask's, stopping further ticks.
						if(count-- == 0){
							act.finish();
							cancel();
						}
					}
				});
			}
		};
		new Timer().schedule(timeTask, 0,1500);
	}
	
	/**
	 * True only if some running process whose name equals the package name exactly has
	 * IMPORTANCE_FOREGROUND; a process named with a suffix such as ":service" does not match, and
	 * a null process list yields false.
	 */
	public static boolean isAppForeground(){
		boolean isForeground = false;;
		ActivityManager activityManager = (ActivityManager)ResourceManager.getContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = ResourceManager.getContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return isForeground;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                	isForeground = true;
                }
            }
        }
        return isForeground;
	}
	
	/**
	 * Polls every 10 s starting immediately; a tick is skipped while isNetworkConnected is false,
	 * and a failed lookup is ignored, so the next tick simply tries again.
	 */
	public static void getAreaMsg(final Context context,final EhCallback callback){
		TimerTask timeTask = new TimerTask() {
			@Override
			public void run() {
				if(isNetworkConnected(context)){
					getCountry(new EhCallback() {
						@Override
						public void onSuccess(Object obj) {
							cancel();
							if(callback != null)
								callback.onSuccess(obj);
						}
						@Override
						public void onFailure() {
						}
					});
				}
			}
		};
		new Timer().schedule(timeTask, 0,10000);
	}

	/**
	 * Asks the server whether the forbidden-area check applies to the current user and relays its
	 * answer string unchanged. With no user the callback gets onFailure with both arguments null,
	 * so implementations must accept nulls.
	 */
	public static void checkIfNeedForbiddenAreaJudge(final HttpCallback callback){
		if (UserBean.getUser() == null){
			callback.onFailure(null,null);
			return;
    }
    // This one simple id is answered locally with "1" and no request is made.
    if (UserBean.getUser().getSimpleId().equals("82260400")){
      callback.onSuccess("1");
      return;
    }

		EhHttpUtils.post(PropertiesUtils.FORBIDEN_AREA_JUDGE.value(), new HttpCallback() {
			@Override
			public void onSuccess(String result) {
				callback.onSuccess(result);
			}

			@Override
			public void onFailure(HttpException exception, String msg) {
				callback.onFailure(exception,msg);
			}
		},UserBean.getUser().getSimpleId());
	}

	/**
	 * Downloads serUrl to ipMsg.txt in the app temp directory, then extracts the text between the
	 * markers; for the page "x<b>Area</b>y" with beginStr "<b>" and endStr "</b>" the result is
	 * "Area".
	 */
	public static void getIPMsgFromThirdPartySer(String serUrl, final String beginStr,
	                                             final String endStr, final String encode, final EhCallback callback){

		HttpUtils http = new HttpUtils(serUrl);
		http.download(serUrl, StaticValues.sElralioTempDirPath+"ipMsg.txt", new RequestCallBack<File>() {
			@Override
			public void onSuccess(ResponseInfo<File> arg0) {
				File file = new File(StaticValues.sElralioTempDirPath+"ipMsg.txt");
				String res="";
				try {
					InputStream inputStream = new FileInputStream(file);
					if(inputStream != null){
						InputStreamReader inputStreamReader = new InputStreamReader(inputStream,encode);
						BufferedReader reader = new BufferedReader(inputStreamReader);
						String line = "";
						// Lines are joined with no separator, so a marker split across a line
						// break still matches, but newlines are lost from the result.
						while ((line = reader.readLine()) != null) {
							res += line;
						}
						inputStream.close();
					}

				} catch (FileNotFoundException e) {
					LogUtils.d("文本不存在");
				} catch (IOException e) {
					LogUtils.d("读取异常 " + e.getMessage());
				}
				// Only the first beginStr counts; if reading failed, res is empty or partial and
				// usually falls into the failure branch.
				if(res.contains(beginStr)){
					res = res.substring(res.indexOf(beginStr)+beginStr.length(), res.length());
					// A null, empty or absent endStr keeps everything after beginStr to the end of
					// the text.
					if(endStr != null && endStr.length() > 0 && res.contains(endStr)){
						res = res.substring(0, res.indexOf(endStr));
					}
					// Markers that enclose nothing yield an empty string, which is reported as a
					// failure rather than as an empty area.
					if(res.equals("")){
						LogUtils.d("无法截取出有效信息，获取area地域信息失败");
						callback.onFailure();
					}else{
						LogUtils.d("area : "+res);
						callback.onSuccess(res);
					}
				}else{
					LogUtils.d("文本不完整，获取area地域信息失败");
					callback.onFailure();
				}
			}

			@Override
			public void onFailure(HttpException arg0, String arg1) {
				LogUtils.d(arg0.getMessage()+" 获取ip地域信息失败");
				callback.onFailure();
			}
			@Override
			public void onLoading(long total, long current,
			                      boolean isUploading) {
				super.onLoading(total, current, isUploading);
				LogUtils.d("正在获取ip地域信息......");
			}
		});
	}

	/**
	 * Requests the IP lookup URL and passes the JSON "country" field to the callback; malformed
	 * JSON or a missing "country" key goes to onFailure. Each callback use is null-guarded.
	 */
	public static Boolean getCountry(final EhCallback callback){
		String url = PropertiesUtils.IP_LOOKUP_URL.value();
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> stringResponseInfo) {
				try {
					JSONObject jsonObject = new JSONObject(stringResponseInfo.result);
					if(callback != null)
						callback.onSuccess(jsonObject.getString("country"));
				} catch (JSONException e) {
					e.printStackTrace();
					if(callback != null)
						callback.onFailure();
				}
			}
			@Override
			public void onFailure(HttpException e, String s) {
				if(callback != null)
					callback.onFailure();
			}
		});
		// Returned before the response arrives, so it says nothing about the lookup's outcome.
		return true;
	}
	
	/**
	 * Returns false when the connectivity service is absent, when there is no active network, or
	 * when that network reports not available; isAvailable is checked, not isConnected.
	 */
	public static Boolean isNetworkConnected(Context context) {
		Boolean netStatus = true;
		ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null)
			netStatus = false;
		else {
			NetworkInfo networkinfo = connectivity.getActiveNetworkInfo();
			if (networkinfo == null || !networkinfo.isAvailable())
				netStatus = false;
		}
		return netStatus;
	}

	/**
	 * Reads the stored area from the app's in-memory cache first, then from preferences, copying a
	 * preference hit into the cache so later calls skip preferences.
	 */
	public static boolean isCurrentNetworkChinese() {
		Object result = App.getInstance().getCache().get("area");
		if (result == null) {
			result = PreferenceUtil.getString("area");
			if (result != null) {
				App.getInstance().getCache().put("area", result);
			}
		}
		// A missing area counts as Chinese; otherwise only an exact match with the
		// Chinese-language country name returns true.
		if(result == null || result.equals("中国")){
			return true;
		}
		return false;
	}
	
	  /**
	   * Type 0 is throttled to one upload per 48 hours (48 * 1000 * 60 * 60 = 172,800,000 ms since
	   * the stored uploadMobileInfoTime), while any other type uploads every time. The request is
	   * built and sent on a new thread.
	   */
	  public static void uploadUserInfo(final int type,final String firmVersion) {
	    if (type != 0 || (System.currentTimeMillis() - PreferenceUtil.getLong("uploadMobileInfoTime") > (48 * 1000 * 60 * 60))) {
	      new Thread(new Runnable() {
          @Override
          public void run() {
            RequestParams params = new RequestParams();
            UserBean userBean = UserBean.getUser();
            // Type 0 requires a logged-in user; other types upload without one.
            if (userBean != null || type != 0) {
              if (userBean != null && userBean.getId() != null) {
                // user_id is sent only when the id contains a space, using the part before the
                // first space, so "42 abc" gives "42".
                if (userBean.getId().contains(" ")) {
                  params.addBodyParameter("user_id", userBean.getId().split(" ")[0]);
                }
              }
              // 机型、CPU
              params.addBodyParameter("model", Build.MODEL);
              String cpu = HardwareUtil.getCpuArch();
              params.addBodyParameter("cpu", cpu);
              // 手机号
              params.addBodyParameter("phone", "");
              // 运营商
              params.addBodyParameter("operator", "");
              // 手机应用版本
              params.addBodyParameter("app", VersionUpdateActivity.getVerName(ResourceManager.getContext()));
              // 飞控固件版本
              if (firmVersion != null) {
                params.addBodyParameter("firmware", firmVersion);
              }
              EhHttpUtils.post(PropertiesUtils.CLIENT_INFO_COLLECT.value(), params, new HttpCallback() {
                @Override
                public void onSuccess(String result) {
                  // The timestamp advances only for type 0 and only on a "1" reply, so a failed or
                  // rejected upload is retried on the next call.
                  if (type == 0 && result.equals("1")) {
                    PreferenceUtil.putLong("uploadMobileInfoTime",
                            System.currentTimeMillis());
                  }
                }

                @Override
                public void onFailure(HttpException exception, String msg) {
                }
              }, "", Build.VERSION.RELEASE, String.valueOf(type));
            }
          }
        }).start();

	    }

	  }
	  
	  /**
	   * Flat-earth offset: heading 0 moves north through the cosine term and 90 moves east through
	   * the sine term. For example, 100 m at heading 0 adds about 0.0008993 degrees of latitude
	   * and leaves longitude unchanged.
	   */
	  public static LatLng calcLatLngSomeMetersAway(double latitude,double longitude,
			  float heading,float meters){
		double headingRad = degToRad(heading);
		// The longitude scale uses the starting latitude, not the midpoint of the move.
		return new LatLng(latitude+meters*Math.cos(headingRad)*METERS_TO_LAT_SPAN, 
				longitude+meters*Math.sin(headingRad)*CalcMetersToLngSpan(latitude));
	  }
	  
	  /**
	   * Degrees of longitude per meter at a given latitude. At 60 degrees cos is 0.5, giving about
	   * 1.799e-5; near ±90 degrees the divisor approaches zero and the value grows without bound.
	   */
	  public static double CalcMetersToLngSpan(double lat){
		  return METERS_TO_LAT_SPAN/Math.cos(DEG_TO_RAD*lat);
	  }
	  public static double degToRad(float deg){
		  return deg * DEG_TO_RAD;
	  }
	  
	  /**
	     * 描     述：获取飞机图标
	     */
	    public static int getIconByCopterType(){
        // The home icon is the default while no copter client exists.
        int id = R.mipmap.icon_ghost_home;
        if(BaseActivity.copterClient != null){
          switch (BaseActivity.copterClient.getCopterType()) {
            case BAT2_0:
              id = R.mipmap.bat2_0;
              break;
            case BAT1_0:
            case SKYWAY2_0:
            case STG:
              id = R.mipmap.icon_ghost_home;
              break;
            default:
              id = R.mipmap.flyfragment_drone;
              break;
          }
        }
	        return id;
	    }

	/**
	 * 描     述：获取解限飞时需要向飞控写入的指令参数
	 */
	public static void getNeedWriteToCopterParam(int fwVersion){
		// Firmware below 12552 skips the request, leaving any earlier cached value in place.
		if(fwVersion >= 12552) {
			EhHttpUtils.post(PropertiesUtils.GET_NEED_WRITE_TO_GHOST_PARAM.value(), new HttpCallback() {
        @Override
        public void onSuccess(String result) {
          if (!result.equals("-6") && !result.equals("-1") && !result.equals("-2")) {
            // The endpoint's own URL string doubles as the preference key. Replies "-6", "-1" and
            // "-2" are not stored, so a previous value survives them.
            PreferenceUtil.putString(PropertiesUtils.GET_NEED_WRITE_TO_GHOST_PARAM.value(), result);
          }
        }

        @Override
        public void onFailure(HttpException exception, String msg) {
        }
      }, "param", String.valueOf(fwVersion));
		}
	}

	public static void uploadUnlockStatus(String userId,float firmwareVersion,int bestHdop) {
		// Equivalent to firmwareVersion >= 12552, the same threshold that
		// getNeedWriteToCopterParam uses.
		if(!(firmwareVersion < 12552)) {
			String param = PreferenceUtil.getString(PropertiesUtils.GET_NEED_WRITE_TO_GHOST_PARAM.value());
			// Nothing is sent until the parameter JSON has been cached.
			if (param != null) {
        NeedWriteToCopterParams paramBean = new Gson().fromJson(param, NeedWriteToCopterParams.class);
        RequestParams requestParams = new RequestParams();
        requestParams.addBodyParameter("info1", String.valueOf(paramBean.GPS_DETE_TIME));
        requestParams.addBodyParameter("info2", String.valueOf(paramBean.GPS_DRNG));
        requestParams.addBodyParameter("info3", String.valueOf(paramBean.GPS_URNG));
        requestParams.addBodyParameter("info4", String.valueOf(bestHdop));
        // The position comes from CopterClient's static fields, joined as "lat,lng"; both reply
        // paths are ignored.
        requestParams.addBodyParameter("latlng", CopterClient.CopterLat + "," + CopterClient.CopterLng);
        requestParams.addBodyParameter("id", userId);
        EhHttpUtils.post(PropertiesUtils.COLLECT_DRONE_UNLOCK_STATUS.value(), requestParams, new HttpCallback() {
          @Override
          public void onSuccess(String result) {
          }

          @Override
          public void onFailure(HttpException exception, String msg) {
          }
        }, "HDOP");
      }
		}
	}

	/**
	 * Appends the cached parameters to content and writes it to hdop_temp in the first
	 * app-specific external files directory, replacing the earlier contents. It then uploads that
	 * file.
	 */
	public static void uploadHdopCollectedData(String content) {
		try{
			String param = PreferenceUtil.getString(PropertiesUtils.GET_NEED_WRITE_TO_GHOST_PARAM.value());
			// With no cached JSON, or on any parse error, the catch leaves content unchanged; with
			// values 10, 5 and 5, content "x" becomes "x|10|5|5".
			NeedWriteToCopterParams bean = new Gson().fromJson(param, NeedWriteToCopterParams.class);
			content = new StringBuilder(content).append("|").append(bean.GPS_DETE_TIME).append("|")
					.append(bean.GPS_DRNG).append("|").append(bean.GPS_URNG).toString();
		}catch (Throwable t){
			t.printStackTrace();
		}

		File file = new File(ActivityCompat.getExternalFilesDirs(App.context,null)[0],"hdop_temp");

		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file)));
			writer.write(content);
			// Closed before posting so the file holds everything written; the second close in
			// finally then has no further effect.
			writer.close();
			RequestParams params = new RequestParams();
			params.addBodyParameter("record",file);
			// Used as the id when no user is logged in.
			String userId = "62260400";
			if(UserBean.getUser() != null) userId = UserBean.getUser().getSimpleId();
			EhHttpUtils.post(PropertiesUtils.HDOP_DATA_UPLOAD.value(), params, new HttpCallback() {
				@Override
				public void onSuccess(String result) {
					Log.d("abc", "onSuccess: ");
				}

				@Override
				public void onFailure(HttpException exception, String msg) {
					Log.d("abc", "onFailure: ");
				}
			},userId);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
