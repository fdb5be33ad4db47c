/*
 * Runs a loop on its own thread that reads packets from the VPN tun interface and forwards them:
 * complete IPv4 TCP packets go to the native layer, and IPv4 UDP packets go out through one
 * DatagramChannel per destination and source port. Each pass takes a buffer from
 * DroidProxyService's shared pool, waits on the interface descriptor with jselect, reads into the
 * buffer and returns it to the pool. UDP channels sit in an LRU cache whose eviction closes them,
 * and each new channel is registered for reading on the shared selector with the reversed packet
 * attached, so the selector's reader can build replies. When the loop ends, the latch is counted
 * down to signal the exit.
 */
package com.mirera.android.vhdvideo;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class BackwardTrafficHandler implements Runnable {
    /**
     * Caps the cached UDP channels; adding one past 50 evicts the least recently used, and the
     * callback below closes it.
     */
    private static final int MAX_CACHE_SIZE = 50;
    private static final String TAG = "BackwardTrafficHandler";
    private static boolean allow = true;
    private DroidProxyService vpnService;
    public Selector udpSelector;
    // to cache UDP & Datagram channels
    private LRUCache<String, DatagramChannel> channelCache = new LRUCache<String, DatagramChannel>(MAX_CACHE_SIZE, new LRUCache.CleanupCallback<String, DatagramChannel>() {
        @Override
        public void cleanup(Map.Entry<String, DatagramChannel> eldest) {
            // Closing the evicted channel also cancels its selector registration, so no reads
            // arrive for a flow that is no longer cached.
            closeChannel(eldest.getValue());
        }
    });
    public int destinationPort;
    public int sourcePort;
    /**
     * Counted down once, after the loop exits, so a thread waiting on it learns this handler has
     * stopped.
     */
    private CountDownLatch latch;
    public BackwardTrafficHandler(DroidProxyService vpn_serv, Selector udpSel, CountDownLatch elatch) throws IOException
    {
        vpnService  = vpn_serv;
        udpSelector = udpSel;
        latch       = elatch;
    }
    private void closeChannel(DatagramChannel channel) {
        try {
            // Close errors are ignored because the channel is being discarded either way.
            channel.close();
        } catch (IOException e) {
            // Ignore
        }
    }

    @Override
    public void run() {
        int            len;
        PacketBuffer   pbuf = null;
        Packet packet = null;
        do {
            // In a do-while, continue jumps to the loop condition, so this check and the next spin
            // until the interface exists and the proxy flag is 0, or until an interrupt or
            // shutdown request ends the loop.
            if (vpnService.mInterface == null) {
                continue;
            }
            if(VPNOnOffActivity.isProxyInitialized != 0){
                continue;
            }
            // Only logs; fewer free buffers than the whole pool is taken as a sign that buffers are not
            // being returned.
            if (DroidProxyService.freeBufList.size() < DroidProxyService.PACKET_BUFFER_POOL_SIZE) {
                Log.w(TAG, "ERROR MEMORY LEAKING");
            }
            pbuf = null;
            try {
                pbuf = DroidProxyService.allocate_pbuf();
            }  catch (Exception e) {
                e.printStackTrace();
            }
            // An exception from allocate_pbuf is handled the same as an empty pool: wait 10 ms and
            // try again.
            if (pbuf == null) {
                try {
                    Thread.sleep(10);
                } catch(InterruptedException ex) {
                    Thread.currentThread().interrupt(); // seen by the loop's condition
                } catch (Exception e) {
                    e.printStackTrace();
                }
                continue;
            }
            try {
                // 0 means nothing is ready and the buffer goes back to the pool; a negative result
                // ends the loop. The NullPointerException covers mInterface becoming null after
                // the check above.
                len = DroidProxyJNILib.jselect(vpnService.mInterface.getFd());
            } catch (NullPointerException e) {
                try {
                    DroidProxyService.free_pbuf(pbuf);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                Log.e(TAG, "mInterface is null " + e);
                continue;
            }
            if (len == 0) {
                try{
                    DroidProxyService.free_pbuf(pbuf);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                continue;
            } else if (len < 0) {
                break;
            }
            try {
                // The buffer is returned before skipping so a missing stream does not drain the
                // pool.
                if( DroidProxyService.in == null)
                {
                    Log.w(TAG, "IN - inputstream is NULL. Continuing...");
                    try{
                        DroidProxyService.free_pbuf(pbuf);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                // Reads one packet into the start of pbuf.data; an IOException ends the loop.
                len = DroidProxyService.in.read(pbuf.data);
            } catch(IOException e) {
                Log.e(TAG, "tun in read IOException:" + e);
                if(LogCtl.DEBUG)
                {
                    Log.d(TAG, "Exiting....");
                }
                break;
            }
            if (len < 0) {
                Log.w(TAG, "tun inputstream read return:" + len);
                if(LogCtl.DEBUG)
                {
                    Log.d(TAG, "Exiting....");
                }
                break;
            } else if ((len >= 4) && ((pbuf.data[0] & 0xf0) == 0x40)
                    && (pbuf.get_tot_length() == len) && (pbuf.get_protocol() == STD.IPPROTO_TCP)) {
                // Complete IPv4 TCP packet is handed to the native layer.
                byte[] byteArray = new byte[len];
                // Exactly len bytes are copied because pbuf.data is reused once freed. The check
                // above requires version 4 in the high nibble and a header total length equal to
                // the bytes read: a 60-byte read with total length 60 passes, but with total
                // length 1500 it matches no branch and is logged as unhandled.
                System.arraycopy(pbuf.data, 0, byteArray, 0, len);
                if(LogCtl.FRAME_CAPTURE)
                {
                    // Frame capture, when enabled, records the packet as terminal-facing and
                    // inbound.
                    tcp_utils.capture_frame(pbuf.data, 0, len, tcp_defs.TERM_FACING_PCB, false);
                }
                DroidProxyJNILib.sendByteArray(byteArray,0,len);
            } else if ((len >= 4) && ((pbuf.data[0] & 0xf0) == 0x40) && (pbuf.get_protocol() == STD.IPPROTO_UDP)) {
                // Unlike TCP, the UDP path does not check the total length.
                Log.w(TAG, "In UDP");
                // With no output stream the UDP packet is dropped and its buffer returned.
                if( DroidProxyService.out == null)
                {
                    Log.w(TAG, "In UDP - Out - outputstream is NULL. Continuing...");
                    try{
                        DroidProxyService.free_pbuf(pbuf);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                byte[] pktByteArray = new byte[len];
                System.arraycopy(pbuf.data, 0, pktByteArray, 0, len);
                // fromByteArray yields a buffer at position 0 with limit len, so Packet parses
                // from the first header byte.
                ByteBuffer dataBuffer = fromByteArray(pktByteArray);
                try {
                    packet  = new Packet(dataBuffer);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }
                InetAddress destinationAddress = packet.ip4Header.destinationAddress;
                int destinationPort = packet.udpHeader.destinationPort;
                int sourcePort = packet.udpHeader.sourcePort;
                // Key format is "address:destPort:srcPort", for example "address:53:40000", so two
                // local sockets talking to the same server port get separate channels.
                String ipAndPort = destinationAddress.getHostAddress()+":"+destinationPort + ":" +sourcePort;
                if (len > 0) {
                    DatagramChannel outputChannel = channelCache.get(ipAndPort);
                    if (outputChannel==null) {
                        try {
                            outputChannel = DatagramChannel.open();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // protect is called before connect so this socket's own traffic is not
                        // routed back into the tunnel.
                        vpnService.protect(outputChannel.socket());
                        try {
                            outputChannel.connect( new InetSocketAddress(destinationAddress,destinationPort));
                        } catch (IOException e) {
                            Log.e(TAG, "Connection error: " + ipAndPort, e);
                            // This continue bypasses the free at the end of the loop, so the
                            // channel, the packet's pooled buffer and pbuf are all released here.
                            closeChannel(outputChannel);
                            ByteBufferPool.release(packet.backingBuffer);
                            try {
                                DroidProxyService.free_pbuf(pbuf);
                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            continue;
                        }try {
                            // A channel must be non-blocking before it can be registered with a
                            // selector; NIO rejects blocking channels.
                            outputChannel.configureBlocking(false);
                            // The registered packet serves as the header template for replies
                            packet.swapSourceAndDestination();
                            // register can block while another thread is inside select on this
                            // selector, so waking that select first lets the registration go
                            // through.
                            udpSelector.wakeup();
                            outputChannel.register(udpSelector, SelectionKey.OP_READ, packet);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Cached only after setup, so a later packet with the same key reuses this
                        // channel and its registration.
                        channelCache.put(ipAndPort, outputChannel);
                    }

                    try {

                        ByteBuffer bb = packet.backingBuffer;
                        // A non-blocking datagram write may send nothing and return 0, so it is
                        // retried until no bytes remain in the packet's backing buffer.
                        while (bb.hasRemaining()) {
                                    outputChannel.write(bb);
                                }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Non-IPv4 packets, length-mismatched TCP and any other protocol end up here and
                // are only logged.
                Log.w(TAG, "Unhandled transport protocol \n"  + pbuf.get_protocol());
            }

            try{
                // On every path that reaches here, the buffer goes back to the pool before the
                // next pass.
                DroidProxyService.free_pbuf(pbuf);
            } catch (Exception e) {
                e.printStackTrace();
            }


        } while(!((Thread.interrupted() == true) || (DroidProxyService.shutdown_requested == true)));
        if(LogCtl.WARN)
        {
            Log.w(TAG, "Bounced out of loop. Exiting....");
        }

        // Reached by both breaks and the loop condition, so the latch is counted down whichever
        // way the loop stopped.
        latch.countDown();

    }
    /**
     * Formats bytes as hex in brackets, for example {1, -1} gives "[ 0x01 0xFF ]".
     */
    public static String print(byte[] bytes)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("[ ");
        for (byte b : bytes) {
            sb.append(String.format("0x%02X ", b));
        }
        sb.append("]");
        return sb.toString();
    }
    public void printIPv6(byte[] bytes) {
        Log.w(TAG, "Jordan - IPv6 Version - " + (String.format("0x%02X ", bytes[0])));
    }
    /**
     * Copies the bytes into a fresh array, then flip sets the limit to the number written and the
     * position to 0: a 28-byte input reads as 28 bytes from index 0.
     */
    public static ByteBuffer fromByteArray(byte[] bytes) {
        ByteBuffer buff = ByteBuffer.wrap(new byte[bytes.length]);
        buff.put(bytes);
        ((Buffer) buff).flip();
        return buff;
    }
}
