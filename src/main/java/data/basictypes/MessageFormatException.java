package data.basictypes;

/**
 * Die Daten einer Nachricht passen nicht zu ihrem Format.
 */
public class MessageFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	public MessageFormatException(String message) {
		super(message);
	}
}
