/*
 * Fetches the FAQ list from the server with a language code, shows a spinner while it waits, and
 * lists the question titles. onCreateView injects the views, sets the item-click listener, and
 * then starts the first fetch, so every view exists before any callback runs. Tapping a title
 * stores the chosen QuestionBean in FAQDetailActivity.question and opens that screen. A failed
 * request shows a reload button that hides itself and fetches again.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.help;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.FeedbackActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;
import com.app.ehang.copter.animation.AnimationUtil;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.CameraUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.NetUtils;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.io.Serializable;
import java.util.List;

public class FAQFragment extends BaseFragment {

    /**
     * Parameter name sent with the language code in the FAQ request.
     */
    private static final String QUESTION_KEY = "question";
    @ViewInject(R.id.tv_feedback)
    TextView tv_feedback;
    @ViewInject(R.id.listView)
    ListView listView;

    @ViewInject(R.id.loading)
    View loading;
    @ViewInject(R.id.iv_loading)
    View iv_loading;
    @ViewInject(R.id.question_reload)
    TextView question_reload;
    @ViewInject(R.id.ll_question)
    LinearLayout ll_question;

    public static FAQFragment newInstance() {
        FAQFragment fragment = new FAQFragment();
        return fragment;
    }

    FAQListAdapter faqListAdapter;
    /**
     * Assigned only when a response parses. The click listener indexes into it by row position,
     * which matches the adapter's order.
     */
    List<QuestionBean> questionBeanList;

    /**
     * Gson fills it from JSON whose keys match the field names title and content.
     */
    public static class QuestionBean implements Serializable {
        private String title;
        private String content;

        public String getTitle() {
            return title;
        }

        /**
         * Setters return this so calls can be chained.
         */
        public QuestionBean setTitle(String title) {
            this.title = title;
            return this;
        }

        public String getContent() {
            return content;
        }

        public QuestionBean setContent(String content) {
            this.content = content;
            return this;
        }
    }

    class FAQListAdapter extends BaseAdapter {
        List<QuestionBean> questions;
        private LayoutInflater mInflater;

        public FAQListAdapter(List<QuestionBean> questions) {
            this.questions = questions;
            // Inflates with the application context rather than an activity.
            mInflater = LayoutInflater.from(App.getInstance());
        }

        @Override
        public int getCount() {
            return questions.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            QuestionBean question = questions.get(position);

            ViewHolder viewHolder;
            // Reuses a recycled row when there is one and gets its ViewHolder from the tag.
            // Otherwise it inflates a new row and stores a holder on it.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.faq_listview_item, null);
                viewHolder = new ViewHolder();
                viewHolder.tv_title = (TextView) convertView.findViewById(R.id.faq_title);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (viewHolder != null) {
                viewHolder.tv_title.setText(question.getTitle());
            }
            return convertView;
        }

        public class ViewHolder {
            public TextView tv_title;
        }
    }

    private void getQuestion() {
        // Being offline or on the camera's Wi-Fi only shows a toast. The request below is still
        // sent, and onFailure then offers reload.
        if (!NetUtils.isConnectNet() || CameraUtil.isCameraWifi().isCameraWifi) {
            ToastUtil.showMidToast(ResourceManager.getContext(),
                    ResourceManager.getString(R.string.no_internet_connection_text));
        }
        // "0" asks for Chinese content and "1" for every other language.
        String lang = "1";
        boolean isChinese = VoiceUtil.getInstance().isChinese();
        if (isChinese) lang = "0";
        showLoading();
        EhHttpUtils.post(PropertiesUtils.GET_FAQ_URL.value(), new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                hideLoading();
                // The list area is shown again before the checks below, so an empty or rejected
                // response still reveals whatever adapter was set before.
                ll_question.setVisibility(View.VISIBLE);
                // A blank body or the literal "-6" is treated as no data, and the current list is
                // left unchanged.
                if (StringUtil.isBlank(result) || StringUtil.equals(result, "-6")) {
                    return;
                }
                // Parse errors are logged and swallowed, and questionBeanList keeps its earlier
                // value.
                try {
                    questionBeanList = GsonUtil.getGson().fromJson(result, new TypeToken<List<QuestionBean>>() {
                    }.getType());
                    faqListAdapter = new FAQListAdapter(questionBeanList);
                    listView.setAdapter(faqListAdapter);
                } catch (Throwable throwable) {
                    LogUtils.d(throwable.getLocalizedMessage());
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                hideLoading();
                // The list area stays hidden after showLoading, and only the reload button becomes
                // visible.
                question_reload.setVisibility(View.VISIBLE);
            }
        }, QUESTION_KEY, lang);
    }

    private void showLoadQuestionFailed() {
        hideLoading();
        question_reload.setVisibility(View.VISIBLE);
    }

    private void showLoading() {
        // Starts a spinning animation; hideLoading clears it with clearAnimation.
        Animation animation = AnimationUtil.getCircleAnimation();
        iv_loading.startAnimation(animation);
        loading.setVisibility(View.VISIBLE);
        // Hides the list while loading. Only onSuccess makes it visible again.
        ll_question.setVisibility(View.GONE);
    }

    private void hideLoading() {
        iv_loading.clearAnimation();
        loading.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_faq, container, false);
        ViewUtils.inject(this, view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FAQDetailActivity.question = questionBeanList.get(position);
                startActivity(new Intent(BaseActivity.currentActivity, FAQDetailActivity.class));
            }
        });
        getQuestion();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    @OnClick({R.id.tv_feedback, R.id.question_reload})
    public void OnClickEvent(View v) {
        super.OnClickEvent(v);
        switch (v.getId()) {
            case R.id.tv_feedback:
                BaseActivity.currentActivity.startActivity(new Intent(BaseActivity.currentActivity, FeedbackActivity.class));
                break;
            case R.id.question_reload:
                // The reload button is hidden before retrying, and getQuestion then shows the
                // spinner.
                question_reload.setVisibility(View.GONE);
                getQuestion();
                break;
            default:
                break;
        }
    }
}
