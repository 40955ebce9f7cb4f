/*
 * Shows the signed-in user's flight history as a list grouped by month, with summary totals above
 * it. On start it fills the totals from a cached summary and rebuilds the list from the last
 * server reply kept in preferences. It then asks the server again when a signed-in user with an id
 * exists. setList turns a JSON object keyed by month into one flat list, mList, of month headers,
 * flight rows and spacer rows, placing this user's not-yet-uploaded local flights after the newest
 * header. ContentAdapter reads mList by position and picks a layout from each entry's type;
 * copterSetting, set while the totals are filled, decides metric or feet in each row.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.record;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.bean.CopterData;
import com.app.ehang.copter.bean.CopterHistoryBean;
import com.app.ehang.copter.bean.CopterSetting;
import com.app.ehang.copter.bean.UserBean;
import com.app.ehang.copter.bean.UserFlightDataDBGroup;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.CopterUtil;
import com.app.ehang.copter.utils.DateUtil;
import com.app.ehang.copter.utils.DensityUtil;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.PreferenceUtil;
import com.app.ehang.copter.utils.PropertiesUtils;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.ToastUtil;
import com.app.ehang.copter.utils.UserFlightDataUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.app.ehang.copter.utils.http.EhHttpUtils;
import com.app.ehang.copter.utils.http.HttpCallback;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import space.sye.z.library.RefreshRecyclerView;
import space.sye.z.library.manager.RecyclerMode;
import space.sye.z.library.manager.RecyclerViewManager;

public class FlightRecordActivity extends AppCompatActivity {

    /**
     * Written into city to mark rows built from the local database. The adapter tests for it to
     * show the not-uploaded label, and because it is not blank, such rows still open the detail
     * screen when tapped.
     */
    public static final String NO_UPLOAD_SIGN = "noUpload";
    private RefreshRecyclerView mContentRv;
    private TextView btnBack;
    private TextView tvTotalDur;
    private TextView tvTotalHeight;
    private TextView tvTotalDistance;
    private TextView tvSumOfFlyTimes;
    private TextView tvState;
    private TextView tvEmptyState;
    private ImageView btnShare;
    private ImageView btnReflush;
    /**
     * Backing list of the adapter: a flat run of timestamp, record and empty entries. setList and
     * the local loaders clear it and rebuild it whole.
     */
    private List<CopterFlightHistoryBean> mList = new ArrayList<>();
    ContentAdapter contentAdapter = new ContentAdapter();
    private Animation operatingAnimForwardRotation;
    /**
     * Set by setCopterHistory only when a cached summary exists; while it is null, rows fall back
     * to metres.
     */
    private CopterSetting copterSetting;
    /**
     * Preference key holding the raw JSON of the last successful list reply, written by
     * saveResultInLocalFile and read back when the activity opens or a request fails.
     */
    public static final String GET_OFFLINE_RECORDS_LIST_KEY = "getOfflineRecordList";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fly_record);
        initView();
        // The cached reply is drawn first so the list has content while the request below is in
        // flight; a successful reply then replaces it.
        exportOfflineFlightRecordListToListView();
        getCopterDataByNet(true);
    }

    /**
     * isLoadmore is not read. A signed-in user with a non-blank id triggers the list request; a
     * user with a blank id causes nothing.
     */
    public void getCopterDataByNet(boolean isLoadmore) {
        UserBean user = UserBean.getUser();
        if (user != null) {
            if (!StringUtil.isBlank(user.getSimpleId())) {
                requestFlightRecord(user.getSimpleId());
            }
        } else {
            // Without a signed-in user no list request is made; the local copter data goes out as
            // a GET_COPTER_DATA event for other subscribers.
            EventBus.getDefault().post(new MessageEvent(EventType.GET_COPTER_DATA, CopterData.getLocalCopterData()));
        }
    }

    private void initView() {
        mContentRv = (RefreshRecyclerView) findViewById(R.id.rv_content);
        btnBack = (TextView) findViewById(R.id.btnBack);
        tvTotalDur = (TextView) findViewById(R.id.tvTotalDur);
        tvTotalHeight = (TextView) findViewById(R.id.tvTotalHeight);
        tvTotalDistance = (TextView) findViewById(R.id.tvTotalDistance);
        tvSumOfFlyTimes = (TextView) findViewById(R.id.tvSumOfFlyTimes);
        btnReflush = (ImageView) findViewById(R.id.btnReflush);
        btnShare = (ImageView) findViewById(R.id.btnShare);
        tvState = (TextView) findViewById(R.id.tvState);
        tvEmptyState = (TextView) findViewById(R.id.tvEmptyState);

        btnReflush.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCopterDataByNet(false);
            }
        });

        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(FlightRecordActivity.this, PersonalBigCardActivity.class));
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        RecyclerViewManager.with(contentAdapter, new LinearLayoutManager(this))
                .setMode(RecyclerMode.NONE)
                .into(mContentRv, this);

        // Totals come from the cached summary before any request. This call is also what sets
        // copterSetting for the rows, so it has to run before records are bound.
        setCopterHistory(CopterHistoryBean.getCopterHistoryCache());
        Typeface fontFace = Typeface.createFromAsset(getAssets(), "fonts/ReznorDownwardSpiral.ttf");
        tvTotalDur.setTypeface(fontFace);
        tvTotalDistance.setTypeface(fontFace);
        tvTotalHeight.setTypeface(fontFace);
        tvSumOfFlyTimes.setTypeface(fontFace);
    }

    /**
     * Spins the refresh button at constant speed through the linear interpolator and hides the
     * empty-state text while a request runs; setRefreshedState stops it.
     */
    private void setRefreshingState() {
        btnReflush.setVisibility(View.VISIBLE);
        btnReflush.clearAnimation();
        btnReflush.setBackgroundResource(R.mipmap.icon_refreshing);
        operatingAnimForwardRotation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        LinearInterpolator lin1 = new LinearInterpolator();
        operatingAnimForwardRotation.setInterpolator(lin1);
        tvEmptyState.setVisibility(View.GONE);
        btnReflush.setAnimation(operatingAnimForwardRotation);
    }

    /**
     * Stops the spin and restores the idle icon; setList and onFailure both call it, and repeated
     * calls change nothing further.
     */
    private void setRefreshedState() {
        btnReflush.clearAnimation();
        btnReflush.setBackgroundResource(R.mipmap.icon_refresh_record);
    }

    public String TAG = "FlightRecordActivity";

    private void requestFlightRecord(String id) {
        setRefreshingState();
        // Raw UTC offset of the default zone in seconds, without daylight saving; for UTC+8 this
        // is 28800000 ms / 1000 = 28800, sent as a string.
        int time = TimeZone.getDefault().getRawOffset() / 1000;
        // Sent as "0" when VoiceUtil reports Chinese and "1" otherwise.
        String isChinese = "1";
        if (VoiceUtil.getInstance().isChinese()) {
            isChinese = "0";
        }
        EhHttpUtils.post(PropertiesUtils.NEW_GET_FLIGHT_LIST_URL.value(), new HttpCallback() {
            @Override
            public void onSuccess(String result) {
                // The raw reply is cached before parsing, so even a reply that setList cannot
                // parse becomes the cached list shown next time.
                saveResultInLocalFile(result);
                setList(result);
            }

            @Override
            public void onFailure(HttpException exception, String message) {
                // On failure the list is rebuilt from the cached reply. The network message shows
                // only if that cache also yields no entries.
                setRefreshedState();
                mList.clear();
                exportOfflineFlightRecordListToListView();
                contentAdapter.notifyDataSetChanged();
                if (mList.size() == 0) {
                    tvState.setVisibility(View.VISIBLE);
                    tvState.setText(ResourceManager.getString(R.string.poor_internet_connection_please_check_your_network_text));
                    tvEmptyState.setVisibility(View.GONE);
                }
            }
        }, id, isChinese, time + "");
    }

    /**
     * Appends one record entry plus one empty spacer for each locally stored, not-yet-uploaded
     * flight whose userId, as a string, equals the signed-in user's simpleId. Nothing is added
     * when no user is signed in, when the database read throws, or when it returns no rows.
     */
    private void exportNoUploadFlightRecordToListView() {
        if (mList != null) {
            List<UserFlightDataDBGroup> listUserDB = null;
            try {
                listUserDB = UserFlightDataUtil.getInstance().getLocalUserFlightDataDBGroups();
            } catch (DbException e) {
                e.printStackTrace();
            }
            if (listUserDB != null && listUserDB.size() != 0) {
                for (final UserFlightDataDBGroup userFlightDataDBGroup : listUserDB) {
                    if (UserBean.getUser() != null && StringUtil.equals(String.valueOf(userFlightDataDBGroup.getUserId()), UserBean.getUser().getSimpleId())) {
                        CopterFlightHistoryBean copterFlightHistoryBean = new CopterFlightHistoryBean();
                        copterFlightHistoryBean.distance = String.valueOf(userFlightDataDBGroup.getDistance());
                        copterFlightHistoryBean.height = String.valueOf(userFlightDataDBGroup.getHeight());
                        copterFlightHistoryBean.seconds = String.valueOf(userFlightDataDBGroup.getTime());
                        // details carries the local database id; the detail screen receives it
                        // together with isNoUploadRecord set to true.
                        copterFlightHistoryBean.details = String.valueOf(userFlightDataDBGroup.getId());
                        copterFlightHistoryBean.city = NO_UPLOAD_SIGN;
                        copterFlightHistoryBean.isNoUploadRecord = true;
                        // Written as yyyy-MM-dd HH:mm:ss so the adapter's date trimming finds its
                        // hyphen and space.
                        copterFlightHistoryBean.date = DateUtil.toString(userFlightDataDBGroup.getFlightTime(), "yyyy-MM-dd HH:mm:ss");
                        copterFlightHistoryBean.type = CopterFlightHistoryBean.Type.record;
                        mList.add(copterFlightHistoryBean);
                        CopterFlightHistoryBean copterFlightHistoryBean1EmptyItem = new CopterFlightHistoryBean();
                        copterFlightHistoryBean1EmptyItem.type = CopterFlightHistoryBean.Type.empty;
                        mList.add(copterFlightHistoryBean1EmptyItem);
                    }
                }
            }
        }
    }

    /**
     * Ends the refresh view's refreshing state only while it is visible, then redraws all rows
     * from mList.
     */
    private void notifyChange() {
        if (mContentRv.getVisibility() == View.VISIBLE) {
            mContentRv.onRefreshCompleted();
        }
        contentAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Uses metric totals for the Meter or Kilometer unit or when no setting exists, and miles and
     * feet for any other unit. A null bean leaves the totals and copterSetting untouched.
     */
    private void setCopterHistory(CopterHistoryBean bean) {
        if (bean != null) {
            copterSetting = CopterUtil.newInstance().getCopterSetting();
            if (copterSetting != null) {
                if (copterSetting.getUnit() == CopterSetting.Unit.Meter || copterSetting.getUnit() == CopterSetting.Unit.Kilometer) {
                    setMeterHistory(bean);
                } else {
                    setMileHistory(bean);
                }
            } else {
                setMeterHistory(bean);
            }
        }
    }

    /**
     * Seconds is parsed as an integer, so a non-numeric value throws NumberFormatException.
     * Duration is kept in whole minutes: 4500 s gives 75 min, then 75 / 60 = 1 hour and 75 % 60 =
     * 15, shown as "1h 15min". Under an hour, the minutes replace "--" in the string resource.
     */
    private void setMileHistory(CopterHistoryBean bean) {
        String distance = StringUtil.meterToMiles(bean.getDistance());
        String times = StringUtil.floatToInt(bean.getTimes());
        String height = StringUtil.meterToFt(StringUtil.floatToInt(bean.getHeight()));
        int time = Integer.parseInt(bean.getSeconds()) / 60;
        if (time < 60) {
            tvTotalDur.setText(ResourceManager.getString(R.string.home_page_2_text).replace("--", String.valueOf(time)) + "min");
        } else {
            int hour = (int) Math.floor(time / 60);
            int min = time % 60;
            if (hour != 0) {
                tvTotalDur.setText(hour + "h " + min + "min");
            } else {
                tvTotalDur.setText(min + "min");
            }
        }
        tvTotalDistance.setText(ResourceManager.getString(R.string.home_page_1_text).replace("--", distance) + "mi");
        tvTotalHeight.setText(ResourceManager.getString(R.string.home_page_3_text).replace("--", height) + "ft");
        tvSumOfFlyTimes.setText(times);
    }

    /**
     * Same duration rule as setMileHistory: 3599 s gives 59 min and stays in the resource
     * template, while 3600 s gives "1h 0min". Distance is labelled km and height m.
     */
    private void setMeterHistory(CopterHistoryBean bean) {
        String distance = StringUtil.meterToKMinFloatIfSmallerThan1(bean.getDistance());
        String times = StringUtil.floatToInt(bean.getTimes());
        String height = StringUtil.floatToInt(bean.getHeight());
        int time = Integer.parseInt(bean.getSeconds()) / 60;
        if (time < 60) {
            tvTotalDur.setText(ResourceManager.getString(R.string.home_page_2_text).replace("--", String.valueOf(time)) + "min");
        } else {
            int hour = (int) Math.floor(time / 60);
            int min = time % 60;
            if (hour != 0) {
                tvTotalDur.setText(hour + "h " + min + "min");
            } else {
                tvTotalDur.setText(min + "min");
            }
        }
        tvTotalDistance.setText(ResourceManager.getString(R.string.home_page_1_text).replace("--", distance) + "km");
        tvTotalHeight.setText(ResourceManager.getString(R.string.home_page_3_text).replace("--", height) + "m");
        tvSumOfFlyTimes.setText(times);
    }

    /**
     * Overwrites the previous cached reply, so only the latest successful reply is kept.
     */
    private void saveResultInLocalFile(String recordList) {
        PreferenceUtil.putString(GET_OFFLINE_RECORDS_LIST_KEY, recordList);
    }

    /**
     * Rebuilds mList from the cached reply. With no cache, the list is left empty and no view is
     * touched.
     */
    private void exportOfflineFlightRecordListToListView() {
        mList.clear();
        String recordList = PreferenceUtil.getString(GET_OFFLINE_RECORDS_LIST_KEY);
        if (!StringUtil.isBlank(recordList))
            setList(recordList);
    }

    /**
     * Rebuilds mList from a JSON object whose keys are year-month strings and whose values are
     * arrays of flights. A document that is not a JSON object hides the list and shows the empty
     * state. Keys that do not parse as year-month are dropped along with their flights.
     */
    private void setList(String recordListInJsonFormat) {
        setRefreshedState();
        // Hides any network error message from an earlier failure, since a reply, live or cached,
        // is now being shown.
        tvState.setVisibility(View.GONE);
        mList.clear();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(recordListInJsonFormat);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // mList is already empty at this point, and no month or local row is added on this path.
        if (jsonObject == null) {
            setRefreshedState();
            mContentRv.setVisibility(View.GONE);
            tvEmptyState.setVisibility(View.VISIBLE);
        } else {
            Iterator<String> keys = jsonObject.keys();

            // JSONObject key order is not defined, so the month dates are collected here and
            // sorted below.
            List<Date> keysInCorrectSort = new ArrayList<>();

            JSONArray dataArray = null;
            boolean isCrossFirstTimeStamp = false;

            while (keys.hasNext()) {
                String tempKey = keys.next();
                try {
                    // A single M accepts both padded and unpadded month numbers, so both key
                    // styles reach the sort.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-M");
                    Date date = dateFormat.parse(tempKey);
                    keysInCorrectSort.add(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // Exchange sort that swaps whenever the entry at count1 is later than the one at
            // count2, which leaves the newest month first. With months 1, 2, 3 the swaps give
            // 2,1,3, then 3,1,2, then 3,2,1.
            if (keysInCorrectSort.size() > 1) {
                for (int count1 = 0; count1 < keysInCorrectSort.size(); count1++) {
                    for(int count2 = 0; count2 < keysInCorrectSort.size(); count2++) {
                        Date date1 = keysInCorrectSort.get(count1);
                        Date date2 = keysInCorrectSort.get(count2);
                        if (date1.after(date2)) {
                            Date tempDate = date1;
                            keysInCorrectSort.set(count1, date2);
                            keysInCorrectSort.set(count2, tempDate);
                        }
                    }
                }
            }

            for (Date date : keysInCorrectSort) {
                Calendar calendar=Calendar.getInstance();
                calendar.setTime(date);
                // Shown zero-padded as "yyyy-MM"; the array is fetched under the key as the reply
                // wrote it, padded or not.
                String key = new SimpleDateFormat("yyyy-MM").format(calendar.getTime());

                //在这一次的循环中，加入月份
                CopterFlightHistoryBean copterFlightHistoryBeanTimeStamp = new CopterFlightHistoryBean();
                copterFlightHistoryBeanTimeStamp.timeStamp = key;
                copterFlightHistoryBeanTimeStamp.type = CopterFlightHistoryBean.Type.timestamp;
                mList.add(copterFlightHistoryBeanTimeStamp);

                //如果是第一个月份时间戳，在飞行记录前面加入仍未上传的飞行记录
                if (isCrossFirstTimeStamp == false) {
                    exportNoUploadFlightRecordToListView();
                }
                isCrossFirstTimeStamp = true;

                try {
                    dataArray = (JSONArray) jsonObject.get(jsonObject.has(key) ? key : new SimpleDateFormat("yyyy-M").format(date));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                for (int count = 0; count != dataArray.length(); count++) {
                    CopterFlightHistoryBean copterFlightHistoryBean = null;
                    try {
                        // All square brackets are stripped from each element's text before Gson
                        // parses it. An element wrapped as a one-object array therefore parses as
                        // that object, but a bracket inside any string value is removed too.
                        // Elements that fail to parse are skipped.
                        copterFlightHistoryBean = GsonUtil.getGson().fromJson(dataArray.get(count).toString().replace("[", "").replace("]", ""), CopterFlightHistoryBean.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (copterFlightHistoryBean == null) {
                        continue;
                    }
                    copterFlightHistoryBean.type = CopterFlightHistoryBean.Type.record;
                    // A flight equal, by the bean's equals, to any entry already in mList,
                    // including local not-uploaded rows, is not added again. Each check walks the
                    // whole list.
                    boolean isAlreadyExistObject = false;
                    for (CopterFlightHistoryBean bean : mList) {
                        if (bean.equals(copterFlightHistoryBean)) {
                            isAlreadyExistObject = true;
                            break;
                        }
                    }
                    if (!isAlreadyExistObject) {
                        mList.add(copterFlightHistoryBean);

                        // Each added record is followed by an empty spacer entry, which the
                        // adapter draws with the empty layout.
                        CopterFlightHistoryBean copterFlightHistoryBean1EmptyItem = new CopterFlightHistoryBean();
                        copterFlightHistoryBean1EmptyItem.type = CopterFlightHistoryBean.Type.empty;
                        mList.add(copterFlightHistoryBean1EmptyItem);
                    }
                }

            }
            // With no usable month key, the local flights are still listed, just without any
            // header.
            if (!isCrossFirstTimeStamp) exportNoUploadFlightRecordToListView();

            // Header rows count as entries, so the empty view shows only when no month key
            // survived parsing and no local flight waits for upload.
            if (mList.size() == 0) {
                mContentRv.setVisibility(View.GONE);
                tvEmptyState.setVisibility(View.VISIBLE);
            } else {
                mContentRv.setVisibility(View.VISIBLE);
                tvEmptyState.setVisibility(View.GONE);
                notifyChange();
            }
        }
    }

    /**
     * Maps mList entries to rows: view type 0 is a record, 1 is a month header, and anything else
     * gets the empty spacer layout. Only records and headers bind data.
     */
    private class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return viewType == 0 ? new ContentHolder(LayoutInflater.from(FlightRecordActivity.this).inflate(R.layout.listview_item_record, parent, false))
                    : viewType == 1 ? new TimeStampHolder(LayoutInflater.from(FlightRecordActivity.this).inflate(R.layout.listview_item_timestamp, parent, false))
                    : new EmptyHolder(LayoutInflater.from(FlightRecordActivity.this).inflate(R.layout.listview_item_empty, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            CopterFlightHistoryBean copterFlightHistoryBean = mList.get(position);
            if (holder instanceof ContentHolder) {
                ContentHolder contentHolder = (ContentHolder) holder;

                // Metric rows show the raw values with m. Other units convert both distance and
                // height to feet, not to miles as the totals do.
                if (copterSetting != null) {
                    if (copterSetting.getUnit() == CopterSetting.Unit.Meter || copterSetting.getUnit() == CopterSetting.Unit.Kilometer) {
                        contentHolder.tvDistance.setText(copterFlightHistoryBean.distance + "m");
                        contentHolder.tvHeight.setText(copterFlightHistoryBean.height + "m");
                    } else {
                        contentHolder.tvDistance.setText(StringUtil.meterToFt(copterFlightHistoryBean.distance) + "ft");
                        contentHolder.tvHeight.setText(StringUtil.meterToFt(copterFlightHistoryBean.height) + "ft");
                    }
                } else {
                    contentHolder.tvDistance.setText(copterFlightHistoryBean.distance + "m");
                    contentHolder.tvHeight.setText(copterFlightHistoryBean.height + "m");
                }
                String date = copterFlightHistoryBean.date;
                // Keeps the text between the first hyphen and the last space, so yyyy-MM-dd
                // HH:mm:ss shows as MM-dd. A date with no space makes the end index -1, and
                // substring throws.
                date = date.substring(date.indexOf("-") + 1, date.lastIndexOf(" "));
                contentHolder.tvDate.setText(date);
                // Local rows get the not-uploaded label with no location icon. The icon and
                // padding are cleared because a reused holder may still carry them from another
                // row.
                if (StringUtil.equals(copterFlightHistoryBean.city, NO_UPLOAD_SIGN)) {
                    contentHolder.tvPosition.setCompoundDrawables(null, null, null, null);
                    contentHolder.tvPosition.setCompoundDrawablePadding(0);
                    contentHolder.tvPosition.setText(ResourceManager.getString(R.string.noupload));
                } else {
                    // A blank city shows the icon with a no-position label; tapping such a row
                    // only shows a toast.
                    if (StringUtil.isBlank(copterFlightHistoryBean.city)) {
                        Drawable drawable = getResources().getDrawable(R.mipmap.icon_location_copy);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        contentHolder.tvPosition.setCompoundDrawables(drawable, null, null, null);
                        contentHolder.tvPosition.setCompoundDrawablePadding(DensityUtil.dip2px(ResourceManager.getContext(), 4));
                        contentHolder.tvPosition.setText(ResourceManager.getString(R.string.no_gps_position));
                    } else {
                        Drawable drawable = getResources().getDrawable(R.mipmap.icon_location_copy);
                        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                        contentHolder.tvPosition.setCompoundDrawables(drawable, null, null, null);
                        contentHolder.tvPosition.setCompoundDrawablePadding(DensityUtil.dip2px(ResourceManager.getContext(), 4));
                        contentHolder.tvPosition.setText(copterFlightHistoryBean.city);
                    }
                }

                // seconds must be an integer string, since Integer.valueOf throws otherwise.
                contentHolder.tvDur.setText(CopterUtil.timeParse(Integer.valueOf(copterFlightHistoryBean.seconds), false));
            } else if (holder instanceof TimeStampHolder) {
                TimeStampHolder timeStampHolder = (TimeStampHolder) holder;
                timeStampHolder.tvMonth.setText(copterFlightHistoryBean.timeStamp);
            }
        }

        @Override
        public int getItemCount() {
            return mList.size();
        }

        @Override
        public int getItemViewType(int position) {
            // A null or unknown type maps to -1, which onCreateViewHolder turns into an empty row.
            CopterFlightHistoryBean.Type type = mList.get(position).type;
            return type == CopterFlightHistoryBean.Type.record ? 0 :
                    type == CopterFlightHistoryBean.Type.timestamp ? 1 :
                            type == CopterFlightHistoryBean.Type.empty ? 2 :
                                    -1;
        }

        class ContentHolder extends RecyclerView.ViewHolder {

            private TextView tvDistance;
            private TextView tvDate;
            private TextView tvHeight;
            private TextView tvPosition;
            private TextView tvDur;

            public ContentHolder(View itemView) {
                super(itemView);
                tvDistance = (TextView) itemView.findViewById(R.id.tvDistance);
                tvDate = (TextView) itemView.findViewById(R.id.tvDate);
                tvHeight = (TextView) itemView.findViewById(R.id.tvHeight);
                tvPosition = (TextView) itemView.findViewById(R.id.tvPosition);
                tvDur = (TextView) itemView.findViewById(R.id.tvDur);
                // The row's current adapter position picks the entry, so the click reads whatever
                // mList holds at tap time. A blank city stops at a toast. Otherwise the flight's
                // fields go to the detail screen as extras, including details, which is the local
                // database id for not-uploaded rows, and isNoUploadRecord.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int pos = getAdapterPosition();
                        String city = mList.get(pos).city;
                        if (StringUtil.isBlank(city)) {
                            ToastUtil.showMidToast(ResourceManager.getContext(), ResourceManager.getString(R.string.no_gps_position_can_not_see_the_detail));
                        } else {
                            Intent intent = new Intent(FlightRecordActivity.this, FlightRecordDetailsActivity.class);
                            intent.putExtra("date", mList.get(pos).date);
                            intent.putExtra("city", city);
                            intent.putExtra("height", mList.get(pos).height);
                            intent.putExtra("distance", mList.get(pos).distance);
                            intent.putExtra("dur", mList.get(pos).seconds);
                            intent.putExtra("details", mList.get(pos).details);
                            intent.putExtra("isNoUploadRecord", mList.get(pos).isNoUploadRecord);
                            startActivity(intent);
                        }
                    }
                });
            }
        }

        class EmptyHolder extends RecyclerView.ViewHolder {
            public EmptyHolder(View itemView) {
                super(itemView);
            }

        }

        class TimeStampHolder extends RecyclerView.ViewHolder {

            TextView tvMonth;

            public TimeStampHolder(View itemView) {
                super(itemView);
                tvMonth = (TextView) itemView.findViewById(R.id.tvMonth);
            }
        }

    }

}
