package com.mirera.android.vhdvideo;

public class TCPDefs {
	private final String TAG = this.getClass().getName();

	public static final int TCP_KEEPIDLE_DEFAULT = 400;//in x 25ms
	public static final int TCP_MAXRTX = 12;
	/** the default number of retransmissions of a TCP SYN segment */
	public static final int TCP_SYNMAXRTX = 6;
	public static final int TCP_FINAL_WAIT = 20; //20x 25ms

	public static final int TCP_WND = 46400;
	public static final int TCP_MSS = 1450;
	public static final int TCP_SND_BUF = 46400;
	public static final int TCP_TTL = 255;
	public static final int TCP_WND_UPDATE_THRESHOLD = (TCP_WND / 4);
	public static final boolean TCP_NO_DELAYED_ACK = true;

	/* output buffer seg not tagged, enqueue these in OOSeq q  */
	public static final int TCP_QUEUE_OOSEQ = 1;

	public static final int TCP_TMR_TICK= 25; //25ms
	public static final int ATP_ECHO_TIMER= 400;//10 seconds
	public static final int ATP_TUNNEL_TIME_OUT=1600;
    public static final int ATP_NACK_RTX_TIMER = 5;

	public static final int BACKWARD_DIR = 0x1;
	public static final int FORWARD_DIR  = 0x0;
    public static final int NET_FACING_PCB = 0x1;
    public static final int TERM_FACING_PCB = 0x0;

	public static final int ERR_MEM  = -1;
	public static final int ERR_OK   = 0;
	public static final int ERR_BUF  = -2;
    public static final int ERR_TIMEOUT  = -3;
    public static final int ERR_RTE  = -4;
	public static final int ERR_INPROGRESS  = -5;
	public static final int ERR_VAL  = -6;
	public static final int ERR_WOULDBLOCK = -7;
    public static final int ERR_USE  = -8;
    public static final int ERR_ISCONN  = -9;
    public static final int ERR_ABRT  = -10;
    public static final int ERR_RST  = -11;
    public static final int ERR_CLSD  = -12;
    public static final int ERR_CONN  = -13;
    public static final int ERR_ARG  = -14;
    public static final int ERR_IF  = -15;

	public static final int TCP_HLEN = 20;
	public static final int TCP_INPUT_MODE_NORMAL = 0;
	public static final int TCP_INPUT_MODE_FASTTMR = 1;
	public static final int TCP_INPUT_MODE_SLOWTMR = 2;
	public static final int TCP_INPUT_MODE_ATP_INPUT = 3;
	public static final short TF_ACK_DELAY = 0x01;  //* Delayed ACK
	public static final short TF_ACK_NOW = 0x02;   //* Immediate ACK
	public static final short TF_INFR = 0x04;      /* In fast recovery. */
	public static final short TF_TIMESTAMP = 0x08;  //* Timestamp option enabled for this connection.
	public static final short TF_RXCLOSED = 0x10;   //* rx closed by tcp_shutdown
	public static final short TF_FIN = 0x20;        //* Connection was closed locally (FIN segment enqueued).
	public static final short TF_NODELAY = 0x40;    //* Disable Nagle algorithm
	public static final short TF_NAGLEMEMERR = 0x80; /* nagle enabled, memerror, try to output to prevent delayed ACK to happen */

   /* flags for tcp seg */
	public static final int TF_SEG_OPTS_MSS = 0x01; /* Include MSS TCP option in SYNs. */
	public static final int TF_SEG_OPTS_TS = 0x02;  /* Include Timestamp TCP option. */
	public static final int TF_SEG_DATA_CHECKSUMMED = 0x04;
	public static final int TF_SEG_OPTS_MSS_LEN = 4;

	public static final int TF_GOT_FIN = TF_FIN; //use the same bit of tpcb->flags for seg->tf_flags

	/* TCP states */
	public static final int TS_CLOSED = 0;
	public static final int TS_LISTEN = 1;
	public static final int TS_SYN_SENT = 2;
	public static final int TS_SYN_RCVD = 3;
	public static final int TS_ESTABLISHED = 4;
	public static final int TS_FIN_WAIT_1 = 5;
	public static final int TS_FIN_WAIT_2 = 6;
	public static final int TS_CLOSE_WAIT = 7;
	public static final int TS_CLOSING = 8;
	public static final int TS_LAST_ACK = 9;
	public static final int TS_TIME_WAIT = 10;
	public static final int TF_CLOSED = 0x0010;
    public static final int TF_RESET = 0x0008;



}
