package comm;

/**
 * Empfänger der Ereignisse einer {@link Connection}
 */
public interface ConnectionListener {

	/**
	 * @param type Ereignistyp (siehe {@link Connection#fireConnectionEvent(int, SSACommException)})
	 * @param error Fehler oder null
	 */
	void connectionEvent(int type, SSACommException error);
}
