/*
 * Lists the IM friends from CopterUtil's getElralioNet() FriendList and opens a chat with the
 * tapped one. onCreate builds an adapter over UserProperty items and fills it once. The event
 * handler refills it on GET_USER_FRIEND_LIST. Before ChatPortActivity starts, the chosen friend
 * goes both into the static currentUser and into CopterUtil's cache under CURRENT_CHAT_FRIEND_KEY.
 */
package com.app.ehang.copter.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.UserIcoBean;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.CopterUtil;
import com.elralio.net.UserClass;

import java.util.List;

/**
 * 聊天: the IM friend list. Tapping a friend makes it the current chat partner and opens
 * ChatPortActivity with it; the list follows GET_USER_FRIEND_LIST.
 */
public class ChatActivity2 extends BaseActivity {
    /**
     * The friends' portraits, filled by CopterUtil.getFriendsIcon.
     */
    public static List<UserIcoBean> userIcos;
    /**
     * The full URL of the user's own portrait, set by CopterUtil.getMyIcon.
     */
    public static String myIcon;
    /**
     * The friend being chatted with; null when no chat is open.
     */
    public static UserClass.UserProperty currentUser;

    private ArrayAdapter<UserClass.UserProperty> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat2);
        ListView lvFriends = (ListView) findViewById(R.id.lvFriends);
        // The adapter is built without a list, so it keeps its own backing list, which clear and
        // addAll change in place.
        adapter = new ArrayAdapter<UserClass.UserProperty>(this, android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView reuses or inflates simple_list_item_1, a single TextView, which
                // makes the cast hold. Its default toString text is then replaced by the nickname.
                TextView view = (TextView) super.getView(position, convertView, parent);
                UserClass.UserProperty friend = getItem(position);
                view.setText(friend.getUserNick());
                // Offline friends are dimmed to 40% opacity; online ones stay fully opaque.
                view.setAlpha(friend.isUserOnline() ? 1f : 0.4f);
                return view;
            }
        };
        lvFriends.setAdapter(adapter);
        lvFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                currentUser = adapter.getItem(position);
                CopterUtil.newInstance().getCache().put(CURRENT_CHAT_FRIEND_KEY, currentUser);
                startActivity(new Intent(ChatActivity2.this, ChatPortActivity.class));
            }
        });
        refreshFriends();
    }

    private void refreshFriends() {
        // Clearing first keeps a refresh from listing friends twice. When FriendList is null the
        // list is left empty.
        adapter.clear();
        List<UserClass.UserProperty> friends = CopterUtil.newInstance().getElralioNet().FriendList;
        if (friends != null) {
            adapter.addAll(friends);
        }
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        if (event.getEventType() == EventType.GET_USER_FRIEND_LIST) {
            refreshFriends();
        }
        // The base class still gets every event, including GET_USER_FRIEND_LIST, after the list
        // has been refreshed.
        super.onEventMainThread(event);
    }
}
