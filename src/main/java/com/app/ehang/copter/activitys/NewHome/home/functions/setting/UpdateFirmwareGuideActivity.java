/*
 * Shows a guide for updating the flight-controller firmware from a computer. The action bar's back
 * button closes the page. LinkMovementMethod on tvUpdateRead makes the links in its text
 * clickable. The update button only closes the page.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.setting;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.utils.ResourceManager;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

/**
 * PC端升级飞控固件 说明页面
 */
public class UpdateFirmwareGuideActivity extends BaseActivity {
    @ViewInject(R.id.btn_update_firmware)
    TextView btn_update_firmware;
    @ViewInject(R.id.tvUpdateRead)
    TextView tvUpdateRead;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_firmware_guide);
        ViewUtils.inject(this);
        ActionBarBean actionBarBean = ActionBarBean.build().setTitle(ResourceManager.getString(R.string.update_firmware_text)).setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initActionBar(actionBarBean);
        //添加超链接
        tvUpdateRead.setMovementMethod(LinkMovementMethod.getInstance());


    }


    /**
     * xUtils binds both button ids to this handler. btn_choose_channel reaches the default branch
     * and does nothing.
     */
    @Override
    @OnClick({R.id.btn_update_firmware, R.id.btn_choose_channel})
    public void OnClickEvent(View view) {
        switch (view.getId()) {
            case R.id.btn_update_firmware://开始更新
                // Starting the update here only finishes the activity, leaving the user to follow
                // the guide on the computer.
                finish();

                break;
            default:
                break;
        }
    }

}
