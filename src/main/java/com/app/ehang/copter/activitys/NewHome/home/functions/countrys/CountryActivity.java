/*
 * Shows a searchable country picker and returns the chosen country's displayed name to the caller.
 * A worker thread reads a JSON country list from the app's assets and flattens it into countrys,
 * putting a letter header row before each group of countries. The thread then posts
 * SHOW_COUNTRY_LIST through EventBus, and onEventMainThread builds the ListView and the index-bar
 * jump table on the UI thread. The UI must not read countrys before that event arrives. The nested
 * adapter draws header rows and country rows as two separate view types.
 */
package com.app.ehang.copter.activitys.NewHome.home.functions.countrys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.bean.ActionBarBean;
import com.app.ehang.copter.bean.CountryBean;
import com.app.ehang.copter.event.EventType;
import com.app.ehang.copter.event.MessageEvent;
import com.app.ehang.copter.utils.GsonUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.StringUtil;
import com.app.ehang.copter.utils.VoiceUtil;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.event.OnClick;

import de.greenrobot.event.EventBus;

import io.github.brightyoyo.IndexBar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CountryActivity extends BaseActivity {

    private ListView mListView;
    /**
     * Maps a first letter to the list position of the first country row starting with it.
     * initListView fills it and the index bar filter reads it.
     */
    private Map<String, Integer> mSections = new HashMap<>();
    private IndexBar mIndexBar;
    private TextView mPreviewText;
    CountryListAdapter countryListAdapter;
    /**
     * Flat list that mixes header rows (type 0) and country rows (type 1). The worker thread fills
     * it and the adapter shares the same instance.
     */
    List<CountryBean> countrys = new ArrayList<>();
    /**
     * Letter of the last header added. It starts at "A" because an "A" header is added before the
     * loop, so countries beginning with A do not get a second header.
     */
    String indexStr = "A";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);
        ViewUtils.inject(this);

        ActionBarBean actionBarBean = ActionBarBean.build()
                .setTitle(ResourceManager.getString(R.string.country_page_text))
                .setLeftButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
        initActionBar(actionBarBean);

        mIndexBar = (IndexBar) findViewById(R.id.index_bar);
        // The bar always offers A to Z, even letters with no countries. filterList handles such
        // letters by hiding the preview.
        mIndexBar.setSections(alphabets());
        // Returns at once. The list view is wired up later, when the load thread posts its event.
        initJsonData();
    }

    private void initJsonData() {
        // Declared final so the anonymous Runnable can append the file text to it.
        final StringBuffer sb = new StringBuffer();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream is = null;
                try {
                    is = getAssets().open("data/Country_Code.json");
                    int len = -1;
                    byte[] buf = new byte[1024];
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // Copies the stream in 1024-byte chunks until read returns -1 at end of
                    // stream.
                    while ((len = is.read(buf)) != -1) {
                        bos.write(buf, 0, len);
                    }
                    // Decodes as UTF-8 only after the whole file is buffered, so a multi-byte
                    // character split across two chunks is still decoded correctly.
                    sb.append(new String(bos.toByteArray(), "utf-8"));
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The TypeToken subclass captures the generic List<CountryBean> type, which Gson
                // needs to build typed beans.
                List<CountryBean> data = GsonUtil.getGson().fromJson(sb.toString(), new TypeToken<List<CountryBean>>() {
                }.getType());
                // type 0: alphabet header row, type 1: country row
                CountryBean bean = new CountryBean();
                bean.setType(0);
                bean.setAb("A");
                countrys.add(bean);
                // A header is emitted whenever the first letter differs from the previous one, so
                // grouping holds only if the data is ordered by English name. Example: Albania,
                // Brazil, Bulgaria gives A, Albania, B, Brazil, Bulgaria.
                for (CountryBean b : data) {
                    String str = getFirstStr(b.getCountry_name_en());
                    if (!StringUtil.equals(str, indexStr)) {
                        CountryBean temp = new CountryBean();
                        temp.setType(0);
                        temp.setAb(str);
                        countrys.add(temp);
                        indexStr = str;
                    }
                    b.setType(1);
                    countrys.add(b);
                }

                // Posted from the worker thread. EventBus runs onEventMainThread on the UI thread,
                // and that is where the filled list is first used.
                EventBus.getDefault().post(new MessageEvent(EventType.SHOW_COUNTRY_LIST));
            }
        });
        t.start();
    }

    /**
     * Returns the first character in upper case, or null for a blank string. Locale.ENGLISH keeps
     * the case mapping the same on every device language.
     */
    private String getFirstStr(String str) {
        String h = null;
        if (!StringUtil.isBlank(str))
            h = str.substring(0, 1).toUpperCase(Locale.ENGLISH);
        return h;
    }

    private void initListView() {
        // Only country rows are recorded, so each entry points at the first country rather than
        // its header. Example: [A header, Albania, B header, Brazil] gives A→1 and B→3.
        int length = countrys.size();
        for (int index = 0; index < length; index++) {
            CountryBean mItem = countrys.get(index);
            if (mItem.getType() == 1) {
                String alphabet = mItem.getCountry_name_en().substring(0, 1);
                if (!mSections.containsKey(alphabet)) {
                    mSections.put(alphabet, index);
                }
            }
        }

        mListView = (ListView) findViewById(R.id.list);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Only country rows carry a ViewHolder tag. Header rows are disabled by isEnabled,
                // so they never reach this listener.
                CountryListAdapter.ViewHolder v = (CountryListAdapter.ViewHolder) view.getTag();

                Intent intent = new Intent();
                // Returns the visible text under "country", which is the Chinese or English name
                // depending on VoiceUtil.
                intent.putExtra("country", v.tv_title.getText().toString());
                CountryActivity.this.setResult(RESULT_OK, intent);
                finish();
            }
        });
        countryListAdapter = new CountryListAdapter(this, countrys);
        mListView.setAdapter(countryListAdapter);

        mPreviewText = (TextView) this.findViewById(R.id.previewText);
        mIndexBar.setIndexBarFilter(new IndexBar.IIndexBarFilter() {
            @Override
            public void filterList(float sideIndex, int position, String previewStr) {
                Integer frequency = mSections.get(previewStr);
                if (frequency != null) {
                    mPreviewText.setVisibility(View.VISIBLE);
                    mPreviewText.setText(previewStr);
                    // setSelection scrolls the list so the first country of that letter is at the
                    // top.
                    mListView.setSelection(frequency);
                } else {
                    // For a letter with no countries the list stays where it is and the preview
                    // hides.
                    mPreviewText.setVisibility(View.GONE);
                }
            }

        });
    }

    /**
     * Builds "A" through "Z" by incrementing a char once per slot, 26 times.
     */
    private String[] alphabets() {
        String[] alph = new String[26];
        char mChar = 'A';
        for (int i = 0; i < alph.length; i++, mChar++) {
            alph[i] = String.valueOf(mChar);
        }
        return alph;
    }

    @Override
    public void onEventMainThread(MessageEvent event) {
        switch (event.getEventType()) {
            case SHOW_COUNTRY_LIST:
                LogUtils.d("SHOW_COUNTRY_LIST");
                initListView();
                break;
        }
    }

    @Override
    @OnClick({})
    public void OnClickEvent(View v) {
        super.OnClickEvent(v);
        switch (v.getId()) {
            default:
                break;
        }
    }


    /**
     * Adapter over the activity's shared list. The row type comes from CountryBean.getType(),
     * where 0 is a header and 1 is a country.
     */
    static class CountryListAdapter extends BaseAdapter {

        List<CountryBean> countrys;
        Context context;
        LayoutInflater mInflater;

        public CountryListAdapter(Context context, List<CountryBean> countrys) {
            this.countrys = countrys;
            this.context = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public boolean isEnabled(int position) {
            boolean enabled = true;
            switch (getItemViewType(position)) {
                case 0:
                    enabled = false;
                    break;
                case 1:
                    enabled = true;
                    break;
            }
            return enabled;
        }

        @Override
        public int getCount() {
            return countrys.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position, not the bean. Callers read countrys directly instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return countrys.get(position).getType();
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is not reused. Header rows get
            // no tag, while country rows get a ViewHolder for the click listener.
            int type = getItemViewType(position);
            CountryBean item = countrys.get(position);
            switch (type) {
                case 0:
                    convertView = mInflater.inflate(R.layout.country_adapter_title, null);
                    ViewHolder holderTitle = new ViewHolder();
                    holderTitle.tv_title = (TextView) convertView.findViewById(R.id.left_text);
                    initView(item, holderTitle);
                    break;
                case 1:
                    convertView = mInflater.inflate(R.layout.country_adapter_conent, null);
                    ViewHolder holderIntroduce = new ViewHolder();
                    holderIntroduce.tv_title = (TextView) convertView.findViewById(R.id.left_text);
                    convertView.setTag(holderIntroduce);
                    initView(item, holderIntroduce);

                    break;
            }
            return convertView;
        }

        private void initView(CountryBean item, ViewHolder holder) {
            if (item == null || holder == null) {
                return;
            }
            switch (item.getType()) {
                case 0:
                    holder.tv_title.setText(item.getAb());
                    break;
                case 1:
                    // The display language is checked each time a row is bound, so it follows the
                    // current setting of VoiceUtil.
                    boolean isChinese = VoiceUtil.getInstance().isChinese();
                    if (isChinese)
                        holder.tv_title.setText(item.getCountry_name_cn());
                    else
                        holder.tv_title.setText(item.getCountry_name_en());
                    break;
            }
        }

        private static class ViewHolder {
            public TextView tv_title;
        }
    }
}
