package com.mirera.android.vhdvideo;

import static com.mirera.android.vhdvideo.atp_defs.*;
import static com.mirera.android.vhdvideo.tcp_defs.*;

import android.util.Log;

import java.util.Iterator;
import java.util.List;

public class atp_utils {
	private static final String TAG = "ATP_UTILS";
	
	static final int ATP_DEDUP_OUT_PACK_SIZE = 1440;
	
	//finds the pcb matching the given session_id. The list is searched sequentially from end to start.
	//If do_swap is set and the found pcb is more than two positions from the end of the list,
	//it is removed from its position and added to the end.
	public static tcp_pcb find_atp_pcb(List<tcp_pcb> pcbs, int atp_sess_id, boolean do_swap) {
		int sz = pcbs.size();
		if (sz == 0) {
			return null;
		}
		//special case with single pcb
		else if (sz == 1) {
			if (pcbs.get(0).session_id != atp_sess_id) {
				return null;
			}
			else {
				return pcbs.get(0);
			}
		}

		// The search runs from the end, where recently found pcbs were moved.
		for (int j = (sz - 1); j >= 0; j--) {
			tcp_pcb pcb = pcbs.get(j);
			if (pcb.session_id == atp_sess_id) {
				// Only entries more than two slots from the end are moved. Example: with sz=5,
				// index 2 moves to the end, but index 3 or 4 stays put. pcb is read before the
				// remove, so the return value is still correct.
				if ((sz - j) > 2) {
					if (do_swap) {
						pcbs.add(pcbs.remove(j));
					}
				}
				return pcb; 
			}
		}//for

		return null;
	}//find_atp_pcb

	//returns 0 on success, negative on error
	public static int atp_write(tcp_pcb pcb, PacketBuffer pbuf) throws Exception {
		if (LogCtl.DEBUG) Log.d(TAG, String.format("in atp_write: s_id=%d s_id=%d buf_id=%d tcp_len=%d",
				pcb.session_id, pcb.session_id, pbuf.buf_id, pbuf.tcp_len));
		//check pcb is in right state
		if ((pcb.state < ATP_STATUS_ESTABLISHED) || (pcb.state > ATP_STATUS_CLOSE_RCVED2)) {
			if (LogCtl.WARN) Log.w(TAG, "atp_write: pcb in wrong state (" + pcb.state + "), discard seg...");
			return ERR_CLSD;
		}

		int data_len = pbuf.tcp_len;
		//SYN or FIN flag counts as one unit of tcp_len
		if ((pbuf.tcp_flags & PacketBuffer.TCP_SYN_FIN) != 0) {
			data_len -= 1;
		}

		if (data_len <= 0) {
			if (LogCtl.WARN) Log.w(TAG, "atp_write: pbuf bad data len (" + data_len + "), must have data");
			return ERR_VAL;
		}//if
		else {
			if (pbuf.locally_created) {
				throw new Exception("unexpected locally_created pbuf in atp_write!");
			}

			// The ATP header must sit in the 16 bytes just before the payload. Example: ip_hlen=20
			// and tcp_data_offset=20 move the offset forward by 24. This needs orig_off to be at
			// least 16.
			int orig_off = pbuf.ip_hlen + pbuf.tcp_data_offset;
			//same buffer space is reused; adjust the offset to leave space for the 16 byte ATP header
			pbuf.buf_offset = (pbuf.buf_offset - ATP_MTYPE_DATA_HLEN + orig_off);				

			//set ATP header fields
			pbuf.atp_session_id = pcb.session_id;
			//default message type
			pbuf.atp_mtype = ATP_MTYPE_DATA;
			pbuf.atp_tot_len = (data_len + ATP_MTYPE_DATA_HLEN);
			//set sequence number
			pbuf.atp_seq_num = pcb.snd_nxt;
			pcb.snd_nxt++;

			pcb.unsent.add(pbuf);
			pbuf.buf_state = PacketBuffer.PBUF_TAKEN; 
			if (LogCtl.DEBUG) Log.d(TAG, String.format("atp_write: buf_id=%d taken and added to unsent list (lsz=%d)",
					pbuf.buf_id, pcb.unsent.size()));

			return 0;
		}//if
	}//atp_write

