/*
 * Turns pen points from the writing pad into Android MotionEvents and feeds them to the
 * WkPaintView drawing code. Pad coordinates, up to 1080 by 1510, are scaled by a ratio fitted to
 * the view once it has a size. getMotionEvent keeps a pen state between calls, so a run of
 * non-zero pressure readings becomes a DOWN followed by MOVEs, and the first zero-pressure reading
 * becomes an UP. EinkClient sends live points one at a time; stored lists go through
 * DrawPointToEinkView, which waits for sizing and turns off point buffering while it replays.
 */
package com.alvenia.einksdk.EinkClient;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.alvenia.einksdk.DBdata.PointBean;
import com.alvenia.einksdk.wkpaintview.data.DataEntry;
import com.alvenia.einksdk.wkpaintview.data.PaintViewPoint;
import com.alvenia.einksdk.wkpaintview.view.WkPaintView;

import java.util.List;

public class EinkPaintView extends WkPaintView {

    private static final String TAG = "EinkPaintView";

    //电子手写板的最大坐标
    private static final float TOUCHPAD_MAX_X = 1080;
    /**
     * Pad coordinate limits, whose ratio of about 0.715 is fitted into the view.
     */
    private static final float TOUCHPAD_MAX_Y = 1510;


    private final int STATUS_PEN_UP   = 0;
    private final int STATUS_PEN_DOWN = 1;
    private final int STATUS_PEN_MOVE = 2;

    private Context mContext;


    /**
     * Pen state kept between calls and shared by live points and replayed lists, so a replay
     * started in the middle of a stroke continues that stroke.
     */
    int mPenStatus = STATUS_PEN_UP;

    long preTime           = 0;
    long downTime          = 0;
    PaintViewPoint mPaintViewPointPre = null;
    private boolean bOptimize = true;
    private boolean bTimeStamp = true;
    /**
     * 电子手写板和平板的坐标系的系数
     * X对应平板的宽
     * Y对应平板的高
     */
    private float mLcdTouchRatioX = 1;
    private float mLcdTouchRatioY = 1;

    boolean initFlag = false;

    private boolean bPointOptmize=true;

    private long preEventTime = 0;
    /**
     * Added to the event time for each event after a down; the cast to long makes each step 7 ms,
     * so event times run 0, 7, 14 and on.
     */
    private float INPUTEVENT_INTERVAL = 7.5f;

    public EinkPaintView(Context context) {
        super(context);
        mContext=context;
        initEinkView();
    }

    public EinkPaintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initEinkView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The view has its real size only after layout, so the ratios are computed then (not on
        // focus, which the activity hears of before its views). Until then both stay 1 and
        // initFlag holds back list drawing.
        if(w > 0 && h > 0){
            setLcdTouchRatio();
            initFlag = true;
        }
    }

    /**
     * For a 2000 by 1500 view the view ratio 1.333 is above 0.715, so width becomes 1500 × 0.715 ≈
     * 1072.8 and both ratios are about 0.993; for 1080 by 1920 the height becomes about 1510 and
     * both ratios are 1.
     */
    private void setLcdTouchRatio() {
        final float TOUCHPAD_RATIO = TOUCHPAD_MAX_X / TOUCHPAD_MAX_Y;
        float width  = this.getWidth();
        float height = this.getHeight();
        final float LCD_RATIO = width / height;
        if (LCD_RATIO > TOUCHPAD_RATIO) {
            width = height * TOUCHPAD_RATIO;
        } else {
            height = width / TOUCHPAD_RATIO;
        }
        // Because the fitted box has the pad's own aspect, the two ratios come out equal.
        mLcdTouchRatioX = width / TOUCHPAD_MAX_X;
        mLcdTouchRatioY = height / TOUCHPAD_MAX_Y;
    }

    private void initEinkView() {
        //最粗的笔宽
        setPenSize(7);
        //手写笔指定最大宽度
        setPenMaxSize(4F);
        //手写笔指定最小宽度
        setPenMinSize(0.5F);
        //手写笔的类型
        setPenType(EinkClient.PRESSURE_PEN);
        //手写笔的压感优化
        setPressureOptimize(true);

    }

