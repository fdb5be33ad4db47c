/*
 * Exercises proxy helpers directly, with no service running. It covers pcb lookup and reordering,
 * in-order insertion of TCP segments, header encoding and checksums, the zero-window probe and the
 * retransmission timer, the static buffer pool, a running average, session ids, the initial
 * sequence number, trace levels and an LRU cache. Tests that send segments set static fields of
 * DroidProxyService (the free buffer pool, the tunnel channel and the pcb store) to local objects.
 * They point the tunnel at a loopback DatagramSocket owned by the test, so each sent segment can
 * be read back and parsed. The finally blocks close the tunnel and empty the pool again, so later
 * tests start clean.
 */
package com.mirera.android.vhdvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The rules of the proxy stack's parts: the packet handling that the service runs on, and the
 * TCP and ATP helpers that are called here directly.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyRulesTest {

    private static tcp_pcb pcb(int localPort, int remotePort, int session) {
        tcp_pcb pcb = new tcp_pcb();
        pcb.local_ip = 0x0A080007;
        pcb.remote_ip = 0x7F000001;
        pcb.local_port = localPort;
        pcb.remote_port = remotePort;
        pcb.session_id = session;
        return pcb;
    }

    /**
     * Sets only the sequence number and length, which is all that ordered insertion compares.
     */
    private static PacketBuffer segment(long seq, int len) {
        PacketBuffer pbuf = new PacketBuffer();
        pbuf.tcp_seq_num = seq;
        pbuf.tcp_len = len;
        return pbuf;
    }

    private static List<Long> seqs(List<PacketBuffer> list) {
        List<Long> seqs = new ArrayList<>();
        for (PacketBuffer pbuf : list) {
            seqs.add(pbuf.tcp_seq_num);
        }
        return seqs;
    }

    @Test
    public void pcbLookupsMatchTheWholeKeyAndMoveHitsToTheEnd() {
        tcp_pcb a = pcb(1000, 80, 1), b = pcb(1001, 80, 2), c = pcb(1002, 80, 3), d = pcb(1003, 80, 4);
        List<tcp_pcb> store = new ArrayList<>(Arrays.asList(a, b, c, d));
        // A remote port of 81 instead of 80 misses, so every field of the key has to match.
        assertNull(tcp_utils.find_pcb(store, a.local_ip, 1000, a.remote_ip, 81, true));
        // With the last flag false a hit leaves the order alone; with true it moves the hit to the
        // end of the list.
        assertSame(a, tcp_utils.find_pcb(store, a.local_ip, 1000, a.remote_ip, 80, false));
        assertEquals(Arrays.asList(a, b, c, d), store);
        assertSame(a, tcp_utils.find_pcb(store, a.local_ip, 1000, a.remote_ip, 80, true));
        assertEquals(Arrays.asList(b, c, d, a), store);

        // by session: only a pcb more than two places from the end moves
        assertSame(d, atp_utils.find_atp_pcb(store, 4, true));
        assertEquals(Arrays.asList(b, c, d, a), store);
        assertSame(c, atp_utils.find_atp_pcb(store, 3, true));
        assertEquals(Arrays.asList(b, d, a, c), store);
        // An unknown session id returns null.
        assertNull(atp_utils.find_atp_pcb(store, 9, true));
    }

    @Test
    public void segmentsAreKeptInSequenceOrderWithoutOverlapOrConflictingDuplicates() throws Exception {
        List<PacketBuffer> list = new ArrayList<>();
        // Inserted out of order, the segments end up sorted by sequence number.
        tcp_utils.insert_pbuf_to_list(list, segment(3000, 100), true);
        tcp_utils.insert_pbuf_to_list(list, segment(1000, 100), true);
        tcp_utils.insert_pbuf_to_list(list, segment(2000, 100), true);
        tcp_utils.insert_pbuf_to_list(list, segment(4000, 100), true);
        // A second segment with the same start and length is dropped, so the list still holds
        // four.
        tcp_utils.insert_pbuf_to_list(list, segment(4000, 100), true);
        assertEquals(Arrays.asList(1000L, 2000L, 3000L, 4000L), seqs(list));
        // An inserted buffer is marked taken.
        assertEquals(PacketBuffer.PBUF_TAKEN, list.get(0).buf_state);

        // The same start with a different length, or a start inside the 4000 to 4100 range, is
        // rejected with an exception.
        assertThrows(Exception.class, () -> tcp_utils.insert_pbuf_to_list(list, segment(4000, 50), true));
        assertThrows(Exception.class, () -> tcp_utils.insert_pbuf_to_list(list, segment(4050, 100), true));
        // across the wrap of the 32-bit sequence numbers too
        List<PacketBuffer> wrapped = new ArrayList<>();
        tcp_utils.insert_pbuf_to_list(wrapped, segment(0, 100), true);
        tcp_utils.insert_pbuf_to_list(wrapped, segment(0xFFFFFF9CL, 100), true);
        // 0xFFFFFF9C plus 100 wraps to exactly 0, so it sorts before 0 rather than after it.
        assertEquals(Arrays.asList(0xFFFFFF9CL, 0L), seqs(wrapped));

        List<PacketBuffer> loose = new ArrayList<>(Arrays.asList(segment(1000, 100)));
        // With the strict flag false, the overlapping segment at 1050 is accepted and placed after
        // 1000.
        tcp_utils.insert_pbuf_to_list(loose, segment(1050, 100), false);
        assertEquals(Arrays.asList(1000L, 1050L), seqs(loose));
    }

    @Test
    public void headersWrittenFromTheFieldsReadBackWithValidChecksums() {
        PacketBuffer out = new PacketBuffer();
        out.ip_hlen = 20;
        // 44 bytes: a 20-byte IP header, a 20-byte TCP header and 4 payload bytes at offsets 40 to
        // 43.
        out.ip_tot_len = 44;
        out.ip_src_addr = 0x0A080007;
        out.ip_dst_addr = 0x7F000001;
        out.tcp_src_port = 40000;
        out.tcp_dst_port = 80;
        // A sequence number with the top bit set checks that it reads back unsigned as 0xFFFFFF00.
        out.tcp_seq_num = 0xFFFFFF00L;
        out.tcp_ack_num = 12345;
        out.tcp_data_offset = 20;
        out.tcp_flags = PacketBuffer.TCP_SYN | PacketBuffer.TCP_ACK;
        out.tcp_wind_size = 46400;
        out.fill_headers();
        out.data[40] = 'd';
        out.data[41] = 'a';
        out.data[42] = 't';
        out.data[43] = 'a';
        // Both checksums are computed after the payload is written, since the TCP checksum covers
        // it.
        out.calc_and_fill_ip_csum();
        out.calc_and_fill_tcp_csum();
        byte[] frame = Arrays.copyOf(out.data, 44);
        assertTrue(Packets.ipChecksumValid(frame));
        assertTrue(Packets.tcpChecksumValid(frame));

        PacketBuffer in = new PacketBuffer();
        System.arraycopy(frame, 0, in.data, 0, 44);
        // Parses a copy of the bytes alone, so every field checked below comes from the wire form.
        in.extract_headers();
        assertEquals(STD.IPPROTO_TCP, in.get_protocol());
        assertEquals(44, in.get_tot_length());
        assertEquals(0x0A080007, in.ip_src_addr);
        assertEquals(0x7F000001, in.get_dstAddress());
        assertEquals(40000, in.tcp_src_port);
        assertEquals(80, in.tcp_dst_port);
        assertEquals(0xFFFFFF00L, in.tcp_seq_num);
        assertEquals(12345, in.get_tcp_ack_num());
        assertEquals(46400, in.get_tcp_wind_size());
        // the payload, and one more for the SYN
        assertEquals(5, in.tcp_len);
    }

    /**
     * A network-facing pcb whose segments go out through a tunnel socket of this test.
     */
    private static tcp_pcb sendingPcb(DatagramSocket receiver) throws Exception {
        DroidProxyService.freeBufList.clear();
        for (int i = 0; i < 8; i++) {
            DroidProxyService.freeBufList.add(new PacketBuffer());
        }
        DroidProxyService.tunnel = DatagramChannel.open();
        DroidProxyService.tunnel.connect(receiver.getLocalSocketAddress());
        tcp_pcb pcb = pcb(40000, 80, 1);
        // Sends from a network-facing pcb in the established state.
        pcb.conn_direction = tcp_pcb.NET_FACING_PCB;
        pcb.state = tcp_defs.TS_ESTABLISHED;
        return pcb;
    }

    private static PacketBuffer dataSegment(long seq, byte first) {
        // 10 payload bytes behind 40 header bytes, which gives ip_tot_len 50; only the first
        // payload byte is set.
        PacketBuffer data = segment(seq, 10);
        data.ip_hlen = 20;
        data.tcp_data_offset = 20;
        data.ip_tot_len = 50;
        data.tcp_flags = PacketBuffer.TCP_ACK;
        data.data[40] = first;
        data.locally_created = true;
        return data;
    }

    private static byte[] sent(DatagramSocket receiver) throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        // Blocks until a datagram arrives; after the 5-second timeout the receive throws and the
        // test fails.
        receiver.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    @Test
    public void aZeroWindowProbeCarriesTheFirstByteOfASegmentWithData() throws Exception {
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            receiver.setSoTimeout(5000);
            tcp_pcb pcb = sendingPcb(receiver);
            // a bare FIN waits in unsent, the data in unacked
            PacketBuffer fin = segment(5010, 0);
            fin.tcp_flags = PacketBuffer.TCP_FIN;
            pcb.unsent.add(fin);
            pcb.unacked.add(dataSegment(5000, (byte) 'x'));

            tcp_out.tcp_zero_window_probe(pcb);
            byte[] probe = sent(receiver);
            // 41 bytes is the 40 header bytes plus one data byte.
            assertEquals(41, probe.length);
            // The sequence number sits at byte 24 (the 20-byte IP header plus 4); it is 5000 from
            // the unacked data segment, not 5010 from the FIN.
            assertEquals(5000, ByteBuffer.wrap(probe).getInt(24));
            assertEquals('x', probe[40]);
            assertTrue(Packets.tcpChecksumValid(probe));
        } finally {
            DroidProxyService.tunnel.close();
            DroidProxyService.freeBufList.clear();
        }
    }

    @Test
    public void eachRetransmissionTimeoutBacksOffFromTheMeasuredRto() throws Exception {
        try (DatagramSocket receiver = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            receiver.setSoTimeout(5000);
            tcp_pcb pcb = sendingPcb(receiver);
            // Window, congestion window and MSS are set to one full segment, so one segment may be
            // outstanding.
            pcb.snd_wnd = pcb.cwnd = pcb.mss = 1460;
            // lastack equals the unacked segment's sequence number, so that segment is the one
            // still awaiting its ACK.
            pcb.lastack = 5000;
            // A retransmission timer of 0 makes the timer treat the segment as timing from this
            // point.
            pcb.rtime = 0;
            pcb.unacked.add(dataSegment(5000, (byte) 'x'));
            DroidProxyService.pcb_store = new pcb_lists();
            // tcp_slowtmr walks the pcb store, so the pcb is put into a fresh store's active list.
            DroidProxyService.pcb_store.net_active_pcbs.add(pcb);

            // no RTT measured yet: rto 1, backed off to 2, 4 and 8 by the first three timeouts
            List<Integer> rtos = new ArrayList<>();
            // At most 100 ticks, so a timer that never retransmits ends the loop instead of
            // hanging.
            for (int tick = 0; tick < 100 && pcb.nrtx < 3; tick++) {
                pcb.last_act_tmr = tcp_utils.tcp_coarse_ticks;
                short before = pcb.nrtx;
                tcp_utils.tcp_slowtmr();
                if (pcb.nrtx > before) {
                    rtos.add((int) pcb.rto);
                    // Each timeout resends the same segment, starting at 5000.
                    assertEquals(5000, ByteBuffer.wrap(sent(receiver)).getInt(24));
                }
            }
            assertEquals(Arrays.asList(2, 4, 8), rtos);
        } finally {
            DroidProxyService.tunnel.close();
            DroidProxyService.freeBufList.clear();
        }
    }

    @Test
    public void thePacketBufferPoolHandsOutFreeBuffersOnly() throws Exception {
        DroidProxyService.freeBufList.clear();
        // An empty pool makes allocation throw "Out of pbuf!".
        assertEquals("Out of pbuf!", assertThrows(Exception.class, DroidProxyService::allocate_pbuf).getMessage());

        PacketBuffer pbuf = new PacketBuffer();
        pbuf.buf_offset = 20;
        DroidProxyService.free_pbuf(pbuf);
        // A buffer given back through free_pbuf is handed out again, with its offset reset to 0.
        assertSame(pbuf, DroidProxyService.allocate_pbuf());
        assertEquals(PacketBuffer.PBUF_AVAILABLE, pbuf.buf_state);
        assertEquals(0, pbuf.buf_offset);
        DroidProxyService.freeBufList.add(pbuf);
        // Adding the handed-out buffer back with a plain add, not free_pbuf, still leaves nothing
        // to allocate.
        assertThrows(Exception.class, DroidProxyService::allocate_pbuf);
        DroidProxyService.freeBufList.clear();
    }

    @Test
    public void theRunningAverageCoversTheLastEightValues() {
        RunningAverageBuffer average = new RunningAverageBuffer();
        assertEquals(0, average.getAverage());
        average.add(10);
        average.add(21);
        // (10 + 21) / 2 = 31 / 2, which integer division makes 15.
        assertEquals(15, average.getAverage());
        for (int i = 0; i < 8; i++) {
            average.add(40);
        }
        // Eight 40s push out the 10 and the 21, leaving the average at 40.
        assertEquals(40, average.getAverage());
        average.add(48);
        // 48 replaces one 40: (7 × 40 + 48) / 8 = 328 / 8 = 41.
        assertEquals(41, average.getAverage());
    }

    @Test
    public void sessionIdsRunFromOneAndWrapAfter32768() {
        pcb_lists lists = new pcb_lists();
        assertEquals(1, lists.atp_get_next_sid());
        int id = 1;
        // Draws ids until 32768 has been handed out; the next draw returns 1 again.
        while (id < 32768) {
            id = lists.atp_get_next_sid();
        }
        assertEquals(1, lists.atp_get_next_sid());
    }

    @Test
    public void iss_seedsTheSequenceNumbersOneBelowTheFirstToSend() {
        tcp_pcb pcb = new tcp_pcb();
        // Starting at 1000, the sequence fields for acknowledged and buffered data are set one
        // below, to 999.
        pcb.set_iss(1000);
        assertEquals(1000, pcb.snd_nxt);
        assertEquals(1000, pcb.snd_wl2);
        assertEquals(999, pcb.lastack);
        assertEquals(999, pcb.snd_lbb);
        assertEquals(tcp_defs.TS_CLOSE_WAIT, pcb.state);
    }

    @Test
    public void traceLevelsTurnOnOneFlagMoreEach() {
        // Level 2 turns on WARN and DEBUG but not INFO or VERB.
        assertEquals("2 - Log DEBUG and up", LogCtl.set_trace_level("2"));
        assertTrue(LogCtl.WARN && LogCtl.DEBUG);
        assertFalse(LogCtl.INFO || LogCtl.VERB);
        assertEquals("Invalid setting 7 - tracing is turned off", LogCtl.set_trace_level("7"));
        // An out-of-range level only returns the message; the DEBUG flag set earlier is still on.
        assertTrue(LogCtl.DEBUG);
        // A non-numeric level throws NumberFormatException.
        assertThrows(NumberFormatException.class, () -> LogCtl.set_trace_level("verbose"));
        assertEquals("4 - All tracing levels are on", LogCtl.set_trace_level("4"));
        assertTrue(LogCtl.VERB && LogCtl.INFO && LogCtl.DEBUG && LogCtl.WARN);
    }

    @Test
    public void theChannelCacheClosesTheLeastRecentlyUsedBeyondItsSize() {
        List<String> cleaned = new ArrayList<>();
        // Capacity 2; the callback records each entry evicted.
        LRUCache<String, String> cache = new LRUCache<>(2, (Map.Entry<String, String> eldest) -> cleaned.add(eldest.getKey()));
        cache.put("a", "1");
        cache.put("b", "2");
        // Reading "a" makes it recently used, so adding "c" evicts "b" instead.
        cache.get("a");
        cache.put("c", "3");
        assertEquals(Arrays.asList("b"), cleaned);
        assertEquals(2, cache.size());
        assertTrue(cache.containsKey("a") && cache.containsKey("c"));
    }
}
