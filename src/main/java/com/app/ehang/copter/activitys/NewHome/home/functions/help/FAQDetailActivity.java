/*
 * Shows the title and body of one FAQ entry and offers a link to the feedback screen. The entry
 * arrives through the static field question, which FAQFragment sets just before starting this
 * activity.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.FeedbackActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.utils.ResourceManager;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class FAQDetailActivity extends BaseActivity {

    /**
     * Static hand-off from FAQFragment. If it is null, the title and content keep their layout
     * defaults. The value stays set after this activity finishes.
     */
    public static FAQFragment.QuestionBean question = null;
    @ViewInject(R.id.faq_title)
    TextView faq_title;

    @ViewInject(R.id.tv_content)
    TextView tv_content;

    @ViewInject(R.id.tv_question_msg)
    TextView tv_question_msg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_detail);
        ViewUtils.inject(this);

        // This must run after ViewUtils.inject, because the TextViews are null until injection.
        if (question != null) {
            faq_title.setText(question.getTitle());
            tv_content.setText(question.getContent());
        }

        ActionBarBean actionBarBean = ActionBarBean.build();
        actionBarBean.setTitle(ResourceManager.getString(R.string.faq_text))
                .setLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        initActionBar(actionBarBean);

        tv_question_msg.setText(R.string.question_unsolved_text);
    }

    @Override
    @OnClick({R.id.tv_feedback})
    public void OnClickEvent(View v) {
        super.OnClickEvent(v);
        switch (v.getId()) {
            case R.id.tv_feedback:
                // Starts the feedback screen from BaseActivity.currentActivity, not from this
                // instance.
                BaseActivity.currentActivity.startActivity(new Intent(BaseActivity.currentActivity, FeedbackActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
