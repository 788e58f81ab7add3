/*
 * Draws a scrolling ECG trace on a SurfaceView. Callers add values with setData into a lock-free
 * queue from any thread. startThread runs one drawing thread that moves queued values into a ring
 * buffer, one pixel column per value, and redraws every FRAME_MS. The surface callbacks set
 * bSurface while holding the same lock that draw takes, so a frame never begins on a destroyed
 * surface. Call startThread once the view is shown and stopThread when leaving, because the thread
 * keeps running until stopped.
 */
package com.lanratra.ibraceletplus.rswaves.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * ECG trace: the values given to setData queue up and a drawing thread takes speed of them a
 * second, so the trace moves evenly from right to left, centred on the middle of the view.
 */
public class MyEcgSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * The number of values drawn per second; the drawing thread reads it every frame.
     */
    public int speed = 256;
    private static final int FRAME_MS = 40;
    /**
     * ConcurrentLinkedQueue lets setData add values while the drawing thread polls, without locks.
     */
    private ConcurrentLinkedQueue<Double> queue = new ConcurrentLinkedQueue<Double>();
    /**
     * Ring buffer with one value per pixel column; head is the oldest value, which is drawn at x
     * 0.
     */
    private double[] trace = new double[0];
    private int head = 0;
    private Paint paint = new Paint();
    private boolean bSurface = false;
    private volatile boolean bRun = false;
    private Thread thread;

    public MyEcgSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
        paint.setColor(Color.GREEN);
        paint.setStrokeWidth(2);
        paint.setAntiAlias(true);
    }

    public void setData(double value) {
        queue.add(value);
    }

    public void startThread() {
        // Stops any running thread first so that two threads never draw at once, then drops values
        // queued before the start.
        stopThread();
        queue.clear();
        bRun = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                double carry = 0;
                while (bRun) {
                    // At 256 values per second and 40 ms frames, 10.24 values are due each frame;
                    // the fraction carries over to the next frame.
                    carry += speed * FRAME_MS / 1000.0;
                    // a backlog of more than a second is drawn at once so the trace keeps up
                    while (queue.size() > speed || (carry >= 1 && !queue.isEmpty())) {
                        push(queue.poll());
                        carry--;
                    }
                    // Clamps carry to 0..1, so a frame that ran out of data does not save up a
                    // burst, and draining a backlog leaves no debt.
                    carry = Math.max(0, Math.min(carry, 1));
                    draw();
                    try {
                        Thread.sleep(FRAME_MS);
                    } catch (InterruptedException e) {
                        // stopThread interrupts the sleep, and returning here ends the thread
                        // without waiting for the next bRun check.
                        return;
                    }
                }
            }
        });
        thread.start();
    }

    public void stopThread() {
        bRun = false;
        if (thread != null) {
            thread.interrupt();
            try {
                // Waits up to one second for the thread to end, then drops the reference whether
                // it has ended or not.
                thread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            thread = null;
        }
    }

    private void push(double value) {
        // A width change, including the first push after layout, starts a blank buffer of the new
        // width; earlier values are lost.
        if (trace.length != getWidth()) {
            trace = new double[getWidth()];
            head = 0;
        }
        // Before layout the width is 0, so the buffer stays empty and the value is dropped.
        if (trace.length > 0) {
            trace[head] = value;
            // Overwrites the oldest value: with width 4, after 5 pushes the buffer holds values 2
            // to 5 and head is at index 1.
            head = (head + 1) % trace.length;
        }
    }

    // the surface is not taken away while a frame is drawn
    private synchronized void draw() {
        // lockCanvas can still return null, for example while the surface is not ready; the frame
        // is then skipped.
        Canvas canvas = bSurface ? getHolder().lockCanvas() : null;
        if (canvas == null) {
            return;
        }
        canvas.drawColor(Color.BLACK);
        // Values are pixels above the middle; positive values go up because y grows downward.
        float centerY = getHeight() / 2f;
        double[] t = trace;
        // Columns start at the oldest value at head, so the newest value sits at the right edge
        // and the trace moves left.
        for (int x = 1; x < t.length; x++) {
            canvas.drawLine(x - 1, (float) (centerY - t[(head + x - 1) % t.length]), x,
                    (float) (centerY - t[(head + x) % t.length]), paint);
        }
        getHolder().unlockCanvasAndPost(canvas);
    }

    @Override
    public synchronized void surfaceCreated(SurfaceHolder holder) {
        bSurface = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public synchronized void surfaceDestroyed(SurfaceHolder holder) {
        bSurface = false;
    }
}
