/*
 * Bottom dialog with one non-cyclic wheel of two choices for the profile's sex. Confirming writes
 * the selected index into the static MineFragment.profile and posts an UPDATE_PROFILE event on the
 * default EventBus so subscribers can refresh. The left button only closes the dialog.
 */
package com.app.ehang.copter.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.MineFragment;
import com.app.ehang.copter.bean.DialogMessage;
import com.app.ehang.copter.dialog.base.BaseDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.widget.wheelview.ArrayWheelAdapter;
import com.app.ehang.copter.widget.wheelview.WheelView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class PlaceSelectWheelDialog extends BaseDialog {
    View view = null;
    WheelView wheelView1;
    WheelView wheelView2;
    TextView btn_left ;
    TextView btn_right ;
    private static Bitmap portraitBitmap;


    public PlaceSelectWheelDialog(Context context, DialogMessage message) {
        super(context, R.style.myWheelDialog, message);
        wheelView1 = null;
        wheelView2 = null;
        // The layout is inflated and wired in the constructor, so every view exists before show.
        view = LayoutInflater.from(context).inflate(R.layout.dialog_place_select_wheelview, null);
        setContentView(view);
        initWheelView(view);
        btn_left = (TextView) view.findViewById(R.id.btnNegative);
        btn_right = (TextView) view.findViewById(R.id.btnPositive);
        btn_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        btn_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the wheel index, 0 for the first list entry and 1 for the second;
                // MineFragment.profile must be non-null here.
                MineFragment.profile.sex=wheelView1.getCurrentItem();
                MessageEvent event=new MessageEvent();
                event.setEventType(EventType.UPDATE_PROFILE);
                // The profile is changed before the event is posted, so subscribers read the new
                // value.
                EventBus.getDefault().post(event);
                dismiss();
            }
        });


    }

    private void initWheelView(View view) {
        wheelView1 = (WheelView) view.findViewById(R.id.wvLeft);
        // Non-cyclic, so scrolling stops at either end instead of wrapping around.
        wheelView1.setCyclic(false);
        List<String> list1 = new ArrayList<>();
        list1.add("男");
        list1.add("女");
        wheelView1.setAdapter(new ArrayWheelAdapter<>(list1));
    }

    @Override
    public void show() {
        // Gravity is reapplied on every show so the dialog always opens at the bottom.
        getWindow().setGravity(Gravity.BOTTOM);
        super.show();
    }

}
