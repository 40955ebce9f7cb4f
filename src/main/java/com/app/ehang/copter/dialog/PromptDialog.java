/*
 * Fills a prompt from a DialogMessage. Title, message and left button are hidden when their text
 * is null, while the right button always shows and keeps the layout's text unless the message
 * gives one. A click runs that button's listener from the message; with no listener, the dialog
 * just dismisses.
 */
package com.app.ehang.copter.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.bean.DialogMessage;
import com.app.ehang.copter.dialog.base.BaseDialog;

/**
 * A prompt built from a DialogMessage: its title, message, right button (confirm by default) and
 * a left button only when the message names one. A button without a listener dismisses.
 */
public class PromptDialog extends BaseDialog {
    private TextView btnLeft, btnRight;

    public PromptDialog(Context context, DialogMessage message) {
        // The message also goes to BaseDialog, which holds it as dialogMessage for onClick.
        super(context, R.style.myDialog, message);
        setContentView(R.layout.dialog_prompt);
        setText((TextView) findViewById(R.id.tvPromptTitle), message.getTitle());
        setText((TextView) findViewById(R.id.tvPromptMessage), message.getMessage());
        btnLeft = (TextView) findViewById(R.id.btnPromptLeft);
        btnRight = (TextView) findViewById(R.id.btnPromptRight);
        setText(btnLeft, message.getBtnLeftTitle());
        // The right button is never hidden, unlike the left one, so a prompt always has a way to
        // close.
        if (message.getBtnRightTile() != null) {
            btnRight.setText(message.getBtnRightTile());
        }
        btnLeft.setOnClickListener(this);
        btnRight.setOnClickListener(this);
    }

    private void setText(TextView view, String text) {
        view.setText(text);
        // A null text hides the view.
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the two buttons have this listener, so any view that isn't btnLeft is the right
        // button.
        View.OnClickListener listener = v == btnLeft ? dialogMessage.getBtnLeftListener() : dialogMessage.getBtnRightListener();
        if (listener != null) {
            listener.onClick(v);
        } else {
            // A set listener replaces the dismiss, so it has to close the dialog itself if that is
            // wanted.
            dismiss();
        }
    }
}
