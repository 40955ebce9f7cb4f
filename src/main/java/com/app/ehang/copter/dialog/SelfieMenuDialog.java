/*
 * Popup menu with two entries, each starting SelfieActivity with a different mode_key extra (1 or
 * 0), after which the menu closes. Any touch that ends on a view it listens to also closes it. No
 * event bus messages are acted on.
 */
package com.app.ehang.copter.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.ghost.SelfieActivity;
import com.app.ehang.copter.dialog.base.BaseDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;

public class SelfieMenuDialog extends BaseDialog implements View.OnClickListener {

    static final int[] eventTypeSwitchMap = new int[EventType.values().length];

    public interface OnCancelClick {
        void OnClick(View v);
    }

    public interface OnConfirmClick {
        void OnClick(View v);
    }


    View view = null;

    LinearLayout btn_pull_fat;
    LinearLayout btn_surround;
    View setting_menu_driver;

    Activity activity;

    public SelfieMenuDialog(Activity activity) {
        super(activity, R.style.myDialog, null);
        // Inflates with the context field inherited from BaseDialog, because this.activity is only
        // assigned on the next line.
        view = LayoutInflater.from(context).inflate(R.layout.widget_selfie_menu_dialog, null);
        this.activity = activity;
        setContentView(view);

        initView();
    }

    @Override
    protected void init() {
        super.init();
    }

    private void initView() {

        // Null checks leave a button without a click listener when the layout lacks that view.
        if (view != null) {
            btn_pull_fat = (LinearLayout) view.findViewById(R.id.btn_pull_fat);
            setting_menu_driver = view.findViewById(R.id.setting_menu_driver);

            btn_surround = (LinearLayout) view.findViewById(R.id.btn_surround);

            if (btn_pull_fat != null)
                btn_pull_fat.setOnClickListener(this);
            if (btn_surround != null)
                btn_surround.setOnClickListener(this);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

    }

    @Override
    public void onClick(View v) {

        // The intent is built for every click but started only for the two menu buttons.
        Intent intent = new Intent(activity, SelfieActivity.class);
        switch (v.getId()) {
            case R.id.btn_pull_fat:
                // mode_key is 1 for btn_pull_fat and 0 for btn_surround; SelfieActivity reads this
                // extra.
                intent.putExtra("mode_key", 1);
                activity.startActivity(intent);

                break;
            case R.id.btn_surround:
                intent.putExtra("mode_key", 0);
                activity.startActivity(intent);
                break;
            default:
                break;

        }
        // Any click, handled or not, closes the menu.
        dismiss();

    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                this.dismiss();
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            default:
                break;
        }
    }
}
