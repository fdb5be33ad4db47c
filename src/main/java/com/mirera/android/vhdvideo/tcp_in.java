package com.mirera.android.vhdvideo;

import static com.mirera.android.vhdvideo.tcp_defs.*;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Iterator;

/**
 * TCP input for connections carried through the tunnel. Each PCB is paired with a peer_pcb on the
 * other side, and in-order data received on one is written to its peer.
 */
public class tcp_in extends PacketBuffer {

    private static final String TAG = "TCP_IN";

    // dir selects a timer tick (fast or slow), exit (ATP input), or a packet to process
    static synchronized int tcp_input(PacketBuffer p, int dir) throws Exception {
        tcp_pcb pcb, pcb2;
        int r;

        if(dir == TCP_INPUT_MODE_FASTTMR) {
            tcp_utils.tcp_fasttmr();
            return 0;
        }
        else if(dir == TCP_INPUT_MODE_SLOWTMR) {
            tcp_utils.tcp_slowtmr();
            return 0;
        }
        else if(dir == TCP_INPUT_MODE_ATP_INPUT) {
            return 0;
        }

        if(LogCtl.VERB) Log.w(TAG, String.format("tcp_input: buf_id=%d seqno=%d ackno=%d" +
            " tlen=%d s_port=%d d_port=%d", p.buf_id, p.tcp_seq_num, p.tcp_ack_num, p.ip_tot_len,
            p.tcp_src_port, p.tcp_dst_port));

        // The IP length must cover at least a minimal TCP header after the IP header.
        if(p.ip_tot_len < p.ip_hlen + MIN_TCP_HDR_SIZE) {
            if(LogCtl.WARN) Log.w(TAG, String.format("tcp_input: short packet (%d bytes) discarded",
                    p.ip_tot_len));
            return 0;  // drop if too short
        }

        // Select the PCB lists by the packet's direction.
        if(p.tcp_direction == FORWARD_DIR) {
            Log.w(TAG, "this must belong to a network-facing pcb since tcp_input() is called with a forward packet ");
            // These static fields are read by the lookups and output below, so they must be set
            // before any search. The synchronized method keeps concurrent tcp_input calls from
            // swapping them mid-way.
            tcp_out.act_pcb_lst = DroidProxyService.pcb_store.net_active_pcbs;
            tcp_out.tw_pcb_lst = DroidProxyService.pcb_store.net_timewait_pcbs;
            tcp_out.pcbs_lock = pcb_lists.net_pcbs_lock;
        } else {
            Log.w(TAG, "a tcp packet from an android app is read out from the VpnService (TUN interface) and passed to us");
            tcp_out.act_pcb_lst = DroidProxyService.pcb_store.term_active_pcbs;
            tcp_out.tw_pcb_lst = DroidProxyService.pcb_store.term_timewait_pcbs;
            tcp_out.pcbs_lock = pcb_lists.term_pcbs_lock;
        }

        // Demultiplex an incoming segment to a PCB
        synchronized (tcp_out.pcbs_lock) {
            pcb = tcp_utils.find_pcb(tcp_out.act_pcb_lst, p.ip_dst_addr, p.tcp_dst_port,
                    p.ip_src_addr, p.tcp_src_port, true);
        }

        if(pcb == null) { // if no matching active PCB is found, search in TIME-WAIT PCB list
            // The size check avoids taking the lock when no TIME_WAIT PCB exists.
            if(tcp_out.tw_pcb_lst.size() > 0) {
                synchronized (tcp_out.pcbs_lock) {
                    pcb2 = tcp_utils.find_pcb(tcp_out.tw_pcb_lst, p.ip_dst_addr, p.tcp_dst_port,
                            p.ip_src_addr, p.tcp_src_port, false);
                }
                if(pcb2 != null) {
                    if(LogCtl.DEBUG) Log.w(TAG, "tcp_input: packet for TIME_WAITing connection");
                    tcp_timewait_input(pcb2, p);
                    return 0;
                }
            }

            // With no PCB in either list the packet is passed back out unchanged.
            return tcp_unmatched(p);
        }
        else if(LogCtl.VERB) {
            Log.w(TAG, String.format("tcp_input 1: s_id=%d rcv_wnd=%d rcv_ann_wnd=%d", pcb.session_id,
                    pcb.rcv_wnd, pcb.rcv_ann_wnd));
        }

        // Cleared first so that reset, closed or FIN bits left from an earlier segment cannot
        // trigger removal or close handling for this one.
        pcb.recv_flags = 0;  // main change comes from tcp_receive() where this field updates

        r = tcp_process(pcb, p);
        if(r != ERR_ABRT) {
            if((pcb.recv_flags & TF_RESET) != 0) {

                // find peer_pcb and abandon it by sending a RST, so that both sides of the
                // tunnel learn about the reset.
                if(pcb.conn_direction == NET_FACING_PCB) { // if this is the network-facing PCB, its peer is terminal-side

                    // Source and destination are passed in the reverse order of the demultiplexing
                    // lookup above.
                    synchronized (pcb_lists.term_pcbs_lock) {
                        pcb2 = tcp_utils.find_pcb(DroidProxyService.pcb_store.term_active_pcbs, p.ip_src_addr,
                                p.tcp_src_port, p.ip_dst_addr, p.tcp_dst_port, false);
                        if(pcb2 == null) { // look in the time-wait list as well
                            pcb2 = tcp_utils.find_pcb(DroidProxyService.pcb_store.term_timewait_pcbs, p.ip_src_addr,
                                    p.tcp_src_port, p.ip_dst_addr, p.tcp_dst_port, false);
                        }

                    }

                }
                else {

                    synchronized (pcb_lists.net_pcbs_lock) {
                        pcb2 = tcp_utils.find_pcb(DroidProxyService.pcb_store.net_active_pcbs, p.ip_src_addr,
                                p.tcp_src_port, p.ip_dst_addr, p.tcp_dst_port, false);
                        if(pcb2 == null) {
                            pcb2 = tcp_utils.find_pcb(DroidProxyService.pcb_store.net_timewait_pcbs, p.ip_src_addr,
                                    p.tcp_src_port, p.ip_dst_addr, p.tcp_dst_port, false);
                        }
                    }

                }


                if(pcb2 != null) {
                    // The peer is reset before this PCB is removed, so both ends of the tunnel see
                    // the connection end.
                    tcp_utils.tcp_abandon(pcb2, true, 5);  // send RST
                    if(LogCtl.DEBUG) Log.w(TAG, "abandon and reset pcb=" + pcb2.session_id);
                } else
                    if(LogCtl.DEBUG) Log.w(TAG, "failed to find peer pcb to abandon");

                // A reset PCB is removed without any output, so no ACK follows the RST.
                tcp_utils.tcp_pcb_remove(pcb, 3);
            }
            else if((pcb.recv_flags & TF_CLOSED) != 0) {
                // the connection is fully closed (our FIN was acknowledged in LAST_ACK),
                // so free this PCB.
                tcp_utils.tcp_pcb_remove(pcb, 4);
            }
            else {
                // Output runs only for a PCB that is still live. Here r becomes 0 even if
                // tcp_process gave another value.
                tcp_out.tcp_output(pcb);
                r = 0;
            }
        }

        return r;
    }

