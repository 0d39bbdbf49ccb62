/*
 * Shared decoder for objects whose only field, number 0, is an embedded UpdownHistory. Subclasses
 * add only accessors. The history is refilled in place when still set and otherwise created from
 * its class name.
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
 * Statusobjekt, dessen einziges Feld (0) der Up/Down-Zustand einer Verbindung ist
 * ({@link SystemInfo}, {@link VoiceMailInfo}, {@link OutdialerInfo})
 */
abstract class LinkInfoHolder extends DataObject {

    private static final long serialVersionUID = 1;

    public static final int ID_LINK_INFO = 0;

    protected UpdownHistory linkInfo;

    protected void clearAllFields() {
        linkInfo = null;
    }

    public DataObjectInterface decodeFields(BitArray data, SSIMessagesEnum message, Cardinal field)
    throws SSACommException, InterruptedException {
        try {
            // Any other field number fails here, and decodeError turns it into code 13.
            if (field.getIntValue() != ID_LINK_INFO) {
                throw new MessageFormatException("Unknown field");
            }
            if (message.isGetRefObject()) {
                // Lets a path walk step into the history without reading data. A null history
                // fails with code 13.
                return decodeGetRefObjectMessage(data, linkInfo);
            }
            linkInfo = (UpdownHistory) decodeEmbeddedObjectField(data, message,
                    linkInfo, UpdownHistory.class.getName());
            return null;
        } catch (MessageFormatException | CreateObjectException e) {
            throw decodeError(field, e);
        }
    }
}
