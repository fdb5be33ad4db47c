/*
 * Holds the per-connection state of a TCP control block: sequence numbers, windows, timers,
 * retransmit and congestion values, segment queues, ATP session fields and byte counters. Most
 * fields start from tcp_defs defaults and are changed by other code in the package, and set_iss
 * seeds the send-side sequence numbers from one initial value.
 */
package com.mirera.android.vhdvideo;

import static com.mirera.android.vhdvideo.tcp_defs.*;

import java.util.ArrayList;
import java.util.List;

public class tcp_pcb extends tcp_defs {

    // internal runtime variables
    int conn_direction;
    short nrtx, dupacks, flags, atp_rto_data, atp_rto_ctl;
    RunningAverageBuffer atp_rtt_data_tracker,  atp_rtt_ctl_tracker;
    int local_ip, local_port, remote_ip, remote_port, acked;
    long rtseq, rttest, lastack, snd_nxt, snd_lbb;
    long rcv_nxt, rcv_ann_right_edge, snd_wl1, snd_wl2, last_keep_sent;


    // defaults changed as needed during processing
    int recv_flags = 0;
    tcp_pcb peer_pcb = null;
    /**
     * A new block starts in TS_CLOSE_WAIT, not TS_CLOSED.
     */
    int state = TS_CLOSE_WAIT;
    int rcv_wnd = TCP_WND; /* receiver window. */
    int rcv_ann_wnd = TCP_WND; /* receiver window to announce. */
    int snd_flightsize = 0;
    short tos = 0;
    short ttl = TCP_TTL;
    int mss = TCP_MSS; /* maximum segment size. */
    int snd_wnd;

    // retransmit logic
    short rto = 1;
    short prio;
    short persist_cnt;
    RunningAverageBuffer rtt_tracker = new RunningAverageBuffer();
    short rtime = -1;

    // congestion control
    int ssthresh, cwnd = 1;
    short zero_wind_backoff;

    // keep alive logic
    long last_act_tmr = tcp_utils.tcp_coarse_ticks;
    /**
     * Counted in ticks: 400 ticks of 25 ms give 10 seconds before the first keepalive.
     */
    long keep_idle = TCP_KEEPIDLE_DEFAULT;
    short keep_cnt_sent = 0;

    // buffers for data
    List<PacketBuffer> unsent = new ArrayList<>();
    List<PacketBuffer> unacked = new ArrayList<>();
    List<PacketBuffer> ooseq = new ArrayList<>();
    List<PacketBuffer> received = new ArrayList<>();

    /*
     * ATP Logic
     */

    int session_id = -1;
    long atp_final_seqno_rcv = 0;
    long atp_rcv_highest = 0;
    int packs_since_last_ack = 0;
    boolean peer_congested = false;
    int atp_dups_received = 0;

    /*
     * PROXYLIB: data rcved by this proxy
     */

    long data_rcved = 0, data_sent = 0;
    int uid = -1;

    tcp_pcb() {
    }

    /**
     * Example: iss 1000 gives snd_nxt and snd_wl2 1000, and snd_lbb and lastack 999, so nothing
     * counts as sent or acknowledged yet.
     */
    void set_iss(long iss)
    {
        snd_wl2 = iss;
        snd_nxt = iss;
        snd_lbb = iss - 1;
        lastack = iss - 1;
    }

}
