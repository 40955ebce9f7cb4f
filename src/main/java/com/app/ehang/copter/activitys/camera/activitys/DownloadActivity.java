/*
 * Shows the camera download missions held by DownloadService as a list and keeps that list
 * current. On create the activity binds to the service, whose binder supplies the first mission
 * list, and registers a receiver for the downloadingdetails broadcast, whose missions are merged
 * by file name into the same mDownloadSaver vector. MyAdapter draws each MsgDownloader in that
 * vector according to its status: downloaded, failed or downloading. Clicking a row's progress
 * button asks the service to restart that mission. Tapping a downloaded row opens
 * UILImagePagerActivity over all downloaded files, or offers to delete the mission if the local
 * file is gone, and onDestroy unregisters the receiver and unbinds.
 */
package com.app.ehang.copter.activitys.camera.activitys;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.album.ThumbDecoder;
import com.app.ehang.copter.activitys.NewHome.album.ThumbModelLoader;
import com.app.ehang.copter.activitys.NewHome.album.UILImagePagerActivity;
import com.app.ehang.copter.activitys.NewHome.service.DMission;
import com.app.ehang.copter.activitys.NewHome.service.DownloadService;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.camera.download.MsgDownloader;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.utils.CameraUtil;
import com.app.ehang.copter.utils.DensityUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.widget.RoundProgressBar;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;
import java.util.Vector;

public class DownloadActivity extends BaseActivity implements View.OnClickListener {
    private DownloadService.MyDownloadBinder downloadService;
    private ListView mDownloadList;
    /**
     * Row models for the list. The service callback replaces this vector as a whole, while the
     * receiver and the delete dialog change it in place. The adapter reads it on every draw, so
     * list positions are indexes into it.
     */
    private Vector<MsgDownloader> mDownloadSaver = new Vector<>();
    private DownloadingDetailBroadcastReceiver mBroDownDetailsReceiver;
    private IntentFilter filterDownloadReceiver;


