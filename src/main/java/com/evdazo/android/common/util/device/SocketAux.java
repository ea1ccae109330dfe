/*
 * Connects a labelled auxiliary channel to the network in one of three modes: outgoing TCP,
 * connected UDP, or a TCP server that keeps only the latest accepted client. The constructor
 * parses a "PROTOCOL;localPort;host:port" descriptor, and setAddress resolves and stores the
 * remote end, aborting any live connection whenever it changes. Client TCP opens, writes, flushes
 * and closes run on a WorkingSocketConnection created on demand under TCP_SOCKET_LOCK. In server
 * mode a background accept thread hands each new client through WORKING_SOCKET_LOCK to
 * startReadingTCPServer, which waits for it. Reads are delegated to the inner SocketAuxReader,
 * which feeds the socket input to the inherited readAndStore.
 */
package com.evdazo.android.common.util.device;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.evdazo.MclDynamicVariable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class SocketAux extends AbstractAux{
	private static final String TAG = "TCPSOCKET-SocketAux";
	/**
	 * Accept loop for server mode. It binds serverSocket on localPort itself, so that field stays
	 * null until this thread runs. Each accepted client aborts any previous connection and is then
	 * published through setWorkingSocketConnection, which wakes a waiting reader.
	 */
	private class SocketServerThread extends Thread {
		public void run() {
			try {
				serverSocket = new ServerSocket(localPort);
				while (!isInterrupted()) {
					Log.d(TAG, "["+Thread.currentThread().getName()+ "]SocketServerThread run(). Accepting on port " + serverSocket.getLocalPort());
					// accept blocks, and an interrupt alone does not release it. Closing
					// serverSocket in abortServerSocket does, by making accept throw.
					Socket clientSocket = serverSocket.accept();
					Log.d(TAG, "["+Thread.currentThread().getName()+ "]SocketServerThread run(). after accept()... i.e. I got something... probably");
					if (workingSocketConnection != null) {
						Log.d(TAG, "["+Thread.currentThread().getName()+ "]SocketServerThread run(). we are about to restart an accept-loop and realize that we have WorkingSocketConnection running. That's unusual... let's abort it.");
						workingSocketConnection.abort();
					}
					Log.d(TAG, "["+Thread.currentThread().getName()+ "]SocketServerThread run(). we are about to restart an accept-loop and create a new WorkingSocketConnection (but don't call connect() ?!?) why ?");
					setWorkingSocketConnection(new WorkingSocketConnection(clientSocket));
					Log.d(TAG, "New Connection to Server Socket. Create a new new working connection.");
				}
			} catch (IOException e) {
				// A SocketException reading "Socket closed" is the expected exit after
				// abortServerSocket closes the socket, so only other I/O errors are logged. Either
				// way the thread ends, which startReadingTCPServer sees as TERMINATED.
				if (!(e instanceof SocketException && "Socket closed".equals(e.getMessage()))) {
					Log.e(TAG, "["+Thread.currentThread().getName()+ "]", e);
				}
			}
		}
	};
	public static enum PROTOCOL{TCP, UDP, TCPSERVER}

	/***
	 * Object to consider for application level locking.
	 */
	private final Object TCP_SOCKET_LOCK[] = new Object[] {};

	private Thread serverThread;
	private ServerSocket serverSocket;
	/**
	 * Current connection, shared by the caller thread, the accept thread and the reader; null
	 * means there is none.
	 */
	private WorkingSocketConnection workingSocketConnection;
	private boolean isServer = false;
	private String serverIP;
	/**
	 * -1 means no port came from the descriptor; in server mode setAddress overwrites it together
	 * with serverPort.
	 */
	private int localPort = -1;
	private int serverPort = -1;

	private DatagramSocket datagramSocket;
	private InetAddress serverAddr;
	private SocketAuxReader socketAuxReader;


	/**
	 * Monitor for the hand-off between the accept thread and startReadingTCPServer. Publishing a
	 * connection or aborting the server notifies it, so the waiting reader rechecks.
	 */
	private final Object WORKING_SOCKET_LOCK[] = new Object[] {};


	private PROTOCOL protocol;


	public boolean isServer(){
		return isServer;
	}
	private void setWorkingSocketConnection(WorkingSocketConnection pWorkingSocketConnection) {
		synchronized (WORKING_SOCKET_LOCK) {
			workingSocketConnection = pWorkingSocketConnection;
			Log.d(TAG, "["+Thread.currentThread().getName()+ "]Set working socket connection. Resuming Interpreter thread if needed");
			// notifyAll wakes a reader blocked in startReadingTCPServer before its next 25 ms
			// poll.
			WORKING_SOCKET_LOCK.notifyAll();
		}
	}
	/**
	 * Splits the descriptor on ';'. For example, "TCP;5000;host:8080" gives protocol TCP,
	 * localPort 5000, and passes "host:8080" to setAddress. A bad port or address is only logged,
	 * leaving localPort at -1 or the address cleared. An unknown protocol name makes valueOf throw
	 * IllegalArgumentException.
	 */
	SocketAux(String pAddress, String pLabel) {
		super(AUX_TYPE.SOCKET,pAddress, pLabel);
		//pAddress contains the protocol and localPort. It can also contains the remote server address
		String[] addr = pAddress.split(";");
		protocol = PROTOCOL.valueOf(addr[0]);
		isServer = (protocol == PROTOCOL.TCPSERVER);
		if (addr.length > 1) {
			if (addr[1] != null && addr[1].length() > 0) {
				try {
					localPort = Integer.valueOf(addr[1]);
				} catch (Exception ex) {
					Log.e(TAG, "["+Thread.currentThread().getName()+ "]" + addr[1] + " is not a valid local port");
				}
			}
		}
		if (addr.length > 2) {
			if (addr[2] != null && addr[2].length() > 0) {
				String serverAddress = addr[2];
				try {
					// protocol is already set here, so for TCPSERVER a bare number in the third
					// part sets both ports.
					setAddress(serverAddress);
				} catch (InvalidAuxAddress e) {
					Log.e(TAG, "["+Thread.currentThread().getName()+ "]" + addr[2] + " is not a valid server address");
				}
			}
		}
		if (isServer) {
			Log.d(TAG, "["+Thread.currentThread().getName() + "]Constructor() creating a SocketAux on port " + localPort);
		}
	}
	@Override
	public boolean close() {
		// Server mode tears down both the accept thread and the current client through abort.
		if (isServer) {
			Log.d(TAG, "["+Thread.currentThread().getName()+ "]close() on TCPServer, aborting server and connection");
			abort();
			return true;
		}
		// TCPSERVER returns above, so only TCP and UDP reach this point.
		if (PROTOCOL.TCP == protocol) {
			return closeTCP();
		}else {
			return closeUDP();
		}
	}
	private boolean closeUDP() {
		if (datagramSocket == null) {
			return true;
		}
		if (!datagramSocket.isConnected()) {
			datagramSocket = null;
			return true;
		}
		datagramSocket.close();
		datagramSocket = null;
		return true;
	}
	/**
	 * Returns true on every path. When the connection's own abort reports failure, the field keeps
	 * the connection.
	 */
	private boolean closeTCP() {
		synchronized (TCP_SOCKET_LOCK) {
			if (workingSocketConnection == null) {
				return true;
			}
			if (!workingSocketConnection.abort()) {
				// error while closing
				return true;
			}
			workingSocketConnection = null;
			return true;
		}

	}
	public OutputStream getOutputStream() throws IOException {
		// Only plain TCP is accepted; both UDP and TCPSERVER raise RuntimeException here.
		if (PROTOCOL.TCP != protocol) {throw new RuntimeException("getOutputStream not supported in UDP");}
		synchronized (TCP_SOCKET_LOCK) {
			try {
				if (getSocket() == null) {
					throw new IOException("TCP Socket not connected. Cannot get stream");
				}
				return getSocket().getOutputStream();
			} catch (AuxConnectionAbortedException e) {
				throw new IOException(e);
			}
		}
	}
	/**
	 * An aborted connection reported by getSocket counts as not open instead of propagating.
	 */
	public boolean isOpened() {
		if (PROTOCOL.TCP == protocol || PROTOCOL.TCPSERVER == protocol) {
			try { 
				return getSocket() != null && getSocket().isConnected(); 
			} catch (AuxConnectionAbortedException e) {
				return false;
			}
		}else {
			return datagramSocket != null && datagramSocket.isConnected();
		}
	}
	public String getAddress() {
		if (protocol == PROTOCOL.TCPSERVER) {
			return "127.0.0.1:" + localPort;
		}
		StringBuilder sb = new StringBuilder();
		sb.append((serverIP == null) ? "" : serverIP);
		sb.append((serverPort == -1) ? "" : ":" + serverPort);
		return sb.toString();
	}
	public void setAddress(String pIpAddress) throws InvalidAuxAddress {
		if (protocol == PROTOCOL.TCPSERVER) {
			int port = -1;
			try {
				// For TCPSERVER a plain integer is the listening port. "6000" sets both ports to
				// 6000 and aborts the running server only if either port differed. Any non-integer
				// falls through to IP:PORT parsing.
				port = Integer.valueOf(pIpAddress);
				if (serverPort != port || localPort != port) {
					serverPort = port;
					localPort = port;
					synchronized (TCP_SOCKET_LOCK) {
						Log.d(TAG, "["+Thread.currentThread().getName()+ "]Calling abort() because port is changing to " + serverPort);
						abort();
					}
				}
				return;
			} catch (Exception ex) {
				//Not a simple integer, must be a IP:PORT then
			}
		}
		// Null or empty input clears the remote address without throwing.
		if (pIpAddress == null || pIpAddress.length() == 0) {
			resetAddress();
			return;
		}
		if (!pIpAddress.contains(":")) {
			resetAddress();
			throw new InvalidAuxAddress(pIpAddress);
		}
		// Exactly one colon is required, so "host:80" passes while a form with more colons fails
		// the length check. Every failure below clears all three address fields before throwing.
		String[] addr = pIpAddress.split(":");
		if (addr.length != 2) {
			resetAddress();
			throw new InvalidAuxAddress(pIpAddress);
		}
		serverIP = addr[0];
		try {
			// getByName accepts a literal IP or a host name; a host name may need a name lookup.
			serverAddr = InetAddress.getByName(serverIP);
		} catch (UnknownHostException e) {
			resetAddress();
			throw new InvalidAuxAddress(pIpAddress);
		}
		try {
			serverPort = Integer.valueOf(addr[1]);
		} catch (Exception ex) {
			resetAddress();
			throw new InvalidAuxAddress(pIpAddress);
		}
		// A successful change aborts the current connection, so the next open or write connects to
		// the new endpoint.
		synchronized (TCP_SOCKET_LOCK) {
			Log.d(TAG, "["+Thread.currentThread().getName()+ "]Calling abort() because address is changing to " + serverAddr.getHostAddress());
			abort();
		}
	}
	private void resetAddress() {
		serverIP = null;
		serverPort = -1;
		serverAddr = null;
	}
	public void write(byte[] pToSend, int pOpenTimeout) throws IOException {
		if (PROTOCOL.TCP == protocol || PROTOCOL.TCPSERVER == protocol) {
			writeTCP(pToSend, pOpenTimeout);
		}else {
			writeUDP(pToSend);
		}
	}
	private void writeUDP(byte[] pToSend) throws IOException {
		// opr stays ALREADY_OPEN unless this call opened the socket; that value decides the
		// cleanup in finally.
		OPEN_RESULT opr = OPEN_RESULT.ALREADY_OPEN;
		try {
			if (datagramSocket == null) {
				opr = openUDP();
				if (!opr.isOpen()) {
					throw new IOException("Cannot open UDP connection");
				}
			}
			if (!datagramSocket.isConnected()) {
				opr = openUDP();
				if (!opr.isOpen()) {
					throw new IOException("Cannot open UDP connection");
				}
			}
			DatagramPacket pkt = new DatagramPacket(pToSend, pToSend.length);
			datagramSocket.send(pkt);
		}finally {
			// A socket created only for this send is closed again afterwards, and the field is
			// cleared so the next send creates a new one.
			if (opr == OPEN_RESULT.NEW) {
				datagramSocket.close();
				datagramSocket = null;
			}
		}
	}
	/**
	 * Opens with pOpenTimeout when no socket exists. If a socket exists but is no longer
	 * connected, it aborts that connection and opens again. It then writes the whole array. An
	 * aborted connection is rethrown as IOException.
	 */
	private OPEN_RESULT writeTCP(byte[] pToSend, int pOpenTimeout) throws IOException {
		synchronized (TCP_SOCKET_LOCK) {
			OPEN_RESULT opr = OPEN_RESULT.ALREADY_OPEN;
			try {
				if (getSocket() == null) {
					opr = openTCP(pOpenTimeout);
					if (!opr.isOpen()) {
						throw new IOException("Cannot open TCP connection");
					}
				}
				if (getSocket() != null && !getSocket().isConnected()) {
					workingSocketConnection.abort();
					opr = openTCP(pOpenTimeout);
					if (!opr.isOpen()) {
						throw new IOException("Cannot open TCP connection");
					}
				}

				Log.d("MclDroidJava","DCO-do the writing now:"+pToSend);
				OutputStream outputStream = getSocket().getOutputStream();
				outputStream.write(pToSend);
				Log.d("MclDroidJava","DCO-do the writing finish:"+pToSend);
				return opr;
			} catch (AuxConnectionAbortedException e) {
				Log.e(TAG, "["+Thread.currentThread().getName()+ "]Connection aborted", e);
				throw new IOException(e);
			}
		}
	}
	public boolean open(Context context, int pTimeout) {
		// An already open channel returns true at once. Otherwise the result is whether openTCP or
		// openUDP reported an open state through isOpen.
		if (isOpened()){return true;}
		switch (protocol) {
		case TCP:
		case TCPSERVER:
			return openTCP(pTimeout).isOpen();
		case UDP:
			return openUDP().isOpen();
		default:
			return false;
		}
	}
	/**
	 * Stops the server side first, by interrupting the accept thread and closing the listening
	 * socket. It then aborts the working connection, clearing the field only when that abort
	 * succeeds. Finally it runs the inherited abort.
	 */
	public void abort() {
		abortServerSocket();
		if (workingSocketConnection != null) {
			if (workingSocketConnection.abort()) {
				workingSocketConnection = null;
			}
		}else {
			if (serverSocket != null) {
				try {
					serverSocket.close();
				}catch(NullPointerException ex) {
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		super.abort();
	}
	/**
	 * Server mode returns NEW as soon as the accept thread starts, before any client connects.
	 * Client mode builds a connection to serverAddr:serverPort with the timeout and localPort,
	 * publishes it, and returns the result of connect(). An IOException from the constructor gives
	 * FAIL.
	 */
	private OPEN_RESULT openTCP(int pTimeout) {
		synchronized (TCP_SOCKET_LOCK) {
			try {
				if (isServer) {
					if (serverSocket != null) {
						return OPEN_RESULT.ALREADY_OPEN;
					}
				}else {
					if (getSocket() != null && getSocket().isConnected()) {
						return OPEN_RESULT.ALREADY_OPEN;
					}
				}
			} catch (AuxConnectionAbortedException e) {}
			
			try {
				if (isServer) {
					Log.d(TAG, "["+Thread.currentThread().getName() + "]Creating and starting a new SocketServerThread");
					serverThread = new SocketServerThread();
					serverThread.start();
					return OPEN_RESULT.NEW;
				}else {
					Log.d(TAG, "["+Thread.currentThread().getName() + "]Creating a new workingSocket connection");
					setWorkingSocketConnection(new WorkingSocketConnection(serverAddr, serverPort, pTimeout, localPort));
				}
			} catch (IOException e) {
				Log.e(TAG, "["+Thread.currentThread().getName() + "]Error while creating socket", e);
				return OPEN_RESULT.FAIL;
			}
			// Only reached when the WorkingSocketConnection constructor succeeded.
			return workingSocketConnection.connect();
		}
	}
	/**
	 * The interrupt ends the accept loop's condition, while closing the socket releases accept
	 * itself. The final notifyAll lets a reader waiting for a client notice that the thread has
	 * stopped.
	 */
	private void abortServerSocket() {
		if (serverThread != null) { 
			Log.d(TAG, "["+Thread.currentThread().getName() + "]abortServerSocket()interrupt serverThread " + serverThread.getName());
			serverThread.interrupt();
		}
		if (serverSocket != null) {
			try {
				Log.d(TAG, "["+Thread.currentThread().getName() + "]abortServerSocket() closing serverSocket");
				serverSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "", e);
			}
			Log.d(TAG, "["+Thread.currentThread().getName() + "]abortServerSocket() nullify serverSocket");
			serverSocket = null;
		}
		synchronized (WORKING_SOCKET_LOCK) {
			Log.d(TAG, "["+Thread.currentThread().getName() + "]abortServerSocket() notify on WORKING_SOCKET_LOCK");
			WORKING_SOCKET_LOCK.notifyAll();
		}
	}
	private OPEN_RESULT openUDP() {
		if (datagramSocket != null && datagramSocket.isConnected()) {
			return OPEN_RESULT.ALREADY_OPEN;
		}
		if (datagramSocket == null) {
			try {
				// The socket is bound to any local port and connected to the remote address and port.
				datagramSocket = new DatagramSocket();
				// Connecting fixes the destination, so writeUDP can build packets without an
				// address.
				datagramSocket.connect(serverAddr, serverPort);
			} catch (IOException e) {
				Log.e(TAG, "["+Thread.currentThread().getName() + "]Cannot create datagramSocket");
				return OPEN_RESULT.FAIL;
			}
		}
		
		return OPEN_RESULT.NEW;
	}
	@Override
	public void flush(Activity pActivity, int pTimeout) throws IOException {
		// Only plain TCP is flushed; UDP and server mode do nothing here.
		if (PROTOCOL.TCP == protocol) {
			flushTCP();
		}
	}
	private void flushTCP() throws IOException {
		if (isServer) {
			return;
		}
		synchronized (TCP_SOCKET_LOCK) {
			try {
				if (getSocket() != null && getSocket().isConnected()) {
					// Flushes pending output, then skips the input bytes already available and
					// clears the inherited buffer, so the next read starts from data that arrives
					// afterwards.
					getSocket().getOutputStream().flush();
					getSocket().getInputStream().skip(getSocket().getInputStream().available());
					clearBuffer();
				}
			} catch (AuxConnectionAbortedException e) {
				throw new IOException(e);
			}
		}
	}
	public String getRemoteIp() {
		return serverIP;
	}
	public int getRemotePort() {
		return serverPort;
	}
	public SocketAux.PROTOCOL getProtocol() {
		return protocol;
	}
	public int getLocalPort() {
		return localPort;
	}

	@Override
	public void safeClose() {
		// Aborts the TCP side first. The datagram socket is then closed, but the field keeps its
		// reference.
		abort();
		if (datagramSocket != null) {
			datagramSocket.close();
		}
	}
	/**
	 * Returns null when there is no connection. A NullPointerException during the lookup is
	 * reported as AuxConnectionAbortedException, which callers turn into IOException or false.
	 */
	private Socket getSocket() throws AuxConnectionAbortedException{
		if (workingSocketConnection == null) {
			Log.d(TAG, "["+Thread.currentThread().getName() + "]getSocket()... but no working socketConnection :( ");
			return null;
		}
		try {
			Log.v(TAG, "["+Thread.currentThread().getName() + "]getSocket ... will get the one on the workingSocketConnection");
			return workingSocketConnection.getSocket();
		}catch(NullPointerException ex) {
			throw new AuxConnectionAbortedException();
		}
	}

	@Override
	public void startReading(Context context, String pStart, String pEnd, MclDynamicVariable pVariable, int pMaxLength, DataReceiveListener pListener) throws IOException {
		// TCPSERVER first waits for a client; TCP and UDP both go to startReadingTCP.
		if(protocol == PROTOCOL.TCPSERVER){
			startReadingTCPServer(context, pStart, pEnd, pVariable, pMaxLength,  pListener);
		}else{
			startReadingTCP(context, pStart, pEnd, pVariable, pMaxLength,  pListener);
		}
	}

	public void startReadingTCPServer(Context context, String pStart, String pEnd, MclDynamicVariable pVariable, int pMaxLength, DataReceiveListener pListener) throws IOException {
		// The loop repeats only when the reader reports a remote close; every other outcome
		// returns or throws.
		while (true) {
			Log.d(TAG, "["+Thread.currentThread().getName() + "]startReading try to acquire WORKING_SOCKET_LOCK");
			synchronized (WORKING_SOCKET_LOCK) {
				Log.d(TAG, "["+Thread.currentThread().getName() + "]startReading got WORKING_SOCKET_LOCK");
				// A connection left from an earlier client that is already closed is dropped, so
				// the wait below waits for a new one.
				if (workingSocketConnection != null && workingSocketConnection.isClosed()) {
					workingSocketConnection = null;
				}
				while(workingSocketConnection == null) {
					try {
						// Waits in 25 ms slices and checks the server thread after each one, so a
						// stopped server ends the wait even without a notification. With no server
						// thread at all, the wait lasts until a connection appears.
						WORKING_SOCKET_LOCK.wait(25);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (serverThread != null) {
						if (serverThread.isInterrupted() || serverThread.getState() == Thread.State.TERMINATED) {
							break;
						}
					}
				}
			}
			// A missing or stopped server ends the call with the variable set to "" instead of
			// reading, even when a connection is present.
			if (serverThread == null || serverThread.isInterrupted() || serverThread.getState() == Thread.State.TERMINATED) {
				if (pVariable != null) {
					pVariable.Set("");
				}
				Log.d(TAG, "["+Thread.currentThread().getName() + "]Server was aborted... don't even try to read");
				return;
			}
			if (workingSocketConnection.isClosed()) {
				workingSocketConnection = null;
				Log.d(TAG, "["+Thread.currentThread().getName() + "]Socket closed...nullify workingSocketConnection");
				return;
			}
			Log.d(TAG, "["+Thread.currentThread().getName() + "]Everything seems to be OK to do the actual reading...");
			// The new reader is kept in socketAuxReader while it runs; its run clears that field
			// when it ends.
			socketAuxReader = new SocketAuxReader(pStart, pEnd, pVariable, pMaxLength, pListener, this);
			try {
				socketAuxReader.run();
				return;
			}catch(IOException ex) {
				// When the reader reports a remote close, the connection is dropped and the loop
				// goes round again to wait for the next client.
				if ("Socket probably closed remotely.".equals(ex.getMessage())) {
					//Seems that no-one is listening on the remote side... retry
					workingSocketConnection = null;
				}else {
					// Any other read failure goes to the caller and ends the loop.
					throw ex;
				}
			}
		}
	}


	/**
	 * Uses whatever connection already exists. When getSocket gives null, the reader logs and
	 * returns without reading.
	 */
	public void startReadingTCP(Context context, String pStart, String pEnd, MclDynamicVariable pVariable, int pMaxLength, DataReceiveListener pListener) throws IOException {
		Log.d(TAG, "["+Thread.currentThread().getName() + "]Everything seems to be OK to do the actual reading...");
		socketAuxReader = new SocketAuxReader(pStart, pEnd, pVariable, pMaxLength, pListener, this);
		socketAuxReader.run();
	}


	/**
	 * Reader bound to the current connection's socket. Its abort closes that socket, which makes a
	 * read blocked in readAndStore fail.
	 */
	private class SocketAuxReader extends AbstractAuxReader{

		private SocketAuxReader(String pStart, String pEnd, MclDynamicVariable pVariable, int pMaxLength, DataReceiveListener pListener, AbstractAux pAux) {
			super(pStart, pEnd, pVariable, pMaxLength, pListener, pAux);
		}
		@Override
		public void abort() {
			Socket socket;
			try {
				socket = getSocket();
			} catch (AuxConnectionAbortedException e) {
				Log.e(TAG, "["+Thread.currentThread().getName() + "]Call abort on an aborted connection", e);
				return;
			}
			if (socket == null) {return;}
			try {
				// The warning carries a fresh exception so the log shows the caller's stack.
				Log.w(TAG, "["+Thread.currentThread().getName() + "]SocketAuxReader.abort() - Closing socket", new RuntimeException("Trace me... if required"));
				socket.close();
			} catch (IOException e) {
				Log.e(TAG, "Error while closing socket", e);
			}
		}

		@Override
		public void run() throws IOException{
			try{
				Log.d(TAG, "["+Thread.currentThread().getName() + "]SocketAuxReader." + "run() Waiting for connection on " + localPort + "...");
				Socket socket = getSocket();
				if (socket == null) {
					Log.e(TAG, "["+Thread.currentThread().getName() + "]SocketAuxReader.run() Socket is null. This should not happen.", new RuntimeException("trace me"));
					return;
				}
				InputStream is = socket.getInputStream();
				readAndStore(is);
			} catch (AuxConnectionAbortedException e) {
				throw new IOException(e.getMessage(), e);
			}finally{
				// The outer reader field is cleared after both success and failure.
				socketAuxReader = null;
			}
		}
	}
}
