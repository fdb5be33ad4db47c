/*
 * Waits on the shared selector for readable UDP channels and writes each received datagram into
 * the tun interface through DroidProxyService.out. A fixed 28-byte gap is left in front of the
 * payload, and the Packet attached to the channel's key updates the buffer using the payload
 * length. The loop ends on interrupt or shutdown_requested, then counts down the latch that
 * start_process waits on.
 */
package com.mirera.android.vhdvideo;

import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

public class ForwardTrafficHandler implements Runnable {
	private static final String TAG = "FwdTrafficHandler";
	public Selector udpSelector;
	private CountDownLatch latch;

	public static final int UDP_HEADER_SIZE = 8;
	public static final int IP4_HEADER_SIZE = 20;
	/**
	 * 20 + 8 = 28 bytes reserved ahead of each payload.
	 */
	private static final int HEADER_SIZE = IP4_HEADER_SIZE + UDP_HEADER_SIZE;

	public ForwardTrafficHandler(Selector udpSelector, CountDownLatch latch) throws IOException {
		this.udpSelector = udpSelector;
			this.latch = latch;
	}
	@Override
	public void run() {
		// One buffer is reused for every datagram this thread handles.
		ByteBuffer receiveBuffer = ByteBufferPool.acquire();
		int inBytes = 0;
		do {
			int num = 0;
			try {
				// Blocks until a channel is readable; interrupting the thread makes select return
				// early, usually with 0.
				num = udpSelector.select();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (num == 0) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
					break;
				}
			} else {
				Set<SelectionKey> selectedKeys = udpSelector.selectedKeys();
				Iterator<SelectionKey> keyIterator = selectedKeys.iterator();
				// Only readable keys are removed from the selected set; other keys stay in it for
				// the next select.
				while (keyIterator.hasNext() && !Thread.currentThread().isInterrupted()) {
					SelectionKey key = keyIterator.next();
					if (key.isValid() && key.isReadable()) {

						keyIterator.remove();
						// leave room for the IPv4 and UDP headers in front of the payload
						receiveBuffer.clear();
						receiveBuffer.position(HEADER_SIZE);

						DatagramChannel inputChannel = (DatagramChannel) key.channel();
						try {
							// A 100-byte datagram lands at positions 28 to 127.
							inBytes = inputChannel.read(receiveBuffer);
						} catch (IOException e) {
							e.printStackTrace();
							continue;
						}

						Packet referencePacket = (Packet) key.attachment();
						referencePacket.updateUDPBuffer(receiveBuffer,  inBytes);
						// For 100 bytes the position becomes 128, so flip yields position 0 and
						// limit 128, and the whole packet is written.
						receiveBuffer.position(HEADER_SIZE + inBytes);

						try {
							receiveBuffer.flip();
								DroidProxyService.out.write(receiveBuffer);

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} while ( (Thread.interrupted() == false) && (DroidProxyService.shutdown_requested == false) );

		Log.w(TAG,"Bounced out of loop. Exiting....");
		latch.countDown();
	}
}
