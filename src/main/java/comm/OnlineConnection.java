/*
 * Runs a client TCP session to the service-access server. A background worker thread performs the
 * handshake on port basePort plus 4: ACCESS READY, ACCESS REQUEST, CHALLENGE, RESPONSE, RESULT. A
 * reader thread then appends each received block to a BitArray that receiveData exposes. The
 * integer state field drives every loop and error path; callers write it under the object lock,
 * and the worker and reader threads write it without one. Read timeouts mark a live session
 * refused and I/O failures mark it lost, and with autoReconnect either one schedules a timer.
 * start and restart run only from idle, cancel and end return to it through disconnect, and
 * results are reported through fireConnectionEvent.
 */
package comm;

import data.BitArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Timer;
import java.util.Vector;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import main.SSAViewer;

/**
 * Kommunikations-Klasse zum Aufbau der Verbindung zum SSA-Server
 * 
 */
public class OnlineConnection extends Connection {
	// Connection state constants

	/**
	 * Ruhezustand zwischen den Verbindungen.
	 */
	static final int STATE_IDLE = 0;
	/**
	 * Erster Verbindungsversuch
	 */
	private static final int STATE_CONNECTING = 1;
	/**
	 * Wiederholungsversuch
	 */
	private static final int STATE_RECONNECTING = 2;
	/**
	 * "connectingCanceled" received
	 */
	private static final int STATE_CONNECTING_CANCELED = 3;
	/**
	 * Verbindung hergestellt
	 */
	private static final int STATE_CONNECTED = 4;
	/**
	 * Verbindung verweigert, aber Reconnect-Versuche gehen weiter
	 */
	private static final int STATE_REFUSED = 5;
	/**
	 * Verbindung verloren
	 */
	private static final int STATE_CONNECTION_LOST = 6;
	/**
	 * Der gezielte disconnect-Vorgang wurde eingeleitet
	 */
	private static final int STATE_CLOSING = 7;
	/**
	 * Warte auf Reconnect
	 */
	private static final int STATE_WAITING_FOR_AUTO_RECONNECT = 8;

	/**
	 * Indexed by the numeric state value, so the order must match the constants 0 to 8;
	 * getCurrentStateName falls back to the plain number for any value outside this array.
	 */
	private static final String[] STATE_NAMES  =  {"STATE_IDLE",
			"STATE_CONNECTING",
			"STATE_RECONNECTING",
			"STATE_CONNECTING_CANCELED",
			"STATE_CONNECTED",
			"STATE_REFUSED",
			"STATE_CONNECTION_LOST",
			"STATE_CLOSING",
			"STATE_WAITING_FOR_AUTO_RECONNECT"};

	/**
	 * SSA-Server Basis-Port für Systemverbindung
	 */
	public static final int SERVICE_BASE_PORT = 50804;

	/**
	 * SSA-Server Basis-Port für Systemverbindung <b>ab</b>
	 */
	public static final int SERVICE_BASE_PORT_MIN = 49152;

	/**
	 * SSA-Server Basis-Port für Systemverbindung <b>bis</b>
	 */
	public static final int SERVICE_BASE_PORT_MAX = 65280;

	/**
	 * Offset des Systemports zum Basisport 
	 */
	private static final int SSI_PORT_OFFSET = 4;

	/**
	 * Unterstützte Protokoll Version
	 */
	private static final int LAST_SUPP_PROTOCOL_VERSION = 1;

	/**
	 * Standard Wartezeit für Verbindungsaufbau
	 */
	private static final int DEFAULT_REFUSE_TIMEOUT = 15000;

	/**
	 * Standard Wartezeit für Reconnect()
	 */
	private static final int DEFAULT_AUTO_RECONNECT_TIMEOUT = 60000;

	/**
	 * Standard Buffergröße für Empfang
	 */
	public static final int IN_BUFFER_SIZE = 1500;

	/** Logging-Mechanismus */
	static Logger logger = Logger.getLogger(OnlineConnection.class.getName());

	/**
	 * Connection state
	 */
	int state = STATE_IDLE;

	/**
	 * Thread, welcher im Hintergrund die Connect-Methode ausführt
	 */
	private Thread workerThread = null;

	/**
	 * Thread, welcher im Hintergrund die Datenempfangsroutine ausführt
	 */
	private Thread readThread = null;

	/**
	 * Timer for auto-reconnect
	 */
	Timer autoReconnectTimer = null;

	/**
	 * Eingangspuffer
	 */
	private BitArray readBuffer = null;

	/**
	 * Connection socket
	 */
	Socket sock = null;

	/**
	 * Ausgangsstream
	 */
	private OutputStream outstream = null;

	/**
	 * Eingangsstream
	 */
	private InputStream instream = null;

	/**
	 * Empfangs-Timeout (soTimeout) des Sockets
	 */
	private int refuseTimeout = DEFAULT_REFUSE_TIMEOUT;

	/**
	 * Wartezeit für Reconnect
	 */
	private int autoReconnectTimeout = DEFAULT_AUTO_RECONNECT_TIMEOUT;

	/**
	 * Verbindungsziel (IP oder Host)
	 */
	private String destination = null;

	/**
	 * Basis-Port für Verbindungsaufbau
	 */
	private int basePort = SERVICE_BASE_PORT;

	/**
	 * Anmeldename
	 */
	private String userId = null;

	/**
	 * Passwort
	 */
	private String password = null;
	
	/**
	 * Romove running instances on connect.
	 */
	private boolean forceLogin = false;
	
	/**
	 * Automatically try to reconnect on connection loss.
	 */
	private boolean autoReconnect = false;

	/**
	 * max. Protkoll Version
	 */
	private int protocolVersion = 0;
	
	/**
	 * Telefonanlagenvariante
	 */
	private int switchVariant = 0;
	
