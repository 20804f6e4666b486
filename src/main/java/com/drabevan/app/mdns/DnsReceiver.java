/*
 * Discovers and advertises mDNS services of one service type over a multicast socket bound to port
 * 5353 on a wlan interface (eth for emulator flavors). initialize takes a Wi-Fi multicast lock,
 * opens the socket and starts a receive thread; stop and destroy release them again, and the other
 * calls need a running receiver. The receive thread answers questions for the registered service,
 * cancels a pending registration when another host probes the same name, and feeds answers into a
 * cache of services and host addresses that notifies both listener kinds. One Timer runs discovery
 * rounds (four queries, then a refresh that drops unanswered services) and registration (three
 * probes, a register step, then three broadcasts). All shared state is guarded by the receiver's
 * monitor, which every timer task also takes.
 */
package com.drabevan.app.mdns;

import android.net.wifi.WifiManager;
import android.util.Log;

import com.drabevan.app.BuildConfig;
import com.drabevan.app.Utils;
import com.drabevan.app.network.ServiceInfo;
import com.drabevan.app.services.IServicesManager;
import com.drabevan.app.services.ServicesManagerListener;

import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

public class DnsReceiver implements IServicesManager, Runnable {
	private static final int MAX_MSG_TYPICAL = 1460;
	/**
	 * Size of the reused receive buffer in run; a larger datagram is truncated to this length by
	 * the socket.
	 */
	private static final int MAX_MSG_ABSOLUTE = 8972;
	/**
	 * TTL in seconds on advertised records; handleAnswer treats any record with TTL 0 as a goodbye
	 * that removes the service.
	 */
	public static final int DEFAULT_SERVICE_TTL = 600;
	/**
	 * Header flags for outgoing queries; DnsIncomingPacket.isQuery separates these from responses
	 * on receipt.
	 */
	public static final int MDNS_QUESTION = 0;
	public static final int MDNS_ANSWER = 0x8400; // FLAGS_QR_RESPONSE | FLAGS_AA
	
	public static final String TAG = "DNS";
	
	private static final String MDNS_GROUP_ADDRESS = "224.0.0.251";
	private static final int MDNS_PORT = 5353;
	
	/**
	 * Callbacks run on the receive thread or the timer thread while the receiver's monitor is
	 * held; serviceChanged follows serviceUpdated only when the host name or port differed.
	 */
	public static interface DnsReceiverListener
	{
		public void serviceAdded(DnsServiceInfo service);
		public void serviceUpdated(DnsServiceInfo service);
		public void serviceRemoved(DnsServiceInfo service);
		public void serviceChanged(DnsServiceInfo service);
	}
	
	/**
	 * Set by the first successful initialize and never cleared.
	 */
	private boolean mInitialized;
	/**
	 * True between a successful initialize and stop or destroy; only then do mThread, mSocket and
	 * mLock need releasing.
	 */
	private boolean mIsRunning;
	
	private final WifiManager mWifiManager;
	private WifiManager.MulticastLock mLock;
	
	private final String mServiceType;
	private Thread mThread;
	private NetworkInterface mNetworkInterface;
	private Inet4Address mLocalAddress;
	/**
	 * Local address with its last octet set to 1; sendPacket sends every packet there as well as
	 * to the group.
	 */
	private Inet4Address mRouterAddress;
	private MulticastSocket mSocket;
	/**
	 * Non-null while a discovery round is pending, which keeps startDiscovery from starting a
	 * second one.
	 */
	private TimerTask mRefreshTask;
	/**
	 * Non-null from registerService until the register step runs or a conflict cancels it.
	 */
	private RegisterTask mRegisterTask;
	/**
	 * A single timer thread runs all tasks one after another; destroy cancels it for good.
	 */
	private Timer mTimer = new Timer("DnsReceiverTimer");
	private Random mRandom = new Random();
	private final DnsReceiverListener mListener;
	
	/**
	 * The service being advertised; null until RegisterTask runs and again after
	 * unregisterService.
	 */
	private DnsRegisteredService mService;
	
	/**
	 * Probes of the pending registration, cancelled together when the name conflicts.
	 */
	private final ArrayList<ProbeTask> mProbingTasks = new ArrayList<ProbeTask>();
	
