package com.mirera.android.vhdvideo;

import static com.mirera.android.vhdvideo.tcp_defs.*;

import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

/**
 * Helpers shared by the TCP code: pcb lookup, list bookkeeping, the fast and slow timers, output
 * to the tunnel or TUN device, and receive window updates. Direction NET_FACING_PCB is the network
 * side, and any other value is treated as the terminal side.
 */
public class tcp_utils
{
	private static final String TAG = "TCP_UTILS";

	static long tcp_fine_ticks = 0; // fast timer tick count
	static long tcp_coarse_ticks = 0; // slow timer tick count
	/**
	 * Shift counts applied to rto on each retransmission, indexed by nrtx. From the seventh retry
	 * on, the factor stays at 2^7. The 13 entries cover nrtx 0..12, and tcp_slowtmr removes a pcb
	 * once nrtx reaches 12.
	 */
	final static byte[] tcp_backoff = { 1, 2, 3, 4, 5, 6, 7, 7, 7, 7, 7, 7, 7 };
	/**
	 * Slow ticks between zero window probes, indexed by zero_wind_backoff - 1. Once the last entry
	 * is reached, a probe follows every 120 ticks.
	 */
	final static byte[] tcp_persist_backoff = { 3, 6, 12, 24, 48, 96, 120 };

	/**
	 * Because the slow timer runs on every other call, one coarse tick equals two fine ticks.
	 */
	static boolean slow_tick = false; // every other tcp_tmr call runs the slow timer as well.
	static int pcbs_stats_report_timer = 0;
	final static int PCBS_STATS_REPORT_INTERVAL = 500;

	// Find tcp_pcb struct with the same port and IP pairs from a list - used in tcp_input
	// returns pcb struct or null if not found
	static tcp_pcb find_pcb( List<tcp_pcb> pcb_store, int local_ip, int local_port, int remote_ip, int remote_port, boolean use_lru )
	{
		tcp_pcb ret = null;
		int iter_idx;
		int store_size = pcb_store.size();
		tcp_pcb pcb;

		if ( store_size == 0 )
		{
			return null;
		}

		// Searches from the tail, so entries moved to the end by earlier hits are found first.
		for ( iter_idx = store_size - 1; iter_idx >= 0; iter_idx-- )
		{
			pcb = pcb_store.get( iter_idx );

			// All four values must match. A pcb that differs only in one port is a different
			// connection.
			if ( pcb.remote_port == remote_port && pcb.local_port == local_port && pcb.remote_ip == remote_ip && pcb.local_ip == local_ip )
			{
				// move the hit to the end of the list to mimic an LRU cache
				if ( iter_idx < store_size - 1 && use_lru )
				{
					// remove returns the element, and add appends it. A hit that is already last
					// is not moved.
					pcb_store.add( pcb_store.remove( iter_idx ) );
				}
				ret = pcb;

				break;
			}
		}
		return ret;
	}

	// Add a pcb to the active list of its direction
	static final void TCP_REG_ACTIVE( tcp_pcb pcb )
	{
		// Each list is changed only under its own lock, and the changed flag is set inside the
		// same block.
		if ( pcb.conn_direction == NET_FACING_PCB )
		{
			synchronized ( pcb_lists.net_pcbs_lock )
			{
				DroidProxyService.pcb_store.net_active_pcbs.add( pcb );
				DroidProxyService.pcb_store.net_active_pcbs_changed = true;
			}
			if ( LogCtl.VERB )
				Log.v( TAG, String.format( "added new s_id=%d to net_active list", pcb.session_id ) );
		}
		else
		{
			synchronized ( pcb_lists.term_pcbs_lock )
			{
				DroidProxyService.pcb_store.term_active_pcbs.add( pcb );
				DroidProxyService.pcb_store.term_active_pcbs_changed = true;
			}
			if ( LogCtl.VERB )
				Log.v( TAG, String.format( "added new s_id=%d to term_active list", pcb.session_id ) );
		}
	}

	// Remove a pcb from the active list of its direction
	static final void TCP_RMV_ACTIVE( tcp_pcb pcb )
	{
		if ( pcb.conn_direction == NET_FACING_PCB )
		{
			synchronized ( pcb_lists.net_pcbs_lock )
			{
				DroidProxyService.pcb_store.net_active_pcbs.remove( pcb );
				DroidProxyService.pcb_store.net_active_pcbs_changed = true;
			}
			if ( LogCtl.VERB )
				Log.v( TAG, String.format( "removed s_id=%d from net_active list", pcb.session_id ) );
		}
		else
		{
			synchronized ( pcb_lists.term_pcbs_lock )
			{
				DroidProxyService.pcb_store.term_active_pcbs.remove( pcb );
				DroidProxyService.pcb_store.term_active_pcbs_changed = true;
			}
			if ( LogCtl.VERB )
				Log.v( TAG, String.format( "removed s_id=%d from term_active list", pcb.session_id ) );
		}
	}

	// Remove a pcb from its active or time-wait list, purge its queues and mark it closed.
	// "by" identifies the caller in the log.
	static final void tcp_pcb_remove( tcp_pcb pcb, int by ) throws Exception
	{
		if ( pcb.conn_direction == NET_FACING_PCB )
		{
			synchronized ( pcb_lists.net_pcbs_lock )
			{
				// A pcb sits on either the active or the time-wait list, so the time-wait list is
				// tried only when the active remove fails.
				if ( !DroidProxyService.pcb_store.net_active_pcbs.remove( pcb ) )
					DroidProxyService.pcb_store.net_timewait_pcbs.remove( pcb );
			}
		}
		else
		{
			synchronized ( pcb_lists.term_pcbs_lock )
			{
				if ( !DroidProxyService.pcb_store.term_active_pcbs.remove( pcb ) )
					DroidProxyService.pcb_store.term_timewait_pcbs.remove( pcb );
			}
		}
		// Purge does nothing in TS_CLOSED, TS_TIME_WAIT and TS_LISTEN, so queued segments survive it there and trip
		// the leak checks below.
		tcp_pcb_purge( pcb );

		// flush a pending delayed ACK
		if ( pcb.state != TS_TIME_WAIT && pcb.state != TS_LISTEN && ( pcb.flags & TF_ACK_DELAY ) != 0 )
		{
			pcb.flags |= TF_ACK_NOW;
			tcp_out.tcp_output( pcb );
		}

		// Any segment still queued at this point raises an exception instead of being dropped with
		// the pcb.
		if ( !pcb.unsent.isEmpty() )
			throw new Exception( String.format( "unsent segments leaking (buf_id=%d ...)", pcb.unsent.get( 0 ).buf_id ) );
		if ( !pcb.unacked.isEmpty() )
			throw new Exception( String.format( "unacked segments leaking (buf_id=%d ...)", pcb.unacked.get( 0 ).buf_id ) );
		if ( !pcb.ooseq.isEmpty() )
			throw new Exception( String.format( "ooseq segments leaking (buf_id=%d ...)", pcb.ooseq.get( 0 ).buf_id ) );

		// The pcb is marked closed only after it is off its list and its queues are checked.
		pcb.state = TS_CLOSED;
		if ( LogCtl.WARN )
			Log.w( TAG, String.format( "s_id=%d removed from list, purged and set to TS_CLOSED (by %d)", pcb.session_id, by ) );
	}

