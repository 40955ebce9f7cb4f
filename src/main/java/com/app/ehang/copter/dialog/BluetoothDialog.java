/*
 * Dialog that lists nearby Bluetooth devices, runs discovery and connects the shared copter client
 * to the device the user taps. The constructor builds the views and adapter, registers a receiver
 * for discovery and ACL broadcasts, turns automatic reconnection off and stops the client's
 * connect executor; detaching from the window turns auto-connect back on and unregisters the
 * receiver. The items list is shared by the receiver, the adapter and the tap handler, all of
 * which run on the main thread. It is filled on the first window focus from the app cache, from
 * the connected device or by a new discovery, and currentMac from the ACL broadcasts lets the
 * adapter mark the connected row.
 */
package com.app.ehang.copter.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.ghost.base.GhostBaseActivity;
import com.app.ehang.copter.app.App;
import com.app.ehang.copter.bean.BluetoothItem;
import com.app.ehang.copter.dialog.base.BaseDialog;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.thread.UploadUserActionThread;
import com.app.ehang.copter.utils.BluetoothHelper;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.UserActionUtil;
import com.elralio.gcs_amap.comms.CopterClient;
import com.elralio.gcs_amap.comms.OnBluetoothConnectListener;
import com.lidroid.xutils.util.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class BluetoothDialog extends BaseDialog {

    private ImageView ivSearchingBluetooth;
    private TextView btnSearch;
    /**
     * Makes the first-focus loading run once, so later focus changes do not reload or restart
     * discovery.
     */
    private boolean isInitial = false;

    private BroadcastReceiver bluetoothReceiver;
    private BluetoothAdapter mBtAdapter;
    private BaseAdapter adapter;
    /**
     * 存储搜索到的蓝牙设备
     */
    private List<BluetoothItem> items = new ArrayList<BluetoothItem>();
    /**
     * Cache key under which the list is stored when discovery finishes and from which it is read
     * back on first focus.
     */
    private static final String SEARCHED_BLUETOOTHS = "searchedBluetooth";
    /**
     * Recreated on each connection attempt; dismissing it also stops discovery through its dismiss
     * listener.
     */
    private MyProgressDialog searchOrConnectDialog;
    Animation operatingAnimForwardRotation;
    /**
     * Address from the last ACL_CONNECTED broadcast, cleared on disconnect and on each tap; the
     * adapter falls back to it when the client reports no remote device.
     */
    private String currentMac = "";

    /**
     * initView runs before initBluetooth because the receiver calls adapter.notifyDataSetChanged,
     * so the adapter must exist before broadcasts can arrive. The context must be an Activity when
     * no copter client exists yet, otherwise the cast throws.
     */
    public BluetoothDialog(Context context) {
        super(context, R.style.myDialog);
        initView();
        initBluetooth();
        //关闭自动连接功能
        App.getInstance().enableAutoConnectBluetooth(false);
        if (GhostBaseActivity.copterClient == null) {
            GhostBaseActivity.copterClient = new CopterClient((Activity) context);
        }
        GhostBaseActivity.copterClient.shutDownConnectExecutor();
    }

    private Handler handler;

    private void initView() {
        setContentView(R.layout.activity_bluetooth);
        btnSearch = (TextView) findViewById(R.id.btnSearch);
        ivSearchingBluetooth = (ImageView) findViewById(R.id.ivSearchingBluetooth);
        findViewById(R.id.ibClose).setOnClickListener(this);
        ListView lvBluetooth = (ListView) findViewById(R.id.lvBluetooth);
        // Message 1 shows the searching icon again; doDiscovery hides it and posts this message
        // with a 100 ms delay.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        appearSearchingAnimation();
                        break;
                }

                return true;
            }
        });
        lvBluetooth.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                UserActionUtil.getInstance().saveUserAction(UploadUserActionThread.UIUserAction.ACBP1);
                stopDiscovery();
                //阻止程序自动连接
                App.getInstance().enableAutoConnectBluetooth(false);
                currentMac = "";
                showSearchOrConnectDialog(R.string.connect_bluetooth_text);
                // 手动发起一次连接
                GhostBaseActivity.copterClient.connect(items.get(position).mac, new OnBluetoothConnectListener() {
                    @Override
                    public void onSuccess() {
                        //允许程序自动连接蓝牙
                        App.getInstance().enableAutoConnectBluetooth(true);
                        if (searchOrConnectDialog != null) {
                            searchOrConnectDialog.dismiss();
                        }
                        // The whole dialog closes only on success; after a failure it stays open
                        // so another device can be tried.
                        dismiss();
                    }

                    @Override
                    public void onFailure() {
                        //允许程序自动连接蓝牙
                        App.getInstance().enableAutoConnectBluetooth(true);
                        if (searchOrConnectDialog != null) {
                            searchOrConnectDialog.dismiss();
                        }
                        ToastUtil.showMidToast(App.context, context.getString(R.string.connect_bluetooth_failure_text));
                    }
                });
            }
        });

        adapter = new BluetoothInfoAdapter();
        lvBluetooth.setAdapter(adapter);
        btnSearch.setOnClickListener(this);

        // Starts the rotation as soon as the view is built, before any discovery is running.
        runCircle();
    }

    /**
     * Loads the rotation with a linear interpolator for a steady speed. The same Animation object
     * is reused by appearSearchingAnimation, so this has to run before that method.
     */
    public void runCircle() {
        operatingAnimForwardRotation = AnimationUtils.loadAnimation(ResourceManager.getContext(),
                R.anim.bluetooth_searching_rotatation);

        LinearInterpolator lin1 = new LinearInterpolator();
        operatingAnimForwardRotation.setInterpolator(lin1);

        ivSearchingBluetooth.startAnimation(operatingAnimForwardRotation);
    }

    private void initBluetooth() {
        // These four actions are the only ones BluetoothReceiver handles.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        bluetoothReceiver = new BluetoothReceiver();
        context.registerReceiver(bluetoothReceiver, filter);
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.ibClose://关闭
                UserActionUtil.getInstance().saveUserAction(UploadUserActionThread.UIUserAction.ACBP3);
                dismiss();
                break;
            case R.id.btnSearch://搜索蓝牙
                // doDiscovery replaces the label with research_bluetooth, so the first press logs
                // ACBP2 and any later press logs ACBP4.
                if (StringUtil.equals(btnSearch.getText().toString(), ResourceManager.getString(R.string.start_search))) {
                    UserActionUtil.getInstance().saveUserAction(UploadUserActionThread.UIUserAction.ACBP2);
                } else {
                    UserActionUtil.getInstance().saveUserAction(UploadUserActionThread.UIUserAction.ACBP4);
                }
                doDiscovery();
                break;
        }
    }


    /**
     * Fills the list from one of three sources in order: the cached result of an earlier
     * discovery, the device the client is already connected to, or a new discovery when neither is
     * present.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!isInitial) {
            isInitial = true;
            List<BluetoothItem> savedItems = (List<BluetoothItem>) App.getInstance().getCache().get(SEARCHED_BLUETOOTHS);
            if (savedItems != null && !savedItems.isEmpty()) {
                items.clear();
                items.addAll(savedItems);
            } else {// 如果缓存中保存的蓝牙item为空
                if (BaseActivity.copterClient.isConnected()) {
                    BluetoothDevice device = BaseActivity.copterClient.getRomoteDevice();
                    // Returning here skips the refresh, and because isInitial is already true the
                    // list stays empty with no retry.
                    if (device == null)
                        return;
                    String name = device.getName();
                    // Label example: a device named Drone at address 00:11:22:33:44:5A shows as
                    // "Drone 5A", the last two characters of the address; with no name, the
                    // address alone is used.
                    if (name == null) {
                        name = device.getAddress();
                    } else {
                        String mac = device.getAddress();
                        if (mac != null)
                            name += " " + mac.substring(mac.length() - 2, mac.length());
                    }
                    List l = new ArrayList<BluetoothItem>();
                    l.add(new BluetoothItem(name, device.getAddress()));
                    items.clear();
                    items.addAll(l);
                } else
                    doDiscovery();
            }
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * 执行搜索蓝牙
     */
    private void doDiscovery() {
        ivSearchingBluetooth.setVisibility(View.GONE);
        // 判断当前蓝牙适配器是否使能
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            BluetoothAdapter.getDefaultAdapter().enable();
        }
        BluetoothHelper.saveNextAutoConnectBt("");
        if (GhostBaseActivity.copterClient != null) {
            if (GhostBaseActivity.copterClient.isConnected()) {
                GhostBaseActivity.copterClient.disconnect();
            }

        }

        // If we're already discovering, stop it
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        // Clearing before startDiscovery means the list shows results of this run only, added one
        // by one by the receiver.
        items.clear();
        adapter.notifyDataSetChanged();


        // Request discover from BluetoothAdapter
        mBtAdapter.startDiscovery();
        btnSearch.setText(getContext().getString(R.string.research_bluetooth));
        // The icon was hidden at the start, so it reappears 100 ms later through the handler.
        handler.sendEmptyMessageDelayed(1, 100);
    }

    /**
     * The tag is a string resource id for the progress text; touching outside dismisses the
     * dialog, which also stops discovery.
     */
    private void showSearchOrConnectDialog(int tag) {
        searchOrConnectDialog = new MyProgressDialog(context,
                ResourceManager.getContext().getString(tag));
        searchOrConnectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                stopDiscovery();
            }
        });
        searchOrConnectDialog.setCanceledOnTouchOutside(true);
    }


    /**
     * Hides the icon every time, but cancels discovery only when it is running.
     */
    private void stopDiscovery() {
        disappearSearchingAnimation();
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
    }

    /**
     * Caches the name view of a recycled row so getView avoids a findViewById call on each bind.
     */
    static class ViewHolder {
        public TextView tvName;

    }

    /**
     * clearAnimation comes first, so the rotation restarts from the beginning instead of being
     * started on top of a running one.
     */
    public void appearSearchingAnimation() {
        ivSearchingBluetooth.setVisibility(View.VISIBLE);
        ivSearchingBluetooth.clearAnimation();
        ivSearchingBluetooth.startAnimation(operatingAnimForwardRotation);
    }

    public void disappearSearchingAnimation() {
        ivSearchingBluetooth.setVisibility(View.GONE);
        ivSearchingBluetooth.clearAnimation();
    }

    /**
     * Reads items directly, with ids equal to positions, so every change to the list has to be
     * followed by notifyDataSetChanged.
     */
    class BluetoothInfoAdapter extends BaseAdapter {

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

        /**
         * Marks the row whose mac matches the client's remote device, or currentMac when the
         * client has none. The match also posts CONNECTION_BLUETOOTH_SUCCESS, stops discovery and
         * dismisses the progress dialog on every bind of that row, so the event is posted again
         * each time the list is redrawn while connected.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(ResourceManager.getContext()).inflate(R.layout.item_bluetooth, parent, false);
                viewHolder = new ViewHolder();
                viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final BluetoothItem item = items.get(position);
            String itemText = item.name;
            if (GhostBaseActivity.copterClient != null) {

                String mac = currentMac;
                if (GhostBaseActivity.copterClient.getRomoteDevice() != null) {
                    mac = GhostBaseActivity.copterClient.getRomoteDevice().getAddress();
                }

                // An empty currentMac with no remote device matches no row.
                if (item.mac.equals(mac)) {
                    itemText += context.getString(R.string.bluetooth_connention_success_text);
                    EventBus.getDefault().post(new MessageEvent(EventType.CONNECTION_BLUETOOTH_SUCCESS, "0"));

                    stopDiscovery();
                    if (searchOrConnectDialog != null) {
                        searchOrConnectDialog.dismiss();
                    }
                }
            }
            viewHolder.tvName.setText(itemText);

            return convertView;
        }


    }


    /**
     * Opens an edit dialog filled with the item's current name; confirming writes the new name
     * into the item, saves it through BluetoothHelper and redraws the list.
     */
    private void editBluetoothName(final int position) {
        final Dialog dialog = new Dialog(context, R.style.myDialog);
        dialog.setContentView(R.layout.dialog_edit_bluetooth_name);
        dialog.show();
        final Window window = dialog.getWindow();
        final EditText etName = (EditText) window.findViewById(R.id.etName);
        etName.setText(items.get(position).name);
        TextView btnConfirm = (TextView) window.findViewById(R.id.btnConfirm);
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                items.get(position).name = etName.getText().toString();
                BluetoothHelper.saveBluetoothItem(items.get(position));
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * New entries go to index 0, so the most recently found device is at the top. The duplicate
     * check relies on BluetoothItem's equals.
     */
    class BluetoothReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {

                    LogUtils.d("搜索到 ： " + device.getName() + ", " + device.getAddress());
                    // A device with no name is listed under its address, which then serves as both
                    // name and mac.
                    if (device.getName() == null) {
                        // 添加手机名不知道的蓝牙设备
                        BluetoothItem item = new BluetoothItem(device.getAddress(), device.getAddress());
                        if (!items.contains(item)) {
                            items.add(0, item);
                            LogUtils.d("蓝牙设备 " + device.getName() + " 被列入了列表");
                        }
                    } else {

                        if (device.getName().startsWith("ELRALIO UAV")) {
                            BluetoothItem item = new BluetoothItem(
                                    BluetoothHelper.getBluetoothName(device.getAddress(), device.getName()),
                                    device.getAddress());
                            if (!items.contains(item)) {
                                items.add(0, item);
                                LogUtils.d("蓝牙设备 " + device.getName() + " 被列入了列表");
                            }

                        } else {
                            // A named device without the prefix is removed if it is listed. The
                            // loop breaks right after the removal because changing the list inside
                            // a for-each loop would throw ConcurrentModificationException on the
                            // next step.
                            for (BluetoothItem item : items) {
                                if (item.mac.equals(device.getAddress())) {
                                    items.remove(item);
                                    break;
                                }
                            }
                        }
                    }

                    adapter.notifyDataSetChanged();
                }
            } else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                disappearSearchingAnimation();
                if (searchOrConnectDialog != null) {
                    searchOrConnectDialog.dismiss();
                }
                // 搜索结束后，缓存搜索到的蓝牙设备
                if (!items.isEmpty()) {
                    App.getInstance().getCache().put(SEARCHED_BLUETOOTHS, items);
                }

            } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    currentMac = device.getAddress();
                }
                adapter.notifyDataSetChanged();
            } else if (intent.getAction().equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                // Emptying the address removes the connected mark on the next redraw, unless the
                // client still reports a remote device.
                currentMac = "";
                adapter.notifyDataSetChanged();
            }
        }
    }

    private String TAG = "BluetoothDialog";

    /**
     * Undoes what the constructor set up: auto-connect is turned back on and the receiver
     * registered there is unregistered.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        //允许程序自动连接蓝牙
        App.getInstance().enableAutoConnectBluetooth(true);
        context.unregisterReceiver(bluetoothReceiver);
        LogUtils.d("onDetachedFromWindow");

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only logs; cleanup is done in onDetachedFromWindow.
        super.onDismiss(dialog);
        LogUtils.d("onDismiss");
    }
}
