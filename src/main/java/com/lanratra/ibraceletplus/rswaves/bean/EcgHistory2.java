/*
 * A plain record that insertEcgHistory2 maps field for field onto ecg_history2; ecgid and
 * sessionid tie it to its record and session.
 */
package com.lanratra.ibraceletplus.rswaves.bean;

/**
 * One ECG sample of a record: index, raw and processed sample, base filter value, heart rate.
 */
public class EcgHistory2 {
    public String ecgid = "";
    public String sessionid = "";
    public int issync;
    public int dataind;
    public int originSample;
    public int procSample;
    public double baseFilterData;
    public int heart;
}
