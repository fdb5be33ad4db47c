package com.mirera.android.vhdvideo;

/**
 * IPv4 header facts for the TCP output path.
 */
public class ip_info {
    public static final int IP_HDR_LEN = ForwardTrafficHandler.IP4_HEADER_SIZE;
}
