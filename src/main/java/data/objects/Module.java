/*
 * Decodes a module from two numbered fields, each an unsigned 32-bit value taken from the bit
 * stream. Field 0 is wrapped as a module type code, and field 1 is kept as the module number.
 */
package data.objects;

import comm.SSACommException;

import data.BitArray;
import data.DataObject;
import data.DataObjectInterface;
import data.basictypes.Cardinal;
import data.basictypes.MessageFormatException;
import data.enums.SSIMessagesEnum;
import data.enums.VirtualModuleTypeEnum;

/**
 * Modul einer Portgruppe
 */
public class Module extends DataObject {

    private static final long serialVersionUID = 1;

    public static final int ID_VIRTUAL_MODULE_TYPE = 0;
    public static final int ID_MODULE_NUMBER = 1;

    protected VirtualModuleTypeEnum virtualModuleType;
    protected Cardinal moduleNumber;

    public VirtualModuleTypeEnum getVirtualModuleType() {
        return virtualModuleType;
    }

    public Cardinal getModuleNumber() {
        return moduleNumber;
    }

    /**
     * Runs before a re-decode, so a field missing from the new data reads as null.
     */
    protected void clearAllFields() {
        virtualModuleType = null;
        moduleNumber = null;
    }

    /**
     * Each accepted field reads exactly 32 bits. A stream that is too short raises
     * MessageFormatException, which becomes code 13.
     */
    public DataObjectInterface decodeFields(BitArray data, SSIMessagesEnum message, Cardinal field)
    throws SSACommException {
        try {
            switch (field.getIntValue()) {
            case ID_VIRTUAL_MODULE_TYPE:
                // The wrapper narrows the value to int and later resolves display text from it.
                virtualModuleType = new VirtualModuleTypeEnum(decodeCardinalField(data, message));
                break;
            case ID_MODULE_NUMBER:
                moduleNumber = decodeCardinalField(data, message);
                break;
            default:
                throw new MessageFormatException("Unknown field");
            }
            return null;
        } catch (MessageFormatException e) {
            throw decodeError(field, e);
        }
    }
}