    /**
     * Before the view has a non-empty size, drawing is tried once more after 200 ms, and the list
     * is dropped if the view is still unsized then. A null list does nothing.
     */
    public void DrawPointToEinkView(final List<PointBean> dataList) {

        if (dataList == null) return;
        if(initFlag)
            DrawPointToEinkView_(dataList);
        else {

            // new Handler() takes the calling thread's Looper, so this path needs a thread that
            // has one, such as the main thread.
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                    if(initFlag) {
                        DrawPointToEinkView_(dataList);
                    }
                }
            }, 200);
        }
    }

    public void DrawPointToEinkView_(List<PointBean> dataList) {

        boolean optimize = bPointOptmize; // stored points come at once: none may be held back
        bPointOptmize = false;
        for (PointBean pointBean : dataList){
            MotionEvent motionEvent = getMotionEvent(pointBean);
            if(null!= motionEvent)
                onBluetoothDeviceDataReceived(motionEvent);
        }
        // Restored after the loop, so live points are buffered again if buffering was on.
        bPointOptmize = optimize;
    }

    public boolean isbPointOptmize() {
        return bPointOptmize;
    }

    public void setbPointOptmize(boolean bPointOptmize) {
        this.bPointOptmize = bPointOptmize;
    }

    /**
     * Returns null when there is nothing to send: an idle zero-pressure reading or a point held
     * back by buffering. Example with buffering on and point times 100, 105, 110, 125 ms, all with
     * pressure: DOWN at event time 0, MOVE at 7, then 110 is held because only 10 ms passed since
     * 100, yet still moves the event time to 14, and 125 is sent at 21.
     */
    public MotionEvent getMotionEvent(PointBean pointBean) {
        MotionEvent event = null;
        DataEntry dataEntry = new DataEntry(pointBean.getX(), pointBean.getY(), pointBean.getP());
        // Pad units times the ratio; with a ratio of 1, an x of 540 maps to 540 px.
        final float xP = dataEntry.getX() * mLcdTouchRatioX;
        final float yP = dataEntry.getY() * mLcdTouchRatioX;
        PaintViewPoint mPaintViewPoint = null;
        if (!(mPenStatus == STATUS_PEN_UP && dataEntry.getPressure() == 0)) {
            mPaintViewPoint = new PaintViewPoint(xP, yP, dataEntry.getPressure(), dataEntry.getTime());

            // Any non-zero pressure counts as touching, and the pressure value is passed on
            // unchanged.
            if (dataEntry.getPressure() != 0) {
                if (mPenStatus == STATUS_PEN_UP) {
                    downTime = mPaintViewPoint.getTime();
                    mPenStatus = STATUS_PEN_DOWN;
                    // Event times restart at 0 on each down.
                    mPaintViewPoint.setAction(MotionEvent.ACTION_DOWN);
                    preEventTime = 0;
                    mPaintViewPoint.setEventTime(preEventTime);
                    preTime = mPaintViewPoint.getTime();
                } else if (STATUS_PEN_DOWN == mPenStatus) {
                    mPenStatus = STATUS_PEN_MOVE;
                    mPaintViewPoint.setAction(MotionEvent.ACTION_MOVE);
                    preEventTime = preEventTime + (long)INPUTEVENT_INTERVAL;
                    mPaintViewPoint.setEventTime(preEventTime);
                }else if (STATUS_PEN_MOVE == mPenStatus){

                    mPenStatus = STATUS_PEN_MOVE;
                    preEventTime = preEventTime + (long)INPUTEVENT_INTERVAL;
                    mPaintViewPoint.setEventTime(preEventTime);
                    mPaintViewPoint.setAction(MotionEvent.ACTION_MOVE);

                    if(bTimeStamp) {
                        // 点间隔小于20毫秒时先缓存该点，等待下一个点
                        if ((mPaintViewPoint.getTime() - preTime) < 20&&isbPointOptmize()) {
                            mPaintViewPointPre = mPaintViewPoint;
                            return null;
                        }else {
                            // The newer point is sent; a held one comes before it and is dropped.
                            if (mPaintViewPointPre!=null){
                                mPaintViewPointPre =null;
                            }
                            preTime = mPaintViewPoint.getTime();
                        }
                    }
                }

                // downTime, taken from the stroke's DOWN point, serves as the down time for every
                // event of the stroke.
                event = mPaintViewPoint.toMotionEvent(downTime);
                // Clearing the buffer after an event is built means a held point never outlives
                // the next event.
                mPaintViewPointPre = null;

            } else {
                if (mPenStatus == STATUS_PEN_UP) {
                    return null;
                }
                // A zero-pressure reading during a stroke ends it with an UP at that reading's
                // position.
                mPenStatus = STATUS_PEN_UP;
                mPaintViewPoint.setAction(MotionEvent.ACTION_UP);
                event = mPaintViewPoint.toMotionEvent(downTime);
            }
        }
        return event;
    }
}
