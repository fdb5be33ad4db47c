/*
 * Builds raw IPv4 packets, UDP and TCP SYN, as an app writes them into the tunnel, and checks the
 * checksums of packets that come back. ip writes a 20-byte header with its checksum; udp and
 * tcpSyn then fill the transport header and payload and checksum them over the pseudo header. A
 * check sums the covered bytes with the stored checksum included, which gives 0xFFFF when it is
 * right.
 */
package com.mirera.android.vhdvideo;

import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * IPv4 packets as an app writes them into the tunnel, and checks of the ones that come back.
 */
class Packets {

    static byte[] udp(String source, int sourcePort, String destination, int destinationPort, byte[] payload) throws Exception {
        // 28 is a 20-byte IPv4 header plus an 8-byte UDP header: a 5-byte payload gives a 33-byte
        // packet with UDP length 13.
        ByteBuffer b = ip(28 + payload.length, 17, source, destination);
        b.putShort(20, (short) sourcePort).putShort(22, (short) destinationPort).putShort(24, (short) (8 + payload.length));
        b.position(28);
        b.put(payload);
        // The checksum field is still zero from allocate when summed, so the complement of the sum
        // is the checksum.
        b.putShort(26, (short) ~transportSum(b.array(), 17));
        return b.array();
    }

    static byte[] tcpSyn(String source, int sourcePort, String destination, int destinationPort) throws Exception {
        ByteBuffer b = ip(40, 6, source, destination);
        b.putShort(20, (short) sourcePort).putShort(22, (short) destinationPort).putInt(24, 1000);
        // 0x50 is a data offset of 5 words, a 20-byte header; 0x02 is the SYN flag; the window is
        // 65535. With sequence number 1000 the packet is 40 bytes.
        b.put(32, (byte) 0x50).put(33, (byte) 0x02).putShort(34, (short) 65535);
        b.putShort(36, (short) ~transportSum(b.array(), 6));
        return b.array();
    }

    private static ByteBuffer ip(int length, int protocol, String source, String destination) throws Exception {
        ByteBuffer b = ByteBuffer.allocate(length);
        b.put(0, (byte) 0x45).putShort(2, (short) length).putShort(4, (short) 1).put(8, (byte) 64).put(9, (byte) protocol);
        b.position(12);
        b.put(InetAddress.getByName(source).getAddress()).put(InetAddress.getByName(destination).getAddress());
        // The checksum field is still zero at this point.
        b.putShort(10, (short) ~sum(b.array(), 0, 20));
        return b;
    }

    static boolean ipChecksumValid(byte[] packet) {
        return sum(packet, 0, 20) == 0xFFFF;
    }

    static boolean udpChecksumValid(byte[] packet) {
        return transportSum(packet, 17) == 0xFFFF;
    }

    static boolean tcpChecksumValid(byte[] packet) {
        return transportSum(packet, 6) == 0xFFFF;
    }

    /**
     * Ones' complement sum of the pseudo header and the transport segment.
     */
    private static int transportSum(byte[] packet, int protocol) {
        // Everything after a 20-byte header counts as the segment, so only packets without IP
        // options fit.
        int length = packet.length - 20;
        return fold(sum(packet, 12, 8) + protocol + length + sum(packet, 20, length));
    }

    private static int sum(byte[] data, int offset, int length) {
        long sum = 0;
        // An odd last byte is the high half of a zero-padded word.
        for (int i = 0; i < length; i += 2) {
            sum += ((data[offset + i] & 0xFF) << 8) + (i + 1 < length ? data[offset + i + 1] & 0xFF : 0);
        }
        return fold(sum);
    }

    /**
     * Only folds; unlike Packet.checksum it does not complement, so callers do.
     */
    private static int fold(long sum) {
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) sum;
    }
}