	/*if no_delay is true, will send ack even if the pack count threshold is not reached*/
	static final void atp_send_ack(tcp_pcb pcb, boolean force_no_delay, long atp_seqno) throws Exception {
		if (LogCtl.DEBUG) Log.d(TAG, String.format("in atp_send_ack, no_delay:%b packs_since_lastack=%d",
				force_no_delay, pcb.packs_since_last_ack));
		// An ACK goes out every 10 received packets unless one is forced.
		if ((force_no_delay == true) || (pcb.packs_since_last_ack >= ATP_ACK_DELAY)) {
			//if peer congested, always send immediate ACK (do not send NACK).
			if (pcb.peer_congested) {
				atp_send_ack_now(pcb, true);
			}
			//if anything is missing, send nack
			else if ((pcb.ooseq.isEmpty() == false) || ((atp_seqno != NO_CHECKING_TAIL) &&
					(atp_seqno != (pcb.rcv_nxt - 1)))) {
				atp_send_nack(pcb, atp_seqno);
			}
			else {
				atp_send_ack_now(pcb, false);
			}
		}//if ok to send
	}//atp_send_ack

	static final void atp_send_ack_now(tcp_pcb pcb, boolean send_immediate) throws Exception {
		if (LogCtl.DEBUG) Log.d(TAG, String.format("in atp_send_ack_now"));

		PacketBuffer pbuf;
		pbuf = DroidProxyService.allocate_pbuf();
		if (pbuf == null) {
			Log.e(TAG, "atp_send_ack_now: could not allocate memory for pbuf");
			return;
		}

		pbuf.clear_headers();

		pbuf.atp_session_id = pcb.session_id; 
		pbuf.atp_mtype = ATP_MTYPE_ACK;
		pbuf.atp_tot_len = ATP_MTYPE_ACK_LEN;

		// A forced ACK sent for a congested peer leaves lastack unchanged.
		if (send_immediate == false) {
			pcb.lastack = pcb.rcv_nxt - 1;
		}

		tcp_utils.atp_output(pbuf);

		if (LogCtl.DEBUG) Log.d(TAG, String.format(" sent ack: s_id=%d ackno=%d", pcb.session_id, pcb.lastack));
		DroidProxyService.free_pbuf(pbuf);

		// This is only reached when the ACK was output. On allocation failure the counter stays,
		// so the next call tries again.
		pcb.packs_since_last_ack = 0;
	}//atp_send_ack_now

	static final void atp_send_dedup_req(int block_num) throws Exception {
		if (LogCtl.DEBUG) Log.d(TAG, String.format("in atp_send_dedup_req"));

		PacketBuffer pbuf;
		pbuf = DroidProxyService.allocate_pbuf();
		if (pbuf == null) {
			Log.e(TAG, "atp_send_dedup_req: could not allocate memory for pbuf");
			return;
		}

		pbuf.clear_headers();

		// DEDUP_REQ belongs to no session, so its id is 0.
		pbuf.atp_session_id = 0;
		pbuf.atp_mtype = ATP_MTYPE_DEDUP_REQ;
		pbuf.atp_tot_len = ATP_MTYPE_DEDUP_REQ_LEN;

		tcp_utils.atp_output(pbuf);

		if (LogCtl.DEBUG) Log.d(TAG, String.format("sent atp DEDUP_REQ: block_num=%d", block_num));
		DroidProxyService.free_pbuf(pbuf);
	}//atp_send_dedup_req

