/*
 * Decodes a port group whose index is its group number. Its fields are a type code, an embedded
 * module, a module name string, an embedded up/down history and an embedded extension group. Field
 * numbers 4 to 7 are rejected. GET_REF_OBJECT returns an embedded child without reading data.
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
import data.enums.IpGroupTypeEnum;

/**
 * Portgruppe (Index = Portgruppennummer)
 */
public class PortGroup extends DataObject {

    private static final long serialVersionUID = 1;

    public static final int ID_IP_GROUP_TYPE = 0;
    public static final int ID_MODULE = 1;
    public static final int ID_MODULE_NAME = 2;
    public static final int ID_LINK_INFO = 3;
    public static final int ID_EXTENSIONS_GROUP = 8;

    /**
     * PortGroups reads this directly when filtering by type. It stays null until field 0 arrives,
     * so such a group never matches.
     */
    protected IpGroupTypeEnum ipGroupType;
    protected Module module;
    protected String moduleName;
    protected UpdownHistory linkInfo;
    protected ExtensionGroup extensionsGroup;

    /**
     * DataObjectList calls this constructor by reflection when it creates a group.
     */
    public PortGroup(int index) {
        super(index);
    }

    public ExtensionGroup getExtensionsGroup() {
        return extensionsGroup;
    }

    public Module getModule() {
        return module;
    }

    public String getModuleName() {
        return moduleName;
    }

    /**
     * Runs when the list refills this group, so each child is then rebuilt from its class name
     * instead of refilled. Fields absent from the new data stay null.
     */
    protected void clearAllFields() {
        ipGroupType = null;
        module = null;
        moduleName = null;
        linkInfo = null;
        extensionsGroup = null;
    }

    public DataObjectInterface decodeFields(BitArray data, SSIMessagesEnum message, Cardinal field)
    throws SSACommException, InterruptedException {
        try {
            switch (field.getIntValue()) {
            case ID_IP_GROUP_TYPE:
                // For example, a raw 7 gives a type that equals any other type built from 7.
                ipGroupType = new IpGroupTypeEnum(decodeCardinalField(data, message));
                break;
            case ID_MODULE:
                if (message.isGetRefObject()) {
                    return decodeGetRefObjectMessage(data, module);
                }
                module = (Module) decodeEmbeddedObjectField(data, message,
                        module, Module.class.getName());
                break;
            case ID_MODULE_NAME:
                moduleName = decodeStringField(data, message);
                break;
            case ID_LINK_INFO:
                if (message.isGetRefObject()) {
                    return decodeGetRefObjectMessage(data, linkInfo);
                }
                linkInfo = (UpdownHistory) decodeEmbeddedObjectField(data, message,
                        linkInfo, UpdownHistory.class.getName());
                break;
            case ID_EXTENSIONS_GROUP:
                if (message.isGetRefObject()) {
                    return decodeGetRefObjectMessage(data, extensionsGroup);
                }
                // A presence byte of zero leaves extensionsGroup null, which callers of
                // getExtensionsGroup must handle.
                extensionsGroup = (ExtensionGroup) decodeEmbeddedObjectField(data, message,
                        extensionsGroup, ExtensionGroup.class.getName());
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