	/**
	 * Short names of cached services in the order found; listeners receive copies of it.
	 */
	private final ArrayList<String> mServicesList = new ArrayList<String>();
	
	/**
	 * Host name from A records mapped to its dotted IPv4 address string.
	 */
	private final Map<String, String> mHostNames = new HashMap<String, String>();
	
	/**
	 * Keyed by full name, that is instance name plus "." plus service type.
	 */
	private final Map<String, DnsServiceInfo> mServices = new HashMap<String, DnsServiceInfo>();
	
	/**
	 * A literal address, so no lookup is needed; the checked exception it declares is why the
	 * constructor throws Exception.
	 */
	private final InetAddress mGroupAddress = InetAddress.getByName(MDNS_GROUP_ADDRESS);
	
	/**
	 * Added to each advertised TTL and incremented per send.
	 */
	private int mAnswers = 0;
	
	/**
	 * Only stores its arguments; nothing is opened until initialize.
	 */
	public DnsReceiver(WifiManager wifiManager, String serviceType, DnsReceiverListener listener) throws Exception
	{
		mWifiManager = wifiManager;
		mServiceType = serviceType;
		mListener = listener;
		
		Log.w(TAG, "DnsReceiver()");
	}
	
	@Override
	public boolean isInitialized()
	{
		return mInitialized;
	}
	
	public boolean isRunning()
	{
		return mIsRunning;
	}
	
	/*
	 * Stops receiving and closes socket in order to allow new initialization.
	 */
	@Override
	public synchronized void stop()
	{
		Log.w(TAG, "stop()");
		
		// The socket is closed after the interrupt, so a receive that is blocked wakes with an
		// exception and the thread then exits. A receiver that is not running (never initialized,
		// stopped, or its initialize failed) holds none of them.
		if (mIsRunning)
		{
			mThread.interrupt();
			mSocket.close();
			mLock.release();
		}
		
		mHostNames.clear();
		mServices.clear();
		mServicesList.clear();
		// A discovery round cut short ends here, so the next start can discover again.
		mRefreshTask = null;
		
		// With the caches cleared, ServicesManagerListeners receive an empty name list.
		onServicesChanged();
		
		mIsRunning = false;
	}
	
	@Override
	public synchronized void restart(boolean ignoreJoinGroupError) throws Exception
	{
		Log.w(TAG, "restart()");
		
		// Both run under this monitor, so the receive thread's synchronized handlers wait until
		// the new socket is ready.
		stop();
		initialize(ignoreJoinGroupError);
	}
	
	private void acquireMulticastLock()
	{
		mLock = mWifiManager.createMulticastLock("TestDnsReceiver");
		// Reference counted: each acquire here is matched by one release in stop, destroy or a
		// failed initialize.
		mLock.setReferenceCounted(true);
		mLock.acquire();
		Log.w(TAG, "DnsReceiver() multicast lock acquired");
	}
	
	private void findLocalAddress() throws Exception
	{
		NetworkInterface wlan = null;
		Inet4Address localAddress = null;
		
		String interfacePrefix = "wlan";
		if (BuildConfig.FLAVOR.startsWith("emulator"))
			interfacePrefix = "eth";
		
		Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		while (interfaces.hasMoreElements())
		{
			NetworkInterface networkInterface = interfaces.nextElement();
			Utils.logVerbose(networkInterface.getName() + ":");
			Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
			while (addresses.hasMoreElements())
			{
				InetAddress address = addresses.nextElement();
				Utils.logVerbose(" - " + address.toString());
			}
			
			// Addresses of every interface are logged before the prefix filter applies.
			if (!networkInterface.getName().startsWith(interfacePrefix))
				continue;
			
			// If several interfaces match, the last one enumerated is kept, and localAddress holds
			// the last non-loopback IPv4 address seen on any matching interface.
			wlan = networkInterface;
			
			addresses = networkInterface.getInetAddresses();
			while (addresses.hasMoreElements())
			{
				InetAddress address = addresses.nextElement();
				if (!address.isLoopbackAddress())
				{
					if (address instanceof Inet4Address)
					{
						localAddress = (Inet4Address)address;
					}
				}
			}
		}
		
		if (wlan == null || localAddress == null)
		{
			throw new Exception("No wlan network interface with IPv4 address found");
		}
		
		mNetworkInterface = wlan;
		mLocalAddress = localAddress;
		
		byte address[] = mLocalAddress.getAddress();
		address[3] = 1;
		mRouterAddress = (Inet4Address)Inet4Address.getByAddress(address);
	}
	
