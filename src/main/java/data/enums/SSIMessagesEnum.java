package data.enums;

/**
 * Nachrichtentypen der Serviceschnittstelle nach der Anmeldung
 */
public enum SSIMessagesEnum {
	GET(16),
	COMMAND(17),
	DATA(18),
	END(19),
	HEARTBEAT(20),
	/**
	 * wird nie gesendet: Dekodieren eines Pfadelements vor dem letzten
	 */
	GET_REF_OBJECT(21);

	private final int value;

	SSIMessagesEnum(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public boolean isGetRefObject() {
		return this == GET_REF_OBJECT;
	}
}
