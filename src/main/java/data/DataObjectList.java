/*
 * Keeps child objects in a map keyed by field number, which here is the element index. Each
 * element is created on first use through its int constructor and is dropped when the stream marks
 * it absent.
 */
package data;

import comm.SSACommException;

import data.basictypes.Cardinal;
import data.basictypes.MessageFormatException;
import data.enums.SSIMessagesEnum;

import java.util.Collection;
import java.util.TreeMap;

/**
 * Liste von Statusobjekten; die Feldnummer ist der Index des Elements.
 */
public class DataObjectList extends DataObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Klasse der Elemente, mit Konstruktor (int index)
	 */
	private final Class elementClass;

	/**
	 * Keyed by Integer index, so values() returns the elements in ascending index order.
	 */
	private final TreeMap elements = new TreeMap(); // Integer -> DataObject

	public DataObjectList(Class elementClass) {
		this.elementClass = elementClass;
	}

	protected void clearAllFields() {
		elements.clear();
	}

	/**
	 * @return die Elemente in der Reihenfolge ihres Index
	 */
	public Collection values() {
		return elements.values();
	}

	public DataObjectInterface decodeFields(BitArray data, SSIMessagesEnum message, Cardinal field)
			throws SSACommException, InterruptedException {
		Integer index = field.getIntValue();
		DataObject element = (DataObject)elements.get(index);
		try {
			if(element == null) {
				// The element class needs a public constructor taking int. Without one, reflection
				// throws and decodeError turns that into code 2.
				element = (DataObject)elementClass.getConstructor(int.class).newInstance(index);
				element.setParent(this);
				elements.put(index, element);
			}
			// Returns the element without reading any data. An element created just above for this
			// lookup stays in the map.
			if(message.isGetRefObject())
				return element;
			// element is never null here, so the null class name is never used. A presence byte of
			// zero makes this return null, and the entry is removed.
			if(decodeEmbeddedObjectField(data, message, element, null) == null)
				elements.remove(index);
			return null;
		}
		catch(MessageFormatException | CreateObjectException | ReflectiveOperationException e) {
			throw decodeError(field, e);
		}
	}
}
