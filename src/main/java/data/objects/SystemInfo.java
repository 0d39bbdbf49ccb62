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
 * Systeminformationen mit dem Up/Down-Zustand der SBCC-Verbindung
 */
public class SystemInfo extends DataObject {

    private static final long serialVersionUID = 1;

    public static final int ID_SBCC_LINK_INFO = 0;

    protected UpdownHistory SBCCLinkInfo;

    public UpdownHistory getSBCCLinkInfo() {
        return SBCCLinkInfo;
    }

    protected void clearAllFields() {
        SBCCLinkInfo = null;
    }

    public DataObjectInterface decodeFields(BitArray data, SSIMessagesEnum message, Cardinal field)
    throws SSACommException, InterruptedException {
        try {
            if (field.getIntValue() != ID_SBCC_LINK_INFO) {
                throw new MessageFormatException("Unknown field");
            }
            if (message.isGetRefObject()) {
                return decodeGetRefObjectMessage(data, SBCCLinkInfo);
            }
            SBCCLinkInfo = (UpdownHistory) decodeEmbeddedObjectField(data, message,
                    SBCCLinkInfo, UpdownHistory.class.getName());
            return null;
        } catch (MessageFormatException | CreateObjectException e) {
            throw decodeError(field, e);
        }
    }
}