	private void openSocket(boolean ignoreJoinGroupError) throws Exception
	{
		findLocalAddress();
		
		// Binding to 5353 lets the socket receive the mDNS traffic of other hosts; the next two
		// calls pick the interface used for outgoing multicast.
		mSocket = new MulticastSocket(MDNS_PORT);
		mSocket.setInterface(mLocalAddress);
		mSocket.setNetworkInterface(mNetworkInterface);
		mSocket.setReuseAddress(true);
		Log.w(TAG, "DnsReceiver() using interface: " + mNetworkInterface);
		Log.w(TAG, "DnsReceiver() using address: " + mLocalAddress);
		
		try
		{
			mSocket.joinGroup(mGroupAddress);
			Log.w(TAG, "DnsReceiver() join multicast group: " + mGroupAddress.toString());
		}
		catch(Exception ex)
		{
			// When ignoreJoinGroupError is true the failure is only logged and the socket stays
			// open for sending.
			if (!ignoreJoinGroupError)
				throw new Exception("DnsReceiver() could not join multicast group", ex);
			
			Log.e(TAG, "DnsReceiver() could not join multicast group", ex);
		}
		
		// Hop limit of 255 for outgoing multicast.
		mSocket.setTimeToLive(255);
		
		Log.w(TAG, "DnsReceiver() multicast socket prepared");
	}
	
	private void startReceiveThread()
	{
		mThread = new Thread(this, "DnsReceiver thread");
		mThread.start();
		
		Log.w(TAG, "DnsReceiver() started");
	}
	
	protected void onServicesChanged()
	{
		ArrayList<String> servicesNames = getServicesNames();
		for (ServicesManagerListener listener : mEventListeners)
			listener.onServicesChanged(servicesNames);
	}
	
	protected HashSet<ServicesManagerListener> mEventListeners = new HashSet<ServicesManagerListener>();
	
	@Override
	public synchronized void startDiscovery()
	{
		Log.w(TAG, "startDiscovery()");
		
		if (mRefreshTask == null)
		{
			// mark all services as unchecked
			for (DnsServiceInfo info : mServices.values())
			{
				info.setProbing(true);
			}
			
			mRefreshTask = new RefreshTask();
			
			int delay = mRandom.nextInt(250);
			// TODO add not more than 8 additional known answers
			mTimer.schedule(new QueryTask(), delay);
			mTimer.schedule(new QueryTask(), delay + 250);
			mTimer.schedule(new QueryTask(), delay + 500);
			mTimer.schedule(new QueryTask(), delay + 750);
			mTimer.schedule(mRefreshTask, 2000);
		}
	}
	
	@Override
	public void stopDiscovery()
	{
	}
	
	@Override
	public synchronized void initialize(boolean ignoreJoinGroupError) throws Exception
	{
		Log.w(TAG, "initialize()");
		
		// The multicast lock is taken before the socket opens; stop and destroy release it, and a
		// socket that fails to open releases it here with what was opened.
		acquireMulticastLock();
		try
		{
			openSocket(ignoreJoinGroupError);
		}
		catch(Exception ex)
		{
			mLock.release();
			// mSocket is null only if no socket was ever opened; closing one already closed has no
			// effect.
			if (mSocket != null)
				mSocket.close();
			throw ex;
		}
		// Started only after the socket is ready, because run reads mSocket from its first line.
		startReceiveThread();
		
		mInitialized = true;
		mIsRunning = true;
	}
	
	@Override
	public synchronized ArrayList<String> getServicesNames()
	{
		// Callers get a snapshot that later cache changes do not touch.
		return (ArrayList<String>)mServicesList.clone();
	}
	
	@Override
	public synchronized void addListener(ServicesManagerListener listener)
	{
		mEventListeners.add(listener);
	}
	
