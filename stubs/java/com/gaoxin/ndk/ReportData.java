// Stands in for the ECG library's report of a recording: mean heart rate, score, advice, counts.
package com.gaoxin.ndk;

import java.io.Serializable;

public class ReportData implements Serializable {
    public int heartRate;
    public int healthScore;
    public String suggest = "";
    public int fastBeatTimes;
    public int slowBeatTimes;
    public int beatStopTimes;
    public int vescTimes;
    public int pvcTimes;
}
