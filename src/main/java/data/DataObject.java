package data;

import comm.SAP;
import comm.SSACommException;

import data.basictypes.Cardinal;
import data.basictypes.MessageFormatException;
import data.enums.SSIMessagesEnum;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.logging.Logger;

/**
 * Basisklasse aller Statusobjekte mit den Hilfsmethoden zum Dekodieren ihrer Felder
 */
public abstract class DataObject implements DataObjectInterface, Serializable {

	private static final long serialVersionUID = 1L;

	static Logger logger = Logger.getLogger(DataObject.class.getName());

	/**
	 * Index in der Liste, -1 für eingebettete Objekte
	 */
	private final int index;

	private DataObjectInterface parent = null;

	public DataObject() {
		this(-1);
	}

	public DataObject(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public DataObjectInterface getParent() {
		return parent;
	}

	public void setParent(DataObjectInterface parent) {
		this.parent = parent;
	}

	/**
	 * Setzt alle Felder zurück, bevor das Objekt neu dekodiert wird.
	 */
	protected abstract void clearAllFields();

	protected boolean decodeBooleanField(BitArray data, SSIMessagesEnum message) throws MessageFormatException {
		return data.removeBitsFromStart(8) != 0;
	}

	protected Cardinal decodeCardinalField(BitArray data, SSIMessagesEnum message) throws MessageFormatException {
		return new Cardinal(data.removeBitsFromStart(32));
	}

	protected String decodeStringField(BitArray data, SSIMessagesEnum message) throws MessageFormatException {
		byte[] bytes = new byte[(int)data.removeBitsFromStart(8)];
		for(int i = 0; i < bytes.length; i++)
			bytes[i] = (byte)data.removeBitsFromStart(8);
		try {
			return new String(bytes, SAP.CHAR_ENCODING);
		}
		catch(UnsupportedEncodingException e) {
			throw new MessageFormatException(e.toString());
		}
	}

	/**
	 * Dekodiert ein eingebettetes Objekt: Präsenz, Anzahl der Felder, je Feld Nummer und Wert.
	 * @param old das bisherige Objekt (wird geleert) oder null (wird aus className erzeugt)
	 * @return das Objekt, oder null wenn es nicht vorhanden ist
	 */
	protected DataObjectInterface decodeEmbeddedObjectField(BitArray data, SSIMessagesEnum message,
			DataObjectInterface old, String className)
			throws MessageFormatException, CreateObjectException, SSACommException, InterruptedException {
		if(data.removeBitsFromStart(8) == 0)
			return null;
		DataObject obj = (DataObject)old;
		if(obj == null) {
			try {
				obj = (DataObject)Class.forName(className).getConstructor().newInstance();
			}
			catch(Exception e) {
				throw new CreateObjectException(className + ": " + e); //$NON-NLS-1$
			}
		}
		else
			obj.clearAllFields();
		obj.setParent(this);
		for(long count = data.removeBitsFromStart(8); count > 0; count--)
			obj.decodeFields(data, message, new Cardinal(data.removeBitsFromStart(16)));
		return obj;
	}

	/**
	 * @return das referenzierte Objekt
	 * @throws MessageFormatException wenn es nicht vorhanden ist
	 */
	protected DataObjectInterface decodeGetRefObjectMessage(BitArray data, DataObjectInterface obj)
			throws MessageFormatException {
		if(obj == null)
			throw new MessageFormatException("Referenced object missing in " + getClass().getName()); //$NON-NLS-1$
		return obj;
	}

	/**
	 * Protokolliert einen Fehler beim Dekodieren eines Feldes.
	 * @return SSACommException 13 bei fehlerhaften Daten, 2 wenn ein Objekt nicht erzeugt werden konnte
	 */
	protected SSACommException decodeError(Cardinal field, Exception e) {
		logger.warning(getClass().getName() + " field " + field + ": " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		return new SSACommException(e instanceof MessageFormatException ? 13 : 2);
	}
}
