package comm;

/**
 * Konstanten des Service Access Protocol
 */
public final class SAP {

	/**
	 * Zeichenkodierung der Texte
	 */
	public static final String CHAR_ENCODING = "UTF-8"; //$NON-NLS-1$

	private SAP() {
	}
}
