/*
 * Shows a swipeable three-page introduction through a ViewPager fed by FeatureAdapter. Each page
 * is an inflated layout with a full-size picture as its background and the matching caption
 * picture in its ImageView. A row of dot ImageViews marks the current page and is updated from
 * onPageSelected. The start button is visible only once the last page is reached. Pressing it just
 * closes the screen when the isfromMainActivity extra is set; otherwise it records the guide step
 * in preferences and opens LoginActivity2. Bitmaps decoded during setup are recycled in onDestroy.
 */
package com.app.ehang.copter.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.adapter.FeatureAdapter;
import com.app.ehang.copter.utils.PictureOpration;
import com.app.ehang.copter.utils.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class FeatureActivity extends GhostBaseActivity implements ViewPager.OnPageChangeListener {

    private ViewPager vp;
    private FeatureAdapter vpAdapter;
    private List<View> views;
    private Button ibStart;
    // 底部小白点
    private LinearLayout llDot;
    /**
     * pics and pics_word are parallel arrays: index i gives the background and the caption of page
     * i, so both must keep the same length.
     */
    private static int[] pics = {R.mipmap.icon_guide_pages_one2, R.mipmap.icon_guide_pages_two2, R.mipmap.icon_guide_pages2,};
    private static int[] pics_word = {R.mipmap.icon_guide_pages_one2_word, R.mipmap.icon_guide_pages_two2_word, R.mipmap.icon_guide_pages2_word,};
    /**
     * This list is static, so it outlives any single activity instance; initDotView clears it
     * before refilling it.
     */
    private static List<ImageView> dotList = new ArrayList<ImageView>(pics.length);
    private boolean isFromMainActivity = false;
    /**
     * Also static; it holds the bitmaps decoded in initView so that onDestroy can recycle them.
     */
    private static List<Bitmap> bitmapList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_welcome);
        initView();
    }

    private void initView() {
        views = new ArrayList<View>();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        bitmapList = new ArrayList<Bitmap>();
        // The dots must exist before setCurDot(0) below highlights the first one.
        initDotView();

        for (int i = 0; i < pics.length; i++) {
            View view = LayoutInflater.from(this).inflate(R.layout.guide_adapter, null);
            ImageView mImageView = (ImageView) view.findViewById(R.id.image);
            mImageView.setImageResource(pics_word[i]);
            // Each decoded bitmap is kept in bitmapList so it can be recycled in onDestroy; the
            // page itself draws pics[i] as a resource background.
            Bitmap mBitMap = PictureOpration.createLittleMemoryBitMap(this, pics[i]);
            bitmapList.add(mBitMap);
            view.setBackgroundResource(pics[i]);
            views.add(view);
        }
        vp = (ViewPager) findViewById(R.id.viewpager);
        ibStart = (Button) findViewById(R.id.ibStart);
        vpAdapter = new FeatureAdapter(views);
        vp.setAdapter(vpAdapter);
        vp.setOnPageChangeListener(this);
        setCurDot(0);
        // The extra key is spelled exactly as it stands here and is case-sensitive; it defaults to
        // false, which leads to the login path.
        isFromMainActivity = getIntent().getBooleanExtra("isfromMainActivity", false);
        ibStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isFromMainActivity) {
                    // Returning to the existing main screen: stop the sensor and location
                    // listeners, then finish, without touching preferences.
                    unRegisterSensorManagerListeners();
                    unRegisterLocationChangeListener();
                    finishActivity();
                } else {
                    // Stores step 1 under the key prefrenceGuideStep, spelled as it stands, before
                    // moving on to login.
                    PreferenceUtil.putInt("prefrenceGuideStep", 1);
                    Intent intent = new Intent(FeatureActivity.this, LoginActivity2.class);
                    startActivity(intent);
                    finishActivity();
                }
            }
        });
    }


    private void initDotView() {

        llDot = (LinearLayout) findViewById(R.id.llDots);
        // Drop dots left over from an earlier instance of this activity
        dotList.clear();

        for (int i = 0; i < pics.length; i++) {// 循环加入点点
            // 新建图片
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.mipmap.icon_feature_dot);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);// 设置宽高
            // Margins are in raw pixels, not dp, so adjacent dots sit 20 px apart (10 right plus
            // 10 left) on every screen density.
            layoutParams.leftMargin = 10;// 设置距离左边的间距
            layoutParams.rightMargin = 10;
            llDot.addView(imageView, layoutParams);
            dotList.add(imageView);
        }
    }

    // 设置当前页
    private void setCurView(int position) {
        // Ignores positions outside the page range; with three pages, only 0, 1 and 2 pass.
        if (position < 0 || position >= pics.length) {
            return;
        }
        vp.setCurrentItem(position);
    }

    // 设置当前的点
    private void setCurDot(int positon) {
        if (positon < 0 || positon >= pics.length) {
            return;
        }
        draw_Point(positon);
    }

    /**
     * 绘制指示点
     */
    public void draw_Point(int index) {
        // Exactly one dot gets the pressed image; for example, index 1 marks the middle of three
        // dots and resets dots 0 and 2.
        for (int i = 0; i < dotList.size(); i++) {
            if (index == i) {
                dotList.get(i).setBackgroundResource(R.mipmap.icon_feature_dot_pressed);
            } else {
                dotList.get(i).setBackgroundResource(R.mipmap.icon_feature_dot);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
        // arg0 is the leftmost visible page. With three pages, the button appears once position 2
        // is reached and hides again as soon as a drag back reports position 1.
        if (arg0 >= pics.length - 1) {
            ibStart.setVisibility(View.VISIBLE);
        } else {
            ibStart.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onPageSelected(int idx) {
        // 设置底部小点选中状态
        setCurDot(idx);
        // The pager already shows idx when this callback runs, so this call does not move it to
        // another page.
        setCurView(idx);
    }

    @Override
    protected void onDestroy() {
        unRegisterSensorManagerListeners();
        unRegisterLocationChangeListener();
        super.onDestroy();
        // Recycles every bitmap not yet recycled; because the list is static, it holds what the
        // most recent initView built.
        if (bitmapList != null) {
            for (Bitmap bitmap : bitmapList) {
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            System.gc();
        }
    }
}
