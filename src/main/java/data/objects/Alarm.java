/*
 * Decodes the single alarm field, number 0, into an embedded GenericAlarmInfo. Subclasses must
 * supply clearAllFields.
 */
package data.objects;

import comm.SSACommException;

import data.BitArray;
import data.CreateObjectException;
import data.DataObject;
import data.DataObjectInterface;
import data.basictypes.Cardinal;
import data.basictypes.MessageFormatException;
import data.enums.SSIMessagesEnum;

/**
 * Basisklasse der Alarme ({@link UpdownHistory} und ihr DownAlarm)
 */
public abstract class Alarm extends DataObject {

    private static final long serialVersionUID = 1;

    public static final int ID_GENERIC_INFO = 0;

    /**
     * Allgemeine Angaben zum Alarm
     */
    protected GenericAlarmInfo genericInfo;

    public Alarm() {
        super();
    }

    public Alarm(int index) {
        super(index);
    }

    public GenericAlarmInfo getGenericInfo() {
        return genericInfo;
    }

    public DataObjectInterface decodeFields(BitArray data, SSIMessagesEnum message, Cardinal field)
    throws SSACommException, InterruptedException {
        try {
            // Any other field number fails here, and decodeError reports it as code 13.
            if (field.getIntValue() != ID_GENERIC_INFO) {
                throw new MessageFormatException("Unknown field");
            }
            if (message.isGetRefObject()) {
                // Returns the current info without reading data. A null info makes this throw,
                // which is reported as code 13.
                return decodeGetRefObjectMessage(data, genericInfo);
            }
            // The presence byte decides the result. Zero sets genericInfo to null. Otherwise the
            // current object is cleared and refilled, or a new one is created from the class name
            // when none is set.
            genericInfo = (GenericAlarmInfo) decodeEmbeddedObjectField(data, message,
                    genericInfo, GenericAlarmInfo.class.getName());
            return null;
        } catch (MessageFormatException | CreateObjectException e) {
            throw decodeError(field, e);
        }
    }
}
