package data;

/**
 * Ein Objekt konnte nicht aus seinem Klassennamen erzeugt werden.
 */
public class CreateObjectException extends Exception {

	private static final long serialVersionUID = 1L;

	public CreateObjectException(String message) {
		super(message);
	}
}
