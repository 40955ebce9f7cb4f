package com.app.ehang.copter.activitys.fragments.base;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.app.ehang.copter.dialog.MyProgressDialog;
import com.app.ehang.copter.event.MessageEvent;

import de.greenrobot.event.EventBus;

/**
 * Base for the app's fragments. Each instance is on EventBus from onCreate to onDestroy, like
 * BaseActivity, and can show one progress dialog.
 */
public class BaseFragment extends Fragment {
    private MyProgressDialog progressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissProgressDialog();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Left empty so registration works for subclasses that define no handler; override it to get
     * MessageEvent on the main thread.
     */
    public void onEventMainThread(MessageEvent messageEvent) {

    }

    /**
     * 统一处理点击事件
     */
    public void OnClickEvent(View view) {

    }

    /**
     * Shows or hides the hosting activity's action bar; nothing happens when it has none.
     */
    protected void setActionBar(boolean isShow) {
        ActionBar actionBar = getActivity() == null ? null : getActivity().getActionBar();
        if (actionBar != null) {
            if (isShow) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        }
    }

    protected void showProgressDialog(String message) {
        dismissProgressDialog();
        // MyProgressDialog shows itself when it is built.
        progressDialog = new MyProgressDialog(getActivity(), message);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    public MyProgressDialog getProgressDialog() {
        return progressDialog;
    }

    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
