/*
 * A plain record saved to and read from ecg_record2 field for field; ecgid is its key, and
 * sessionid links it to its session.
 */
package com.lanratra.ibraceletplus.rswaves.bean;

import com.gaoxin.ndk.ReportData;

/**
 * One ECG record of a session: heart rate summary and the DSP report.
 */
public class EcgRecord2 {
    public String ecgid = "";
    public String sessionid = "";
    public String memberid = "";
    public String macid = "";
    public long timestamp;
    public long adddate;
    public int type;
    public int dbp;
    public int sbp;
    public int ecgdatacount;
    public int heartavg;
    public int heartmax;
    public int heartmin;
    public int heartRate;
    public int healthScore;
    public String suggest = "";
    public int fasttimes;
    public int slowtimes;
    public int stoptimes;
    public int vesstimes;
    public int pvctimes;

    /**
     * Copies the report's heart rate, score, advice and event counts, renaming e.g. fastBeatTimes
     * to fasttimes and vescTimes to vesstimes; the average, max and min heart rate and the blood
     * pressure fields keep their values.
     */
    public void setReport(ReportData data) {
        heartRate = data.heartRate;
        healthScore = data.healthScore;
        suggest = data.suggest;
        fasttimes = data.fastBeatTimes;
        slowtimes = data.slowBeatTimes;
        stoptimes = data.beatStopTimes;
        vesstimes = data.vescTimes;
        pvctimes = data.pvcTimes;
    }
}