	@Override
	public synchronized void removeListener(ServicesManagerListener listener)
	{
		mEventListeners.remove(listener);
	}
	
	@Override
	public void resolve(String serviceName)
	{
		// The SRV answer arrives through the receive thread and handleAnswer, after which
		// getServiceInfo returns the data.
		if (!isRunning())
			return;
		
		DnsOutgoingPacket dnsPacket = new DnsOutgoingPacket(DnsReceiver.MDNS_QUESTION);
		dnsPacket.addQuestion(new DnsQuestion(serviceName + "." + mServiceType, DnsType.SRV));
		sendPacket(dnsPacket);
	}
	
	@Override
	public synchronized ServiceInfo getServiceInfo(String serviceName)
	{
		serviceName = serviceName + "." + mServiceType;
		if (!mServices.containsKey(serviceName))
			return null;
		
		DnsServiceInfo serviceInfo = mServices.get(serviceName);
		return new ServiceInfo(serviceInfo.getName(), serviceInfo.getHostAddress(), serviceInfo.getPort(), serviceInfo.getTextData());
	}
	
	@Override
	public synchronized DnsRegisteredService getRegisteredService()
	{
		// While a registration is still probing, the pending service is returned so callers see
		// the name being claimed.
		if (mService == null)
		{
			if (mRegisterTask != null)
				return mRegisterTask.getService();
		}
		
		return mService;
	}
	
	@Override
	public synchronized boolean isLocalService(String serviceName)
	{
		// Compares the short name, not the full name.
		return mService != null && mService.getName().equals(serviceName);
	}
	
	private synchronized void probe(DnsRegisteredService service)
	{
		int port = service.getPort();
		String serviceName = service.getFullName();
		String hostName = service.getHostName();
		
		DnsOutgoingPacket dnsPacket = new DnsOutgoingPacket(DnsReceiver.MDNS_QUESTION);
		// A probe asks ANY for the full name and carries the proposed SRV in the authority
		// section; another host probing the same name triggers cancelProbing in run.
		dnsPacket.addQuestion(new DnsQuestion(serviceName, DnsType.ANY));
		dnsPacket.addAuthority(new DnsRecordSrv(serviceName, DnsType.SRV, DEFAULT_SERVICE_TTL, 0, 0, port, hostName));
		sendPacket(dnsPacket);
	}
	
	private synchronized void sendRegisteredServiceData()
	{
		if (mService == null)
			return;
		
		int port = mService.getPort();
		String serviceName = mService.getFullName();
		String hostName = mService.getHostName();
				
		Log.v(TAG, "sendRegisteredServiceData(" + mService.getName() + ") " + mAnswers);
		
		DnsOutgoingPacket dnsPacket = new DnsOutgoingPacket(DnsReceiver.MDNS_ANSWER);
		// The PTR keeps cache-flush off because many instances share the service-type name.
		DnsRecordPtr record = new DnsRecordPtr(mServiceType, DnsType.PTR, DEFAULT_SERVICE_TTL + mAnswers, serviceName);
		record.setCacheFlush(false);
		dnsPacket.addAnswer(record);
		dnsPacket.addAnswer(new DnsRecordSrv(serviceName, DnsType.SRV, DEFAULT_SERVICE_TTL + mAnswers, 0, 0, port, hostName));
		// Points the derived host name at this device's address.
		dnsPacket.addAnswer(new DnsRecordIPv4(hostName, DnsType.A, DEFAULT_SERVICE_TTL + mAnswers, mLocalAddress));
		dnsPacket.addAnswer(new DnsRecordTxt(serviceName, DnsType.TXT, DEFAULT_SERVICE_TTL + mAnswers, mService.getTextData()));
		++mAnswers; // the TTL differs with every answer sent
		sendPacket(dnsPacket);
	}
	
	@Override
	public synchronized void registerService(String serviceName, int port, Map<String, String> textData)
	{
		Log.d(TAG, "registerService(" + serviceName + ")");
		
		// Only one service is advertised at a time; the call is ignored while stopped or already
		// registered.
		if (!isRunning() || mService != null)
			return;
		
		DnsRegisteredService service = new DnsRegisteredService(serviceName, 
			mServiceType, 
			mLocalAddress.getHostAddress().replace('.', '-') + ".local.", 
			port,
			textData);
		
		registerService(service);
	}
	
