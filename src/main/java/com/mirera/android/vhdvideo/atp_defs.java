/*
 * Numeric constants for a message protocol: type codes, per-type lengths, dedup parameters, buffer
 * sizes and connection status codes.
 */
package com.mirera.android.vhdvideo;

public class atp_defs {
	/**
	 * Message type codes run from 0x00 to 0x0f, and each value is used once.
	 */
	public static final int ATP_MTYPE_DATA = 0x00;
	public static final int ATP_MTYPE_ACK = 0x01;
	public static final int ATP_MTYPE_NACK = 0x02;
	public static final int ATP_MTYPE_ACK_REQ = 0x03;
	public static final int ATP_MTYPE_INIT = 0x04;
	public static final int ATP_MTYPE_INIT_ACK = 0x05;
	public static final int ATP_MTYPE_CLOSE = 0x06;
	/**
	 * Sits among the type codes but is not one. Its value 10 overlaps no code in use, but it does
	 * equal ATP_MTYPE_RTT_RESP (0x0a), so keep it out of any lookup by type.
	 */
	public static final int ATP_ACK_DELAY = 10;
	public static final int ATP_MTYPE_CLOSE_ACK = 0x07;
	public static final int ATP_MTYPE_ERROR = 0x08;
	public static final int ATP_MTYPE_RTT_REQ = 0x09;
	public static final int ATP_MTYPE_RTT_RESP = 0x0a;
    public static final int ATP_MTYPE_ABORT = 0x0b;
	public static final int ATP_MTYPE_ECHO = 0x0c;
	public static final int ATP_MTYPE_ECHO_ACK = 0x0d;
	public static final int ATP_MTYPE_DEDUP_REQ = 0x0e;
	public static final int ATP_MTYPE_DEDUP_RESP = 0x0f;

    /**
     * Per-type lengths. Most are 12 or 16; INIT is the longest at 24, and the NACK entry is 20.
     */
    public static final int ATP_MTYPE_DATA_HLEN = 16;
    public static final int ATP_MTYPE_BASE_HLEN = 12;
    public static final int ATP_MTYPE_INIT_LEN = 24;
    public static final int ATP_MTYPE_ACK_LEN = 16;
    public static final int ATP_MTYPE_ACK_REQ_LEN = 16;
    public static final int ATP_MTYPE_NACK_LEN_V = 20;
    public static final int ATP_MTYPE_INIT_ACK_LEN = 12;
    public static final int ATP_MTYPE_CLOSE_LEN = 16;
    public static final int ATP_MTYPE_CLOSE_ACK_LEN = 12;
    public static final int ATP_MTYPE_ERROR_LEN = 16;
    public static final int ATP_MTYPE_RTT_REQ_LEN = 16;
    public static final int ATP_MTYPE_RTT_RESP_LEN = 16;
	public static final int ATP_MTYPE_ECHO_LEN = 12;
	public static final int ATP_MTYPE_ECHO_ACK_LEN = 12;
	public static final int ATP_MTYPE_DEDUP_REQ_LEN = 16;
	public static final int ATP_MTYPE_DEDUP_RESP_LEN = 16;
	public static final int ATP_MTYPE_ABORT_LEN = 12;
	/**
	 * Block size and the direct-message minimum share the value 128, so changing one does not
	 * change the other.
	 */
	public static final int DEDUP_BLOCK_SIZE = 128;
	public static final int DEDUP_MSG_DIRECT_MIN = 128;
	public static final int DEDUP_MSG_INDEX_MAX = 63;

	public static final int DIRECT_LEN_OFFSET = 127;
	public static final int DEDUP_MSG_DATA_INDEX = 123;

    public static final int DEDUP_MSG_SYNC_ACK = 127;
    public static final int DEDUP_MSG_SYNC = 126;

	/**
	 * A pool of 4000 buffers of 1510 each.
	 */
	public static final int PACKET_BUFFER_SIZE = 1510;
	public static final int PACKET_BUFFER_POOL_SIZE = 4000;
	public static final int ATP_MAX_NACKS = 20;
	public static final int ATP_MAX_PEER_UNSENT_SIZE = 600;
	public static final int NO_CHECKING_TAIL = -2;
	/**
	 * Four separate byte values, kept as int, each under 0x100.
	 */
	public static final int ATP_MAGIC_A_1 = 0xf9;
	public static final int ATP_MAGIC_A_2 = 0x49;
	public static final int ATP_MAGIC_A_3 = 0x09;
	public static final int ATP_MAGIC_A_4 = 0xe3;
	/**
	 * Status codes run from 20 to 29, so they never collide with the message type codes 0x00 to
	 * 0x0f.
	 */
	public static final int ATP_STATUS_NONE = 20;
	public static final int ATP_STATUS_REQUEST_SENT = 21;        /* state after sending the init packet */
	public static final int ATP_STATUS_REQUEST_RCVED = 22;    /* state after receiving the init ack packet */
	public static final int ATP_STATUS_ESTABLISHED = 23 ;       /* state when establised */
	public static final int ATP_STATUS_CLOSE_SENT = 24;
	public static final int ATP_STATUS_CLOSE_SENT2 = 25;
	public static final int ATP_STATUS_CLOSE_RCVED = 26;
	public static final int ATP_STATUS_CLOSE_RCVED2 = 27;
	public static final int ATP_STATUS_CLOSED = 28;
	public static final int ATP_STATUS_TIME_WAIT = 29;


}
