/*
 * Swapping rhs and lhs in Integer.compare gives descending order, so -40 sorts ahead of -70; every
 * row must hold an Integer under "tvRssi".
 */
package com.lanratra.ibraceletplus.rswaves.bean;

import java.util.Comparator;
import java.util.HashMap;

/**
 * Orders the rows of the device search list by signal: the strongest "tvRssi" (an Integer in
 * dBm, the closest to 0) first.
 */
public class ComparatorDevice implements Comparator<HashMap<String, Object>> {
    @Override
    public int compare(HashMap<String, Object> lhs, HashMap<String, Object> rhs) {
        return Integer.compare((Integer) rhs.get("tvRssi"), (Integer) lhs.get("tvRssi"));
    }
}