	// Free all queued segments of a pcb unless it is closed, listening or in time-wait
	static final void tcp_pcb_purge( tcp_pcb pcb ) throws Exception
	{
		if ( pcb.state != TS_CLOSED && pcb.state != TS_TIME_WAIT && pcb.state != TS_LISTEN )
		{
			if ( LogCtl.DEBUG )
				Log.d( TAG, "tcp_pcb_purge" );
			if ( !pcb.unsent.isEmpty() && LogCtl.DEBUG )
				Log.d( TAG, "tcp_pcb_purge: not all data sent" );
			if ( !pcb.unacked.isEmpty() && LogCtl.DEBUG )
				Log.d( TAG, "tcp_pcb_purge: data left on unacked" );
			if ( !pcb.received.isEmpty() && LogCtl.DEBUG )
				Log.d( TAG, "tcp_pcb_purge: data left on received" );
			if ( !pcb.ooseq.isEmpty() && LogCtl.DEBUG )
				Log.d( TAG, "tcp_pcb_purge: data left on ooseq" );

			tcp_segs_free( pcb.ooseq );
			pcb.ooseq.clear();
			// -1 stops the retransmission timer, because tcp_slowtmr advances rtime only when it
			// is >= 0.
			pcb.rtime = -1;
			tcp_segs_free( pcb.received );
			tcp_segs_free( pcb.unsent );
			tcp_segs_free( pcb.unacked );
			pcb.received.clear();
			pcb.unsent.clear();
			pcb.unacked.clear();
		}
	}

	// Drop a connection, optionally sending a RST to the peer. Network side connections are handed to ATP.
	static final void tcp_abandon( tcp_pcb pcb, boolean reset, int by ) throws Exception
	{
		long snd_nxt, rcv_nxt;

		if ( pcb == null )
			return;

		// Network-side pcbs are handed to atp_abandon and never reach the code below.
		if ( pcb.conn_direction == NET_FACING_PCB )
		{
			atp_utils.atp_abandon( pcb, reset );
			return;
		}

		if ( LogCtl.WARN )
			Log.w( TAG, String.format( "tcp_abandon: s_id=%d reset=%b (by %d)", pcb.session_id, reset, by ) );

		if ( pcb.state == TS_TIME_WAIT )
		{
			tcp_pcb_remove( pcb, 5 );
		}
		else
		{
			// The sequence numbers are saved before removal, so the RST carries the values the
			// peer last saw.
			snd_nxt = pcb.snd_nxt;
			rcv_nxt = pcb.rcv_nxt;
			if ( pcb.conn_direction == NET_FACING_PCB )
			{
				tcp_pcb_remove( pcb, 6 );
				DroidProxyService.pcb_store.net_active_pcbs_changed = true;
			}
			else
			{
				tcp_pcb_remove( pcb, 7 );
				DroidProxyService.pcb_store.term_active_pcbs_changed = true;
			}
			if ( !pcb.unacked.isEmpty() )
				tcp_segs_free( pcb.unacked );
			if ( !pcb.unsent.isEmpty() )
				tcp_segs_free( pcb.unsent );
			if ( !pcb.ooseq.isEmpty() )
				tcp_segs_free( pcb.ooseq );
			if ( reset )
			{
				if ( LogCtl.DEBUG )
					Log.d( TAG, "tcp_abandon: sending RST" );
				// The RST is built from saved values and the pcb's addresses after the pcb has
				// left its list.
				tcp_out.tcp_rst( snd_nxt, rcv_nxt, pcb.local_ip, pcb.remote_ip, pcb.local_port, pcb.remote_port, pcb.conn_direction );
			}
		}
	}

	// Update the receive window size announced to remote side, return how much the change was
	static final int tcp_update_rcv_ann_wnd( tcp_pcb pcb ) throws Exception
	{
		int new_adv_amount = 0;
		// Right edge the current window would announce. For example, rcv_nxt 1000 with rcv_wnd
		// 46400 gives 47400.
		final long new_rcv_ann_wnd = pcb.rcv_nxt + pcb.rcv_wnd;

		long new_rcv_ann_wnd_diff = 0;

		int min_adv_increment = 0;

		// only advertise a larger window once it grew by at least one mss (capped at 23200)
		min_adv_increment = 23200 >= pcb.mss ? pcb.mss : 23200;

		// The return value is the growth of the right edge, which tcp_recved compares with TCP_WND_UPDATE_THRESHOLD.
		if ( new_rcv_ann_wnd >= pcb.rcv_ann_right_edge + min_adv_increment )
		{
			pcb.rcv_ann_wnd = pcb.rcv_wnd;
			new_adv_amount = (int) ( new_rcv_ann_wnd - pcb.rcv_ann_right_edge );
		}
		else if ( pcb.rcv_nxt > pcb.rcv_ann_right_edge )
		{
			// Data has already been accepted past the announced edge, so a zero window is
			// announced.
			pcb.rcv_ann_wnd = 0;
		}
		else
		{
			// keep the previously announced right edge
			new_rcv_ann_wnd_diff = pcb.rcv_ann_right_edge - pcb.rcv_nxt;

			// The window header field is 16 bits, so the remaining announced window must fit in
			// 0..65535.
			if ( new_rcv_ann_wnd_diff > 0xFFFFL )
			{
				throw new Exception( "new_rcv_ann_wnd > 0xffffL??" );
			}
			pcb.rcv_ann_wnd = (int) ( new_rcv_ann_wnd_diff & 0xFFFFL );
		}
		return new_adv_amount;
	}