	static final void atp_send_close(tcp_pcb pcb) throws Exception {
		if (LogCtl.DEBUG) Log.d(TAG, String.format("in atp_send_close"));

		PacketBuffer pbuf;
		pbuf = DroidProxyService.allocate_pbuf();
		if (pbuf == null) {
			Log.e(TAG, "atp_send_close: could not allocate memory for pbuf");
			return;
		}

		pbuf.clear_headers();

		pbuf.atp_session_id = pcb.session_id; 
		pbuf.atp_mtype = ATP_MTYPE_CLOSE;
		pbuf.atp_tot_len = ATP_MTYPE_CLOSE_LEN;

		tcp_utils.atp_output(pbuf);

		if (LogCtl.DEBUG) Log.d(TAG, String.format("sent atp CLOSE: s_id=%d final_seqno=%d",
				pcb.session_id, (pcb.snd_nxt - 1)));
		DroidProxyService.free_pbuf(pbuf);
	}//atp_send_close

	//if pcb is null, sess_id is used as session id
	static final void atp_send_close_ack(tcp_pcb pcb, int sess_id) throws Exception {
		// A non-null pcb overrides sess_id.
		if (pcb != null) {
			sess_id = pcb.session_id;
		}
		if (LogCtl.DEBUG) Log.d(TAG, String.format("in atp_send_close_ack"));

		PacketBuffer pbuf;
		pbuf = DroidProxyService.allocate_pbuf();
		if (pbuf == null) {
			Log.e(TAG, "atp_send_close_ack: could not allocate memory for pbuf");
			return;
		}

		pbuf.clear_headers();

		pbuf.atp_session_id = sess_id; 
		pbuf.atp_mtype = ATP_MTYPE_CLOSE_ACK;
		// CLOSE_ACK, ABORT, INIT_ACK and ECHO messages use a total length of 12, while ACK, CLOSE
		// and ACK_REQ use 16.
		pbuf.atp_tot_len = ATP_MTYPE_CLOSE_ACK_LEN;

		tcp_utils.atp_output(pbuf);

		if (pcb != null) {
			if (LogCtl.DEBUG) Log.d(TAG, String.format("sent atp CLOSE_ACK: s_id=%d s_id=%d",
					pcb.session_id, sess_id));
		}
		else {
			if (LogCtl.DEBUG) Log.d(TAG, String.format("sent atp CLOSE_ACK: no pcb s_id=%d", sess_id));
		}
		DroidProxyService.free_pbuf(pbuf);
	}//atp_send_close_ack

	static final void atp_send_abort(tcp_pcb pcb, int sess_id) throws Exception {
		if (LogCtl.DEBUG) Log.d(TAG, String.format("in atp_send_abort"));
		// This buffer is not taken from the pool, so it is never passed to free_pbuf.
		PacketBuffer pbuf = new PacketBuffer();

		pbuf.clear_headers();

		if (pcb != null) {
			pbuf.atp_session_id = pcb.session_id;
		}
		else {
			pbuf.atp_session_id = sess_id; 
		}
		pbuf.atp_mtype = ATP_MTYPE_ABORT;
		pbuf.atp_tot_len = ATP_MTYPE_ABORT_LEN;

		tcp_utils.atp_output(pbuf);

		if (pcb != null) {
			if (LogCtl.DEBUG) Log.d(TAG, String.format("sent atp ABORT: s_id=%d s_id=%d",
					pcb.session_id, pcb.session_id));
		}
		else {
			if (LogCtl.DEBUG) Log.d(TAG, String.format("sent atp ABORT: s_id=none s_id=%d", sess_id));
		}
	}//atp_send_abort

	static final void atp_send_ack_req(tcp_pcb pcb) throws Exception {
		if (LogCtl.DEBUG) Log.d(TAG, String.format("in atp_send_ack_req"));

		PacketBuffer pbuf;
		pbuf = DroidProxyService.allocate_pbuf();
		if (pbuf == null) {
			Log.e(TAG, "atp_send_ack_req: could not allocate memory for pbuf");
			return;
		}

		pbuf.clear_headers();

		pbuf.atp_session_id = pcb.session_id; 
		pbuf.atp_mtype = ATP_MTYPE_ACK_REQ;
		pbuf.atp_tot_len = ATP_MTYPE_ACK_REQ_LEN;

		tcp_utils.atp_output(pbuf);

		if (LogCtl.DEBUG) Log.d(TAG, String.format("sent atp ACK_REQ: s_id=%d s_id=%d last_seqno=%d",
				pcb.session_id, pcb.session_id, (pcb.snd_nxt - 1)));
		DroidProxyService.free_pbuf(pbuf);
	}//atp_send_ack_req

