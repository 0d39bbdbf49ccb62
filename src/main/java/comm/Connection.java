package comm;

import java.util.Vector;

/**
 * Basisklasse einer Verbindung zum SSA-Server: Schnittstellenversion,
 * Listener und Hilfsmethoden für vorzeichenlose Werte.
 */
public abstract class Connection {

	/**
	 * Version der SSA-Serviceschnittstelle (aus CHALLENGE)
	 */
	protected int interfaceVersion = 0;

	/**
	 * Fähigkeiten des Servers (aus CHALLENGE)
	 */
	protected byte[] capabilities = null;

	private Vector listeners = new Vector(); // of ConnectionListener

	public int getInterfaceVersion() {
		return interfaceVersion;
	}

	public void addConnectionListener(ConnectionListener listener) {
		listeners.add(listener);
	}

	protected void fireConnectionEvent(int type) {
		fireConnectionEvent(type, null);
	}

	/**
	 * Gibt das Ereignis an alle Listener weiter.
	 * @param type 1 connected, 2 connect failed, 3 disconnected, 4 refused,
	 * 5 resumed, 6 lost, 7 waiting for auto reconnect, 8 reconnected
	 * @param error Fehler oder null
	 */
	protected void fireConnectionEvent(int type, SSACommException error) {
		Object[] all = listeners.toArray();
		for(int i = 0; i < all.length; i++)
			((ConnectionListener)all[i]).connectionEvent(type, error);
	}

	public static int getUByte(byte value) {
		return value & 0xFF;
	}

	public static int getUShort(short value) {
		return value & 0xFFFF;
	}

	public static long getUInt(int value) {
		return value & 0xFFFFFFFFL;
	}

	public static byte getSByte(int value) {
		return (byte)value;
	}

	public static short getSShort(int value) {
		return (short)value;
	}

	public static int getSInt(long value) {
		return (int)value;
	}
}