	// Allocate a pbuf and create a tcp header and ip header for output
	static final PacketBuffer tcp_output_alloc_header( tcp_pcb pcb, int optlen, int datalen, long seq_num ) throws Exception
	{
		PacketBuffer buf = DroidProxyService.allocate_pbuf();
		if ( buf == null )
		{
			Log.e( TAG, "tcp_output_alloc_header: could not allocate memory for pbuf" );
			return null;
		}

		buf.tcp_src_port = pcb.local_port;
		buf.tcp_dst_port = pcb.remote_port;
		buf.tcp_seq_num = seq_num;
		buf.tcp_ack_num = pcb.rcv_nxt;
		// TCP header length in bytes: TCP_HLEN plus options.
		buf.tcp_data_offset = TCP_HLEN + optlen;
		buf.tcp_flags = PacketBuffer.TCP_ACK;

		buf.tcp_wind_size = pcb.rcv_ann_wnd;
		buf.tcp_csum = 0;
		buf.tcp_urgent_ptr = 0;

		buf.tcp_len = datalen;

		buf.ip_src_addr = pcb.local_ip;
		buf.ip_dst_addr = pcb.remote_ip;
		buf.ip_hlen = ip_info.IP_HDR_LEN;
		// For example, optlen 0 and datalen 100 give 20 + 20 + 100 = 140.
		buf.ip_tot_len = buf.ip_hlen + buf.tcp_data_offset + buf.tcp_len;

		// Records the edge this header announces. tcp_update_rcv_ann_wnd measures window growth
		// against it.
		pcb.rcv_ann_right_edge = pcb.rcv_nxt + pcb.rcv_ann_wnd;
		return buf;
	}

	// Write an ip packet out: NET_FACING_PCB goes into the UDP tunnel, TERM_FACING_PCB to the TUN interface
	static final void ip_output( int conn_direction, PacketBuffer buf ) throws Exception
	{
		int ret = 0;

		if ( buf.ip_tot_len == 0 )
		{
			if ( LogCtl.WARN )
				Log.w( TAG, "ip_output() called with 0 ip length!" );
			return;
		}

		// we want to capture the packet as soon output writes to tun
		if ( LogCtl.FRAME_CAPTURE )
			capture_frame( buf.data, buf.buf_offset, buf.ip_tot_len, conn_direction, true );

		if ( LogCtl.DEBUG )
			Log.d( TAG, String.format( "ip_output: (conn_dir=%d) seqno=%d ackno=%d tot_len=%d", conn_direction, buf.get_tcp_seq_num(), buf.get_tcp_ack_num(),
					buf.get_tot_length() ) );

		if ( conn_direction == NET_FACING_PCB )
		{
			if ( LogCtl.DEBUG )
				Log.d( "ip_output", "writing (" + buf.ip_tot_len + ") bytes into UDP tunnel" );
			DroidProxyService.tunnel.write( ByteBuffer.wrap( buf.data, buf.buf_offset, buf.ip_tot_len ) );
		}
		else if ( conn_direction == TERM_FACING_PCB )
		{
			if ( LogCtl.DEBUG )
				Log.d( "ip_output", "writing (" + buf.ip_tot_len + ") bytes to android TUN interface" );
			// A short write is treated as an error, since a partial IP packet cannot be written
			// again in place.
			ret = DroidProxyJNILib.jwrite( DroidProxyService.tun_native_fd, buf.data, buf.buf_offset, buf.ip_tot_len );
			if ( ret != buf.ip_tot_len )
				throw new Exception( "ip_output: tun_native_fd jwrite error, len=" + buf.ip_tot_len + ", ret=" + ret );
		}
		else
		{
			throw new Exception( "Bad conn_dir: " + conn_direction );
		}
	}

	// ATP frames always go out through the UDP tunnel
	static final void atp_output( PacketBuffer buf ) throws Exception
	{
		if ( buf.atp_tot_len == 0 )
		{
			if ( LogCtl.WARN )
				Log.w( TAG, "atp_output() called with 0 atp length!" );
			return;
		}

		// we want to capture the packet as soon as output writes to atp wrapper class
		if ( LogCtl.FRAME_CAPTURE )
			capture_frame( buf.data, buf.buf_offset, buf.atp_tot_len, NET_FACING_PCB, false );

		if ( LogCtl.DEBUG )
			Log.d( TAG, String.format( "atp_output: (conn_dir=%d) mtype=%d tot_len=%d", NET_FACING_PCB, buf.atp_mtype, buf.atp_tot_len ) );

		if ( LogCtl.DEBUG )
			Log.d( "atp_output", "writing (" + buf.atp_tot_len + ") bytes into UDP tunnel" );
		DroidProxyService.tunnel.write( ByteBuffer.wrap( buf.data, buf.buf_offset, buf.atp_tot_len ) );
	}

