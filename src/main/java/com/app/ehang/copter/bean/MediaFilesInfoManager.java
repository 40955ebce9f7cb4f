/*
 * Keeps a list of camera file records, loaded from and saved to preferences as one JSON array
 * under the key held in TAG. reflushList loads the stored list into the instance; addFileInfo
 * inserts or updates by file name and saves the whole list back; getFileInfo and getDur look
 * records up by name. Call reflushList before lookups so the in-memory list matches what was
 * saved.
 */
package com.app.ehang.copter.bean;

import com.app.ehang.copter.utils.CameraUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MediaFilesInfoManager {

    public List<CameraUtil.FileInfo> fileInfoList = new ArrayList<>();

    /**
     * Falls back to an empty list when nothing is stored or parsing fails, so the lookups below
     * can iterate without null checks.
     */
    public void reflushList() {
        fileInfoList = getList();
        if (fileInfoList == null) {
            fileInfoList = new ArrayList<>();
        }
    }

    public static String TAG = "fileinfoMap";

    /**
     * Returns null when the preference is empty or the JSON cannot be read; every Throwable is
     * caught and printed.
     */
    public static List<CameraUtil.FileInfo> getList() {
        List<CameraUtil.FileInfo> tempList = null;

        try {
            Gson gson = GsonUtil.getGson();
            tempList = gson.fromJson(PreferenceUtil.getString(TAG), new TypeToken<List<CameraUtil.FileInfo>>() {
            }.getType());
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return tempList;
    }

    public static void setList(List<CameraUtil.FileInfo> list) {
        // A null list is ignored and leaves the stored JSON unchanged.
        if (list != null) {
            Gson gson = new Gson();
            PreferenceUtil.putString(TAG, gson.toJson(list));
        }
    }

    public void addFileInfo(CameraUtil.FileInfo fileInfo) {
        if (fileInfoList == null) {
            fileInfoList = new ArrayList<>();
        }

        boolean isExist = false;
        // Matching is by file name only; an existing record keeps its position and has its
        // duration, date and camera version updated in place.
        for (int count = 0; count != fileInfoList.size(); count++) {
            if (fileInfoList.get(count).getFileName().equals(fileInfo.getFileName())) {
                fileInfoList.get(count).setDur(fileInfo.getDur());
                fileInfoList.get(count).setDate(fileInfo.getDate());
                fileInfoList.get(count).setCameraVersion(fileInfo.getCameraVersion());
                isExist = true;
                break;
            }
        }

        if (!isExist) {
            fileInfoList.add(fileInfo);
        }

        // Rewrites the full list on every add, whether the record was new or updated.
        MediaFilesInfoManager.setList(fileInfoList);
    }

    public CameraUtil.FileInfo getFileInfo(String path) {
        CameraUtil.FileInfo fileInfo = null;

        for (int count = 0; count != fileInfoList.size(); count++) {
            // Compares only the part after the last slash; with no slash lastIndexOf gives -1, so
            // the whole path is used.
            if (path.substring(path.lastIndexOf("/") + 1).equals(fileInfoList.get(count).getFileName())) {
                fileInfo = fileInfoList.get(count);
                break;
            }
        }

        // A missing or out-of-range date is replaced by a fresh record carrying only
        // CameraUtil.getEailerDate(), leaving the stored record unchanged; null is returned when
        // no name matches.
        if (fileInfo != null) {
            if (fileInfo.getDate() == null) {
                fileInfo = new CameraUtil.FileInfo();
                fileInfo.setDate(CameraUtil.getEailerDate());
            } else {
                Calendar c = Calendar.getInstance();
                c.setTime(fileInfo.getDate());
                if (c.get(Calendar.YEAR) < 2016 || c.get(Calendar.YEAR) > 2100) {
                    fileInfo = new CameraUtil.FileInfo();
                    fileInfo.setDate(CameraUtil.getEailerDate());
                } else if (c.get(Calendar.YEAR) == 2016 && c.get(Calendar.MONTH) + 1 <= 7 && c.get(Calendar.DAY_OF_MONTH) < 2) {
                    fileInfo = new CameraUtil.FileInfo();
                    fileInfo.setDate(CameraUtil.getEailerDate());
                }
            }
        }

        return fileInfo;
    }

    public String getDur(String fileName) {
        // Yields the text "null" only when the list is null, an empty string when no name matches,
        // and the last matching duration if names repeat, since the loop does not stop early.
        String dur = "null";

        if (fileInfoList != null) {
            dur = "";
            for (int count = 0; count != fileInfoList.size(); count++) {
                if (fileInfoList.get(count).getFileName().equals(fileName)) {
                    dur = fileInfoList.get(count).getDur();
                }
            }
        }

        return dur;
    }
}
