/*
 * Scrolls a single line of text from right to left in a loop, driving the view's scroll offset
 * with a linear Scroller. computeScroll restarts the scroll whenever a pass finishes, and after a
 * set number of passes it advances currentTipIndex, wrapping at totalTips, and posts the new index
 * to the callback on the main thread. pauseScroll saves the current offset so that resumeScroll
 * continues from there with a proportionally shorter duration.
 */
package com.app.ehang.copter.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;

import com.lidroid.xutils.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class ScrollTextView extends TextView{
	private Scroller mSlr;
	private int mRndDuration = 10000;
	private int mXPaused = 0;
	private boolean mPaused = true;
	/**
	 * Counts finished passes: starting at -4, the first tip change comes after four passes (-3,
	 * -2, -1, 0), and later changes come every three passes because the count resets to 0.
	 */
	int scrollCurrentCount=-4;
	int scrollTotalCount=3;
	List<String> list=new ArrayList<String>();
	int currentTipIndex=0;
	Handler handler=null;
	int totalTips=0;
	onFinishedCallback callback=null;
	public interface onFinishedCallback{
		void onFinish(int index);
	}
	public ScrollTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSingleLine();
		setEllipsize(null);
		// Stays hidden until resumeScroll starts the first pass.
		setVisibility(INVISIBLE);
		init();
	}

	public ScrollTextView(Context context) {
		this(context, null);
		setSingleLine();
		setEllipsize(null);
		setVisibility(INVISIBLE);
		init();
	}

	public ScrollTextView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
		setSingleLine();
		setEllipsize(null);
		setVisibility(INVISIBLE);
		init();
	}


	public void startScroll() {
		// Start again from the right edge of the view
		mXPaused = -1 * getWidth();
		mPaused = true;
		resumeScroll();
	}

	private void init(){
		handler=new Handler(Looper.getMainLooper());

	}



	public void resumeScroll() {
		if(!mPaused)
			return;

		// Start the scroll animation
		setHorizontallyScrolling(true);
		mSlr = new Scroller (getContext(), new LinearInterpolator());
		setScroller(mSlr);
		int scrollingLen = calculateScrollingLen();
		int width=getWidth();
		int rndDuration;
		if(width==0){
			// A zero width, as before layout, reduces the duration to at most 1 ms, so the pass
			// ends almost at once.
			rndDuration=1;
		}else{
			rndDuration=mRndDuration;
		}
		int distance = scrollingLen - (mXPaused+width );
		// With 300 px of text and a 200 px view, scrollingLen is 500; a fresh pass runs from -200
		// to 300 in 10000 ms, while pausing at 50 leaves a distance of 250 and a duration of 5000
		// ms.
		int duration = (new Double(rndDuration * distance * 1.00000 / scrollingLen)).intValue();
		setVisibility(VISIBLE);
		mSlr.startScroll(mXPaused, 0, distance, 0, duration);
		invalidate();
		mPaused = false;
	}

	public List<String> getList() {
		return list;
	}

	public void setList(List<String> list) {
		this.list = list;
	}

	private int calculateScrollingLen() {
		TextPaint tp = getPaint();
		Rect rect = new Rect();
		// Measures the list entry at currentTipIndex when that index is in range, and the view's
		// own text otherwise.
		String strTxt = list!=null && currentTipIndex < list.size()? list.get(currentTipIndex) : getText().toString();
		tp.getTextBounds(strTxt, 0, strTxt.length(), rect);
		int scrollingLen = rect.width() + getWidth();
		return scrollingLen;
	}

	public void pauseScroll() {
		if(null == mSlr)
			return;

		if(mPaused) 
			return;

		mPaused = true;

		// Abort the scroll animation
		mXPaused = mSlr.getCurrX();
		mSlr.abortAnimation();
	}

	@Override
	public void computeScroll() {
		super.computeScroll();

		// Call this when scroll is over; every third finished scroll switches to the next tip
		if(null != mSlr && mSlr.isFinished() && (!mPaused) ){
			scrollCurrentCount++;
			if(scrollCurrentCount>=0&&scrollCurrentCount%3==0){
				LogUtils.d("完成一次,换下一条");
				scrollCurrentCount=0;
				currentTipIndex++;
				// The index wraps to 0 once it reaches totalTips, so with totalTips 0 it always
				// stays at 0.
				if(totalTips<=currentTipIndex){
					currentTipIndex=0;
				}
				if(callback!=null)
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onFinish(currentTipIndex);
						}
					});
			}
			startScroll();
		}

	}

	public int getTotalTips() {
		return totalTips;
	}

	public void setTotalTips(int totalTips) {
		this.totalTips = totalTips;
	}

	public onFinishedCallback getCallback() {
		return callback;
	}

	public void setCallback(onFinishedCallback callback) {
		this.callback = callback;
	}

	public int getCurrentTipIndex() {
		return currentTipIndex;
	}

	public void setCurrentTipIndex(int currentTipIndex) {
		this.currentTipIndex = currentTipIndex;
	}

	public int getRndDuration() {
		return mRndDuration;
	}

	public void setRndDuration(int duration) {
		this.mRndDuration = duration;
	}

	public boolean isPaused() {
		return mPaused;
	}
}
