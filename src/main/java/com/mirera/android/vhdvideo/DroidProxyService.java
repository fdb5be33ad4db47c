/*
 * Runs a VPN service that keeps a fixed pool of packet buffers and drives a set of worker threads.
 * onStartCommand rebuilds the pool and starts a supervisor thread running run(). That thread polls
 * the shared start and shutdown flags every 500 ms and, on each start request, calls
 * start_process. start_process launches the proxy, lwIP, backward and forward handler threads and
 * blocks until a traffic handler exits. configureVpnApi establishes the tun interface and
 * publishes the static in/out streams that ForwardTrafficHandler writes to; the finally block in
 * run() and shutdown_service close them again.
 */
package com.mirera.android.vhdvideo;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.FileChannel;
import java.nio.channels.Selector;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class DroidProxyService extends VpnService implements Runnable, Thread.UncaughtExceptionHandler
{

	private static final String TAG = "DPService";

	/**
	 * Shared buffer pool: allocate_pbuf takes from the head and free_pbuf appends to the tail,
	 * both under the class lock.
	 */
	public static List<PacketBuffer>
			freeBufList = new ArrayList<PacketBuffer>();

	/**
	 * Only cleared on each plain start; nothing in this class adds to it.
	 */
	private static List<PacketBuffer>
			busyBufList = new ArrayList<PacketBuffer>();

	/**
	 * onStartCommand creates exactly this many buffers, with buf_id 0 to 3999. free_pbuf compares
	 * the free-list size against this count.
	 */
	public final static int PACKET_BUFFER_POOL_SIZE = 4000;
	public static pcb_lists pcb_store;
	/**
	 * Set by a SHUTDOWN extra or onDestroy. Read by the run() loop and by ForwardTrafficHandler's
	 * loop, so it is volatile.
	 */
	static volatile boolean shutdown_requested;

	static DatagramChannel tunnel;
	private Selector udpSelector;
	private Thread mThread;

	private PendingIntent mConfigureIntent;

	public static String ip_gui; // local VPN loc/ip
	public static String tunnel_ip; // local global VPN Ip
	private String mServerAddress = "127.0.0.1"; // localhost addr
	private String mServerPort = "4444"; // proxy port
	private Thread bt = null;
	private Thread ft = null;
	private Thread pt = null;
	private Thread lt = null;
	private PacketBuffer[] packetBuffers = null;
	public static final int PACKET_BUFFER_SIZE = 1486;
	public VpnService.Builder builder;

	/**
	 * Set by onStartCommand and reset by run() before each start_process call, so each request
	 * triggers exactly one start.
	 */
	static volatile boolean start_requested;
	static boolean vpn_no_connectivity;
	static boolean no_wifi_connectivity;
	static boolean no_cellular_connectivity;
	static int atp_tunnel_fd;
	/**
	 * Channel over the tun descriptor that ForwardTrafficHandler writes rebuilt packets into; it
	 * is null whenever the interface is closed.
	 */
	static volatile FileChannel out;
	static volatile int tun_native_fd;
	static volatile FileInputStream in;
	/**
	 * A non-null value means in and out are open; run() and shutdown_service both test it before
	 * closing the three.
	 */
	public static volatile ParcelFileDescriptor
			mInterface;

	/**
	 * Takes the head of the free list. An empty list throws "Out of pbuf!". The returned buffer is
	 * marked PBUF_AVAILABLE, for the caller to fill, with offset 0.
	 */
	static final
	synchronized PacketBuffer allocate_pbuf() throws Exception {
		PacketBuffer pbuf;
		try {
			pbuf = freeBufList.remove(0);
		}
		catch (IndexOutOfBoundsException e) {
			throw new Exception("Out of pbuf!");
		}
		// a buffer in the pool is PBUF_FREED
		if(pbuf.buf_state!=PacketBuffer.PBUF_FREED)
			throw new Exception("pbuf still taken??? buf_id="+pbuf.buf_id);
		pbuf.buf_state=PacketBuffer.PBUF_AVAILABLE;
		pbuf.locally_created = true;
		pbuf.buf_offset = 0;

		return pbuf;
	}
	/**
	 * Marks the buffer PBUF_FREED and appends it to the tail of the free list.
	 */
	static final synchronized void free_pbuf(PacketBuffer pbuf)
			throws Exception {
		pbuf.buf_state=PacketBuffer.PBUF_FREED;
		freeBufList.add(pbuf);
		// The warning fires on any return that leaves fewer than 4000 buffers free, i.e. while
		// other buffers are still allocated.
		if( freeBufList.size() < PACKET_BUFFER_POOL_SIZE ) {
			Log.w(TAG, "ERROR MEMORY LEAKING");
		}
	}
	static final int pbuf_freelist_size() {
		return freeBufList.size();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.w(TAG,"onStartCommand called!");
		// A null intent ends the call without touching flags, threads or the pool.
		if (intent == null) {
			Log.e(TAG, "intent is null!!!");
			return START_STICKY;
		}
		// check we are asked to shutdown or not
		String shutdown_arg = intent.getStringExtra(this.getPackageName()+".SHUTDOWN");
		// A shutdown only flips the flags; the running loops notice shutdown_requested and end on
		// their own, and no thread is interrupted here.
		if( shutdown_arg != null && shutdown_arg.equalsIgnoreCase("true") ) {
			Log.w(TAG,"SHUTDOWN cmd!");
			shutdown_requested = true;
			start_requested = false;
			return START_STICKY;
		}
		String restart_arg = intent.getStringExtra(this.getPackageName()+".RESTART");
		// A restart reuses the existing run() thread and buffer pool. It has an effect only while
		// that thread is still looping; after a shutdown it has exited.
		if( restart_arg != null && restart_arg.equalsIgnoreCase("true") ) {
			Log.w(TAG,"RESTART cmd!");
			shutdown_requested = false;
			start_requested = true;
			return START_STICKY;
		}

		shutdown_requested = false;
		start_requested = true;

		//  Stop Last instance of thread
		if (mThread != null) {
			// Interrupting the old supervisor makes its await or sleep throw, which ends its loop;
			// the workers are interrupted separately below.
			mThread.interrupt();
			mThread = null;
		}
		if (bt != null) {
			bt.interrupt();
		}
		if (ft != null) {
			ft.interrupt();
		}
		if (pt != null) {
			pt.interrupt();
		}
		if (lt != null) {
			lt.interrupt();
		}
		lt = null;
		pt = null;
		ft = null;
		bt = null;

		// Clean and init pbuf Linked list
		freeBufList.clear();
		busyBufList.clear();
		// The array is new, so every slot is null and gets a fresh PacketBuffer. Buffers still
		// held by old threads never re-enter the new free list.
		packetBuffers = new PacketBuffer[PACKET_BUFFER_POOL_SIZE];

		for (int i=0;i<packetBuffers.length;i++) {
			if(packetBuffers[i]==null) {
				packetBuffers[i] =new PacketBuffer();
			}
			packetBuffers[i].buf_id =i;
			packetBuffers[i].buf_state=PacketBuffer.PBUF_FREED;
			packetBuffers[i].clear_headers();
			freeBufList.add(packetBuffers[i]);
		}
		Log.w(TAG,"freeBufList has: "+freeBufList.size() );

		// Started only after start_requested is true, so the new thread's first iteration begins a
		// run at once.
		mThread = new Thread(this, "DroidProxyThread");
		mThread.start();

		return START_STICKY;
	}// onstart_command


	@Override
	public void onDestroy()
	{
		Log.e(TAG,"onDestroy called!!!");
		shutdown_requested = true;

		Log.w(TAG,"STATUS service status in on Destroy is "+ DroidProxyActivity.service_status);
		// A status of -1 means already stopped; otherwise the stop task runs once and the status
		// is set so a repeated destroy skips it.
		if(DroidProxyActivity.service_status!=-1){
			new StopServiceAsyncTask(this, false).execute(null, null);
			Log.w(TAG,"STATUS service status in on Destroy in if is "+ DroidProxyActivity.service_status);

			DroidProxyActivity.service_status = -1;
			Log.w(TAG,"STATUS service status in on Destroy in if is "+ DroidProxyActivity.service_status);
		}


		shutdown_service();
	}

	/**
	 * Synchronized on the service, so a new supervisor waits until an interrupted previous one
	 * returns; two never drive workers at the same time.
	 */
	@Override
	public synchronized void run()
	{
		try {
		    // One selector is handed to both traffic handlers for every run of this thread.
		    udpSelector = Selector.open();
		}catch (IOException e){
		    e.printStackTrace();
        }

		Log.i(TAG, "mThread Starting");

		while( shutdown_requested == false ) {
			if( start_requested == true ) {
				Log.w(TAG,"Starting service run...");
				start_requested = false;

				if (LogCtl.INFO) Log.i(TAG, "addr:" + mServerAddress
						+ ", port:" + mServerPort);

				// The port string is parsed on each run; "4444" gives localhost:4444.
				InetSocketAddress serverAddress = new InetSocketAddress(mServerAddress, Integer.parseInt(mServerPort));
				try {
					start_process(serverAddress);
					Log.w(TAG,"start_process returned. Service run halted!");
				} catch (PortUnreachableException e) {
					Log.e(TAG, "Got PortUnreachableException, network server may have stopped?");
				} catch (InterruptedException e) {
					// kept, so the poll below ends this run loop
					Thread.currentThread().interrupt();
				} catch (Exception e) {
					Log.e(TAG,"in run(), Got "+e.toString());
					e.printStackTrace();
				} finally {
					// The tun streams are closed after every run, so the next run must call
					// configureVpnApi again. If a close throws, the lines after the catch still
					// null all three.
					if( mInterface != null ) {
						try {
							in.close();
							in = null;
							out.close();
							out = null;
							mInterface.close();
							mInterface = null;
							Log.w(TAG,"mInterface.close() before run() returns.");
						} catch(Exception e2) {
							Log.w(TAG,"Exception during mInterface.close() in.close() or out.close()");
							e2.printStackTrace();
						}
						in = null;
						out = null;
						mInterface = null;
					}
					if (LogCtl.INFO) Log.i(TAG, "service run halted");
					// Without a shutdown the status becomes -2 and the loop keeps polling for a
					// RESTART; with a shutdown it becomes -1 and the thread leaves the loop.
					if( shutdown_requested == false ) {
						DroidProxyActivity.service_status = -2;
						if( LogCtl.DEV_MODE ) {
							Log.w(TAG,"Shutdown, Dev_mode");
							VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.disconnected);
						}
					} else {
						DroidProxyActivity.service_status = -1;
						break;
					}
				}
			}

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// interrupted by a new start or by shutdown_service: this run loop ends
				Log.w(TAG,"mthread interrupted exception");
				break;
			}
		}
		Log.w(TAG,"mThread exiting...");
		// the next plain start opens its own selector
		try {
			udpSelector.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * The latch, count 1, goes only to the backward and forward handlers. The first one to leave
	 * its loop counts it down, the await returns, and the finally block interrupts all four
	 * workers.
	 */
	private void start_process(InetSocketAddress server)
			throws Exception {

		try {
			// Create a latch to wait for workers to die
			CountDownLatch latch = new CountDownLatch(1);

			// The engine asks for the VPN address through JNIHandler once the proxy starts
			JNIHandler.vpnService = this;

			// Proxy process handler thread
			ProxyHandler proxyHandler = new ProxyHandler();
			pt = new Thread(
					proxyHandler);
			pt.setUncaughtExceptionHandler(this);
			pt.setName("Proxy Thread handler");
			pt.start();

			// LWIP  thread
			lwipHandler lwipHandler = new lwipHandler();
			lt = new Thread(
					lwipHandler);
			lt.setUncaughtExceptionHandler(this);
			lt.setName("LWIP Thread handler");
			lt.start();
			// Backward traffic handler thread
			BackwardTrafficHandler backwardTrafficHandler = new BackwardTrafficHandler(this, udpSelector, latch);
			bt = new Thread(
					backwardTrafficHandler);
			bt.setUncaughtExceptionHandler(this);
			bt.setName("Backward traffic handler");
			bt.start();


			// Forward traffic handler thread
			ForwardTrafficHandler forwardTrafficHandler = new ForwardTrafficHandler(udpSelector, latch);
			ft = new Thread(
					forwardTrafficHandler);
			ft.setUncaughtExceptionHandler(this);
			ft.setName("Forward traffic handler");
			ft.start();


			Log.w(TAG,"mhandler is being displayed so no error");
			// Status 0 marks the service as running once all four threads are started.
			DroidProxyActivity.service_status = 0;

			// Wait for a traffic handler to break from its loop indicating
			// that a failure happened
			latch.await();
		} finally {
			Log.w(TAG,"while-loop broken?! closing down now");
			if (bt != null) {
				bt.interrupt();
			}
			if (ft != null) {
				ft.interrupt();
			}
			if (pt != null) {
				pt.interrupt();
			}
			if (lt != null) {
				lt.interrupt();
			}
		}
	}

	/**
	 * Reports true if any network has VPN transport and lacks NOT_VPN, whether or not this app
	 * owns it.
	 */
	public static boolean isAnyVpnActive(Context context) {

		ConnectivityManager connectivityManager = (ConnectivityManager)
				context.getSystemService(Context.CONNECTIVITY_SERVICE);

		Network[] networks = connectivityManager.getAllNetworks();
		if (networks == null) {
			return false;
		}

		for (Network network: networks) {
			NetworkCapabilities networkCapabilities =
                    connectivityManager.getNetworkCapabilities(network);
			if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
					&& !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
				return true;
			}
		}
		return false;
	}

	public int configureVpnApi(String ip_cl) throws Exception
	{
			Log.w(TAG,"In configure vpn api ");
			transact.storeServiceStatus(1);

			// "NO_VPN" makes the call use the saved "vpnip" preference. Without one, it posts
			// noVpnIp and returns 0 without establishing any interface.
			if (ip_cl.equals("NO_VPN"))
			{
				ip_gui = PreferenceManager.getDefaultSharedPreferences(this).getString("vpnip",null);
				ip_cl = ip_gui;
				if( ip_gui == null){
					VPNOnOffActivity.mhandler.sendEmptyMessage(R.string.noVpnIp);
					tun_native_fd = 0;
					return tun_native_fd;
				}
				transact.storeVpnIP(ip_gui);
			}

			builder = new VpnService.Builder();

			// Only the selected apps are routed through the tunnel; an uninstalled package is
			// logged and skipped.
			for( InstalledAppsAdapter.AppInfo app : DroidProxyActivity.selected_app_list) {
				try {
					builder.addAllowedApplication(app.getAppPackage());
				} catch( PackageManager.NameNotFoundException e2 ) {
					Log.w(TAG, "Package not available: " + app.getAppPackage(), e2);
				}
			}

			Log.w(TAG, "configure vpnip  ip  = " + ip_cl);

			tunnel_ip = ip_cl;
			mInterface = builder.setSession("MyVPNService").addAddress(ip_cl, 32).setConfigureIntent(mConfigureIntent).addRoute("0.0.0.0", 0).establish();

			in = new FileInputStream(mInterface.getFileDescriptor());
			out = new FileOutputStream(mInterface.getFileDescriptor()).getChannel(); // used in ForwardTrafficHandler.java

			// The raw descriptor number is returned, so the caller can hand it on.
			tun_native_fd = mInterface.getFd();
			return tun_native_fd;
	}


	/**
	 * Unlike onStartCommand, this also nulls each thread reference after interrupting it.
	 */
	private void shutdown_service()
	{
		Log.e(TAG,"In shutdown");

		if (mThread != null) {
			mThread.interrupt();
			mThread = null;
		}
		if (bt != null) {
			bt.interrupt();
			bt = null;
		}
		if (ft != null) {
			ft.interrupt();
			ft = null;
		}
		if (pt != null) {
			pt.interrupt();
			pt = null;
		}
		if (lt != null) {
			lt.interrupt();
			lt = null;
		}

		if( mInterface != null ) {
			try {
				in.close();
				in = null;
				out.close();
				out = null;
				mInterface.close();
				mInterface = null;
			} catch( Exception e1 ) { // also when run() closed and nulled the streams meanwhile
				e1.printStackTrace();
			}
			Log.w(TAG,"mInterface.close() called in shutdown_service");
		}

	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		Log.e(TAG,
				String.format("%s thrown %s", t.getName(), e.getLocalizedMessage()));
	}
	}
