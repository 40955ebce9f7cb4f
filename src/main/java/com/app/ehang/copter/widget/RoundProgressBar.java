/*
 * Draws a circular progress indicator: an optional outer ring, a base ring or filled disc, an arc
 * or pie wedge sized by progress/max, an optional centred bitmap, a caption, and either a
 * percentage or an error message. Appearance is held in fields read from XML attributes in the
 * constructor and later overridden by setters or the init presets, and onDraw reads them all on
 * every pass. setProgress, setMinutePerDay and setImageSrc request a redraw, while the plain
 * setters only take effect at the next draw. So callers usually change appearance first and then
 * set progress, which may be posted from a background thread through the synchronized accessors.
 */
package com.app.ehang.copter.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.camera.value.StaticValues;
import com.app.ehang.copter.utils.DensityUtil;
import com.app.ehang.copter.utils.ResourceManager;
import com.app.ehang.copter.utils.VoiceUtil;

/**
 * 自定义控件
 * 方便在很多地方调用
 *
 */
@SuppressLint("DrawAllocation")
public class RoundProgressBar extends View {
    /**
     * One Paint serves every drawing step, so each step sets the color, style and stroke width it
     * needs; anything a step leaves unset, such as the bold typeface set for the percentage,
     * carries over to later steps and frames.
     */
    private Paint paint;
    // 圆环的颜色
    private int roundColor;
    // 圆环进度的颜色
    private int roundProgressColor;
    // 中间进度百分比的字符串的颜色
    private int progress_TextColor;
    // 中间进度百分比的字符串的字体
    private float progress_TextSize;
    // 内容 文本中文描述
    private int content_TextColor;
    // 内容 文本中文描述 大小
    private float content_TextSize;

    // 圆环的宽度
    private float roundWidth;
    // 最大进度
    private int max;
    // 当前进度
    private int progress;
    // 是否显示中间的进度
    private boolean progressIsDisplayable;
    // 设置进度的风格，实心或者空心
    private int style;

    // 是否显示外围的圆环
    private boolean isHasOutsideCircle = false;

    // 是否显示内容
    private boolean isShowTextContent = true;
    // 是否显示进度文本
    private boolean isShowProgressText = true;

    // 显示的文本
    private String textContent;

    // 中间显示的 Bitmap
    private Bitmap bitmap;

    //进程出问题
    public boolean isGoWrong = false;

    // 是否显示未完成的圆圈
    public boolean isShowUnloadedCircle = true;

    private int minutePerDay;

    private String TAG = "RoundProgressBar";

    // 是否显示进度可自定义的图片
    private boolean isShowBitmap = false;

    /**
     * Values for style, checked in onDraw: STROKE draws an open arc over the ring and is also the
     * attribute default, while FILL draws a pie wedge.
     */
    public static final int STROKE = 0;
    public static final int FILL = 1;

    private Context context;

    public RoundProgressBar(Context context) {
        this(context, null);
        this.context = context;
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        paint = new Paint();

        // Attributes are read by index from the styleable array, and each getter returns its
        // fallback when the attribute is absent; the dimension fallbacks are raw pixels.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs,
                R.styleable.RoundProgressBar);

        //默认不要文字
        textContent = "";
        //获取自定义属性和默认值
        roundColor = mTypedArray.getColor(0, Color.GRAY);
        roundProgressColor = mTypedArray.getColor(1, Color.BLUE);
        progress_TextColor = mTypedArray.getColor(3, Color.RED);
        progress_TextSize = mTypedArray.getDimension(4, 40);

        content_TextColor = mTypedArray.getColor(5, Color.RED);
        content_TextSize = mTypedArray.getDimension(6, 35);

        roundWidth = mTypedArray.getDimension(2, 5);
        max = mTypedArray.getInteger(9, 100);
        progressIsDisplayable = mTypedArray.getBoolean(10, true);
        style = mTypedArray.getInt(11, 0);

        // Recycle only after the last read, because the TypedArray must not be touched once
        // recycled.
        mTypedArray.recycle();


    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        /**
         * 画最外圆环
         */

