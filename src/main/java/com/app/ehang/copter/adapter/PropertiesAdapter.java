/*
 * Backs a ListView of ListItem rows and picks among title, standard, switch, radio and spacer
 * layouts by each item's getType() value. getView inflates a layout only when no recycled view is
 * passed in. It stores the looked-up child views in a ViewHolder kept as the view's tag, and for
 * switch rows it restores the checked state. It then calls initView, which fills or hides each
 * part the holder has from the item's data. Rows, selected position and the cached image options
 * are held in fields that the caller sets through constructors and chaining setters.
 */
package com.app.ehang.copter.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.NewHome.home.MineFragment;
import com.app.ehang.copter.bean.ListItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PropertiesAdapter extends BaseAdapter{  
	
	private Context context;
	/**
	 * Null after the one-argument constructor; setItems must be called before getCount or getView
	 * run.
	 */
	private List<ListItem> items;
	private LayoutInflater mInflater;
	/**
	 * Index of the row whose radio mark is shown; -1 leaves all radio marks as they are.
	 */
	private int checkIndex = -1;
	/**
	 * Created once by getDisplayImageOptions; later changes to the profile do not alter it.
	 */
	DisplayImageOptions displayOptions=null;
	
    public PropertiesAdapter(Context context) {  
    	this.context = context;
    	mInflater=LayoutInflater.from(context);
    }
    
    /**
     * Keeps the given list itself, so later changes to it appear after the list refreshes.
     */
    public PropertiesAdapter(List<ListItem> items, Context context) {  
    	this.items = items;
    	this.context = context;
        mInflater=LayoutInflater.from(context);
    }
    
    public List<ListItem> getItems() {
        return items;
    }

    /**
     * Returns this for chaining, e.g. adapter.setItems(list).setCheckIndex(0).
     */
    public PropertiesAdapter setItems(List<ListItem> items) {
         this.items = items;
         return this;
    }
    
    /**
     * Titles (0) and empty space (4) are disabled; types 1 to 3 and any other value stay enabled.
     */
    @Override
    public boolean isEnabled(int position) {
    	int type = this.getItemViewType(position);
    	switch(type){
    	case 0:
    		return false;	//Tital不可点击
    	case 1:
    		return true;	//String选项可点击
    	case 2:
    		return true;	//含有Switch按钮，TOD
    	case 3:
    		return true;	//是否具备指点飞行功能
    	case 4:
    		return false;	//无效区域
    	default:
    		return true;
    	}
    }
    
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	public Object getItem(int position) {		
		// Gives back the position itself rather than the ListItem.
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {	
		// Must return 0..5 to match the six recycle bins reported by getViewTypeCount.
		return items.get(position).getType(); 
	}

	@Override
	public int getViewTypeCount() {
		return 6;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		ListItem item = items.get(position);
		ViewHolder holder = null;
		switch(type){
		// A title only needs left_text, which initView blanks rather than hides when the title is
		// empty.
		case 0:	//ITEM_PROPERTIES_TITlE
			if (convertView == null) {
				convertView=mInflater.inflate(R.layout.properties_adapter_title,null);
				holder = new ViewHolder();
				holder.left_text = (TextView)convertView.findViewById(R.id.left_text);
				holder.left_text.setVisibility(View.VISIBLE);
				convertView.setTag(holder);
			}
			else {
				holder=(ViewHolder)convertView.getTag();
			}	
			initView(item, holder, position);
			break;
		// Holder gets left text, right text, right image and arrow; initView decides per item
		// which of them are shown.
		case 1:	//ITEM_PROPERTIES_ITEM
			if (convertView == null) {
				convertView=mInflater.inflate(R.layout.properties_adapter,null);
				holder = new ViewHolder();
				holder.left_text = (TextView)convertView.findViewById(R.id.left_text);
				holder.right_text = (TextView)convertView.findViewById(R.id.right_text);
				holder.right_image = (ImageView)convertView.findViewById(R.id.right_image);
				holder.right_arrow = (ImageView)convertView.findViewById(R.id.right_arrow);
				convertView.setTag(holder);
			}
			else {
				holder=(ViewHolder)convertView.getTag();
			}	
			initView(item, holder, position);
			break;
		// Switch row; the tag is set after the branch, so new and recycled views both carry the
		// holder.
		case 2:	//ITEM_PROPERTIES_ITEM_SWITCH_BUTTON
			if (convertView == null) {
				convertView=mInflater.inflate(R.layout.properties_adapter_switch_button,null);
				holder = new ViewHolder();
				holder.left_text = (TextView)convertView.findViewById(R.id.left_text);
				holder.right_switchButton = (CheckBox)convertView.findViewById(R.id.switch_button);
			}
			else {
				holder=(ViewHolder)convertView.getTag();
			}
			// The old listener is removed before setChecked so that restoring state on a recycled
			// row does not fire the previous row's handler; initView attaches this item's listener
			// afterward.
			holder.right_switchButton.setOnCheckedChangeListener(null);
			if(item.isSwitchButtonCheck()) {
				holder.right_switchButton.setChecked(true);
			} else {
				holder.right_switchButton.setChecked(false);
			}
			convertView.setTag(holder);
			initView(item, holder, position);
			break;
		// Radio row: radio_button follows checkIndex and right_big_image follows the item's image
		// id.
		case 3: //ITEM_PROPERTIES_ITEM_RADIO
				//用于指点飞行
			if (convertView == null) {
				convertView=mInflater.inflate(R.layout.properties_adapter_radio,null);
				holder = new ViewHolder();
				holder.left_text = (TextView)convertView.findViewById(R.id.left_text);
				holder.radio_button  = (ImageView)convertView.findViewById(R.id.radio_button);
				holder.right_big_image = (ImageView)convertView.findViewById(R.id.right_big_image);
			}
			else {
				holder=(ViewHolder)convertView.getTag();
			}
			convertView.setTag(holder);
			initView(item, holder, position);
			break;
		// Spacer with no child views; the empty holder makes initView a no-op.
		case 4: // ITEM_PROPERTIES_ITEM_EMPTY, //空白区域
			if (convertView == null) {
				convertView=mInflater.inflate(R.layout.properties_adapter_empty_space,null);
				holder = new ViewHolder();
			}
			else {
				holder=(ViewHolder)convertView.getTag();
			}
			convertView.setTag(holder);
			initView(item, holder, position);
			break;
		default:
			break;
		}
		return convertView;
	}
	
	/**
	 * Picks the male placeholder when MineFragment.profile.sex is 0 and otherwise the woman
	 * placeholder, used for loading, empty URI and failure; images are cached in memory and on
	 * disk and subsampled by integer factors.
	 */
	private DisplayImageOptions getDisplayImageOptions(){
		if(displayOptions==null){
			if(MineFragment.profile.sex==0){
				 displayOptions = new DisplayImageOptions.Builder()
					.showImageOnLoading(R.mipmap.icon_head_portrait_male)
					.showImageForEmptyUri(R.mipmap.icon_head_portrait_male)
					.showImageOnFail(R.mipmap.icon_head_portrait_male)
					.cacheInMemory(true)
					.cacheOnDisk(true)// 是否缓存都sdcard上
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
					.build();
			}else{
				displayOptions = new DisplayImageOptions.Builder()
						.showImageOnLoading(R.mipmap.icon_head_portrait_woman)
						.showImageForEmptyUri(R.mipmap.icon_head_portrait_woman)
						.showImageOnFail(R.mipmap.icon_head_portrait_woman)
						.cacheInMemory(true)
						.cacheOnDisk(true)// 是否缓存都sdcard上
						.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
			}
			
		}
		return displayOptions;
	}
	
	/**
	 * Fills each view present in the holder from the item and hides parts the item leaves blank,
	 * so recycled rows show no leftover content.
	 */
	private void initView(ListItem item, ViewHolder holder, int position) {
		if( item == null || holder == null ) 
			return;
		
		//左侧的TextView
		if( !StringUtils.isBlank(item.getLeftText() ) ) {
			if( holder.left_text != null) {
				holder.left_text.setVisibility( View.VISIBLE);
				holder.left_text.setText(item.getLeftText());
				// Clearing the listener when there is none stops a reused view from keeping an
				// earlier row's click handler.
				if(item.getLeftTextOnClickListener() != null) {
					holder.left_text.setClickable(true);
					holder.left_text.setOnClickListener(item.getLeftTextOnClickListener());
				} else {
					holder.left_text.setOnClickListener(null);
					holder.left_text.setClickable(false);
				}
				//TODO 其它属性，如字体，颜色，大小
			}
		} else if( holder.left_text != null) {
			// Type 0 rows keep an empty but visible title; other types collapse the view.
			if(item.getType() != 0){
				holder.left_text.setVisibility( View.GONE);
			} else {
				holder.left_text.setText("");
			}
		}
		
		//右侧的TextView
		if( !StringUtils.isBlank(item.getRightText() ) ) {
			if( holder.right_text != null) {
				holder.right_text.setVisibility( View.VISIBLE);
				holder.right_text.setText(item.getRightText());
				if(item.getRightTextOnClickListener() != null) {
					holder.right_text.setClickable(true);
					holder.right_text.setOnClickListener(item.getRightTextOnClickListener());
				}
				//TODO 其它属性，如字体，颜色，大小
			}
		} else if(holder.right_text != null){
			holder.right_text.setVisibility( View.GONE);
		}
		
		//右侧的ImageView
		if( !StringUtils.isBlank(item.getRightImageUrl() ) ) {
			if (holder.right_image != null) {
				holder.right_image.setVisibility( View.VISIBLE);
				if(item.getRightImageOnClickListener() != null) {
					holder.right_image.setClickable(true);
					holder.right_image.setOnClickListener(item.getRightImageOnClickListener());
				}
				String uri = item.getRightImageUrl().toString();
				ImageLoader.getInstance().displayImage(uri, holder.right_image, getDisplayImageOptions());
			}
		} else if(holder.right_image != null){
			holder.right_image.setVisibility( View.GONE);
		}
		
		//右侧的ImageView作为一个箭头
		if(holder.right_arrow!=null){
			// Arrow visibility follows isShowRightArrow; a listener is added only if the item
			// supplies one.
			if(item.isShowRightArrow()) {	//是否显示右侧的箭头
				holder.right_arrow.setVisibility( View.VISIBLE);				
				if(item.getRightArrowOnClickListener() != null) {	//是否对右侧的箭头设置监听事件
					holder.right_arrow.setClickable(true);
					holder.right_arrow.setOnClickListener(item.getRightArrowOnClickListener());
				}
			} else if(holder.right_arrow != null){ 	//不显示箭头
				holder.right_arrow.setVisibility( View.GONE);
			}
		}	
			
		//右侧的Switch按钮
		if( holder.right_switchButton != null) {
			// The switch is shown only for items that provide a change listener and is hidden
			// otherwise.
			if( item.getOnSwitchButtonChangeListener() != null ){
				holder.right_switchButton.setVisibility( View.VISIBLE);
				holder.right_switchButton.setOnCheckedChangeListener(item.getOnSwitchButtonChangeListener());
			}
			else if( holder.right_switchButton != null) {
				holder.right_switchButton.setVisibility( View.GONE);
			}
		}
		
		//单选按钮
		if (holder.radio_button != null && checkIndex != -1 && checkIndex <= items.size()) {
			if (position == checkIndex) {
				holder.radio_button.setVisibility(View.VISIBLE);
			}
			else {
				holder.radio_button.setVisibility(View.INVISIBLE);
			}
		}
		
		//单选按钮后面的图片
		if (holder.right_big_image != null) {
			// An id of 0 stands for no image here, so the view is collapsed.
			if (item.getRightBigImage() != 0) { //单选按钮后面的图片不为空
				holder.right_big_image.setVisibility(View.VISIBLE);
				holder.right_big_image.setImageResource(item.getRightBigImage());
			}
			else {
				holder.right_big_image.setVisibility(View.GONE);
			}
		}

	}
	
	/**
	 * Child views cached per row; a field left null marks a part the layout does not have.
	 */
	private static class ViewHolder {
		//左侧的TextView
		public TextView left_text;
		//右侧的TextView
		public TextView right_text;
		//右侧的ImageView
		public ImageView right_image;
		//右侧的Switch按钮
		public CheckBox right_switchButton;
		//右侧的箭头
		public ImageView right_arrow;
		//右侧的单选按钮
		public ImageView radio_button;
		// 最右边的大图片
		public ImageView right_big_image;
	}

	public int getCheckIndex() {
		return checkIndex;
	}

	/**
	 * Returns this so it can follow setItems in one chain; the list does not redraw on its own.
	 */
	public PropertiesAdapter setCheckIndex(int checkIndex) {
		this.checkIndex = checkIndex;
		return this;
	}
	
}
