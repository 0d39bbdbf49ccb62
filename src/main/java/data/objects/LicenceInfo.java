/*
 * Decodes licence data. Field 0 is a string read as a length byte plus UTF-8 bytes. Field 1 is an
 * embedded UpdownHistory, which is refilled in place when still set and otherwise created anew.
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
 * Lizenzinformationen: Adresse des Feature-Key-Servers und Up/Down-Zustand der Verbindung zu ihm
 */
public class LicenceInfo extends DataObject {

    private static final long serialVersionUID = 1;

    public static final int ID_FEATURE_KEY_SERVER_ADDRESS = 0;
    public static final int ID_LINK_INFO = 1;

    protected String featureKeyServerAddress;
    protected UpdownHistory linkInfo;

    public String getFeatureKeyServerAddress() {
        return featureKeyServerAddress;
    }

    protected void clearAllFields() {
        featureKeyServerAddress = null;
        linkInfo = null;
    }

    public DataObjectInterface decodeFields(BitArray data, SSIMessagesEnum message, Cardinal field)
    throws SSACommException, InterruptedException {
        try {
            switch (field.getIntValue()) {
            case ID_FEATURE_KEY_SERVER_ADDRESS:
                featureKeyServerAddress = decodeStringField(data, message);
                break;
            case ID_LINK_INFO:
                if (message.isGetRefObject()) {
                    // Returns the current history without reading data. Fails with code 13 if none
                    // has been decoded.
                    return decodeGetRefObjectMessage(data, linkInfo);
                }
                // A presence byte of zero sets linkInfo to null. Otherwise the current history is
                // cleared and refilled, or it is created from the class name, which needs a public
                // no-argument constructor.
                linkInfo = (UpdownHistory) decodeEmbeddedObjectField(data, message,
                        linkInfo, UpdownHistory.class.getName());
                break;
            default:
                throw new MessageFormatException("Unknown field");
            }
            return null;
        } catch (MessageFormatException | CreateObjectException e) {
            throw decodeError(field, e);
        }
    }
}