	/**
	 * Software Version der Telefonanlage
	 */
	private String switchVersion = null;
	

	/**
	 * SSA-Serviceinterface ID
	 */
	private byte interfaceID = 0;

	/**
	 * Server-Verbindungs ID
	 */
	private short connectionID = 0;

	/**
	 * Challenge: nonce
	 */
	private byte[] nonce = null;

	/**
	 * Result code vom Server (Kommandoantworten)<br>
	 * Application Cause Code
	 */
	private int resultCause = 0;

	/**
	 * Result code vom Server (Kommandoantworten)<br>
	 * Result Data
	 */
	private int resultData = 0;

    /**
     * Blockgröße (in Bytes) des letzten empfangenen Blocks
     */
	private int currentBlockSize = 0;

	/**
	 * IP address of NIC (Network Interface Card) that should be used.
	 */
	private String nicAddress = null;
	
	public String getDestination() {
		return destination;
	}

	public short getConnectionID() {
		return connectionID;
	}

	/**
	 * Interne Klasse eines Blocks von Eingangsdaten.
	 */
	private class RecBlock {
		/**
		 * Zeitpunkt des Empfangs dieses Blocks
		 */
		Date timestamp = new Date();
		/**
		 * Anzahl der Bytes im diesem Block
		 */
		int countOfBytes;

		/**
		 * The timestamp field is set when the block is created, which addRecBlock does right after
		 * a read returns, so it records the arrival time of that block.
		 */
		public RecBlock(int countOfBytes) {
			this.countOfBytes = countOfBytes;
		}
	}

	/**
	 * Verbindungszustand<br>
	 * Eine Liste von Zeitstempeln und Blockgrößen aller Eingangsbytes der letzten 10 Sekunden
	 */
	private Vector receiveStats = new Vector(); // of class RecBlock

	/**
	 * Der letzte Block in der Sequenz
	 */
	private RecBlock lastRecBlock = null;

	/**
	 * Konstruktor
	 * @param dest Verbindungsziel (IP oder Host)
	 * @param basePort Basis-Port für Verbindungsaufbau
	 * @param userId Anmeldename
	 * @param pass Passwort
	 * @param forceLogin Flag: Remove running instances on connect.
	 * @param autoReconnect Automatisch reconnecten, wenn Verbindung verloren geht.
	 * @param nic String IP adrress of NIC (Network Interface Card) that should be used.
	 */
	public OnlineConnection(String dest, int basePort, String userId, String pass, boolean forceLogin, boolean autoReconnect, String nic) {
		// The new String copies throw NullPointerException when dest, userId or pass is null; nic
		// is stored as given and may be null.
		super();

		destination = new String(dest);
		this.basePort = basePort;
		this.userId = new String(userId);
		this.forceLogin = forceLogin;
		this.password = new String(pass);
		this.autoReconnect = autoReconnect;
		this.nicAddress = nic;
	}

	/**
	 * Returns at once after launching the worker, so the result of the connection attempt arrives
	 * only as a connection event; calling it in any state other than idle throws
	 * SSACommException(2).
	 */
	public synchronized void start() throws SSACommException {
		OnlineConnection.logger.entering(getClass().getName(), "start");

		if(state != STATE_IDLE) {
			OnlineConnection.logger.fine("State not IDLE!");
			throw new SSACommException(2);
		}

		// A fresh buffer and cleared statistics keep bytes and timestamps of an earlier session
		// out of this one; lastRecBlock is cleared too so an old block cannot shorten the next
		// auto-reconnect delay.
		readBuffer = new BitArray();
		receiveStats.removeAllElements();
		lastRecBlock = null;

		Runnable connectRun = new Runnable() {
			public void run() {
				logger.finer("Start connectRun thread");
				SSACommException error = null;
				try {
					connect();
					state = STATE_CONNECTED;
					startReadThread();
					fireConnectionEvent(1);
					logger.finer("End connectRun thread");
					return;
				}
				catch(SSACommException e) {
					// Code 3 comes from sendMessage on a write failure and from receiveMessage at
					// end of stream, and it is reported as 8, the same code a plain IOException
					// gets below.
					if(e.getCode() == 3)
						error = new SSACommException(8);
					else
						error = e;
				}
				catch(IOException e) {
					error = new SSACommException(8);
				}
				// cancel() sets this state and closes the socket while connect() is blocked, so
				// the resulting exception is reported as cancellation with code 5 instead of the
				// original error.
				if(state == STATE_CONNECTING_CANCELED) {
					// Verbindungsaufbau wurde abgebrochen
					error = new SSACommException(5);
				}
				else {
					// The state is moved to canceled before the socket is closed, and then to
					// idle, so that start() can be called again once event 2 is delivered.
					state = STATE_CONNECTING_CANCELED;
					try {
						if((sock != null) && (!sock.isClosed()))
							sock.close();
					}
					catch(Exception e) {}
					state = STATE_IDLE;
				}
				fireConnectionEvent(2, error);
				logger.finer("End connectRun thread after error");
			}
		};

		workerThread = new Thread(connectRun, "connectRun");
		// The state is set before the thread starts because the worker writes STATE_CONNECTED on
		// success; setting it afterwards could overwrite that value when the worker finishes
		// quickly.
		state = STATE_CONNECTING;
		workerThread.start();

		OnlineConnection.logger.exiting(getClass().getName(), "start");
		return;
	}

