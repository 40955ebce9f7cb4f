/*
 * Shows the steps for updating camera firmware from an SD card. onCreate inflates the layout and
 * sets an action bar whose back icon closes the screen. It wires a second back button to do the
 * same, then fills the first step with localized text around a download link.
 */
package com.app.ehang.copter.activitys.NewHome.update;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.utils.ResourceManager;

public class SDCardUpgradeGuiderActivity extends BaseActivity {

    private TextView btnBack;

    private TextView tvHowOne;

    /**
     * Anchor markup whose href and visible text are the same address. It becomes a link only after
     * Html.fromHtml below parses it.
     */
    static final String TargetURL = "<a href=\"http://www.vendor.example/cn/download\">http://www.vendor.example/cn/download</a>";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the findViewById calls, which find nothing and return null without an
        // inflated layout.
        setContentView(R.layout.activity_sdcard_upgrade_guider);


        ActionBarBean actionBarBean = ActionBarBean.build()

            .setTitle(ResourceManager.getString(R.string.ota_camera_firmware_update))

            .setLeftButton(R.drawable.back_icon).setLeftButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            })

            ;

        initActionBar(actionBarBean);


        btnBack = (TextView) findViewById(R.id.btnBack);

        tvHowOne = (TextView) findViewById(R.id.how_one);


        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        // Joins the first localized part, a space, the anchor, a space and the second part, so the
        // link sits mid-sentence.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(ResourceManager.getString(R.string.how_to_upgrade_camera_by_using_sd_card_one_1))
                    .append(" ")
                    .append(TargetURL)
                    .append(" ")
                    .append(ResourceManager.getString(R.string.how_to_upgrade_camera_by_using_sd_card_one_2));

        // Html.fromHtml parses the markup, so the address shows as link-styled text rather than
        // raw tags.
        tvHowOne.setText(Html.fromHtml(stringBuffer.toString()));
    }
}