    // A TCP packet that belongs to neither the active nor the time-wait tables is
    // written back to the TUN interface unchanged.
    static int tcp_unmatched(PacketBuffer p) throws Exception {
        if((p.tcp_flags & TCP_SYN) != 0) {
            if(LogCtl.DEBUG) Log.d(TAG, String.format("tcp_unmatched: TCP connection request src_p:%d -> dst_p:%d",
                    p.tcp_src_port, p.tcp_dst_port));
        }

        // The whole IP packet, from the start of data up to ip_tot_len, is written to the tunnel.
        DroidProxyService.tunnel.write(ByteBuffer.wrap(p.data, 0, p.ip_tot_len));

        return 0;
    }

    // Runs the per-state TCP logic for a segment of a known PCB.
    // Returns ERR_RST when an acceptable RST was received, otherwise 0.
    static int tcp_process(tcp_pcb pcb, PacketBuffer p) throws Exception {

        if(LogCtl.DEBUG) Log.d(TAG, String.format("in tcp_process (conn_dir=%d): s_id=%d buf_id=%d seqno=%d, tcp_len=%d",
            pcb.conn_direction, pcb.session_id, p.buf_id, p.tcp_seq_num, p.tcp_len));

        boolean got_valid_fin = true;

        // update number of bytes flowing through this PCB
        pcb.data_rcved += p.tcp_len;

        // Handle [RST] segment -- reset the connection and return ERR_RST
        if((p.tcp_flags & TCP_RST) != 0) {
            if(pcb.state == TS_SYN_SENT) {
                // In SYN_SENT a RST is accepted only if it acknowledges exactly snd_nxt. In other
                // states its sequence number must fall inside the receive window.
                got_valid_fin = (p.tcp_ack_num == pcb.snd_nxt ? true : false);
            }
            else {
                got_valid_fin = tcp_utils.TCP_SEQ_BETWEEN(p.tcp_seq_num, pcb.rcv_nxt,
                        pcb.rcv_nxt + pcb.rcv_wnd);
            }

            if(got_valid_fin) {
                if(LogCtl.DEBUG) Log.e(TAG, "tcp_process: Connection RESET\n");
                if(pcb.state == TS_CLOSE_WAIT && LogCtl.WARN) Log.w(TAG,
                    "tcp_process: got a RESET in TS_CLOSE_WAIT, pcb=" + pcb.session_id);
                pcb.recv_flags |= TF_RESET;
                pcb.flags &= ~TF_ACK_DELAY;
                return ERR_RST;
            }
            else {
                if(LogCtl.WARN) Log.e(TAG, String.format("tcp_process: unacceptable reset seqno 0x%x rcv_nxt 0x%x",
                    p.tcp_seq_num, pcb.rcv_nxt));
            }
            return 0;
        }

        // A SYN outside the handshake states is answered with an immediate ACK.
        if((p.tcp_flags & TCP_SYN) != 0 &&
                (pcb.state != TS_SYN_SENT && pcb.state != TS_SYN_RCVD)) {
            tcp_utils.tcp_ack_now(pcb);
            return 0;
        }

        // The activity timer is refreshed only while TF_RXCLOSED is clear. Keepalive probes
        // are reset by any segment that gets this far.
        if((pcb.flags & TF_RXCLOSED) == 0) {
            pcb.last_act_tmr = tcp_utils.tcp_coarse_ticks;
        }
        pcb.keep_cnt_sent = 0;

        switch(pcb.state) {
            case TS_CLOSED:
                if(LogCtl.VERB) Log.v(TAG, "in TS_CLOSED");
                Log.e(TAG, "drop packet, pcb=" + pcb.session_id);
                break;
            case TS_LISTEN:
                if(LogCtl.VERB) Log.v(TAG, "in TS_LISTEN");
                Log.e(TAG, "drop packet, pcb=" + pcb.session_id);
                break;
            case TS_SYN_SENT:

                if(LogCtl.VERB) {
                    Log.v(TAG, "in TS_SYN_SENT");
                }

                // The head of unacked is expected to be our SYN, since the SYN,ACK test and the
                // removal below both rely on it.
                if(pcb.unacked.size() == 0) {
                    if(LogCtl.WARN) Log.e(TAG, "unack queue empty in SYN_SENT state?! ignore the packet");
                    break;
                }

                // only a SYN,ACK acknowledging our SYN is acceptable here
                got_valid_fin = ((p.tcp_flags & TCP_ACK) != 0 && (p.tcp_flags & TCP_SYN) != 0 &&
                    (p.tcp_ack_num == pcb.unacked.get(0).tcp_seq_num + 1L));

                if(got_valid_fin) {
                    pcb.rcv_nxt = p.tcp_seq_num + 1L; // Peer's first sequence number to send (at this point a recv)
                    pcb.rcv_ann_right_edge = pcb.rcv_nxt; // set end of advertised receive window
                    pcb.lastack = p.tcp_ack_num; // last acknow received
                    pcb.snd_wnd = p.tcp_wind_size; // peer's receive window
                    // One below the peer's first sequence number, so the first ACK seen by
                    // tcp_receive passes the TCP_SEQ_LT(snd_wl1, seqno) test and takes its window.
                    pcb.snd_wl1 = p.tcp_seq_num - 1L; // sequence number for last window update
                    pcb.ssthresh = pcb.mss * 10; // threshold to switch from slow-start to congestion avoidance
                    // A cwnd of 1 becomes two segments, and any other value becomes one segment.
                    pcb.cwnd = ((pcb.cwnd == 1) ? (pcb.mss * 2) : pcb.mss);
                    pcb.state = TS_ESTABLISHED;
                    if(LogCtl.WARN) Log.w(TAG, String.format("tcp_process: conn. ESTABLISHED (local:%x/%d, remote:%x/%d)",
                        pcb.local_ip, pcb.local_port, pcb.remote_ip, pcb.remote_port));
                    DroidProxyService.free_pbuf(pcb.unacked.remove(0)); // this should be the SYN which we can now discard
                    if(pcb.unacked.isEmpty()) {
                        pcb.rtime = -1;
                    } else {
                        pcb.rtime = 0;
                        pcb.nrtx = 0;
                    }

                    // This side is ACKed first. Only then does the peer get its initial sequence
                    // number and a SYN,ACK.
                    tcp_out.tcp_send_empty_ack(pcb); // this sends an ACK back to the app.

                    // the peer side starts with the sequence number right after the received SYN
                    pcb.peer_pcb.set_iss(p.tcp_seq_num + 1L);

                    // answer the peer side with a SYN,ACK
                    if(tcp_out.tcp_enqueue_flags(pcb.peer_pcb, TCP_SYN | TCP_ACK) != 0) {
                        // If the SYN,ACK cannot be queued the peer is abandoned. tcp_output is
                        // still called on it below.
                        tcp_utils.tcp_abandon(pcb.peer_pcb, false, 6);
                    }

                    tcp_out.tcp_output(pcb.peer_pcb);

                } else {
                    if((p.tcp_flags & TCP_ACK) != 0) {
                        // send a RST to terminate this connection immediately
                        tcp_out.tcp_rst(p.tcp_ack_num, p.tcp_seq_num + p.tcp_len,
                                p.ip_dst_addr, p.ip_src_addr, p.tcp_dst_port, p.tcp_src_port,
                                pcb.conn_direction);
                    }
                }
                break;
            case TS_SYN_RCVD: {
                if(LogCtl.VERB) Log.v(TAG, "in TS_SYN_RCVD");
                if((p.tcp_flags & TCP_ACK) != 0) {
                    // The ACK must fall after lastack and no later than snd_nxt to complete the
                    // handshake.
                    if(tcp_utils.TCP_SEQ_BETWEEN(p.tcp_ack_num, 1L + pcb.lastack, pcb.snd_nxt)) {
                        pcb.state = TS_ESTABLISHED;
                        if(LogCtl.WARN) Log.w(TAG, String.format("TCP connection (conn_dir=%d) established %d -> %d",
                            pcb.conn_direction, p.tcp_src_port, p.tcp_dst_port));
                        int old_cwnd = pcb.cwnd;
                        tcp_receive(pcb, p);
                        // Drop the one sequence number taken by the SYN from acked. cwnd is then
                        // set from its value before tcp_receive, which undoes any growth
                        // tcp_receive applied.
                        if(pcb.acked != 0) pcb.acked--;
                        pcb.cwnd = ((old_cwnd == 1) ? (pcb.mss * 2) : pcb.mss);

                        if((pcb.recv_flags & TF_GOT_FIN) != 0) {
                            tcp_utils.tcp_ack_now(pcb);
                            pcb.state = TS_CLOSE_WAIT;
                            if(LogCtl.WARN) Log.w(TAG, String.format("s_id=%d state changed to TS_CLOSE_WAIT", pcb.session_id));
                        }
                    } else {
                        // send a RST to terminate this connection immediately
                        // without sending ACK back to the app.
                        tcp_out.tcp_rst(p.tcp_ack_num, p.tcp_seq_num + p.tcp_len,
                                p.ip_dst_addr, p.ip_src_addr, p.tcp_dst_port, p.tcp_src_port,
                                pcb.conn_direction);
                    }

                } else if((p.tcp_flags & TCP_SYN) != 0) {
                    // A SYN one below rcv_nxt repeats the peer's original SYN.
                    if(p.tcp_seq_num == pcb.rcv_nxt - 1L) {
                        //Looks like our SYN-ACK got lost, re-send it
                        tcp_out.tcp_rexmit(pcb);
                    }
                }
            }
            break;
            case TS_ESTABLISHED:
                if(LogCtl.VERB) Log.v(TAG, "in TS_ESTABLISHED");
                tcp_receive(pcb, p);
                if((pcb.recv_flags & TF_GOT_FIN) != 0) {
                    tcp_utils.tcp_ack_now(pcb);
                    pcb.state = TS_CLOSE_WAIT;
                    if(LogCtl.WARN) Log.w(TAG, String.format("s_id=%d state changed to TS_CLOSE_WAIT", pcb.session_id));
                    // A FIN on this side closes the peer PCB, so the close is carried through the
                    // tunnel.
                    tcp_utils.tcp_close(pcb.peer_pcb);
                }

                break;
            case TS_FIN_WAIT_1:
                if(LogCtl.VERB) Log.v(TAG, "in TS_FIN_WAIT_1");
                tcp_receive(pcb, p);
                if((pcb.recv_flags & TF_GOT_FIN) != 0) {
                    // A FIN that also acknowledges our FIN skips CLOSING. Both this PCB and its
                    // peer go straight to TIME_WAIT.
                    if((p.tcp_flags & TCP_ACK) != 0 && p.tcp_ack_num == pcb.snd_nxt) {
                        if(LogCtl.WARN) Log.w(TAG, String.format("TCP connection closed: FIN_WAIT_1 s_id=%d", pcb.session_id));
                        tcp_utils.tcp_ack_now(pcb);
                        tcp_utils.move_pcb_to_tw(pcb); // do the TIME_WAIT state now
                        tcp_utils.tcp_close(pcb.peer_pcb);
                        tcp_utils.move_pcb_to_tw(pcb.peer_pcb);
                    } else {
                        tcp_utils.tcp_ack_now(pcb);
                        pcb.state = TS_CLOSING;
                        if(LogCtl.WARN) Log.w(TAG, String.format("s_id=%d state changed to TS_CLOSING", pcb.session_id));
                    }
                } else if((p.tcp_flags & TCP_ACK) != 0 && p.tcp_ack_num == pcb.snd_nxt) {
                    pcb.state = TS_FIN_WAIT_2;
                    if(LogCtl.WARN) Log.w(TAG, String.format("s_id=%d state changed to TS_FIN_WAIT_2", pcb.session_id));
                }
                break;
            case TS_FIN_WAIT_2:
                if(LogCtl.VERB) Log.v(TAG, "in TS_FIN_WAIT_2");
                tcp_receive(pcb, p);
                if((pcb.recv_flags & TF_GOT_FIN) != 0) {
                    if(LogCtl.WARN) Log.w(TAG, String.format("TCP connection closed: FIN_WAIT_2 s_id=%d", pcb.session_id));
                    tcp_utils.tcp_ack_now(pcb);

                    tcp_utils.move_pcb_to_tw(pcb); // do the TIME_WAIT state now
                    tcp_utils.tcp_close(pcb.peer_pcb);
                    tcp_utils.move_pcb_to_tw(pcb.peer_pcb);

                }
                break;
            case TS_CLOSE_WAIT:
                if(LogCtl.VERB) Log.v(TAG, "in TS_CLOSE_WAIT (fallthrough to TS_ESTABLISHED for processing)");
                tcp_receive(pcb, p);
                if((pcb.recv_flags & TF_GOT_FIN) != 0) {
                    tcp_utils.tcp_ack_now(pcb);
                    pcb.state = TS_CLOSE_WAIT;
                    if(LogCtl.WARN) Log.w(TAG, String.format("s_id=%d state changed to TS_CLOSE_WAIT", pcb.session_id));
                }

                break;
            case TS_CLOSING:
                if(LogCtl.WARN) Log.w(TAG, "in TS_CLOSING");
                tcp_receive(pcb, p);
                if((p.tcp_flags & TCP_ACK) != 0 && p.tcp_ack_num == pcb.snd_nxt) {
                    if(LogCtl.WARN) Log.w(TAG, String.format("TCP connection closed: CLOSING %d -> %d",
                            p.tcp_src_port, p.tcp_dst_port));
                    tcp_utils.move_pcb_to_tw(pcb); // do the TIME_WAIT state now
                    tcp_utils.tcp_close(pcb.peer_pcb);
                    tcp_utils.move_pcb_to_tw(pcb.peer_pcb);
                }
                break;
            case TS_LAST_ACK: {
                if(LogCtl.WARN) Log.w(TAG, "in TS_LAST_ACK");
                tcp_receive(pcb, p);
                if((p.tcp_flags & TCP_ACK) != 0 && p.tcp_ack_num == pcb.snd_nxt) {
                    if(LogCtl.WARN) Log.w(TAG, String.format("TCP connection closed: LAST_ACK %d -> %d",
                        p.tcp_src_port, p.tcp_dst_port));
                    // tcp_input sees this bit and removes the PCB instead of calling tcp_output.
                    pcb.recv_flags |= TF_CLOSED;
                }
            }
            break;
            case TS_TIME_WAIT:
                if(LogCtl.VERB) Log.v(TAG, "in TS_TIME_WAIT");
                Log.e(TAG, "drop packet, pcb=" + pcb.session_id);
                break;
            default:
                Log.e(TAG, "pcb in unknown state (" + pcb.state + ")???, pcb=" + pcb.session_id);
        }
        return 0;
    }