	private synchronized void registerService(DnsRegisteredService service)
	{
		if (service.getRetryCount() > 0)
		{
			Log.d(TAG, "registerService(" + service.getName() + ")");
		}
		
		// Registration gives up silently once the retry count reaches 5.
		if (service.getRetryCount() >= 5)
			return;
		
		// A pending registration is left to finish before another may start.
		if (mRegisterTask != null)
			return;
		
		mRegisterTask = new RegisterTask(service);
		// Schedule probing tasks and the register task.
		for (int i = 0; i < 3; ++i)
		{
			ProbeTask task = new ProbeTask(service);
			mProbingTasks.add(task);
			mTimer.schedule(task, 250 * i);
		}
		mTimer.schedule(mRegisterTask, 1000);
	}
	
	@Override
	public synchronized void updateService()
	{
		Log.d(TAG, "updateService()");
		
		if (mService == null)
			return;
		
		DnsOutgoingPacket dnsPacket = new DnsOutgoingPacket(DnsReceiver.MDNS_ANSWER);
		// Only the TXT record is re-announced, with the fixed TTL.
		dnsPacket.addAnswer(new DnsRecordTxt(mService.getFullName(), DnsType.TXT,
			DEFAULT_SERVICE_TTL, mService.getTextData()));
		sendPacket(dnsPacket);
	}
	
	@Override
	public synchronized void unregisterServiceByName(String name)
	{
		Log.d(TAG, "unregisterServiceNyName(" + name + ")");
		
		DnsOutgoingPacket dnsPacket = new DnsOutgoingPacket(DnsReceiver.MDNS_ANSWER);
		// A PTR with TTL 0 is a goodbye; receivers running this code remove the service on it.
		dnsPacket.addAnswer(new DnsRecordPtr(mServiceType, DnsType.PTR, 0, name + "." + mServiceType));
		sendPacket(dnsPacket);
	}
	
	@Override
	public synchronized void unregisterService()
	{
		Log.d(TAG, "unregisterService()");
		
		if (mService == null)
			return;
		
		DnsOutgoingPacket dnsPacket = new DnsOutgoingPacket(DnsReceiver.MDNS_ANSWER);
		dnsPacket.addAnswer(new DnsRecordPtr(mServiceType, DnsType.PTR, 0, mService.getFullName()));
		// Cleared before sending so later questions no longer re-advertise it.
		mService = null;
		sendPacket(dnsPacket);
	}
	
	private void sendPacket(DnsOutgoingPacket dnsPacket)
	{
		try
		{
			byte[] data = dnsPacket.getData();
			DatagramPacket packet = new DatagramPacket(data, data.length);
			// Preparation failures are logged and the packet is dropped without throwing.
			sendPacket(packet);
		}
		catch(Exception ex)
		{
			Log.e(TAG, "Exception during packet prepare:", ex);
		}
	}
	
	private void sendPacket(DatagramPacket packet)
	{
		try
		{
			// One datagram goes first to the group and then unicast to mRouterAddress; an
			// exception on the first send skips the second.
			packet.setAddress(mGroupAddress);
			packet.setPort(MDNS_PORT);
			mSocket.send(packet);
			packet.setAddress(mRouterAddress);
			mSocket.send(packet);
		}
		catch(Exception ex)
		{
			Log.e(TAG, "Exception during packet send:", ex);
		}
	}
	
