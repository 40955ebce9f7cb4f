/*
 * Shows the photos and videos in StaticValues.sElralioRealPhotoDirPath as one list of date header
 * rows, each followed by rows of up to three thumbnails, with the newest date first. initListData
 * reads the directory and sorts the files, and groupByDate flattens them into localPhotoesList,
 * which MyAdapter renders. Pull-down refresh, deletion and the download broadcast receiver all
 * rebuild the list through initListData. A long press switches from browse mode (isFirstStep true,
 * where a tap opens UILImagePagerActivity) to selection mode, where taps toggle files and tvDelete
 * removes the chosen ones after a confirm dialog. Selection counts and the empty or non-empty
 * state go to the OnNumOfAlbumItemsSelected listener passed to newInstance.
 */
package com.app.ehang.copter.activitys.NewHome.album;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.msg.FilePreviewItem;
import com.app.ehang.copter.activitys.NewHome.msg.MsgLocalFile;
import com.app.ehang.copter.activitys.NewHome.service.DMission;
import com.app.ehang.copter.activitys.camera.previewer.MsgPreviewer;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.dialog.GlobalDialog;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.listener.OnNumOfAlbumItemsSelected;
import com.app.ehang.copter.utils.CameraUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.ToastUtil;
import com.bumptech.glide.Glide;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements View.OnClickListener only for tvDelete. Thumbnail taps and long presses use listeners
 * that MyAdapter attaches each time it binds a row.
 */
public class LocalAlbumFragment extends BaseFragment implements View.OnClickListener {


    /**
     * Root view inflated in onCreateView. initView, initGridView and initListData look up child
     * views through it, so they can only run after it is set.
     */
    private View v;
    private PullToRefreshListView listView;
    /**
     * Decides what selectOrUnselectAllItems does next. Inside this class only selectAllItems and
     * unselectAllItems change it.
     */
    public boolean isAllSelected = false;
    /**
     * True means browse mode: no checkmarks are shown and a tap opens the pager. False means
     * selection mode. Inside this class it only becomes false, on a long press. Whatever changes
     * it must call reFlush so that the adapter's isCanChoose flag and the delete button follow it.
     */
    public boolean isFirstStep = true;
    /**
     * Created in initGridView before the first initListData call, because initListData calls
     * notifyDataSetChanged on it.
     */
    public MyAdapter myAdapter = null;

    private IntentFilter filterDownloadReceiver;
    private myReceiver mBroDownDetailsReceiver = null;
    /**
     * The receiver treats a downloaded mission whose local path matches an entry here as already
     * shown, so it does not reload the album.
     */
    List<DMission> lastList = new ArrayList<>();

    private TextView tvDelete;

    /**
     * Placeholder shown instead of listView when there is nothing to show. noFiles and filesExist
     * toggle the two views as a pair.
     */
    private View llEmptyLocalAlbum;
    /**
     * Records whether the empty placeholder was last shown. The receiver uses it to call
     * filesExist only on the change from empty to non-empty.
     */
    boolean isEmptyListLastTime = true;
    public String TAG = "LocalAlbumFragment";
    /**
     * Holds the last value passed to setUserVisibleHint. onResume does not change it.
     */
    boolean isResume = false;

