package data;

import java.util.BitSet;

import data.basictypes.MessageFormatException;

/**
 * Bit-Warteschlange (threadsicher): der Lese-Thread hängt Bits an,
 * die Session entnimmt sie am Anfang.
 */
public class BitArray {

	private BitSet bits = new BitSet();

	/**
	 * Position des ersten und hinter dem letzten Bit in {@link #bits}
	 */
	private int start = 0;
	private int end = 0;

	public synchronized int length() {
		return end - start;
	}

	/**
	 * Hängt die ersten bitCount Bits der Bytes an (höchstwertiges Bit zuerst).
	 */
	public synchronized void addBytesToEnd(byte[] bytes, int bitCount) {
		for(int i = 0; i < bitCount; i++)
			bits.set(end++, (bytes[i / 8] & (0x80 >> (i % 8))) != 0);
	}

	/**
	 * Hängt die unteren bitCount Bits des Wertes an (höchstwertiges Bit zuerst).
	 */
	public synchronized void addBitsToEnd(long value, int bitCount) {
		for(int i = bitCount - 1; i >= 0; i--)
			bits.set(end++, ((value >> i) & 1) != 0);
	}

	/**
	 * Liest bitCount Bits ab offset, ohne sie zu entfernen.
	 */
	public synchronized long getBits(int offset, int bitCount) throws MessageFormatException {
		if(offset + bitCount > length())
			throw new MessageFormatException("Only " + length() + " bits, " + (offset + bitCount) + " needed"); //$NON-NLS-1$ //$NON-NLS-2$
		long value = 0;
		for(int i = start + offset; i < start + offset + bitCount; i++)
			value = (value << 1) | (bits.get(i) ? 1 : 0);
		return value;
	}

	/**
	 * Entfernt bitCount Bits am Anfang.
	 * @return die entfernten Bits als Wert
	 */
	public synchronized long removeBitsFromStart(int bitCount) throws MessageFormatException {
		long value = getBits(0, bitCount);
		start += bitCount;
		if(start >= 8192 && start >= end - start) {
			bits = bits.get(start, end);
			end -= start;
			start = 0;
		}
		return value;
	}

	/**
	 * @return alle Bits, das letzte Byte mit Nullen aufgefüllt
	 */
	public synchronized byte[] toByteArray() {
		byte[] bytes = new byte[(length() + 7) / 8];
		for(int i = 0; i < length(); i++)
			if(bits.get(start + i))
				bytes[i / 8] |= 0x80 >> (i % 8);
		return bytes;
	}
}
