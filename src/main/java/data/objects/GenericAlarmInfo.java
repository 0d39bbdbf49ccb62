/*
 * Accepts no field: every decodeFields call throws code 13. An alarm whose info arrives with a
 * nonzero field count therefore fails, while one with a count of zero decodes as an empty object.
 */
package data.objects;

import comm.SSACommException;

import data.BitArray;
import data.DataObject;
import data.DataObjectInterface;
import data.basictypes.Cardinal;
import data.enums.SSIMessagesEnum;

/**
 * Allgemeine Angaben eines Alarms; dieser Teil liest keines seiner Felder.
 */
public class GenericAlarmInfo extends DataObject {

    private static final long serialVersionUID = 1;

    protected void clearAllFields() {
    }

    public DataObjectInterface decodeFields(BitArray data, SSIMessagesEnum message, Cardinal field)
    throws SSACommException {
        throw new SSACommException(13);
    }
}