    /**
     * The listener is only set here. A fragment created any other way has a null listener, and
     * most calls to it are not null-checked.
     */
    public static LocalAlbumFragment newInstance(OnNumOfAlbumItemsSelected listener) {
        LocalAlbumFragment fragment = new LocalAlbumFragment();
        fragment.onNumOfAlbumItemsSelected = listener;
        return fragment;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // Stored before calling super so that onEventMainThread knows whether this page is the one
        // the user sees.
        isResume = isVisibleToUser;
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        // SCROLL_TO_TOP is the only event type handled. Other types fall through and are ignored.
        switch (event.getEventType()) {
            case SCROLL_TO_TOP:
                if (isResume) {
                    // getRefreshableView returns the inner ListView. Selecting position 0 jumps
                    // back to the first row. Only the visible page does this.
                    listView.getRefreshableView().setSelection(0);
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters. initView needs v, and RegisteDownloadingDetailsReceiver needs
        // getActivity(), which is available once the fragment is attached.
        v = inflater.inflate(R.layout.fragment_local_album, container, false);
        initView();
        RegisteDownloadingDetailsReceiver();
        App.mediaFilesInfoManager.reflushList();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws the rows so that video durations and selection marks are current when the page
        // returns. myAdapter is non-null here because onCreateView has already run.
        myAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public void RegisteDownloadingDetailsReceiver() {
        // onCreateView can run again for the same fragment instance. Unregistering the old
        // receiver first keeps only one instance registered.
        if (mBroDownDetailsReceiver != null) {
            getActivity().unregisterReceiver(mBroDownDetailsReceiver);
        }
        mBroDownDetailsReceiver = new myReceiver();
        filterDownloadReceiver = new IntentFilter();
        filterDownloadReceiver.addAction("com.elralio.downloadingdetails");
        // Only senders that hold App.BROADCAST_PERMISSION can deliver to this receiver. A null
        // scheduler Handler means onReceive runs on the main thread.
        getActivity().registerReceiver(mBroDownDetailsReceiver, filterDownloadReceiver, App.BROADCAST_PERMISSION, null);
    }

    /**
     * tvDelete and llEmptyLocalAlbum are assigned before initGridView, because initListData calls
     * disableBtnDelete and noFiles, which use them.
     */
    private void initView() {
        tvDelete = (TextView) v.findViewById(R.id.tvDelete);
        tvDelete.setOnClickListener(this);
        llEmptyLocalAlbum = v.findViewById(R.id.llEmptyLocalAlbum);
        initGridView();
    }

    private void initGridView() {
        listView = (PullToRefreshListView) v.findViewById(R.id.listView);
        // A fresh list replaces the one from the field initializer on each view creation.
        // MyAdapter reads this field directly on every call.
        localPhotoesList = new ArrayList<>();
        // The adapter must exist before initListData, which calls notifyDataSetChanged on it.
        myAdapter = new MyAdapter(getContext());
        initListData();
        listView.setAdapter(myAdapter);
        // PULL_FROM_START enables only the pull-down gesture, so onPullDownToRefresh is the
        // handler that reloads.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The reload waits 1000 ms on the main thread and then ends the refresh indicator,
                // so the spinner is visible for at least that long.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        initListData();
                        listView.onRefreshComplete();
                    }
                }, 1000);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Only clears the indicator. Pull-up is not enabled by the mode set above.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                    }
                }, 1000);
            }
        });
    }

    /**
     * Sorted flat file list from the last successful reload. groupByDate stores indices into this
     * list as positionInOriginalDataList, and startImagePagerActivity builds its URL array in the
     * same order, so those indices line up.
     */
    List<MsgLocalFile> msgLocalFiles = new ArrayList<>();
    /**
     * Adapter rows. Header rows are the FilePreviewItems given a date in groupByDate. File rows
     * carry one to three MsgLocalFiles of one day.
     */
    public List<FilePreviewItem> localPhotoesList = new ArrayList<>();

    /**
     * Reloads the album from StaticValues.sElralioRealPhotoDirPath and rebuilds localPhotoesList.
     * Every reload creates new MsgLocalFile objects, so earlier selections are lost. That is why
     * the delete button is disabled and a count of 0 is reported afterwards.
     */
    public void initListData() {
        localPhotoesList.clear();
        // File.listFiles returns null when the path does not exist or is not a directory. That
        // case shows the empty placeholder and leaves the adapter un-notified.
        File[] files = new File(StaticValues.sElralioRealPhotoDirPath).listFiles();
        if (files == null) {
            noFiles();
            llEmptyLocalAlbum.setVisibility(View.VISIBLE);
            isEmptyListLastTime = true;
        } else {
            List<MsgLocalFile> msgLocalFiles = new ArrayList<>();
            for (File file : files) {
                if (file.isFile()) {
                    MsgLocalFile localFile = new MsgLocalFile("file://" + file.getAbsolutePath());
                    localFile.modefyTime = file.lastModified();
                    if (localFile.getUrl() != null && CameraUtil.isVideoFile(localFile.getUrl())) {
                        localFile.isVideoFile = true;
                    }
                    // Any file whose full URL contains "Temp", including in a folder name, is left
                    // out of the album.
                    if (!localFile.getUrl().contains("Temp")) {
                        msgLocalFiles.add(localFile);
                        Log.d(TAG, "initListData: localFile = " + localFile.getfileInfo().getDate());
                    }
                }
            }
            // Pairwise swap over every index pair: whenever file i is newer than file j, they are
            // swapped. This leaves the list newest first. Example with dates 1,3,2: i=1 swaps with
            // j=0 to give 3,1,2, then i=2 swaps with j=1 to give 3,2,1. Equal dates are never
            // swapped. The cost is n² comparisons.
            if (msgLocalFiles.size() > 1) {
                for (int count1 = 0; count1 < msgLocalFiles.size(); count1++) {
                    for (int count2 = 0; count2 < msgLocalFiles.size(); count2++) {
                        MsgLocalFile localFile1 = msgLocalFiles.get(count1);
                        MsgLocalFile localFile2 = msgLocalFiles.get(count2);
                        if (localFile1.getfileInfo().getDate().after(localFile2.getfileInfo().getDate())) {
                            MsgLocalFile tempLocalFile = localFile1;
                            msgLocalFiles.set(count1, localFile2);
                            msgLocalFiles.set(count2, tempLocalFile);
                        }
                    }

                }
            }
            disableBtnDelete();
            // The field is replaced only after sorting, so the pager and
            // positionInOriginalDataList both refer to the sorted order.
            this.msgLocalFiles = msgLocalFiles;
            // groupByDate appends to localPhotoesList, so it relies on the clear at the top of
            // this method.
            groupByDate(msgLocalFiles);
            if (localPhotoesList.size() == 0) {
                noFiles();
            } else {
                filesExist();
            }
            // In browse mode no selection count is being shown, so nothing is reported.
            if (!isFirstStep) {
                onNumOfAlbumItemsSelected.OnNumChanged(0);
            }
            myAdapter.notifyDataSetChanged();


        }
    }

    /**
     * Turns the newest-first list into adapter rows: one header per distinct day
     * (CameraUtil.isSameDate), then that day's files in rows of three. Example with four files on
     * day A and one on day B: header A, [0,1,2], [3], header B, [4]. The first loop only estimates
     * the row count. The second loop builds the rows.
     */
    private void groupByDate(List<MsgLocalFile> msgLocalFiles) {
        int colNum = 0;
        int rowsSum = 0;
        Date date = null;
        List<Integer> signsOfDateItem = new ArrayList<Integer>();
        for (int i = 0; i < msgLocalFiles.size(); i++) {
            // The first file opens a header. i-- makes the loop visit the same file again so that
            // it is counted as column 1 of that day's first row.
            if (date == null) {
                signsOfDateItem.add(rowsSum);
                rowsSum++;
                date = msgLocalFiles.get(i).getfileInfo().getDate();
                i--;
            } else {
                if (CameraUtil.isSameDate(date, msgLocalFiles.get(i).getfileInfo().getDate())) {
                    colNum++;
                    if (colNum >= 3) {
                        colNum = 0;
                        rowsSum++;
                    }
                } else {
                    // A new day adds its header plus one row for the earlier day's unfinished row,
                    // and this file starts column 1. When the earlier day ended on a full row, the
                    // count comes out one higher than needed, which the second loop's break
                    // absorbs.
                    date = msgLocalFiles.get(i).getfileInfo().getDate();
                    signsOfDateItem.add(rowsSum);
                    rowsSum++;
                    rowsSum++;
                    colNum = 1;
                }

            }
        }
        // The last day's unfinished row is counted here. In the example, A ends at colNum 1 and
        // B's single file leaves colNum 1, giving 5 rows.
        if (colNum != 0) {
            rowsSum++;
        }
        // pos is the index of the last file already placed, so pos + 1 is the next file to place.
        int pos = -1;
        date = null;
        for (int row = 0; row < rowsSum; row++) {

            FilePreviewItem item = new FilePreviewItem();
            // Stops once every file is placed, so rowsSum only caps the loop and never adds empty
            // rows.
            if (pos + 1 >= msgLocalFiles.size()) {
                break;
            }
            // When the next file is from another day, clearing date makes this iteration emit that
            // day's header instead of a file row.
            if (date != null && !CameraUtil.isSameDate(date, msgLocalFiles.get((pos + 1)).getfileInfo().getDate())) {
                date = null;
            }
            if (date == null) {
                item.date = msgLocalFiles.get(pos + 1).getfileInfo().getDate();
                localPhotoesList.add(item);
                date = item.date;
            } else {
                // Takes up to three consecutive files from the current day. It stops early at a
                // file from another day, which then gets its header in the next iteration.
                int tempPos = pos + 1;
                for (int i3 = 0; i3 < 3; i3++) {
                    if (tempPos + i3 < msgLocalFiles.size()) {
                        if (CameraUtil.isSameDate(date, msgLocalFiles.get((tempPos + i3)).getfileInfo().getDate())) {
                            // Records the file's index in the sorted list, which the tap handlers
                            // pass to the pager as the start position.
                            msgLocalFiles.get(tempPos + i3).setPositionInOriginalDataList(tempPos + i3);
                            item.list.add(msgLocalFiles.get((tempPos + i3)));
                            pos++;
                        } else {
                            break;
                        }
                    }
                }
                if (item.list.size() != 0){
                    localPhotoesList.add(item);
                }
            }
        }


        // Only the first row is checked. When it is a header whose year is at or before 1828, that
        // header is removed and its file rows stay.
        if (localPhotoesList != null && localPhotoesList.size() > 0) {
            if (localPhotoesList.get(0).date != null){
                Calendar c = Calendar.getInstance();
                c.setTime(localPhotoesList.get(0).date);
                if (c.get(Calendar.YEAR) <= 1828) {
                    localPhotoesList.remove(0);
                }
            }

        }
    }

    /**
     * Enabled state and colour are always set together. c1 and c5 are the enabled and disabled
     * colours.
     */
    public void enableBtnDelete() {
        tvDelete.setEnabled(true);
        tvDelete.setTextColor(ResourceManager.getResources().getColor(R.color.c1));
    }

    public void disableBtnDelete() {
        tvDelete.setEnabled(false);
        tvDelete.setTextColor(ResourceManager.getResources().getColor(R.color.c5));
    }

    /**
     * Uses isAllSelected to choose the branch, so repeated calls alternate between selecting and
     * clearing everything.
     */
    public void selectOrUnselectAllItems() {
        if (isAllSelected) {
            unselectAllItems();
        } else {
            selectAllItems();
        }
    }

    /**
     * Adds up getChoosenItemSum for every row. Header rows are included in the loop.
     */
    private int getChoosenItemsSum() {
        int sum = 0;
        for (int count = 0; count != localPhotoesList.size(); count++) {
            sum = sum + localPhotoesList.get(count).getChoosenItemSum();
        }
        return sum;
    }


    /**
     * Marks every row, header rows included, reports the real chosen count, not the row count,
     * then asks the listener to show its unselect-all button and enables delete.
     */
    private void selectAllItems() {
        if (localPhotoesList != null) {
            for (int count = 0; count != localPhotoesList.size(); count++) {
                localPhotoesList.get(count).setIsChoosed(true);
            }
            myAdapter.notifyDataSetChanged();
            isAllSelected = true;
        }
        // The listener is called even when localPhotoesList is null, so it needs a non-null
        // listener from newInstance.
        onNumOfAlbumItemsSelected.OnNumChanged(getChoosenItemsSum());
        onNumOfAlbumItemsSelected.showAllUnselectBtn();
        enableBtnDelete();
    }


    /**
     * Mirror of selectAllItems. It reports 0 and disables delete without counting.
     */
    private void unselectAllItems() {
        if (localPhotoesList != null) {
            for (int count = 0; count != localPhotoesList.size(); count++) {
                localPhotoesList.get(count).setIsChoosed(false);
            }
            myAdapter.notifyDataSetChanged();
            isAllSelected = false;
        }
        onNumOfAlbumItemsSelected.OnNumChanged(0);
        onNumOfAlbumItemsSelected.showAllSelectBtn();
        disableBtnDelete();
    }

    /**
     * Opens the full-screen pager over every album file, starting at itemPos, which is an index
     * into msgLocalFiles.
     */
    private void startImagePagerActivity(int itemPos) {
        Intent intent = new Intent(getContext(), UILImagePagerActivity.class);
        // The array has one more slot than there are files, and its last element stays null.
        String[] ListBallCamera = new String[msgLocalFiles.size() + 1];
        for (int count = 0; count != msgLocalFiles.size(); count++) {
            ListBallCamera[count] = msgLocalFiles.get(count).getUrl();
        }
        intent.putExtra("com.nostra13.example.universalimageloader.MODE", "Album");
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGES", ListBallCamera);
        intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", itemPos);
        getParentFragment().startActivityForResult(intent, 0); // AlbumFragment reloads this page on RESULT_OK
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvDelete:
                // Deletion runs only from the dialog's confirm button, through deleteFiles.
                showMyDialog(ResourceManager.getString(R.string.are_you_sure_to_delete_these_files), true);
                break;
        }
    }


    public void deleteItemsInLocalFolder(String URL) {
        String url = URL.substring(7, URL.length());  //得到file:///sdcard/Download/drone/shot_20170830_145113.mp4中真正的路径
        File file = new File(url);
        if (file.exists() && file.isFile()) {
            file.delete();
            // After deletion the scan broadcast lets the system media store drop its entry for
            // that path. It is sent only when the file existed beforehand.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(file);
            intent.setData(uri);
            ResourceManager.getContext().sendBroadcast(intent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends any refresh indicator still showing when the page pauses. A reload that is already
        // posted still runs after its delay.
        listView.onRefreshComplete();
    }

    //根据是否处于选择阶段切换tvDelete的显示和条目的可选状态
    public void reFlush() {
        // Browse mode: hides delete, clears every choice, then blocks choosing.
        if (isFirstStep) {
            tvDelete.setVisibility(View.GONE);
            resetChoose();
            setBanChoose();
        } else {
            // Selection mode: choices are kept, so a file chosen by the long press stays chosen.
            tvDelete.setVisibility(View.VISIBLE);
            setCanChoose();
        }
        myAdapter.notifyDataSetChanged();

    }

    /**
     * resetChooesedItems only changes the data, so the notify here redraws the marks.
     */
    public void resetChoose() {
        myAdapter.resetChooesedItems();
        myAdapter.notifyDataSetChanged();
    }

    /**
     * isCanChoose decides what a tap does. Only reFlush calls setCanChoose and setBanChoose, which
     * keeps the flag in step with isFirstStep.
     */
    public void setCanChoose() {
        myAdapter.setisCanChoose(true);
    }

    public void setBanChoose() {
        myAdapter.setisCanChoose(false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in RegisteDownloadingDetailsReceiver. Clearing the field
        // means a later registration does not try to unregister it again.
        getActivity().unregisterReceiver(mBroDownDetailsReceiver);
        mBroDownDetailsReceiver = null;
        super.onDestroy();
    }

    /**
     * Deletes every chosen file from disk and then reloads. The reload builds new file objects, so
     * all choices are cleared and delete is disabled again.
     */
    private void deleteFiles() {
        List<MsgPreviewer> tempV = myAdapter.getChoosedItems();
        if (tempV.size() != 0) {
            for (int count = 0; count < tempV.size(); count++) {
                deleteItemsInLocalFolder(tempV.get(count).getUrl());
            }
            ToastUtil.showMidToast(getContext(), App.getInstance().getString(R.string.toast_deleted));
            // The reload and the toast happen only when at least one file was chosen.
            initListData();
        }
        // Called even when nothing was chosen, so the listener leaves selection mode either way.
        onNumOfAlbumItemsSelected.OnSelectFinish();
    }

    /**
     * Keeps the most recent dialog so that its cancel listener can dismiss it.
     */
    GlobalDialog globalDialog = null;

    private void showMyDialog(String msg, boolean isShowCancelBtn) {
        // A new dialog is built on each call and replaces the reference held in globalDialog.
        globalDialog = new GlobalDialog(getActivity());
        globalDialog.setTitleGone();
        globalDialog.setMessage(msg);
        globalDialog.setOnConfirmClick(new GlobalDialog.OnConfirmClick() {
            @Override
            public void OnClick(View view) {
                deleteFiles();
            }
        });
        globalDialog.setShowCancelBtn(isShowCancelBtn);
        globalDialog.setOnCancelClick(new GlobalDialog.OnCancelClick() {
            @Override
            public void OnClick(View view) {
                globalDialog.dismiss();
            }
        });
        globalDialog.show();
    }

    /**
     * Hides the list, shows the placeholder and records the empty state.
     */
    private void noFiles() {
        listView.setVisibility(View.GONE);
        llEmptyLocalAlbum.setVisibility(View.VISIBLE);
        isEmptyListLastTime = true;
        // The listener is told only when it reports isShowOnePage. These two methods are the only
        // callers that check it for null.
        if (onNumOfAlbumItemsSelected != null && onNumOfAlbumItemsSelected.isShowOnePage())
            onNumOfAlbumItemsSelected.OnNoFiles();
    }

    /**
     * Reverse of noFiles. The receiver calls it only when the list was empty before, so the
     * listener gets one OnFilesExist per change.
     */
    private void filesExist() {
        listView.setVisibility(View.VISIBLE);
        llEmptyLocalAlbum.setVisibility(View.GONE);
        isEmptyListLastTime = false;
        if (onNumOfAlbumItemsSelected != null && onNumOfAlbumItemsSelected.isShowOnePage())
            onNumOfAlbumItemsSelected.OnFilesExist();
    }

    /**
     * Renders localPhotoesList. Type 1 rows show a date header. Type 0 rows fill up to three
     * thumbnail slots, and each slot's listeners change the selection state of this fragment.
     */
    public class MyAdapter extends BaseAdapter {

        private LayoutInflater myInflater;

        /**
         * Starts false, so taps open the pager until reFlush switches to selection mode.
         */
        private boolean isCanChoose = false;

        public MyAdapter(Context c) {
            myInflater = LayoutInflater.from(c);
        }

        /**
         * Clears every row's choice but does not redraw. resetChoose does that.
         */
        public void resetChooesedItems() {
            for (int count = 0; count != localPhotoesList.size(); count++) {
                localPhotoesList.get(count).setIsChoosed(false);
            }
        }

        /**
         * Collects the chosen files row by row, in display order. Header rows add nothing because
         * groupByDate puts no files in them.
         */
        public List<MsgPreviewer> getChoosedItems() {
            List<MsgPreviewer> temp = new ArrayList<>();
            for (int count = 0; count != localPhotoesList.size(); count++) {
                for (int count2 = 0; count2 != localPhotoesList.get(count).list.size(); count2++) {
                    if (localPhotoesList.get(count).list.get(count2).isChoosed()) {
                        temp.add(localPhotoesList.get(count).list.get(count2));
                    }
                }
            }
            return temp;
        }

        public void setisCanChoose(boolean isCanChoose) {
            this.isCanChoose = isCanChoose;
        }

        public boolean isCanChoose() {
            return isCanChoose;
        }


        @Override
        public int getCount() {
            // Returns the number of rows, not files. Header rows count as rows.
            return localPhotoesList == null ? 0 : localPhotoesList.size();
        }

        @Override
        public Object getItem(int position) {
            return localPhotoesList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Headers are the rows that groupByDate gave a date. File rows never get one there.
            return localPhotoesList.get(position).date == null ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // getViewTypeCount is not overridden, so BaseAdapter reports one type. The recycled
            // convertView can then be from the other row type, which is why each case checks the
            // tag's holder class before reusing it.
            int type = getItemViewType(position);
            FIleViewHolder holder = null;
            switch (type) {
                case 0:
                    // The inflated view is kept only when its tag already holds a file holder.
                    // Otherwise a new view is inflated and all 15 child views are looked up once.
                    if (convertView == null || !(convertView.getTag() instanceof FIleViewHolder)) {
                        holder = new FIleViewHolder();
                        convertView = myInflater.inflate(R.layout.share_item_preview, null);
                        holder.ivFilepreview = (ImageView) convertView.findViewById(R.id.ivFilepreview1);
                        holder.isChoosed = (ImageView) convertView.findViewById(R.id.icFilechoosed1);
                        holder.ivVideo = (ImageView) convertView.findViewById(R.id.ivVideo1);
                        holder.ivGrayShade = (ImageView) convertView.findViewById(R.id.ivGrayShade1);
                        holder.tvTimeStamp1 = (TextView) convertView.findViewById(R.id.tvTimeStamp1);

                        holder.ivFilepreview2 = (ImageView) convertView.findViewById(R.id.ivFilepreview2);
                        holder.isChoosed2 = (ImageView) convertView.findViewById(R.id.icFilechoosed2);
                        holder.ivVideo2 = (ImageView) convertView.findViewById(R.id.ivVideo2);
                        holder.ivGrayShade2 = (ImageView) convertView.findViewById(R.id.ivGrayShade2);
                        holder.tvTimeStamp2 = (TextView) convertView.findViewById(R.id.tvTimeStamp2);

                        holder.ivFilepreview3 = (ImageView) convertView.findViewById(R.id.ivFilepreview3);
                        holder.isChoosed3 = (ImageView) convertView.findViewById(R.id.icFilechoosed3);
                        holder.ivVideo3 = (ImageView) convertView.findViewById(R.id.ivVideo3);
                        holder.ivGrayShade3 = (ImageView) convertView.findViewById(R.id.ivGrayShade3);
                        holder.tvTimeStamp3 = (TextView) convertView.findViewById(R.id.tvTimeStamp3);
                        convertView.setTag(holder);
                    } else {
                        holder = (FIleViewHolder) convertView.getTag();
                    }
                    // 依次填充一行中的三个条目，前一个为空时后面的不再填充
                    if (initItem1(holder, position)) {
                        // Slot 2 is filled only after slot 1 succeeds. groupByDate never adds an
                        // empty file row, so slot 1 always succeeds, and the hiding of unused
                        // slots happens inside initItem2 and initItem3.
                        if (initItem2(holder, position)) {
                            if (!initItem3(holder, position)) {
                            }
                        }
                    }
                    break;
                case 1:
                    DateViewHolder dateHolder;
                    if (convertView == null || !(convertView.getTag() instanceof DateViewHolder)) {
                        dateHolder = new DateViewHolder();
                        convertView = myInflater.inflate(R.layout.share_item_date, null);
                        dateHolder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
                        convertView.setTag(dateHolder);
                    } else {
                        dateHolder = (DateViewHolder) convertView.getTag();
                    }
                    // Header rows always have a date, so setTime gets a non-null value here.
                    Date dateTemp = localPhotoesList.get(position).date;

                    Calendar c = Calendar.getInstance();
                    c.setTime(dateTemp);
                    // Years at or before 1828 show the "earlier" string instead of a date.
                    if (c.get(Calendar.YEAR) <= 1828){
                        dateHolder.tvDate.setText(ResourceManager.getString(R.string.earlier));
                    }else {
                        // Calendar.MONTH counts from 0, so a date in the first month shows month
                        // 1. The month and day have no leading zeros.
                        dateHolder.tvDate.setText(c.get(Calendar.YEAR) + " - " + (c.get(Calendar.MONTH) + 1) + " - " + c.get(Calendar.DAY_OF_MONTH));
                    }
                    break;
            }

            return convertView;
        }

        /**
         * Holds the preview, checkmark, video badge, grey shade and duration text for each of the
         * three slots, so that a recycled row can be rebound without view lookups.
         */
        class FIleViewHolder {
            ImageView ivFilepreview;
            ImageView isChoosed;
            ImageView ivVideo;
            ImageView ivGrayShade;
            TextView tvTimeStamp1;

            ImageView ivFilepreview2;
            ImageView isChoosed2;
            ImageView ivVideo2;
            ImageView ivGrayShade2;
            TextView tvTimeStamp2;

            ImageView ivFilepreview3;
            ImageView isChoosed3;
            ImageView ivVideo3;
            ImageView ivGrayShade3;
            TextView tvTimeStamp3;
        }

        class DateViewHolder {
            TextView tvDate;
        }

        /**
         * Binds the first file of the row to slot 1 and returns false only for a row with no
         * files. Listeners are set on every bind because the holder is reused across rows, and
         * each listener captures the file shown at that moment.
         */
        private boolean initItem1(FIleViewHolder holder, int position) {
            FilePreviewItem filePreviewItem = localPhotoesList.get(position);
            if (filePreviewItem.list.size() != 0) {
                final MsgLocalFile localFile = filePreviewItem.list.get(0);
                // Cleared first so that a recycled slot never shows the duration from a previously
                // bound video.
                holder.tvTimeStamp1.setText("");
                String url = localFile.getUrl();
                if (CameraUtil.isVideoFile(url)) {
                    holder.ivVideo.setVisibility(View.VISIBLE);
                    // The duration is looked up by file name alone, the part after the last "/",
                    // so for ".../clip.mp4" the key is "clip.mp4".
                    int cutPos = url.lastIndexOf("/");
                    String dur = App.mediaFilesInfoManager.getDur(url.substring(cutPos + 1));
                    // Both a null result and the literal text "null" leave the duration blank.
                    if (dur != null && !dur.equals("null")) {
                        holder.tvTimeStamp1.setText(dur);
                    } else {
                        holder.tvTimeStamp1.setText("");
                    }
                    holder.tvTimeStamp1.setVisibility(View.VISIBLE);
                } else {
                    holder.ivVideo.setVisibility(View.INVISIBLE);
                    holder.tvTimeStamp1.setVisibility(View.INVISIBLE);
                }
                // A long click in browse mode switches to selection mode with this file already
                // chosen, so the listener is told the count is 1. In selection mode it does
                // nothing. Returning true in browse mode keeps the click handler from running.
                holder.ivFilepreview.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (isFirstStep) {
                            localFile.setIsChoosed(true);
                            enableBtnDelete();
                            isFirstStep = false;
                            reFlush();
                            onNumOfAlbumItemsSelected.OnSelectState();
                            onNumOfAlbumItemsSelected.OnNumChanged(1);
                            myAdapter.notifyDataSetChanged();
                            return true;
                        }
                        return false;
                    }
                });
                // In selection mode a tap toggles this file and then recounts across all rows
                // instead of adjusting a running total. In browse mode it opens the pager at this
                // file.
                holder.ivFilepreview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (myAdapter.isCanChoose()) {
                            if (localFile.isChoosed()) {
                                localFile.setIsChoosed(false);
                            } else {
                                localFile.setIsChoosed(true);
                            }
                            // Delete is enabled only while the recount is above zero, and the
                            // listener gets the same number.
                            int NumOfSelected = myAdapter.getChoosedItems().size();
                            onNumOfAlbumItemsSelected.OnNumChanged(NumOfSelected);
                            myAdapter.notifyDataSetChanged();
                            if (NumOfSelected == 0) {
                                disableBtnDelete();
                            } else {
                                enableBtnDelete();
                            }
                        } else {
                            startImagePagerActivity(localFile.getPositionInOriginalDataList());
                        }
                    }
                });
                holder.ivFilepreview.setVisibility(View.VISIBLE);
                if (CameraUtil.isVideoFile(url)) {
                    url = url.replace("file://", "");
                    Glide.with(LocalAlbumFragment.this)
                            .load(Uri.fromFile(new File(url)))
                            .centerCrop()
                            .placeholder(R.mipmap.icon_imagepreview_local_album)
                            .crossFade()
                            .into(holder.ivFilepreview);
                } else {
                    Glide.with(LocalAlbumFragment.this)
                            .load(url)
                            .centerCrop()
                            .placeholder(R.mipmap.icon_imagepreview_local_album)
                            .crossFade()
                            .into(holder.ivFilepreview);
                }
                // Checkmark and shade follow isFirstStep, not isCanChoose. reFlush keeps the two
                // in step.
                if (!isFirstStep) {
                    holder.isChoosed.setVisibility(View.VISIBLE);
                    if (localFile.isChoosed()) {
                        holder.isChoosed.setBackgroundResource(R.mipmap.icon_selected);
                        //显示灰色阴影
                        holder.ivGrayShade.setVisibility(View.VISIBLE);
                    } else {
                        holder.isChoosed.setBackgroundResource(R.mipmap.icon_unselected);
                        //隐藏灰色阴影
                        holder.ivGrayShade.setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.isChoosed.setVisibility(View.INVISIBLE);
                    holder.ivGrayShade.setVisibility(View.INVISIBLE);
                }
                // True lets getView go on to slot 2.
                return true;
            }
            return false;
        }

        /**
         * Fills the second slot. With one file or none it hides the second and third slots
         * together, including their checkmarks, shades and tvTimeStamp views.
         */
        private boolean initItem2(FIleViewHolder holder, int position) {
            FilePreviewItem filePreviewItem = localPhotoesList.get(position);
            if (localPhotoesList.get(position).list.size() <= 1) {
                holder.ivFilepreview2.setVisibility(View.INVISIBLE);
                holder.ivFilepreview3.setVisibility(View.INVISIBLE);
                holder.ivVideo2.setVisibility(View.INVISIBLE);
                holder.ivVideo3.setVisibility(View.INVISIBLE);
                holder.ivGrayShade2.setVisibility(View.INVISIBLE);
                holder.ivGrayShade3.setVisibility(View.INVISIBLE);
                holder.isChoosed2.setVisibility(View.INVISIBLE);
                holder.isChoosed3.setVisibility(View.INVISIBLE);
                holder.tvTimeStamp2.setVisibility(View.INVISIBLE);
                holder.tvTimeStamp3.setVisibility(View.INVISIBLE);
                return false;
            } else {
                if (filePreviewItem.list.size() > 1) {
                    // Binds the row's second file the same way initItem1 binds the first: duration
                    // badge, listeners, thumbnail and selection marks.
                    final MsgLocalFile localFile = filePreviewItem.list.get(1);
                    holder.tvTimeStamp2.setText("");
                    String url = localFile.getUrl();
                    if (CameraUtil.isVideoFile(url)) {
                        holder.ivVideo2.setVisibility(View.VISIBLE);

                        int cutPos = url.lastIndexOf("/");
                        String dur = App.mediaFilesInfoManager.getDur(url.substring(cutPos + 1));
                        if (dur != null && !dur.equals("null")) {
                            holder.tvTimeStamp2.setText(dur);
                        } else {
                            holder.tvTimeStamp2.setText("");
                        }
                        holder.tvTimeStamp2.setVisibility(View.VISIBLE);

                    } else {
                        holder.ivVideo2.setVisibility(View.INVISIBLE);
                        holder.tvTimeStamp2.setVisibility(View.INVISIBLE);
                    }
                    holder.ivFilepreview2.setVisibility(View.VISIBLE);
                    // Same long press as slot 1. It marks this file, switches to selection mode
                    // through reFlush and reports a count of 1.
                    holder.ivFilepreview2.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if (isFirstStep) {
                                localFile.setIsChoosed(true);
                                enableBtnDelete();
                                isFirstStep = false;
                                reFlush();
                                onNumOfAlbumItemsSelected.OnSelectState();
                                onNumOfAlbumItemsSelected.OnNumChanged(1);
                                myAdapter.notifyDataSetChanged();
                                return true;
                            }
                            return false;
                        }
                    });
                    // Same tap handling as slot 1: toggle and recount in selection mode, or open
                    // the pager at this file's sorted index.
                    holder.ivFilepreview2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (myAdapter.isCanChoose()) {
                                if (localFile.isChoosed()) {
                                    localFile.setIsChoosed(false);
                                } else {
                                    localFile.setIsChoosed(true);
                                }
                                int NumOfSelected = myAdapter.getChoosedItems().size();
                                onNumOfAlbumItemsSelected.OnNumChanged(NumOfSelected);
                                myAdapter.notifyDataSetChanged();
                                if (NumOfSelected == 0) {
                                    disableBtnDelete();
                                } else {
                                    enableBtnDelete();
                                }
                            } else {
                                startImagePagerActivity(localFile.getPositionInOriginalDataList());
                            }
                        }
                    });

                    // Same thumbnail loading as slot 1: a File Uri for videos and the raw URL for
                    // images.
                    if (CameraUtil.isVideoFile(url)) {
                        url = url.replace("file://", "");
                        Glide.with(LocalAlbumFragment.this)
                                .load(Uri.fromFile(new File(url)))
                                .centerCrop()
                                .placeholder(R.mipmap.icon_imagepreview_local_album)
                                .crossFade()
                                .into(holder.ivFilepreview2);
                    } else {
                        Glide.with(LocalAlbumFragment.this)
                                .load(url)
                                .centerCrop()
                                .placeholder(R.mipmap.icon_imagepreview_local_album)
                                .crossFade()
                                .into(holder.ivFilepreview2);
                    }
                    // In selection mode the checkmark shows and the shade marks a chosen file. In
                    // browse mode both are hidden.
                    if (!isFirstStep) {
                        holder.isChoosed2.setVisibility(View.VISIBLE);
                        if (localFile.isChoosed()) {
                            holder.isChoosed2.setBackgroundResource(R.mipmap.icon_selected);
                            //显示灰色阴影
                            holder.ivGrayShade2.setVisibility(View.VISIBLE);
                        } else {
                            holder.isChoosed2.setBackgroundResource(R.mipmap.icon_unselected);
                            //隐藏灰色阴影
                            holder.ivGrayShade2.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        //非选择阶段不显示选择按钮和阴影
                        holder.isChoosed2.setVisibility(View.INVISIBLE);
                        holder.ivGrayShade2.setVisibility(View.INVISIBLE);
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * Binds the third file, or hides slot 3 for rows with two files or fewer, so that a
         * recycled full row does not keep an old third thumbnail.
         */
        private boolean initItem3(FIleViewHolder holder, int position) {
            FilePreviewItem filePreviewItem = localPhotoesList.get(position);
            if (localPhotoesList.get(position).list.size() <= 2) {
                holder.ivFilepreview3.setVisibility(View.INVISIBLE);
                holder.ivVideo3.setVisibility(View.INVISIBLE);
                holder.ivGrayShade3.setVisibility(View.INVISIBLE);
                holder.isChoosed3.setVisibility(View.INVISIBLE);
                holder.tvTimeStamp3.setVisibility(View.INVISIBLE);
                return false;
            } else {
                // The else branch guarantees at least three files, so index 2 exists.
                final MsgLocalFile localFile = filePreviewItem.list.get(2);
                holder.tvTimeStamp3.setText("");
                String url = localFile.getUrl();
                if (CameraUtil.isVideoFile(url)) {
                    holder.ivVideo3.setVisibility(View.VISIBLE);
                    int cutPos = url.lastIndexOf("/");

                    String dur = App.mediaFilesInfoManager.getDur(url.substring(cutPos + 1));
                    if (dur != null && !dur.equals("null")) {
                        holder.tvTimeStamp3.setText(dur);
                    } else {
                        holder.tvTimeStamp3.setText("");
                    }
                    holder.tvTimeStamp3.setVisibility(View.VISIBLE);

                } else {
                    holder.ivVideo3.setVisibility(View.INVISIBLE);
                    holder.tvTimeStamp3.setVisibility(View.INVISIBLE);
                }
                // Same long press as slots 1 and 2.
                holder.ivFilepreview3.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (isFirstStep) {
                            localFile.setIsChoosed(true);
                            enableBtnDelete();
                            isFirstStep = false;
                            reFlush();
                            onNumOfAlbumItemsSelected.OnSelectState();
                            onNumOfAlbumItemsSelected.OnNumChanged(1);
                            myAdapter.notifyDataSetChanged();
                            return true;
                        }
                        return false;
                    }
                });
                // Same tap handling as slots 1 and 2.
                holder.ivFilepreview3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (myAdapter.isCanChoose()) {
                            if (localFile.isChoosed()) {
                                localFile.setIsChoosed(false);
                            } else {
                                localFile.setIsChoosed(true);
                            }
                            int NumOfSelected = myAdapter.getChoosedItems().size();
                            onNumOfAlbumItemsSelected.OnNumChanged(NumOfSelected);
                            myAdapter.notifyDataSetChanged();
                            if (NumOfSelected == 0) {
                                disableBtnDelete();
                            } else {
                                enableBtnDelete();
                            }
                        } else {
                            startImagePagerActivity(localFile.getPositionInOriginalDataList());
                        }
                    }
                });
                // Made visible every time because the size check above can hide it on an earlier
                // bind of the same view.
                holder.ivFilepreview3.setVisibility(View.VISIBLE);

                if (CameraUtil.isVideoFile(url)) {
                    url = url.replace("file://", "");
                    Glide.with(LocalAlbumFragment.this)
                            .load(Uri.fromFile(new File(url)))
                            .centerCrop()
                            .placeholder(R.mipmap.icon_imagepreview_local_album)
                            .crossFade()
                            .into(holder.ivFilepreview3);
                } else {
                    Glide.with(LocalAlbumFragment.this)
                            .load(url)
                            .centerCrop()
                            .placeholder(R.mipmap.icon_imagepreview_local_album)
                            .crossFade()
                            .into(holder.ivFilepreview3);
                }

                // Same checkmark and shade rule as the other slots.
                if (!isFirstStep) {
                    holder.isChoosed3.setVisibility(View.VISIBLE);
                    if (localFile.isChoosed()) {
                        holder.isChoosed3.setBackgroundResource(R.mipmap.icon_selected);
                        //显示灰色阴影
                        holder.ivGrayShade3.setVisibility(View.VISIBLE);
                    } else {
                        holder.isChoosed3.setBackgroundResource(R.mipmap.icon_unselected);
                        //隐藏灰色阴影
                        holder.ivGrayShade3.setVisibility(View.INVISIBLE);
                    }
                } else {
                    //非选择阶段不显示选择按钮和阴影
                    holder.isChoosed3.setVisibility(View.INVISIBLE);
                    holder.ivGrayShade3.setVisibility(View.INVISIBLE);
                }
                return true;
            }
        }
    }

    /**
     * Set only through newInstance. Most calls to it are not null-checked, while noFiles and
     * filesExist do check.
     */
    private OnNumOfAlbumItemsSelected onNumOfAlbumItemsSelected;

    /**
     * Reacts to download-progress broadcasts. When a finished download is not yet in the album, it
     * reloads the directory and updates the empty state.
     */
    public class myReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter registers only this action, so the check mostly guards direct calls.
            if ("com.elralio.downloadingdetails".equals(intent.getAction())) {
                Object extra;
                try {
                    // Reading a Serializable extra can throw while unparcelling. Any
                    // RuntimeException is logged and the broadcast is dropped.
                    extra = intent.getSerializableExtra("DownloadingMissionsDetail");
                } catch (RuntimeException e) {
                    Log.w(TAG, "onReceive: unreadable DownloadingMissionsDetail", e);
                    return;
                }
                // Anything other than a List, including a missing extra, is ignored.
                if (!(extra instanceof List)) {
                    return;
                }
                List<DMission> list = new ArrayList<>();
                for (Object item : (List<?>) extra) {
                    // Keeps only DMission entries with a local path, because the path is what gets
                    // compared below.
                    if (item instanceof DMission && ((DMission) item).getmLocalPath() != null) {
                        list.add((DMission) item);
                    }
                }
                for (int count = 0; count != list.size(); count++) {
                    // Only finished downloads are considered. For each one, isExist ends up true
                    // when it matches lastList or any file already in the album.
                    if (list.get(count).getStatus() == DMission.DownloadStatus.downloaded) {
                        boolean isExist = false;
                        // Exact path match against lastList.
                        for (int count2 = 0; count2 != lastList.size(); count2++) {
                            if (lastList.get(count2).getmLocalPath().equals(list.get(count).getmLocalPath())) {
                                isExist = true;
                                break;
                            }
                        }
                        if (localPhotoesList != null) {
                            //还要判断图片是否在该相册中
                            for (int i = 0; i < localPhotoesList.size(); i++) {
                                for (int i2 = 0; i2 < localPhotoesList.get(i).list.size(); i2++) {
                                    if (localPhotoesList.get(i).list.get(i2).getType() == 0 && localPhotoesList.get(i).list.get(i2).getUrl().contains(list.get(count).getmLocalPath())) {
                                        isExist = true;
                                        break;
                                    }
                                }
                            }
                        }
                        // One unmatched download reloads the whole directory. Later entries in the
                        // same broadcast are then compared against the reloaded rows.
                        if (!isExist) {
                            initListData();
                            myAdapter.notifyDataSetChanged();
                        }

                        // Runs for every finished download, matched or not. The placeholder is
                        // hidden directly, and filesExist runs only when the previous state was
                        // empty.
                        if (localPhotoesList.size() == 0) {
                            noFiles();
                        } else {
                            llEmptyLocalAlbum.setVisibility(View.GONE);
                            // Clearing the flag here and again inside filesExist means the
                            // listener hears OnFilesExist once per change from empty to non-empty.
                            if (isEmptyListLastTime) {
                                isEmptyListLastTime = false;
                                filesExist();
                            }
                        }

                    }
                }
            }
        }
    }
}