    static void tcp_receive(tcp_pcb pcb, PacketBuffer p) throws Exception {
        long right_wnd_edge;
        long seqno;
        long ackno;

        seqno = p.tcp_seq_num;
        ackno = p.tcp_ack_num;

        // Before ESTABLISHED nothing is taken from a segment here. The handshake states handle
        // their own ACKs.
        if(pcb.state < TS_ESTABLISHED) return;

        // Update window if ACK is set on segment
        if((p.tcp_flags & TCP_ACK) != 0) {
            // Taken before the window update below, so the duplicate ACK test can tell whether
            // this segment changed the send window's right edge.
            right_wnd_edge = pcb.snd_wnd + pcb.snd_wl2;

            // Update window if any of the below are true
            if(tcp_utils.TCP_SEQ_LT(pcb.snd_wl1, seqno) ||
                    (pcb.snd_wl1 == seqno && tcp_utils.TCP_SEQ_LT(pcb.snd_wl2, ackno)) ||
                    (pcb.snd_wl2 == ackno && p.tcp_wind_size > pcb.snd_wnd)) {

                pcb.snd_wnd = p.tcp_wind_size;
                pcb.snd_wl1 = seqno;
                pcb.snd_wl2 = ackno;

                if(pcb.snd_wnd == 0) {
                    // The persist counter starts over only when the window first drops to zero,
                    // not on each repeated zero.
                    if(pcb.zero_wind_backoff == 0) {
                        pcb.persist_cnt = 0;
                        pcb.zero_wind_backoff = 1;
                    }
                } else if(pcb.zero_wind_backoff > 0) pcb.zero_wind_backoff = 0;

                if(LogCtl.DEBUG) Log.d(TAG, "tcp_receive: window update: new snd_wnd=" + pcb.snd_wnd);

            } else {
                if(pcb.snd_wnd != p.tcp_wind_size) {
                    if(LogCtl.DEBUG) Log.d(TAG, String.format("tcp_receive: no window update lastack %d ackno %d wl1 %d" +
                        " seqno %d wl2 %d", pcb.lastack, ackno, pcb.snd_wl1, seqno, pcb.snd_wl2));
                }
            }

            // number of acknowledged bytes removed from the unacked/unsent queues
            int remove_count = 0;

            // Process duplicate ACKs
            if(tcp_utils.TCP_SEQ_LEQ(ackno, pcb.lastack)) {
                boolean is_dupacks = false;
                pcb.acked = 0;

                // A duplicate ACK here has no payload, leaves the window edge unchanged, arrives
                // while rtime is not -1, and repeats lastack exactly. Anything else resets
                // dupacks.
                if(p.tcp_len == 0 && pcb.snd_wl2 + pcb.snd_wnd == right_wnd_edge &&
                   pcb.rtime >= 0 && pcb.lastack == ackno) {

                    is_dupacks = true;
                    pcb.dupacks++;
                    if(pcb.dupacks > 3) {
                        pcb.cwnd += pcb.mss;
                    } else if(pcb.dupacks == 3) {
                        // third duplicate ACK: fast retransmit
                        tcp_out.tcp_rexmit_fast(pcb);
                    }
                }

                if(!is_dupacks) pcb.dupacks = 0;
            }
            // process a correct ACK
            else if(tcp_utils.TCP_SEQ_BETWEEN(ackno, 1L + pcb.lastack, pcb.snd_nxt)) {
                if((pcb.flags & TF_INFR) != 0) {
                    // leaving fast recovery: clear the flag and reset cwnd to ssthresh.
                    pcb.flags &= ~TF_INFR;
                    pcb.cwnd = pcb.ssthresh;
                }
                pcb.nrtx = 0;

                // RTO is recomputed from the running RTT average on every new ACK and never left
                // at 0.
                pcb.rto = (short)pcb.rtt_tracker.getAverage();
                if(pcb.rto == 0) pcb.rto = 1;

                // The acked count is kept to 16 bits. For example, lastack 500 and ackno 1000 give
                // 500, but a gap of 70000 would wrap to 4464.
                pcb.acked = (int)((ackno - pcb.lastack) & 0xFFFFL);
                pcb.dupacks = 0;
                pcb.lastack = ackno;
                if(pcb.state >= TS_ESTABLISHED) {
                    if(pcb.cwnd < pcb.ssthresh) {
                        //Inc cwnd in slow-start manner
                        if(((pcb.cwnd + pcb.mss) & 0xFFFF) > pcb.cwnd) pcb.cwnd += pcb.mss;
                        if(LogCtl.DEBUG) Log.d(TAG, "tcp_receive: slow start cwnd " + pcb.cwnd);
                    } else {
                        //Inc cwnd in congestion avoidance manner
                        int new_cwnd = (pcb.cwnd + pcb.mss * pcb.mss / pcb.cwnd);
                        if(new_cwnd > pcb.cwnd) pcb.cwnd = new_cwnd;
                        if(LogCtl.DEBUG) Log.d(TAG, "tcp_receive: congestion avoidance cwnd " + pcb.cwnd);
                    }
                }

                //Remove acknowledged segments from the 'Unacked' queue
                if(pcb.unacked.size() > 0) {
                    PacketBuffer front = pcb.unacked.get(0);
                    // Only segments whose end is at or before ackno are freed, so a partly
                    // acknowledged segment stays at the head.
                    while(tcp_utils.TCP_SEQ_LEQ(front.tcp_seq_num + front.tcp_len, ackno)) {
                        if(LogCtl.DEBUG) Log.d(TAG, String.format("tcp_receive: removing %d:%d from pcb->unacked", front.tcp_seq_num, front.tcp_seq_num + front.tcp_len));
                        pcb.unacked.remove(front);
                        remove_count += front.tcp_len;
                        if(pcb.acked != 0) {
                            // A FIN takes one sequence number but no data byte, so acked drops by
                            // one for it.
                            if((front.tcp_flags & TCP_FIN) != 0) pcb.acked--;
                        }

                        // buffers on the unacked list must be marked as taken
                        if(front.buf_state == PBUF_TAKEN) {
                            DroidProxyService.free_pbuf(front);
                        } else
                            throw new Exception(String.format("buf_id=%d not marked as taken on unacked list!!", front.buf_id));

                        if(pcb.unacked.isEmpty()) { // for while loop flow control
                            break;
                        }
                        front = pcb.unacked.get(0);
                    }
                }
                if(pcb.unacked.isEmpty()) pcb.rtime = -1;
                else pcb.rtime = 0;

            } else {
                // update acked count within this ack window
                pcb.acked = 0;
            }

            // drop acknowledged segments from the unsent queue
            if(!pcb.unsent.isEmpty()) {
                PacketBuffer front = pcb.unsent.get(0);
                // Unsent segments are dropped only while ackno lies between the segment's end and
                // snd_nxt.
                while(tcp_utils.TCP_SEQ_BETWEEN(ackno, front.tcp_seq_num + front.tcp_len, pcb.snd_nxt)) {
                    if(LogCtl.DEBUG) Log.d(TAG, String.format("tcp_receive: removing %d:%d from pcb->unsent", front.tcp_seq_num, front.tcp_seq_num + front.tcp_len));

                    pcb.unsent.remove(0);
                    remove_count += front.tcp_len;
                    if(pcb.acked != 0) {
                        if((front.tcp_flags & TCP_FIN) != 0) {
                            pcb.acked--;
                        }
                    }

                    // buffers on the unsent list must be marked as taken
                    if(front.buf_state == PBUF_TAKEN) {
                        DroidProxyService.free_pbuf(front);
                    } else
                        throw new Exception(String.format("buf_id=%d not marked as taken on unsent list!!", front.buf_id));

                    if(pcb.unsent.isEmpty()) {
                        break;
                    }
                    front = pcb.unsent.get(0);
                }
            }

            // Payload bytes freed from both queues come out of the flight size and are credited to
            // the peer PCB.
            pcb.snd_flightsize -= remove_count;

            if(remove_count > 0) {
                tcp_utils.tcp_recved(pcb.peer_pcb, remove_count);
            }

            if(LogCtl.DEBUG) Log.d(TAG, String.format("RTT receive: s_id=%d rttest=%d rtseq=%d ackno=%d",
                pcb.session_id, pcb.rttest, pcb.rtseq, ackno));
            // RTT estimation calculation.
            if(pcb.rttest != 0L && tcp_utils.TCP_SEQ_LT(pcb.rtseq, ackno)) {
                int m = (int)(tcp_utils.tcp_fine_ticks - pcb.rttest);
                if(LogCtl.DEBUG) Log.d(TAG, String.format("RTT calc: experienced rtt %d ticks (%d msec).", m, m * TCP_TMR_TICK));

                pcb.rtt_tracker.add(m);
                pcb.rto = (short)pcb.rtt_tracker.getAverage();
                if(pcb.rto == 0) pcb.rto = 1;

                if(LogCtl.DEBUG) Log.d(TAG, String.format("RTT calc: RTO set to %d (%d msec)", pcb.rto, pcb.rto * TCP_TMR_TICK));

                //now a new RTT measurement may start
                pcb.rttest = 0L;
            }
        }

        // Payload is taken only in states below CLOSE_WAIT. After the peer's FIN, later data is
        // not accepted.
        if(p.tcp_len > 0 && pcb.state < TS_CLOSE_WAIT) {

            // trim data that was already received from the left edge
            if(tcp_utils.TCP_SEQ_BETWEEN(pcb.rcv_nxt, seqno + 1L, seqno + p.tcp_len - 1L)) {
                // For example, rcv_nxt 1100 with a segment at seqno 1000 and 300 bytes trims 100
                // bytes. That leaves 200 bytes starting at 1100.
                int trim_size = (int)(pcb.rcv_nxt - seqno);  // just cast it to int since TCP segment will normally be shorter than 1460 bytes

                if(LogCtl.WARN) Log.w(TAG, String.format("tcp_receive: trimming first edge by %d bytes (expect rcv_nxt:%d, got:%d->%d)",
                        trim_size, pcb.rcv_nxt, seqno, seqno + p.tcp_len - 1L));
                p.buf_offset = trim_size;
                p.tcp_len -= trim_size;  // the TCP payload size being trimmed from left edge
                p.ip_tot_len -= trim_size;
                seqno = pcb.rcv_nxt;
                p.tcp_seq_num = pcb.rcv_nxt;

                // this makes the trimmed TCP segment not reclaimable.
                p.locally_created = true;
            }

            /* is seqno lower than rcv_nxt? */
            if(tcp_utils.TCP_SEQ_LT(seqno, pcb.rcv_nxt)) {
                // drop this segment as duplicate
                if(LogCtl.WARN) Log.w(TAG, String.format("tcp_receive: duplicate seqno %d (conn_dir=%d)... discard.",
                        seqno, pcb.conn_direction));

                // before dropping, immediately send an ACK back to the sender.
                tcp_utils.tcp_ack_now(pcb);
            }

            /* is seqno within the receive window? */
            else if(!tcp_utils.TCP_SEQ_BETWEEN(seqno, pcb.rcv_nxt, pcb.rcv_nxt + pcb.rcv_wnd - 1L)) {
                // drop this segment as out of window
                if(LogCtl.WARN) Log.w(TAG, String.format("out of window seq: rcv_nxt=%d rcv_wnd=%d seqno=%d ackno=%d",
                        pcb.rcv_nxt, pcb.rcv_wnd, seqno, ackno));

                tcp_out.tcp_send_empty_ack(pcb);
            }
            // in-order segment
            else if(pcb.rcv_nxt == seqno) {
                // Overrunning the window is only logged. rcv_wnd is floored at 0 further down.
                if(p.tcp_len > pcb.rcv_wnd) {
                    if(LogCtl.WARN) Log.w(TAG, String.format("tcp_receive: overran receive window: seqno=%d" +
                                " len=%d right edge=%d", seqno, p.tcp_len, pcb.rcv_nxt + pcb.rcv_wnd));
                }

                if(!pcb.ooseq.isEmpty()) {
                    // when the oos list contains data but the next seg is in-order, check
                    // if this in-order seg overlaps the ones in the ooseq list.
                    if((p.tcp_flags & TCP_FIN) == 0) { // provided we don't receive fin.
                        PacketBuffer front = null;
                        long rightedge_to_match = seqno + p.tcp_len;
                        Iterator<PacketBuffer> ooseq_it = pcb.ooseq.iterator();
                        while(ooseq_it.hasNext()) {
                            front = ooseq_it.next();
                            // ooseq is ordered by sequence number, so removal stops at the first
                            // entry reaching past this segment's end.
                            if(tcp_utils.TCP_SEQ_GEQ(rightedge_to_match, front.tcp_seq_num + front.tcp_len)) {
                                if(LogCtl.DEBUG) Log.d(TAG, String.format("tcp_receive: oos %d:%d covered, removing...",
                                    front.tcp_seq_num, front.tcp_len));
                                ooseq_it.remove();
                                DroidProxyService.free_pbuf(front);
                                front = null;
                            }
                            else break;
                        }

                        if(front != null && tcp_utils.TCP_SEQ_GT(seqno + p.tcp_len, front.tcp_seq_num)) {
                            // For example, a segment at 1000 with 500 bytes and the next ooseq
                            // entry at 1400 gives size 100. It is cut to 400 bytes so it ends
                            // exactly where that entry begins.
                            int size = (int)((seqno + p.tcp_len) - front.tcp_seq_num);
                            if(LogCtl.WARN) Log.w(TAG, String.format("tcp_receive: need to trim right side by %d: (%d+%d > %d)",
                                    size, seqno, p.tcp_len, front.tcp_seq_num));
                            p.tcp_len -= size;
                            p.ip_tot_len -= size;

                            // above code is to locally trim TCP payload from right edge. this
                            // makes the trimmed TCP segment not reclaimable.
                            p.locally_created = true;

                            // After the right trim the segment must end exactly at the next queued
                            // entry's start.
                            if(p.tcp_len + seqno != front.tcp_seq_num)
                                throw new Exception("TCP_IN tcp_receive: segment not trimmed correctly to ooseq queue");
                        }
                    } else { // in-order FIN: drop the whole out-of-sequence queue
                        if(LogCtl.WARN)
                            Log.w(TAG, "tcp_receive: received in-order FIN, binning oos queue\n");
                        Iterator<PacketBuffer> ooseq_it = pcb.ooseq.iterator();
                        while(ooseq_it.hasNext()) {
                            PacketBuffer front = ooseq_it.next();
                            ooseq_it.remove();
                            DroidProxyService.free_pbuf(front);
                        }
                    }
                }

                /* set right seq_no to start with */
                pcb.rcv_nxt = seqno + p.tcp_len;

                /* Update the receiver's (our) window */
                if(pcb.rcv_wnd < p.tcp_len) {
                    if(LogCtl.WARN) Log.w(TAG, "tcp_receive: tcp_len > rcv_wnd. Set rcv_wnd to 0");
                    pcb.rcv_wnd = 0;
                } else {
                    pcb.rcv_wnd -= p.tcp_len; /* cut down rcvd len */
                }
                tcp_utils.tcp_update_rcv_ann_wnd(pcb);

                // Check FIN flag here. At this point, seg is in order.
                if((p.tcp_flags & TCP_FIN) != 0) {
                    if(LogCtl.DEBUG) Log.d(TAG, "tcp_receive: received FIN");
                    pcb.recv_flags |= TF_GOT_FIN;
                }

                // forward the payload (not counting a SYN/FIN flag) to the peer PCB
                if(p.tcp_len - (((p.tcp_flags & TCP_SYN_FIN) != 0) ? 1 : 0) > 0) {
                    if(LogCtl.DEBUG) Log.d(TAG, String.format("tcp_receive: forwarding a seg, tcp_len=%d", p.tcp_len));
                    tcp_out.tcp_write(pcb.peer_pcb, p);
                }

                // check oos queue to see if we have the following segments.
                if(!pcb.ooseq.isEmpty()) {
                    Iterator<PacketBuffer> ooseq_it = pcb.ooseq.iterator();
                    while(ooseq_it.hasNext()) {
                        PacketBuffer front = ooseq_it.next();
                        // ooseq is drained in ascending order. It stops at the first gap, and any
                        // entry starting before rcv_nxt is treated as an inconsistency and raises.
                        // Sequence numbers are compared modulo 2^32, so a wrap is no overshoot.
                        if((int) (front.tcp_seq_num - pcb.rcv_nxt) == 0) {
                            /* inserted in-order from the queue and update rcv_nxt accordingly */
                            ooseq_it.remove();
                            pcb.rcv_nxt += front.tcp_len;
                            if(pcb.rcv_wnd < front.tcp_len) {
                                throw new Exception("tcp_receive: ooseq tcp_len > rcv_wnd");
                            }
                            pcb.rcv_wnd -= front.tcp_len;
                            tcp_utils.tcp_update_rcv_ann_wnd(pcb);
                            if(LogCtl.DEBUG) Log.d(TAG, String.format("forwarding oos seg: %d tcp_len=%d", front.tcp_seq_num, front.tcp_len));
                            tcp_out.tcp_write(pcb.peer_pcb, front);
                            if((front.tcp_flags & TCP_FIN) != 0) {
                                if(LogCtl.WARN) Log.w(TAG, "tcp_receive: dequeued FIN from oos");
                                pcb.recv_flags |= TF_GOT_FIN;
                                if(pcb.state == TS_ESTABLISHED) {
                                    pcb.state = TS_CLOSE_WAIT;
                                    if(LogCtl.WARN) Log.w(TAG, String.format("moved s_id=%d to TS_CLOSE_WAIT", pcb.session_id));
                                }
                            }
                        } else if(tcp_utils.TCP_SEQ_LT(pcb.rcv_nxt, front.tcp_seq_num)) {
                            //rcv_nxt behind before next segment
                            break;
                        } else {
                            throw new Exception(String.format("tcp_receive: oos rcv_nxt (%d) overshoots next buf (%d:%d)??",
                                    pcb.rcv_nxt, front.tcp_seq_num, front.tcp_len));
                        }
                    }
                }

                // Forwarded data is pushed out on the peer first, then this side's ACK is handled.
                tcp_out.tcp_output(pcb.peer_pcb);

                tcp_utils.tcp_ack(pcb);

            } else {
                // out of sequence tcp packet: ACK it and keep it on the ooseq list

                if(LogCtl.DEBUG) Log.d(TAG, String.format("OOS seq: rcv_nxt=%d seqno=%d ackno=%d tcp_len=%d",
                        pcb.rcv_nxt, seqno, ackno, p.tcp_len));

                tcp_out.tcp_send_empty_ack(pcb);

                // The first entry is added directly and marked taken. Later ones go through
                // insert_pbuf_to_list to keep the order.
                if(pcb.ooseq.isEmpty()) {
                    //in empty case it is always inserted to the head
                    pcb.ooseq.add(p);
                    p.buf_state = PBUF_TAKEN;
                } else {
                    tcp_utils.insert_pbuf_to_list(pcb.ooseq, p, true);
                }
            }
        } else {
            // no data to take: ACK a segment outside the receive window
            if(!tcp_utils.TCP_SEQ_BETWEEN(seqno, pcb.rcv_nxt, pcb.rcv_nxt + pcb.rcv_wnd - 1L)) {
                tcp_utils.tcp_ack_now(pcb);
            }
        }
    }

