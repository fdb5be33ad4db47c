package com.mirera.android.vhdvideo;

public class tcp_defs {

    // Direction of Packets as they traverse the AdaraProxy core
    public static final int FORWARD_DIR = 0;
    public static final int BACKWARD_DIR = 1;

    public static final int TERM_FACING_PCB = 0;
    public static final int NET_FACING_PCB = 1;

    public static final int TCP_HLEN = 20; // octets
    /**
     * 1450 payload + TCP_HLEN 20 = 1470 bytes per segment before the IP header.
     */
    public static final int TCP_MSS = 1450; // size of app buffer for ATP processing
    public static final int TCP_SND_BUF = 46400;
    /**
     * 46400 = 32 full segments of TCP_MSS 1450. The send buffer has the same size.
     */
    public static final int TCP_WND = 46400; // size of rcv buffer
    public static final int TCP_TTL = 255;
    public static final int TCP_MAXRTX = 12;
    public static final int TCP_SYNMAXRTX = 6;
    public static final int TCP_TMR_TICK = 25; // milliseconds
    /**
     * 20 * 25 ms = 500 ms.
     */
    public static final int TCP_FINAL_WAIT = 20; // ticks of TCP_TMR_TICK
    public static final int TCP_QUEUE_OOSEQ = 1;
    public static final int TCP_INPUT_MODE_NORMAL = 0;
    public static final int TCP_INPUT_MODE_FASTTMR = 1;
    public static final int TCP_INPUT_MODE_SLOWTMR = 2;
    public static final int TCP_INPUT_MODE_ATP_INPUT = 3;
    public static final boolean TCP_NO_DELAYED_ACK = true;
    /**
     * 400 ticks * 25 ms = 10 s idle before the first keepalive.
     */
    public static final int TCP_KEEPIDLE_DEFAULT = 400; // This * TCP_TMR_TICK ms should pass before sending first keepalive
    /**
     * The multiply comes before the divide, because 25 / 100 alone would truncate to 0 in int
     * math. 46400 * 25 / 100 = 11600 bytes.
     */
    public static final int TCP_WND_UPDATE_THRESHOLD = TCP_WND * 25 / 100;

    /**
     * Bit values repeat across this group: 0x08, 0x10 and 0x20 each appear twice. A pair sharing a
     * value can only be told apart if its members are kept in different flag fields.
     */
    public static final short TF_ACK_DELAY = 0x01;    /* Delayed ACK. */
    public static final short TF_ACK_NOW = 0x02;    /* Immediate ACK. */
    public static final short TF_INFR = 0x04;    /* In fast recovery. */
    public static final short TF_TIMESTAMP = 0x08;    /* Timestamp option enabled */
    public static final int TF_RESET = 0x08;    /* Connection was reset. */
    public static final int TF_CLOSED = 0x10;    /* Connection was successfully closed. */
    public static final short TF_RXCLOSED = 0x10;    /* rx closed by tcp_shutdown */
    public static final short TF_FIN = 0x20;    /* Connection was closed locally (FIN segment enqueued). */
    public static final int TF_GOT_FIN = 0x20;    /* Connection was closed by the remote end (FIN segment received). */
    public static final short TF_NODELAY = 0x40;    /* Disable Nagle algorithm */
    public static final short TF_NAGLEMEMERR = 0x80;    /* nagle enabled, memerr, try to output to prevent delayed ACK to happen */

    /**
     * These bits combine. The option lengths below are bytes added to the header: MSS 4 and
     * timestamp 12, so both together give 20 + 16 = 36.
     */
    public static final int TF_SEG_OPTS_MSS = 0x01;    /* Include MSS option. */
    public static final int TF_SEG_OPTS_TS = 0x02;    /* Include timestamp option. */
    public static final int TF_SEG_DATA_CHECKSUMMED = 0x04;    /* Segment data is checksummed. */
    public static final int TF_SEG_OPTS_MSS_LEN = 4;
    public static final int TF_SEG_OPTS_TS_LEN = 12;

    /**
     * Numbered in the usual TCP state-machine order.
     */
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

    /**
     * Every error is negative and ERR_OK is zero, so a result below ERR_OK signals any failure.
     */
    public static final int ERR_OK = 0;      /* No error, everything OK. */
    public static final int ERR_MEM = -1;      /* Out of memory error.     */
    public static final int ERR_BUF = -2;      /* Buffer error.            */
    public static final int ERR_TIMEOUT = -3;      /* Timeout.                 */
    public static final int ERR_RTE = -4;      /* Routing problem.         */
    public static final int ERR_INPROGRESS = -5;      /* Operation in progress    */
    public static final int ERR_VAL = -6;      /* Illegal value.           */
    public static final int ERR_WOULDBLOCK = -7;      /* Operation would block.   */
    public static final int ERR_USE = -8;      /* Address in use.          */
    public static final int ERR_ISCONN = -9;      /* Already connected.       */
    public static final int ERR_ABRT = -10;     /* Connection aborted.      */
    public static final int ERR_RST = -11;     /* Connection reset.        */
    public static final int ERR_CLSD = -12;     /* Connection closed.       */
    public static final int ERR_CONN = -13;     /* Not connected.           */
    public static final int ERR_ARG = -14;     /* Illegal argument.        */
    public static final int ERR_IF = -15;     /* Low-level netif error     */

    /*
      * The following timers are used for ATP
      */

    // will send ATP ECHO packet over the tunnel if no activity in this interval
    public static final int ATP_ECHO_TIMER = 400;

    // If no activity detected, even if ECHO is sent we will terminate the TCP proxy terminating both ends
    public static final int ATP_TUNNEL_TIME_OUT = 1600;

    public static final int ATP_NACK_RTX_TIMER = 5;

}