	/**
	 * Has the same idle precondition and handshake as start(), but it reports success with event 8
	 * and treats failure as a reason to wait and retry rather than to give up.
	 */
	public synchronized void restart() throws SSACommException {
		OnlineConnection.logger.entering(getClass().getName(), "restart");

		if(state != STATE_IDLE) {
			OnlineConnection.logger.fine("State not IDLE!");
			throw new SSACommException(2);
		}

		readBuffer = new BitArray();
		receiveStats.removeAllElements();
		lastRecBlock = null;

		Runnable reconnectRun = new Runnable() {
			public void run() {
				logger.finer("Start reconnectRun thread");
				SSACommException error = null;
				try {
					connect();
					state = STATE_CONNECTED;
					startReadThread();
					fireConnectionEvent(8);
					logger.finer("End reconnectRun thread");
					return;
				}
				catch(SSACommException e) {
					if(e.getCode() == 3)
						error = new SSACommException(8);
					else
						error = e;
				}
				catch(IOException e) {
					error = new SSACommException(8);
				}
				// When a cancel arrived during the attempt, disconnect() returns to idle and fires
				// event 3.
				if(state == STATE_CONNECTING_CANCELED) {
					// Verbindungsaufbau wurde abgebrochen
					error = new SSACommException(5);
					disconnect();
					logger.finer("End reconnectRun thread after user abort");
				}
				else  {
					logger.info("Reconnect failed with error: " + error);
					// This path starts the timer whatever the autoReconnect flag is, unlike
					// restartFailed(). Because the state here is reconnecting and not refused, the
					// timer method closes the socket and moves to the waiting state.
					startAutoReconnectTimer();
					logger.finer("End reconnectRun thread after error");	                
				}
			}
		};

		workerThread = new Thread(reconnectRun, "reconnectRun");
		state = STATE_RECONNECTING;
		workerThread.start();

		OnlineConnection.logger.exiting(getClass().getName(), "restart");
		return;
	}

	/**
	 * Erneute Verbindung ist gescheitert.
	 */
	public synchronized void restartFailed() {
		OnlineConnection.logger.entering(getClass().getName(), "restartFailed");
		// The timer starts only when automatic reconnect was requested; otherwise the connection
		// stays in whatever state it is in.
		if(autoReconnect)
			startAutoReconnectTimer();
		OnlineConnection.logger.exiting(getClass().getName(), "restartFailed");
	}

	/**
	 * Reacts according to the current state. Idle only reports event 3, a connection attempt is
	 * interrupted, a live session is ended, and every other known state is torn down through
	 * disconnect().
	 */
	public synchronized void cancel() {
		OnlineConnection.logger.entering(getClass().getName(), "cancel");

		logger.finest("Current State=" + getCurrentStateName());

		switch(state) {
		case STATE_IDLE:
			fireConnectionEvent(3);
			break;
		case STATE_CONNECTING:
		case STATE_RECONNECTING:
		case STATE_CONNECTING_CANCELED:
			// Closing the socket makes a blocking connect or read in the worker thread throw. The
			// worker then checks this state to report a cancellation, and connect() also checks it
			// between binding and connecting.
			state = STATE_CONNECTING_CANCELED;
			try {
				if(sock != null)
					sock.close();
				}
			catch(IOException e) {
				logger.finest(e.toString());
			}
			break;
		case STATE_CONNECTED:
			end();
			break;
		// Refused, lost, closing and waiting states all go through disconnect(), which also
		// cancels a pending auto-reconnect timer.
		case STATE_REFUSED:
		case STATE_CONNECTION_LOST:
			disconnect();
			break;
		case STATE_CLOSING:
			disconnect();
			break;
		case STATE_WAITING_FOR_AUTO_RECONNECT:
			disconnect();
			break;
		default:
			logger.severe("Unknown state = " + state);
		}

		OnlineConnection.logger.exiting(getClass().getName(), "cancel");
		return;
	}

	/**
	 * Delegates to disconnect() without checking the state, so calling it while idle still fires
	 * event 3.
	 */
	public synchronized void end() {
		OnlineConnection.logger.entering(getClass().getName(), "end");

		disconnect();

		OnlineConnection.logger.exiting(getClass().getName(), "end");
		return;
	}

	/**
	 * Returns the field itself, which the reader thread keeps appending to; start() and restart()
	 * replace it, so a reference taken earlier stops receiving data after a reconnect.
	 */
	public BitArray receiveData() {
		return readBuffer;
	}

	public void sendData(BitArray bitBuffer) throws SSACommException {
		byte[] buffer = bitBuffer.toByteArray();
		if(bitBuffer.length() % 8 != 0) {
			buffer[buffer.length - 1]++;
		}
		// When no connection has opened the output stream yet, sendMessage writes nothing and
		// reports no error.
		sendMessage(buffer);
	}

	/**
	 * Sends the payload followed by an HMAC-SHA1 of that payload. It needs a completed CHALLENGE,
	 * because the key includes the nonce, and nonce is still null before that.
	 */
	public void sendCommandData(BitArray bitBuffer) throws SSACommException {
		byte buffer[] = bitBuffer.toByteArray();
		if(bitBuffer.length() % 8 != 0) {
			buffer[buffer.length - 1]++;
		}

		// The output buffer holds 2051 bytes and the MAC adds 20, so a payload longer than 2031
		// bytes makes ByteBuffer.put throw BufferOverflowException.
		ByteBuffer cOut = ByteBuffer.wrap(new byte[2051]);
		cOut.put(buffer);
		
		try {
			byte[] pass = password.getBytes(SAP.CHAR_ENCODING);
			// The key is the password bytes, then the connection ID as two big-endian bytes, then
			// the nonce; for example an 8-byte password and a 16-byte nonce give a 26-byte key.
			ByteBuffer keySrc = ByteBuffer.wrap(new byte[pass.length + 2 + nonce.length]);
			keySrc.put(pass);
			keySrc.putShort(connectionID);
			keySrc.put(nonce);
			Mac hm = Mac.getInstance("HmacSHA1");
			hm.init(new SecretKeySpec(keySrc.array(), "SHA1"));
			cOut.put(hm.doFinal(buffer));
		}
		catch(UnsupportedEncodingException e1) {
			OnlineConnection.logger.fine(e1.getLocalizedMessage());
			throw new SSACommException(2);
		}
		catch(GeneralSecurityException e) {
			OnlineConnection.logger.fine(e.getLocalizedMessage());
			throw new SSACommException(2);
		}

		// Only the written part is sent: a 30-byte payload plus a 20-byte MAC gives position 50,
		// so 50 bytes go out.
		sendMessage(cOut.array(), cOut.position());
	}