	@Override
	public void run()
	{
		byte data[] = new byte[MAX_MSG_ABSOLUTE];
		DatagramPacket packet = new DatagramPacket(data, data.length);
		Log.w(TAG, "DnsReceiver() waiting for packets");
		
		// stop interrupts the thread and closes the socket; the blocked receive then throws, the
		// exception is logged and this check ends the loop.
		while (!Thread.currentThread().isInterrupted() && !mSocket.isClosed())
		{
			try
			{
				// receive shrinks the length to the datagram received, so it is reset to the full
				// buffer each time.
				packet.setLength(data.length);
				mSocket.receive(packet);
				
				Utils.dumpPacketData(packet, TAG);
				
				DnsIncomingPacket dnsPacket = new DnsIncomingPacket(packet);
				
				// Packets that fail to parse are logged and skipped.
				if (dnsPacket.isError())
				{
					Log.e(TAG, dnsPacket.toString());
					continue;
				}
				
				Log.v(TAG, dnsPacket.toString());
				
				for (DnsQuestion question : dnsPacket.getQuestions())
				{
					Log.v(TAG, "QU: " + question.toString());
				}
				
				for (DnsRecord record : dnsPacket.getAnswers())
				{
					Log.v(TAG, "AN: " + record.toString());
				}
				
				for (DnsRecord record : dnsPacket.getAuthority())
				{
					Log.v(TAG, "AU: " + record.toString());
				}
				
				for (DnsRecord record : dnsPacket.getAdditional())
				{
					Log.v(TAG, "AD: " + record.toString());
				}
				
				if (dnsPacket.isQuery())
				{
					for (DnsQuestion question : dnsPacket.getQuestions())
						handleQuestion(question);
					// This host's own probes come back through the group, so authority records
					// from the local address are skipped; any other sender's record with our
					// pending name is a conflict.
					if (!packet.getAddress().equals(mLocalAddress))
					{
						for (DnsRecord record : dnsPacket.getAuthority())
						{
							cancelProbing(record.getNodeName());
						}
					}
				}
				else
				{
					// Responses from every section are processed as answers.
					ArrayList<DnsRecord> records = dnsPacket.getAllAnswers();
					for (DnsRecord record : records)
					{
						handleAnswer(record);
					}
				}
			}
			catch(Exception ex)
			{
				Log.e(TAG, "Exception during packet receive:", ex);
			}
		}
		
		Log.w(TAG, "DnsReceiver() closed");
	}
	
	/**
	 * The receiver's end: nothing is scheduled on its timer afterwards.
	 */
	@Override
	public synchronized void destroy()
	{
		if (mIsRunning)
		{
			mThread.interrupt();
			mLock.release();
			mSocket.close();
		}
		mIsRunning = false;
		// Pending probes, queries and broadcasts are dropped with the timer.
		mTimer.cancel();
	}
	
	/**
	 * Cache decision for one full name: unknown and valid adds it, unknown and expired is ignored,
	 * known and valid clears its probing mark, known and expired removes it. A record for the
	 * pending registration's name first restarts that registration.
	 */
	private synchronized void updateService(String serviceName, boolean valid)
	{
		cancelProbing(serviceName);
		
		if (!mServices.containsKey(serviceName))
		{
			if (valid)
			{
				DnsServiceInfo serviceInfo = new DnsServiceInfo(serviceName);
				mServices.put(serviceName, serviceInfo);
				mServicesList.add(serviceInfo.getName());
				mListener.serviceAdded(serviceInfo);
				onServicesChanged();
			}
			else
			{
				Log.v(TAG, "[" + serviceName + "] expired service not in cache");
			}
		}
		else
		{
			if (valid)
			{
				Log.v(TAG, "[" + serviceName + "] active service already in cache");
				DnsServiceInfo serviceInfo = mServices.get(serviceName);
				// Clearing the mark keeps RefreshTask from removing the service at the end of the
				// round.
				serviceInfo.setProbing(false);
			}
			else
			{
				DnsServiceInfo serviceInfo = mServices.get(serviceName);
				mServices.remove(serviceName);
				mServicesList.remove(serviceInfo.getName());
				mListener.serviceRemoved(serviceInfo);
				onServicesChanged();
			}
		}
	}
	
	/**
	 * Only the pending registration is compared; on a name match its register step and probes are
	 * cancelled and registration restarts with a copy of the service.
	 */
	private synchronized void cancelProbing(String serviceName)
	{
		// TODO: support canceling for other probe tasks
		if (mRegisterTask == null)
			return;
		
		DnsRegisteredService service = mRegisterTask.getService();
		if (!service.getFullName().equals(serviceName))
			return;
		
		mRegisterTask.cancel(); mRegisterTask = null;
		for (ProbeTask task : mProbingTasks)
			task.cancel();
		
		mProbingTasks.clear();
		
		registerService(new DnsRegisteredService(service));
	}
	