    // this is basically tcp_process() for a PCB in the TIME_WAIT state
    static int tcp_timewait_input(tcp_pcb pcb, PacketBuffer p) throws Exception {
        /* RST flag on segment? */
        if((p.tcp_flags & TCP_RST) != 0) {
            // A RST in TIME_WAIT is ignored and the PCB stays until its timer ends.
            return 0;
        }

        // SYN is not expected here; answer an in-window SYN with a RST.
        if((p.tcp_flags & TCP_SYN) != 0) {
            // Only an in-window SYN is answered with a RST. Others fall through, and any payload
            // they carry still triggers an ACK.
            if(tcp_utils.TCP_SEQ_BETWEEN(p.tcp_seq_num, pcb.rcv_nxt, pcb.rcv_nxt + pcb.rcv_wnd)) {
                tcp_out.tcp_rst(p.tcp_ack_num, p.tcp_seq_num + p.tcp_len,
                        p.ip_dst_addr, p.ip_src_addr, p.tcp_dst_port, p.tcp_src_port,
                        pcb.conn_direction);
                return 0;
            }
        } else if((p.tcp_flags & TCP_FIN) != 0) {
            // a retransmitted FIN restarts the TIME_WAIT timer
            pcb.last_act_tmr = tcp_utils.tcp_coarse_ticks;
        }

        // A segment with payload is answered with an immediate ACK.
        if(p.tcp_len > 0) {
            pcb.flags |= TF_ACK_NOW;
            return tcp_out.tcp_output(pcb);
        }
        return 0;
    }

}