	// Insert a pbuf_struct at appropriate place into a supplied list. Also check if it overlaps with other data.
	static final void insert_pbuf_to_list( List<PacketBuffer> l, PacketBuffer pbuf, boolean require_no_overlap ) throws Exception
	{
		int num_iter = 0;
		int store_size = l.size();
		PacketBuffer next;
		PacketBuffer back_link_buf = null;

		if ( l.isEmpty() )
		{
			l.add( pbuf ); // set as the first element
			pbuf.buf_state = PacketBuffer.PBUF_TAKEN;
			return;
		}

		back_link_buf = l.get( store_size - 1 );
		// The list is kept in ascending tcp_seq_num order. Comparisons are plain numeric order of
		// the long values.
		if ( TCP_SEQ_LT( back_link_buf.tcp_seq_num, pbuf.tcp_seq_num ) ) // FIFO normal case
		{
			l.add( pbuf ); // set as the last element
			pbuf.buf_state = PacketBuffer.PBUF_TAKEN;

			// The overlap check runs after insertion, so on exception the pbuf is already in the
			// list as PBUF_TAKEN.
			if ( require_no_overlap && TCP_SEQ_LT( pbuf.tcp_seq_num, back_link_buf.tcp_seq_num + back_link_buf.tcp_len ) )
				throw new Exception( TAG + String.format( " data overlap 1: %d + %d > %d", back_link_buf.tcp_seq_num, back_link_buf.tcp_len, pbuf.tcp_seq_num ) );
		}
		else if ( back_link_buf.tcp_seq_num == pbuf.tcp_seq_num )
		{
			// A repeat of the same sequence number must have the same length; otherwise it is an
			// error.
			if ( back_link_buf.tcp_len != pbuf.tcp_len )
				throw new Exception( TAG + String.format( " discarded dup seqnos w/ different length 1: %d, len: old %d new %d", back_link_buf.tcp_seq_num, back_link_buf.tcp_len, pbuf.tcp_len ) );
			if ( LogCtl.VERB )
				Log.v( TAG, String.format( "discarded dup seqno 1: %d:%d", pbuf.tcp_seq_num, pbuf.tcp_len ) );
			// A duplicate is not inserted and its buf_state is left unchanged.
			return;
		}
		else if ( store_size == 1 )
		{
			// With one element that is not below pbuf and not equal to it, pbuf goes in front.
			l.add( 0, pbuf ); // set as the first element
			pbuf.buf_state = PacketBuffer.PBUF_TAKEN;
			if ( require_no_overlap && TCP_SEQ_LT( back_link_buf.tcp_seq_num, pbuf.tcp_seq_num + pbuf.tcp_len ) )
				throw new Exception( TAG + String.format( " data overlap 2: %d + %d > %d", pbuf.tcp_seq_num, pbuf.tcp_len, back_link_buf.tcp_seq_num ) );
		}
		else
		{
			// Head and tail are checked first, so the loop below only handles inserts strictly
			// between them.
			back_link_buf = l.get( 0 );
			if ( TCP_SEQ_LT( pbuf.tcp_seq_num, back_link_buf.tcp_seq_num ) ) // goes before the head
			{
				l.add( 0, pbuf ); // set as the first element
				pbuf.buf_state = PacketBuffer.PBUF_TAKEN;
				if ( require_no_overlap && TCP_SEQ_LT( back_link_buf.tcp_seq_num, pbuf.tcp_seq_num + pbuf.tcp_len ) )
					throw new Exception( TAG + String.format( " data overlap 3: %d + %d > %d", pbuf.tcp_seq_num, pbuf.tcp_len, back_link_buf.tcp_seq_num ) );
			}
			else if ( back_link_buf.tcp_seq_num == pbuf.tcp_seq_num )
			{
				if ( back_link_buf.tcp_len != pbuf.tcp_len )
					throw new Exception( TAG + String.format( " discarded dup seqnos 2 w/ different length 2: %d, len: old %d new %d", back_link_buf.tcp_seq_num, back_link_buf.tcp_len, pbuf.tcp_len ) );
				if ( LogCtl.VERB )
					Log.v( TAG, String.format( "discarded dup seqno 2: %d:%d", pbuf.tcp_seq_num, pbuf.tcp_len ) );
				return;
			}
			else
			{
				// Starts at the second-to-last entry, since the last one was compared above.
				for ( num_iter = store_size - 2; num_iter >= 0; num_iter-- )
				{
					back_link_buf = l.get( num_iter );

					// The following neighbour is fetched only when overlap must be checked on both
					// sides.
					if ( require_no_overlap )
						next = l.get( num_iter + 1 );
					else
						next = null;

					if ( TCP_SEQ_LT( back_link_buf.tcp_seq_num, pbuf.tcp_seq_num ) )
					{
						l.add( num_iter + 1, pbuf ); // insert after back_link_buf
						pbuf.buf_state = PacketBuffer.PBUF_TAKEN;
						if ( require_no_overlap )
						{
							if ( TCP_SEQ_LT( pbuf.tcp_seq_num, back_link_buf.tcp_seq_num + back_link_buf.tcp_len ) )
								throw new Exception( TAG + String.format( " data overlap 4a: %d + %d > %d", back_link_buf.tcp_seq_num, back_link_buf.tcp_len, pbuf.tcp_seq_num ) );
							// need to check with next pbuf too
							if ( TCP_SEQ_LT( next.tcp_seq_num, pbuf.tcp_seq_num + pbuf.tcp_len ) )
								throw new Exception( TAG + String.format( " data overlap 4b: %d + %d > %d", pbuf.tcp_seq_num, pbuf.tcp_len, next.tcp_seq_num ) );
						}
						return;
					}
					else if ( back_link_buf.tcp_seq_num == pbuf.tcp_seq_num )
					{
						if ( back_link_buf.tcp_len != pbuf.tcp_len )
							throw new Exception( TAG + String.format( " discard dup seqnos w/ different length 2: %d, len: old %d new %d", back_link_buf.tcp_seq_num, back_link_buf.tcp_len, pbuf.tcp_len ) );
						return;
					}
				}
				// Reached only if no entry is below pbuf and none equals it, which the head check
				// above excludes for a sorted list.
				throw new Exception( TAG + String.format( "failed to insert pbuf: %d:%d", pbuf.tcp_seq_num, pbuf.tcp_len ) );
			}
		}
	}

	// Log the buffers queued on a pcb
	static final void list_pcb_pbufs( tcp_pcb pcb )
	{
		if ( !pcb.unsent.isEmpty() )
		{
			if ( LogCtl.VERB )
				Log.v( TAG, "unsent:" );
			synchronized ( pcb.unsent )
			{
				for ( PacketBuffer pb : pcb.unsent )
				{
					if ( LogCtl.VERB )
						Log.v( TAG, String.format( "buf_id=%d %d:%d", pb.buf_id, pb.tcp_seq_num, pb.tcp_len ) );
				}
			}
		}
		if ( !pcb.unacked.isEmpty() )
		{
			if ( LogCtl.VERB )
				Log.v( TAG, "unacked:" );
			synchronized ( pcb.unacked )
			{
				for ( PacketBuffer pb : pcb.unacked )
				{
					if ( LogCtl.VERB )
						Log.v( TAG, String.format( "buf_id=%d %d:%d", pb.buf_id, pb.tcp_seq_num, pb.tcp_len ) );
				}
			}
		}
		if ( !pcb.ooseq.isEmpty() )
		{
			if ( LogCtl.VERB )
				Log.v( TAG, "ooseq:" );
			synchronized ( pcb.ooseq )
			{
				for ( PacketBuffer pb : pcb.ooseq )
				{
					if ( LogCtl.VERB )
						Log.v( TAG, String.format( "buf_id=%d %d:%d", pb.buf_id, pb.tcp_seq_num, pb.tcp_len ) );
				}
			}
		}
	}

