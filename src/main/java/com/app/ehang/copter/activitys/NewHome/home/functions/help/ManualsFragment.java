/*
 * Shows a grid of PDF manuals fetched from the server, downloads each one on request into the help
 * PDF folder, and opens finished ones in an external PDF viewer. loadData posts an auth code,
 * parses the JSON reply into manualBeans, builds the ImageAdapter, and then marks entries whose
 * file already exists on disk. The manualBeans list is shared by the adapter, both click listeners
 * and the download callbacks. Each bean's downloading and complete flags decide what its row's
 * progress button shows. Running downloads are kept by URL in mHttpHandlerCache, so one can be
 * cancelled from its button and all are cancelled when the view is destroyed.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.help;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;
import com.app.ehang.copter.animation.AnimationUtil;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.ManualBean;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.AuthCodeUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.NetUtils;
import com.app.ehang.copter.utils.NetworkUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.app.ehang.copter.widget.RoundProgressBar;
import com.app.ehang.copter.widget.VideoGridView;
import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户帮助手册
 */
public class ManualsFragment extends BaseFragment {

    @ViewInject(R.id.id_gridview)
    VideoGridView mPdfView;

    ImageAdapter mImageAdapter;

    @ViewInject(R.id.id_viewstub)
    ViewStub mViewStub;
    @ViewInject(R.id.reload_view)
    View reloadView;
    @ViewInject(R.id.load_text)
    TextView mLoadTv;
    @ViewInject(R.id.id_fail_iv)
    ImageView mLoadView;

    /**
     * Stays null until a load succeeds; the listeners and download callbacks index into it by
     * adapter position or match entries by URL.
     */
    ArrayList<ManualBean> manualBeans;
    @ViewInject(R.id.scroll_content)
    ScrollView scroll_content;

