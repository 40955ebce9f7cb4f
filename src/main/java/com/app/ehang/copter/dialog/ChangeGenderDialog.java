/*
 * A single non-cyclic wheel lists the male and female labels from string resources, with the
 * shared layout's other two wheels hidden. setCurrentItem preselects by index. Confirm reports the
 * chosen label's text, not an index, so callers must compare against the same strings. Either
 * button closes the dialog, which opens at the window bottom.
 */
package com.app.ehang.copter.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.app.ehang.copter.R;
import com.app.ehang.copter.dialog.base.BaseDialog;
import com.app.ehang.copter.widget.wheelview.ArrayWheelAdapter;
import com.app.ehang.copter.widget.wheelview.WheelView;

import java.util.Arrays;

/**
 * Bottom wheel with the two genders: index 0 is male, 1 female. Confirming hands the chosen text
 * to the listener.
 */
public class ChangeGenderDialog extends BaseDialog {
    private WheelView wvGender;
    private OnGenderListener genderListener;

    public ChangeGenderDialog(Context context) {
        super(context, R.style.myWheelDialog);
        setContentView(R.layout.dialog_change_wheel);
        wvGender = (WheelView) findViewById(R.id.wvLeft);
        // Made non-cyclic so the two labels don't repeat around the wheel.
        wvGender.setCyclic(false);
        wvGender.setAdapter(new ArrayWheelAdapter<>(Arrays.asList(context.getString(R.string.male), context.getString(R.string.female))));
        findViewById(R.id.wvCenter).setVisibility(View.GONE);
        findViewById(R.id.wvRight).setVisibility(View.GONE);
        findViewById(R.id.btnNegative).setOnClickListener(this);
        findViewById(R.id.btnPositive).setOnClickListener(this);
    }

    public void setCurrentItem(int index) {
        // Index order follows the list built in the constructor: 0 male, 1 female.
        wvGender.setCurrentItem(index);
    }

    public void setGenderListener(OnGenderListener genderListener) {
        this.genderListener = genderListener;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btnPositive && genderListener != null) {
            // The text handed over is the localized label that the wheel shows.
            genderListener.onClick(wvGender.getCurrentText());
        }
        dismiss();
    }

    @Override
    public void show() {
        getWindow().setGravity(Gravity.BOTTOM);
        super.show();
    }

    public interface OnGenderListener {
        void onClick(String gender);
    }
}
