package com.mirera.android.vhdvideo;

/**
 * IP protocol numbers of the IPv4 header's protocol field.
 */
public class STD {
    public static final int IPPROTO_TCP = 6;
    public static final int IPPROTO_UDP = 17;
}
