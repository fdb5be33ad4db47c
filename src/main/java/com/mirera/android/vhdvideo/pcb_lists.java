/*
 * Groups connection blocks into active and time-wait lists for the terminal-facing and
 * network-facing sides, each side with its own changed flag, and hands out ATP session ids from a
 * counter.
 */
package com.mirera.android.vhdvideo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class pcb_lists {
    static final Object term_pcbs_lock = new Object();
    static final Object net_pcbs_lock = new Object();

    List<tcp_pcb> term_active_pcbs = Collections.synchronizedList(new ArrayList<tcp_pcb>());
    List<tcp_pcb> term_timewait_pcbs = Collections.synchronizedList(new ArrayList<tcp_pcb>());
    boolean term_active_pcbs_changed = false;

    List<tcp_pcb> net_active_pcbs = Collections.synchronizedList(new ArrayList<tcp_pcb>());
    List<tcp_pcb> net_timewait_pcbs = Collections.synchronizedList(new ArrayList<tcp_pcb>());
    boolean net_active_pcbs_changed = false;
    private int atp_sid_ctr = 0;
    /**
     * Returns 1 on the first call and counts up to 32768; the call after 32768 returns 1 again, so
     * 0 is never issued.
     */
    int atp_get_next_sid()
    {
        if(atp_sid_ctr++ > 32767)
            atp_sid_ctr = 1;
        return atp_sid_ctr;
    }

}
