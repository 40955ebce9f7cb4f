/*
 * Records user actions and uploads them in batches through one eagerly created singleton. Actions
 * either go onto the UploadUserActionThread queue or are saved as UserActionDB rows in
 * CopterUtil's database. commitUserAction reads the rows whose isUpload is 0, joins their
 * formatted strings and posts them with the user id. Only a server reply of "1" deletes the rows
 * that were sent.
 */
package com.app.ehang.copter.utils;

import com.app.ehang.copter.bean.UserActionDB;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.thread.UploadUserActionThread;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.util.LogUtils;

import java.util.List;

public class UserActionUtil {
    private static UserActionUtil ourInstance = new UserActionUtil();
    CopterUtil copterUtil = CopterUtil.newInstance();
    public static UserActionUtil getInstance() {
        return ourInstance;
    }

    private UserActionUtil() {
    }

    public void saveUserAction(UploadUserActionThread.UserAction userAction) {
        if (userAction != null) {
            try {
                // If the wait to enqueue is interrupted, the action is dropped and the interrupt
                // is only logged.
                UploadUserActionThread.actions.put(userAction);
            } catch (InterruptedException e) {
                LogUtils.d(e.getLocalizedMessage());
            }
        }
    }

    public void saveUserAction(UserActionDB userAction) throws DbException {
        if (userAction != null) {
            copterUtil.getDbUtils().saveBindingId(userAction);
        }
    }

    //获取用户行为记录
    public List<UserActionDB> getUserActionByStatus(int status) throws DbException {
        // status is matched against the isUpload column; commitUserAction passes 0 to get the rows
        // not yet uploaded.
        Selector selector = Selector.from(UserActionDB.class).where("isUpload", "=", status);
        return copterUtil.getDbUtils().findAll(selector);
    }

    public void updateUserAction(UserActionDB userActionDB) throws DbException {
        copterUtil.getDbUtils().update(userActionDB);
    }

    public void deleteUserAction(UserActionDB userActionDB) throws DbException {
        copterUtil.getDbUtils().delete(userActionDB);
    }

    public void deleteUserAction(List<UserActionDB> userActionDBs) throws DbException {
        copterUtil.getDbUtils().deleteAll(userActionDBs);
    }

    //提交用户行为记录
    public static final String SPLIT_KEY = "|";
    public void commitUserAction() {
        try {
            List<UserActionDB> userActionDBs = getUserActionByStatus(0);
            UserBean user = UserBean.getUser();
            String userId = user == null ? null : user.getSimpleId();
            // Without a signed-in user with a non-blank id, nothing is sent and the rows stay for
            // a later commit.
            if (StringUtil.isBlank(userId)) return;
            StringBuffer sb = new StringBuffer();
            if (userActionDBs != null) {
                for (UserActionDB action : userActionDBs) {
                    // Each record is followed by the separator, so records "a" and "b" give
                    // "a|b|". With no records the string is empty and the method returns before
                    // posting.
                    sb.append(action.getFormatString()).append(SPLIT_KEY);
                }
            }
            String data =  sb.toString();
            if (StringUtil.isBlank(data)) return;
            RequestParams requestParams = new RequestParams();
            requestParams.addBodyParameter("data", data);
            EhHttpUtils.post(PropertiesUtils.UPLOAD_USER_ACTION.value(), requestParams, new HttpCallback() {
                @Override
                public void onSuccess(String t) {
                    // Only the rows read at the start are deleted, so actions saved while the
                    // request runs stay pending. Any other reply, or a failure, keeps all the rows
                    // for the next commit.
                    if (StringUtil.equals("1", t)) {
                        userActionUploadSuccess(userActionDBs);
                    } else if(StringUtil.equals("-1", t)){

                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {

                }
            }, userId, DateUtil.currentTime("yyyy-MM-dd HH:mm:ss"), "0");
        } catch (Exception e) {
            // Every error, including database errors, is only printed.
            e.printStackTrace();
        }
    }

    public void userActionUploadSuccess(List<UserActionDB> userActionDBs) {
        if (userActionDBs != null) {
            try {
                //删除已上传的记录
                deleteUserAction(userActionDBs);
            } catch (DbException e) {
                e.printStackTrace();
            }

        }
    }

}