	// Dump pcb list stats to the log
	static final void dump_pcbs_stats()
	{
		int pcb_idx = 1;

		Log.w( TAG, String.format( ">>>> pbuf freeList: %d (of %d)", DroidProxyService.pbuf_freelist_size(), DroidProxyService.PACKET_BUFFER_POOL_SIZE ) );

		Log.w( TAG, String.format( ">>>> net_active_pcbs (%d):", DroidProxyService.pcb_store.net_active_pcbs.size() ) );
		for ( tcp_pcb pcb : DroidProxyService.pcb_store.net_active_pcbs )
		{
			Log.w( TAG, String.format( "%d: (s_id=%d uid=%d) state=%d us_sz=%d ua_sz=%d o_sz=%d r_sz=%d last_act=%d rcv=%d sent=%d", pcb_idx, pcb.session_id, pcb.uid, pcb.state,
					pcb.unsent.size(), pcb.unacked.size(), pcb.ooseq.size(), pcb.received.size(), pcb.last_act_tmr, pcb.data_rcved, pcb.data_sent ) );
			pcb_idx++;
		}

		pcb_idx = 1;
		Log.w( TAG, String.format( ">>>> term_active_pcbs (%d):", DroidProxyService.pcb_store.term_active_pcbs.size() ) );
		for ( tcp_pcb pcb : DroidProxyService.pcb_store.term_active_pcbs )
		{
			Log.w( TAG, String.format( "%d: (s_id=%d uid=%d) state=%d us_sz=%d ua_sz=%d o_sz=%d r_sz=%d last_act=%d rcv=%d sent=%d", pcb_idx, pcb.session_id, pcb.uid, pcb.state,
					pcb.unsent.size(), pcb.unacked.size(), pcb.ooseq.size(), pcb.received.size(), pcb.last_act_tmr, pcb.data_rcved, pcb.data_sent ) );
			pcb_idx++;
		}

		pcb_idx = 1;
		Log.w( TAG, String.format( ">>>> net_timewait_pcbs (%d):", DroidProxyService.pcb_store.net_timewait_pcbs.size() ) );
		for ( tcp_pcb pcb : DroidProxyService.pcb_store.net_timewait_pcbs )
		{
			Log.w( TAG, String.format( "%d: (s_id=%d uid=%d) state=%d us_sz=%d ua_sz=%d o_sz=%d r_sz=%d last_act=%d rcv=%d sent=%d", pcb_idx, pcb.session_id, pcb.uid, pcb.state,
					pcb.unsent.size(), pcb.unacked.size(), pcb.ooseq.size(), pcb.received.size(), pcb.last_act_tmr, pcb.data_rcved, pcb.data_sent ) );
			pcb_idx++;
		}

		pcb_idx = 1;
		Log.w( TAG, String.format( ">>>> term_timewait_pcbs (%d):", DroidProxyService.pcb_store.term_timewait_pcbs.size() ) );
		for ( tcp_pcb pcb : DroidProxyService.pcb_store.term_timewait_pcbs )
		{
			Log.w( TAG, String.format( "%d: (s_id=%d uid=%d) state=%d us_sz=%d ua_sz=%d o_sz=%d r_sz=%d last_act=%d rcv=%d sent=%d", pcb_idx, pcb.session_id, pcb.uid, pcb.state,
					pcb.unsent.size(), pcb.unacked.size(), pcb.ooseq.size(), pcb.received.size(), pcb.last_act_tmr, pcb.data_rcved, pcb.data_sent ) );
			pcb_idx++;
		}
		Log.w( TAG, String.format( ">>>> Current tcp_coarse_ticks=%d", tcp_coarse_ticks ) );
	}

	// Builds a pcap-style record header (timestamp, captured and original length, direction) for a frame.
	// The header is not written anywhere yet.
	static final synchronized void capture_frame( final byte frame_buf[], int offs, int req_len, int conn_dir, boolean fromnet )
	{
		int caplen, len;
		long usecs, tv_secs;
		byte[] framebuf;

		caplen = req_len;
		len = req_len;
		// At most 256 bytes are captured, while the original length keeps the full size.
		if ( caplen > 256 )
			caplen = 256;

		framebuf = new byte[20];

		long system_millis = System.currentTimeMillis();
		// For example, 1234567 ms gives tv_secs 1234 and usecs 567000.
		tv_secs = system_millis / 1000;
		usecs = ( system_millis - tv_secs * 1000 ) * 1000;

		// Direction 1 frames count one extra byte in both lengths, so a 300 byte frame gives
		// caplen 257 and len 301.
		if ( conn_dir == NET_FACING_PCB ){
			len += 1;
			caplen += 1;
		}

		// seconds, big endian
		framebuf[0] = (byte) ( ( tv_secs & ~0xFFFFFFL ) >>> 24 );
		framebuf[1] = (byte) ( ( tv_secs & 0xFF0000L ) >>> 16 );
		framebuf[2] = (byte) ( ( tv_secs & 0xFF00L ) >>> 8 );
		framebuf[3] = (byte) ( tv_secs & 0xFFL );

		// microseconds, big endian
		framebuf[4] = (byte) ( ( usecs & ~0xFFFFFFL ) >>> 24 );
		framebuf[5] = (byte) ( ( usecs & 0xFF0000L ) >>> 16 );
		framebuf[6] = (byte) ( ( usecs & 0xFF00L ) >>> 8 );
		framebuf[7] = (byte) ( usecs & 0xFFL );

		// captured length
		framebuf[8] = (byte) 0;
		framebuf[9] = (byte) 0;
		framebuf[10] = (byte) ( ( caplen & 0xFF00 ) >>> 8 );
		framebuf[11] = (byte) ( caplen & 0xFF );

		// original length
		framebuf[12] = (byte) 0;
		framebuf[13] = (byte) 0;
		framebuf[14] = (byte) ( ( len & 0xFF00 ) >>> 8 );
		framebuf[15] = (byte) ( len & 0xFF );

		// direction flag
		framebuf[16] = (byte) ( fromnet ? 1 : 0 );
	}

	// Main tcp timer: runs the fast timer on every call and the slow timer on every other call
	static void tcp_tmr() throws Exception
	{
		tcp_fine_ticks++;
		// tcp_input with a null buffer runs a timer: its input mode picks the fast or the slow timer.
		tcp_in.tcp_input( null, TCP_INPUT_MODE_FASTTMR );

		if ( slow_tick )
		{
			tcp_coarse_ticks++;
			tcp_in.tcp_input( null, TCP_INPUT_MODE_SLOWTMR );
			slow_tick = false;
		}
		else
		{
			slow_tick = true;
		}
	}

