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
 * Voice-Mail-Informationen mit dem Up/Down-Zustand der SMTP-Verbindung
 */
public class VoiceMailInfo extends DataObject {

    private static final long serialVersionUID = 1;

    public static final int ID_SMTP_LINK_INFO = 0;

    protected UpdownHistory SMTPLinkInfo;

    public UpdownHistory getSMTPLinkInfo() {
        return SMTPLinkInfo;
    }

    protected void clearAllFields() {
        SMTPLinkInfo = null;
    }

    public DataObjectInterface decodeFields(BitArray data, SSIMessagesEnum message, Cardinal field)
    throws SSACommException, InterruptedException {
        try {
            if (field.getIntValue() != ID_SMTP_LINK_INFO) {
                throw new MessageFormatException("Unknown field");
            }
            if (message.isGetRefObject()) {
                return decodeGetRefObjectMessage(data, SMTPLinkInfo);
            }
            SMTPLinkInfo = (UpdownHistory) decodeEmbeddedObjectField(data, message,
                    SMTPLinkInfo, UpdownHistory.class.getName());
            return null;
        } catch (MessageFormatException | CreateObjectException e) {
            throw decodeError(field, e);
        }
    }
}
