package com.mirera.android.vhdvideo;

import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class tcp_out {
	private static final String TAG = "TCP_OUT";

	static int tcp_write(tcp_pcb pcb, PacketBuffer pbuf) throws Exception {
		if (LogCtl.DEBUG) 
			Log.d(TAG, String.format("in tcp_write: s_id=%d, buf_id=%d datalen=%d, conn_dir=%d",
					pcb.session_id, pbuf.buf_id, pbuf.tcp_len, pcb.conn_direction));
		
		// A TIME_WAIT pcb rejects the write with ERR_CLSD; the pbuf is not queued and stays with the
		// caller.
		if (pcb.state == tcp_pcb.TS_TIME_WAIT) {
			if (LogCtl.WARN)
				Log.w(TAG, "tcp_write: pcb in TIME_WAIT state");
			return tcp_pcb.ERR_CLSD;
		}
		
		// A SYN or FIN takes one sequence number but no payload byte, so it is left out of the
		// data length; e.g. tcp_len 101 with FIN gives len 100.
		int len = pbuf.tcp_len - ((pbuf.tcp_flags & tcp_in.TCP_SYN_FIN) != 0 ? 1 : 0);
		// trc_flags keeps the flags from before PSH is added, and tcp_create_segment overwrites
		// tcp_flags with them, so a locally created pbuf goes out without the PSH set below.
		int trc_flags = pbuf.tcp_flags;
		if (len > 0) {
			// add PUSH flag mandatorily
			pbuf.tcp_flags |= tcp_in.TCP_PSH;
		}
		
		long seqno = pcb.snd_lbb;
		if (pbuf.locally_created) {
			// Locally created PBUF (for control messages, or for ATP messages)
			tcp_create_segment(pcb, pbuf, len, trc_flags, seqno, 0);
		}
		
		// add PBUF to pcb->unsent (to DATA_UNSENT)
		// Here, we don't call proxy write to send out data, it's done by tcp_output on demand
		// So, move the ownership of pbuf to PCB
		pcb.unsent.add(pbuf);
		pbuf.buf_state = tcp_in.PBUF_TAKEN;	// in queue
		
		if (LogCtl.DEBUG) 
			Log.d(TAG, String.format("tcp_write: buf_id=%d taken and added to unsent list (lsz=%d)", pbuf.buf_id, pcb.unsent.size()));
		
		// snd_lbb moves past the data after queueing; the next write starts where this one ends.
		pcb.snd_lbb += len;
		
		return 0;
	}

	static int tcp_output(tcp_pcb pcb) throws Exception {
		
		if (LogCtl.DEBUG) 
			Log.d(TAG, String.format("tcp_output 1: (conn_dir=%d) s_id=%d unsent=%d unacked=%d ooseq=%d",
					pcb.conn_direction, pcb.session_id, pcb.unsent.size(), pcb.unacked.size(), pcb.ooseq.size()));

		long wnd = (pcb.snd_wnd < pcb.cwnd) ? pcb.snd_wnd : pcb.cwnd;
		if ((pcb.flags & tcp_pcb.TF_ACK_NOW) != 0)  {
			if (pcb.unsent.isEmpty()) {
				return tcp_send_empty_ack(pcb);
			}
			
			// we have unsent pbufs
			PacketBuffer unsent = pcb.unsent.get(0);
			// If the first unsent segment would end past lastack + wnd, only a bare ACK is sent
			// and the data stays queued; e.g. seq 1000, lastack 900, len 200 needs 300, so wnd 250
			// gives an empty ACK.
			if ((unsent.tcp_seq_num - pcb.lastack) + unsent.tcp_len > wnd) {
				return tcp_send_empty_ack(pcb);	/* need to send an empty ACK, forget the rest! */
			}
		}
		
		while (!pcb.unsent.isEmpty()) {
			PacketBuffer pbuf = pcb.unsent.remove(0);
			if (pcb.state == tcp_pcb.TS_SYN_SENT && pbuf.tcp_len > 0) {
				
				if (LogCtl.DEBUG) 
					Log.d(TAG, "still in SYN_SENT, have to wait before sending data");
				
				// The segment is put back at the head so queue order is kept; in SYN_SENT only
				// segments with tcp_len 0, such as the SYN itself, may leave.
				pcb.unsent.add(0, pbuf);
				break;
			}
			
			// check if the snd_flightsize allows me to send the next segment
			// if not, just return.
			if ((pcb.snd_flightsize + pbuf.tcp_len) > wnd) {
				if (LogCtl.DEBUG) 
					Log.d(TAG, String.format("no enough window to send a seg (seqno:%d, flighsize:%d, wind:%d", 
							pbuf.tcp_seq_num, pcb.snd_flightsize, wnd));
				
				// A segment that would push bytes in flight past the window goes back to the head
				// and waits for ACKs to shrink snd_flightsize.
				pcb.unsent.add(0, pbuf);
				break;
			}
			
			if (pcb.state != tcp_pcb.TS_SYN_SENT) {
				/* set the correct TCP flags */
				pbuf.tcp_flags |= tcp_in.TCP_ACK;
				// The ACK rides on this segment, so pending delayed or immediate ACK requests are
				// satisfied.
				pcb.flags &= ~(tcp_pcb.TF_ACK_DELAY | tcp_pcb.TF_ACK_NOW);
			}

			int seglen = pbuf.ip_tot_len - pbuf.ip_hlen - pbuf.tcp_data_offset +
						((pbuf.tcp_flags & tcp_in.TCP_SYN_FIN) != 0 ? 1 : 0);	// +1 for SYN/FIN bit
			
			tcp_output_segment(pbuf, pcb);
			long snd_nxt = pbuf.tcp_seq_num + seglen;
			// snd_nxt only moves forward under wrap-aware comparison, so resending an older
			// segment never pulls it back; only segments with seglen > 0 are kept in unacked, so a
			// bare ACK is never retransmitted.
			if (tcp_utils.TCP_SEQ_LT(pcb.snd_nxt, snd_nxt))
				pcb.snd_nxt = snd_nxt;
				
			/* put the packet in list of unacked packets (to wait for ACKs) */
			if (seglen > 0) {
				// add PBUF to pcb->unacked
				tcp_utils.insert_pbuf_to_list(pcb.unacked, pbuf, true);
			}
		}	// while there is an unsent pbuf
		
		// Any earlier TF_NAGLEMEMERR from tcp_enqueue_flags is cleared once the queue has been
		// walked.
		pcb.flags &= ~tcp_pcb.TF_NAGLEMEMERR;
		
		if (LogCtl.DEBUG) 
			Log.d(TAG, String.format("tcp_output 2: (conn_dir=%d) s_id=%d unsent=%d unacked=%d ooseq=%d",
					pcb.conn_direction, pcb.session_id, pcb.unsent.size(), pcb.unacked.size(), pcb.ooseq.size()));
		
		return 0;
	}

	private static int atp_output(tcp_pcb pcb) throws Exception {	
		if (LogCtl.DEBUG) 
			Log.d(TAG, String.format("atp_output 1: (conn_dir=%d) s_id=%d unsent=%d unacked=%d ooseq=%d",
					pcb.conn_direction, pcb.session_id, pcb.unsent.size(), pcb.unacked.size(), pcb.ooseq.size()));

		while (!pcb.unsent.isEmpty()) {
			PacketBuffer pbuf = pcb.unsent.remove(0);
			if (pcb.state == atp_defs.ATP_STATUS_REQUEST_SENT && pbuf.tcp_len > 0) {
				
				if (LogCtl.DEBUG) 
					Log.d(TAG, "still in REQUEST_SENT, have to wait before sending data");
				
				pcb.unsent.add(0, pbuf);
				break;
			}

			atp_output_segment(pbuf, pcb);

			// Only DATA messages wait for acknowledgement; locally created init messages are
			// sent once.
			if (pbuf.atp_mtype == atp_defs.ATP_MTYPE_DATA) {
				// add PBUF to pcb->unacked
				tcp_utils.insert_pbuf_to_list(pcb.unacked, pbuf, false);
			}
		}	// while there is an unsent pbuf
		
		if (LogCtl.DEBUG) 
			Log.d(TAG, String.format("atp_output 2: (conn_dir=%d) s_id=%d unsent=%d unacked=%d ooseq=%d",
					pcb.conn_direction, pcb.session_id, pcb.unsent.size(), pcb.unacked.size(), pcb.ooseq.size()));
		
		return 0;
	}

	/* 
	 * Finally, send the segment to its destination (call the IP proxy module)
	 * The PBUF is not freed here.
	 */
	static final void tcp_output_segment(PacketBuffer pbuf, tcp_pcb pcb) throws Exception {
		// Ack number and window are rewritten on every send, so a retransmission carries the
		// current receive state.
		pbuf.tcp_ack_num = pcb.rcv_nxt;
		
		pbuf.tcp_wind_size = pcb.rcv_ann_wnd;
		pcb.rcv_ann_right_edge = pcb.rcv_nxt + pcb.rcv_ann_wnd;
		
		pcb.rtime = (pcb.rtime == -1) ? 0 : pcb.rtime;
		 /* Set the RTT timer if it's not set already */
		if (pcb.rttest == 0) {
			// Only one RTT sample runs at a time; rtseq marks the segment whose ACK ends it, and a
			// zero rttest means no sample is pending.
			pcb.rttest = tcp_utils.tcp_fine_ticks;
			pcb.rtseq = pbuf.tcp_seq_num;
			
			if (LogCtl.DEBUG) 
				Log.d(TAG, String.format("RTT send: s_id=%d rttest=%d rtseq=%d ", 
						pcb.session_id, pcb.rttest, pcb.rtseq));
		}

		/* fill in headers and IP checksum for segments that are locally created */
		if (pbuf.locally_created) {
			pbuf.fill_headers();		/* fill in TCP / IP headers */
			pbuf.calc_and_fill_ip_csum();
		}
		else {	// forwarded segment
			// A forwarded segment keeps its headers; only the ack number is patched, and only when
			// it changed.
			long old_ack_num = pbuf.get_tcp_ack_num();
			if (pbuf.tcp_ack_num != old_ack_num) {
				if (LogCtl.DEBUG) 
					Log.d(TAG, String.format("update ackno: old=%d, new=%d (seqno=%d tlen=%d)", 
							old_ack_num, pbuf.tcp_ack_num, pbuf.tcp_seq_num, pbuf.ip_tot_len));
				pbuf.set_tcp_ack_num(pbuf.tcp_ack_num);	
			}
		}
		
		tcp_utils.ip_output(pcb.conn_direction, pbuf);
		// Bytes in flight count payload only, so SYN/FIN slots never use up the window.
		pcb.snd_flightsize += pbuf.tcp_len;
        pcb.data_sent += pbuf.tcp_len;
	}

	/*
	 * Finally, send the segment to its destination (call the IP proxy module)
	 * The PBUF is not freed here.
	 */
	static final void atp_output_segment(PacketBuffer pbuf, tcp_pcb pcb) throws Exception {
		if (LogCtl.DEBUG) 
			Log.d(TAG, String.format("in atp_output_segment: s_id=%d buf_offset=%d atp_mtype=%d atp_tot_len=%d", 
						pcb.session_id, pbuf.buf_offset, pbuf.atp_mtype, pbuf.atp_tot_len));
		
		/* only locally-created INIT messages and forwarded DATA messages are expected */
		if (pbuf.locally_created) {
			// An unexpected type is only logged; the message is still sent.
			if (pbuf.atp_mtype != atp_defs.ATP_MTYPE_INIT)
				Log.e(TAG, "atp_output_segment: unsupported locally-created ATP mtype (" + pbuf.atp_mtype + ")???");
		}
		else {	// forwarded segment
			if (pbuf.atp_mtype != atp_defs.ATP_MTYPE_DATA)
				Log.e(TAG, "atp_output_segment: unsupported forwarded ATP mtype (" + pbuf.atp_mtype + ")???");
		}

        tcp_utils.ip_output(pcb.conn_direction, pbuf);
        // ATP sends never touch snd_flightsize, so no window limits them.
        pcb.data_sent += pbuf.tcp_len;
	}

	
	// c_flags: TCP_SYN, TCP_FIN or both
	static final int tcp_enqueue_flags(tcp_pcb pcb, int c_flags) throws Exception
    {
		if (LogCtl.DEBUG) 
			Log.d(TAG, String.format("in tcp_enqueue_flags, cp_flags=0x%x", c_flags));
		
        // Throws for any flag set lacking both SYN and FIN.
        if ((c_flags & (tcp_in.TCP_SYN_FIN)) == 0)  /* Only SYN and FIN expected */
    		throw new Exception("tcp_enqueue_flags: need either TCP_SYN or TCP_FIN in tcp_flags");

        // a SYN segment carries the SYN option
        int optflags = ((c_flags & tcp_in.TCP_SYN) != 0) ? tcp_pcb.TF_SEG_OPTS_MSS : 0;

		// fill in the headers, so probably PBUF will be allocated and created here.
		PacketBuffer pbuf = tcp_create_segment(pcb, null, 0, c_flags, pcb.snd_lbb, optflags);
		// TF_NAGLEMEMERR records the failed allocation; the next full tcp_output pass clears it.
		if (pbuf == null) {	// not able to create pbuf
			pcb.flags |= tcp_pcb.TF_NAGLEMEMERR;
			return tcp_pcb.ERR_MEM;
		}

		if (LogCtl.DEBUG) 
			Log.d(TAG, String.format("tcp_enqueue_flags: queueing %d:%d (0x%x)", pbuf.tcp_seq_num,
					pbuf.tcp_seq_num + pbuf.tcp_len, c_flags ));


		pbuf.buf_state = tcp_in.PBUF_TAKEN;	// in queue
		pcb.unsent.add(pbuf);
		
		if (LogCtl.DEBUG) 
			Log.d(TAG, String.format("tcp_enqueue_flags: buf_id=%d taken and added to unsent list (lsz=%d)", pbuf.buf_id, pcb.unsent.size()));
		
		// SYN and FIN each use one sequence number; with both set the counter still moves by only
		// one.
		if ((c_flags & tcp_in.TCP_SYN) != 0 || (c_flags & tcp_in.TCP_FIN) != 0)
			pcb.snd_lbb += 1;
		if ((c_flags & tcp_in.TCP_FIN) != 0)
			pcb.flags |= tcp_pcb.TF_FIN;

		return 0;
    }

	static final PacketBuffer tcp_create_segment(tcp_pcb pcb, PacketBuffer pbuf, int seg_len, int cp_flags, long seq_no, int cof)
	throws Exception {
		if (pbuf == null) {
			pbuf = DroidProxyService.allocate_pbuf();
			if (pbuf == null) {
				Log.e(TAG, "tcp_create_segment: could not allocate memory for pbuf");
				return null;
			}
			pbuf.clear_headers();
		}
		
		// option bits: the MSS option (4 bytes) and the timestamp option (12 bytes)
		int opt_len = ((cof & tcp_pcb.TF_SEG_OPTS_MSS) != 0 ? tcp_pcb.TF_SEG_OPTS_MSS_LEN : 0)
				+ ((cof & tcp_pcb.TF_SEG_OPTS_TS) != 0 ? tcp_pcb.TF_SEG_OPTS_TS_LEN : 0);
		pbuf.tcp_options = cof;			// will be used to determine what options to set
		
		// fill in IP and TCP headers
		pbuf.ip_hlen = ip_info.IP_HDR_LEN;
		pbuf.ip_src_addr = pcb.local_ip;
		pbuf.ip_dst_addr = pcb.remote_ip;
		
		pbuf.tcp_src_port = pcb.local_port;
		pbuf.tcp_dst_port = pcb.remote_port;
		pbuf.tcp_seq_num = seq_no;
		pbuf.tcp_data_offset = tcp_info.TCP_HDR_LEN + opt_len;
		pbuf.tcp_flags = cp_flags;
		pbuf.tcp_urgent_ptr = 0;

		pbuf.ip_tot_len = pbuf.ip_hlen + pbuf.tcp_data_offset + seg_len;
		pbuf.tcp_len = seg_len;

		if (LogCtl.DEBUG) 
			Log.d(TAG, String.format("tcp_create_segment: seqno=%d tcplen=%d flags=%d iptotlen=%d",
					pbuf.tcp_seq_num, pbuf.tcp_len, pbuf.tcp_flags, pbuf.ip_tot_len));
		
		return pbuf;
	}

	static final void tcp_rst(long seqno, long ackno, int src_ip, int dst_ip, int src_port, int dst_port, int direction) throws Exception {
		PacketBuffer pbuf = DroidProxyService.allocate_pbuf();
		if (pbuf == null) {
			Log.e(TAG, "tcp_rst: could not allocate memory for pbuf");
			return;
		}
		
		// fill in IP and TCP headers
		pbuf.tcp_src_port = src_port;
		pbuf.tcp_dst_port = dst_port;
		pbuf.tcp_seq_num = seqno;
		pbuf.tcp_ack_num = ackno;
		pbuf.tcp_data_offset = tcp_info.TCP_HDR_LEN;
		pbuf.tcp_flags = tcp_in.TCP_RST | tcp_in.TCP_ACK;
		pbuf.tcp_wind_size = tcp_pcb.TCP_WND;
		pbuf.tcp_urgent_ptr = 0;
		pbuf.tcp_csum = 0;
		
		pbuf.ip_src_addr = src_ip;
		pbuf.ip_dst_addr = dst_ip;
		pbuf.ip_hlen = ip_info.IP_HDR_LEN;
		pbuf.ip_tot_len = pbuf.ip_hlen + pbuf.tcp_data_offset;
		
		pbuf.fill_headers();
		pbuf.calc_and_fill_ip_csum();
		
		if (LogCtl.DEBUG) 
			Log.d(TAG, String.format("tcp_rst: seqno=%d ackno=%d", seqno, ackno));		
		tcp_utils.ip_output(direction, pbuf);
		// The RST belongs to no pcb and is freed right after ip_output returns.
		DroidProxyService.free_pbuf(pbuf);
	}

	static final int tcp_send_empty_ack(tcp_pcb pcb) throws Exception {

		PacketBuffer pbuf = DroidProxyService.allocate_pbuf();
		if (pbuf == null) {
			Log.e(TAG, "tcp_send_empty_ack: (ACK) could not allocate pbuf");
			return tcp_pcb.ERR_MEM;
		}
		
		// fill in IP and TCP headers
		pbuf.tcp_src_port = pcb.local_port;
		pbuf.tcp_dst_port = pcb.remote_port;
		// The empty ACK uses snd_nxt and takes no sequence space, so it is neither queued nor
		// counted in flight.
		pbuf.tcp_seq_num = pcb.snd_nxt;
		pbuf.tcp_ack_num = pcb.rcv_nxt;
		pbuf.tcp_data_offset = tcp_info.TCP_HDR_LEN;
		pbuf.tcp_flags = tcp_in.TCP_ACK;
		pbuf.tcp_wind_size = pcb.rcv_ann_wnd;
		pbuf.tcp_csum = 0;
		pbuf.tcp_urgent_ptr = 0;
		
		pbuf.tcp_len = 0;
		
		pbuf.ip_src_addr = pcb.local_ip;
		pbuf.ip_dst_addr = pcb.remote_ip;
		pbuf.ip_hlen = ip_info.IP_HDR_LEN;
		pbuf.ip_tot_len = pbuf.ip_hlen + pbuf.tcp_data_offset + pbuf.tcp_len;
		pcb.rcv_ann_right_edge = pcb.rcv_nxt + pcb.rcv_ann_wnd;	/* remember last advertised wnd */
		pcb.flags &= ~(tcp_pcb.TF_ACK_DELAY | tcp_pcb.TF_ACK_NOW);
		
		pbuf.fill_headers();
		pbuf.calc_and_fill_ip_csum();
		
		if (LogCtl.DEBUG) 
			Log.d(TAG, String.format("tcp_send_empty_ack: (conn_dir=%d) ackno=%d wind=%d", 
					pcb.conn_direction, pbuf.tcp_ack_num, pbuf.tcp_wind_size));
		tcp_utils.ip_output(pcb.conn_direction, pbuf);
		DroidProxyService.free_pbuf(pbuf);
		return 0;
	}

	// assumes peer_pcb is an EXISTING PCB on the opposite direction of this function
	static int tcp_proxy_connect(tcp_pcb peer_pcb, int dir) throws Exception {
		// Picks the net-facing or terminal-facing lists and lock by dir and leaves them in the
		// public static fields.
		act_pcb_lst = null;
		tw_pcb_lst = null;
		pcbs_lock = null;
		if (dir == tcp_pcb.NET_FACING_PCB) {
			act_pcb_lst = DroidProxyService.pcb_store.net_active_pcbs;
			tw_pcb_lst = DroidProxyService.pcb_store.net_timewait_pcbs;
			pcbs_lock = pcb_lists.net_pcbs_lock;
		}
		else {
			act_pcb_lst = DroidProxyService.pcb_store.term_active_pcbs;
			tw_pcb_lst = DroidProxyService.pcb_store.term_timewait_pcbs;
			pcbs_lock = pcb_lists.term_pcbs_lock;
		}
		
		// first, assert that no other active connection (pcb) exists with the given parameters 
		tcp_pcb pcb = null;
		synchronized(pcbs_lock) {
			// The new pcb's local endpoint is the peer's remote one, so the lookup uses that
			// swapped tuple. A match returns ERR_ISCONN before anything is created or linked.
			pcb = tcp_utils.find_pcb(act_pcb_lst, peer_pcb.remote_ip, peer_pcb.remote_port, peer_pcb.local_ip, peer_pcb.local_port, true);
		}
		if (pcb != null) {
			if (LogCtl.WARN)
				Log.w(TAG, String.format("tcp_proxy_connect: an active pcb already exists (status=%d), returning", pcb.state));
			return tcp_pcb.ERR_ISCONN;
		}
		
		// then, assert that no timewait connection(pcb) exists with the given parameters
		if (tw_pcb_lst.size() > 0) {
			synchronized(pcbs_lock) {
				pcb = tcp_utils.find_pcb(tw_pcb_lst, peer_pcb.remote_ip, peer_pcb.remote_port, peer_pcb.local_ip, peer_pcb.local_port, false);
			}
			if (pcb != null) {
				if (LogCtl.WARN)
					Log.w(TAG, String.format("tcp_proxy_connect: a timewait pcb already exists (status=%d), returning", pcb.state));
				return tcp_pcb.ERR_ISCONN;
			}
		}
		
		// now: create in init state
		pcb = new tcp_pcb();
		pcb.conn_direction = dir;
		pcb.local_ip = peer_pcb.remote_ip;
		pcb.local_port = peer_pcb.remote_port;
		pcb.remote_ip = peer_pcb.local_ip;
		pcb.remote_port = peer_pcb.local_port;
		// The new leg's initial send sequence is the peer leg's next expected receive number, so
		// both legs share one sequence space.
		pcb.set_iss(peer_pcb.rcv_nxt);		// Set iss as peer's next receive
		pcb.rcv_nxt = 0;
		
		pcb.rcv_wnd = tcp_pcb.TCP_WND;
		pcb.rcv_ann_wnd = tcp_pcb.TCP_WND;
		pcb.rcv_ann_right_edge = pcb.rcv_nxt;
		
		pcb.snd_wnd = tcp_pcb.TCP_WND;
		pcb.mss = tcp_pcb.TCP_MSS;
		pcb.cwnd = 1;
		// Slow-start threshold starts at ten segments, 14500 bytes.
		pcb.ssthresh = pcb.mss*10;
		
		pcb.peer_pcb = peer_pcb;
		// Session ids of paired pcbs differ by 10000; atp_proxy_connect sets the peer's id the
		// same way.
		pcb.session_id = peer_pcb.session_id + 10000;
		peer_pcb.peer_pcb = pcb;

		// The pcb is registered and moved to SYN_SENT only if the SYN was queued; otherwise ERR_MEM
		// returns and the pcb is never registered, though the peer's link to it stays set.
		int rc = tcp_enqueue_flags(pcb, tcp_in.TCP_SYN);
		if (rc == 0) {
			pcb.state = tcp_pcb.TS_SYN_SENT;
			if (LogCtl.WARN)
				Log.w(TAG, String.format("moved s_id=%d to TS_SYN_SENT", pcb.session_id));
			
			tcp_utils.TCP_REG_ACTIVE(pcb);
			// Sends the SYN at once; its tcp_len of 0 lets it pass the SYN_SENT hold and the
			// window check.
			tcp_output(pcb);
		}

		return rc;
	}

	static int atp_proxy_connect(tcp_pcb peer_pcb) throws Exception {
		act_pcb_lst = DroidProxyService.pcb_store.net_active_pcbs;
		tw_pcb_lst = DroidProxyService.pcb_store.net_timewait_pcbs;
		Object net_pcbs_lock = pcb_lists.net_pcbs_lock;
		
		// first, assert that no other active connection (pcb) exists with the given parameters 
		tcp_pcb pcb = null;
		synchronized(net_pcbs_lock) {
			pcb = tcp_utils.find_pcb(act_pcb_lst, peer_pcb.remote_ip, peer_pcb.remote_port, peer_pcb.local_ip, peer_pcb.local_port, true);
		}
		if (pcb != null) {
			if (LogCtl.WARN)
				Log.w(TAG, String.format("atp_proxy_connect: an active pcb already exists (status=%d), returning", pcb.state));
			return tcp_pcb.ERR_ISCONN;
		}
		
		// then, assert that no timewait connection(pcb) exists with the given parameters
		if (tw_pcb_lst.size() > 0) {
			synchronized(net_pcbs_lock) {
				pcb = tcp_utils.find_pcb(tw_pcb_lst, peer_pcb.remote_ip, peer_pcb.remote_port, peer_pcb.local_ip, peer_pcb.local_port, false);
			}
			if (pcb != null) {
				if (LogCtl.WARN)
					Log.w(TAG, String.format("tcp_proxy_connect: a timewait pcb already exists (status=%d), returning", pcb.state));
				return tcp_pcb.ERR_ISCONN;
			}
		}
		
		// now: create in ATP_INIT state
		pcb = new tcp_pcb();
		pcb.conn_direction = tcp_pcb.NET_FACING_PCB;
		pcb.local_ip = peer_pcb.remote_ip;
		pcb.local_port = peer_pcb.remote_port;
		pcb.remote_ip = peer_pcb.local_ip;
		pcb.remote_port = peer_pcb.local_port;
		pcb.session_id = DroidProxyService.pcb_store.atp_get_next_sid();	
		pcb.state = atp_defs.ATP_STATUS_NONE;
		// ATP sequence and receive counters both start at 1.
		pcb.set_iss(1);			// Set iss as 1 for ATP
		pcb.rcv_nxt = 1;

		pcb.peer_pcb = peer_pcb;
		peer_pcb.session_id = pcb.session_id + 10000;
		peer_pcb.peer_pcb = pcb;

		// Now: send init message
		PacketBuffer pbuf = atp_utils.atp_create_init_msg(pcb);
		if (pbuf == null)
			return tcp_pcb.ERR_MEM;
		
		// The init message skips the unsent and unacked queues and is freed after registration, so
		// it is never retransmitted.
		atp_output_segment(pbuf, pcb);	// we don't consume the pbuf!
		pcb.state = atp_defs.ATP_STATUS_REQUEST_SENT;
		if (LogCtl.WARN)
			Log.w(TAG, String.format("moved s_id=%d to REQUEST_SENT", pcb.session_id)); 
		
		tcp_utils.TCP_REG_ACTIVE(pcb);
		pcb.last_act_tmr = tcp_utils.tcp_coarse_ticks;
		DroidProxyService.free_pbuf(pbuf);
		
		return 0;
	}

	static void tcp_zero_window_probe(tcp_pcb pcb) throws Exception {
		if (LogCtl.DEBUG) 
			Log.d(TAG, String.format("tcp_zero_window_probe to ip=0x%x: tcp_ticks %d, pcb->tmr %d, pcb->keep_cnt_sent %d", 
					pcb.remote_ip, tcp_utils.tcp_coarse_ticks, pcb.last_act_tmr, pcb.keep_cnt_sent));
		
		PacketBuffer pbuf = null;
		// Probes copy one byte from the first unsent segment with data, else from unacked, at that
		// segment's seqno.
		if (!pcb.unsent.isEmpty()) {
			for (Iterator<PacketBuffer> i = pcb.unsent.iterator(); i.hasNext(); ) {
				PacketBuffer seg = i.next();
				if (seg.tcp_len > 0) {
					pbuf = seg;
					break;
				}
			}
		}
		if (pbuf == null && !pcb.unacked.isEmpty()) {
			for (Iterator<PacketBuffer> i = pcb.unacked.iterator(); i.hasNext(); ) {
				PacketBuffer seg = i.next();
				if (seg.tcp_len > 0) {
					pbuf = seg;
					break;
				}
			}
		}
		
		if (pbuf == null)
			return;
		
		// alloc new PBUF and fill headers
		PacketBuffer nu = DroidProxyService.allocate_pbuf();		
		if (nu == null) {
			Log.e(TAG, "tcp_zero_window_probe: could not allocate pbuf");
			return;
		}

		// fill in IP and TCP headers
		nu.tcp_src_port = pcb.local_port;
		nu.tcp_dst_port = pcb.remote_port;
		nu.tcp_seq_num = pbuf.tcp_seq_num;
		nu.tcp_ack_num = pbuf.tcp_ack_num;
		nu.tcp_data_offset = pbuf.tcp_data_offset;
		nu.tcp_flags = pbuf.tcp_flags;
		nu.tcp_wind_size = pcb.rcv_ann_wnd;
		nu.tcp_csum = 0;
		nu.tcp_urgent_ptr = 0;

		nu.tcp_len = 1;	// just copy 1 byte of data
		nu.ip_hlen = ip_info.IP_HDR_LEN;	// the byte goes after this header
		nu.data[nu.buf_offset + nu.ip_hlen + nu.tcp_data_offset] =
				pbuf.data[pbuf.buf_offset + pbuf.ip_hlen + pbuf.tcp_data_offset]; 
		
		nu.ip_src_addr = pcb.local_ip;
		nu.ip_dst_addr = pcb.remote_ip;
		nu.ip_tot_len = nu.ip_hlen + nu.tcp_data_offset + nu.tcp_len;
		
		nu.fill_headers();
		nu.calc_and_fill_ip_csum();
		// The TCP checksum is computed here because the payload is a single copied byte.
		nu.calc_and_fill_tcp_csum();
		
		if (LogCtl.DEBUG) 
			Log.d(TAG, String.format("tcp_zero_window_probe: sent (conn_dir=%d, s_id=%d)", 
					pcb.conn_direction, pcb.session_id));
		
		tcp_utils.ip_output(pcb.conn_direction, nu);
		DroidProxyService.free_pbuf(nu);	// free the PBUF
	}

	static void tcp_rexmit_rto(tcp_pcb pcb) throws Exception {
		if (pcb.unacked.isEmpty())
			return;

		if (LogCtl.DEBUG) 
			Log.d(TAG, String.format("tcp_rexmit_rto: before move: unsent=%d unacked=%d", 
					pcb.unsent.size(), pcb.unacked.size()));
		
		// move all unacked pbufs to the head of unsent, keeping their order
		int idx = 0;
		for (Iterator<PacketBuffer> it = pcb.unacked.iterator(); it.hasNext(); ) {
			PacketBuffer pbuf = it.next();
			
			if (LogCtl.DEBUG) 
				Log.d(TAG, String.format("tcp_rexmit_rto: requeue seg: seqno=%d dlen=%d", pbuf.tcp_seq_num, pbuf.tcp_len));
			
			// idx keeps unacked order ahead of what was already unsent; unacked [A,B] and unsent
			// [C] become [A,B,C].
			pcb.unsent.add(idx, pbuf);
			idx++;
			it.remove();
		}
		
		if (LogCtl.DEBUG) 
			Log.d(TAG, String.format("tcp_rexmit_rto: after move: unsent=%d unacked=%d", 
					pcb.unsent.size(), pcb.unacked.size()));
		
		pcb.nrtx++;
		pcb.rttest = 0;	// according to Karn's algrithm
		// Go back to the smallest seqno and send
		tcp_output(pcb);
	}

	// called for fast retransmission,
	// resending just ONE packet (and not the whole list!)
	static void tcp_rexmit(tcp_pcb pcb) throws Exception {
		if (pcb.unacked.isEmpty())
			return;
		
		PacketBuffer rt_pbuf = pcb.unacked.remove(0);	// pop the packet we want to resend
		long seqno = rt_pbuf.tcp_seq_num;
		
		{
			int c = 0, updated = 0;
			c = pcb.unsent.size();
			
			if (c == 0) {
				// no queue
				pcb.unsent.add(rt_pbuf);
				updated = 1;
			}
			else if (tcp_utils.TCP_SEQ_LT(pcb.unsent.get(c-1).tcp_seq_num, seqno)) {
				// new seqno is bigger than the largest in queue
				pcb.unsent.add(rt_pbuf);
				updated = 1;
			}
			else {
				for (int i = 0; i < c; i++ ) {
					// The segment goes before the first queued seqno greater than its own. If
					// unsent holds the same seqno and nothing later, no slot is found and the
					// method throws. This method does not send; the caller must run tcp_output.
					if (tcp_utils.TCP_SEQ_LT(seqno, pcb.unsent.get(i).tcp_seq_num)) {
						pcb.unsent.add(i, rt_pbuf);
						updated = 1;
						break;
					}
				}
			}
			if (updated == 0) {	// we didn't find a place for the wait_pbuf
				throw new Exception("tcp_rexmit: leaking pbuf!!" + rt_pbuf.buf_id);
			}
		}
		
		pcb.nrtx++;
		pcb.rttest = 0;	// according to Karn's algrithm
	}

	// tcp_rexmit_fast()
	// performs fast retransmission, re-calculates cwnd & ssthresh,
	// enters fast recovery mode.
	static final void tcp_rexmit_fast(tcp_pcb pcb) throws Exception {
		if (!pcb.unacked.isEmpty()) {
			if ((pcb.flags & tcp_pcb.TF_INFR) == 0) {
				// This is fast retransmit. Retransmit the first unacked segment
				if (LogCtl.DEBUG) 
					Log.d(TAG, String.format("tcp_receive: dupacks %d (%d), fast retransmit %d", pcb.dupacks, pcb.lastack, pcb.unacked.get(0).tcp_seq_num));
				tcp_rexmit(pcb);
				// Update cwnd & ssthresh accordingly
				// and enter fast recovery mode
					if (pcb.cwnd > pcb.snd_wnd)
					  pcb.ssthresh = pcb.snd_wnd/2;
					else
					  pcb.ssthresh = pcb.cwnd/2;
	
					// ssthresh is half of min(cwnd, snd_wnd) with a floor of 2*mss; with mss 1450
					// and cwnd 4000 it becomes 2900 and cwnd 7250. TF_INFR keeps this from running
					// again during recovery.
					if (pcb.ssthresh < 2*pcb.mss) {
					  	if (LogCtl.DEBUG) 
							Log.d(TAG, String.format("tcp_receive: The minimum value for ssthresh %d should be min 2 mss %d...", pcb.ssthresh, 2*pcb.mss));
						pcb.ssthresh = 2*pcb.mss;
					}
					pcb.cwnd = pcb.ssthresh + 3*pcb.mss;
					pcb.flags |= tcp_pcb.TF_INFR; 
				}
			}
		}


	static final int tcp_send_fin(tcp_pcb pcb) throws Exception {
		/* first, try to add the fin to pcb->unsent, if not successful, create a new PBUF */

		if (!pcb.unsent.isEmpty()) {
			PacketBuffer pbuf = pcb.unsent.get(pcb.unsent.size()-1);	// get last PBUF
			// FIN is merged into the last queued segment only when it has no SYN, FIN or RST;
			// otherwise a separate FIN segment is queued.
			if ((pbuf.tcp_flags & (tcp_in.TCP_FIN | tcp_in.TCP_SYN | tcp_in.TCP_RST)) == 0) {
				pbuf.tcp_flags |= tcp_in.TCP_FIN;	// set the flag
				pcb.flags |= tcp_pcb.TF_FIN;
				return 0;
			}
		}
		return tcp_enqueue_flags(pcb, tcp_in.TCP_FIN);
	}


	static final void tcp_send_keepalive(tcp_pcb pcb) throws Exception {
		if (pcb.conn_direction == tcp_pcb.NET_FACING_PCB) {
			Log.e(TAG, String.format("tcp_keepalive is only for TERM_FACING_PCB (s_id=%d)!!", pcb.session_id));
			return;
		}
		
		// Sequence snd_nxt-1 repeats an already acknowledged byte, which makes the peer answer
		// with an ACK; the segment is not queued and is freed after sending.
		PacketBuffer pbuf = tcp_create_segment(pcb, null, 0, tcp_in.TCP_ACK | tcp_in.TCP_PSH, pcb.snd_nxt-1, 0);
		if (pbuf == null) 
			return;	// failed to create pbuf, return
		
		// Marks the segment locally created so tcp_output_segment builds its full headers.
		pbuf.locally_created = true;
		tcp_output_segment(pbuf, pcb);	
		DroidProxyService.free_pbuf(pbuf);
	}

	/* fields accessed by other modules/files */
	public static List<tcp_pcb> act_pcb_lst = null;
	public static List<tcp_pcb> tw_pcb_lst = null;
	public static Object pcbs_lock = null;
}