	// Slow timer: scans the active and time-wait lists, removes stuck connections and
	// drives the retransmission, persist and keepalive timers.
	static void tcp_slowtmr() throws Exception
	{
		boolean removePcb;
		tcp_pcb pcb = null;
		Iterator<tcp_pcb> iter;
		List<tcp_pcb> store = null;
		Object store_lock;

		// Post-increment with > 500 dumps stats once every 502 slow ticks.
		if ( pcbs_stats_report_timer++ > PCBS_STATS_REPORT_INTERVAL )
		{
			dump_pcbs_stats();
			pcbs_stats_report_timer = 0;
		}

		store = DroidProxyService.pcb_store.net_active_pcbs;
		store_lock = pcb_lists.net_pcbs_lock;
		while ( store != null )
		{ // net and term lists are handled identically, so reuse the loop

			synchronized ( store_lock )
			{
				iter = store.iterator();
				while ( iter.hasNext() )
				{
					pcb = iter.next();
					removePcb = false;

					// this switch takes care of removing active pcbs
					switch ( pcb.state )
					{
					case TS_CLOSED:
						if ( LogCtl.WARN )
							Log.w( TAG, "tcp_slowtmr: active pcb->state == TS_CLOSED!? removing pcb=" + pcb.session_id );
						removePcb = true;
						break;

					case TS_FIN_WAIT_2:
						// TF_RXCLOSED is set by tcp_close. Only pcbs closed through it time out
						// here, after 640 coarse ticks without activity.
						if ( ( pcb.flags & TF_RXCLOSED ) != 0 && tcp_coarse_ticks - pcb.last_act_tmr > 640L )
						{
							if ( LogCtl.WARN )
								Log.w( TAG, String.format( "tcp_slowtmr: removing s_id=%d stuck in FIN_WAIT_2", pcb.session_id ) );
							removePcb = true;
						}
						break;

					case TS_LAST_ACK:
						if ( tcp_coarse_ticks - pcb.last_act_tmr > 80L )
						{
							if ( LogCtl.WARN )
								Log.w( TAG, String.format( "tcp_slowtmr: removing s_id=%d stuck in LAST_ACK", pcb.session_id ) );
							removePcb = true;
						}
						break;

					case TS_SYN_RCVD:
						if ( tcp_coarse_ticks - pcb.last_act_tmr > 640L )
						{
							if ( LogCtl.WARN )
								Log.w( TAG, String.format( "tcp_slowtmr: removing s_id=%d stuck in SYN_RCVD", pcb.session_id ) );
							removePcb = true;
						}
						break;

					case TS_SYN_SENT:
						// SYN_SENT gives up after TCP_SYNMAXRTX retransmissions. Other states reach the limit
						// of TCP_MAXRTX below.
						if ( pcb.nrtx >= TCP_SYNMAXRTX )
						{
							if ( LogCtl.WARN )
								Log.w( TAG, "tcp_slowtmr: max SYN retries reached. remove pcb=" + pcb.session_id );
							removePcb = true;
						}
						break;

					case TS_TIME_WAIT:
						Log.e( TAG, "tcp_slowtmr: active pcb state is TS_TIME_WAIT? pcb=" + pcb.session_id );
						removePcb = true;
						break;

					default:
						// nothing special to do
						break;
					}

					// this part deals with timeouts via retransmission 
					if ( !removePcb )
					{
						// This removal keeps nrtx below TCP_MAXRTX, so tcp_backoff[nrtx] further down
						// stays in range.
						if ( pcb.nrtx >= TCP_MAXRTX )
						{
							if ( LogCtl.WARN )
								Log.w( TAG, "tcp_slowtmr: max DATA retries reached, remove pcb=" + pcb.session_id );
							removePcb = true;
						}
					}

					if ( !removePcb )
					{
						if ( pcb.zero_wind_backoff > 0 )
						{
							pcb.persist_cnt++;
							// With zero_wind_backoff 1 the first probe comes after 3 ticks, then
							// after 6, 12 and so on.
							if ( pcb.persist_cnt >= tcp_persist_backoff[pcb.zero_wind_backoff - 1] ) // index starts from 0
							{
								pcb.persist_cnt = 0;
								// Stops at the table length, so the index never exceeds 6.
								if ( pcb.zero_wind_backoff < tcp_persist_backoff.length )
									pcb.zero_wind_backoff++;
								tcp_out.tcp_zero_window_probe( pcb );
							}
						}
						else
						{ // not in zero window state
							// retransmit if there is something unacked and the retransmission timer expired
							if ( !pcb.unacked.isEmpty() )
							{
								if ( pcb.rtime >= pcb.rto )
								{
									if ( LogCtl.DEBUG )
										Log.d( TAG, String.format( "tcp_slowtmr: rtime %d rto %d", pcb.rtime, pcb.rto ) );
									// In SYN_SENT, rto is not backed off.
									if ( pcb.state != TS_SYN_SENT )
									{
										// exponential backoff from the measured rto, not from the one already backed off
										pcb.rto = (short) ( Math.max( pcb.rtt_tracker.getAverage(), 1 ) << tcp_backoff[pcb.nrtx] );
										if ( LogCtl.DEBUG )
											Log.d( TAG, String.format( "tcp_slowtmr: doubled rto to %d", pcb.rto ) );
									}
									pcb.rtime = 0; // reset timer
									// congestion control on loss
									if ( LogCtl.DEBUG )
										Log.d( TAG, String.format( "tcp_slowtmr: (old) cwnd=%d snd_wnd=%d ssthresh=%d", pcb.cwnd, pcb.snd_wnd, pcb.ssthresh ) );
									// Half of min(cwnd, snd_wnd), but at least 2 * mss. For cwnd
									// 8000, snd_wnd 6000 and mss 1460 the result is 3000, and cwnd
									// drops to 1460.
									pcb.ssthresh = ( ( pcb.cwnd < pcb.snd_wnd ? pcb.cwnd : pcb.snd_wnd ) >>> 1 ); // bitshift for divide by 2
									if ( pcb.ssthresh < ( pcb.mss << 1 ) )
										pcb.ssthresh = pcb.mss << 1;
									pcb.cwnd = pcb.mss; // restart from one segment
									if ( LogCtl.DEBUG )
										Log.d( TAG, String.format( "tcp_slowtmr: (reduced) cwnd=%d snd_wnd=%d ssthresh=%d", pcb.cwnd, pcb.snd_wnd, pcb.ssthresh ) );

									tcp_out.tcp_rexmit_rto( pcb );
								}
							}
							// advance the retransmission timer
							if ( pcb.rtime >= 0 )
								pcb.rtime += 2;
						}

						// drop out-of-sequence data that has been queued too long
						if ( !pcb.ooseq.isEmpty() )
						{
							// Out-of-order data is dropped after 8 * rto coarse ticks with no
							// activity on the pcb.
							if ( tcp_coarse_ticks - pcb.last_act_tmr >= pcb.rto << 3 )
							{
								tcp_segs_free( pcb.ooseq );
								pcb.ooseq.clear();
								if ( LogCtl.DEBUG )
									Log.d( TAG, "tcp_slowtmr: dropping OOSEQ queued data" );
							}
						}
						// keepalive for idle ESTABLISHED and CLOSE_WAIT connections
						if ( ( pcb.state == TS_ESTABLISHED || pcb.state == TS_CLOSE_WAIT ) && tcp_coarse_ticks - pcb.last_act_tmr > TCP_KEEPIDLE_DEFAULT && tcp_coarse_ticks - pcb.last_keep_sent > TCP_KEEPIDLE_DEFAULT )
						{
							tcp_out.tcp_send_keepalive( pcb );
							pcb.keep_cnt_sent++;
							pcb.last_keep_sent = tcp_coarse_ticks;
							if ( LogCtl.DEBUG )
								Log.d( TAG, String.format( "tcp_keepalive sent (s_id=%d), keep_cnt_sent=%d", pcb.session_id, pcb.keep_cnt_sent ) );
						}
					} // endif (!removePcb)
					else
					{ // if( removePcb )
						tcp_pcb_purge( pcb );
						// iter.remove is the only safe removal while iterating. Calling
						// store.remove here would break the iterator.
						iter.remove();
					}
				} // itr.hasNext
			}// synchronized block
			// The loop body runs twice: first the net list under the net lock, then the term list
			// under the term lock.
			if ( store != DroidProxyService.pcb_store.net_active_pcbs )
				break; // done with both lists
			store = DroidProxyService.pcb_store.term_active_pcbs;
			store_lock = pcb_lists.term_pcbs_lock;
		}

		store = DroidProxyService.pcb_store.net_timewait_pcbs;
		store_lock = pcb_lists.net_pcbs_lock;
		while ( store != null )
		{ // net and term lists are handled identically, so reuse the loop

			synchronized ( store_lock )
			{
				iter = store.iterator();
				while ( iter.hasNext() )
				{
					pcb = iter.next();

					// Time-wait lists must hold only TS_TIME_WAIT pcbs. Any other state aborts the
					// whole timer pass.
					if ( pcb.state != TS_TIME_WAIT )
					{
						throw new Exception( "tcp_slowtmr: TIME-WAIT pcb->state != TIME-WAIT" );
					}
					else
					{
						removePcb = false;
						// Time-wait lasts 20 coarse ticks after the last activity.
						if ( tcp_coarse_ticks - pcb.last_act_tmr > 20L )
						{
							if ( LogCtl.WARN )
								Log.w( TAG, String.format( "tcp_slowtmr: removing s_id=%d in TIME_WAIT", pcb.session_id ) );
							removePcb = true;
						}
					}
					if ( removePcb )
					{
						tcp_pcb_purge( pcb );
						iter.remove();
					}
				}
			}// synchronized block

			if ( store != DroidProxyService.pcb_store.net_timewait_pcbs )
				break; // done with both lists
			store = DroidProxyService.pcb_store.term_timewait_pcbs;
			store_lock = pcb_lists.term_pcbs_lock;
		}
	}