	private synchronized void updateHost(String name, Inet4Address address)
	{
		if (mHostNames.containsKey(name))
		{
			Log.v(TAG, "[" + name + "] host name already in cache");
		}
		
		// A later A record replaces the stored address.
		mHostNames.put(name, address.getHostAddress());
	}
	
	private synchronized void updateServicesHost(String name)
	{
		// Holds because handleAnswer stores the host with updateHost just before this call.
		Assert.assertTrue(mHostNames.containsKey(name));
		
		String host = mHostNames.get(name);
		// Each service on that host gets the address, and listeners are notified once per matching
		// service.
		for (DnsServiceInfo serviceInfo : mServices.values())
		{
			String hostName = serviceInfo.getHostName();
			if (hostName != null && hostName.equals(name))
			{
				serviceInfo.setHostAddress(host);
				mListener.serviceUpdated(serviceInfo);
				onServicesChanged();
			}
		}
	}
	
	private synchronized void updateServiceData(String serviceName, String hostName, int servicePort)
	{
		// handleAnswer calls updateService with a valid record first, so the entry exists.
		Assert.assertTrue(mServices.containsKey(serviceName));
		
		boolean changed = false;
		DnsServiceInfo serviceInfo = mServices.get(serviceName);
		// For example, a port going from 80 to 8080 sets changed and adds a serviceChanged
		// callback.
		changed |= serviceInfo.getHostName() == null || 
			!serviceInfo.getHostName().equals(hostName);
		changed |= serviceInfo.getPort() != servicePort;
		serviceInfo.setHostName(hostName);
		serviceInfo.setPort(servicePort);
		
		// Fills the address at once if the host's A record arrived before the SRV.
		if (mHostNames.containsKey(hostName))
			serviceInfo.setHostAddress(mHostNames.get(hostName));
		
		mListener.serviceUpdated(serviceInfo);
		if (changed)
			mListener.serviceChanged(serviceInfo);
		onServicesChanged();
	}
	
	private synchronized void updateServiceTxtData(String serviceName, Map<String, String> textData)
	{
		Assert.assertTrue(mServices.containsKey(serviceName));
		
		DnsServiceInfo serviceInfo = mServices.get(serviceName);
		serviceInfo.setTextData(textData);
		mListener.serviceUpdated(serviceInfo);
		onServicesChanged();
	}
	
	private synchronized void handleAnswer(DnsRecord record)
	{
		// TTL 0 means a goodbye; A records are stored whatever their TTL.
		boolean valid = record.getTTL() > 0;
		String nodeName = record.getNodeName();
		DnsType type = record.getType();
		// PTR must name exactly the service type, SRV and TXT must end with it, and every other
		// type passes; the second switch then acts only on PTR, SRV, TXT and A.
		switch (type)
		{
		case PTR:
			if (!nodeName.equals(mServiceType))
				return;
			break;
			
		case SRV:
		case TXT:
			if (!nodeName.endsWith(mServiceType))
				return;
			break;
			
		default:
			break;
		}
		
		Log.v(TAG, "handleAnswer(" + type + ", " + nodeName + ")");
		
		switch (type)
		{
		case PTR:
		{
			DnsRecordPtr ptr = (DnsRecordPtr)record;
			// The PTR's target is the instance's full name, which keys the cache.
			updateService(ptr.getName(), valid);
			break;
		}
			
		case SRV:
		{
			DnsRecordSrv srv = (DnsRecordSrv)record;
			updateService(nodeName, valid);
			if (valid)
			{
				updateServiceData(nodeName, srv.getHost(), srv.getPort());
			}
			
			break;
		}
			
		case TXT:
		{
			DnsRecordTxt txt = (DnsRecordTxt)record;
			updateService(nodeName, valid);
			if (valid)
				updateServiceTxtData(nodeName, txt.getTextData());
			
			break;
		}
			
		case A:
		{
			DnsRecordIPv4 address = (DnsRecordIPv4)record;
			updateHost(nodeName, address.getAddress());
			updateServicesHost(nodeName);
			break;
		}
		}
	}
	
