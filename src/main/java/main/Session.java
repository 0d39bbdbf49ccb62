/*
 * Keeps the switch's status objects and fills them over the online connection with a small binary
 * request/reply protocol. connectionEvent is called by the connection as its listener. It updates
 * the status bar and refresh timer and, for types 1 and 8, loads the top-level switch objects
 * through retrieveData. Each request encodes a GET or COMMAND message. receiveMessage then polls
 * the connection's input for complete messages, and decodeData walks the path in each DATA message
 * into sw until an END arrives. retrieveData and sendCommand are synchronized, so only one of them
 * reads replies at a time.
 */
package main;

import comm.ConnectionListener;
import comm.OnlineConnection;
import comm.SSACommException;

import data.BitArray;
import data.DataObjectInterface;
import data.Identifier;
import data.basictypes.Cardinal;
import data.basictypes.MessageFormatException;
import data.enums.SSIMessagesEnum;
import data.objects.Switch;

import java.text.MessageFormat;
import java.util.logging.Logger;

import javax.swing.JProgressBar;

import prop.MainProp;

/**
 * Sitzung mit der Anlage: hält deren Statusobjekte, holt sie über die Verbindung
 * und meldet den Verbindungszustand in der Statuszeile.
 */
public class Session implements ConnectionListener {

	static Logger logger = Logger.getLogger(Session.class.getName());

	/**
	 * Die ganze Anlage: Portgruppen, System-, Lizenz-, Voice-Mail- und Outdialer-Info
	 */
	private static final Identifier[] SWITCH_IDS = {
		new Identifier(new int[] {Switch.ID_PORT_GROUPS}),
		new Identifier(new int[] {Switch.ID_SYSTEM_INFO}),
		new Identifier(new int[] {Switch.ID_LICENCE_INFO}),
		new Identifier(new int[] {Switch.ID_VOICE_MAIL_INFO}),
		new Identifier(new int[] {Switch.ID_OUTDIALER_INFO})};

	private final SSAViewer viewer;

	private final OnlineConnection connection;

	private final Switch sw = new Switch();

	private volatile boolean online = false;

	public Session(SSAViewer viewer, OnlineConnection connection) {
		this.viewer = viewer;
		this.connection = connection;
		connection.addConnectionListener(this);
	}

	public Switch getSw() {
		return sw;
	}

	public OnlineConnection getConnection() {
		return connection;
	}

	public boolean isOnline() {
		return online;
	}

	public void connectionEvent(int type, SSACommException error) {
		// Types 1, 5 and 8 count as online. receiveMessage reads this flag in its wait loop, so
		// going offline here ends that wait.
		online = type == 1 || type == 5 || type == 8;
		// Type 2 shows the error's own message, so error must be non-null then. Every other type
		// uses the text "Session.<type>" with the destination inserted. The exclamation icon is
		// left out when online or for type 3.
		String text = type == 2 ? error.getLocalizedMessage()
				: MessageFormat.format(MainProp.getString("Session." + type), connection.getDestination()); //$NON-NLS-1$
		viewer.setStatusBarText(text, online || type == 3 ? null : SSAViewer.EXCLAMATION_ICON);
		if(online)
			viewer.mainPane.treeRefreshTimer.start();
		else
			viewer.mainPane.treeRefreshTimer.stop();
		// Only types 1 and 8 reload the switch; other types only update the status text and the
		// timer.
		if(type != 1 && type != 8)
			return;
		viewer.startWaiting();
		try {
			// With five identifiers the bar moves in steps of 20 up to 100.
			retrieveData(SWITCH_IDS, viewer.getJStatusProgressBar(), 100);
			viewer.mainPane.refreshTreeLater();
		}
		catch(SSACommException e) {
			logger.warning("Loading the switch failed: " + e.getMessage()); //$NON-NLS-1$
			viewer.setStatusBarText(e.getLocalizedMessage(), SSAViewer.EXCLAMATION_ICON);
			// Only for type 8 is the connection told that its restart failed.
			if(type == 8)
				connection.restartFailed();
		}
		// Paired with startWaiting above, and reached both after success and after a handled
		// SSACommException.
		viewer.stopWaiting();
	}

	/**
	 * Holt die Daten zu jedem Identifier (null wird übergangen) in die Statusobjekte.
	 * @param bar Fortschrittsbalken, läuft bis percent
	 */
	public synchronized void retrieveData(Identifier[] ids, JProgressBar bar, int percent) throws SSACommException {
		// After element i the bar shows percent * (i + 1) / ids.length with integer division. For
		// example, three ids and percent 100 give 33, 66 and 100. Null ids still advance the bar.
		for(int i = 0; i < ids.length; i++) {
			if(ids[i] != null)
				request(SSIMessagesEnum.GET, ids[i]);
			if(bar != null)
				bar.setValue(percent * (i + 1) / ids.length);
		}
	}

