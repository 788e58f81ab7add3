// Stands in for the ECG library's result of one sample: the raw and filtered sample, the value to
// draw, the heart rate and the running counts of the DSP (see EcgDspProxy).
package com.gaoxin.ndk;

import java.io.Serializable;

public class EcgInfo implements Serializable {
    public int ecgSample;
    public int processedEcgSample;
    public double baseFilterData;
    public int heartRate;
    public int fastBeatTimes;
    public int slowBeatTimes;
    public int beatStopTimes;
    public int vescTimes;
    public int pvcTimes;
}
