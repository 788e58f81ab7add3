package com.lanratra.ibraceletplus.rswaves.ecg;

import static org.junit.Assert.assertEquals;

import com.gaoxin.ndk.EcgInfo;
import com.gaoxin.ndk.ReportData;
import com.gaoxin.proxy.cb.EcgCallBackInterface;
import com.gaoxin.proxy.controller.EcgDspProxy;

import org.junit.Test;

/**
 * The DSP rules the ECG jobs rest on, on synthetic traces at 256 samples a second: beats are
 * 9-sample spikes on a baseline of 2048 with a slow wander.
 */
public class EcgDspRulesTest {
    private EcgInfo last;

    /** A trace with a beat at sample 100 and then one after each gap (in samples). */
    static int[] trace(int amplitude, int... gaps) {
        int length = 400;
        for (int gap : gaps) {
            length += gap;
        }
        int[] samples = new int[length];
        for (int i = 0; i < length; i++) {
            samples[i] = 2048 + (int) (amplitude / 15.0 * Math.sin(2 * Math.PI * i / 1024));
        }
        int pos = 100;
        for (int n = 0; n <= gaps.length; n++) {
            for (int k = -4; k <= 4; k++) {
                samples[pos + k] += amplitude * (4 - Math.abs(k)) / 4;
            }
            pos += n < gaps.length ? gaps[n] : 0;
        }
        return samples;
    }

    static int[] repeat(int gap, int times) {
        int[] gaps = new int[times];
        java.util.Arrays.fill(gaps, gap);
        return gaps;
    }

    private ReportData run(int[] samples) {
        EcgDspProxy dsp = new EcgDspProxy();
        dsp.setEcgCallBack(new EcgCallBackInterface() {
            public void receiveEcgInfo(EcgInfo info) {
                last = info;
            }

            public void receiveAutoFilterData(double dValue) {
            }

            public void receiveBaseFilterData(double dValue) {
            }
        });
        dsp.startDSP();
        for (int sample : samples) {
            dsp.parseEcgRawDataByInt(sample);
        }
        dsp.stopDSP();
        return dsp.getReportData();
    }

    @Test
    public void regularTraceGivesItsHeartRate() {
        // a beat every 192 samples is 80 a minute
        ReportData report = run(trace(600, repeat(192, 12)));
        assertEquals(80, last.heartRate);
        assertEquals(80, report.heartRate);
        assertEquals(0, report.fastBeatTimes + report.slowBeatTimes + report.beatStopTimes + report.pvcTimes);
        // 128 samples is 120 a minute: fast
        assertEquals(120, run(trace(600, repeat(128, 12))).heartRate);
        assertEquals(true, last.fastBeatTimes > 0);
    }

    @Test
    public void longPauseIsAStop() {
        int[] gaps = {192, 192, 192, 192, 192, 700, 192, 192, 192, 192};
        ReportData report = run(trace(600, gaps));
        assertEquals(1, report.beatStopTimes);
        assertEquals(80, last.heartRate);
    }

    @Test
    public void flatTraceHasNoBeats() {
        ReportData report = run(trace(0));
        assertEquals(0, last.heartRate);
        assertEquals(0, report.heartRate);
        assertEquals(0, report.beatStopTimes + report.fastBeatTimes + report.slowBeatTimes);
    }
}
