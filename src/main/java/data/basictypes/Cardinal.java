/*
 * Holds an unsigned 32-bit value in a long. getIntValue narrows it, so 4294967295 becomes -1.
 */
package data.basictypes;

import java.io.Serializable;

/**
 * Vorzeichenloser 32-Bit-Wert
 */
public class Cardinal implements Serializable {

	private static final long serialVersionUID = 1L;

	private final long value;

	public Cardinal(long value) {
		this.value = value;
	}

	public int getIntValue() {
		return (int)value;
	}

	public String toString() {
		return Long.toString(value);
	}
}