	private synchronized void handleQuestion(DnsQuestion question)
	{
		String nodeName = question.getName();
		DnsType type = question.getType();
		
		// Any question type about this service type, or an instance of it, triggers a full answer.
		if (!nodeName.endsWith(mServiceType))
			return;
		
		Log.v(TAG, "handleQuestion(" + type + ", " + nodeName + ")");
		
		if (mService != null)
		{
			// Sends PTR, SRV, A and TXT for the registered service.
			sendRegisteredServiceData();
		}
	}
	
	private class ProbeTask extends TimerTask
	{	
		private final DnsRegisteredService mService;
		
		private ProbeTask(DnsRegisteredService service)
		{
			mService = service;
		}
		
		@Override
		public void run()
		{
			synchronized (DnsReceiver.this)
			{
				// Skips the probe once the pending registration is gone, either registered or
				// cancelled.
				if (mRegisterTask == null)
					return;
					
				Log.v(TAG, "ProbeTask.run()");
				probe(mService);
			}
		}
	}
	
	private class RegisterTask extends TimerTask
	{
		private final DnsRegisteredService mService;
		private boolean mCancelled;
		
		public DnsRegisteredService getService()
		{
			return mService;
		}
		
		private RegisterTask(DnsRegisteredService service)
		{
			mService = service;
		}
		
		@Override
		public synchronized void run()
		{
			synchronized (DnsReceiver.this)
			{
				// TimerTask.cancel cannot stop a run already waiting for the monitor, so the flag
				// is checked inside it.
				if (mCancelled)
					return;
				
				Log.v(TAG, "RegisterTask.run()");
				DnsReceiver.this.mService = mService;
				sendRegisteredServiceData();
				// Re-announces 1, 3 and 7 seconds after registering.
				mTimer.schedule(new BroadcastTask(), 1000);
				mTimer.schedule(new BroadcastTask(), 3000);
				mTimer.schedule(new BroadcastTask(), 7000);
				// Ends the pending state, so cancelProbing no longer compares against it.
				mRegisterTask = null;
			}
		}
		
		@Override
		public boolean cancel()
		{
			mCancelled = true;
			return super.cancel();
		}
	}
		
	private class RefreshTask extends TimerTask
	{
		@Override
		public void run()
		{
			synchronized (DnsReceiver.this)
			{
				// stop clears the field, so a round interrupted by stop removes nothing.
				if (mRefreshTask == null)
					return;
				
				ArrayList<DnsServiceInfo> toRemove = new ArrayList<DnsServiceInfo>();
				
				for (DnsServiceInfo serviceInfo : mServices.values())
				{
					// Services still marked probing got no PTR, SRV or TXT answer during this
					// round and are removed, as a goodbye removes them.
					if (!serviceInfo.isProbing())
						continue;
					
					toRemove.add(serviceInfo);
				}
				
				for (DnsServiceInfo serviceInfo : toRemove)
				{
					mServices.remove(serviceInfo.getFullName());
					mServicesList.remove(serviceInfo.getName());
					mListener.serviceRemoved(serviceInfo);
				}
				
				// One notification covers all removals of the round.
				if (toRemove.size() > 0)
				onServicesChanged();
				
				// Lets the next startDiscovery begin a new round.
				mRefreshTask = null;
			}
		}
	}
	
	private class BroadcastTask extends TimerTask
	{	
		@Override
		public void run()
		{
			synchronized (DnsReceiver.this)
			{
				Log.v(TAG, "BroadcastTask.run()");
				// Sends nothing if the service was unregistered in between.
				sendRegisteredServiceData();
			}
		}
	}
	
	private class QueryTask extends TimerTask 
	{	
		@Override
		public void run()
		{
			synchronized (DnsReceiver.this)
			{
				Log.v(TAG, "QueryTask.run()");
				
				// TODO add not more than 8 additional known answers
				DnsOutgoingPacket dnsPacket = new DnsOutgoingPacket(DnsReceiver.MDNS_QUESTION);
				// Asks PTR, SRV and TXT for the service type in one packet.
				dnsPacket.addQuestion(new DnsQuestion(mServiceType, DnsType.PTR));
				dnsPacket.addQuestion(new DnsQuestion(mServiceType, DnsType.SRV));
				dnsPacket.addQuestion(new DnsQuestion(mServiceType, DnsType.TXT));
				sendPacket(dnsPacket);
			}
		}
	}
}
