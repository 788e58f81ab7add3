// Stands in for the ECG library's callback: EcgDspProxy calls it for every sample it parses.
package com.gaoxin.proxy.cb;

import com.gaoxin.ndk.EcgInfo;

public interface EcgCallBackInterface {
    void receiveEcgInfo(EcgInfo info);

    void receiveAutoFilterData(double dValue);

    void receiveBaseFilterData(double dValue);
}
