/*
 * Parses the province/city resource array into two parallel lists, where entry i of cities holds
 * the cities of province i. The province wheel drives the city wheel, which is rebuilt from the
 * matching list whenever the province changes. setAddress preselects a pair. Confirm reports the
 * texts both wheels show, and either button closes the dialog, which opens anchored to the window
 * bottom.
 */
package com.app.ehang.copter.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.NumberPicker;

import com.app.ehang.copter.R;
import com.app.ehang.copter.dialog.base.BaseDialog;
import com.app.ehang.copter.widget.wheelview.ArrayWheelAdapter;
import com.app.ehang.copter.widget.wheelview.WheelView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bottom wheels for province and city. Each entry of the array address_provinces reads
 * "province:city,city,...". Confirming hands the chosen pair to the listener.
 */
public class ChangeAddressDialog extends BaseDialog implements NumberPicker.OnValueChangeListener {
    private WheelView wvProvince, wvCity;
    /**
     * provinces and cities stay parallel: both are appended together in the constructor and
     * indexed by the same province position.
     */
    private List<String> provinces = new ArrayList<>();
    private List<List<String>> cities = new ArrayList<>();
    private OnAddressCListener addressListener;

    public ChangeAddressDialog(Context context) {
        super(context, R.style.myWheelDialog);
        setContentView(R.layout.dialog_change_wheel);
        for (String entry : context.getResources().getStringArray(R.array.address_provinces)) {
            // An entry needs a ':' followed by cities, because parts[1] is read unconditionally;
            // "A:x,y" gives province "A" with cities [x, y].
            String[] parts = entry.split(":");
            provinces.add(parts[0]);
            cities.add(Arrays.asList(parts[1].split(",")));
        }
        wvProvince = (WheelView) findViewById(R.id.wvLeft);
        wvCity = (WheelView) findViewById(R.id.wvCenter);
        // The shared layout's third wheel has no use here.
        findViewById(R.id.wvRight).setVisibility(View.GONE);
        wvProvince.setAdapter(new ArrayWheelAdapter<>(provinces));
        // At least one array entry is needed; the city wheel starts with the first province's
        // cities.
        wvCity.setAdapter(new ArrayWheelAdapter<>(cities.get(0)));
        wvProvince.setOnValueChangedListener(this);
        findViewById(R.id.btnNegative).setOnClickListener(this);
        findViewById(R.id.btnPositive).setOnClickListener(this);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // Only the province wheel has this listener, so newVal is a province index and maps
        // straight into cities.
        wvCity.setAdapter(new ArrayWheelAdapter<>(cities.get(newVal)));
    }

    /**
     * Names not in the list leave the wheel where it is.
     */
    public void setAddress(String province, String city) {
        int p = provinces.indexOf(province);
        if (p >= 0) {
            wvProvince.setCurrentItem(p);
            // The city wheel is rebuilt here directly rather than through the change callback, so
            // it matches the chosen province.
            wvCity.setAdapter(new ArrayWheelAdapter<>(cities.get(p)));
            // The city is looked up only within the chosen province; an unknown city leaves the
            // rebuilt wheel where it is.
            int c = cities.get(p).indexOf(city);
            if (c >= 0) {
                wvCity.setCurrentItem(c);
            }
        }
    }

    public void setAddresskListener(OnAddressCListener addressListener) {
        this.addressListener = addressListener;
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The negative button reports nothing and only falls through to dismiss.
        if (v.getId() == R.id.btnPositive && addressListener != null) {
            addressListener.onClick(wvProvince.getCurrentText(), wvCity.getCurrentText());
        }
        dismiss();
    }

    @Override
    public void show() {
        // Gravity is set before super.show on every showing, so the dialog always appears at the
        // bottom.
        getWindow().setGravity(Gravity.BOTTOM);
        super.show();
    }

    public interface OnAddressCListener {
        void onClick(String province, String city);
    }
}