	// Fast timer: sends pending delayed ACKs
	static void tcp_fasttmr() throws Exception
	{
		tcp_pcb pcb = null;
		List<tcp_pcb> store = DroidProxyService.pcb_store.net_active_pcbs;
		Object store_lock = pcb_lists.net_pcbs_lock;

		while ( store != null )
		{
			synchronized ( store_lock )
			{
				for ( tcp_pcb pcb_ : store )
				{
					pcb = pcb_;
					if ( ( pcb.flags & TF_ACK_DELAY ) != 0 )
					{
						if ( LogCtl.DEBUG )
							Log.d( TAG, "tcp_fasttmr: delayed ACK" );
						tcp_ack_now( pcb );
						tcp_out.tcp_output( pcb );
						// Both the delayed and immediate ACK bits are cleared after output,
						// whether or not tcp_output sent anything.
						pcb.flags &= ~( TF_ACK_DELAY | TF_ACK_NOW );
					}
				}
			}

			if ( store != DroidProxyService.pcb_store.net_active_pcbs )
				break; // done with both lists
			store = DroidProxyService.pcb_store.term_active_pcbs;
			store_lock = pcb_lists.term_pcbs_lock;
		}
	}

	// Open the receive window by len bytes once the data has been consumed, ACK if it grew enough.
	static void tcp_recved( tcp_pcb pcb, int len ) throws Exception
	{
		int new_adv = 0;

		if ( LogCtl.VERB )
			Log.v( TAG, String.format( "tcp_recved 1: s_id=%d len=%d rcv_wnd=%d rcv_ann_wnd=%d", pcb.session_id, len, pcb.rcv_wnd, pcb.rcv_ann_wnd ) );
		pcb.rcv_wnd += len;
		// The receive window never exceeds TCP_WND. The 23200 cap in tcp_update_rcv_ann_wnd is half
		// of this value.
		if ( pcb.rcv_wnd > TCP_WND )
		{
			pcb.rcv_wnd = TCP_WND;
		}

		new_adv = tcp_update_rcv_ann_wnd( pcb );
		// An ACK is sent at once only when the announced edge grew by at least TCP_WND_UPDATE_THRESHOLD bytes, a
		// quarter of the maximum window. Smaller openings wait for the next ACK.
		if ( new_adv >= TCP_WND_UPDATE_THRESHOLD )
		{
			tcp_ack_now( pcb );
			tcp_out.tcp_output( pcb );
		}
		if ( LogCtl.VERB )
			Log.v( TAG, String.format( "tcp_recved 2: s_id=%d rcv_wnd=%d rcv_ann_wnd=%d", pcb.session_id, pcb.rcv_wnd, pcb.rcv_ann_wnd ) );
	}

	// Free all segments in a list back to the pbuf pool
	static final void tcp_segs_free( List<PacketBuffer> l ) throws Exception
	{
		Iterator<PacketBuffer> iter;

		if ( l.isEmpty() )
			return;
		iter = l.iterator();
		while ( iter.hasNext() )
		{
			PacketBuffer pb = iter.next();
			// Each buffer is unlinked before it is freed, so on return the list is empty.
			iter.remove();
			DroidProxyService.free_pbuf( pb );
		}
	}

