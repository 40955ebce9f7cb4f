/*
 * A reusable prompt whose title, message, button texts and cancel-button visibility are set
 * through setters before showing. Both buttons share one click handler: it dismisses first, then
 * calls the listener set for that button, if any.
 */
package com.app.ehang.copter.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.app.ehang.copter.R;

/**
 * The app's common prompt: a title, a message, a confirm button and an optional cancel button.
 * Either button closes the dialog, then calls its listener if it has one.
 */
public class GlobalDialog extends Dialog implements View.OnClickListener {
    /**
     * The buttons are TextViews, so their texts are set the same way as the title's.
     */
    private TextView tvTitle, tvMessage, btnCancel, btnConfirm;
    private OnConfirmClick onConfirmClick;
    private OnCancelClick onCancelClick;

    public GlobalDialog(Context context) {
        super(context, R.style.myDialog);
        setContentView(R.layout.dialog_global);
        tvTitle = (TextView) findViewById(R.id.tvGlobalTitle);
        tvMessage = (TextView) findViewById(R.id.tvGlobalMessage);
        btnCancel = (TextView) findViewById(R.id.btnGlobalCancel);
        btnConfirm = (TextView) findViewById(R.id.btnGlobalConfirm);
        btnCancel.setOnClickListener(this);
        btnConfirm.setOnClickListener(this);
    }

    @Override
    public void setTitle(CharSequence title) {
        tvTitle.setText(title);
        // Setting a title makes it visible; only setTitleGone hides it.
        tvTitle.setVisibility(View.VISIBLE);
    }

    @Override
    public void setTitle(int titleId) {
        // Resolves the resource and goes through the CharSequence overload, so it also shows the
        // title.
        setTitle(getContext().getString(titleId));
    }

    public void setTitleGone() {
        tvTitle.setVisibility(View.GONE);
    }

    public void setMessage(String message) {
        tvMessage.setText(message);
    }

    public void setMessage(int messageId) {
        tvMessage.setText(messageId);
    }

    public void setShowCancelBtn(boolean isShowCancelBtn) {
        // GONE takes the cancel button out of the layout instead of leaving an empty gap.
        btnCancel.setVisibility(isShowCancelBtn ? View.VISIBLE : View.GONE);
    }

    public void setConfirmBtnText(String text) {
        btnConfirm.setText(text);
    }

    public void setConfirmBtnText(int textId) {
        btnConfirm.setText(textId);
    }

    public void setCancelBtnText(String text) {
        btnCancel.setText(text);
    }

    public void setCancelBtnText(int textId) {
        btnCancel.setText(textId);
    }

    public void setOnConfirmClick(OnConfirmClick onConfirmClick) {
        this.onConfirmClick = onConfirmClick;
    }

    public void setOnCancelClick(OnCancelClick onCancelClick) {
        this.onCancelClick = onCancelClick;
    }

    @Override
    public void onClick(View v) {
        // Either button closes the dialog, even when no listener is set.
        dismiss();
        // Buttons are told apart by identity with the stored fields.
        if (v == btnConfirm && onConfirmClick != null) {
            onConfirmClick.OnClick(v);
        } else if (v == btnCancel && onCancelClick != null) {
            onCancelClick.OnClick(v);
        }
    }

    //点击确定，对话框按钮事件
    public interface OnConfirmClick {
        void OnClick(View view);
    }

    //点击取消，对话框按钮事件
    public interface OnCancelClick {
        void OnClick(View view);
    }
}
