/*
 * Lets the user pick a copter model from two radio groups and writes that model's parameter set to
 * the connected copter. On create it either asks GhostBaseActivity, through its static flags, to
 * read the copter's current pid, or, when disconnected, preselects the 2.0 series button. A
 * READ_PID_DONE event then checks the matching button. The done button turns the checked button
 * into a pid, fills the shared static pidMap and starts SetCopterSettingThread. That thread
 * resends the first pending value every 100 ms, while GET_PARAMETER events on the main thread null
 * out each acknowledged key until the thread posts SET_COPTER_SETTING_DONE.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.setting;

import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.fragments.CopterSettingFragment;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.bean.Parameter;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigurationsActivity extends BaseActivity implements Animation.AnimationListener, RadioGroup.OnCheckedChangeListener {
    @ViewInject(R.id.rg_copters1)
    RadioGroup rg_copters1;
    @ViewInject(R.id.rg_copters2)
    RadioGroup rg_copters2;

    @ViewInject(R.id.iv_cover)
    ImageView iv_cover;
    @ViewInject(R.id.copter_title)
    TextView copter_title;
    @ViewInject(R.id.tv_desc)
    TextView tv_desc;
    /**
     * Image shown on the cover once its slide-out animation ends. It keeps its last value when a
     * check change matches no known button, and 0 before any selection means the image is left as
     * it is.
     */
    int cover_image_id = 0;
    /**
     * Order matters: writePid maps radio ids to positions 0 to 3 of this list.
     */
    List<CopterSettingFragment.CopterInfo> infoList;
    /**
     * Pid string of the last write; it also travels as the argument of the done event.
     */
    String writePid = null;

    /**
     * Parameter name to value still to be sent; a null value means the copter has acknowledged it.
     * The field is replaced on each write, and both the worker thread and the event handler use
     * whichever map it holds at that moment.
     */
    public static volatile Map<String, Float> pidMap = Collections.synchronizedMap(new HashMap<String, Float>());
    /**
     * Loop condition of the worker thread. Cleared when every value is acknowledged or when the
     * activity is destroyed.
     */
    volatile boolean setCopterSettingFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuration_setting);
        ViewUtils.inject(this);
        ActionBarBean actionBarBean = ActionBarBean.build().setTitle(ResourceManager.getString(R.string.copter_setting_text));
        actionBarBean.setLeftButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        actionBarBean.setRightTextBtn(ResourceManager.getString(R.string.setting_page_done_text));
        actionBarBean.setRightTextBtnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                writePid();

            }
        });
        initActionBar(actionBarBean);
        initView();
        initInfoList();

        // Runs after initView so that any check it makes already reaches the listener and updates
        // the cover and title.
        readPID();
    }

    /**
     * The read itself happens in GhostBaseActivity, which is triggered by clearing readPidMap and
     * raising readPID. Its result comes back as READ_PID_DONE, and only a recognised pid dismisses
     * the progress dialog shown here.
     */
    private void readPID(){
        if(copterClient.isCopterConnected()) {
            showProgressDialog(ResourceManager.getString(R.string.checking_drone_current_status_text));

            GhostBaseActivity.readPidMap = null;
            GhostBaseActivity.readPID = true;
        }
        else {
            // Checking a button fires onCheckedChanged, which updates the cover, title and
            // description just as a user tap would.
            rg_copters1.check(R.id.ghostdrone_2_0_series);
        }
    }
    /**
     * Several pids share a button: for example "211", "221", "000" and "001" all select the 2.0
     * series. "222" is the only value that selects in the second group. An unmatched pid leaves
     * the selection as it is.
     */
    private void setPidCheck(final String pid){
        if(StringUtil.equals(pid,"212")){
            rg_copters1.check(R.id.ghostdrone_1_0_aerial_plus);
        }

        else if(StringUtil.equals(pid,"221"))
            rg_copters1.check(R.id.ghostdrone_2_0_series);
        else if(StringUtil.equals(pid,"211"))
            rg_copters1.check(R.id.ghostdrone_2_0_series);
        else if(StringUtil.equals(pid,"222"))
            rg_copters2.check(R.id.ghostdrone_1_0_aerial_plus2);
        else if(StringUtil.equals(pid,"122"))
            rg_copters1.check(R.id.ghostdrone_1_0_standard);
        else if(StringUtil.equals(pid,"000"))
            rg_copters1.check(R.id.ghostdrone_2_0_series);
        else if(StringUtil.equals(pid,"001"))
            rg_copters1.check(R.id.ghostdrone_2_0_series);


    }

    /**
     * Fixed-size list whose indices 0 to 3 must match the switch in writePid. Each pid is an int
     * that writePid turns into a string, for example 122 into "122".
     */
    private void initInfoList() {
        infoList = Arrays.asList(
                new CopterSettingFragment.CopterInfo(R.id.ghostdrone_2_0_series, ResourceManager.getString(R.string.camera_2), 211),

                new CopterSettingFragment.CopterInfo(R.id.ghostdrone_1_0_standard, ResourceManager.getString(R.string.standard_1), 122),

                new CopterSettingFragment.CopterInfo(R.id.ghostdrone_1_0_aerial_plus, ResourceManager.getString(R.string.camera_1), 212),
                new CopterSettingFragment.CopterInfo(R.id.ghostdrone_1_0_aerial_plus2, ResourceManager.getString(R.string.normal_1), 222));
    }

    /**
     * One listener serves both groups; it clears the other group so that only one button is
     * checked across the two.
     */
    private void initView() {
        rg_copters1.setOnCheckedChangeListener(this);
        rg_copters2.setOnCheckedChangeListener(this);
    }

    @Override
    @OnClick({})
    public void OnClickEvent(View view) {
        super.OnClickEvent(view);
        switch (view.getId()) {

        }
    }

    /**
     * The title changes at once, while the cover hides during the slide. onAnimationEnd then shows
     * the cover again, swaps in cover_image_id and plays the return animation.
     */
    private void coverMoveLeft(String title) {
        Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.copter_setting_translate);
        animation.setAnimationListener(this);
        iv_cover.startAnimation(animation);
        iv_cover.setVisibility(View.INVISIBLE);
        copter_title.setText(title);
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        iv_cover.setVisibility(View.VISIBLE);
        if (cover_image_id != 0)
            iv_cover.setImageResource(cover_image_id);
        Animation ani = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.copter_setting_back_translate);
        iv_cover.startAnimation(ani);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    /**
     * rg_copters1 takes precedence over rg_copters2, and -1 means a group has nothing checked.
     * Example: only ghostdrone_1_0_aerial_plus2 checked gives rg1 -1, so index becomes that id and
     * then 3. infoList.get(3).pid is 222, so "222" is written.
     */
    private void writePid() {
        int rg1_index = rg_copters1.getCheckedRadioButtonId();
        int rg2_index = rg_copters2.getCheckedRadioButtonId();
        // With neither group checked, pressing done does nothing and shows no message.
        if (rg1_index != -1 || rg2_index != -1) {
            int index = -1;
            if (rg1_index != -1) {
                index = rg1_index;
            } else if (rg2_index != -1) {
                index = rg2_index;
            }
            switch (index) {
                case R.id.ghostdrone_2_0_series:
                    index = 0;
                    break;
                case R.id.ghostdrone_1_0_standard:
                    index = 1;
                    break;
                case R.id.ghostdrone_1_0_aerial_plus:
                    index = 2;
                    break;
                case R.id.ghostdrone_1_0_aerial_plus2:
                    index = 3;
                    break;
                default:
                    index = -1;
                    break;
            }
            if (index != -1) {
                if(copterClient.isCopterConnected()) {
                    writePid = infoList.get(index).pid + "";

                    LogUtils.d("pid=" + writePid);
                    // The wrapper gives the event handler and the worker thread a common lock on
                    // the new map.
                    pidMap = Collections.synchronizedMap(CopterSettingFragment.CopterInfo.getRequestMap(writePid));
                    SetCopterSettingThread thread = new SetCopterSettingThread();
                    // Reset before start, because an earlier write or run may have left the flag
                    // false, which would end the new loop at once.
                    setCopterSettingFlag = true;
                    thread.start();

                    showProgressDialog(ResourceManager.getString(R.string.writing_parameters_text));
                }else{
                    ToastUtil.showLongToast(this, ResourceManager.getString(R.string.bluetoothIsNotConnected));
                }
            }
        }
    }

    /**
     * Polls every 100 ms instead of waiting for callbacks. It gives no up-front signal of failure:
     * while disconnected it just keeps waiting, and it stops only when setCopterSettingFlag is
     * cleared.
     */
    class SetCopterSettingThread extends Thread {
        @Override
        public void run() {
            while (setCopterSettingFlag) {
                synchronized (pidMap) {
                // Nothing is sent unless Bluetooth is connected and the map holds exactly seven
                // keys. Acknowledgement stores null under an existing key, so the size stays seven
                // while values are consumed.
                if(isConnectBluetooth() && (pidMap.size()==7)){
                    // Keys are sent in this fixed order, and the same parameter is resent on every
                    // pass until its acknowledgement nulls it.
                    if(pidMap.get("RATE_PIT_P")!=null){
                        copterClient.setParamA("RATE_PIT_P",pidMap.get("RATE_PIT_P"));
                    }else if(pidMap.get("RATE_PIT_I")!=null){
                        copterClient.setParamA("RATE_PIT_I",pidMap.get("RATE_PIT_I"));
                    }else if(pidMap.get("RATE_PIT_D")!=null){
                        copterClient.setParamA("RATE_PIT_D",pidMap.get("RATE_PIT_D"));
                    }else if(pidMap.get("RATE_RLL_P")!=null){
                        copterClient.setParamA("RATE_RLL_P",pidMap.get("RATE_RLL_P"));
                    }else if(pidMap.get("RATE_RLL_I")!=null){
                        copterClient.setParamA("RATE_RLL_I",pidMap.get("RATE_RLL_I"));
                    }else if(pidMap.get("RATE_RLL_D")!=null){
                        copterClient.setParamA("RATE_RLL_D",pidMap.get("RATE_RLL_D"));
                    }else if(pidMap.get("STB_PIT_P")!=null){
                        copterClient.setParamA("STB_PIT_P",pidMap.get("STB_PIT_P"));
                    }
                    else{
                        // All seven values are null here. The loop ends, and the done event
                        // carrying writePid is posted for onEventMainThread to dismiss the
                        // progress dialog.
                        setCopterSettingFlag = false;
                        EventBus.getDefault().post(new MessageEvent(EventType.SET_COPTER_SETTING_DONE,writePid));
                    }

                }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    protected void onDestroy() {
        // Ends the worker's loop; the thread exits after its current sleep.
        setCopterSettingFlag = false;
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(android.widget.RadioGroup group, int checkedId) {
        // clearCheck on the other group re-enters this listener with -1. That pass takes the
        // default branch with an empty title, and the outer call then overwrites the title,
        // description and animation. Checking an already checked id does not re-fire the listener,
        // so this does not recurse further.
        String title = "";
        switch (checkedId) {
            case R.id.ghostdrone_2_0_series:
                cover_image_id = R.mipmap.icon_series_2_0;
                rg_copters2.clearCheck();
                rg_copters1.check(R.id.ghostdrone_2_0_series);
                title = ResourceManager.getString(R.string.camera_2);
                break;
            case R.id.ghostdrone_1_0_standard:
                cover_image_id = R.mipmap.icon_standard_1_0;
                rg_copters2.clearCheck();
                rg_copters1.check(R.id.ghostdrone_1_0_standard);
                title = ResourceManager.getString(R.string.standard_1);
                break;
            case R.id.ghostdrone_1_0_aerial_plus:
                cover_image_id = R.mipmap.icon_aerialversion_1_0;
                rg_copters2.clearCheck();
                rg_copters1.check(R.id.ghostdrone_1_0_aerial_plus);
                title = ResourceManager.getString(R.string.camera_1);
                break;
            case R.id.ghostdrone_1_0_aerial_plus2:
                cover_image_id = R.mipmap.icon_pasic_1_0;
                rg_copters1.clearCheck();
                rg_copters2.check(R.id.ghostdrone_1_0_aerial_plus2);
                title = ResourceManager.getString(R.string.normal_1);
                break;
            default:
                break;
        }

        // Only the 2.0 series has description text; every other case, including -1, blanks it.
        if (checkedId == R.id.ghostdrone_2_0_series)
            tv_desc.setText(ResourceManager.getString(R.string.ghostdrone_2_0_standard_text));
        else
            tv_desc.setText("");
        coverMoveLeft(title);
    }

    @Override
    public void onEventMainThread(com.app.ehang.copter.event.MessageEvent event) {
        switch (event.getEventType()) {
            case SET_COPTER_SETTING_DONE:
                ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.write_Setting_done_text));
                // Reached once the worker has seen every value acknowledged; it closes the dialog
                // opened by writePid.
                getProgressDialog().dismiss();
                break;
            case GET_PARAMETER:
                Parameter parameter = (Parameter)event.getArgs();
                if (parameter != null){
                    switch (parameter.getType()){
                        case PARAMETER:
                            // Marking the key null lets the worker thread move on to the next
                            // parameter. Keys not in this list are ignored.
                            if (StringUtil.equals("RATE_PIT_P",parameter.getKey())){
                                pidMap.put("RATE_PIT_P",null);
                            }else if (StringUtil.equals("RATE_PIT_I",parameter.getKey())){
                                pidMap.put("RATE_PIT_I",null);
                            }else if (StringUtil.equals("RATE_PIT_D",parameter.getKey())){
                                pidMap.put("RATE_PIT_D",null);
                            }else if (StringUtil.equals("RATE_RLL_P",parameter.getKey())){
                                pidMap.put("RATE_RLL_P",null);
                            }else if (StringUtil.equals("RATE_RLL_I",parameter.getKey())){
                                pidMap.put("RATE_RLL_I",null);
                            }

                            else if (StringUtil.equals("RATE_RLL_D",parameter.getKey())){
                                pidMap.put("RATE_RLL_D",null);
                            }
                            else if (StringUtil.equals("STB_PIT_P",parameter.getKey())){
                                pidMap.put("STB_PIT_P",null);
                            }
                            break;
                        default:
                            break;
                    }

                }
                break;

            case READ_PID_DONE:
                // The pid must appear in CopterInfo.pids. An unknown pid leaves the progress
                // dialog from readPID open and the selection unchanged.
                if(!StringUtil.isBlank( GhostBaseActivity.pid)) {
                    for(String p:CopterSettingFragment.CopterInfo.pids){
                        if (StringUtil.equals(p, GhostBaseActivity.pid)) {
                            dismissProgressDialog();
                            setPidCheck(GhostBaseActivity.pid);
                        }
                    }

                }
                break;

        }
        super.onEventMainThread(event);
    }
}
