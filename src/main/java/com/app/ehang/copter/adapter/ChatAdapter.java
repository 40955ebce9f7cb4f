package com.app.ehang.copter.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.ChatActivity2;
import com.app.ehang.copter.bean.ChatDetailBean;
import com.app.ehang.copter.bean.UserIcoBean;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.DateUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages of one chat. Types 1 and 2 are received, 4 and 5 sent (right-aligned); detailType 2
 * is text, 3 a picture. A sent picture's row puts its progress TextView and its error ImageView
 * into the CopterUtil cache under the send-file and send-image keys, where UserListenerImpl
 * updates them.
 */
public class ChatAdapter extends BaseAdapter {
    /**
     * Send-image key to whether that send failed; an entry is dropped to make the row read the
     * failure flag (a preference under the same key) again.
     */
    public static Map<String, Boolean> errorMap = new HashMap<>();
    private Context context;
    private List<ChatDetailBean> items;

    public ChatAdapter(Context context, List<ChatDetailBean> items) {
        this.context = context;
        this.items = items;
    }

    public void addItem(ChatDetailBean bean) {
        items.add(bean);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_detail, parent, false);
        }
        ChatDetailBean bean = items.get(position);
        boolean isSent = bean.getType() == 4 || bean.getType() == 5;
        boolean isImage = bean.getDetailType() == 3;
        ((LinearLayout) convertView).setGravity(isSent ? Gravity.END : Gravity.START);
        ImageView ivChatIcon = (ImageView) convertView.findViewById(R.id.ivChatIcon);
        TextView tvChatContent = (TextView) convertView.findViewById(R.id.tvChatContent);
        ImageView ivChatImage = (ImageView) convertView.findViewById(R.id.ivChatImage);
        TextView tvChatProgress = (TextView) convertView.findViewById(R.id.tvChatProgress);
        ImageView ivChatError = (ImageView) convertView.findViewById(R.id.ivChatError);
        Object lastId = ivChatError.getTag();
        if (lastId != null) {
            CopterUtil owner = CopterUtil.newInstance();
            String lastKey = owner.getSendImageChatKey((String) lastId);
            if (owner.getCache().get(lastKey) == ivChatError) {
                // Detached views keep the send followed while its row is off screen.
                owner.getCache().put(lastKey, new ImageView(context));
                owner.getCache().put(owner.getSendFileChatKey((String) lastId), new TextView(context));
            }
            ivChatError.setTag(null);
        }
        ((TextView) convertView.findViewById(R.id.tvChatDate)).setText(bean.getDate() == null ? "" : DateUtil.toString(bean.getDate()));

        ivChatIcon.setImageResource(R.mipmap.default_icon);
        if (!isSent) {
            CopterUtil.newInstance().getFriendIcon(new UserIcoBean(bean.getUserId()), ivChatIcon);
        } else if (ChatActivity2.myIcon != null) {
            ImageLoader.getInstance().displayImage(ChatActivity2.myIcon, ivChatIcon);
        }
        tvChatContent.setVisibility(isImage ? View.GONE : View.VISIBLE);
        ivChatImage.setVisibility(isImage ? View.VISIBLE : View.GONE);
        tvChatProgress.setVisibility(View.GONE);
        ivChatError.setVisibility(View.GONE);
        if (!isImage) {
            tvChatContent.setText(bean.getContent());
            return convertView;
        }
        CopterUtil cu = CopterUtil.newInstance();
        // A received picture is stored under its name in the receive folder; a sent one is the
        // picked file itself.
        String path = isSent ? bean.getContent() : cu.getRevFileDir() + bean.getContent();
        ImageLoader.getInstance().displayImage("file://" + path, ivChatImage);
        if (isSent) {
            String id = bean.getUserId() + bean.getMyId() + new File(bean.getContent()).getName();
            String imageKey = cu.getSendImageChatKey(id);
            Boolean isFailed = errorMap.get(imageKey);
            if (isFailed == null) {
                isFailed = PreferenceUtil.getBoolean(imageKey, false);
                errorMap.put(imageKey, isFailed);
            }
            ivChatError.setVisibility(isFailed ? View.VISIBLE : View.GONE);
            // Only a send not yet finished (finishing caches null) is followed, by the row
            // now showing it.
            if (!cu.getCache().containsKey(imageKey) || cu.getCache().get(imageKey) != null) {
                cu.getCache().put(imageKey, ivChatError);
                cu.getCache().put(cu.getSendFileChatKey(id), tvChatProgress);
                ivChatError.setTag(id);
            }
        }
        return convertView;
    }
}
