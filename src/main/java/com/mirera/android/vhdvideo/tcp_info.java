package com.mirera.android.vhdvideo;

/**
 * TCP header facts for the TCP output path.
 */
public class tcp_info {
    public static final int TCP_HDR_LEN = tcp_defs.TCP_HLEN;
}
