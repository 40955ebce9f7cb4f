/*
 * A single non-cyclic wheel offers the array from a WheelViewBean, which also holds the listener
 * and an index. Confirm hands back the chosen text together with that index unchanged, so the
 * listener can tell which bean the choice came from. Either button dismisses, and the dialog opens
 * at the window bottom.
 */
package com.app.ehang.copter.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

import com.app.ehang.copter.R;
import com.app.ehang.copter.bean.WheelViewBean;
import com.app.ehang.copter.dialog.base.BaseDialog;
import com.app.ehang.copter.widget.wheelview.ArrayWheelAdapter;
import com.app.ehang.copter.widget.wheelview.WheelView;

/**
 * Bottom wheel over the bean's choices, opened on the first one. Confirming hands the chosen text
 * and the bean's index to the bean's listener.
 */
public class CommonWheel extends BaseDialog {
    private WheelView wheelView;
    private WheelViewBean wheelViewBean;

    public CommonWheel(Context context, WheelViewBean wheelViewBean) {
        super(context, R.style.myWheelDialog);
        this.wheelViewBean = wheelViewBean;
        setContentView(R.layout.dialog_change_wheel);
        wheelView = (WheelView) findViewById(R.id.wvLeft);
        wheelView.setCyclic(false);
        wheelView.setAdapter(new ArrayWheelAdapter<>(wheelViewBean.getArray()));
        findViewById(R.id.wvCenter).setVisibility(View.GONE);
        findViewById(R.id.wvRight).setVisibility(View.GONE);
        findViewById(R.id.btnNegative).setOnClickListener(this);
        findViewById(R.id.btnPositive).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Unlike the gender and birth dialogs, this one dismisses before calling the listener.
        dismiss();
        if (v.getId() == R.id.btnPositive && wheelViewBean.getOnCommonWheelListener() != null) {
            // The wheel keeps its position after dismiss, so the text read here is still the
            // user's choice.
            wheelViewBean.getOnCommonWheelListener().onClick(wheelView.getCurrentText(), wheelViewBean.getIndex());
        }
    }

    @Override
    public void show() {
        getWindow().setGravity(Gravity.BOTTOM);
        super.show();
    }

    public interface OnCommonWheelListener {
        void onClick(String str, int index);
    }
}