	// Perform graceful shutdown by sending a FIN.
	static final int tcp_close( tcp_pcb pcb ) throws Exception
	{
		if ( LogCtl.VERB )
			Log.v( TAG, String.format( "tcp_close: closing in %d state", pcb.state ) );
		// TF_RXCLOSED marks a pcb closed by the application. tcp_slowtmr needs it before timing out
		// FIN_WAIT_2.
		pcb.flags |= TF_RXCLOSED;
		return tcp_close_shutdown( pcb, true );
	}

	// Send a FIN and move to the next closing state; a pcb still in SYN_SENT is just dropped from the active list
	static final int tcp_close_shutdown( tcp_pcb pcb, boolean close_recv_side ) throws Exception
	{
		int ret = 0;

		switch ( pcb.state )
		{
		case TS_SYN_SENT:
			if( pcb.conn_direction == NET_FACING_PCB )
				DroidProxyService.pcb_store.net_active_pcbs.remove( pcb );
			else
				DroidProxyService.pcb_store.term_active_pcbs.remove( pcb );
			// A null pcb skips output below. Callers receive 0 with nothing sent.
			pcb = null;
			break;

		case TS_SYN_RCVD:
		case TS_ESTABLISHED:
			ret = tcp_out.tcp_send_fin( pcb );
			// The state moves only if the FIN was queued. A non-zero result leaves the state
			// unchanged and is returned.
			if ( ret == 0 )
			{
				pcb.state = TS_FIN_WAIT_1;
				if( LogCtl.WARN ) Log.w( TAG, String.format( "moved s_id=%d to TS_FIN_WAIT_1", pcb.session_id  ) ); 
			}
			break;

		case TS_CLOSE_WAIT:
			ret = tcp_out.tcp_send_fin( pcb );
			if ( ret == 0 )
			{
				pcb.state = TS_LAST_ACK;
				if( LogCtl.WARN ) Log.w( TAG, String.format( "moved s_id=%d to TS_LAST_ACK", pcb.session_id  ) ); 
			}
			break;
		default:
			if ( LogCtl.VERB )
				Log.v( TAG, String.format( "tcp_close_shutdown: nothing to do in %d state", pcb.state ) );
			pcb = null;
			break;
		}

		if ( pcb != null && ret == 0 )
		{
			tcp_out.tcp_output( pcb );
		}
		return ret;
	}

	// Move an active pcb to the time-wait list of its direction
	static final void move_pcb_to_tw( tcp_pcb pcb ) throws Exception
	{
		// Purging must happen before the state becomes TS_TIME_WAIT, because tcp_pcb_purge skips pcbs in
		// time-wait.
		tcp_pcb_purge( pcb );

		TCP_RMV_ACTIVE( pcb );
		pcb.state = TS_TIME_WAIT;
		if( LogCtl.WARN ) Log.w( TAG, String.format( "s_id=%d state changed to TS_TIME_WAIT", pcb.session_id  ) ); 
		if( pcb.conn_direction == NET_FACING_PCB ) {
			synchronized ( pcb_lists.net_pcbs_lock ) {
				DroidProxyService.pcb_store.net_timewait_pcbs.add( pcb );
			}
			if( LogCtl.VERB ) Log.v( TAG, String.format( "added s_id=%d to net_tw list", pcb.session_id  ) ); 
		}
		else {
			synchronized ( pcb_lists.term_pcbs_lock ) {
				DroidProxyService.pcb_store.term_timewait_pcbs.add( pcb );
			}
			if( LogCtl.VERB ) Log.v( TAG, String.format( "added s_id=%d to term_tw list", pcb.session_id  ) ); 
		}
	}

	// Reset and drop every pcb in all active and time-wait lists.
	static final void tcp_clear_all_pcbs() throws Exception
	{
		Log.e( TAG, "tcp_clear_all_pcbs called!" );
		Iterator<tcp_pcb> iter;
		List<tcp_pcb> store = DroidProxyService.pcb_store.term_active_pcbs;

		// Every pcb gets a RST and its queued segments freed before being unlinked, including pcbs
		// already in time-wait.
		while ( store != null )
		{ // walk term active, term time-wait, net active and net time-wait in turn
			iter = store.iterator();
			while ( iter.hasNext() )
			{
				tcp_pcb pcb = iter.next();
				// send a RST to kill the connection
				tcp_out.tcp_rst( pcb.snd_nxt, pcb.rcv_nxt, pcb.local_ip, pcb.remote_ip, pcb.local_port, pcb.remote_port, pcb.conn_direction );
				tcp_segs_free( pcb.unsent );
				tcp_segs_free( pcb.unacked );
				tcp_segs_free( pcb.ooseq );
				tcp_segs_free( pcb.received );
				pcb.unsent.clear();
				pcb.unacked.clear();
				pcb.ooseq.clear();
				pcb.received.clear();
				iter.remove();
			}
			if ( store == DroidProxyService.pcb_store.term_active_pcbs )
			{
				store = DroidProxyService.pcb_store.term_timewait_pcbs;
			}
			else if ( store == DroidProxyService.pcb_store.term_timewait_pcbs )
			{
				store = DroidProxyService.pcb_store.net_active_pcbs;
			}
			else if ( store == DroidProxyService.pcb_store.net_active_pcbs )
			{
				store = DroidProxyService.pcb_store.net_timewait_pcbs;
			}
			else if ( store == DroidProxyService.pcb_store.net_timewait_pcbs )
			{
				store = null;
			}
		}
	}

	// Sequence number comparisons, modulo 2^32 so that they hold across a wrap
	final static boolean TCP_SEQ_LT( long lhs, long rhs )
	{
		return (int) ( lhs - rhs ) < 0;
	}

	final static boolean TCP_SEQ_LEQ( long lhs, long rhs )
	{
		return (int) ( lhs - rhs ) <= 0;
	}

	final static boolean TCP_SEQ_GT( long lhs, long rhs )
	{
		return (int) ( lhs - rhs ) > 0;
	}

	final static boolean TCP_SEQ_GEQ( long lhs, long rhs )
	{
		return (int) ( lhs - rhs ) >= 0;
	}

	// True if x <= seq <= y
	final static boolean TCP_SEQ_BETWEEN( long seq, long x, long y )
	{
		// Both bounds are inclusive.
		return ( TCP_SEQ_GEQ( seq, x ) && TCP_SEQ_LEQ( seq, y ) );
	}

	// Flag the pcb to send an ACK
	static final void tcp_ack( tcp_pcb pcb )
	{
		pcb.flags |= TF_ACK_NOW;
	}

	// Flag the pcb to send an ACK immediately
	static final void tcp_ack_now( tcp_pcb pcb )
	{
		pcb.flags |= TF_ACK_NOW;
	}

}
