/*
 * Parses an IPv4 packet read from the tunnel and rebuilds its headers for a reply. The constructor
 * reads the IPv4 header from the buffer's position and, only when the protocol field is 17, the
 * UDP header after it, so the buffer is left at the UDP payload or just past the IPv4 options. A
 * reply is made by calling swapSourceAndDestination and then updateUDPBuffer, which writes the
 * swapped fields with new lengths and checksums in front of a payload already in place. sum and
 * checksum give the Internet ones' complement checksum used for both headers.
 */
package com.mirera.android.vhdvideo;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

/**
 * An IPv4 packet read from the tunnel: its IPv4 header, its UDP header when it carries UDP, and
 * the buffer it was read from, left at the start of the payload.
 */
public class Packet {
    private static final int IP4_HEADER_SIZE = ForwardTrafficHandler.IP4_HEADER_SIZE;
    private static final int UDP_HEADER_SIZE = ForwardTrafficHandler.UDP_HEADER_SIZE;

    public IP4Header ip4Header;
    public UDPHeader udpHeader;
    /**
     * The same buffer the headers were read from, left at the first byte after them.
     */
    public ByteBuffer backingBuffer;

    public Packet(ByteBuffer buffer) throws UnknownHostException {
        ip4Header = new IP4Header(buffer);
        // For TCP and other protocols udpHeader stays null, so updateUDPBuffer is only for packets
        // parsed as UDP.
        if (ip4Header.protocol == STD.IPPROTO_UDP) {
            udpHeader = new UDPHeader(buffer);
        }
        backingBuffer = buffer;
    }

    /**
     * Turns the header of a request into the header of its reply: addresses, and UDP ports,
     * change places.
     */
    public void swapSourceAndDestination() {
        InetAddress address = ip4Header.destinationAddress;
        ip4Header.destinationAddress = ip4Header.sourceAddress;
        ip4Header.sourceAddress = address;
        // Ports exist only when a UDP header was parsed; other packets swap addresses alone.
        if (udpHeader != null) {
            int port = udpHeader.destinationPort;
            udpHeader.destinationPort = udpHeader.sourcePort;
            udpHeader.sourcePort = port;
        }
    }

    /**
     * Writes this packet's IPv4 and UDP headers, with their lengths and checksums, into the first
     * IP4_HEADER_SIZE + UDP_HEADER_SIZE bytes of buffer, in front of the payloadSize bytes of
     * payload that follow them.
     */
    public void updateUDPBuffer(ByteBuffer buffer, int payloadSize) {
        // Example: a 100-byte payload with an 8-byte UDP header and a 20-byte IPv4 header gives
        // udpLength 108 and totalLength 128.
        int udpLength = UDP_HEADER_SIZE + payloadSize;
        int totalLength = IP4_HEADER_SIZE + udpLength;
        ip4Header.totalLength = totalLength;

        // 0x45 is version 4 with IHL 5, a 20-byte header without options, so IP4_HEADER_SIZE has
        // to match it and any options of the request are dropped.
        buffer.put(0, (byte) 0x45);
        buffer.put(1, (byte) 0);
        buffer.putShort(2, (short) totalLength);
        buffer.putShort(4, (short) ip4Header.identification);
        // 0x4000 sets Don't Fragment with fragment offset 0; the next byte is a TTL of 64.
        buffer.putShort(6, (short) 0x4000);
        buffer.put(8, (byte) 64);
        buffer.put(9, (byte) STD.IPPROTO_UDP);
        // The checksum field is zeroed first so the old value is not part of the sum below.
        buffer.putShort(10, (short) 0);
        byte[] source = ip4Header.sourceAddress.getAddress();
        byte[] destination = ip4Header.destinationAddress.getAddress();
        for (int i = 0; i < 4; i++) {
            buffer.put(12 + i, source[i]);
            buffer.put(16 + i, destination[i]);
        }
        buffer.putShort(10, (short) checksum(sum(buffer, 0, IP4_HEADER_SIZE)));

        buffer.putShort(IP4_HEADER_SIZE, (short) udpHeader.sourcePort);
        buffer.putShort(IP4_HEADER_SIZE + 2, (short) udpHeader.destinationPort);
        buffer.putShort(IP4_HEADER_SIZE + 4, (short) udpLength);
        // The UDP checksum field is zeroed for the same reason before the pseudo-header sum.
        buffer.putShort(IP4_HEADER_SIZE + 6, (short) 0);
        // pseudo header: both addresses, the protocol and the UDP length
        long sum = sum(buffer, 12, 8) + STD.IPPROTO_UDP + udpLength + sum(buffer, IP4_HEADER_SIZE, udpLength);
        int udpChecksum = checksum(sum);
        // A result of 0 goes out as 0xFFFF, because 0 in this field means no checksum, and both
        // are zero in ones' complement.
        buffer.putShort(IP4_HEADER_SIZE + 6, (short) (udpChecksum == 0 ? 0xFFFF : udpChecksum));
    }

