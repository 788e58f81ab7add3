/*
 * Stands in for the ECG library's signal processor (no registry serves it). It works on the
 * samples it is given, 256 a second: a baseline filter (cascaded first-order high-pass stages),
 * R peaks above an adaptive threshold (learnt over the first half second) with a 200 ms
 * refractory period, the heart rate from the last beat intervals, and the counts of fast
 * (>100 bpm), slow (<60 bpm), stopped (no beat for 2 s), escape (interval over 1.5 times the
 * mean) and premature (under 0.8 times the mean) beats.
 */
package com.gaoxin.proxy.controller;

import com.gaoxin.ndk.EcgInfo;
import com.gaoxin.ndk.ReportData;
import com.gaoxin.proxy.cb.EcgCallBackInterface;

public class EcgDspProxy {
    public static final int FS = 256;
    private static final int REFRACTORY = FS / 5;
    private static final int STOP = 2 * FS;
    private static final double MIN_PEAK = 10;

    private EcgCallBackInterface callBack;
    private int windowHeight;
    private int order = 2;
    private int cuff = 5; // tenths of a hertz
    private int filter = 1; // 1 baseline filter, 2 baseline filter and 5-point smoothing
    private boolean running;

    private double[] baseline;
    private double[] smooth = new double[5];
    private long index;
    private long lastBeat;
    private boolean above;
    private boolean stopCounted;
    private double peak;
    private int[] rr = new int[8];
    private int rrCount;
    private long rrSum;
    private int rrNormal;
    private int heartRate, fast, slow, stop, vesc, pvc;

    public void setEcgCallBack(EcgCallBackInterface callBack) {
        this.callBack = callBack;
    }

    public void setWindowHeight(int height) {
        windowHeight = height;
    }

    public void setFilterBaseCForder(int order) {
        this.order = Math.max(1, order);
        baseline = null;
    }

    public void setFilterBaseCFcuff(int cuff) {
        this.cuff = Math.max(1, cuff);
    }

    public void selectFilter(int filter) {
        this.filter = filter;
    }

    public void startDSP() {
        baseline = null;
        smooth = new double[5];
        index = 0;
        lastBeat = -1;
        above = false;
        stopCounted = false;
        peak = 0;
        rrCount = 0;
        rrSum = 0;
        rrNormal = 0;
        heartRate = fast = slow = stop = vesc = pvc = 0;
        running = true;
    }

    public void stopDSP() {
        running = false;
    }

    public void parseEcgRawDataByInt(int value) {
        if (!running) {
            return;
        }
        if (baseline == null) {
            baseline = new double[order];
            baseline[0] = value;
        }
        double alpha = 2 * Math.PI * cuff / 10.0 / FS;
        double y = value;
        for (int i = 0; i < baseline.length; i++) {
            baseline[i] += alpha * (y - baseline[i]);
            y -= baseline[i];
        }
        smooth[(int) (index % smooth.length)] = y;
        double out = y;
        if (filter == 2) {
            out = 0;
            for (double s : smooth) {
                out += s / smooth.length;
            }
        }
        detect(y);
        if (windowHeight > 0) {
            out = out * windowHeight / 3 / Math.max(peak, MIN_PEAK);
        }

        EcgInfo info = new EcgInfo();
        info.ecgSample = value;
        info.processedEcgSample = (int) Math.round(y);
        info.baseFilterData = out;
        info.heartRate = heartRate;
        info.fastBeatTimes = fast;
        info.slowBeatTimes = slow;
        info.beatStopTimes = stop;
        info.vescTimes = vesc;
        info.pvcTimes = pvc;
        if (callBack != null) {
            callBack.receiveEcgInfo(info);
            callBack.receiveBaseFilterData(out);
        }
        index++;
    }

    private void detect(double y) {
        peak = Math.max(peak * 0.999, y);
        // the first half second only learns the signal's height
        if (index < FS / 2) {
            return;
        }
        if (y > Math.max(MIN_PEAK, peak * 0.6)) {
            if (!above && (lastBeat < 0 || index - lastBeat > REFRACTORY)) {
                if (lastBeat >= 0) {
                    interval((int) (index - lastBeat));
                }
                lastBeat = index;
                stopCounted = false;
            }
            above = true;
        } else {
            above = false;
        }
        if (lastBeat >= 0 && !stopCounted && index - lastBeat > STOP) {
            stop++;
            heartRate = 0;
            stopCounted = true;
        }
    }

    private void interval(int interval) {
        if (interval > STOP) {
            return;
        }
        int n = Math.min(rrCount, rr.length);
        double mean = 0;
        for (int i = 0; i < n; i++) {
            mean += (double) rr[i] / n;
        }
        if (n >= 3 && interval < mean * 0.8) {
            pvc++;
            return;
        }
        if (n >= 3 && interval > mean * 1.5) {
            vesc++;
            return;
        }
        rr[rrCount++ % rr.length] = interval;
        rrSum += interval;
        rrNormal++;
        n = Math.min(rrCount, rr.length);
        long sum = 0;
        for (int i = 0; i < n; i++) {
            sum += rr[i];
        }
        heartRate = (int) Math.round(60.0 * FS * n / sum);
        if (heartRate > 100) {
            fast++;
        } else if (heartRate < 60) {
            slow++;
        }
    }

    public ReportData getReportData() {
        ReportData data = new ReportData();
        data.heartRate = rrNormal > 0 ? (int) Math.round(60.0 * FS * rrNormal / rrSum) : 0;
        data.fastBeatTimes = fast;
        data.slowBeatTimes = slow;
        data.beatStopTimes = stop;
        data.vescTimes = vesc;
        data.pvcTimes = pvc;
        int score = 100 - 5 * (stop + vesc + pvc);
        if (data.heartRate > 100 || data.heartRate < 60) {
            score -= 20;
        }
        data.healthScore = Math.max(0, score);
        if (data.heartRate == 0) {
            data.suggest = "No heart beat found. Keep your fingers on the electrodes and measure again.";
        } else if (data.healthScore == 100) {
            data.suggest = "Heart rhythm normal.";
        } else {
            data.suggest = "Heart rate " + data.heartRate + " bpm, " + stop + " pauses, " + (vesc + pvc)
                    + " irregular beats. See a doctor if this keeps happening.";
        }
        return data;
    }
}