	//sends NACK with max of 20 gaps at a time
	static final int atp_send_nack(tcp_pcb pcb, long last_seqno) throws Exception {
		if (LogCtl.DEBUG) Log.d(TAG, String.format("in atp_send_nack"));

		//nothing missing, no NACK needed
		if (pcb.ooseq.isEmpty()) {
			// With nothing out of order, no NACK is sent when there is no tail to report (NO_CHECKING_TAIL) or
			// the tail has already been acknowledged.
			if ((last_seqno == NO_CHECKING_TAIL) || (last_seqno == pcb.lastack)) {
				if (LogCtl.DEBUG) Log.d(TAG, String.format("atp_send_nack: nothing missing (ooseq=%d lastack=%d last_seqno=%d)",
						pcb.ooseq.size(), pcb.lastack, last_seqno));
				return 0;
			}
		}

		PacketBuffer pbuf;
		pbuf = DroidProxyService.allocate_pbuf();
		if (pbuf == null) {
			Log.e(TAG, "atp_send_nack: could not allocate memory for pbuf");
			return 0;
		}

		pbuf.clear_headers();

		pbuf.atp_session_id = pcb.session_id; 
		pbuf.atp_mtype = ATP_MTYPE_NACK;

		//missing sequence numbers are counted starting from rcv_nxt up to the seq_num preceding
		//a packet in ooseq. Sequence numbers missing from the tail up to last_seqno are counted
		//as the last gap.
		long packaged_till = pcb.rcv_nxt - 1;
		// Gaps are measured against a sorted ooseq. Example: rcv_nxt=10, ooseq holds 12, 13, 17
		// and last_seqno=20. That gives gaps (off=1,len=2), (off=5,len=3) and the tail
		// (off=9,len=3): 3 gaps, 8 misses.
		long nxt_seqno = packaged_till + 1;

		int misses = 0;
		int gaps = 0;
		boolean reach_lim = false;
		for (Iterator<PacketBuffer> it = pcb.ooseq.iterator(); it.hasNext(); ) {
			PacketBuffer opbuf = it.next();

			if (opbuf.atp_seq_num == nxt_seqno) {
				//no gap in sequence, can ignore
				nxt_seqno++;
				continue;
			}

			//register each gap (seqno range) in nack
			int off = (int)(nxt_seqno - packaged_till);

			int len = (int)(opbuf.atp_seq_num - nxt_seqno);
			if (LogCtl.DEBUG) Log.d(TAG, String.format("atp_send_nack: fill in gap (off=%d len=%d cnt=%d)",
					off, len, gaps));
			
			misses += len;
			gaps++;
			// The 20th gap is counted before the break, so the tail gap is skipped once the limit
			// is hit.
			if (gaps >= ATP_MAX_NACKS) {
				reach_lim = true;
				break;
			}
			nxt_seqno = opbuf.atp_seq_num + 1;
		}//for

		// A last_seqno of NO_CHECKING_TAIL, or any value of 0 or below, adds no tail gap.
		if ((last_seqno > 0) && (reach_lim == false)) {
			//still need to take care of any gap in tail up to final_seq_no
			if (last_seqno >= nxt_seqno) {
				int off = (int)(nxt_seqno - packaged_till);
				int len = (int)(last_seqno - nxt_seqno + 1);
				if (LogCtl.DEBUG) Log.d(TAG, String.format("atp_send_nack: fill in missing tail (off=%d len=%d cnt=%d)",
						off, len, gaps));
				misses += len;
				gaps++;
			}
		}//if

		if (gaps == 0) {
			if (LogCtl.WARN) Log.w(TAG, "atp_send_nack: *** no gap found in oos??");
			DroidProxyService.free_pbuf(pbuf);
			return 0;
		}
		else if (gaps == ATP_MAX_NACKS) {
			if (LogCtl.DEBUG) Log.d(TAG, "atp_send_nack: *** reached max nack seqnos!");
		}

		// Each gap takes 4 bytes after a 20-byte base, so 3 gaps give 32 and the 20-gap limit caps
		// this at 100.
		pbuf.atp_tot_len = (ATP_MTYPE_NACK_LEN_V + (gaps << 2));
		tcp_utils.atp_output(pbuf);

		if (LogCtl.DEBUG) Log.d(TAG, String.format(" sent nack: s_id=%d with %d misses (in %d gaps)",
				pcb.session_id, misses, gaps));
		DroidProxyService.free_pbuf(pbuf);

		pcb.packs_since_last_ack = 0;
		// After a NACK, lastack is everything received in order. The early return above compares
		// last_seqno against this value.
		pcb.lastack = packaged_till;
		
		return gaps;
	}//atp_send_nack

