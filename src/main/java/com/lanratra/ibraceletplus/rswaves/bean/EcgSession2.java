/*
 * A plain record saved to and read from ecg_session2 field for field; because sessionid is the
 * key, saving it again overwrites the stored session.
 */
package com.lanratra.ibraceletplus.rswaves.bean;

/**
 * One ECG session (a measurement read from the bracelet), with the DSP's event counts.
 */
public class EcgSession2 {
    public String sessionid = "";
    public String memberid = "";
    public String macid = "";
    public int count;
    public long starttime;
    public long endtime;
    public int issync;
    public int type;
    public int fasttimes;
    public int slowtimes;
    public int stoptimes;
    public int vesstimes;
    public int pvctimes;
}
