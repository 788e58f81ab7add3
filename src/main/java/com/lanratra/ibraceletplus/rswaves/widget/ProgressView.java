/*
 * Draws a circular gauge: a faint background circle, a full outer ring, an animated main arc, up
 * to three centred text lines, an optional rounded box, and two sets of segment arcs. XML
 * attributes set the radius, colours and stroke widths, and initPaint builds the paints from them,
 * with text sizes scaled to the radius. Each public setter stores its values and starts a
 * one-second animator. The animator's listener moves the drawn sweep from its previous value
 * toward the target and requests a redraw. initAttrs must run before initPaint, because the paints
 * read the colours, the radius and the context field that it sets.
 */
package com.lanratra.ibraceletplus.rswaves.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.lanratra.ibraceletplus.rswaves.R;
import com.lanratra.ibraceletplus.rswaves.util.ViewUtil;

import java.util.HashMap;

/**
 * 环形进度视图：背景圆、外圆圈、文字描述及分段圆弧，带动画。
 */
public class ProgressView extends View {
    private String TAG = "ProgressView";
    private int mRingBgColor;
    private float mRadius;
    private int mRingColor;
    private int mOuterRingColor; //外圆圈颜色
    private Paint mRingBgPaint;
    private Paint mOuterRingPaint;
    private Paint mRingPaint; //上面的部分
    private Paint mProgressPaint; //下面的部分
    private Paint mDataTextPaint;
    private Paint mDescTextPaint;
    private float mStrokeWidth; //上部分的 圆环宽度
    private float mOuterStrokeWidth; //外圆圈宽度
    private int mDataTextColor;
    private int mDescTextColor;
    private int mTitleColor;
    private Paint mTitleTextPaint;
    private float mTxtHeight;
    private float mTxtHeight2;
    private float mTxtWidth;

    /**
     * Sweep values in degrees: Pre is where an animation starts, Next is the target, and Temp is
     * the interpolated value that onDraw draws.
     */
    private float mProgressPre = 0.0f;
    private float mProgressNext = 0.0f;
    private float mProgressTemp = 0.0f;