    //缓存下载请求
    Map<String, HttpHandler> mHttpHandlerCache = new HashMap<>();
    /**
     * Shared by every row's progress button, whose tag holds the row position set in getView. A
     * running download is cancelled. Otherwise the download starts at once on Wi-Fi, waits for the
     * confirm dialog on other networks, or shows a toast when there is no connection.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Integer pos = (Integer) v.getTag();
            RoundProgressBar roundProgressBar = (RoundProgressBar) v;
            ManualBean bean = manualBeans.get(pos);
            if (bean.isDownloading()) {
                bean.setIsDownloading(false);
                cancelDownload(bean.getUrl());
            } else {
                if (NetUtils.isConnectNet()) {
                    if (NetworkUtils.isWifi(App.getInstance())) {
                        bean.setIsDownloading(true);
                        downLoad(bean.getUrl(), roundProgressBar);
                    } else {
                        showDownloadConfirmDialog(bean, roundProgressBar);
                    }
                } else {
                    ToastUtil.showLongToast(getActivity(), ResourceManager.getString(R.string.no_internet_connection_text));
                }
            }
            // Runs after every branch. On cancel it shows the download icon and resets progress to
            // 0. On the dialog path the flag is still false, so the button keeps the download icon
            // until the user confirms.
            setStateRoundProgressBar(roundProgressBar, bean);
        }
    };

    /**
     * At most one prompt is kept; an open one is dismissed before a new one is built.
     */
    GlobalDialog promptDialog = null;
    /**
     * Only completed manuals open. Any exception from starting the viewer is caught and ignored,
     * so the tap then does nothing.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ManualBean bean = manualBeans.get(position);
            if (bean.isDownloadComplete()) {
                try {
                    startActivity(
                            getPdfFileIntent(bean.getLocalPath())
                    );
                } catch (Exception e) {
                }
            }
        }
    };

    public static ManualsFragment newInstance() {
        ManualsFragment fragment = new ManualsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_manuals, container, false);
        // Injects the fields in the main layout. initViewStub then injects the fields in the
        // inflated placeholder. It must run before loadData, because startLoading uses mLoadTv,
        // mLoadView and reloadView.
        ViewUtils.inject(this, v);
        initViewStub();
        // The grid stays hidden until a successful load makes it visible.
        mPdfView.setVisibility(View.GONE);
        mPdfView.setOnItemClickListener(onItemClickListener);
        loadData();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the pending transfers, whose callbacks would otherwise keep updating this view's
        // progress bars and adapter.
        cancelAllDownload();
    }

    private void initViewStub() {
        // A ViewStub can be inflated only once. The inflated view holds the loading and reload
        // indicator, and tapping it retries loadData.
        View view = mViewStub.inflate();
        ViewUtils.inject(this, view);
        reloadView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData();
            }
        });
    }

    /**
     * With a connection, it shows the loading animation and posts the request. On success the grid
     * is filled; on a null result, a parse error or an HTTP failure it switches to the reload
     * prompt. Without a connection it shows a toast and goes straight to the reload prompt.
     */
    private void loadData() {
        if (NetUtils.isConnectNet()) {
            startLoading();
            // AuthCodeUtil combines the literal "manual" with the code from VoiceUtil, and the
            // result is posted under the params_keys parameter name.
            String todo = VoiceUtil.getInstance().getChineseCode();
            String code = AuthCodeUtil.authCode("manual", todo, "");
            RequestParams params = new RequestParams();
            params.addBodyParameter(ResourceManager.getString(R.string.params_keys), code);
            EhHttpUtils.post(ResourceManager.getString(R.string.url_manual),
                    params,
                    new HttpCallback() {
                        @Override
                        public void onSuccess(String result) {
                            try{
                                manualBeans = GsonUtil.getGson()
                                        .fromJson(result, new TypeToken<List<ManualBean>>() {
                                        }.getType());
                                // Gson returns null for an empty body, which is treated like a
                                // failed load.
                                if (manualBeans == null) {
                                    reLoad();
                                    return;
                                }
                                mPdfView.setVisibility(View.VISIBLE);
                                mImageAdapter = new ImageAdapter(getActivity(), manualBeans);
                                mPdfView.setAdapter(mImageAdapter);
                                // Must come after the adapter is created, because checkLoaclFile
                                // calls notifyDataSetChanged on it.
                                checkLoaclFile();
                                hasData();
                            } catch ( Exception e){
                                reLoad();
                            }
                        }

                        @Override
                        public void onFailure(HttpException e, String msg) {
                            reLoad();
                        }

                        @Override
                        public void onStart() {

                        }
                    }
            );
        } else {
            ToastUtil.showMidToast(getActivity(), ResourceManager.getString(R.string.no_internet_connection_text));
            reLoad();
        }
    }

    /**
     * Ends the animation and re-enables tapping on the placeholder, so the user can retry.
     */
    private void reLoad() {
        stopLoading();
        mLoadTv.setText(ResourceManager.getString(R.string.reload));
        mLoadView.setImageResource(R.mipmap.img_no_signal);
        reloadView.setClickable(true);
    }

    private void startLoading() {
        mLoadTv.setText(ResourceManager.getString(R.string.picture_loading));
        mLoadView.setImageResource(R.mipmap.loading_icon);
        mLoadView.startAnimation(AnimationUtil.getCircleAnimation());
        // Blocks taps while a request is running, so repeated taps cannot send duplicate requests.
        reloadView.setClickable(false);
    }

    private void stopLoading() {
        mLoadView.clearAnimation();
    }

    private void hasData() {
        stopLoading();
        // Once inflated, a ViewStub applies setVisibility to its inflated view, so this hides the
        // loading and reload placeholder.
        mViewStub.setVisibility(View.GONE);
    }