	/**
	 * Baut die TCP-Verbindung auf und tauscht die
	 * Applikationsnachrichten
	 */
	protected void connect() throws UnknownHostException, IOException, SSACommException {
		// Each step waits for the previous reply and any failure ends the attempt with an
		// exception. A successful return leaves the streams open and connectionID, the version
		// fields and, after a challenge, nonce set for later use.
		OnlineConnection.logger.entering(getClass().getName(), "connect");

		// Verbindung anmelden

		try {
			// The socket is created unbound so that it can be bound to a chosen local address
			// before connecting.
			sock = new Socket();
			boolean bound = false;
			
			// If a NIC (Network Interface Card) was choosen, then we try to bind to its IP adress.
			if (nicAddress != "") {
				// nicAddress is applied with String.matches, so it works as a regular expression
				// against each interface address's text. The first match is bound with port 0,
				// which lets the system pick a free local port.
				Enumeration nifs = NetworkInterface.getNetworkInterfaces();
				while (nifs.hasMoreElements() && !bound) {
					NetworkInterface nif = (NetworkInterface) nifs.nextElement();
					if (nif != null) {
						Enumeration inetAddrs = nif.getInetAddresses();
						while (inetAddrs.hasMoreElements() && !bound) {
							InetAddress i = (InetAddress) inetAddrs.nextElement();
							if (i != null) {
								if (i.getHostAddress().matches(nicAddress)) {
									sock.bind(new InetSocketAddress(i, 0));
									bound = true;
								}
							}
						}
					}
				}
			} 
						
			// connectingCanceled wurde eingegangen
			if(state == STATE_CONNECTING_CANCELED) {
				// The exception thrown here is caught by the handler below and rethrown as
				// SSACommException(1); the worker still reports a cancellation because it checks
				// the state itself.
				sock = null;
				throw new SSACommException(5);
			}

			// bind(null) picks any local address and a free port, the same as an unbound connect
			// would.
			if (!bound)
				sock.bind(null);

			// With the default base port 50804 this connects to 50808.
			sock.connect(new InetSocketAddress(destination, basePort + SSI_PORT_OFFSET));
		}
		catch(Exception e) {
			OnlineConnection.logger.fine(e.toString());
			try {
				if(sock != null)
					sock.close();
			}
			catch(Exception e1) {}
			throw new SSACommException(1);
		}
		
		// The timeout applies to every read during the handshake as well. A server silent for
		// refuseTimeout milliseconds raises SocketTimeoutException, an IOException that leaves
		// connect() and becomes code 8 in the worker.
		sock.setSoTimeout(refuseTimeout);
		outstream = sock.getOutputStream();
		instream = sock.getInputStream();

		OnlineConnection.logger.fine("TCP connection established.");

		// Every message starts with a 5-byte header: type (1 byte), connection ID (2) and data
		// length (2). The data follows.
		ByteBuffer buffer = receiveMessage();
		int length;

		try {
			// SSA Message Header
			byte msg = buffer.get(); // typ
			if(msg != 1) { // ACCESS READY
				OnlineConnection.logger.info("Access Ready: Unexpected message received.");
				throw new SSACommException(8);
			}
			// The server assigns the connection ID; it is echoed in every later header and mixed
			// into both HMAC keys.
			connectionID = buffer.getShort(); // connid
			length = getUShort(buffer.getShort()); // length
			// Eight is the data size read below: protocol version, variant, major, minor (one byte
			// each) and a 4-byte build value.
			if(length < 8) {
				OnlineConnection.logger.info("Access Ready: Invalid message length.");
				throw new SSACommException(8);
			}

			// Data
			protocolVersion = getUByte(buffer.get());
			if(protocolVersion > LAST_SUPP_PROTOCOL_VERSION) {
				OnlineConnection.logger.info("Access Ready: Unsupported IP Office Service Access Protocol version.");
				throw new SSACommException(9);
			}
			switchVariant = getUByte(buffer.get());
	        StringBuffer sb = new StringBuffer();
	        int ipoMajor = 0;
	        long newbuildnum = 0;
	        long ipoBuild = 0;
	        long ipoMaint = 0;
	        long ipoSpecialrls = 0;
	        ipoMajor = getUByte(buffer.get());
	        sb.append(ipoMajor).append('.');
	        sb.append(getUByte(buffer.get())).append('.');
	 	    // Below major version 9 the 4-byte value is printed whole, for example "8.1.65". From
	 	    // 9 on it is split into fields, as below.
	 	    if (ipoMajor < 9) {
	 	    	sb.append(getUInt(buffer.getInt()));
	 	    } else {
	 	    	newbuildnum = getUInt(buffer.getInt());
	 	    	ipoBuild = newbuildnum & 0x0000FFFFL;
	 	    	ipoMaint = (newbuildnum >> 16) & 0x000000FFL;
	 	    	ipoSpecialrls = (newbuildnum >> 24);
	 	    	sb.append(ipoMaint).append('.');
	 	    	sb.append(ipoSpecialrls).append(" build ");
	 	    	sb.append(ipoBuild);
	 	    } 
	        switchVersion = sb.toString();

	        OnlineConnection.logger.fine(
					"Receive message: ACCESS READY" +
					", connection id=" + getUShort(connectionID) +
					", protocol version=" + protocolVersion +
					", IPO variant=" + switchVariant +
					", IPO version=" + switchVersion);
		}
		catch(BufferUnderflowException e) {
			OnlineConnection.logger.info("Challenge: Incomplete message.");
			throw new SSACommException(8);
		}

		// ACCESS REQUEST is built with a zero length first; the real data length is patched in at
		// offset 3 once all fields are written.
		buffer = ByteBuffer.wrap(new byte[2051]);

		// SSA Message Header
		buffer.put((byte)2); // ACCESS REQUEST
		buffer.putShort(connectionID);
		buffer.putShort((short)0);

		// Data
		buffer.put((byte)3);
		long[] version = SSAViewer.getVersion();
		// Build-Nummer aus den Versionsteilen zusammensetzen
		long appNumBuild = version[3];
		  appNumBuild <<= 8;
		  appNumBuild += version[2];
		  appNumBuild <<= 16;
		  appNumBuild += version[4];
		buffer.put((byte)version[0]);
		buffer.put((byte)version[1]);
		buffer.putInt(getSInt(appNumBuild));
		buffer.put((byte)0);
		buffer.put((byte)2);
		buffer.put((byte)1);
		buffer.put((byte)2);
		buffer.put((byte)(forceLogin ? 1 : 0));
		// The encoded user ID is preceded by its byte count in a single byte.
		byte[] encUserId = userId.getBytes(SAP.CHAR_ENCODING);
		buffer.put(getSByte(encUserId.length));
		buffer.put(encUserId);
		buffer.put((byte)0);
		// Data length is the position minus the 5 header bytes. A user ID that encodes to 3 bytes
		// gives 14 + 3 = 17 data bytes at position 22.
		buffer.putShort(3, getSShort(buffer.position() - 5));
		sendMessage(buffer.array(), buffer.position());

		OnlineConnection.logger.fine(
				"Send message: ACCESS REQUEST" +
				", connectionId=" + connectionID +
				", userId=" + userId +
				", forceLogin=" + Boolean.toString(forceLogin));

		// The server answers either with a CHALLENGE or directly with a RESULT.
		buffer = receiveMessage();

		try {
			// SSA Message Header
			byte msg = buffer.get(); // typ
			if(msg == 5) { // RESULT
				handleResultMessage(buffer);
				// A direct RESULT that does not throw ends the handshake without a challenge, so
				// nonce keeps its previous value.
				return;
			}
			if(msg != 3) { // CHALLENGE
				OnlineConnection.logger.info("Challenge: Unexpected message received.");
				throw new SSACommException(8);
			}
			// A reply carrying a different connection ID than ACCESS READY assigned is rejected.
			if(buffer.getShort() != connectionID) { // connid
				OnlineConnection.logger.info("Challenge: Invalid connection ID received.");
				throw new SSACommException(8);
			}
			length = getUShort(buffer.getShort()); // length
			if(length <= 6) {
				OnlineConnection.logger.info("Challenge: Invalid message length.");
				throw new SSACommException(8);
			}

			// Data
			interfaceID  = buffer.get();
			if(interfaceID != 3) {
				OnlineConnection.logger.info("Challenge: wrong service interface.");
				throw new SSACommException(8);
			}
			interfaceVersion = getUByte(buffer.get());
			if(interfaceVersion > 15) {
				OnlineConnection.logger.info("Access Ready: Unsupported SSI version.");
				throw new SSACommException(9);
			}
			// Capabilities and nonce each follow a one-byte length of their own. A message shorter
			// than those lengths raises BufferUnderflowException, which is handled below.
			length = getUByte(buffer.get());
			capabilities = new byte[length];
			buffer.get(capabilities);
			length = getUByte(buffer.get());
			nonce = new byte[length];
			buffer.get(nonce);
			OnlineConnection.logger.fine(
					"Receive message: CHALLENGE" +
					", connection id=" + getUShort(connectionID) +
					", service interface version=" + interfaceVersion +
					", capabilities=" + arrayToHexString(capabilities) +
					", nonce=" + arrayToHexString(nonce));
		}
		catch(BufferUnderflowException e) {
			OnlineConnection.logger.info("Challenge: Incomplete message.");
			throw new SSACommException(8);
		}

		// response (challenge)

		buffer = ByteBuffer.wrap(new byte[2051]);

		// SSA Message Header
		buffer.put((byte)4); // RESPONSE
		buffer.putShort(connectionID);
		buffer.putShort((short)0);

		// Data
		byte[] pass = password.getBytes(SAP.CHAR_ENCODING);
		// The key here is the password and the connection ID without the nonce; the nonce is the
		// data being signed.
		ByteBuffer keysrc = ByteBuffer.wrap(new byte[pass.length + 2]);
		keysrc.put(pass);
		keysrc.putShort(connectionID);
		try {
			Mac hm = Mac.getInstance("HmacSHA1");
			hm.init(new SecretKeySpec(keysrc.array(), "SHA1"));
			// The data is one byte holding the MAC length followed by the 20-byte HMAC-SHA1 value,
			// so the patched length field becomes 21.
			buffer.put((byte)hm.getMacLength());
			buffer.put(hm.doFinal(nonce));
		}
		catch(GeneralSecurityException e) {
			OnlineConnection.logger.fine(e.getLocalizedMessage());
			throw new SSACommException(2);
		}
		buffer.putShort(3, getSShort(buffer.position() - 5));
		sendMessage(buffer.array(), buffer.position());

		OnlineConnection.logger.fine(
				"Send message: RESPONSE" +
				", connection id=" + getUShort(connectionID));

		// The handshake ends with a RESULT, and only a successful status lets connect() return
		// normally.
		buffer = receiveMessage();

		try {
			// SSA Message Header
			byte msg = buffer.get(); // typ
			if(msg != 5) { // RESULT
				OnlineConnection.logger.info("Result: Unexpected message received.");
				throw new SSACommException(8);
			}
			handleResultMessage(buffer);
		}
		catch(BufferUnderflowException e) {
			OnlineConnection.logger.info("Challenge: Incomplete message.");
			throw new SSACommException(8);
		}

		OnlineConnection.logger.exiting(getClass().getName(), "connect");
	}