    private float mProgressPre2 = 0.0f;
    private float mProgressNext2 = 0.0f;
    private float mProgressTemp2 = 0.0f;
    private int mStart = 0;
    private String mCount = "";
    private String mTitle = "";
    private String mSubTitle = "";
    private String mSubTitle2 = "";
    private Context context;
    /**
     * Maps each start offset in degrees to a sweep in degrees; onDraw draws one arc segment per
     * entry.
     */
    private HashMap<Float, Float> mSleep = new HashMap<>();
    private HashMap<Float, Float> mDeep = new HashMap<>();
    private ValueAnimator va;
    /**
     * Holds 1 until initAttrs converts it to pixels. It then widens the background circle's radius
     * by one padding and the main ring's stroke by two.
     */
    private int padding = 1;
    private boolean bBorder = false;

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
        initPaint();
    }

    public int getmDataTextColor() {
        return mDataTextColor;
    }

    public void setmDataTextColor(int mDataTextColor) {
        this.mDataTextColor = mDataTextColor;
        mDataTextPaint.setColor(mDataTextColor);
    }

    public int getmDescTextColor() {
        return mDescTextColor;
    }

    public void setmDescTextColor(int mDescTextColor) {
        this.mDescTextColor = mDescTextColor;
        mDescTextPaint.setColor(mDescTextColor);
    }

    public int getmTitleColor() {
        return mTitleColor;
    }

    public void setmTitleColor(int mTitleColor) {
        this.mTitleColor = mTitleColor;
        mTitleTextPaint.setColor(mTitleColor);
    }

    public int getmRingColor() {
        return mRingColor;
    }

    public void setmRingColor(int mRingColor) {
        this.mRingColor = mRingColor;
        mRingPaint.setColor(mRingColor);
    }

    public int getmOuterRingColor() {
        return mOuterRingColor;
    }

    public void setmOuterRingColor(int mOuterRingColor) {
        this.mOuterRingColor = mOuterRingColor;
        mOuterRingPaint.setColor(mOuterRingColor);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        // No default style is passed, so each attribute the XML does not set falls back to the
        // default given in its own get call; ta.recycle must stay after the last read.
        TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProgressView, 0, 0);
        this.context = context;
        // Default radius is 96dp.
        mRadius = ta.getDimension(R.styleable.ProgressView_pvRadius, ViewUtil.dp2px(context, 96));

        mRingBgColor = ta.getColor(R.styleable.ProgressView_pvRingBgColor, 0xfff4f4f4);
        mRingColor = ta.getColor(R.styleable.ProgressView_pvRingColor, getResources().getColor(R.color.blue));
        mStrokeWidth = ta.getDimension(R.styleable.ProgressView_pvStrokeWidth, ViewUtil.dp2px(context, 8));
        mOuterRingColor = ta.getColor(R.styleable.ProgressView_pvOuterRingColor, 0xffffffff);
        mOuterStrokeWidth = ta.getDimension(R.styleable.ProgressView_pvOuterStrokeWidth, ViewUtil.dp2px(context, 9));

        mTitleColor = ta.getColor(R.styleable.ProgressView_pvTitleColor, getResources().getColor(R.color.blue));
        mDataTextColor = ta.getColor(R.styleable.ProgressView_pvDataTextColor, getResources().getColor(R.color.blue));
        mDescTextColor = ta.getColor(R.styleable.ProgressView_pvDescTextColor, getResources().getColor(R.color.blue));
        ta.recycle();
        padding = ViewUtil.dp2px(context, padding);
        // Runs the fraction from 0 to 1 over 1000 ms; each frame interpolates both progress pairs
        // by that fraction.
        va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration(1000);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = Float.parseFloat(animation.getAnimatedValue().toString());
                // Example: Pre=90, Next=270, fraction 0.5 gives Temp=180.
                mProgressTemp = mProgressPre + (mProgressNext - mProgressPre) * fraction;
                mProgressTemp2 = mProgressPre2 + (mProgressNext2 - mProgressPre2) * fraction;
                postInvalidate();
                // When the integer part of Temp reaches that of Next, Pre snaps to Next, so the
                // next animation starts from the target. Example: with Next=270.6, Temp=270.0
                // already matches, and every later frame computes Temp=Next.
                if ((int) mProgressTemp == (int) mProgressNext)
                    mProgressPre = mProgressNext;
                if ((int) mProgressTemp2 == (int) mProgressNext2)
                    mProgressPre2 = mProgressNext2;
            }
        });
    }

    private void initPaint() {
        mRingBgPaint = new Paint();
        mRingBgPaint.setAntiAlias(true);
        mRingBgPaint.setColor(mRingBgColor);
        mRingBgPaint.setStyle(Paint.Style.STROKE);
        // Alpha is set after setColor because setColor also replaces the alpha with the colour's
        // own.
        mRingBgPaint.setAlpha(50);

        mRingPaint = new Paint();
        mRingPaint.setAntiAlias(true);
        mRingPaint.setColor(mRingColor);
        mRingPaint.setStyle(Paint.Style.STROKE);
        // Two paddings wider than the segment stroke so the main arc slightly overhangs the
        // deep-segment arcs drawn at the same radius.
        mRingPaint.setStrokeWidth(mStrokeWidth+padding*2);
        mRingPaint.setStrokeCap(Paint.Cap.ROUND);
        mRingPaint.setShadowLayer(8, 0, 0, 0xffffffff);

        mProgressPaint = new Paint();
        mProgressPaint.setAntiAlias(true);
        // Reads the context field, which is null unless initAttrs has already run.
        mProgressPaint.setColor(context.getResources().getColor(R.color.blue_deep));
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mStrokeWidth);

        mOuterRingPaint = new Paint();
        mOuterRingPaint.setAntiAlias(true);
        mOuterRingPaint.setColor(mOuterRingColor);
        mOuterRingPaint.setStyle(Paint.Style.STROKE);
        mOuterRingPaint.setStrokeWidth(mOuterStrokeWidth);
        mOuterRingPaint.setAlpha(255);

        mTitleTextPaint = new Paint();
        mTitleTextPaint.setAntiAlias(true);
        mTitleTextPaint.setStyle(Paint.Style.STROKE);
        mTitleTextPaint.setColor(mTitleColor);
        // Text sizes scale with the radius. With the 96dp default: title 16dp, data 48dp and
        // description about 13.7dp.
        mTitleTextPaint.setTextSize(mRadius / 6);
        mTitleTextPaint.setTextAlign(Paint.Align.CENTER);
        mTitleTextPaint.setStrokeWidth(ViewUtil.dp2px(context, 1));

        mDataTextPaint = new Paint();
        mDataTextPaint.setAntiAlias(true);
        mDataTextPaint.setStyle(Paint.Style.FILL);
        mDataTextPaint.setColor(mDataTextColor);
        mDataTextPaint.setTextSize(mRadius / 2);
        mDataTextPaint.setTextAlign(Paint.Align.CENTER);
        mDataTextPaint.setTypeface(ViewUtil.getTypeface(context));

        mDescTextPaint = new Paint();
        mDescTextPaint.setAntiAlias(true);
        mDescTextPaint.setStyle(Paint.Style.FILL);
        mDescTextPaint.setColor(mDescTextColor);
        mDescTextPaint.setTextSize(mRadius / 7);
        mDescTextPaint.setTextAlign(Paint.Align.CENTER);
        mDescTextPaint.setStrokeWidth(ViewUtil.dp2px(context, 1));

        Paint.FontMetrics fm = mDataTextPaint.getFontMetrics();
        // Measured once here; onDraw spaces every text line and the box by this data-text height,
        // so changing the data text size at runtime would not move them.
        mTxtHeight = (int) Math.ceil(fm.descent - fm.ascent);
        fm = mDescTextPaint.getFontMetrics();
        mTxtHeight2 = (int) Math.ceil(fm.descent - fm.ascent);
    }

    // 画进度

    /***
     *
     * @param canvas        要画的canvas。
     * @param r             要画的圆弧的半径
     * @param start         要画的圆弧的起始角度
     * @param sweep         要画的圆弧的角度
     * @param paint         画圆弧用到的画笔
     */
    private void drawArcPoint(Canvas canvas, float r, float start, float sweep, Paint paint){
        // Builds the square bounds of a circle with radius r around the view centre. The -90 shift
        // makes a start of 0 mean twelve o'clock, with angles running clockwise.
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        RectF oval = new RectF();
        oval.left = (centerX - r);
        oval.top = (centerY - r);
        oval.right = (centerX + r);
        oval.bottom = (centerY + r);
        canvas.drawArc(oval, start + -90, sweep, false, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        canvas.drawCircle(centerX, centerY, mRadius + padding, mRingBgPaint);

        RectF oval = new RectF();
        // The outer ring and every progress arc share this radius. Example with the defaults: 96 +
        // 8 + 4.5 = 108.5dp.
        float ringRadius = mRadius + mStrokeWidth + mOuterStrokeWidth / 2;
        oval.left = (centerX - ringRadius);
        oval.top = (centerY - ringRadius);
        oval.right = (centerX + ringRadius);
        oval.bottom = (centerY + ringRadius);
        canvas.drawArc(oval, -90, 360, false, mOuterRingPaint);

        // A negative interpolated sweep hides the arc, the text and the segments, leaving only the
        // background circle and outer ring.
        if (mProgressTemp >= 0) {
            // ArcProgress
            if (mProgressNext >= 0) {
                drawArcPoint(canvas, ringRadius, mStart, mProgressTemp, mRingPaint);
            }

            // mTxtWidth is overwritten by each measure, so the box below takes its width from the
            // last line, subtitle2.
            mTxtWidth = mDataTextPaint.measureText(mCount, 0, mCount.length());
            canvas.drawText(mCount, centerX, centerY + mTxtHeight / 4, mDataTextPaint);

            mTxtWidth = mDescTextPaint.measureText(mSubTitle, 0, mSubTitle.length());
            // Baselines step down by half a data-text height: count at +1/4, subtitle at +3/4,
            // subtitle2 at +5/4 of mTxtHeight below centre.
            canvas.drawText(mSubTitle, centerX, centerY + mTxtHeight * 3 / 4, mDescTextPaint);

            mTxtWidth = mDescTextPaint.measureText(mSubTitle2, 0, mSubTitle2.length());
            canvas.drawText(mSubTitle2, centerX, centerY + mTxtHeight * 5 / 4, mDescTextPaint);

            if (bBorder) {
                Paint.FontMetrics fmTitle = mTitleTextPaint.getFontMetrics();
                float txtHeightTitle = (int) Math.ceil(fmTitle.descent - fmTitle.ascent);
                float boxCenterY = centerY + mTxtHeight * 7 / 6;
                // The box is twice subtitle2's width and one title-text height tall, centred at
                // 7/6 mTxtHeight below centre. The title paint's STROKE style draws only its
                // outline.
                canvas.drawRoundRect(new RectF(centerX - mTxtWidth, boxCenterY - txtHeightTitle / 2, centerX + mTxtWidth, boxCenterY + txtHeightTitle * 1 / 2), mTxtHeight / 2, mTxtHeight / 2, mTitleTextPaint);
            }

            // Sleep Graph
            for (Float key : mSleep.keySet()) {
                // BUTT caps make segments end exactly at their angles. ROUND is restored right
                // after because the main arc uses the same paint on the next frame.
                mRingPaint.setStrokeCap(Paint.Cap.BUTT);
                // The start is shifted by -90 here and by -90 again in drawArcPoint. Example:
                // mStart=0, key=30 gives a drawArc start of -150.
                drawArcPoint(canvas, ringRadius, mStart - 90 + key, mSleep.get(key), mRingPaint);
                mRingPaint.setStrokeCap(Paint.Cap.ROUND);
            }

            // Deep Graph
            for (Float key : mDeep.keySet()) {
                // Drawn after the sleep segments, so these sit on top where the two overlap.
                drawArcPoint(canvas, ringRadius, mStart - 90 + key, mDeep.get(key), mProgressPaint);
            }
        }
    }

    /**
     * 设置中间显示的文字
     * @param count      数值
     * @param title      标题
     * @param subtitle   第一行描述
     * @param subtitle2  第二行描述
     */
    public void setTexts(String count, String title, String subtitle, String subtitle2) {
        // Restarts the animation from the currently displayed sweep rather than from the old
        // start.
        mProgressPre = mProgressTemp;
        mCount = count;
        mTitle = title;
        mSubTitle = subtitle;
        mSubTitle2 = subtitle2;
        va.start();
    }

    public void setButton(String subtitle2, boolean border) {
        mSubTitle2 = subtitle2;
        bBorder = border;
        va.start();
    }


    public void setProgress(int start, float next, float next2) {
        mStart = start;
        mProgressNext = next;
        mProgressNext2 = next2;
        va.start();
    }

    /**
     * The map from this setter fills mDeep, which is drawn with the darker progress paint.
     */
    public void setProgressTop(HashMap<Float, Float> progress) {
        mDeep = progress;
        va.start();
    }

    /**
     * The map from this setter fills mSleep, which is drawn with the ring paint.
     */
    public void setProgressBottom(HashMap<Float, Float> progress) {
        mSleep = progress;
        va.start();
    }

}