    /**
     * Only confirmation starts the download. Cancelling leaves the bean unchanged.
     */
    private void showDownloadConfirmDialog(final ManualBean bean, final RoundProgressBar roundProgressBar) {
        if (promptDialog != null && promptDialog.isShowing()) {
            promptDialog.dismiss();
        }
        promptDialog = new GlobalDialog(getActivity());
        promptDialog.setTitle(ResourceManager.getString(R.string.dialog_Prompt));
        promptDialog.setMessage(ResourceManager.getString(R.string.you_are_not_connected_to_wlan_text));
        promptDialog.setShowCancelBtn(true);
        promptDialog.setConfirmBtnText(R.string.download_photoes);
        promptDialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
            @Override
            public void OnClick(View v) {
                bean.setIsDownloading(true);
                downLoad(bean.getUrl(), roundProgressBar);
            }
        });
        promptDialog.show();
    }

    /**
     * 设置下载状态
     */
    private void setStateRoundProgressBar(RoundProgressBar roundProgressBar, ManualBean bean) {
        if (bean.isDownloading()) {
            roundProgressBar.setImageSrc(R.mipmap.stop);
        } else {
            roundProgressBar.setImageSrc(R.mipmap.download);
            roundProgressBar.setProgress(0);
        }
    }

    /**
     * Set by setUserVisibleHint, onResume and onPause, so its value comes from whichever of these
     * ran last.
     */
    boolean isResume = false;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        isResume = isVisibleToUser;
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * SCROLL_TO_TOP scrolls the content to the top only while isResume is true. Other event types
     * are ignored.
     */
    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case SCROLL_TO_TOP:
                if (isResume) {
                    scroll_content.fullScroll(scroll_content.FOCUS_UP);
                }
                break;
        }

    }

    @Override
    public void onResume() {
        isResume = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        isResume = false;
        super.onPause();
    }

    /**
     * Reads the same list object passed in, so flag changes made by the fragment show after
     * notifyDataSetChanged.
     */
    private class ImageAdapter extends BaseAdapter {

        ArrayList<ManualBean> manualBeans;
        private Context mContext;

        public ImageAdapter(Context context, ArrayList<ManualBean> manualBeans) {
            this.mContext = context;
            this.manualBeans = manualBeans;
        }

        @Override
        public int getCount() {
            return manualBeans.size();
        }

        @Override
        public Object getItem(int position) {
            return manualBeans.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as IDs because the list is never reordered here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_help_manuals, null);
                holder.pdfView = convertView.findViewById(R.id.id_pdf);
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.image = (ImageView) convertView.findViewById(R.id.image);
                holder.cover = convertView.findViewById(R.id.id_cover);
                holder.roundProgressBar = (RoundProgressBar) convertView.findViewById(R.id.rpbDownloadProgress);
                convertView.setTag(holder);
                //设置监听方法
                holder.roundProgressBar.setOnClickListener(onClickListener);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            //记录下载按钮对应的手册位置
            holder.roundProgressBar.setTag(position);
            ManualBean bean = manualBeans.get(position);
            Glide.with(ResourceManager.getContext())
                    .load(bean.getPicture())
                    .error(R.mipmap.bg_default)
                    .centerCrop()
                    .crossFade()
                    .into(holder.image);
            holder.title.setText(bean.getTitle());
            // Completed manuals hide both the cover and the button. The row then only responds to
            // the item click that opens the PDF.
            if (bean.isDownloadComplete()) {
                holder.cover.setVisibility(View.INVISIBLE);
                holder.roundProgressBar.setVisibility(View.GONE);
            } else {
                holder.cover.setVisibility(View.VISIBLE);
                holder.roundProgressBar.setVisibility(View.VISIBLE);
                holder.roundProgressBar.setIsShowBitmap(true);
                // Reapplies the icon from this bean's flags, so a recycled row does not keep the
                // previous row's state.
                setStateRoundProgressBar(holder.roundProgressBar, bean);
                holder.roundProgressBar.setIsShowTextContent(false);
                holder.roundProgressBar.setIsShowProgressText(false);
                holder.roundProgressBar.setIsShowUnloadedCircle(false);
                holder.roundProgressBar.invalidate();
            }
            return convertView;
        }

        class ViewHolder {
            public View pdfView;
            public TextView title;
            public ImageView image;
            public View cover;
            public RoundProgressBar roundProgressBar;
        }

    }

    /**
     * Matches each file in the help PDF folder by name against the file name taken from each
     * bean's URL. A match stores the path and marks the bean complete. For example, a URL ending
     * in a.pdf with a file a.pdf in the folder marks that manual as done. Partial downloads are
     * named with an added .temp, so they never match. If the folder is missing or empty, listFiles
     * gives null or nothing and the adapter is not refreshed.
     */
    private void checkLoaclFile() {
        File[] files = new File(StaticValues.sElralioHelpPDFDirPath).listFiles();
        if (files != null && files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                for (int j = 0; j < manualBeans.size(); j++) {
                    if (files[i].getName().equals(StringUtil.getFileNameFromLink(manualBeans.get(j).getUrl()))) {
                        manualBeans.get(j).setLocalPath(files[i].getAbsolutePath());
                        manualBeans.get(j).setDownloadComplete(true);
                    }
                }
            }
            mImageAdapter.notifyDataSetChanged();
        }
    }

    private void downLoad(final String url, final RoundProgressBar roundProgressBar) {
        String fileName = StringUtil.getFileNameFromLink(url);
        String targetDirPath = StaticValues.sElralioHelpPDFDirPath;
        final String realName = targetDirPath + fileName;
        // The file is written under the .temp name and renamed only on success, so checkLoaclFile
        // never sees an unfinished file under its real name.
        final String tempName = targetDirPath + fileName + ".temp";

        HttpUtils http = new HttpUtils();
        // In xUtils, the two flags turn on resuming an existing partial file and turn off renaming
        // to the server's suggested file name.
        HttpHandler<File> handler = http.download(url,
                tempName,
                true,
                false,
                new RequestCallBack<File>() {
                    @Override
                    public void onStart() {
                        roundProgressBar.setProgress(0);
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                        // Example: 512 of 2048 bytes gives 0.25, which is shown as 25.
                        double process = current / (double) total;
                        roundProgressBar.setProgress((int) (100 * process));
                    }

                    @Override
                    public void onSuccess(ResponseInfo<File> responseInfo) {
                        // The rename happens before the bean is marked complete, so the stored
                        // path points to the final name.
                        new File(tempName).renameTo(new File(realName));
                        updateToDownloadComplete(url, realName);
                    }


                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Clears the flag on every bean with this URL; the refresh then redraws
                        // their buttons with the download icon.
                        for (ManualBean bean : manualBeans) if (bean.getUrl().equals(url)) bean.setIsDownloading(false);
                        mImageAdapter.notifyDataSetChanged();
                    }
                }
        );
        // Keyed by URL, so a new download of the same URL replaces the earlier handler in the map.
        mHttpHandlerCache.put(url, handler);
    }

    /**
     * Does nothing for a URL with no handler. The entry stays in the map after cancel.
     */
    private void cancelDownload(String url) {
        HttpHandler handler = mHttpHandlerCache.get(url);
        if (handler != null) {
            handler.cancel();
        }
    }

    private void cancelAllDownload() {
        for (Map.Entry<String, HttpHandler> entry : mHttpHandlerCache.entrySet()) {
            String url = entry.getKey();
            cancelDownload(url);
        }
    }

    /**
     * Builds a VIEW intent for a file URI with the PDF MIME type, so any installed PDF viewer can
     * handle it.
     */
    public Intent getPdfFileIntent(String path1) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromFile(new File(path1));
        intent.setDataAndType(uri, "application/pdf");
        return intent;
    }

    /**
     * Only the first bean with a matching URL is updated.
     */
    private void updateToDownloadComplete(String url, String localPath) {
        for (ManualBean bean : manualBeans) {
            if (bean.getUrl().equals(url)) {
                bean.setDownloadComplete(true);
                bean.setLocalPath(localPath);
                break;
            }
        }
        mImageAdapter.notifyDataSetChanged();
    }
}
