package data;

import comm.SSACommException;

import data.basictypes.Cardinal;
import data.enums.SSIMessagesEnum;

/**
 * Schnittstelle aller Statusobjekte der Anlage
 */
public interface DataObjectInterface {

	/**
	 * Dekodiert ein Feld des Objekts.
	 * @return bei GET_REF_OBJECT das referenzierte Objekt, sonst null
	 */
	DataObjectInterface decodeFields(BitArray data, SSIMessagesEnum message, Cardinal field)
			throws SSACommException, InterruptedException;

	DataObjectInterface getParent();

	void setParent(DataObjectInterface parent);

	int getIndex();

	String toString();
}