    /**
     * Adds big-endian 16-bit words; an odd last byte counts as the high half of a zero-padded
     * word, e.g. bytes 01 02 03 give 0x0102 + 0x0300 = 0x0402.
     */
    private static long sum(ByteBuffer buffer, int offset, int length) {
        long sum = 0;
        for (int i = 0; i + 1 < length; i += 2) {
            sum += buffer.getShort(offset + i) & 0xFFFF;
        }
        if ((length & 1) != 0) {
            sum += (buffer.get(offset + length - 1) & 0xFF) << 8;
        }
        return sum;
    }

    /**
     * Folds carries back into the low 16 bits until none remain, then complements: 0x2FFFE becomes
     * 0x10000, then 0x0001, and the result is 0xFFFE.
     */
    private static int checksum(long sum) {
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) (~sum & 0xFFFF);
    }

    public static class IP4Header {
        public int version;
        public int headerLength;
        public int totalLength;
        public int identification;
        public int ttl;
        public int protocol;
        public InetAddress sourceAddress;
        public InetAddress destinationAddress;

        IP4Header(ByteBuffer buffer) throws UnknownHostException {
            // The start is kept so that the position can be moved past any options by the header
            // length.
            int start = buffer.position();
            int versionAndIHL = buffer.get() & 0xFF;
            version = versionAndIHL >> 4;
            // IHL counts 32-bit words, so shifting by 2 gives bytes: 0x45 gives 20, 0x46 gives 24.
            headerLength = (versionAndIHL & 0x0F) << 2;
            buffer.get();
            // Masking makes the signed Java short unsigned, so a length of 0xFFFF reads as 65535
            // rather than -1.
            totalLength = buffer.getShort() & 0xFFFF;
            identification = buffer.getShort() & 0xFFFF;
            buffer.getShort();
            ttl = buffer.get() & 0xFF;
            protocol = buffer.get() & 0xFF;
            // Skips the header checksum; the earlier skips were the type-of-service byte and the
            // flags with fragment offset.
            buffer.getShort();
            byte[] address = new byte[4];
            buffer.get(address);
            sourceAddress = InetAddress.getByAddress(address);
            address = new byte[4];
            buffer.get(address);
            destinationAddress = InetAddress.getByAddress(address);
            // skip the options
            buffer.position(start + headerLength);
        }

        @Override
        public String toString() {
            return "IP4Header{version=" + version + ", headerLength=" + headerLength
                    + ", totalLength=" + totalLength + ", identification=" + identification
                    + ", ttl=" + ttl + ", protocol=" + protocol
                    + ", sourceAddress=" + sourceAddress.getHostAddress()
                    + ", destinationAddress=" + destinationAddress.getHostAddress() + "}";
        }
    }

    public static class UDPHeader {
        public int sourcePort;
        public int destinationPort;
        public int length;

        UDPHeader(ByteBuffer buffer) {
            // Ports are masked to unsigned values, and the checksum read last is skipped, leaving
            // the buffer at the payload.
            sourcePort = buffer.getShort() & 0xFFFF;
            destinationPort = buffer.getShort() & 0xFFFF;
            length = buffer.getShort() & 0xFFFF;
            buffer.getShort();
        }
    }
}
