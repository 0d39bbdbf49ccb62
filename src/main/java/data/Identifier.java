package data;

import java.io.Serializable;

/**
 * Pfad eines Objekts oder Feldes der Anlage; das Element -1 steht für alle Elemente einer Liste.
 */
public class Identifier implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int[] elements;

	public Identifier(int[] elements) {
		this.elements = elements;
	}

	public int[] getElements() {
		return elements;
	}

	public String toString() {
		StringBuffer text = new StringBuffer();
		for(int i = 0; i < elements.length; i++) {
			if(i > 0)
				text.append('.');
			text.append(elements[i]);
		}
		return text.toString();
	}
}