	/**
	 * Expects the type byte to have been read already, so the buffer starts at the connection ID.
	 * The handshake fails through the thrown exception; otherwise resultCause and resultData stay
	 * available through their getters.
	 */
	private void handleResultMessage(ByteBuffer buffer) throws SSACommException {
		int length;
		byte status;
		try {
			if(buffer.getShort() != connectionID) { // connid
				OnlineConnection.logger.info("Challenge: Invalid connection ID received.");
				throw new SSACommException(8);
			}
			length = getUShort(buffer.getShort()); // length
			// Six is status (1 byte) plus cause (1) plus data (4).
			if(length < 6) {
				OnlineConnection.logger.info("Result: Invalid message length.");
				throw new SSACommException(8);
			}

			// Data
			status = buffer.get();
			resultCause = getUByte(buffer.get());
			resultData = buffer.getInt();
			OnlineConnection.logger.fine(
					"Receive message: RESULT" +
					", connection id=" + getUShort(connectionID) +
					", status=" + status +
					", cause=" + resultCause +
					", data=" + resultData);
		}
		catch(BufferUnderflowException e) {
			OnlineConnection.logger.info("Challenge: Incomplete message.");
			throw new SSACommException(8);
		}

		// Any status other than 1 fails the handshake. The cause selects the exception code, and
		// causes 100, 150 and 160 share code 6, while 200 and 210 share 17.
		if(status != 1) {
			switch(resultCause) {
			case 100:
				OnlineConnection.logger.info("Result: Invalid user or password");
				throw new SSACommException(6);
			case 130:
				OnlineConnection.logger.info("Result: interface in use");
				throw new SSACommException(16);
			case 140:
				OnlineConnection.logger.info("Result: interface in use and locked");
				throw new SSACommException(10);
			case 150:
				OnlineConnection.logger.info("Result: license exceeded");
				throw new SSACommException(6);
			case 160:
				OnlineConnection.logger.info("Result: no common capability");
				throw new SSACommException(6);
			case 170:
				OnlineConnection.logger.info("Result: interface in use by SBCC");
				throw new SSACommException(21);
			case 152:
				OnlineConnection.logger.info("Result: IPOffice firmware is not licensed");
				throw new SSACommException(22);
			case 200:
				OnlineConnection.logger.info("Result: protocol error");
				throw new SSACommException(17);
			case 210:
				OnlineConnection.logger.info("Result: internal error");
				throw new SSACommException(17);
			default:
				OnlineConnection.logger.info("Result: unknown cause");
				throw new SSACommException(8);
			}
		}

		// With status 1 these causes are warnings and only logged; any other cause with status 1
		// is accepted silently.
		if(resultCause != 1) {
			switch(resultCause) {
			case 2:
				OnlineConnection.logger.info("Result: Password will be expired in " + resultData + " day(s).");
				break;
			case 3:
				OnlineConnection.logger.info("Result: Account will be expired in " + resultData + " day(s).");
				break;
			case 110:
				OnlineConnection.logger.info("Result: Password expired.");
				break;
			case 120:
				OnlineConnection.logger.info("Result: Account expired.");
				break;
			}
		}
	}

