/*
 * Feeds a ListView with ListItem rows and picks one of several row layouts from each item's
 * getType() value. getView inflates a layout only when the recycled convertView is null. It caches
 * the child views it looks up in a ViewHolder stored as the view's tag, then passes item and
 * holder to initView. initView fills or hides each part depending on whether the holder has that
 * view and whether the item supplies content for it. The caller sets the rows and the selected
 * position through a constructor or the chaining setters, and the image options are built once and
 * then reused.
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
import com.app.ehang.copter.activitys.NewHome.home.HomeActivity;
import com.app.ehang.copter.activitys.NewHome.home.MineFragment;
import com.app.ehang.copter.bean.ListItem;
import com.app.ehang.copter.utils.ResourceManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FunctionAdapter extends BaseAdapter{  
	
	private Context context;
	/**
	 * Stays null after the one-argument constructor, so setItems must run before the list calls
	 * getCount or getView, which use it directly.
	 */
	private List<ListItem> items;
	private LayoutInflater mInflater;
	/**
	 * Position of the selected radio row; -1 means nothing is selected, and initView then leaves
	 * radio_button visibility alone.
	 */
	private int checkIndex = -1;
	/**
	 * Built lazily by getDisplayImageOptions and reused afterwards, so the placeholder chosen on
	 * first use stays for the adapter's lifetime.
	 */
	DisplayImageOptions displayOptions=null;
	
    /**
     * Leaves items null; pair with setItems before attaching the adapter.
     */
    public FunctionAdapter(Context context) {  
    	this.context = context;
    	mInflater=LayoutInflater.from(context);
    }
    
    public FunctionAdapter(List<ListItem> items, Context context) {  
    	this.items = items;
    	this.context = context;
        mInflater=LayoutInflater.from(context);
    }
    
    public List<ListItem> getItems() {
        return items;
    }

    /**
     * Returns this so calls chain, e.g. new FunctionAdapter(ctx).setItems(list).setCheckIndex(2);
     * the list is not refreshed here.
     */
    public FunctionAdapter setItems(List<ListItem> items) {
         this.items = items;
         return this;
    }
    
    /**
     * Rows of type 0 (title), 4 (empty space) and 7 cannot be clicked; types 1, 2, 3, 5, 6 and any
     * other value can.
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
    	case 5:
    		return true;	//分割线 
    	case 6:
    		return true;	//分割线
    	case 7:
    		return false;	//分割线 
    	default:
    		return true;
    	}
    }
    
	@Override
	public int getCount() {
		return items.size();
	}
	
	/**
	 * Returns the position boxed as an Integer, not the ListItem; use getItems().get(position) to
	 * reach the item.
	 */
	@Override
	public Object getItem(int position) {		
		return position;
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * The type comes straight from the item and must lie in 0..7, because ListView uses it as an
	 * index into its recycle bins, sized by getViewTypeCount.
	 */
	@Override
	public int getItemViewType(int position) {	
		return items.get(position).getType(); 
	}

	@Override
	public int getViewTypeCount() {
		return 8;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// ListView recycles views per type, so a non-null convertView was built for this same type
		// and its tag is a ViewHolder with the matching fields.
		int type = getItemViewType(position);
		ListItem item = items.get(position);
		ViewHolder holder = null;
		switch(type){
		// Title row: only left_text is looked up, and for a blank title initView clears the text
		// instead of hiding the view.
		case 0:	//ITEM_FUNCTIONS_TITlE
			if (convertView == null) {
				convertView=mInflater.inflate(R.layout.functions_adapter_title,null);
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
		// Standard row with left text, right text, right image and arrow; initView may hide any of
		// them per item.
		case 1:	//ITEM_FUNCTIONS_ITEM
			if (convertView == null) {
				convertView=mInflater.inflate(R.layout.functions_adapter,null);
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
		// Spacer layouts (types 4, 5 and 6) look up no child views, so the holder stays empty and
		// initView changes nothing visible; the tag is set on both paths.
		case 4: // ITEM_FUNCTIONS_ITEM_EMPTY, //空白区域
			if (convertView == null) {
				convertView=mInflater.inflate(R.layout.functions_adapter_empty_space,null);
				holder = new ViewHolder();
			}
			else {
				holder=(ViewHolder)convertView.getTag();
			}
			convertView.setTag(holder);
			initView(item, holder, position);
			break;
		case 5: // ITEM_FUNCTIONS_ITEM_DIVIVER, //小分割线
			if (convertView == null) {
				convertView=mInflater.inflate(R.layout.functions_adapter_diviver,null);
				holder = new ViewHolder();
			}
			else {
				holder=(ViewHolder)convertView.getTag();
			}
			convertView.setTag(holder);
			initView(item, holder, position);
			break;
		case 6: // ITEM_FUNCTIONS_ITEM_DIVIVER_COMPlETE, //完整分割线
			if (convertView == null) {
				convertView=mInflater.inflate(R.layout.functions_adapter_diviver_complete,null);
				holder = new ViewHolder();
			}
			else {
				holder=(ViewHolder)convertView.getTag();
			}
			convertView.setTag(holder);
			initView(item, holder, position);
			break;
			
		// Described row: initView skips the c5/c2 color choice for type 7, so the text keeps the
		// layout's own color.
		case 7: // ITEM_FUNCTIONS_ITEM_DESC, //灰色列表项+描述
			if (convertView == null) {
				convertView=mInflater.inflate(R.layout.functions_adapter_desc,null);
				holder = new ViewHolder();
				holder.left_text = (TextView)convertView.findViewById(R.id.left_text);
				holder.left_text.setVisibility(View.VISIBLE);
				convertView.setTag(holder);
			}
			else {
				holder=(ViewHolder)convertView.getTag();
			}	
			// Control continues into default, which only breaks, so the effect is the same as a
			// break here.
			initView(item, holder, position);
			
		default:
			break;
		}
	
		return convertView;
	}
	
	/**
	 * Uses the male placeholder when MineFragment.profile.sex is 0 and the woman placeholder for
	 * any other value. The same drawable shows while loading, for an empty URI and on failure.
	 * MineFragment.profile must be non-null on the first call.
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
	 * Binds one item to whichever views the holder has; a null holder field means the row layout
	 * lacks that part, so it is skipped. Because views are recycled, most branches either fill a
	 * part or hide it, so content from an earlier row does not show through.
	 */
	private void initView(ListItem item, ViewHolder holder, int position) {
		if( item == null || holder == null ) 
			return;
		
		//左侧的TextView
		if( !StringUtils.isBlank(item.getLeftText() ) ) {
			if( holder.left_text != null) {
				holder.left_text.setVisibility( View.VISIBLE);
				holder.left_text.setText(item.getLeftText());
				// Color marks connection state: c5 when the right text equals the unconnected
				// string and c2 otherwise; with isFranceLangue set, the size becomes 14 in both
				// cases.
				if(item.getType() != 7){
					if(ResourceManager.getString(R.string.unconnected).equals(item.getRightText())){
						holder.left_text.setTextColor(ResourceManager.getResources().getColor(R.color.c5));
						if(HomeActivity.isFranceLangue){
							holder.left_text.setTextSize(14);
						}
					} else {
						holder.left_text.setTextColor(ResourceManager.getResources().getColor(R.color.c2));
						if(HomeActivity.isFranceLangue){
							holder.left_text.setTextSize(14);
						}
					}
				} 
				
				// The else path clears the listener and clickability so a recycled view does not
				// keep the previous row's handler.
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
			// Titles with blank text stay visible but empty, keeping their height; other rows hide
			// left_text.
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
			// The arrow is shown only when isShowRightArrow is true, and a listener is attached
			// only when the item provides one.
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
			if( item.getOnSwitchButtonChangeListener() != null ){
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
			// A resource id of 0 means the item has no image, so the view is hidden.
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
	 * Holds the child views found once per inflated row; fields the layout lacks stay null, and
	 * initView relies on that to skip those parts.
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
	 * Returns this for chaining; the new index shows only after the list redraws its rows.
	 */
	public FunctionAdapter setCheckIndex(int checkIndex) {
		this.checkIndex = checkIndex;
		return this;
	}
	
}
