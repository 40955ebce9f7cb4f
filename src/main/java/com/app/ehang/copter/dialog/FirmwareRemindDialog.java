/*
 * Shows a notice about copter and gimbal firmware updates, with a button that opens the repeater
 * connection guide and a close button. The text is built once at construction. Version strings are
 * parsed from JSON string resources, wrapped in a font tag and placed into title resources. These
 * are joined with the update descriptions and rendered as HTML in a single TextView. A touch
 * release passed to onTouch also closes the dialog.
 */
package com.app.ehang.copter.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.RepeaterConnectGuiderActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.OTAVersionInfo;
import com.app.ehang.copter.bean.VersionInfo;
import com.app.ehang.copter.dialog.base.BaseDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.UploadUserActionThread;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.UserActionUtil;

public class FirmwareRemindDialog extends BaseDialog implements View.OnClickListener{
    private static final String LINE_FEED = "\n";
    /**
     * Html.fromHtml treats plain newlines as spaces, so text must use this tag to keep its line
     * breaks.
     */
    private static final String HTML_LINE_FEED = "<br/>";
    ImageView btn_close;
    TextView tv_text;
    View btn_connect_copter;

    protected void init() {
        super.init();
    }

    View view = null;

    /**
     * Format pattern that wraps one version string in a coloured font tag. For example, version
     * "x" becomes the font element around x.
     */
    static final String TIPS_VERSION_HTML_TEXT = "<font color=\"#12a0eb\">%s</font>";

    public FirmwareRemindDialog(Context context) {
        // No DialogMessage is passed here; all content comes from string resources in initView.
        super(context, R.style.myDialog, null);
        view = LayoutInflater.from(context).inflate(R.layout.widget_firmware_remind_dialog, null);
        setContentView(view);
        initView();
    }

    private void initView() {
        if (view != null) {
            btn_close = (ImageView) view.findViewById(R.id.btn_close);
            btn_close.setOnClickListener(this);
            tv_text = (TextView) view.findViewById(R.id.tv_text);
            btn_connect_copter = view.findViewById(R.id.btn_connect_copter);
            btn_connect_copter.setOnClickListener(this);
        }
        // The version JSON comes from bundled string resources, not from the copter. Malformed
        // JSON makes Gson throw here, and then the dialog cannot be built.
        String version = ResourceManager.getString(R.string.copter_firmware_json);
        VersionInfo copterVersionInfo = GsonUtil.getGson().fromJson(version, VersionInfo.class);
        String g_version = ResourceManager.getString(R.string.gimbal_firmware_json);
        OTAVersionInfo gimbalVersionInfo = GsonUtil.getGson().fromJson(g_version, OTAVersionInfo.class);
         String copterTips = String.format(TIPS_VERSION_HTML_TEXT, copterVersionInfo.version);
        String gimbalTips = String.format(TIPS_VERSION_HTML_TEXT, gimbalVersionInfo.version);
        // The title resources are format strings that take the highlighted version and break tags
        // as arguments. The gimbal title gets two break tags as well as its version.
        String copter_title = ResourceManager.getString(R.string.tips_copter_title_text, copterTips,HTML_LINE_FEED);
        String gimbal_title = ResourceManager.getString(R.string.tips_gimbal_title_text, HTML_LINE_FEED, gimbalTips,HTML_LINE_FEED);
        StringBuffer sb = new StringBuffer();
        sb.append(copter_title).
                append(replaceLineFeed(ResourceManager.getString(R.string.copter_firmware_update_desc))).
                append(gimbal_title).
                append(replaceLineFeed(ResourceManager.getString(R.string.gimbal_firmware_update_desc)));
        // Each description passes through replaceLineFeed before joining, and the whole buffer is
        // parsed as HTML only once, here.
        tv_text.setText(Html.fromHtml(sb.toString()));
    }
    private String replaceLineFeed(String str){
        // replaceAll takes a regex, but a lone newline has no special meaning in one, so every
        // newline becomes a break tag. The contains check just skips the replace when there is no
        // newline.
        if(str.contains(LINE_FEED)){
            return str.replaceAll(LINE_FEED,HTML_LINE_FEED);
        }
        return str;
    }

    /**
     * This replaces the whole assembled firmware text. It can only be used after construction,
     * because tv_text is set in initView.
     */
    public void setText(CharSequence charSequence){
        tv_text.setText(charSequence);
    }
    

    //点击取消，对话框按钮事件
    public interface OnCancelClick {
        public void OnClick(View view);
    }

    //点击确定，对话框按钮事件
    public interface OnConfirmClick {
        public void OnClick(View view);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        EventType eventType = event.getEventType();
        switch (eventType) {
            case OTHER:
                break;
        }
    }


    public void show() {
        super.show();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Records user action ACC1, then starts the guide from the activity BaseActivity holds
            // as current, not from the dialog's own context. The dialog closes after the start
            // call.
            case R.id.btn_connect_copter:
                //记录用户事件 : ACC1
                UserActionUtil.getInstance().saveUserAction(UploadUserActionThread.UIUserAction.ACC1);
                Intent intent  = new Intent(BaseActivity.currentActivity, RepeaterConnectGuiderActivity.class);
                BaseActivity.currentActivity.startActivity(intent);
                dismiss();
                break;
            case R.id.btn_close:
                dismiss();
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                // Lifting a touch on any view this listener is attached to dismisses the dialog.
                dismiss();
                break;
            case MotionEvent.ACTION_CANCEL:
                break;
            default:
                break;
        }
        // Returning false leaves the touch unconsumed, so views still get their normal click
        // handling.
        return false;
    }
}
