/*
 * Records a user id, a position and a time as one Java-serialized file per record in a folder on
 * external storage, then uploads and deletes those files later. putCopterData writes the current
 * record, naming the file after its time; getAllCopterData lists the folder, getCopterData reads
 * one file back by name, and removeCopterData deletes it. commitUserCopterData ties these together
 * on a background thread. It posts each readable record to a configured URL and removes that
 * record's file only when the server answers with the expected success value, so records whose
 * upload fails stay on disk for a later call.
 */
package com.app.ehang.copter.bean;

import android.os.Environment;

import com.app.ehang.copter.utils.DateUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 记录用户飞行数据
 */
public class NotFlyZoneUserData implements Serializable {
    private String userId;
    /**
     * Computed once when the class loads; it ends with a slash, so file names are appended to it
     * directly.
     */
    private final static String USER_COPTER_DATA_PATH = new File(Environment.getExternalStorageDirectory(),"ELRALIO Play").getAbsolutePath()+"/UserCopterData/";
    private final static String SUFFIX = ".dat";
    private LatLng latLng;
    private Date time;
    NotFlyZoneUserData userData = null;

    public NotFlyZoneUserData(String userId, LatLng latLng, Date time) {
        this.userId = userId;
        this.latLng = latLng;
        this.time = time;
    }

    public NotFlyZoneUserData() {
    }

    public String getUserId() {
        return userId;
    }

    public NotFlyZoneUserData setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    /**
     * Returns "lat,lng" built from the point's fields, or an empty string when no position was
     * set; this text is what the upload sends.
     */
    public String getLatLng() {
        String sss = "";
        if (latLng != null){
            sss = latLng.latitude+","+latLng.longitude;
        }
        return sss;
    }

    public NotFlyZoneUserData setLatLng(LatLng latLng) {
        this.latLng = latLng;
        return this;
    }

    /**
     * A null time is replaced by the current date on the first call, so later calls and
     * putCopterData use that same value. This upload format, with slashes and colons, differs from
     * the dash-only file-name format.
     */
    public String getTime() {
        if (time==null){
            time = new Date();
        }
        return DateUtil.toString(time,"yyyy/MM/dd HH:mm:ss");
    }

    public NotFlyZoneUserData setTime(Date time) {
        this.time = time;
        return this;
    }

    private void createDir(){
        File file = new File(USER_COPTER_DATA_PATH);
        if (!file.exists()){
            file.mkdirs();
        }
    }

    public void putCopterData() throws IOException {
        createDir();
        // One file per second of record time: two records whose times fall in the same second map
        // to the same name, and the later write replaces the earlier one.
        String filePath = DateUtil.toString(time,"yyyy-MM-dd-HH-mm-ss");
            File file = new File(USER_COPTER_DATA_PATH+filePath+SUFFIX);
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            try {
                ObjectOutputStream out = new ObjectOutputStream(fileOutputStream);
                out.writeObject(this);
                out.close();
            } finally {
                fileOutputStream.close();
            }
    }

    public static List<File> getAllCopterData(){
        File file = new File(USER_COPTER_DATA_PATH);
        if (!file.exists()){
            return null;
        }
        // Lists every entry in the folder, not only ".dat" files. Entries that are not records
        // either make getCopterData return null or throw, and commitUserCopterData skips them
        // either way.
        return Arrays.asList(file.listFiles());
    }

    public static void removeCopterData(String fileName){
        File file = new File(USER_COPTER_DATA_PATH+fileName);
        if (file.exists()){
            file.delete();
        }
    }

    /**
     * Returns null when the file is absent or holds some other object type. Stream and
     * deserialization errors are thrown to the caller.
     */
    public static NotFlyZoneUserData getCopterData(String fileName) throws Exception{
        File file = new File(USER_COPTER_DATA_PATH+fileName);
        if (file != null && file.exists()){
            FileInputStream fileInputStream = new FileInputStream(file);
            try {
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                Object readObject = objectInputStream.readObject();
                NotFlyZoneUserData userData = null;
                if (readObject instanceof NotFlyZoneUserData){
                    userData = (NotFlyZoneUserData) readObject;
                }
                objectInputStream.close();
                return userData;
            } finally {
                fileInputStream.close();
            }
        }else {
            return null;
        }
    }

    public static void commitUserCopterData(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<File> allCopterData = NotFlyZoneUserData.getAllCopterData();
                // Each file is handled on its own: a failure to read or post one record is caught
                // and printed, and the loop goes on with the next file.
                if (allCopterData!=null && allCopterData.size()>0){
                    for (final File file : allCopterData) {
                        try {
                            NotFlyZoneUserData copterData = NotFlyZoneUserData.getCopterData(file.getName());
                            if (copterData != null) {
                                EhHttpUtils.post(PropertiesUtils.NO_FLY_ZONE_RECORD_RUL.value(), new HttpCallback() {
                                    @Override
                                    public void onSuccess(String res) {
                                        // Deletion is the only acknowledgement. A failure, or any
                                        // other reply, leaves the file in place, so the next
                                        // commit sends it again.
                                        if (StringUtil.equals(EhHttpUtils.PARAMS_1, res)) {
                                            LogUtils.d("上传成功,删除数据......");
                                            removeCopterData(file.getName());
                                        }
                                    }

                                    @Override
                                    public void onFailure(HttpException error, String msg) {

                                    }
                                }, copterData.getUserId(), copterData.getLatLng(),copterData.getTime());
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                    }
                }
            }
        }).start();

    }

}