	//lists pbufs in unsent, unacked and ooseq lists
	static final void atp_list_pcb_pbufs(tcp_pcb pcb) {
		if (pcb.unsent.isEmpty() == false) {
			if (LogCtl.VERB) Log.v(TAG, "unsent: (atp_seqno:tot_len)");
			synchronized (pcb.unsent) {
				for (PacketBuffer pbuf : pcb.unsent) {
					if (LogCtl.VERB) Log.v(TAG, String.format("buf_id=%d %d:%d", pbuf.buf_id,
							pbuf.atp_seq_num, pbuf.atp_tot_len));
				}
			}
		}

		if (pcb.unacked.isEmpty() == false) {
			if (LogCtl.VERB) Log.v(TAG, "unacked (atp_seqno:tot_len):");
			synchronized (pcb.unacked) {
				for (PacketBuffer pbuf : pcb.unacked) {
					if (LogCtl.VERB) Log.v(TAG, String.format("buf_id=%d %d:%d", pbuf.buf_id,
							pbuf.atp_seq_num, pbuf.atp_tot_len));
				}
			}
		}

		if (pcb.ooseq.isEmpty() == false) {
			if (LogCtl.VERB) Log.v(TAG, "ooseq (atp_seqno:tot_len):");
			synchronized (pcb.ooseq) {
				for (PacketBuffer pbuf : pcb.ooseq) {
					if (LogCtl.VERB) Log.v(TAG, String.format("buf_id=%d %d:%d", pbuf.buf_id,
							pbuf.atp_seq_num, pbuf.atp_tot_len));
				}
			}
		}
	}//atp_list_pcb_pbufs
	
