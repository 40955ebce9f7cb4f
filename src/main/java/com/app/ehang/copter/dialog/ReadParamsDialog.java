/*
 * Blocking progress dialog for reading parameters: the caller pushes progress values and title
 * text, and setError swaps the title for a red error message. It cannot be closed with the back
 * key, so it stays up until code dismisses it or a COPTER_DISCONNECT event arrives.
 */
package com.app.ehang.copter.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.dialog.base.BaseDialog;
import com.app.ehang.copter.event.MessageEvent;

public class ReadParamsDialog extends BaseDialog {
    public ReadParamsDialog(Context context) {
        super(context, R.style.myDialog);
        view = LayoutInflater.from(context).inflate(R.layout.dialog_read_params, null);
        setContentView(view);
        // With this off, back and outside touches cannot close it; only dismiss() or a disconnect
        // ends it.
        setCancelable(false);
        pbDownload = (ProgressBar) view.findViewById(R.id.pbDownload);
        tv_title=(TextView)view.findViewById(R.id.tvTitle);
    }

    View view;
    ProgressBar pbDownload;
    TextView tv_title;

    public void setProgress(int Progress) {
        // The value goes straight to the ProgressBar, which clamps it to 0 through its max.
        pbDownload.setProgress(Progress);
    }

    public void setTitle(String str){ tv_title.setText(str);}

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case COPTER_DISCONNECT:
                if (this.isShowing()) this.dismiss();
                break;
            default:
                break;
        }

    }

    public void setError() {
        tv_title.setText(R.string.drone_error_pls_restart_text);
        // parseColor accepts the named colour, so the title turns pure red.
        tv_title.setTextColor(Color.parseColor("red"));
    }
}