	/**
	 * Startet den Datenempfangsthread
	 */
	private void startReadThread() {
		// The reader thread runs until the state is idle or a read fails. It turns read timeouts
		// into the refused state and other I/O errors into the lost state, and appends every
		// received block to readBuffer.
		logger.entering(getClass().getName(), "startReadThread");

		Runnable readRun = new Runnable() {
			public void run() {
				try {
					logger.finer("Read Thread started.");
					// The timeout is applied again here because setRefuseTimeout may have changed
					// it after connect() set it.
					if(sock != null)
						sock.setSoTimeout(refuseTimeout);
					// disconnect() sets idle after closing the socket, so the loop is usually left
					// through the exception from the closed socket rather than through this check.
					while(state != STATE_IDLE) {
						ByteBuffer buf = null;

						try {
							buf = receiveMessage();
						}
						catch(SocketTimeoutException e) {
							// Keine Daten empfangen, State noch ueberpruefen ...
							if(state != STATE_REFUSED && state != STATE_CONNECTION_LOST) {
								state = STATE_REFUSED;
								if(autoReconnect)
									startAutoReconnectTimer();
								fireConnectionEvent(4, new SSACommException(11));
								logger.warning("Connection to SSA server refused!");
							}
							continue;
						}

						// Data arriving in the refused state resumes the session and cancels a
						// pending reconnect timer, since startAutoReconnectTimer keeps the socket
						// open while refused.
						if(state == STATE_REFUSED) {
							state = STATE_CONNECTED;
							if(autoReconnect) {
								if(autoReconnectTimer != null) {
									autoReconnectTimer.cancel();
									autoReconnectTimer = null;
								}
							}
							fireConnectionEvent(5);
							logger.info("Connection to SSA server resumed.");
						}

						// Daten in den Eingangsdatenpuffer uebernehmen
						readBuffer.addBytesToEnd(buf.array(), buf.limit() * 8);
					}
				}
				catch(IOException e) {
					// Only a failure in a connected or refused session counts as a lost
					// connection. Because SSACommException is an IOException, an end-of-stream
					// error from receiveMessage is passed on as the event's error.
					if(state == STATE_CONNECTED || state == STATE_REFUSED) {
						logger.fine(e.toString());
						state = STATE_CONNECTION_LOST;
						if(autoReconnect)
							startAutoReconnectTimer();
						else {
							SSACommException error = (e instanceof SSACommException) ? (SSACommException)e : new SSACommException(15);
							fireConnectionEvent(6, error);
							logger.warning("Connection to SSA server lost!");
						}
					}
					else {
						// Closing is the expected state when disconnect() or the timer closed the
						// socket, so that exception is not logged.
						if(state != STATE_CLOSING) {
							logger.fine("Receive '" + e.toString() + "' in state " + getCurrentStateName());
						}
					}
				}
				finally {
					logger.finer("Read Thread ended.");
				}
			}
		};

		readThread = new Thread(readRun, "readThread");
		readThread.start();

		logger.exiting(getClass().getName(), "startReadThread");
		return;
	}