	//inserts <pbuf> into <pcb_list> sorted by atp seq nums; duplicates are discarded
	static final void insert_pbuf_to_list(List<PacketBuffer> pcb_list, PacketBuffer pbuf) throws Exception {
		// Keeps the list sorted ascending by atp_seq_num. atp_send_nack relies on that order when
		// it walks ooseq.
		if (pcb_list.isEmpty()) {
			pcb_list.add(pbuf);
			pbuf.buf_state = PacketBuffer.PBUF_TAKEN;
			return;
		}

		int list_sz = pcb_list.size();
		PacketBuffer last_in_list = pcb_list.get(list_sz - 1);

		//shortcut: add to end of list
		if (last_in_list.atp_seq_num < pbuf.atp_seq_num) {
			pcb_list.add(pbuf);
			pbuf.buf_state = PacketBuffer.PBUF_TAKEN;
			return;
		}
		//shortcut: duplicate
		else if (last_in_list.atp_seq_num == pbuf.atp_seq_num) {
			if (LogCtl.VERB) Log.v(TAG, String.format("discarded dup seqno 1: %d (tcp_len=%d)",
					pbuf.atp_seq_num, pbuf.tcp_len));
			return;
		}

		if (list_sz == 1) {
			//must be head
			pcb_list.add(0, pbuf);
			pbuf.buf_state = PacketBuffer.PBUF_TAKEN;
			return;
		}

		//shortcut: must be head
		PacketBuffer first_in_list = pcb_list.get(0);
		if (pbuf.atp_seq_num < first_in_list.atp_seq_num) {
			pcb_list.add(0, pbuf);
			pbuf.buf_state = PacketBuffer.PBUF_TAKEN;
			return;
		}
		//shortcut: duplicate
		else if (first_in_list.atp_seq_num == pbuf.atp_seq_num) {
			if (LogCtl.VERB) Log.v(TAG, String.format("discarded dup seqno 2: %d (tcp_len=%d)",
					pbuf.atp_seq_num, pbuf.tcp_len));
			return;
		}

		//here a proper interval for the buffer is always found, so loop end not checked.
		for (int j = (list_sz-2); j >= 0; j--) {
			PacketBuffer oopbuf = pcb_list.get(j);
			if (oopbuf.atp_seq_num < pbuf.atp_seq_num) {
				pcb_list.add(j+1, pbuf);
				pbuf.buf_state = PacketBuffer.PBUF_TAKEN;
				return;
			}
			//duplicate
			else if (oopbuf.atp_seq_num == pbuf.atp_seq_num) {
				// Duplicates are dropped without setting buf_state, so the caller still holds the
				// buffer. Only inserted buffers get PBUF_TAKEN.
				return;
			}
		}

		//should never happen
		throw new Exception(TAG + String.format("failed to insert pbuf: %d (tcp_len=%d)",
				pbuf.atp_seq_num, pbuf.tcp_len));
	}//insert_pbuf_to_list

	static final void atp_pcb_house_keep(tcp_pcb pcb) throws Exception {
		if (pcb.state == ATP_STATUS_REQUEST_SENT) {
			return;
		}
		if ((pcb.state >= ATP_STATUS_ESTABLISHED) && (pcb.state < ATP_STATUS_CLOSED)) {
			//in case of ooseq, if timer elapsed, send NACK again
			if ((pcb.ooseq.isEmpty() == false) && ((tcp_utils.tcp_coarse_ticks - pcb.last_act_tmr) > ATP_NACK_RTX_TIMER)) {
				if (LogCtl.WARN) Log.w(TAG, String.format("Possible lost NACK (s_id=%d s_id=%d state=%d), re-send it now",
						pcb.session_id, pcb.session_id, pcb.state));
				// NO_CHECKING_TAIL means only the gaps inside ooseq are reported, not a tail.
				atp_send_nack(pcb, NO_CHECKING_TAIL);
				pcb.last_act_tmr = tcp_utils.tcp_coarse_ticks;
			}
			//send ACK_REQ if unacked data present
			if ((pcb.unacked.isEmpty() == false) && ((tcp_utils.tcp_coarse_ticks - pcb.last_act_tmr) > ATP_NACK_RTX_TIMER)) {
				atp_send_ack_req(pcb);
				pcb.last_act_tmr = tcp_utils.tcp_coarse_ticks;
			}

			//keep-alive after long inactivity
			if (((tcp_utils.tcp_coarse_ticks - pcb.last_act_tmr) > ATP_ECHO_TIMER) &&
					((tcp_utils.tcp_coarse_ticks - pcb.last_keep_sent) > ATP_ECHO_TIMER)) {
				atp_send_echo(pcb);
				pcb.last_keep_sent = tcp_utils.tcp_coarse_ticks;
			}
		}//if
	}//atp_pcb_house_keep

