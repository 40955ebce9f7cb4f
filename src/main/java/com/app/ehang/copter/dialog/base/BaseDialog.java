package com.app.ehang.copter.dialog.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;

import com.app.ehang.copter.bean.DialogMessage;
import com.app.ehang.copter.event.MessageEvent;

import de.greenrobot.event.EventBus;

/**
 * Base for the app's dialogs. While shown (onStart to onStop) it is on EventBus, so subclasses get
 * MessageEvent through onEventMainThread. It is its own dismiss listener; subclasses override the
 * click, touch and dismiss handlers and call super.
 */
public class BaseDialog extends Dialog implements View.OnClickListener, View.OnTouchListener, DialogInterface.OnDismissListener {
    protected Context context;
    protected DialogMessage dialogMessage;

    public BaseDialog(Context context, int theme) {
        this(context, theme, null);
    }

    public BaseDialog(Context context, int theme, DialogMessage dialogMessage) {
        super(context, theme);
        this.context = context;
        this.dialogMessage = dialogMessage;
        init();
    }

    /**
     * Runs at the end of the base constructor, before the subclass's own fields are set.
     */
    protected void init() {
        setOnDismissListener(this);
        if (dialogMessage != null) {
            setCanceledOnTouchOutside(dialogMessage.isCanceledOnTouchOutside());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public void onEventMainThread(MessageEvent event) {

    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

    }
}