        //画外面圆圈
        if (isHasOutsideCircle) {

            int oCentre = getWidth() / 2; //获取圆心的x坐标
            // For a 200 px wide view with roundWidth 5, the centre is 100 and the radius is
            // (int)(100 - 2.5) = 97, so the stroke's outer edge touches the view edge.
            int oRadius = (int) (oCentre - roundWidth / 2); //圆环的半径
            paint.setColor(roundColor); //设置圆环的颜色
            paint.setStyle(Paint.Style.STROKE); //设置空心
            paint.setStrokeWidth(roundWidth); //设置圆环的宽度
            paint.setAntiAlias(true);  //消除锯齿
            canvas.drawCircle(oCentre, oCentre, oRadius, paint); //画出圆环
        }
        /**
         * 画底部圆环
         */
        int centre = getWidth() / 2; //获取圆心的x坐标
        // Subtracting the full width puts the base ring inside the outer ring: with width 200 and
        // roundWidth 5 the radius is 95, compared with 97 above.
        int radius = (int) (centre - roundWidth); //圆环的半径

        // When false, the unfinished part is shown as a solid disc in a fixed resource color
        // instead of a roundColor ring.
        if (isShowUnloadedCircle) {
            paint.setColor(roundColor); //设置圆环的颜色
            paint.setStyle(Paint.Style.STROKE); //设置空心
            paint.setStrokeWidth(roundWidth); //设置圆环的宽度
        } else {
            paint.setColor(getResources().getColor(R.color.c8_3)); //设置圆的颜色
            paint.setStyle(Paint.Style.FILL_AND_STROKE); //设置实心
            paint.setStrokeWidth(0); //设置圆环的宽度
        }

        paint.setAntiAlias(true);  //消除锯齿
        canvas.drawCircle(centre, centre, radius, paint); //画出圆环

        /**
         * 绘制中间下方的内容
         */
        if (isShowTextContent) {
            paint.setStrokeWidth(0);
            paint.setColor(content_TextColor);
            paint.setTextSize(content_TextSize);
            float contentWidth = paint.measureText(textContent);
            // The caption is centred horizontally, with its baseline below the centre by a third
            // of the progress text size plus the caption size; sizes 40 and 35 put it at centre +
            // 48.3.
            canvas.drawText(textContent, centre - contentWidth / 2, centre + progress_TextSize / 3 + content_TextSize, paint);
        }
        /**
         * 画圆弧 ，画圆环的进度
         */

        //设置是实心还是空心
        paint.setStrokeWidth(roundWidth); //设置圆环的宽度
        paint.setColor(roundProgressColor);  //设置进度的颜色
        // The bounds match the base ring's radius, so the progress arc lies exactly over it.
        RectF oval = new RectF(centre - radius, centre - radius, centre
                + radius, centre + radius);  //用于定义的圆弧的形状和大小界限

        switch (style) {
            case STROKE: {
                // Sweep example: progress 25 of max 100 gives 90 degrees, running clockwise from
                // 12 o'clock to 3 o'clock; passing false for useCenter leaves the arc as a ring
                // segment.
                paint.setStyle(Paint.Style.STROKE);

                //当进度为0的时候，如果不设置这段，他会容易出现整圈
                if (!progressIsDisplayable && progress == 0) { //一定要设置进度显示，不然会有bug
                    break;
                } else {
                    //-90代表从12点开始进度其实点，progress/max映射出应该画多少度
                    canvas.drawArc(oval, -90, ((float) progress / max) * 360, false, paint);  //根据进度画圆弧
                }
                break;
            }
            //画圆圈内部的状态
            case FILL: {
                // Passing true for useCenter makes a pie wedge from the centre, stroked with the
                // ring width; nothing is drawn at progress 0.
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                if (!progressIsDisplayable && progress == 0) {
                    break;
                }
                if (progress != 0) {
                    canvas.drawArc(oval, -90, ((float) progress / max) * 360, true, paint);
                }
                break;
            }
            default:
                break;
        }

        /**
         * 绘制进度可自定义的图片，居中显示
         *
         */

