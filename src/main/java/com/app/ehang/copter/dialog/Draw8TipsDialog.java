package com.app.ehang.copter.dialog;

import android.content.Context;
import android.view.View;

import com.app.ehang.copter.R;
import com.app.ehang.copter.dialog.base.BaseDialog;
import com.app.ehang.copter.widget.GifView;

/**
 * The figure-8 animation that asks the user to wave the phone to calibrate its compass. The flight
 * screens close it when the compass is accurate again; skip closes it at once.
 */
public class Draw8TipsDialog extends BaseDialog {

    public Draw8TipsDialog(Context context) {
        super(context, R.style.myDialog);
        setContentView(R.layout.dialog_draw_8);
        ((GifView) findViewById(R.id.config_step_gif)).setMovieResource(R.raw.draw_8);
        findViewById(R.id.btn_skip).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_skip) {
            dismiss();
        }
    }
}