	static final void atp_close_shutdown(tcp_pcb pcb) throws Exception {
		//called to initiate orderly close on an ATP connection

		if (LogCtl.VERB) Log.v(TAG, String.format("in atp_close_shutdown (s_id=%d state=%d)", pcb.session_id, pcb.state));

		boolean snd_pcb = false;
		switch (pcb.state) {
		case ATP_STATUS_REQUEST_SENT:
			break;
		case ATP_STATUS_REQUEST_RCVED:
			atp_send_close(pcb);
			pcb.state = ATP_STATUS_CLOSE_SENT;
			if (LogCtl.WARN) Log.w(TAG, String.format("moved s_id=%d to CLOSE_SENT", pcb.session_id));
			snd_pcb = true;
			break;
		case ATP_STATUS_ESTABLISHED:
			// Pending data is flushed before the ACK and CLOSE, so CLOSE follows the last data.
			if (pcb.unsent.isEmpty() == false) {
				tcp_out.tcp_output(pcb);
			}
			atp_send_ack_now(pcb, false);
			atp_send_close(pcb);
			pcb.state = ATP_STATUS_CLOSE_SENT;
			if (LogCtl.WARN) Log.w(TAG, String.format("moved s_id=%d to CLOSE_SENT", pcb.session_id));
			snd_pcb = true;
			break;
		case ATP_STATUS_CLOSE_RCVED:
		case ATP_STATUS_CLOSE_RCVED2:
			atp_send_ack_now(pcb, false);
			atp_send_close(pcb);
			// The CLOSE_RCVED states go to CLOSED rather than CLOSE_SENT.
			pcb.state = ATP_STATUS_CLOSED;
			if (LogCtl.WARN) Log.w(TAG, String.format("moved s_id=%d to CLOSE_SENT", pcb.session_id));
			snd_pcb = true;
			break;
		default:
			if (LogCtl.VERB) Log.v(TAG, String.format("atp_close_shutdown: nothing to do in %d state", pcb.state));
		}//switch

		// After any transition, output runs again to push what was queued.
		if (snd_pcb) {
			tcp_out.tcp_output(pcb);
		}
	}//atp_close_shutdown

	static final void atp_send_init_ack(tcp_pcb pcb) throws Exception {
		if (LogCtl.DEBUG) Log.d(TAG, String.format("in atp_send_init_ack"));

		// INIT_ACK is only sent from REQUEST_RCVED. If allocation fails the state stays there.
		if (pcb.state != ATP_STATUS_REQUEST_RCVED) {
			Log.e(TAG, String.format("atp peer (s_id=%d) in wrong state to send back INIT_ACK", pcb.peer_pcb.state));
			return;
		}

		PacketBuffer pbuf;
		pbuf = DroidProxyService.allocate_pbuf();
		if (pbuf == null) {
			Log.e(TAG, "atp_send_init_ack: could not allocate memory for pbuf");
			return;
		}

		pbuf.clear_headers();

		pbuf.atp_session_id = pcb.session_id; 
		pbuf.atp_mtype = ATP_MTYPE_INIT_ACK;
		pbuf.atp_tot_len = ATP_MTYPE_INIT_ACK_LEN;

		tcp_utils.atp_output(pbuf);

		if (LogCtl.DEBUG) Log.d(TAG, String.format("sent atp INIT_ACK: s_id=%d s_id=%d", pcb.session_id, pcb.session_id));
		DroidProxyService.free_pbuf(pbuf);

		// The state changes only after the INIT_ACK was output.
		pcb.state = ATP_STATUS_ESTABLISHED;
		if (LogCtl.WARN) Log.w(TAG, String.format("moved s_id=%d to ESTABLISHED", pcb.session_id));
	}//atp_send_init_ack

	static final void atp_send_echo(tcp_pcb pcb) throws Exception {
		// A null pcb sends with session id 0.
		int sess_id = 0;
		if (pcb != null) {
			sess_id = pcb.session_id;
		}

		if (LogCtl.DEBUG) Log.d(TAG, String.format("in atp_send_echo"));

		PacketBuffer pbuf;
		pbuf = DroidProxyService.allocate_pbuf();
		if (pbuf == null) {
			Log.e(TAG, "atp_send_echo: could not allocate memory for pbuf");
			return;
		}

		pbuf.clear_headers();

		pbuf.atp_session_id = sess_id; 
		pbuf.atp_mtype = ATP_MTYPE_ECHO;
		pbuf.atp_tot_len = ATP_MTYPE_ECHO_LEN;

		tcp_utils.atp_output(pbuf);

		if (LogCtl.DEBUG) Log.d(TAG, String.format("sent atp ECHO, s_id=%d", sess_id));
		DroidProxyService.free_pbuf(pbuf);
	}//atp_send_echo