        if (isShowBitmap) {
            // The bitmap is centred on the view, so it must be set through setBitmap or
            // setImageSrc before setIsShowBitmap(true).
            canvas.drawBitmap(bitmap, centre - (bitmap.getWidth() / 2), centre - (bitmap.getHeight() / 2), paint);
        }
        /**
         * 最中间的进度百分比
         */
        if (isShowProgressText) {
            paint.setStrokeWidth(0);
            paint.setColor(progress_TextColor); //设置百分比字符串颜色
            paint.setTextSize(progress_TextSize); //设置百分比字符串大小
            paint.setTypeface(Typeface.DEFAULT_BOLD); //设置带粗体
            // The percentage is truncated rather than rounded: progress 1 of max 3 shows 33%, and
            // 999 of 1000 shows 99%.
            int percent = (int) (((float) progress / (float) max) * 100);  //中间的进度百分比，先转换成float在进行除法运算，不然都为0
            float progressWidth = paint.measureText(percent + "%"); //测量字体宽高

            // Only STROKE style gets centre text, so FILL never shows the percentage or the error
            // message.
            if (style == STROKE) {
                // While isGoWrong is set, the percentage is replaced by the error text; goWrong
                // and the init presets set this flag.
                if (isGoWrong) {
                    //德语采用多行绘制
                    if (VoiceUtil.getInstance().getLanguage().endsWith(StaticValues.languageDe)) {
                        TextPaint textPaint = new TextPaint();
                        textPaint.setTextSize(progress_TextSize * 1.2f);
                        textPaint.setColor(getResources().getColor(R.color.c1));
                        //得到FontMetrics
                        Paint.FontMetrics fm = paint.getFontMetrics();
                        // The line height is taken from the shared paint at the plain progress
                        // size, not from textPaint at 1.2 times that size.
                        float fFontHeight = (float) Math.ceil(fm.descent - fm.ascent);

                        // The text wraps inside a 320 px wide layout and grows downward from the
                        // layout's top-left corner.
                        StaticLayout layout = new StaticLayout(ResourceManager.getString(R.string.reupload), textPaint,
                                320, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, true);
                        int width = DensityUtil.dip2px(ResourceManager.getContext(), 4);
                        float jun = ((float) radius) - fFontHeight;
                        // Moves the canvas origin so the layout begins roundWidth + 4dp from the
                        // left edge and one line height above the radius; for example, radius 95
                        // and a line height of 47 put it 48 px down.
                        canvas.translate(roundWidth + width, jun);
                        layout.draw(canvas);
                    }
                    //其他语言单行绘制
                    else {
                        paint.setTextSize(progress_TextSize * 1.2f);
                        paint.setColor(getResources().getColor(R.color.c1));
                        // btnText comes from goWrong and is empty by default, in which case
                        // nothing is drawn here.
                        progressWidth = paint.measureText(btnText); //测量字体宽高
                        canvas.drawText(btnText, centre - progressWidth / 2, centre + progress_TextSize / 4, paint);
                    }
                } else {
                    if (progressIsDisplayable) {
                        // Putting the baseline at a quarter of the text size below the centre
                        // roughly centres the digits; a size of 40 puts it at centre + 10.
                        canvas.drawText(percent + "%", centre - progressWidth / 2, centre + progress_TextSize / 4, paint);
                    }
                }
            }
        }
    }

     public boolean getIsHasOutsideCircle() {
        return isHasOutsideCircle;
    }

    public void setIsHasOutsideCircle(boolean isHasOutsideCircle) {
        this.isHasOutsideCircle = isHasOutsideCircle;
    }

    public synchronized int getMax() {
        return max;
    }

    /**
     * 设置进度的最大值
     *
     * @param max
     */
    public synchronized void setMax(int max) {
        // Negative values are rejected; the current progress is not re-clamped to the new max and
        // no redraw is requested.
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }
        this.max = max;
    }

    /**
     * 获取进度.需要同步
     *
     * @return
     */
    public synchronized int getProgress() {
        return progress;
    }

    /**
     * 设置进度，此为线程安全控件，由于考虑多线的问题，需要同步
     * 刷新界面调用postInvalidate()能在非UI线程刷新
     *
     * @param progress
     */
    public synchronized void setProgress(int progress) {

        // Clamps progress into 0..max, so with max 100, 150 is stored as 100 and -5 as 0.
        if (progress < 0) {
            progress = 0;
        }
        if (progress > max) {
            progress = max;
        }

        if (progress <= max) {
            this.progress = progress;
            // postInvalidate can be called from any thread, which lets worker threads report
            // progress directly.
            postInvalidate();
            Log.d(TAG, "rpbDownloadProgress setProgress(): " + progress);
        }
    }

    /**
     * Preset for firmware progress: a 3dp ring, s4 text, and the c10 and c2 colors; progressColor
     * is a color resource id. It only sets fields, so a later setProgress call is needed to
     * redraw.
     */
    public void initFirmwareProgress(boolean isGoWrong, int progressColor) {
        this.isGoWrong = isGoWrong;
        //不画外圈
        setIsHasOutsideCircle(false);
        setRoundWidth(DensityUtil.dip2px(context, 3));//圆圈的宽度
        setProgress_TextSize(ResourceManager.getResources().getDimension(R.dimen.s4));
        //固件升级的背景圈圈 未完成 底
        setRoundColor(getResources().getColor(R.color.c10));  //外层圆
        //固件升级的进度圈圈 已完成
        setRoundProgressColor(getResources().getColor(progressColor));  //内层圆
        //固件升级的文字颜色
        setProgressTextColor(getResources().getColor(R.color.c2));
    }

    /**
     * Same as the firmware preset except that the text size comes from s1; goWrong uses it for the
     * error state.
     */
    public void initDownloadProgress(boolean isGoWrong, int progressColor) {
        this.isGoWrong = isGoWrong;
        setIsHasOutsideCircle(false);
        setRoundWidth(DensityUtil.dip2px(context, 3));//圆圈的宽度
        setProgress_TextSize(ResourceManager.getResources().getDimension(R.dimen.s1));
        setRoundColor(getResources().getColor(R.color.c10));  //外层圆
        setRoundProgressColor(getResources().getColor(progressColor));  //内层圆
        setProgressTextColor(getResources().getColor(R.color.c2));
    }

    /**
     * 获取圆环的颜色
     *
     * @return
     */
    public int getCricleColor() {
        return roundColor;
    }

    /**
     * 设置圆环的颜色
     *
     * @param cricleColor
     */
    public void setCricleColor(int cricleColor) {
        this.roundColor = cricleColor;
    }

    /**
     * 获取圆环进度的颜色
     *
     * @return
     */

    public int getCricleProgressColor() {
        return roundProgressColor;
    }

    /**
     * 设置圆环进度的颜色
     *
     * @param cricleProgressColor
     */
    public void setCricleProgressColor(int cricleProgressColor) {
        this.roundProgressColor = cricleProgressColor;
    }

    /**
     * 获取圆环的宽度
     *
     * @return
     */
    public float getRoundWidth() {
        return roundWidth;
    }

    /**
     * 设置圆环的宽度
     *
     * @param roundWidth
     */
    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }

    /**
     * 获取中间文本
     *
     * @return
     */
    public String getTextContent() {
        return textContent;
    }

    /**
     * 设置中间文本
     *
     * @param textContent
     */
    public void setTextContent(String textContent) {
        this.textContent = textContent;
    }

    /**
     * 获取最中间百分比的字符串的颜色
     *
     * @return
     */
    public int getProgress_TextColor() {
        return progress_TextColor;
    }

    /**
     * 设置最中间百分比的字符串的颜色
     *
     * @param progress_TextColor
     */
    public void setProgressTextColor(int progress_TextColor) {
        this.progress_TextColor = progress_TextColor;
    }

    /**
     * 获取最中间百分比的字符串的字体
     *
     * @return
     */
    public float getProgress_TextSize() {
        return progress_TextSize;
    }

    /**
     * 设置最中间百分比的字符串的字体
     *
     * @param progress_TextSize
     */
    public void setProgress_TextSize(float progress_TextSize) {
        this.progress_TextSize = progress_TextSize;
    }

    /**
     * 获取 文本描述的颜色
     *
     * @return
     */
    public int getContent_TextColor() {
        return content_TextColor;
    }

    /**
     * 设置 文本描述的颜色
     *
     * @param content_TextColor
     */
    public void setContent_TextColor(int content_TextColor) {
        this.content_TextColor = content_TextColor;
    }

    /**
     * 获取 文本描述的大小
     *
     * @return
     */
    public float getContent_TextSize() {
        return content_TextSize;
    }

    /**
     * 设置 文本描述的大小
     *
     * @param mContentTextSize
     */
    public void setContentTextSize(float mContentTextSize) {
        this.content_TextSize = mContentTextSize;
    }

    public int getRoundColor() {
        return roundColor;
    }

    public void setRoundColor(int roundColor) {
        this.roundColor = roundColor;
    }

    public int getRoundProgressColor() {
        return roundProgressColor;
    }

    public void setRoundProgressColor(int roundProgressColor) {
        this.roundProgressColor = roundProgressColor;
    }

    public boolean isProgressIsDisplayable() {
        return progressIsDisplayable;
    }

    public void setProgressIsDisplayable(boolean isDisplayable) {
        this.progressIsDisplayable = isDisplayable;
    }

    public void setIsShowTextContent(boolean showTextContent) {
        isShowTextContent = showTextContent;
    }

    public void setIsShowProgressText(boolean showProgressText) {
        isShowProgressText = showProgressText;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * The drawable resource must be a BitmapDrawable, or the cast throws; invalidate must be
     * called on the UI thread.
     */
    public void setImageSrc(int drawable) {
        bitmap = ((BitmapDrawable) getResources().getDrawable(drawable)).getBitmap();
        invalidate();
    }

    public void setIsShowBitmap(boolean isShowBitmap) {
        this.isShowBitmap = isShowBitmap;
    }

    public int getMinutePerDay() {
        return minutePerDay;
    }

    /**
     * Synchronized like the progress accessors, and it schedules a redraw from any thread.
     */
    public synchronized void setMinutePerDay(int minutePerDay) {
        this.minutePerDay = minutePerDay;
        postInvalidate();
    }

    /**
     * Error text drawn on one line while isGoWrong is set and the language is not German.
     */
    String btnText = "";

    /**
     * Stores the message, applies the download preset with the c1 progress color, and then re-sets
     * the current progress only to trigger a redraw.
     */
    public void goWrong(String text) {
        btnText = text;
        isGoWrong = true;
        initDownloadProgress(true, R.color.c1);
        setProgress(getProgress());
    }

    /**
     * setIsShowBitmap(true) must come after initDownloadingProgress, because that preset turns the
     * bitmap off.
     */
    public void GoWrongLittleSize() {
        isGoWrong = true;
        initDownloadingProgress(true, R.color.c9);
        setProgress(getProgress());
        setIsShowBitmap(true);
    }

    /**
     * Preset for the small downloading view: a 1dp ring, s2 text, the c6 and c5 colors, and no
     * bitmap or outer ring.
     */
    public void initDownloadingProgress(boolean isGoWrong, int progressColor) {
        this.isGoWrong = isGoWrong;
        setIsShowBitmap(false);
        setIsHasOutsideCircle(false);
        //downloading 画布小
        setRoundWidth(DensityUtil.dip2px(context, 1));//圆圈的宽度
        setProgress_TextSize(ResourceManager.getResources().getDimension(R.dimen.s2));
        //背景圈圈 未完成 底
        setRoundColor(getResources().getColor(R.color.c6));  //外层圆
        //进度圈圈 已完成
        setRoundProgressColor(getResources().getColor(progressColor));  //内层圆
        //文字颜色
        setProgressTextColor(getResources().getColor(R.color.c5));
    }

    /**
     * Resets progress to 0; in STROKE style the centre still shows 0% unless progressIsDisplayable
     * is false.
     */
    public void setHideProgress() {
        setProgress(0);
    }

    public boolean isShowUnloadedCircle() {
        return isShowUnloadedCircle;
    }

    /**
     * Chooses between a stroked ring and a filled disc for the unfinished background; no redraw is
     * requested.
     */
    public void setIsShowUnloadedCircle(boolean isShowUnloadedCircle) {
        this.isShowUnloadedCircle = isShowUnloadedCircle;
    }
}
