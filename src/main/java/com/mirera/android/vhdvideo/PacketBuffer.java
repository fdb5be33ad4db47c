/*
 * Holds one IPv4/TCP packet in a reusable byte array and converts between its wire bytes and
 * parsed header fields. extract_headers reads the IP and TCP headers starting at buf_offset into
 * the int and long fields, and fill_headers writes those fields back in network byte order. The
 * single-field getters and setters read or patch bytes directly. Every TCP accessor locates the
 * TCP header at buf_offset plus ip_hlen, so ip_hlen must be set, by extract_headers or by hand,
 * before any of them is used. To build an outgoing packet, set the fields, call fill_headers, then
 * calc_and_fill_ip_csum and calc_and_fill_tcp_csum, since both checksums cover bytes that
 * fill_headers writes.
 */
package com.mirera.android.vhdvideo;

import android.util.Log;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class PacketBuffer {

    private static final String TAG = "PacketBuffer";

    // IP header offsets
    public static final int IP_VER_HLEN_OFF            = 0;
    public static final int IP_TOS_ECN_OFF             = 1;
    public static final int IP_LENGTH_OFF              = 2;
    public static final int IP_IDENTIFICATION_OFF      = 4;
    public static final int IP_FRAGMENT_FLAGS_OFF      = 6;
    public static final int IP_TTL                     = 8; 
    public static final int IP_PROTOCOL_OFF            = 9;
    public static final int IP_HDR_CSUM                = 10;
    public static final int IP_SRC_ADDR_OFF            = 12;
    public static final int IP_DST_ADDR_OFF            = 16;

    //TCP header offsets
    
    public static final                               short MIN_TCP_HDR_SIZE = 20;

    /**
     * Offsets from here down are relative to the start of the TCP header (buf_offset + ip_hlen),
     * not to the start of data.
     */
    public static final int TCP_SRC_PORT_OFF           = 0;
    public static final int TCP_DST_PORT_OFF           = 2;
    public static final int TCP_SEQ_NUM_OFF            = 4;
    public static final int TCP_ACK_NUM_OFF            = 8;

    public static final int TCP_DATA_OFFSET_OFF        = 12;
    public static final int TCP_FLAGS_OFF              = 13;
    public static final int TCP_WIND_SIZE_OFF          = 14;
    public static final int TCP_CHKSUM_OFF             = 16;
    public static final int TCP_URG_POINTER_OFF        = 18;
    public static final int TCP_OPTIONS_OFF         	= 20;

    /**
     * Bit masks over the single byte at TCP_FLAGS_OFF; TCP_SYN_FIN is 0x03.
     */
    public static final int	TCP_FIN     = 0x01;
    public static final int	TCP_SYN     = 0x02;
    public static final int 	TCP_RST     = 0x04;
    public static final int	TCP_PSH     = 0x08;
    public static final int	TCP_ACK     = 0x10;
    public static final int	TCP_SYN_FIN = TCP_SYN | TCP_FIN;

	// Buffer states

	public static final int	PBUF_FREED	= 0;		// Buffer was freed
	public static final int	PBUF_AVAILABLE	= 1;		// Buffer is available
	public static final int	PBUF_TAKEN	= 2;		// Buffer is taken
    
    /**
     * clear_headers zeroes these, except atp_last_rtx, which it sets to -1.
     */
    int atp_session_id;
    int atp_mtype;
    int atp_flags;
    int atp_tot_len;
    long atp_last_rtx;
    long atp_seq_num;
    
    
    int buf_id;
    int buf_state;
    boolean locally_created;

    //IP frame
    int ip_hlen;	// Length of IP header including options
    /**
     * Total IP datagram length in bytes, header included, as carried in header bytes 2 and 3.
     */
    int ip_tot_len;
    int ip_identification;
    int ip_fragment_flags;
    int ip_src_addr;	// IP address of originator
    int ip_dst_addr;	// IP address of destination

    // TCP header
    int tcp_src_port;
    int tcp_dst_port;
    long tcp_seq_num;
    long tcp_ack_num;
    /**
     * Header length in bytes (20 for a header without options), not the 4-bit word count stored on
     * the wire.
     */
    int tcp_data_offset;
    int tcp_flags;
    int tcp_wind_size;
    int tcp_csum;
    int tcp_urgent_ptr;

    // TCP options (parsed out)
    int tcp_options;	/* Options that were present */
    /**
     * Holds a value only when extract_headers set the MSS bit in tcp_options.
     */
    int tcp_opt_mss;	/* MSS option */

    /**
     * Payload bytes plus one when SYN or FIN is set, as computed in extract_headers.
     */
    int tcp_len;	// Segment length

    int tcp_direction;
    
    private boolean isTCP;
    private boolean isUDP ;
    /**
     * buf_offset is the index in data of the first IP header byte; all header offsets are added to
     * it.
     */
    byte[] data;
    int buf_offset = 0;
    
    /**
     * Each buffer owns its own array of DroidProxyService.PACKET_BUFFER_SIZE bytes and starts with
     * cleared fields.
     */
    PacketBuffer() {
        data = new byte[DroidProxyService.PACKET_BUFFER_SIZE];
        clear_headers();
    }
    
    /**
     * Resets parsed fields only; the bytes in data are left as they are.
     */
    void clear_headers() {
        ip_hlen = 0;
        ip_tot_len = 0;
        ip_identification = 0;
        // 0x4000 is the IPv4 Don't Fragment bit in the flags/fragment-offset word.
        ip_fragment_flags = 0x4000;
        ip_src_addr = 0;
        ip_dst_addr = 0;
        
        tcp_src_port = 0;
        tcp_dst_port = 0;
        tcp_seq_num = 0;
        tcp_ack_num = 0;
        tcp_data_offset = 0;
        tcp_flags = 0;
        tcp_wind_size = 0;
        tcp_csum = 0;
        tcp_urgent_ptr = 0;
        
        tcp_options = 0;
        tcp_opt_mss = 0;
        tcp_len = 0;
        tcp_direction = 0;
        buf_offset = 0;
        
        atp_session_id = 0;
        atp_mtype = 0;
        atp_flags = 0;
        atp_tot_len = 0;
        atp_last_rtx = -1;
	}
    
    /*
     * Put prepared header fields into the frame.
     */
    void fill_headers() {
        // XXX: Set IP version to 4
        data[buf_offset + IP_VER_HLEN_OFF] = (byte) (0x40 | (ip_hlen>>2 & 0x0F));
        
        // The byte written above packs version 4 with ip_hlen in 32-bit words: ip_hlen 20 gives
        // 0x40 | 5 = 0x45.
        data[buf_offset + IP_TOS_ECN_OFF] = 0; // TOS, ECN
        // Big-endian: a total length of 1500 (0x05DC) becomes 0x05, 0xDC.
        data[buf_offset + IP_LENGTH_OFF] = (byte) ((ip_tot_len & 0xFF00) >> 8);
        data[buf_offset + IP_LENGTH_OFF + 1] = (byte) (ip_tot_len & 0xFF);

        // identification field remains untouched

        // hflags, fragoff 
        data[buf_offset + IP_FRAGMENT_FLAGS_OFF] = 0x40; // no frag, hflags
        data[buf_offset + IP_FRAGMENT_FLAGS_OFF + 1] = 0; // frag offset

        // TTL 255, the largest value the byte can hold.
        data[buf_offset + IP_TTL] = (byte) 0xff; // TTL
        // The protocol byte is set to TCP for every packet written here, whatever the fields
        // describe.
        data[buf_offset + IP_PROTOCOL_OFF] = STD.IPPROTO_TCP; // XXX the only protocol supported and sent

		// Each address is written most significant byte first from the int field;
		// swapSourceAndDestination changes only the fields, so this step is what moves a swap into
		// the bytes.
		data[buf_offset + IP_SRC_ADDR_OFF] = (byte) ((ip_src_addr & 0xFF000000) >> 24);
		data[buf_offset + IP_SRC_ADDR_OFF + 1] = (byte) ((ip_src_addr & 0x00FF0000) >> 16);
		data[buf_offset + IP_SRC_ADDR_OFF + 2] = (byte) ((ip_src_addr & 0x0000FF00) >> 8);
		data[buf_offset + IP_SRC_ADDR_OFF + 3] = (byte) (ip_src_addr & 0x000000FF);
            
		data[buf_offset + IP_DST_ADDR_OFF] = (byte) ((ip_dst_addr & 0xFF000000) >> 24);
		data[buf_offset + IP_DST_ADDR_OFF + 1] = (byte) ((ip_dst_addr & 0x00FF0000) >> 16);
		data[buf_offset + IP_DST_ADDR_OFF + 2] = (byte) ((ip_dst_addr & 0x0000FF00) >> 8);
		data[buf_offset + IP_DST_ADDR_OFF + 3] = (byte) (ip_dst_addr & 0x000000FF);

		// Fill TCP header
		int data_off = buf_offset + ip_hlen; // data_off == beginning of frame section AFTER the IP header

		// src port
		data[data_off + TCP_SRC_PORT_OFF]   = (byte) ((tcp_src_port & 0x0000FF00) >> 8);
		data[data_off + TCP_SRC_PORT_OFF+1] = (byte) (tcp_src_port & 0x000000FF);
		// dst port
		data[data_off + TCP_DST_PORT_OFF]   = (byte) ((tcp_dst_port & 0x0000FF00) >> 8);
		data[data_off + TCP_DST_PORT_OFF+1] = (byte) (tcp_dst_port & 0x000000FF);
		// seq num
		data[data_off + TCP_SEQ_NUM_OFF]   = (byte) ((tcp_seq_num & 0xFF000000L) >> 24);
		// Sequence and acknowledgement numbers are longs masked to their low 32 bits, so values at
		// or above 2^31 are written correctly.
		data[data_off + TCP_SEQ_NUM_OFF+1] = (byte) ((tcp_seq_num & 0x00FF0000L) >> 16);
		data[data_off + TCP_SEQ_NUM_OFF+2] = (byte) ((tcp_seq_num & 0x0000FF00L) >> 8);
		data[data_off + TCP_SEQ_NUM_OFF+3] = (byte) (tcp_seq_num & 0x000000FFL);
		// ack num
		data[data_off + TCP_ACK_NUM_OFF]   = (byte) ((tcp_ack_num & 0xFF000000L) >> 24);
		data[data_off + TCP_ACK_NUM_OFF+1] = (byte) ((tcp_ack_num & 0x00FF0000L) >> 16);
		data[data_off + TCP_ACK_NUM_OFF+2] = (byte) ((tcp_ack_num & 0x0000FF00L) >> 8);
		data[data_off + TCP_ACK_NUM_OFF+3] = (byte) (tcp_ack_num & 0x000000FFL);
		// data offset
		// XXX a long hack
		data[data_off + TCP_DATA_OFFSET_OFF] = (byte) ((tcp_data_offset & 0x3C) << 2);
		// tcp flags
		data[data_off + TCP_FLAGS_OFF] = (byte) (tcp_flags & 0x000000FF);
		// window size
		data[data_off + TCP_WIND_SIZE_OFF]   = (byte) ((tcp_wind_size & 0x0000FF00) >> 8);
		// The data-offset byte written above turns a byte length back into a word count: 20 & 0x3C
		// = 20, shifted left by 2 gives 0x50, a five-word header. Only multiples of 4 from 0 to 60
		// survive the mask.
		data[data_off + TCP_WIND_SIZE_OFF+1] = (byte) (tcp_wind_size & 0x000000FF);
		// tcp csum
		data[data_off + TCP_CHKSUM_OFF]   = (byte) ((tcp_csum & 0x0000FF00) >> 8);
		// Copies the tcp_csum field as is; calc_and_fill_tcp_csum later overwrites these two
		// bytes.
		data[data_off + TCP_CHKSUM_OFF+1] = (byte) (tcp_csum & 0x000000FF);

		// urgent ptr
		data[data_off + TCP_URG_POINTER_OFF]   = (byte) ((tcp_urgent_ptr & 0x0000FF00) >> 8);
		data[data_off + TCP_URG_POINTER_OFF+1] = (byte) (tcp_urgent_ptr & 0x000000FF);

		if (tcp_options != 0) {
		    int off = data_off + TCP_OPTIONS_OFF;
		    // The MSS option is written only when its bit is set and tcp_data_offset leaves room
		    // for it past the 20-byte fixed header.
		    if ((tcp_options & tcp_defs.TF_SEG_OPTS_MSS) != 0  && (tcp_data_offset >= TCP_OPTIONS_OFF + tcp_defs.TF_SEG_OPTS_MSS_LEN)) {
		        // Insert MSS option
		        data[off++] = (byte) 0x02;       // kind
		        data[off++] = (byte) 0x04;       // len
		        // The value bytes 0x05, 0xAA give an MSS of 0x05AA = 1450, fixed no matter what
		        // tcp_opt_mss holds.
		        data[off++] = (byte) 0x05;       // 1450
		        data[off]   = (byte) 0xAA;
		    }
		    // XXX other options not implemented
		}
    }


    /*
     * Extract and store known header fields from the frame.
     */
    void extract_headers() {
        // Header length in bytes from the low nibble: 0x45 & 0x0F = 5, shifted left by 2 gives 20.
        ip_hlen = (data[buf_offset + IP_VER_HLEN_OFF] & 0x0F) << 2;
    	// The IP identification and fragment fields are not read here, so they keep their earlier
    	// values.
    	ip_tot_len = ((data[buf_offset + IP_LENGTH_OFF] & 0xFF) << 8)
        + (data[buf_offset + IP_LENGTH_OFF + 1] & 0xFF);
        ip_src_addr = ((data[buf_offset + IP_SRC_ADDR_OFF] & 0xFF) << 24)
        		 | ((data[buf_offset + IP_SRC_ADDR_OFF + 1] & 0xFF) << 16)
        		 | ((data[buf_offset + IP_SRC_ADDR_OFF + 2] & 0xFF) << 8)
        		 |  (data[buf_offset + IP_SRC_ADDR_OFF + 3] & 0xFF);
        ip_dst_addr = ((data[buf_offset + IP_DST_ADDR_OFF] & 0xFF) << 24)
        		 | ((data[buf_offset + IP_DST_ADDR_OFF + 1] & 0xFF) << 16)
	       		 | ((data[buf_offset + IP_DST_ADDR_OFF + 2] & 0xFF) << 8)
	       		 |  (data[buf_offset + IP_DST_ADDR_OFF + 3] & 0xFF);

        // Offset for beginning of transport layer frame
        int data_off = buf_offset + ip_hlen;
        // Ports are read as unsigned 16-bit values, 0 to 65535.
        int sport = ((data[data_off + TCP_SRC_PORT_OFF] & 0xFF) << 8)
        		    | (data[data_off + TCP_SRC_PORT_OFF + 1] & 0xFF);
        tcp_src_port = sport;
        tcp_dst_port =  ((data[data_off + TCP_DST_PORT_OFF] & 0xFF) << 8)
        		    	| (data[data_off + TCP_DST_PORT_OFF + 1] & 0xFF);
        // Read into a long with 0xFFL masks so a sequence number such as 0xFFFFFFFF stays
        // positive.
        tcp_seq_num = ((data[data_off + TCP_SEQ_NUM_OFF] & 0xFFL) << 24)
        	   		 | ((data[data_off + TCP_SEQ_NUM_OFF + 1] & 0xFFL) << 16)
        	   		 | ((data[data_off + TCP_SEQ_NUM_OFF + 2] & 0xFFL) << 8)
        	   		 | (data[data_off + TCP_SEQ_NUM_OFF + 3] & 0xFFL);
        tcp_ack_num = ((data[data_off + TCP_ACK_NUM_OFF] & 0xFFL) << 24)
	   		 | ((data[data_off + TCP_ACK_NUM_OFF + 1] & 0xFFL) << 16)
	   		 | ((data[data_off + TCP_ACK_NUM_OFF + 2] & 0xFFL) << 8)
	   		 | (data[data_off + TCP_ACK_NUM_OFF + 3] & 0xFFL);
        // XXX A long hack
        tcp_data_offset = (data[data_off + TCP_DATA_OFFSET_OFF] & 0xF0) >> 2;
        // The data-offset line above turns the word count into bytes: 0x50 & 0xF0 = 0x50, shifted
        // right by 2 gives 20.
        tcp_flags =  data[data_off + TCP_FLAGS_OFF] & 0xFF;
        tcp_wind_size = ((data[data_off + TCP_WIND_SIZE_OFF] & 0xFF) << 8)
        			   | (data[data_off + TCP_WIND_SIZE_OFF + 1] & 0xFF);
        tcp_csum =     ((data[data_off + TCP_CHKSUM_OFF] & 0xFF) << 8)
        			   | (data[data_off + TCP_CHKSUM_OFF + 1] & 0xFF);
        // The urgent pointer is cleared rather than read from the frame.
        tcp_urgent_ptr = 0;
        
        // A SYN or FIN flag counts as one extra byte of sequence space
        int off = data_off + TCP_OPTIONS_OFF;
        // Example: ip_tot_len 60, ip_hlen 20 and tcp_data_offset 40 on a SYN give 60 - 20 - 40 + 1
        // = 1.
        tcp_len = ip_tot_len - ip_hlen - tcp_data_offset + ((tcp_flags & (TCP_FIN | TCP_SYN)) != 0 ? 1 : 0);
        
		// With no options, tcp_options and tcp_opt_mss keep their previous values, so a reused
		// buffer relies on clear_headers to zero them.
		if (tcp_data_offset > MIN_TCP_HDR_SIZE) {
		   // There are options in addition to a complete TCP header
		    // See if we support any of them
	        tcp_options = 0;
	        tcp_opt_mss = 0;
			// Only the first option kind at offset 20 is examined; an EOL or NOP there ends
			// parsing without looking further.
			switch (data[off]) {
			case 0: // EOL
	            if (LogCtl.DEBUG)
					Log.d(TAG, "tcp_parseopt: EOL");
			    break;
			case 1: // NO-OP
	            if (LogCtl.DEBUG)
	        		Log.d(TAG, "tcp_parseopt: NOP");
			    break;
			case 2: // Maximum segment size (server side)
	            if (LogCtl.DEBUG)
					Log.d(TAG, "tcp_parseopt: MSS");
			    // The MSS option must have length 4 and end within ip_tot_len, otherwise parsing
			    // stops with tcp_options still 0.
			    if ((data[off + 1] != 4) || ((off + 4) > (buf_offset + ip_tot_len))) {
			        Log.e(TAG, String.format("tcp_parseopt: bad length (%d %d %d %d)", data[off + 1], off, buf_offset, ip_tot_len));
			        return;
			    }
			    // Sets the 0x02 bit that fill_headers tests through tcp_defs.TF_SEG_OPTS_MSS.
			    tcp_options |= 0x02;
			    tcp_opt_mss = ((data[off + 2] & 0xFF) << 8) | (data[off + 3] & 0xFF);
			    break;
			default:
	            if (LogCtl.DEBUG)
				Log.d(TAG, "tcp_parseopt: other");
			    // A zero length byte would make the option span nothing, so parsing stops.
			    if (data[off+1] == 0) {
			    	Log.e(TAG, "tcp_parseopt: bad length\n");
			        return;
			    }
			}   		
		}
    }

    /**
     * Re-reads the address bytes and refreshes the cached field, so the result reflects the bytes
     * even after a swap of the fields.
     */
    final int get_srcAddress() {
        ip_src_addr = ((data[buf_offset + IP_SRC_ADDR_OFF] & 0xFF) << 24)
		 | ((data[buf_offset + IP_SRC_ADDR_OFF + 1] & 0xFF) << 16)
		 | ((data[buf_offset + IP_SRC_ADDR_OFF + 2] & 0xFF) << 8)
		 |  (data[buf_offset + IP_SRC_ADDR_OFF + 3] & 0xFF);
        return ip_src_addr;
    }
    
    final int get_dstAddress() {
        ip_dst_addr = ((data[buf_offset + IP_DST_ADDR_OFF] & 0xFF) << 24)
		 | ((data[buf_offset + IP_DST_ADDR_OFF + 1] & 0xFF) << 16)
		 | ((data[buf_offset + IP_DST_ADDR_OFF + 2] & 0xFF) << 8)
		 |  (data[buf_offset + IP_DST_ADDR_OFF + 3] & 0xFF);
        return ip_dst_addr;
    }

    /**
     * Protocol number as an unsigned byte, compared elsewhere with values such as STD.IPPROTO_TCP.
     */
    final int get_protocol() {
    	return data[buf_offset + IP_PROTOCOL_OFF] & 0xFF;
    }
    
    /**
     * Reads the length from the bytes without updating ip_tot_len.
     */
    final int get_tot_length() {
        return ((data[buf_offset + IP_LENGTH_OFF] & 0xFF) << 8)
        	 | (data[buf_offset + IP_LENGTH_OFF + 1] & 0xFF);
    }
    
    final int get_ip_csum() {
        return ((data[buf_offset + IP_HDR_CSUM] & 0xFF) << 8)
        	 | (data[buf_offset + IP_HDR_CSUM + 1] & 0xFF);
    }
    
    /**
     * Uses the ip_hlen field, so the header length must already be parsed or set.
     */
    final int get_tcp_csum() {
        return ((data[buf_offset + ip_hlen + TCP_CHKSUM_OFF] & 0xFF) << 8)
        	 | (data[buf_offset + ip_hlen + TCP_CHKSUM_OFF + 1] & 0xFF);
    }
    
    /**
     * The unsigned shift and mask keep only the low 16 bits of tcpCsum.
     */
    final void set_tcp_csum(int tcpCsum) {
        final int dataOff = buf_offset + ip_hlen;
        data[dataOff + TCP_CHKSUM_OFF]   = (byte) ((tcpCsum & 0x0000FF00) >>> 8);
        data[dataOff + TCP_CHKSUM_OFF + 1] = (byte) (tcpCsum & 0x000000FF);
    }
    
    /**
     * Returns an unsigned 32-bit value in a long without touching tcp_ack_num.
     */
    final long get_tcp_ack_num() {
        final int data_off = buf_offset + ip_hlen;
    	return ((data[data_off + TCP_ACK_NUM_OFF] & 0xFFL) << 24)
   		 | ((data[data_off + TCP_ACK_NUM_OFF + 1] & 0xFFL) << 16)
   		 | ((data[data_off + TCP_ACK_NUM_OFF + 2] & 0xFFL) << 8)
   		 | (data[data_off + TCP_ACK_NUM_OFF + 3] & 0xFFL);

    }
    
    /**
     * Writes only the frame bytes; the tcp_ack_num field and both checksums are not updated.
     */
    final void set_tcp_ack_num(long ack_num) {
        final int data_off = buf_offset + ip_hlen;
        data[data_off + TCP_ACK_NUM_OFF]   = (byte) ((ack_num & 0xFF000000L) >> 24);
        data[data_off + TCP_ACK_NUM_OFF+1] = (byte) ((ack_num & 0x00FF0000L) >> 16);
        data[data_off + TCP_ACK_NUM_OFF+2] = (byte) ((ack_num & 0x0000FF00L) >> 8);
        data[data_off + TCP_ACK_NUM_OFF+3] = (byte) (ack_num & 0x000000FFL);
    }

    final long get_tcp_seq_num() {
        final int data_off = buf_offset + ip_hlen;
    	return ((data[data_off + TCP_SEQ_NUM_OFF] & 0xFFL) << 24)
   		 | ((data[data_off + TCP_SEQ_NUM_OFF + 1] & 0xFFL) << 16)
   		 | ((data[data_off + TCP_SEQ_NUM_OFF + 2] & 0xFFL) << 8)
   		 | (data[data_off + TCP_SEQ_NUM_OFF + 3] & 0xFFL);

    }
    
    /**
     * Like the other TCP accessors, this depends on ip_hlen being set.
     */
    final int get_tcp_wind_size() {
        final int data_off = buf_offset + ip_hlen;
        return ((data[data_off + TCP_WIND_SIZE_OFF] & 0xFF) << 8)
        	 | (data[data_off + TCP_WIND_SIZE_OFF + 1] & 0xFF);
    }

    /**
     * Only the low 16 bits of wind_size are stored.
     */
    final void set_tcp_wind_size(int wind_size) {
        final int data_off = buf_offset + ip_hlen;
        data[data_off + TCP_WIND_SIZE_OFF]   = (byte) ((wind_size & 0xFF00) >> 8);
        data[data_off + TCP_WIND_SIZE_OFF+1] = (byte) (wind_size & 0xFF);
    }

    
    /**
     * Logs at warning level whether or not LogCtl.DEBUG is on.
     */
    void log_ip_addrs() {
        Log.w(TAG, String.format("src:%d.%d.%d.%d -> dst:%d.%d.%d.%d",
                data[buf_offset + IP_SRC_ADDR_OFF] & 0xFF,
                data[buf_offset + IP_SRC_ADDR_OFF + 1] & 0xFF,
                data[buf_offset + IP_SRC_ADDR_OFF + 2] & 0xFF,
                data[buf_offset + IP_SRC_ADDR_OFF + 3] & 0xFF,
                
                data[buf_offset + IP_DST_ADDR_OFF] & 0xFF,
                data[buf_offset + IP_DST_ADDR_OFF + 1] & 0xFF,
                data[buf_offset + IP_DST_ADDR_OFF + 2] & 0xFF,
                data[buf_offset + IP_DST_ADDR_OFF + 3] & 0xFF
                ));
    }

	/**
	 * Swaps the cached fields only; fill_headers must run afterwards for the change to reach data.
	 * Ports are swapped only when isUDP is set.
	 */
	public void swapSourceAndDestination() {
		// Swap source and destination IP addresses, and ports for UDP
			int	temp;
			
			temp = ip_src_addr;
			ip_src_addr = ip_dst_addr;
			ip_dst_addr = temp;
		if(isUDP){
				temp = tcp_src_port;
				tcp_src_port = tcp_dst_port;
				tcp_dst_port = temp;
			}
			// Logging only; a failure from InetAddress.getByAddress prints a stack trace and the
			// swap still stands.
			byte[] internetData = BigInteger.valueOf(ip_src_addr).toByteArray();
			try {
				Log.w(TAG, "pbuf Inet data from swap  = "+InetAddress.getByAddress(internetData));
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			}
			
			internetData = BigInteger.valueOf(ip_dst_addr).toByteArray();
			try {
				Log.w(TAG, "pbuf inet data = from swap"+InetAddress.getByAddress(internetData));
			} catch (UnknownHostException e1) {
				e1.printStackTrace();
			}
		}
    
    /*
     * Calculates IP checksum  and fills it into the IP header. Assumes
     * all fields of IP header are filled with proper values; checksum
     * is header field is ignored.
     */
    void calc_and_fill_ip_csum() {
        // Standard one's-complement Internet checksum over the IP header bytes only.
        int c = 0;
        int i;

        // The checksum field has to be zero while summing, or its old value would be folded into
        // the new one.
        data[buf_offset + IP_HDR_CSUM] = 0;
        data[buf_offset + IP_HDR_CSUM + 1] = 0;

        // Bounding end by data.length - 1 keeps data[i+1] inside the array.
        int end = Math.min(buf_offset + ip_hlen, data.length - 1);
        for (i = buf_offset; i < end; i+=2) {
            c += ((data[i] & 0x00FF) << 8) + (data[i+1] & 0x00FF);
        }
        // Folds the carries into 16 bits: 0x23456 becomes 0x2 + 0x3456 = 0x3458, and the second
        // fold absorbs any carry from that addition.
        c = (c >>> 16) + (c & 0xFFFF);
        c += c >>> 16;
        // Only the low 16 bits of the complement are stored below.
        c = ~c;
        data[buf_offset + IP_HDR_CSUM] = (byte) ((c & 0x0000FF00) >> 8);
        data[buf_offset + IP_HDR_CSUM + 1] = (byte) (c & 0x000000FF);
    }

    /*
     * Write TCP checksum into the TCP header. IP header fields must be filled prior
     * to this call.
     */
    void calc_and_fill_tcp_csum() {
        // Despite its name, this is the whole TCP segment length (header plus payload) used in the
        // pseudo header.
        int hdr_length = ip_tot_len - ip_hlen;
        int c = 0;
        int i;

        // The TCP checksum field sits at offset 16 from here, so this has to be zeroed before
        // summing, just as in the IP checksum.
        int dataOff = buf_offset + ip_hlen;

        // Set the CSUM field to 0
        data[dataOff + TCP_CHKSUM_OFF] = 0;
        data[dataOff + TCP_CHKSUM_OFF + 1] = 0;
        
        // Include the pseudo header (addresses, protocol 6 = TCP, segment length)
        c = (ip_src_addr & 0xFFFF) + ((ip_src_addr & 0xFFFF0000) >>> 16);
        c += (ip_dst_addr & 0xFFFF) + ((ip_dst_addr & 0xFFFF0000) >>> 16);
        // Adds the protocol and the segment length, the last pseudo-header words; the address
        // words above come from the fields, not the frame bytes.
        c += STD.IPPROTO_TCP + hdr_length;

        // Sums from the TCP header to the end of the IP datagram, clipped to the array size.
        int end = Math.min(buf_offset + ip_tot_len, data.length);
        for (i = buf_offset + ip_hlen; i < end - 1; i+=2) {
            c += ((data[i] & 0xFF) << 8) + (data[i+1] & 0xFF);
        }
        // An odd final byte is summed as the high byte of a word padded with zero: a trailing 0xAB
        // adds 0xAB00.
        if (i < end) {
        	c += ((data[i] & 0xFF) << 8);
        }
        c = (c >>> 16) + (c & 0xFFFF);
        // The second fold runs only when the first one left a carry above 16 bits.
        c = ((c & 0xFFFF0000) != 0) ? ((c & 0xFFFF) + (c >>> 16)) : c;
        // The complement's low 16 bits become the checksum, written big-endian.
        c = ~c;
        data[dataOff + TCP_CHKSUM_OFF] = (byte) ((c & 0xFF00) >>> 8);
        data[dataOff + TCP_CHKSUM_OFF + 1] = (byte) (c & 0xFF);
    }


}