	/**
	 * Holt die Liste der Portgruppen.
	 */
	public void retrieveTrunkNumbers(JProgressBar bar, int percent) throws SSACommException {
		// Index 0 of SWITCH_IDS is the port-group identifier.
		retrieveData(new Identifier[] {SWITCH_IDS[0]}, bar, percent);
	}

	/**
	 * Sendet ein signiertes Kommando und wartet auf seine Bestätigung.
	 */
	public synchronized void sendCommand(Identifier id) throws SSACommException {
		// Synchronized like retrieveData, so a concurrent GET cannot read this command's replies.
		request(SSIMessagesEnum.COMMAND, id);
	}

	/**
	 * Sendet GET oder COMMAND und dekodiert die DATA-Nachrichten bis zum END.
	 */
	private void request(SSIMessagesEnum type, Identifier id) throws SSACommException {
		int[] elements = id.getElements();
		BitArray out = new BitArray();
		// The header holds an 8-bit message type, a 16-bit connection id and a 16-bit body length
		// in bytes. The body holds an 8-bit element count and 16 bits per element, so a
		// two-element path gives a length of 1 + 2 * 2 = 5.
		out.addBitsToEnd(type.getValue(), 8);
		out.addBitsToEnd(connection.getConnectionID(), 16);
		out.addBitsToEnd(1 + 2 * elements.length, 16);
		out.addBitsToEnd(elements.length, 8);
		for(int i = 0; i < elements.length; i++)
			out.addBitsToEnd(elements[i], 16); // -1 = 0xFFFF
		// A COMMAND goes out through sendCommandData; a GET goes through sendData.
		if(type == SSIMessagesEnum.COMMAND)
			connection.sendCommandData(out);
		else
			connection.sendData(out);
		try {
			// DATA messages are decoded into sw until END arrives; other message types are
			// skipped. A non-zero byte after END becomes exception 17.
			while(true) {
				BitArray msg = receiveMessage();
				long msgType = msg.removeBitsFromStart(8);
				if(msgType == SSIMessagesEnum.END.getValue()) {
					if(msg.removeBitsFromStart(8) != 0)
						throw new SSACommException(17);
					return;
				}
				if(msgType == SSIMessagesEnum.DATA.getValue())
					decodeData(msg);
			}
		}
		catch(MessageFormatException e) {
			logger.warning(id + ": " + e.getMessage()); //$NON-NLS-1$
			throw new SSACommException(13);
		}
		catch(InterruptedException e) {
			throw new SSACommException(3);
		}
	}

	/**
	 * Wartet auf die nächste vollständige Nachricht im Eingangspuffer.
	 * @return Typ (8 Bit) und Nutzdaten der Nachricht
	 */
	private BitArray receiveMessage() throws SSACommException, MessageFormatException, InterruptedException {
		BitArray in = connection.receiveData();
		// The deadline is fixed once per message from the connection's refuse timeout.
		long timeout = System.currentTimeMillis() + connection.getRefuseTimeout();
		// First waits for the 40-bit header (8-bit type, 16-bit connection id, 16-bit length),
		// then for the payload it announces. The 16 bits from bit 24 count bytes, so a length of 5
		// needs 40 + 40 = 80 bits. Polls every 5 ms and fails with 15 if the session goes offline,
		// or with 11 after the deadline.
		while(in.length() < 40 || in.length() < 40 + 8 * in.getBits(24, 16)) {
			if(!online)
				throw new SSACommException(15);
			if(System.currentTimeMillis() > timeout)
				throw new SSACommException(11);
			Thread.sleep(5);
		}
		BitArray msg = new BitArray();
		// The returned message keeps the type byte and the payload but drops the connection id and
		// the length.
		msg.addBitsToEnd(in.removeBitsFromStart(8), 8);
		in.removeBitsFromStart(16); // connection id
		for(long length = in.removeBitsFromStart(16); length > 0; length--)
			msg.addBitsToEnd(in.removeBitsFromStart(8), 8);
		return msg;
	}

	/**
	 * DATA: Pfad zum Objekt (das letzte Element ist das Feld), dann der Wert des Feldes
	 */
	private void decodeData(BitArray msg) throws SSACommException, MessageFormatException, InterruptedException {
		DataObjectInterface obj = sw;
		// The first byte is the path length, and the walk starts at sw. Every element except the
		// last selects a referenced object via GET_REF_OBJECT, and the last names the field
		// decoded as DATA. For example, a count of 3 steps twice and then decodes one field, while
		// a count of 1 decodes directly on sw.
		for(long count = msg.removeBitsFromStart(8); count > 1; count--) {
			obj = obj.decodeFields(msg, SSIMessagesEnum.GET_REF_OBJECT, new Cardinal(msg.removeBitsFromStart(16)));
			// A path step that yields no object invalidates the whole message with exception 13.
			if(obj == null)
				throw new SSACommException(13);
		}
		obj.decodeFields(msg, SSIMessagesEnum.DATA, new Cardinal(msg.removeBitsFromStart(16)));
	}
}
