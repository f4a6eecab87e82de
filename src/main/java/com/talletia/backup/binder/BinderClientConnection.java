/*
 * Sends one text command to a native service and reads back an integer reply, either through a
 * native binder client or over a socket. The command constructor first checks that the service is
 * available. It then uses the binder path if connectBinder() has succeeded earlier; otherwise it
 * opens a filesystem-namespace local socket, falls back to TCP on the local host, writes one line
 * and parses one reply line. The transport that worked is kept in a static field shared by every
 * instance, so later instances try only that transport. Sockets are closed after each command or
 * check.
 */
package com.talletia.backup.binder;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.StrictMode;

import com.talletia.backup.application.jni.AppsBinderClient;
import com.talletia.backup.util.BackupFileUtils;
import com.talletia.backup.util.BackupLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/** the client connection which is used to make client communicate with server
 */
public class BinderClientConnection {
	private Socket socket = null;
	private LocalSocket localSocket = null;
	private PrintWriter writer;
	private BufferedReader reader;
	private static final int BINDER_NOT_CONNECT = 0;
	private static final int BINDER_LSOCK_CONNECT = 1;
	private static final int BINDER_SOCK_CONNECT = 2;
	private static final int BINDER_IBINDER_CONNECT = 3;
	/**
	 * Static and shared by all instances. ensureConnected moves it from NOT_CONNECT to LSOCK or
	 * SOCK, and connectBinder moves it to IBINDER; nothing here moves it back.
	 */
	private static int connectionState = BINDER_NOT_CONNECT;
	/**
	 * Stays -1 when the service is unavailable, when no socket could be opened, or when an
	 * IOException occurs before the reply is parsed.
	 */
	private int result = -1;

	/** default constructor */
	public BinderClientConnection() {

	}

	/**
	 * Sends the command and keeps the reply, see {@link #getResult()}.
	 * @param context
	 * @param command
	 */
	public BinderClientConnection(Context context, String command) {
		try {
			if (!BackupFileUtils.isNativeServiceAvailable(context)) {
				return;
			}

			// The binder path bypasses the sockets entirely, so the socket fields stay null for
			// this call.
			if (isBinderConnected()) {
				result = sendCommand(command);
			} else {
				ensureConnected();
				if (localSocket != null) {
					writer = new PrintWriter(localSocket.getOutputStream(), true);
				} else if (socket != null) {
					writer = new PrintWriter(socket.getOutputStream(), true);
				}
				// If ensureConnected opened neither socket, writer stays null and no command is
				// sent.
				if (writer != null) {
					// The PrintWriter is created with autoflush, so println pushes the line out at
					// once; the reply is then read from the same socket before the writer is
					// closed.
					writer.println(command);
					result = readResult();
					writer.close();
				}
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on exception alike, so no socket outlives the constructor.
			closeSockets();
		}
	}

	private int sendCommand(String command) {
		AppsBinderClient binderClient = new AppsBinderClient();
		int ret = binderClient.send(command);
		BackupLog.debug("binderapp6939:" + command + "ret:" + ret);
		return ret;
	}

	private void ensureConnected() {
		// On the first attempt a local socket is tried before TCP, and the one that works fixes
		// the transport for all later calls.
		if (connectionState == BINDER_NOT_CONNECT) {
			if (connectLocal()) {
				connectionState = BINDER_LSOCK_CONNECT;
			} else if (connectTcp()) {
				connectionState = BINDER_SOCK_CONNECT;
			}
		} else if (connectionState == BINDER_LSOCK_CONNECT) {
			// After a failure it waits 500 ms and tries once more. The second result is not
			// checked; if it fails, localSocket is null and callers find no stream.
			if (!connectLocal()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				connectLocal();
			}
		} else if (connectionState == BINDER_SOCK_CONNECT) {
			if (!connectTcp()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				connectTcp();
			}
		}
	}

	private boolean connectTcp() {
		try {
			// Connects to port 6939 on the address of the local host.
			socket = new Socket(InetAddress.getLocalHost().getHostAddress(), 6939);
		} catch (Exception e) {
			e.printStackTrace();
			socket = null;
		}
		return socket != null;
	}

	private boolean connectLocal() {
		try {
			localSocket = new LocalSocket();
			localSocket.connect(new LocalSocketAddress("/data/system/6939", LocalSocketAddress.Namespace.FILESYSTEM));
		} catch (Exception e) {
			e.printStackTrace();
			// closeSockets nulls localSocket, which makes the return value false. It also closes
			// any open TCP socket.
			closeSockets();
		}
		return localSocket != null;
	}

	/**
	 * Each field is set back to null after closing, because the other methods test for null to
	 * decide which stream to use.
	 */
	private void closeSockets() {
		if (localSocket != null) {
			try {
				localSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			localSocket = null;
		}

		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
	}

	private boolean isBinderConnected() {
		return connectionState == BINDER_IBINDER_CONNECT;
	}

	/**
	 * @return the number read from the connection, 0 when nothing was read
	 * @throws IOException
	 */
	public int readResult() throws IOException {
		// Returns 0 when the stream ends before any line arrives. A reply that is not a decimal
		// integer makes parseInt throw NumberFormatException.
		int result = 0;
		if (localSocket != null) {
			reader = new BufferedReader(new InputStreamReader(localSocket.getInputStream()));
		} else if (socket != null) {
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		}
		String resultStr = reader.readLine();
		if (resultStr != null) {
			result = Integer.parseInt(resultStr);
		}
		// Closing the reader also closes the socket's input stream.
		reader.close();
		return result;
	}

	/**
	 * @return whether a socket connection to the server can be made
	 */
	public boolean checkConnection() {
		boolean connected = false;

		// Installs process-wide StrictMode policies. The VM policy logs a leaked closable object
		// anywhere in the process.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites()
				.detectNetwork() // or .detectAll() for all detectable
									// problems
				.penaltyLog().build());
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
				.detectLeakedClosableObjects().penaltyLog().build());
		try {
			// This goes through ensureConnected, so a successful check on a fresh process also
			// sets the shared transport state.
			ensureConnected();
			if (localSocket != null && localSocket.isConnected()) {
				connected = true;
			} else if (socket != null && socket.isConnected()) {
				connected = true;
			} else {
				connected = false;
			}
		} catch (Exception e) {
			connected = false;
			e.printStackTrace();
		} finally {
			closeSockets();
		}

		return connected;
	}

	/**
	 * @return confirmation of the backup command
	 */
	public int getResult() {
		return result;
	}

	public boolean connectBinder() {
		boolean connected = false;
		BackupLog.debug("try Connect RootBinder!");
		AppsBinderClient binderClient = new AppsBinderClient();
		// A negative value from the native connect means failure. Any other value switches the
		// shared state, so every later command instance uses sendCommand.
		if (binderClient.connect() < 0) {
			connected = false;
		} else {
			BackupLog.debug("Connected binderapp6939!");
			connected = true;
			connectionState = BINDER_IBINDER_CONNECT;
		}
		return connected;
	}
}