    /**
     * Cleared by startDownloadService once bindService has been called.
     */
    private boolean isUnbindFlag = true;
    public MyAdapter myAdapter = null;
    /**
     * Non-null while bound. stopDownloadService tests it and sets it back to null, so a second
     * call does not try to unbind again.
     */
    private ServiceConnection conn = null;
    private DownloadService.MyDownloadBinder mDownloadService = null;
    private String TAG = "DownloadActivity";
    private TextView tvEmpty;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_download);
        ActionBarBean actionBarBean = ActionBarBean.build()
                .setTitle(getResources().getString(R.string.download_list))
                .setLeftButton(R.drawable.back_icon)
                .setLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        initActionBar(actionBarBean);
        mDownloadList = (ListView) findViewById(R.id.m_downloading_mission_list);
        tvEmpty = (TextView) findViewById(R.id.tvEmpty);
        // conn is null on a fresh instance, so this block runs once per activity and builds the
        // callback before the bind that needs it.
        if (conn == null) {
            conn = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    downloadService = null;
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
                    // Runs asynchronously after bindService, so a broadcast may already have
                    // filled mDownloadSaver through the receiver by this point.
                    downloadService = (DownloadService.MyDownloadBinder) serviceBinder;
                    List<DMission> list = downloadService.getOperatingMissionsList();
                    // An empty or missing list only shows the empty text and leaves the held rows
                    // as they are.
                    if (list == null || list.size() == 0) {
                        tvEmpty.setVisibility(View.VISIBLE);
                    }
                    // The list is rebuilt only when the counts differ. For example, 3 missions
                    // from the service against 3 rows already filled by a broadcast leaves the
                    // rows untouched, while 3 against 0 copies all of them into new MsgDownloader
                    // objects.
                    if (list != null && list.size() != mDownloadSaver.size()) {
                        Vector<MsgDownloader> receDetail;
                        receDetail = new Vector<>();
                        for (int count = 0; count != list.size(); count++) {
                            DMission d = list.get(count);
                            MsgDownloader md = new MsgDownloader(d.getmFileName(), d.getmLink(), d.getmCurrProcess(), d.getmFileSize(), d.getStatus(), d.getCameraFileInfo());
                            receDetail.add(md);
                        }
                        mDownloadSaver = receDetail;
                        // The adapter is created here, or by notifyListChange when a broadcast
                        // arrives before it exists.
                        initDownloadList();
                    }
                }
            };

            startDownloadService();
        }

        // Registered on every create and paired with the unregister inside stopDownloadService.
        RegisteDownloadingDetailsReceiver();
        mDownloadList.setOnItemClickListener(mOnItemClickListener);
    }

    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // Only finished downloads react to a tap; rows still downloading or failed are handled
            // through their progress button.
            if (mDownloadSaver.elementAt(pos).getStatus() == DMission.DownloadStatus.downloaded) {
                // The directory string is joined directly to the file name, so the directory needs
                // its own trailing separator for the path to resolve.
                String localFilePath = StaticValues.sElralioRealPhotoDirPath + mDownloadSaver.elementAt(pos).getmFileName();
                File file = new File(localFilePath);
                if (file.exists()) {
                    startImagePagerActivity(pos);
                } else {
                    showAlertDialog(pos);
                }
            }
        }
    };

    private void showAlertDialog(final int pos) {
        final Dialog dialog = new Dialog(this, R.style.myDialog);
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_error);
        TextView tvTips = (TextView) window.findViewById(R.id.tvTips);
        tvTips.setText(getString(R.string.file_deleted));
        window.findViewById(R.id.tvEnter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes by file name in the service first, then removes the same index locally.
                // pos is the row index captured when the row was tapped.
                downloadService.deleteMissionsByFileName(mDownloadSaver.get(pos).getmFileName());
                mDownloadSaver.remove(pos);
                myAdapter.notifyDataSetChanged();
                // Removing the last row shows the empty text, matching the receiver's empty case.
                if (mDownloadSaver.size() == 0) {
                    tvEmpty.setVisibility(View.VISIBLE);
                }
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Binds through the ResourceManager context rather than the activity, so unbinding must go
     * through that same context. BIND_AUTO_CREATE starts the service if it is not running, and the
     * mission list arrives later in onServiceConnected.
     */
    public void startDownloadService() {
        Intent DownloadServiceIntent = new Intent(DownloadActivity.this, DownloadService.class);
        ResourceManager.getContext().bindService(DownloadServiceIntent, conn, Context.BIND_AUTO_CREATE);
        isUnbindFlag = false;
    }

    public void stopDownloadService() {
        // conn doubles as the bound marker: the receiver and the binding are released only while
        // it is set, and clearing it makes a repeat call do nothing.
        if (conn != null) {
            ResourceManager.getContext().unregisterReceiver(mBroDownDetailsReceiver);
            ResourceManager.getContext().unbindService(conn);
            conn = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopDownloadService();
        // Resumes the tasks of the shared Universal Image Loader instance as the screen goes away.
        ImageLoader.getInstance().resume();
        this.finish();
    }

    /**
     * Each call makes a new adapter that reads mDownloadSaver directly, so the list shows whatever
     * vector that field points to when it draws.
     */
    public void initDownloadList() {
        myAdapter = new MyAdapter(DownloadActivity.this);
        mDownloadList.setAdapter(myAdapter);
    }


    /**
     * Called after each broadcast merge. It refreshes the existing adapter, or creates one when
     * the broadcast came before onServiceConnected.
     */
    public void notifyListChange() {
        if (myAdapter != null) {
            myAdapter.notifyDataSetChanged();
        } else {
            initDownloadList();
        }
    }


    public class MyAdapter extends BaseAdapter {

        private LayoutInflater myInflater;
        private Context context;

        public MyAdapter(Context c) {
            myInflater = LayoutInflater.from(c);
            context = c;
        }

        @Override
        public int getCount() {
            // Reads the outer field live, so replacing or shrinking mDownloadSaver changes the
            // count without needing a new adapter.
            return mDownloadSaver.size();
        }

        @Override
        public Object getItem(int position) {
            // A position out of range returns null instead of throwing.
            if (position < mDownloadSaver.size()) {
                return mDownloadSaver.elementAt(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Rows are recycled: a view is inflated, and its children cached in a ViewHolder tag,
            // only the first time. Later draws reuse them, which is why every branch below sets
            // visibility, text and images again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = myInflater.inflate(R.layout.share_item_downloading_mission, parent, false);
                holder.ivDownloadSuccessful = (ImageView) convertView.findViewById(R.id.ivDownloadSuccessful);
                holder.fileName = (TextView) convertView.findViewById(R.id.m_downloading_filename);
                holder.progress = (TextView) convertView.findViewById(R.id.m_downloading_size_process);
                holder.rpbDownloadProgress = (RoundProgressBar) convertView.findViewById(R.id.rpbDownloadProgress);
                holder.tvDownloadStatus = (TextView) convertView.findViewById(R.id.tvDownloadStatus);
                holder.thumPhoto = (ImageView) convertView.findViewById(R.id.btDownloadingFilepreview);
                holder.ivVideo = (ImageView) convertView.findViewById(R.id.ivVideo);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Reset before the status handling so a recycled row does not keep the previous row's
            // progress style.
            holder.rpbDownloadProgress.initDownloadingProgress(false, R.color.c9);
            final ViewHolder holder1 = holder;
            // A new listener is set on each draw so it captures this row's position. Tapping a row
            // that is not downloading asks the service to restart it by file name and shows the
            // waiting state at 0 progress at once, before the next broadcast arrives.
            holder.rpbDownloadProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDownloadSaver.elementAt(position).getStatus() != DMission.DownloadStatus.downloading) {
                        downloadService.restartDownloadingMission(mDownloadSaver.elementAt(position).getmFileName());
                        holder1.tvDownloadStatus.setTextColor(ResourceManager.getResources().getColor(R.color.c5));
                        holder1.rpbDownloadProgress.setIsShowBitmap(false);
                        holder1.rpbDownloadProgress.setProgress(0);
                        holder1.tvDownloadStatus.setText(ResourceManager.getString(R.string.waiting_for_download));
                        holder1.rpbDownloadProgress.initDownloadingProgress(false, R.color.c9);
                    }
                }
            });


            //Video或者Photo的默认图标 ...
            holder.thumPhoto.setImageResource(R.mipmap.icon_imagepreview_2);

            //如果是视频则ivVideo显示播放按钮,否则隐藏
            if (!CameraUtil.isVideoFile(mDownloadSaver.elementAt(position).getmFileName())) {
                holder.ivVideo.setVisibility(View.INVISIBLE);
            } else {
                holder.ivVideo.setVisibility(View.VISIBLE);
            }

            //设置 照片名字
            holder.fileName.setText(CameraUtil.getFileNameWithNoTimeStamp(mDownloadSaver.elementAt(position).getmFileName()));

            // Downloaded amount in millions: the fraction done times the file size, divided by
            // 1,000,000. For example, 0.5 * 25,000,000 / 1,000,000 = 12.5, and the next step
            // rounds half up to one decimal.
            double currDownloadedSize = (double) mDownloadSaver.elementAt(position).getmCurrProcess() * (mDownloadSaver.elementAt(position).getmFileSize()) / 1000000;
            //设置显示一位有效数字
            currDownloadedSize = new BigDecimal(currDownloadedSize).setScale(1, 4).doubleValue();
            // Total size in millions with one decimal: the size is divided by 100,000 and then
            // scaled by 0.1. For example, 25,300,000 / 100,000 = 253, and 253 times 0.1f is about
            // 25.3. The rounding on the next line removes the float noise.
            double fileSize = mDownloadSaver.elementAt(position).getmFileSize() / 100000L * 0.1f;
            fileSize = new BigDecimal(fileSize).setScale(1, 4).doubleValue();
            //给Adpter设值
            if (mDownloadSaver.elementAt(position).getStatus() == DMission.DownloadStatus.downloaded) {
                //当前的 状态是下载完了 ...
                holder.rpbDownloadProgress.setVisibility(View.GONE);//下载进度状态指示器，隐藏
                holder.progress.setVisibility(View.VISIBLE);//文件大小指示器，显示
                holder.tvDownloadStatus.setVisibility(View.GONE);//文件状态指示器 隐藏
                holder.ivDownloadSuccessful.setVisibility(View.VISIBLE);//显示下载文件成功

                holder.rpbDownloadProgress.setIsShowBitmap(false);
                //文件大小指示器修改为代显示 文件大小
                holder.progress.setText(String.valueOf(fileSize) + "M");

                // Finished files show their local copy as the thumbnail, with the default preview
                // icon while it loads.
                Glide.with(DownloadActivity.this).load(CameraUtil.createLocalShowPath(mDownloadSaver.elementAt(position).getmFileName()))
                        .centerCrop()
                        .placeholder(R.mipmap.icon_imagepreview_2)
                        .crossFade()
                        .into(holder.thumPhoto);
            } else if (mDownloadSaver.elementAt(position).getStatus() == DMission.DownloadStatus.downloadFailure) {
                holder.rpbDownloadProgress.setVisibility(View.VISIBLE);
                holder.progress.setVisibility(View.GONE);
                holder.ivDownloadSuccessful.setVisibility(View.GONE);
                holder.tvDownloadStatus.setVisibility(View.VISIBLE);
                holder.tvDownloadStatus.setTextColor(ResourceManager.getResources().getColor(R.color.c1));
                holder.tvDownloadStatus.setText(ResourceManager.getString(R.string.download_failed));
                // Failed rows turn the round bar into a re-download button: the bitmap replaces
                // the progress arc and its number, which matches the restart listener set above.
                Bitmap bmp = BitmapFactory.decodeResource(ResourceManager.getResources(), R.mipmap.icon_re_download_1);
                holder.rpbDownloadProgress.setBitmap(bmp);
                holder.rpbDownloadProgress.setIsShowBitmap(true);
                holder.rpbDownloadProgress.setHideProgress();
                // The downloaded part is cut to a whole number here, so 12.5 shows as 12M/25.3M.
                holder.progress.setText(String.valueOf((int) currDownloadedSize) + "M/" + String.valueOf(fileSize) + "M");
                holder.rpbDownloadProgress.setIsShowProgressText(false);
            } else if (mDownloadSaver.elementAt(position).getStatus() == DMission.DownloadStatus.downloading) {

                holder.rpbDownloadProgress.setVisibility(View.VISIBLE);//下载进度状态指示器，显示
                holder.ivDownloadSuccessful.setVisibility(View.GONE);
                holder.tvDownloadStatus.setVisibility(View.VISIBLE);
                holder.tvDownloadStatus.setTextColor(ResourceManager.getResources().getColor(R.color.c5));
                // Progress is a fraction scaled to a percent, and anything below 1% counts as
                // waiting and hides the size text. For example, 0.005 gives (int) 0.5 = 0.
                if ((int) (mDownloadSaver.elementAt(position).getmCurrProcess() * 100) == 0) {
                    holder.tvDownloadStatus.setText(ResourceManager.getString(R.string.waiting_for_download));
                    holder.progress.setVisibility(View.GONE);
                    holder.progress.setVisibility(View.GONE);
                } else {
                    holder.tvDownloadStatus.setText(ResourceManager.getString(R.string.downloading));
                    holder.progress.setVisibility(View.VISIBLE);
                    holder.progress.setVisibility(View.VISIBLE);
                }
                holder.rpbDownloadProgress.initDownloadingProgress(false, R.color.c9);
                holder.rpbDownloadProgress.setIsShowBitmap(false);
                holder.rpbDownloadProgress.setProgress((int) (mDownloadSaver.elementAt(position).getmCurrProcess() * 100));
                holder.progress.setText(String.valueOf(currDownloadedSize) + "M/" + String.valueOf(fileSize) + "M");
                holder.rpbDownloadProgress.setIsShowProgressText(true);

                // The thumbnail comes from the file's online path after convertToBigVideo. Video
                // paths load directly, while others go through the custom byte loader and
                // ThumbDecoder with disk caching turned off.
                String thumUrl = CameraUtil.convertToBigVideo(CameraUtil.createOnlineShowPath(mDownloadSaver.elementAt(position).getmFileName()));
                if (CameraUtil.isVideoFile(thumUrl)) {
                    Glide.with(DownloadActivity.this).load(thumUrl)
                            .centerCrop()
                            .placeholder(R.mipmap.bg_default)
                            .crossFade()
                            .into(holder.thumPhoto);
                } else {
                    Glide.with(DownloadActivity.this)
                            .using(new ThumbModelLoader(), byte[].class)
                            .from(String.class)
                            .as(Bitmap.class)
                            .decoder(new ThumbDecoder(thumUrl))
                            .placeholder(R.mipmap.icon_imagepreview_local_album)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .load(thumUrl)
                            .into(holder.thumPhoto);
                }
                Log.d(TAG, "getView: downloading....... thumUrl = " + thumUrl + " downloadLink = " + mDownloadSaver.elementAt(position).getmLink());
            }
            return convertView;
        }

        /**
         * Caches one row's child views so getView looks them up only once per inflated row.
         */
        class ViewHolder {
            TextView fileName;
            TextView progress;
            RoundProgressBar rpbDownloadProgress;
            TextView tvDownloadStatus;
            ImageView thumPhoto;
            ImageView ivVideo;
            ImageView ivDownloadSuccessful;


        }
    }

    /**
     * Listens for the service's progress broadcasts. On API 33 and later the receiver is
     * registered as not exported, so broadcasts from other apps do not reach it.
     */
    public void RegisteDownloadingDetailsReceiver() {
        mBroDownDetailsReceiver = new DownloadingDetailBroadcastReceiver();
        filterDownloadReceiver = new IntentFilter();
        filterDownloadReceiver.addAction("com.elralio.downloadingdetails");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ResourceManager.getContext().registerReceiver(mBroDownDetailsReceiver, filterDownloadReceiver, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ResourceManager.getContext().registerReceiver(mBroDownDetailsReceiver, filterDownloadReceiver);
        }
    }

    public class DownloadingDetailBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.elralio.downloadingdetails")) {
                // The extra is a serialized list of DMission, cast unchecked through a raw List.
                List<DMission> list = (List) intent.getSerializableExtra("DownloadingMissionsDetail");
                // A null or empty list hides the list and shows the empty text, without clearing
                // mDownloadSaver.
                if (list != null && list.size() != 0) {
                    tvEmpty.setVisibility(View.GONE);
                    mDownloadList.setVisibility(View.VISIBLE);
                    // Merges by file name. Each incoming mission updates progress, size and status
                    // on every held entry with the same name, or is appended if no entry matches,
                    // and held entries missing from the broadcast stay. For example, held [a, b]
                    // and incoming [b, c] give [a, updated b, c].
                    if (mDownloadSaver.size() != 0) {
                        for (int count = 0; count != list.size(); count++) {
                            boolean isExist = false;
                            DMission d = list.get(count);
                            for (int count1 = 0; count1 != mDownloadSaver.size(); count1++) {
                                if (mDownloadSaver.elementAt(count1).getmFileName().equals(d.getmFileName())) {
                                    isExist = true;
                                    mDownloadSaver.elementAt(count1).setmCurrProcess(d.getmCurrProcess());
                                    mDownloadSaver.elementAt(count1).setmFileSize(d.getmFileSize());
                                    mDownloadSaver.elementAt(count1).setStatus(d.getStatus());
                                }
                            }
                            //列表中还没有的,加进去
                            if (!isExist) {
                                MsgDownloader msgDownloader;
                                msgDownloader = new MsgDownloader(d.getmFileName(), d.getmLink(), d.getmCurrProcess(), d.getmFileSize(), d.getStatus(), d.getCameraFileInfo());
                                mDownloadSaver.add(msgDownloader);
                            }
                        }
                    }
                    //只是第一下 添加
                    else {
                        // With nothing held yet, every incoming mission is copied in its broadcast
                        // order.
                        for (int count = 0; count != list.size(); count++) {
                            DMission d = list.get(count);
                            MsgDownloader md;
                            md = new MsgDownloader(d.getmFileName(), d.getmLink(), d.getmCurrProcess(), d.getmFileSize(), d.getStatus(), d.getCameraFileInfo());
                            mDownloadSaver.add(md);
                        }
                    }

                    notifyListChange();
                } else {
                    tvEmpty.setVisibility(View.VISIBLE);
                    mDownloadList.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Decodes a file at reduced size. A bounds-only pass reads the image dimensions,
     * computeSampleSize picks the divisor, and the decoded bitmap is then scaled to half the
     * requested width and height, converted from dips to pixels. Returns null when the file is
     * null or missing, or when decoding runs out of memory.
     */
    public Bitmap getBitmapFromFile(File dst, int width, int height) {
        if (null != dst && dst.exists()) {
            BitmapFactory.Options opts = null;
            // With a width or height of zero or below, the options stay null and the file is
            // decoded at full size.
            if (width > 0 && height > 0) {
                opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(dst.getPath(), opts);
                int minSideLength = Math.min(width, height);
                opts.inSampleSize = computeSampleSize(opts, minSideLength, width * height);
                opts.inJustDecodeBounds = false;
                opts.inInputShareable = true;
                opts.inPurgeable = true;
            }
            try {
                // width / 2 is integer division, so a width of 401 becomes 200 dip before
                // conversion.
                return Bitmap.createScaledBitmap(BitmapFactory.decodeFile(dst.getPath(), opts), DensityUtil.dip2px(DownloadActivity.this, width / 2), DensityUtil.dip2px(DownloadActivity.this, height / 2), true);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Rounds the initial factor up to a power of two while it is at most 8, and otherwise up to a
     * multiple of 8. For example, 3 becomes 4 and 10 becomes 16.
     */
    public int computeSampleSize(BitmapFactory.Options options,
                                 int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength,
                maxNumOfPixels);

        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    /**
     * Finds a factor from two limits, where -1 switches a limit off. lowerBound keeps the pixel
     * count within maxNumOfPixels, and upperBound keeps the shorter output side at least
     * minSideLength. For example, a 4000x3000 image with 300 and 120,000 gives lowerBound
     * ceil(sqrt(12,000,000 / 120,000)) = 10 and upperBound min(13, 10) = 10, so 10 is returned.
     */
    private int computeInitialSampleSize(BitmapFactory.Options options,
                                         int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w
                * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(
                Math.floor(w / minSideLength), Math.floor(h / minSideLength));

        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /**
     * Maps the tapped row to its index among the downloaded rows only, and passes every downloaded
     * file's local path to the pager.
     */
    private void startImagePagerActivity(int position) {
        int clickItemPos = 0;
        int downloadCount = 0;
        int setValuePos = 0;
        for (int i = 0; i < mDownloadSaver.size(); i++) {
            // clickItemPos is captured before the tapped row is counted, so it equals the number
            // of downloaded rows before it. For example, statuses [downloaded, downloading,
            // downloaded] with position 2 give 1.
            if (position == i) {
                clickItemPos = downloadCount;
            }
            if (mDownloadSaver.elementAt(i).getStatus() == DMission.DownloadStatus.downloaded) {
                downloadCount++;

            }
        }

        Intent intent = new Intent(this, UILImagePagerActivity.class);
        // Sized by the first pass and filled by the second in the same order, so the index found
        // above points at the tapped file.
        String[] ListBallCamera = new String[downloadCount];
        for (int count = 0; count != mDownloadSaver.size(); count++) {
            if (mDownloadSaver.elementAt(count).getStatus() == DMission.DownloadStatus.downloaded) {
                ListBallCamera[setValuePos] = CameraUtil.createLocalShowPath(mDownloadSaver.elementAt(count).getmFileName());
                setValuePos++;
            }
        }
        // The extras carry album mode, the path array and the starting index under these keys.
        intent.putExtra("com.nostra13.example.universalimageloader.MODE", "Album");
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGES", ListBallCamera);
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", clickItemPos);
        startActivityForResult(intent, 0);
    }
}
