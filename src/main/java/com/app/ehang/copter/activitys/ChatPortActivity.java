/*
 * Shows a one-to-one chat with the friend stored under the "current_chat_friend" cache key,
 * sending text and gallery images and listing the conversation. chatDetailBeanList is the one list
 * behind ChatAdapter. Local sends append to it directly, while incoming messages, images and the
 * loaded history arrive as MessageEvents on the main thread and update the same list. onCreate
 * must inject views and read the friend before anything else, since initView, sendImage and the
 * event handlers all use friend. A "picturePath" extra lets another screen open the chat and send
 * that image at once.
 */
package com.app.ehang.copter.activitys;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.adapter.ChatAdapter;
import com.app.ehang.copter.bean.ChatDetailBean;
import com.app.ehang.copter.bean.thread.Type;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.base.BaseThread;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.elralio.net.UserClass;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChatPortActivity extends BaseActivity {

    /**
     * Created lazily by getAdapter around chatDetailBeanList, so edits to that list show only
     * after notifyDataSetChanged.
     */
    ChatAdapter chatAdapter = null;

    @ViewInject(R.id.btn_back)
    Button btn_back;
    @ViewInject(R.id.btn_send)
    Button btn_send;
    @ViewInject(R.id.btn_pick_image)
    Button btn_pick_image;

    @ViewInject(R.id.user_name)
    TextView tv_userName;
    @ViewInject(R.id.send_content)
    EditText et_send_content;

    @ViewInject(R.id.lv_chatDetail)
    ListView lv_chatDetail;
    /**
     * Chat partner read from the shared cache in onCreate; null means no contact was chosen, and
     * the activity closes straight away.
     */
    UserClass.UserProperty friend;

    List<ChatDetailBean> chatDetailBeanList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_page);
        ViewUtils.inject(ChatPortActivity.this);
        friend = (UserClass.UserProperty) CopterUtil.newInstance().getCache().get("current_chat_friend");
        initView();
        initChatDetailListView();
        if (friend == null) {
            ToastUtil.showLongToast(this, getString(R.string.pls_select_contact_then_send_pic_text));
            finish();
        } else {
            // Asks for this friend's stored record; the GET_USER_CHAT_RECORD handler below clears
            // the list and refills it with whatever records that event carries.
            CopterUtil.newInstance().getChatRecord(friend.getUserID());
            Bundle bundle = getIntent().getExtras();
            // An optional picturePath extra is sent at once; a missing bundle or a blank path
            // sends nothing.
            if (bundle != null) {
                String picturePath = getIntent().getExtras().getString(
                        "picturePath");
                if (!StringUtil.isBlank(picturePath)) {
                    sendImage(picturePath);
                }
            }
        }

    }

    private void initChatDetailListView() {
        lv_chatDetail.setAdapter(getAdapter());
    }

    private BaseAdapter getAdapter() {
        if (chatAdapter == null) {
            chatAdapter = new ChatAdapter(this, chatDetailBeanList);
        }
        return chatAdapter;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only portrait is supported: turning to landscape closes the chat instead of rebuilding
        // it.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            finish();
        }
    }

    private void initView() {
        if (friend != null) {
            tv_userName.setText((friend).getUserNick());
        }
    }

    private void initAdapter() {

    }

    @Override
    @OnClick({R.id.btn_back, R.id.btn_send, R.id.btn_pick_image})
    public void OnClickEvent(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                finish();
                // Clears the static current user of ChatActivity2 when leaving through the back
                // button.
                ChatActivity2.currentUser = null;
                break;
            case R.id.btn_pick_image:
                pickImage();
                break;
            case R.id.btn_send:
                sendMessage();
                break;
            default:
                break;
        }
    }

    /**
     * Pick image from gallery
     */
    private void pickImage() {
        Intent i = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Request code 1000 is matched in onActivityResult; any other code, a cancel or missing
        // data shows the cancelled toast instead.
        startActivityForResult(i, 1000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000
                && resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();
            // Turns the gallery's content URI into a file path, which is both sent and stored as
            // the item's content.
            String picturePath = CopterUtil.newInstance().getUriPath(selectedImage);
            sendImage(picturePath);
        } else {
            ToastUtil.showLongToast(this, getString(R.string.send_image_cancle_text));
        }
    }

    private void sendImage(String picturePath) {
        // Pictures go only to an online friend; otherwise a toast appears and nothing is added or
        // stored.
        if (friend.isUserOnline()) {
            CopterUtil.newInstance().getElralioNet().SendPicture(friend.getUserID(), picturePath);
            ChatDetailBean chatDetailBean = new ChatDetailBean();
            chatDetailBean.setContent(picturePath);
            chatDetailBean.setDetailType(3);
            chatDetailBean.setType(5);
            chatDetailBean.setMyId(CopterUtil.newInstance().getElralioNet().getMyID());
            chatDetailBean.setUserId(friend.getUserID());
            chatDetailBean.setDate(new Date());
            // The sent picture is shown locally at once from its file path, without waiting for
            // any reply.
            chatDetailBeanList.add(chatDetailBean);
            chatAdapter.notifyDataSetChanged();
            try {
                // Queues the record on the shared database queue under code 1000; if queuing fails
                // the error is only printed, so the item stays on screen but may not be stored.
                BaseThread.DB_queue.put(new Type(1000, chatDetailBean));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Scroll-to-bottom goes through the event bus; this class only logs that event before
            // handing it to the base class.
            EventBus.getDefault().post(new MessageEvent(EventType.SCROLLVIEW_SCROLL_TO_BOTTOM));
        } else {
            ToastUtil.showLongToast(this,
                    getString(R.string.send_image_user_offline_text));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case MESSAGE_RECEIVED:
                ChatDetailBean chatDetailBean = (ChatDetailBean) event.getArgs();
                // Messages from any other user are ignored here, so only this conversation's items
                // are added.
                if (CopterUtil.newInstance().compareUser(chatDetailBean.getUser(), friend)) {
                    chatAdapter.addItem(chatDetailBean);
                }
                break;
            case IMAGE_REV:
                ChatDetailBean chatDetailBean1 = (ChatDetailBean) event.getArgs();
                if (CopterUtil.newInstance().compareUser(chatDetailBean1.getUser(), friend)) {
                    CopterUtil.newInstance().getRevFileChatKey(chatDetailBean1.getUserId());
                    String fileName = CopterUtil.newInstance().getRevFileDir() + chatDetailBean1.getContent();
                    chatDetailBeanList.add(chatDetailBean1);
                    chatAdapter.notifyDataSetChanged();
                }
                break;
            case GET_USER_CHAT_RECORD:
                // History replaces the whole list, so items added before it arrived disappear
                // unless the record includes them.
                chatDetailBeanList.clear();
                List<ChatDetailBean> chatRecords = (List<ChatDetailBean>) event.getArgs();
                if (chatRecords != null && chatRecords.size() > 0) {
                    chatDetailBeanList.addAll(chatRecords);
                }
                chatAdapter.notifyDataSetChanged();
                // Selects the last row to show the newest message; with an empty list the position
                // is -1.
                lv_chatDetail.setSelection(chatAdapter.getCount() - 1);
                break;
            case SCROLLVIEW_SCROLL_TO_BOTTOM:
                LogUtils.d("SCROLLVIEW_SCROLL_TO_BOTTOM");
            default:
                break;
        }
        // Every event, handled here or not, is passed on to the base class afterwards.
        super.onEventMainThread(event);
    }

    /**
     * Send message to friend
     */
    private void sendMessage() {
        String content = et_send_content.getText().toString();
        // Only null or zero-length text is rejected before any network call; text of spaces alone
        // is still sent.
        if (TextUtils.isEmpty(content)) {
            ToastUtil.showLongToast(this, getString(R.string.content_can_not_be_null_text));
            return;
        } else {
            // When sending fails the input is kept for a retry; on success the message is appended
            // locally and the field is cleared.
            boolean flag = CopterUtil.newInstance().sendMessage(content, friend);
            if (flag) {

                String myId = CopterUtil.newInstance().getElralioNet().getMyID();
                ChatDetailBean chatDetailBean = new ChatDetailBean(myId, friend.getUserID()
                        , content, new Date(), 4, 2);
                chatAdapter.addItem(chatDetailBean);
                et_send_content.setText(getString(R.string.empty_text));
                EventBus.getDefault().post(new MessageEvent(EventType.SCROLLVIEW_SCROLL_TO_BOTTOM));
            } else {
                ToastUtil.showLongToast(this, getString(R.string.send_content_failed_text));
            }
        }

    }
}
