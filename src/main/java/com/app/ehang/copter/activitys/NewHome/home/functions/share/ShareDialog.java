/*
 * Builds a full-width share dialog whose buttons share either the current flight ranking as a link
 * or the flight record image, depending on the ShareDialogType given to the Builder. The Builder
 * inflates R.layout.bottom_tab_share, sizes the window to the display width and attaches one click
 * listener per button. Each share listener reads static state (MineFragment.profile,
 * FlightRankingsActivity.shareContent and StaticValues.sElralioFlightDetailSharePath) and does
 * nothing unless the profile and its ico are set. The Builder's Context is cast to
 * FlightRankingsActivity for ranking and to FlightRecordDetailsActivity for recordDetail, so it
 * must be that activity. Call create() to get the dialog, then show it.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.share;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.MineFragment;
import com.app.ehang.copter.activitys.NewHome.home.functions.ranking.FlightRankingsActivity;
import com.app.ehang.copter.activitys.NewHome.home.functions.record.FlightRecordDetailsActivity;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.ToastUtil;

public class ShareDialog extends Dialog {
    /**
     * theme is a style resource id; create() always passes R.style.dialog.
     */
    public ShareDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Picks the data each share button sends: ranking sends FlightRankingsActivity.shareContent as
     * a link, and recordDetail sends the image at StaticValues.sElralioFlightDetailSharePath.
     */
    public static enum ShareDialogType {
        recordDetail,
        ranking
    }

    /**
     * Each create() call inflates a fresh layout and overwrites the view fields below, so they
     * describe only the most recently built dialog.
     */
    public static class Builder {

        private Context context;
        /**
         * Set once in the constructor and read by the listeners at click time to choose between
         * link sharing and image sharing.
         */
        private ShareDialogType nowShareDialogType;
        private String title;
        private String message;
        private View tvGrayView;
        private LinearLayout llShare;
        private TextView tvFacebook;
        private TextView tvWechat;
        private TextView tvPengyouquan;
        private TextView tvCancel;

        private String TAG="ShareDialog.Builder";

        /**
         * When the context is a FlightRankingsActivity, the log line reads
         * FlightRankingsActivity.shareContent.shareLink, so shareContent must already be set
         * before the Builder is made on that screen.
         */
        public Builder(Context context, ShareDialogType shareDialogType) {
            if (context instanceof FlightRankingsActivity) {
                Log.d(TAG, "Builder: FlightRankingsActivity");
                FlightRankingsActivity flightRankingsActivity = (FlightRankingsActivity) context;
                Log.d(TAG, "Builder: flightRankingsActivity.shareLink = "+FlightRankingsActivity.shareContent.shareLink);
            } else if (context instanceof FlightRecordDetailsActivity) {
                Log.d(TAG, "Builder: FlightRecordDetailsActivity");
            }
            nowShareDialogType = shareDialogType;
            this.context = context;
        }

        /**
         * 设置Dialog显示的message
         *
         * @param message
         */
        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }


        /**
         * 设置Dialog显示的message
         *
         * @param message
         */
        public Builder setMessage(int message) {
            // getText returns a CharSequence, and the String cast holds only for unstyled text
            // resources, since styled ones come back as a non-String CharSequence.
            this.message = (String) context.getText(message);
            return this;
        }

        /**
         * 设置Dialog显示的title
         *
         * @param title
         */
        public Builder setTitle(int title) {
            this.title = (String) context.getText(title);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        private View contentView;

        public Builder setContentView(View v) {

            contentView = v;
            return this;
        }

        /**
         * Inflates the layout, sizes the window, looks up the buttons, wires their listeners and
         * finally sets the layout as the dialog content.
         */
        public ShareDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ShareDialog dialog = new ShareDialog(context, R.style.dialog);
            View layout = inflater.inflate(R.layout.bottom_tab_share, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

            {

                // The WindowManager comes from BaseActivity.currentActivity rather than from
                // context, so that static must point at a live activity when create() runs.
                WindowManager m = BaseActivity.currentActivity.getWindowManager();
                Display d = m.getDefaultDisplay();  //为获取屏幕宽、高

                android.view.WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
                // Width is the display width in pixels, for example 1080 on a 1080x1920 screen,
                // which makes the dialog span the full width.
                p.width = d.getWidth() ;    //宽度 全屏

                p.x = 0;


                // y is the full display height, for example 1920 on that same screen; where this
                // places the window depends on the gravity from the dialog style.
                p.y = m.getDefaultDisplay().getHeight();


                // Applies the edited attributes p to the dialog's window; editing p alone does not
                // change the window.
                dialog.onWindowAttributesChanged(p);

            }

            llShare = (LinearLayout) layout.findViewById(R.id.llShare);
            tvFacebook = (TextView) layout.findViewById(R.id.tvFacebook);
            tvWechat = (TextView) layout.findViewById(R.id.tvWechat);
            tvPengyouquan = (TextView) layout.findViewById(R.id.tvPengyousquan);
            tvCancel = (TextView) layout.findViewById(R.id.tvCancel);

            tvGrayView = (View) layout.findViewById(R.id.tvGrayView);

            // Only dismisses; nothing is shared and the profile check does not apply here.
            tvCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });


            tvFacebook.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a loaded profile and its ico the click is silently ignored; ico is
                    // also the link thumbnail for ranking shares.
                    if (MineFragment.profile != null && MineFragment.profile.ico != null) {
                        if (nowShareDialogType == ShareDialogType.ranking) {
                            // An empty shareLink means the ranking page is not ready yet, so the
                            // user gets the creating_h5_ranking toast and no loading dialog is
                            // shown.
                            if (FlightRankingsActivity.shareContent.shareLink.equals("")) {
                                ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.creating_h5_ranking));
                            } else {
                                ((FlightRankingsActivity) context).showLoadingDialog();
                                // The title is the global_flight_ranking string with the user's
                                // nick filled in.
                                String titleShare = String.format(ResourceManager.getString(R.string.global_flight_ranking), MineFragment.profile.nick);
                                ShareUtils.shareLinkToFacebook(MineFragment.profile.ico, titleShare, FlightRankingsActivity.shareContent.shareLink, (FlightRankingsActivity) context);
                            }
                        } else if (nowShareDialogType == ShareDialogType.recordDetail) {
                            Uri uri = Uri.parse("file://" + StaticValues.sElralioFlightDetailSharePath);
                            ShareUtils.uploadImageToFacebookServer(uri, (FlightRecordDetailsActivity) context);
                        }
                    }
                }
            });


            // Follows the same checks as the tvFacebook listener but adds a subtitle for ranking
            // links and sends the record image by its path rather than by a URI.
            tvWechat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MineFragment.profile != null && MineFragment.profile.ico != null) {
                        if (nowShareDialogType == ShareDialogType.ranking) {
                            if (FlightRankingsActivity.shareContent.shareLink.equals("")) {
                                ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.creating_h5_ranking));
                            } else {
                                ((FlightRankingsActivity) context).showLoadingDialog();
                                String titleShare = String.format(ResourceManager.getString(R.string.global_flight_ranking), MineFragment.profile.nick);
                                String subTitle = "";
                                // The subtitle depends on shareType: "day", "week" and "total"
                                // each format shareRanking into their own string, so shareType
                                // "week" with rank 12 gives weekly_global_rankings with 12. Any
                                // other value leaves the subtitle empty.
                                if (FlightRankingsActivity.shareContent.shareType.equals("day")) {
                                    subTitle = String.format(ResourceManager.getString(R.string.daily_global_rankings), FlightRankingsActivity.shareContent.shareRanking);
                                } else if (FlightRankingsActivity.shareContent.shareType.equals("week")) {
                                    subTitle = String.format(ResourceManager.getString(R.string.weekly_global_rankings), FlightRankingsActivity.shareContent.shareRanking);
                                } else if (FlightRankingsActivity.shareContent.shareType.equals("total")) {
                                    subTitle = String.format(ResourceManager.getString(R.string.overall_global_rankings), FlightRankingsActivity.shareContent.shareRanking);
                                }

                                ShareUtils.shareLinkToWechatFriend(MineFragment.profile.ico, titleShare, subTitle, FlightRankingsActivity.shareContent.shareLink, (FlightRankingsActivity) context, true);
                            }
                        } else if (nowShareDialogType == ShareDialogType.recordDetail) {
                            ((FlightRecordDetailsActivity) context).showLoadingDialog();
                            // The record image is sent with an empty text and title, so only the
                            // image from sElralioFlightDetailSharePath carries content.
                            String content = "";
                            String titleShare = "";
                            ShareUtils.shareImageToWechatFriend(content, titleShare, StaticValues.sElralioFlightDetailSharePath, (FlightRecordDetailsActivity) context);
                        }
                    }
                }
            });

            // Mirrors the tvWechat listener step for step, but calls shareLinkToMoments and
            // shareImageToMoments instead of the friend variants.
            tvPengyouquan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (MineFragment.profile != null && MineFragment.profile.ico != null) {
                        if (nowShareDialogType == ShareDialogType.ranking) {
                            if (FlightRankingsActivity.shareContent.shareLink.equals("")) {
                                ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.creating_h5_ranking));
                            } else {
                                ((FlightRankingsActivity) context).showLoadingDialog();
                                String titleShare = String.format(ResourceManager.getString(R.string.global_flight_ranking), MineFragment.profile.nick);
                                String subTitle = "";
                                if (FlightRankingsActivity.shareContent.shareType.equals("day")) {
                                    subTitle = String.format(ResourceManager.getString(R.string.daily_global_rankings), FlightRankingsActivity.shareContent.shareRanking);
                                } else if (FlightRankingsActivity.shareContent.shareType.equals("week")) {
                                    subTitle = String.format(ResourceManager.getString(R.string.weekly_global_rankings), FlightRankingsActivity.shareContent.shareRanking);
                                } else if (FlightRankingsActivity.shareContent.shareType.equals("total")) {
                                    subTitle = String.format(ResourceManager.getString(R.string.overall_global_rankings), FlightRankingsActivity.shareContent.shareRanking);
                                }
                                ShareUtils.shareLinkToMoments(MineFragment.profile.ico, titleShare, subTitle, FlightRankingsActivity.shareContent.shareLink, (FlightRankingsActivity) context, true);
                            }
                        } else if (nowShareDialogType == ShareDialogType.recordDetail) {
                            ((FlightRecordDetailsActivity) context).showLoadingDialog();
                            String content = "";
                            String titleShare = "";
                            ShareUtils.shareImageToMoments(content, titleShare, StaticValues.sElralioFlightDetailSharePath, (FlightRecordDetailsActivity) context);
                        }
                    }
                }
            });


            // Runs after every listener is attached, so the returned dialog is fully wired before
            // the caller shows it.
            dialog.setContentView(layout);
            return dialog;
        }
    }
}
