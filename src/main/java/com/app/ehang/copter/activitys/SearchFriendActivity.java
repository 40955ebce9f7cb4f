/*
 * Searches for users by name and shows the matches in a list, two per row. A click on the search
 * button checks the trimmed input, shows the progress dialog and posts the name, with the value of
 * getElralioNet().getMyID(), to the user-search URL. The success callback rebuilds friendBeans,
 * the list behind the adapter, and refreshes the ListView. The progress dialog also acts as a busy
 * flag, so initListView, which creates it, must run before a search is accepted.
 */
package com.app.ehang.copter.activitys;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.adapter.SearchFriendAdapter;
import com.app.ehang.copter.bean.FriendBean;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.WidgetUtil;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SearchFriendActivity extends BaseActivity {

    @ViewInject(R.id.btn_close)
    Button btn_close;

    @ViewInject(R.id.btn_search)
    Button btn_search;

    @ViewInject(R.id.et_search_name)
    EditText et_search_name;

    @ViewInject(R.id.friend_list)
    ListView friend_list;


    /**
     * Created once over friendBeans. The same list object is changed in place, so each change
     * needs notifyDataSetChanged before the ListView shows it.
     */
    SearchFriendAdapter searchFriendAdapter;
    /**
     * Each element is one display row: the first friend of a pair with the second attached through
     * setFriendBean, or an empty FriendBean used as filler.
     */
    List<FriendBean> friendBeans = new ArrayList<>();
    ProgressDialog searchingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_friend);
        ViewUtils.inject(this);
        initListView();
    }

    /**
     * 初始化列表
     */
    private void initListView() {
        searchFriendAdapter = new SearchFriendAdapter(friendBeans, this);
        friend_list.setAdapter(searchFriendAdapter);
        initSearchingDialog();
    }


    @OnClick({R.id.btn_close, R.id.btn_search})
    public void clickEvent(View view) {
        switch (view.getId()) {
            case R.id.btn_close:
                finish();
                break;
            case R.id.btn_search:
                String str = et_search_name.getText().toString().trim();
                if (StringUtil.isTrimEmpty(str)) {
                    // Empty input sends the localized warning through the same CopterUtil dimiss
                    // helper that the request callbacks use, and no request is made.
                    CopterUtil.newInstance().dimiss(getString(R.string.search_friend_content_empty), searchingDialog, getApplicationContext());
                } else {
                    // A showing dialog means a search is still running, so repeated clicks are
                    // dropped until a callback dismisses it.
                    if (searchingDialog == null || searchingDialog.isShowing()) {
                        return;
                    }
                    searchingDialog.show();
                    // 收起键盘
                    WidgetUtil.hideSoftInput(et_search_name);

                    searchFriend(str);
                }
                break;
        }
    }

    private void initSearchingDialog() {
        if (searchingDialog == null) {
            searchingDialog = new ProgressDialog(this);
            searchingDialog.setMessage(getString(R.string.search_friend_ing_btn));
        }
    }


    /**
     * 搜索朋友
     */
    private void searchFriend(String name) {
        // Old results are cleared and the list is redrawn before the request goes out. A failed or
        // unparsable response therefore leaves an empty list, not stale matches.
        friendBeans.clear();
        searchFriendAdapter.notifyDataSetChanged();
        EhHttpUtils.post(PropertiesUtils.SEARCH_USER_URL.value(), new HttpCallback() {

            @Override
            public void onStart() {
                super.onStart();
            }

            @Override
            public void onCancelled() {
                super.onCancelled();
            }

            @Override
            public void onFailure(HttpException exception, String msg) {
                CopterUtil.newInstance().dimiss(msg, searchingDialog, getApplicationContext());
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                super.onLoading(total, current, isUploading);
            }

            @Override
            public void onSuccess(String result) {

                // The dialog is dismissed with an empty message before parsing, so it closes even
                // when the JSON turns out to be invalid.
                CopterUtil.newInstance().dimiss("", searchingDialog, getApplicationContext());
                try {
                    friendBeans.clear();
                    Type listType = new TypeToken<List<FriendBean>>() {
                    }.getType();

                    List<FriendBean> temp = GsonUtil.getGson().fromJson(result, listType);
                    // A null from Gson, as for an empty body, is treated as zero results.
                    if (temp == null) {
                        temp = new ArrayList<>();
                    }
                    if (temp.size() == 0) {
                        ToastUtil.showLongToast(getApplicationContext(), getString(R.string.not_found_friend_text));
                    }
                    // 每行显示两个好友
                    for (int i = 0; i < temp.size(); i++) {
                        // Only even indices start a row, and each odd one becomes the partner of
                        // the row before it. With 5 results, rows start at 0, 2 and 4: 0 is paired
                        // with 1 and 2 with 3, while 4 has no partner because 5 - 1 > 4 fails.
                        if (i % 2 == 0) {
                            FriendBean bean = temp.get(i);
                            if (temp.size() - 1 > i) {
                                bean.setFriendBean(temp.get(i + 1));
                            }
                            friendBeans.add(bean);
                        }
                    }

                    // 不足四行时补空行
                    if (friendBeans.size() < 4) {
                        // Padding keeps at least four rows. The 3 rows of the example get 1 empty
                        // FriendBean, and zero results give 4 empty rows after the not-found
                        // toast.
                        int missing = 4 - friendBeans.size();
                        for (int i = 0; i < missing; i++) {
                            friendBeans.add(new FriendBean());
                        }
                    }
                    searchFriendAdapter.notifyDataSetChanged();
                    // Scrolls back to the top so a new result set does not open at the old scroll
                    // position.
                    friend_list.setSelection(0);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }

            }
        }, name, CopterUtil.newInstance().getElralioNet().getMyID());
    }
}
