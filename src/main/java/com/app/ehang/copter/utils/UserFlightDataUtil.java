/*
 * Records live flight telemetry in a local database as sample rows grouped under one flight-group
 * row, then uploads each group to a server and tracks its upload status. cacheFlightData turns
 * each sample into a "~"-separated record. It reuses the newest status-0 group whose flightTime is
 * under an hour old, or inserts a new one, then appends the record and refreshes the group's
 * totals. commitLocalFlightData and commitUserFlightData later join a group's records with "|" and
 * post them on a background thread, setting isUpload to 1, 2 or 3 by outcome. A separate path
 * serializes whole UserFlightData objects to timestamped .dat files on external storage.
 */
package com.app.ehang.copter.utils;

import android.os.Environment;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.CopterData;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.bean.UserFlightData;
import com.app.ehang.copter.bean.UserFlightDataDB;
import com.app.ehang.copter.bean.UserFlightDataDBGroup;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.net.UserClass;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class UserFlightDataUtil {

    /**
     * Eagerly created singleton with a private constructor, so the group, userId and timeZone
     * fields below are shared by all callers of getInstance.
     */
    private static UserFlightDataUtil ourInstance = new UserFlightDataUtil();

    public static UserFlightDataUtil getInstance() {
        return ourInstance;
    }

    private UserFlightDataUtil() {

    }

    /**
     * The trailing slash lets callers append a bare file name directly, as putCopterData,
     * removeCopterData and getUserFlightData do.
     */
    private static final String USER_COPTER_DATA_PATH = new File(Environment.getExternalStorageDirectory(), "Sky Companion").getAbsolutePath()+"/UserFlightData/";
    private static final String DATA_SPLIT = "|";
    private static final String ARGS_SPLIT = "~";
    private static final String SUFFIX = ".dat";

    /**
     * Static builders are reused across calls; argsBuilder is reset at the start of
     * cacheFlightData, so its contents only last until the next call.
     */
    static StringBuilder argsBuilder = new StringBuilder();
    static StringBuilder dataBuilder = new StringBuilder();

    /**
     * Group that samples are currently appended to; null or an id of -1 (set by clean) makes the
     * next cacheFlightData look a group up or create one again.
     */
    UserFlightDataDBGroup group = null;
    /**
     * userId and timeZone are filled lazily on first stored sample and then kept for the life of
     * the singleton.
     */
    String userId = null;
    String timeZone = null;

    // 详细飞行记录
    UserFlightData userData = null;

    /**
     * Groups whose upload is in progress, guarded by synchronizing on the list itself; membership
     * is checked with contains, so duplicate detection follows the group's equals.
     */
    List<UserFlightDataDBGroup> uploadingList = new ArrayList<>();

    CopterUtil copterUtil = CopterUtil.newInstance();

    /**
     * The record is a literal "1" followed by 12 values joined with "~", in the order lng, lat,
     * alt, roll, pitch, yaw, mode, speed, satellites, battery, distance, flySecond; mode, speed,
     * satellites and battery are cast to int first. The string is always returned, but it is
     * stored only when a group with a positive id exists and the copter is connected.
     */
    public String cacheFlightData(UserClass.TUDPDataEh data ,CopterData copterData){
        argsBuilder.setLength(0);
        String strData = argsBuilder.append("1").append(ARGS_SPLIT)
                .append(data.Longitude+"").append(ARGS_SPLIT)
                .append(data.Latitude+"").append(ARGS_SPLIT)
                .append(data.Altitude+"").append(ARGS_SPLIT)
                .append(data.Roll+"").append(ARGS_SPLIT)
                .append(data.Pitch+"").append(ARGS_SPLIT)
                .append(data.Yaw+"").append(ARGS_SPLIT)
                .append((int) data.Mode+"").append(ARGS_SPLIT)
                .append((int) data.Speed+"").append(ARGS_SPLIT)
                .append((int) data.Satellite+"").append(ARGS_SPLIT)
                .append((int) data.Battery+"").append(ARGS_SPLIT)
                .append(data.Distance+"").append(ARGS_SPLIT)
                .append(data.FlySecond+"").toString();

        try {
            // If no usable group is held, resume the newest status-0 group started within the last
            // hour, so samples after a reconnect continue the same flight.
            if(group == null || group.getId() < 0){
                LogUtils.d("db= 获取一小时内没有上传的飞行数据组");
                group = getUserFlightDataDBGroupWithinAnHour(0);
            }
            // Otherwise start a new status-0 group stamped now; saveBindingId writes the generated
            // id back into group, which the positive-id check below relies on.
            if(group == null || group.getId() < 0){
                LogUtils.d("db= 如果数据库没有,就新建立一个飞行数据组");
                group = new UserFlightDataDBGroup();
                group
                        .setIsUpload(0)
                        .setFlightTime(new Date());
                addUserFlightDataDBGroup(group);
            }

            if(group != null && group.getId() > 0 && GhostBaseActivity.copterClient.isCopterConnected()){

                UserFlightDataDB userFlightDataDB = new UserFlightDataDB();
                userFlightDataDB
                        .setAddTime(new Date())
                        .setGroupId(group.getId())
                        .setRecord(strData);

                if(userId == null){
                    UserBean userBean = UserBean.getUser();
                    if(userBean != null){
                        userId = userBean.getSimpleId();
                    }
                }
                if(timeZone == null){
                    // Raw offset in seconds from UTC, ignoring daylight saving; for example, UTC+8
                    // gives "28800".
                    timeZone = (TimeZone.getDefault().getRawOffset()/1000)+"";
                }
                // Distance is rounded half-up to a whole number, so 12.5 becomes 13 and 12.49
                // becomes 12.
                BigDecimal bigDecimal = new BigDecimal(copterData.getFly_distance());
                group
                        .setCategory(GhostBaseActivity.CURRENT_VERSION+"")
                        .setDistance(bigDecimal.setScale(0,BigDecimal.ROUND_HALF_UP).intValue())
                        .setHeight(copterData.getFly_height())
                        .setTime(copterData.getFly_time())
                        .setLat(CopterClient.CopterLat+"")
                        .setLng(CopterClient.CopterLng+"")
                        .setUserId(userId)
                        .setTimeZone(timeZone);

                // The group row is updated before the sample is inserted, so the totals are
                // already saved even if the insert below throws.
                if(group != null && group.getId() > 0) {
                    copterUtil.getDbUtils().update(group);
                }
                addUserFlightDataDB(userFlightDataDB);
                LogUtils.d("db= 插入一条飞行数据 "+userFlightDataDB);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return strData;
    }

    /**
     * Uses the newest status-0 group from the last hour; returns "" when there is none or the
     * query fails.
     */
    public String formatUserFlightData(){
        String result = "";
        try {
            UserFlightDataDBGroup group = getUserFlightDataDBGroupWithinAnHour(0);
            result = formatUserFlightData(group);
        } catch (DbException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Records are joined in the order getUserFlightData returns them (ascending addTime) with "|"
     * between them, so records A, B, C give "A|B|C". A null group, an id of 0 or less, no records,
     * or a database error give "".
     */
    public String formatUserFlightData(UserFlightDataDBGroup group){
        String result = "";
        try {
            List<UserFlightDataDB> list = getUserFlightData(group);
            if(list != null && list.size() > 0){
                // A local builder is used rather than the static dataBuilder field, so this method
                // leaves the shared buffer untouched.
                StringBuilder dataBuilder = new StringBuilder();
                boolean isFirst = true;
                for (UserFlightDataDB bean : list) {
                    if(isFirst){
                        dataBuilder.append(bean.getRecord());
                        isFirst = false;
                    } else{
                        dataBuilder.append(DATA_SPLIT);
                        dataBuilder.append(bean.getRecord());
                    }
                }
                result = dataBuilder.toString();
            }

        } catch (DbException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Clearing the held group's id to -1 makes the next cacheFlightData look up or create a group
     * instead of appending to this one.
     */
    public void clean(){
        argsBuilder.setLength(0);
        dataBuilder.setLength(0);
        if(group != null){
            group.setId(-1);
        }
    }


    private void createDir(){
        File path = new File(USER_COPTER_DATA_PATH);
        if(!path.exists()){
            path.mkdirs();
        }
    }

    /**
     * The file name is the current time to the second plus ".dat"; two calls within the same
     * second open the same name, and the later write replaces the earlier file.
     */
    public void putCopterData(UserFlightData data) throws IOException {
        createDir();

        String fileName = DateUtil.toString(new Date(),"yyyy-MM-dd-HH-mm-ss");
        File file = new File(USER_COPTER_DATA_PATH+fileName+SUFFIX);

        // fos is closed in finally even when creating the ObjectOutputStream or writing throws.
        FileOutputStream fos = new FileOutputStream(file);
        try {
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(data);
            oos.close();
        } finally {
            fos.close();
        }
    }

    /**
     * Returns null when the directory is missing; otherwise returns a fixed-size list backed by
     * the array.
     */
    public List<File> getAllCopterData(){
        File dir = new File(USER_COPTER_DATA_PATH);
        if(dir.exists()){
           return Arrays.asList(dir.listFiles());
        }
        return null;
    }

    /**
     * fileName is relative to the data directory, like the names putCopterData creates; a missing
     * file is ignored.
     */
    public void removeCopterData(String fileName){
        File file = new File(USER_COPTER_DATA_PATH+fileName);
        if(file.exists()){
            file.delete();
        }
    }

    /**
     * Returns null when the file is missing or holds another type; I/O and class-loading errors
     * propagate to the caller.
     */
    public UserFlightData getUserFlightData(String fileName) throws Exception{
        File file = new File(USER_COPTER_DATA_PATH+fileName);
        UserFlightData copterData = null;
        if(file != null && file.exists()){
            FileInputStream fis = new FileInputStream(file);
            try {
                ObjectInputStream ois = new ObjectInputStream(fis);
                Object obj = ois.readObject();
                if(obj instanceof UserFlightData){
                    copterData = (UserFlightData)obj;
                }
                ois.close();
            } finally {
                fis.close();
            }
        }
        return copterData;
    }


    /**
     * Runs on a new thread. A group with time under 30 or height under 1 is set to status 3 and
     * not sent (time 29 with height 5 gives status 3). A group already in uploadingList is
     * skipped. Otherwise the post sets status 1 when the reply equals EhHttpUtils.PARAMS_1, or 2
     * on failure.
     */
    public void commitUserFlightData(final UserFlightDataDBGroup flightDataDBGroup){

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(flightDataDBGroup != null) {

                        // 合法性判断
                        int time = flightDataDBGroup.getTime();
                        int height = flightDataDBGroup.getHeight();
                        boolean isLegal = (time >= 30 && height >= 1);
                        if(!isLegal){
                            LogUtils.d("飞行高度不足一米,或者飞行时间不足30秒 time="+time+" height="+height);
                            updateUserFlightDataDBGroupStatus(flightDataDBGroup,3);
                            return;
                        }

                        // 排除重复上传
                        synchronized (uploadingList) {
                            if(uploadingList.contains(flightDataDBGroup)){
                                LogUtils.d("正在上传该数据...");
                                return;
                            } else{
                                uploadingList.add(flightDataDBGroup);
                            }
                        }

                        // 加密
                        String authCode = AuthCodeUtil.authCode(flightDataDBGroup.getDistance()+"",
                                time+"",
                                height+"");
                        RequestParams requestParams = new RequestParams();
                        requestParams.addBodyParameter(ResourceManager.getString(R.string.params_keys), authCode);
                        requestParams.addBodyParameter("id", flightDataDBGroup.getUserId());
                        requestParams.addBodyParameter("lng", flightDataDBGroup.getLng());
                        requestParams.addBodyParameter("lat", flightDataDBGroup.getLat());
                        requestParams.addBodyParameter("category", flightDataDBGroup.getCategory());
                        requestParams.addBodyParameter("record", formatUserFlightData(flightDataDBGroup));
                        requestParams.addBodyParameter("time", DateUtil.toString(flightDataDBGroup.getFlightTime(),"yyyy-MM-dd HH:mm:ss"));
                        requestParams.addBodyParameter("timezone", flightDataDBGroup.getTimeZone());



                        EhHttpUtils.post(PropertiesUtils.SET_FLIGHT_TOTAL_URL.value(), requestParams, new HttpCallback() {
                            @Override
                            public void onSuccess(String result) {
                                // Any other reply leaves the status unchanged, so a status-0 or
                                // status-2 group stays eligible for later commits.
                                if (StringUtil.equals(EhHttpUtils.PARAMS_1, result)) {
                                    LogUtils.d("上传成功,修改 flightDataDBGroup 为已上传");
                                    updateUserFlightDataDBGroupStatus(flightDataDBGroup,1);
                                }
                                // clean also resets the held current group's id, so after every
                                // finished upload the next sample starts with a fresh group
                                // lookup.
                                clean();
                                synchronized (uploadingList) {
                                    uploadingList.remove(flightDataDBGroup);
                                }
                            }

                            @Override
                            public void onFailure(HttpException exception, String errorMsg) {
                                LogUtils.d("上传失败....");
                                LogUtils.d("已锁定,把状态改为等待上传");
                                // Status 2 lets commitLocalFlightData retry this group even while
                                // it is less than an hour old.
                                updateUserFlightDataDBGroupStatus(flightDataDBGroup,2);
                                clean();
                                synchronized (uploadingList) {
                                    uploadingList.remove(flightDataDBGroup);
                                }
                            }
                        });


                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * The status is set on the object before the database update, so on a DbException the
     * in-memory value and the row differ.
     */
    private void updateUserFlightDataDBGroupStatus(UserFlightDataDBGroup flightDataDBGroup,int status){
        try {
            flightDataDBGroup.setIsUpload(status);
            copterUtil.getDbUtils().update(flightDataDBGroup);
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    /**
     * Two passes run. The first commits every status-0 or status-2 group whose flightTime is at
     * least an hour old; the second commits status-2 groups newer than that. Status-0 groups under
     * an hour old are skipped because cacheFlightData may still be appending to them. Each commit
     * starts its own thread.
     */
    public void commitLocalFlightData() throws DbException {

        // 提交大于一小时,并且状态为未上传的
        List<UserFlightDataDBGroup> list = getUserFlightDataDBGroupMoreThanOneHour();
        LogUtils.d("获取大于一个小时,并且状态为未上传的数据="+list);
        if(list != null && list.size() > 0){
            for (UserFlightDataDBGroup g : list) {
                commitUserFlightData(g);
            }
        }

        // 提交小于一小时,并且状态为等待上传的
        list = getUserFlightDataDBGroupsWithinAnHour(2);
        LogUtils.d("获取小于一个小时,并且状态为等待上传的数据="+list);
        if(list != null && list.size() > 0){
            for (UserFlightDataDBGroup g : list) {
                commitUserFlightData(g);
            }
        }
    }


    /**
     * The query sorts by flightTime descending, so this returns the newest matching group, or
     * null.
     */
    public UserFlightDataDBGroup getUserFlightDataDBGroupWithinAnHour(int isUpload) throws DbException {
        List<UserFlightDataDBGroup> list = getUserFlightDataDBGroupsWithinAnHour(isUpload);
        return (list !=null && list.size() > 0) ? list.get(0) : null;
    }

    /**
     * Keeps groups whose flightTime is strictly after one hour ago, in query order. A group 59
     * minutes old is kept, while one exactly 60 minutes old belongs to
     * getUserFlightDataDBGroupMoreThanOneHour instead.
     */
    public List<UserFlightDataDBGroup> getUserFlightDataDBGroupsWithinAnHour(int isUpload) throws DbException {
        List<UserFlightDataDBGroup> list = getUserFlightDataDBGroupNeedUpload(isUpload);
        Date currentTime = DateUtil.getAHourBefore(DateUtil.getCurDate());
        List<UserFlightDataDBGroup> rtl_list = new ArrayList<>();
        if(list != null && list.size() > 0){
            for (UserFlightDataDBGroup g : list) {
                if(currentTime.getTime() < g.getFlightTime().getTime()){
                    rtl_list.add(g);
                }
            }
        }
        return rtl_list;
    }

    public List<UserFlightDataDBGroup> getUserFlightDataDBGroupMoreThanOneHour() throws DbException {
        List<UserFlightDataDBGroup> list = getUserFlightDataDBGroupNeedUpload();
        Date currentTime = DateUtil.getAHourBefore(DateUtil.getCurDate());
        List<UserFlightDataDBGroup> rtl_list = new ArrayList<>();
        if(list != null && list.size() > 0){
            for (UserFlightDataDBGroup g : list) {
                // Uses the complement of the within-an-hour test, so each status-0 or status-2
                // group falls into exactly one of the two lists.
                if(currentTime.getTime() >= g.getFlightTime().getTime()){
                    rtl_list.add(g);
                }
            }
        }
        return rtl_list;
    }

    private List<UserFlightDataDBGroup> getUserFlightDataDBGroupNeedUpload() throws DbException {
        Selector selector = Selector.from(UserFlightDataDBGroup.class);
        // The ORDER BY clause is embedded in the where expression, which returns rows newest
        // flightTime first.
        WhereBuilder builder = WhereBuilder.b().expr("isUpload = 0 OR isUpload = 2 ORDER BY flightTime desc");
        selector.where(builder);
        return copterUtil.getDbUtils().findAll(selector);
    }

    private List<UserFlightDataDBGroup> getUserFlightDataDBGroupNeedUpload(int isUpload) throws DbException {
        Selector selector = Selector.from(UserFlightDataDBGroup.class);
        // isUpload is concatenated into the SQL expression; the results are sorted newest first,
        // as in the overload above.
        WhereBuilder builder = WhereBuilder.b().expr("isUpload = "+isUpload+" ORDER BY flightTime desc");
        selector.where(builder);
        return copterUtil.getDbUtils().findAll(selector);
    }

    /**
     * Returns every group regardless of status, with no ordering applied.
     */
    public List<UserFlightDataDBGroup> getUserFlightDataDB() throws DbException {
        Selector selector = Selector.from(UserFlightDataDBGroup.class);
        return copterUtil.getDbUtils().findAll(selector);
    }

    /**
     * saveBindingId stores the generated id into the object, and that id is returned; a null group
     * returns 0 without touching the database.
     */
    public int addUserFlightDataDBGroup(UserFlightDataDBGroup group) throws DbException {
        if(group == null){
            return 0;
        }
        copterUtil.getDbUtils().saveBindingId(group);
        return group.getId();
    }

    public int addUserFlightDataDB(UserFlightDataDB userFlightDataDB) throws DbException {
        if(userFlightDataDB == null){
            return 0;
        }
        copterUtil.getDbUtils().saveBindingId(userFlightDataDB);
        return userFlightDataDB.getId();
    }

    /**
     * A true flag on orderBy sorts newest flightTime first.
     */
    public List<UserFlightDataDBGroup> getUserFlightDataDBGroupsByStatus(int status) throws DbException {
        Selector selector = Selector.from(UserFlightDataDBGroup.class);
        selector
                .where("isUpload", "=", status)
                .orderBy("flightTime",true);
        return copterUtil.getDbUtils().findAll(selector);
    }

    public List<UserFlightDataDBGroup> getLocalUserFlightDataDBGroups() throws DbException {
        Selector selector = Selector.from(UserFlightDataDBGroup.class);
        selector
                .where("isUpload", "=", 0)
                .or("isUpload", "=", 2)
                .orderBy("flightTime", true);
        return copterUtil.getDbUtils().findAll(selector);
    }


    /**
     * Returns null, not an empty list, for a null group or an id of 0 or less; rows come back in
     * ascending addTime.
     */
    public List<UserFlightDataDB> getUserFlightData(UserFlightDataDBGroup group) throws DbException {
        List<UserFlightDataDB> list = null;
        if(group != null && group.getId() > 0){
            Selector selector = Selector.from(UserFlightDataDB.class);
            selector
                    .where("groupId", "=", group.getId())
                    .orderBy("addTime", false);
            list = copterUtil.getDbUtils().findAll(selector);
        }
        return list;
    }

    /**
     * 获取最新的一条飞行数据
     */
    public UserFlightDataDB getLastIndexUserFlightData(UserFlightDataDBGroup group) throws DbException {
        // Sorting addTime descending with limit 1 yields the newest record; the result is null
        // when the group has none.
        UserFlightDataDB db = null;
        if(group != null && group.getId() > 0){
            Selector selector = Selector.from(UserFlightDataDB.class);
            selector
                    .where("groupId", "=", group.getId())
                    .orderBy("addTime", true)
                    .limit(1);
            db = copterUtil.getDbUtils().findFirst(selector);
        }
        return db;
    }

    /**
     * Elapsed whole seconds from the group's flightTime to its newest record's addTime, clamped at
     * 0; a last record 95.7 s after the start gives 95. Returns 0 when there is no current group,
     * no record, or a query fails.
     */
    public long getUserFlightTime(){
        long time = 0;
        try {
            // 获取一小时内没有上传的飞行数据组
            UserFlightDataDBGroup group = getUserFlightDataDBGroupWithinAnHour(0);
            if(group != null){
                // 最新的
                UserFlightDataDB flightDataDB = getLastIndexUserFlightData(group);
                LogUtils.d("group="+group.toString());
                LogUtils.d("flightDataDB="+flightDataDB);
                if(flightDataDB != null){
                    Date lastTime = flightDataDB.getAddTime();
                    Date takeOffTime = group.getFlightTime();
                    time = (lastTime.getTime() - takeOffTime.getTime()) / 1000;
                    time = time < 0 ? 0 : time;
                    LogUtils.d("已经飞行的时间="+time);
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
        return time;
    }

}
