/*
 * Decodes the root status object. Each of its five fields, numbered 0 to 4, is an embedded child:
 * the port group list, system info, licence info, voice mail info and outdialer info. For
 * GET_REF_OBJECT the named child is returned without reading data, so a caller can step from the
 * root to a deeper object. Otherwise the presence byte either sets the field to null or refills
 * the current child, creating it from its class name when none is set.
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
 * Wurzel der Statusobjekte einer Telefonanlage
 */
public class Switch extends DataObject {

    private static final long serialVersionUID = 1;

    public static final int ID_PORT_GROUPS = 0;
    public static final int ID_SYSTEM_INFO = 1;
    public static final int ID_LICENCE_INFO = 2;
    public static final int ID_VOICE_MAIL_INFO = 3;
    public static final int ID_OUTDIALER_INFO = 4;

    /**
     * Only the port group list has a getter in this class.
     */
    protected PortGroups portGroups;
    protected SystemInfo systemInfo;
    protected LicenceInfo licenceInfo;
    protected VoiceMailInfo voiceMailInfo;
    protected OutdialerInfo outdialerInfo;

    public PortGroups getPortGroups() {
        return portGroups;
    }

    /**
     * After this, a GET_REF_OBJECT on any field fails with code 13 until that child is decoded
     * again.
     */
    protected void clearAllFields() {
        portGroups = null;
        systemInfo = null;
        licenceInfo = null;
        voiceMailInfo = null;
        outdialerInfo = null;
    }

    public DataObjectInterface decodeFields(BitArray data, SSIMessagesEnum message, Cardinal field)
    throws SSACommException, InterruptedException {
        try {
            switch (field.getIntValue()) {
            case ID_PORT_GROUPS:
                if (message.isGetRefObject()) {
                    return decodeGetRefObjectMessage(data, portGroups);
                }
                // The created class needs a public no-argument constructor. PortGroups has one
                // that fixes its element class to PortGroup. A failure to create the object
                // becomes code 2.
                portGroups = (PortGroups) decodeEmbeddedObjectField(data, message,
                        portGroups, PortGroups.class.getName());
                break;
            case ID_SYSTEM_INFO:
                if (message.isGetRefObject()) {
                    return decodeGetRefObjectMessage(data, systemInfo);
                }
                systemInfo = (SystemInfo) decodeEmbeddedObjectField(data, message,
                        systemInfo, SystemInfo.class.getName());
                break;
            case ID_LICENCE_INFO:
                if (message.isGetRefObject()) {
                    return decodeGetRefObjectMessage(data, licenceInfo);
                }
                licenceInfo = (LicenceInfo) decodeEmbeddedObjectField(data, message,
                        licenceInfo, LicenceInfo.class.getName());
                break;
            case ID_VOICE_MAIL_INFO:
                if (message.isGetRefObject()) {
                    return decodeGetRefObjectMessage(data, voiceMailInfo);
                }
                voiceMailInfo = (VoiceMailInfo) decodeEmbeddedObjectField(data, message,
                        voiceMailInfo, VoiceMailInfo.class.getName());
                break;
            case ID_OUTDIALER_INFO:
                if (message.isGetRefObject()) {
                    return decodeGetRefObjectMessage(data, outdialerInfo);
                }
                outdialerInfo = (OutdialerInfo) decodeEmbeddedObjectField(data, message,
                        outdialerInfo, OutdialerInfo.class.getName());
                break;
            default:
                // Field numbers above 4 or below 0 fail with code 13.
                throw new MessageFormatException("Unknown field");
            }
            return null;
        } catch (MessageFormatException | CreateObjectException e) {
            throw decodeError(field, e);
        }
    }
}