	//simple maintenance function (not data related), no payload
	static final void atp_send_echo_ack(tcp_pcb pcb) throws Exception {
		int sess_id = 0;
		if (pcb != null) {
			sess_id = pcb.session_id;
		}

		if (LogCtl.DEBUG) Log.d(TAG, String.format("in atp_send_echo_ack"));

		PacketBuffer pbuf;
		pbuf = DroidProxyService.allocate_pbuf();
		if (pbuf == null) {
			Log.e(TAG, "atp_send_echo_ack: could not allocate memory for pbuf");
			return;
		}

		pbuf.clear_headers();

		pbuf.atp_session_id = sess_id; 
		pbuf.atp_mtype = ATP_MTYPE_ECHO_ACK;
		pbuf.atp_tot_len = ATP_MTYPE_ECHO_ACK_LEN;

		tcp_utils.atp_output(pbuf);

		if (LogCtl.DEBUG) Log.d(TAG, String.format("sent atp ECHO_ACK, s_id=%d", sess_id));
		DroidProxyService.free_pbuf(pbuf);
	}//atp_send_echo_ack

	static final void atp_abandon(tcp_pcb pcb, boolean send_abort) throws Exception {
		if (LogCtl.VERB) Log.v(TAG, String.format("atp_abandon: pcb=%d s_id=%d reset=%b", pcb.session_id,
				pcb.session_id, send_abort));

		atp_pcb_remove(pcb);

		// The abort uses the pcb's own session id, so the 0 passed here is ignored.
		if (send_abort) {
			if (LogCtl.DEBUG) Log.d(TAG, "atp_abandon: sending abort");
			atp_send_abort(pcb, 0);
		}
	}//atp_abandon

	static final void atp_pcb_remove(tcp_pcb pcb) throws Exception {
		// The ACK is sent while the lists still hold data and before the state becomes CLOSED.
		atp_send_ack_now(pcb, false);
		pcb.state = ATP_STATUS_CLOSED;
		tcp_utils.tcp_segs_free(pcb.received);
		tcp_utils.tcp_segs_free(pcb.ooseq);
		tcp_utils.tcp_segs_free(pcb.unsent);
		tcp_utils.tcp_segs_free(pcb.unacked);

		// Buffers are released first, then the lists are emptied so no reference to a freed buffer
		// remains.
		pcb.received.clear();
		pcb.ooseq.clear();
		pcb.unsent.clear();
		pcb.unacked.clear();

		if (LogCtl.WARN) Log.w(TAG, String.format("atp_pcb_remove: s_id=%d s_id=%d removed from list, data purged and set to CLOSED",
				pcb.session_id, pcb.session_id));
	}//atp_pcb_remove

	//used to wrap init msg for new TCP sessions
	public static PacketBuffer atp_create_init_msg(tcp_pcb pcb) throws Exception {
		if (LogCtl.DEBUG) Log.d(TAG, String.format("in atp_enqueue_as_msg"));

		// Returns null when the pool is empty, so callers must check for it.
		PacketBuffer pbuf;
		pbuf = DroidProxyService.allocate_pbuf();
		if (pbuf == null) {
			Log.e(TAG, "atp_create_init_msg: could not allocate memory for pbuf");
			return null;
		}
		pbuf.clear_headers();

		pbuf.atp_session_id = pcb.session_id;
		pbuf.atp_mtype = ATP_MTYPE_INIT;
		// The init message is 24 bytes: the header plus the address and port fields set below.
		pbuf.atp_tot_len = ATP_MTYPE_INIT_LEN;

		pbuf.ip_src_addr = pcb.local_ip;
		pbuf.ip_dst_addr = pcb.remote_ip;

		pbuf.tcp_src_port = pcb.local_port;
		pbuf.tcp_dst_port = pcb.remote_port;

		return pbuf;
	}//atp_create_init_msg
}//atp_utils