	/**
	 * Startet den Timer für den automatischen Reconnect
	 */
	protected void startAutoReconnectTimer() {
		// Only one timer can exist at a time, so later calls do nothing until disconnect() or the
		// reader thread cancels and clears it.
		logger.entering(getClass().getName(), "startAutoReconnectTimer");

		if(autoReconnectTimer != null) {
			logger.exiting(getClass().getName(), "startAutoReconnectTimer", "Auto reconnect timer already started");
			return;
		}

		Date time = new Date();
		// The delay counts from the last received block: with the 60000 ms default and a block
		// 15000 ms ago, the task fires in 45000 ms. An older block gives a past time, which
		// java.util.Timer runs at once.
		long timediff = autoReconnectTimeout;
		try {
			synchronized(receiveStats) {
				if(lastRecBlock != null)
					timediff -= time.getTime() - lastRecBlock.timestamp.getTime();
			}
		}
		catch(Exception e) {
			logger.fine("TimeDiff calculation failed with: " + e.toString());
		}
		// In the refused state the socket is kept so the reader can still resume the session. In
		// any other state it is closed first, moving through the closing state so the reader's
		// exception path stays quiet.
		if(state != STATE_REFUSED) {
			try {
				if(sock != null) {
					state = STATE_CLOSING;
					sock.close();
				}
			}
			catch(IOException e) {
				logger.fine(e.toString());
			}
			sock = null;
			state = STATE_WAITING_FOR_AUTO_RECONNECT;
			fireConnectionEvent(7);
		}

		logger.finer("Start auto reconnect timer for timediff = " + timediff + "ms");

		time.setTime(time.getTime() + timediff);
		autoReconnectTimer = new Timer();
		autoReconnectTimer.schedule(new AutoReconnectTask(this), time);
		logger.fine("Auto reconnect timer started");
		logger.exiting(getClass().getName(), "startAutoReconnectTimer");
	}

	/**
	 * Beendet die Verbindung
	 */
	protected void disconnect() {
		// Cancels a pending timer, closes the socket through the closing state so the reader exits
		// without reporting a loss, then returns to idle and fires event 3.
		logger.entering(getClass().getName(), "disconnect");

		if(autoReconnectTimer != null) {
			autoReconnectTimer.cancel();
			autoReconnectTimer = null;
		}

		try {
			state = STATE_CLOSING;
			if(sock != null) {
				sock.close();
			}
		}
		catch(IOException e) {
			logger.fine(e.toString());
		}

		// Idle is what ends the reader loop and what start() and restart() require.
		state = STATE_IDLE;
		fireConnectionEvent(3);

		logger.exiting(getClass().getName(), "disconnect");
		return;
	}

	/**
	 * Sendet eine Nachricht an den SSA-Server
	 */
	private void sendMessage(byte[] buffer) throws SSACommException {
		sendMessage(buffer, buffer.length);
	}

	/**
	 * Sendet eine Nachricht an den SSA-Server
	 */
	private void sendMessage(byte[] buffer, int len) throws SSACommException {
		logger.entering(getClass().getName(), "sendMessage");

		// A null stream, which means no connect() has succeeded yet, makes this a silent no-op.
		if(outstream != null) {
			try {
				outstream.write(buffer, 0, len);
				outstream.flush();

				logger.finer("Sent " + len + " bytes.");
				logger.finest("data sent:" + dumpData(buffer, len));
			}

			catch(IOException e) {
				logger.fine(e.toString());
				throw new SSACommException(3);
			}
		}

		logger.exiting(getClass().getName(), "sendMessage");
		return;
	}

	/**
	 * Empfängt Daten im ByteBuffer.
	 * @return Der Empfangspuffer
	 * @throws IOException - Ein größerer Stream-Fehler
	 * @throws SocketTimeoutException - Timeout. Ist zwar als IOException ableitbar, muss jedoch vor der Haupt
	 * Routine abgefangen werden, um nicht den Verbindungsabbruch zu erzwingen.
	 */
	private ByteBuffer receiveMessage() throws IOException {
		// Each call performs one read of up to 1500 bytes and returns exactly those bytes. Callers
		// parse them as one message, and a shorter read surfaces as BufferUnderflowException in
		// the handshake parsing.
		byte[] buffer = new byte[IN_BUFFER_SIZE];
		int len = instream.read(buffer);
		currentBlockSize = len;

		if(len == 0) {
			logger.fine("Zero length message.");
			throw new SSACommException(3);
		}
		// End of stream becomes SSACommException(3), an IOException that the reader thread treats
		// as a lost connection.
		if(len == -1) {
			logger.fine("Stream at End of File.");
			throw new SSACommException(3);
		}

		// Zeitstempel und Datenblockgroesse speichern
		addRecBlock(len);

		if(len > 400)
			logger.finer("Read " + len + " bytes.");
		return ByteBuffer.wrap(buffer, 0, len);
	}

