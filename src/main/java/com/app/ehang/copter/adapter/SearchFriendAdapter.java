/*
 * Fills a list in which each row shows two search results side by side, so the count is rows, not
 * users. The row's own bean fills the left slot and the bean it carries fills the right one. Rows
 * are inflated once and then reused. showFriend resets every visible field of a slot on each bind.
 * Each portrait starts as the default image and, when an ico name exists, is handed to CopterUtil
 * to load into the ImageView.
 */
package com.app.ehang.copter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.bean.FriendBean;
import com.app.ehang.copter.utils.CopterUtil;

import java.util.List;

/**
 * Friend search results, two a row: each row's bean and the bean it carries. Empty beans fill
 * blank rows.
 */
public class SearchFriendAdapter extends BaseAdapter {
    /**
     * Each entry is one row; the row's second user hangs off it through getFriendBean.
     */
    private List<FriendBean> items;
    private Context context;

    public SearchFriendAdapter(List<FriendBean> items, Context context) {
        this.items = items;
        this.context = context;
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
        // Reusing convertView is sound only because showFriend rewrites the visibility and nick of
        // both slots on every call.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_search_friend, parent, false);
        }
        FriendBean bean = items.get(position);
        showFriend(bean, (ImageView) convertView.findViewById(R.id.ivFriendIcon1), (TextView) convertView.findViewById(R.id.tvFriendNick1));
        // On a row holding one user, getFriendBean is null and showFriend blanks the right slot.
        showFriend(bean.getFriendBean(), (ImageView) convertView.findViewById(R.id.ivFriendIcon2), (TextView) convertView.findViewById(R.id.tvFriendNick2));
        return convertView;
    }

    private void showFriend(FriendBean friend, ImageView icon, TextView nick) {
        // A slot shows only for a non-null bean with an id, so the empty beans that pad a row come
        // out blank. INVISIBLE rather than GONE keeps the slot's space, so the two columns stay
        // aligned.
        boolean isShown = friend != null && friend.id != null;
        icon.setVisibility(isShown ? View.VISIBLE : View.INVISIBLE);
        nick.setText(isShown ? friend.nick : "");
        if (isShown) {
            // The portrait is reset first so a reused row never keeps the previous friend's
            // picture; with no ico, the default stays.
            icon.setImageResource(R.mipmap.default_icon);
            if (friend.ico != null) {
                CopterUtil.newInstance().getFriendIcon(friend.ico, icon);
            }
        }
    }
}