	/**
	 * Formats bytes as uppercase two-digit hex separated by spaces, for example {0x0A, (byte)0xFF}
	 * gives "0A FF"; null and empty arrays get marker text instead.
	 */
	private String arrayToHexString(byte[] data) {
		if(data == null)
			return "<null>";

		if(data.length == 0)
			return "<empty>";
		String temp;
		int value;
		StringBuffer text = new StringBuffer();
		for(int i=0; i<data.length; i++) {
			if(i > 0)
				text.append(' ');
			value = data[i];
			if(value < 0)
				value += 256;
			temp = Integer.toHexString(value).toUpperCase();
			if(temp.length() == 1)
				text.append('0');
			text.append(temp);
		}
		return text.toString();
	}

	/**
	 * Writes 16 bytes per line, each line prefixed with its offset as four hex digits; the second
	 * line starts "0x0010: ".
	 */
	private String dumpData(byte[] data, int len) {
		String temp;
		int value;
		StringBuffer text = new StringBuffer();
		for(int i=0; i<len; i++) {
			if(i%16 == 0) {
				text.append("\n\t0x");
				temp = Integer.toHexString(i).toUpperCase();
				for(int j=temp.length(); j<4; j++)
					text.append('0');
				text.append(temp);
				text.append(": ");
			}
			text.append(' ');
			value = data[i];
			if(value < 0)
				value += 256;
			temp = Integer.toHexString(value).toUpperCase();
			if(temp.length() == 1)
				text.append('0');
			text.append(temp);
		}
		return text.toString();
	}

	/**
	 * @param refuseTimeout The refuseTimeout to set.
	 */
	public void setRefuseTimeout(int refuseTimeout) {
		// The new value also goes to an open socket at once, so the next read on the reader thread
		// uses it.
		this.refuseTimeout = refuseTimeout;
		if(sock != null)
			try {
				sock.setSoTimeout(refuseTimeout);
			}
			catch(SocketException e) {
				logger.finer(e.toString());
			}
	}

	/**
	 * @return Returns the refuseTimeout.
	 */
	public int getRefuseTimeout() {
		return refuseTimeout;
	}

	public int getResultCause() {
		return resultCause;
	}

	public int getResultData() {
		return resultData;
	}

	/**
	 * Liefert die Bezeichnung des Verbindungszustandes.
	 * @return Verbindungszustand
	 */
	private String getCurrentStateName() {
		String text;
		try {
			text = STATE_NAMES[state];
		} catch (Exception e) {
			text = Integer.toString(state);
		}
		return text;
	}

	/**
	 * Blockgröße (in Bytes) des letzten empfangenen Blocks
	 * @return Blockgroesse
	 */
	public int getCurrentBlockSize() {
		return currentBlockSize;
	}

	/**
	 * Zeichnet den lezten Empfangspaket mit Zeitstempl auf
	 * @param countOfBytes Die Länge des Datenblocks in Bytes
	 */
	private void addRecBlock(int countOfBytes) {
		// The lock on receiveStats guards both the list and lastRecBlock, which
		// startAutoReconnectTimer reads under the same lock. Entries older than 10 s are pruned on
		// every add.
		synchronized(receiveStats) {
			lastRecBlock = new RecBlock(countOfBytes);
			receiveStats.add(lastRecBlock);

			// Alle Eintraege, die aelter als 10 Sekunden sind, loeschen.
			Date time = new Date();
			time.setTime(time.getTime() - 10000);
			Iterator iter = receiveStats.iterator();
			while(iter.hasNext()) {
				RecBlock element = (RecBlock) iter.next();
				if(element.timestamp.before(time))
					iter.remove();
			}
		}
	}

	/**
	 * Prüft, ob die Verbindung aus Sicht des Eingangspuffers lebt, d.h. ob es innerhalb der letzten
	 * 10 Sekunden keine Empfangspause von über 5 Sekunden gab.
	 * @return Ist die Verbindung lebendig?
	 */
	public boolean isConnectionAlive() {
		// Walks the blocks in arrival order, starting from the window start 10 s ago. With now =
		// 100000 and blocks at 91000, 94000 and 98000, the gaps are 1000, 3000, 4000 and finally
		// 2000, so the result is true. A first block at 96000 gives a gap of 6000 and false, even
		// if data is flowing now.
		synchronized(receiveStats) {
			Date now = new Date();
			long tmin = now.getTime() - 10000;
			long tmax = now.getTime();
			long t1 = tmin;
			long t = 0;
			Iterator iter = receiveStats.iterator();
			while(iter.hasNext()) {
				RecBlock element = (RecBlock) iter.next();
				t = element.timestamp.getTime();
				if(t < tmin)
					iter.remove();
				else {
					if((t - t1) > 5000)
						return false;
					t1 = t;
				}
			}
			// With no blocks in the window, t stays 0, so the result is false.
			if(tmax - t > 5000)
				return false;
			return true;
		}
	}

	/**
	 * Wartezeit bis zum automatischen Reconnect
	 * @return Wartezeit in ms
	 */
	public int getAutoReconnectTimeout() {
		return autoReconnectTimeout;
	}

	/**
	 * Wartezeit bis zum automatischen Reconnect
	 * @param autoReconnectTimeout Wartezeit in ms
	 */
	public void setAutoReconnectTimeout(int autoReconnectTimeout) {
		// Only timers started after this call use the new value; a timer already scheduled keeps
		// its time.
		this.autoReconnectTimeout = autoReconnectTimeout;
	}

	/**
	 * Automatisch reconnecten, wenn Verbindung verloren geht.
	 * @return the autoReconnect
	 */
	public boolean isAutoReconnect() {
		return autoReconnect;
	}
}
