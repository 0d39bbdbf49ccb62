/*
 * Decodes an extension group whose only field, 1, is a list of extension entries. Each entry holds
 * one embedded attributes object made of strings and a reset flag. Decoding walks downward: the
 * group fills a DataObjectList of ExtensionEntry, the list creates entries by index, and each
 * entry fills its ExtensionAttributes from numbered fields. A GET_REF_OBJECT message at group or
 * entry level returns the child without reading data.
 */
package data.objects;

import comm.SSACommException;

import data.BitArray;
import data.CreateObjectException;
import data.DataObject;
import data.DataObjectInterface;
import data.DataObjectList;
import data.basictypes.Cardinal;
import data.basictypes.MessageFormatException;
import data.enums.SSIMessagesEnum;

import java.util.TreeMap;

/**
 * Nebenstellengruppe einer Portgruppe (eingebettet, daher Index -1)
 */
public class ExtensionGroup extends DataObject {

    private static final long serialVersionUID = 1;

    /**
     * Field 1 is the only number accepted. Field 0 and every other value are rejected with code
     * 13.
     */
    public static final int ID_EXTENSIONS = 1;

    /**
     * Liste der {@link ExtensionEntry}
     */
    protected DataObjectList extensions;

    public DataObjectList getExtensions() {
        return extensions;
    }

    protected void clearAllFields() {
        extensions = null;
    }

    public DataObjectInterface decodeFields(BitArray data, SSIMessagesEnum message, Cardinal field)
    throws SSACommException, InterruptedException {
        try {
            if (field.getIntValue() != ID_EXTENSIONS) {
                throw new MessageFormatException("Unknown field");
            }
            if (message.isGetRefObject()) {
                return decodeGetRefObjectMessage(data, extensions);
            }
            // When extensions is null, a new ExtensionEntry list is passed as the old object, so
            // the class name argument stays unused. A presence byte of zero still sets extensions
            // to null. Reusing an existing list clears all its entries before the count loop reads
            // them again.
            extensions = (DataObjectList) decodeEmbeddedObjectField(data, message,
                    extensions != null ? extensions : new DataObjectList(ExtensionEntry.class), null);
            return null;
        } catch (MessageFormatException | CreateObjectException e) {
            throw decodeError(field, e);
        }
    }

    /**
     * Nebenstellen nach Rufnummer sortiert (Rufnummer -> {@link ExtensionEntry})
     */
    public static class ExtensionList extends TreeMap {

        private static final long serialVersionUID = 1;
    }

    /**
     * Eine Nebenstelle (Index = Position in der Gruppe)
     */
    public static class ExtensionEntry extends DataObject {

        private static final long serialVersionUID = 1;

        /**
         * Field 0 of an entry is its attributes object. Other numbers are rejected with code 13.
         */
        public static final int ID_ATTRIBUTES = 0;

        protected ExtensionAttributes attributes;

        /**
         * DataObjectList calls this index constructor by reflection. Removing it makes element
         * creation fail with code 2.
         */
        public ExtensionEntry(int index) {
            super(index);
        }

        public ExtensionAttributes getAttributes() {
            return attributes;
        }

        /**
         * Returns null both when no attributes were decoded and when field 0 was not sent.
         */
        public String getDefaultNumber() {
            return attributes == null ? null : attributes.defaultNumber;
        }

        /**
         * Stays false until attributes arrive with field 6 holding a nonzero byte.
         */
        public boolean supportsReset() {
            return attributes != null && attributes.resetSupported;
        }

        protected void clearAllFields() {
            attributes = null;
        }

        public DataObjectInterface decodeFields(BitArray data, SSIMessagesEnum message, Cardinal field)
        throws SSACommException, InterruptedException {
            try {
                if (field.getIntValue() != ID_ATTRIBUTES) {
                    throw new MessageFormatException("Unknown field");
                }
                if (message.isGetRefObject()) {
                    // Returns the attributes without reading data. Fails with code 13 when none
                    // have been decoded yet.
                    return decodeGetRefObjectMessage(data, attributes);
                }
                attributes = (ExtensionAttributes) decodeEmbeddedObjectField(data, message,
                        attributes, ExtensionAttributes.class.getName());
                return null;
            } catch (MessageFormatException | CreateObjectException e) {
                throw decodeError(field, e);
            }
        }
    }

    /**
     * Attribute einer Nebenstelle
     */
    public static class ExtensionAttributes extends DataObject {

        private static final long serialVersionUID = 1;

        /**
         * Field numbers 0 to 5 fill these strings in declaration order. Each is read as a one-byte
         * length followed by that many UTF-8 bytes, so each is at most 255 bytes.
         */
        protected String defaultNumber;
        protected String ipAddress;
        protected String phoneType;
        protected String userAgent;
        protected String hwRelease;
        protected String transportProtocol;
        protected boolean resetSupported;

        public String getDefaultNumber() {
            return defaultNumber;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public String getPhoneType() {
            return phoneType;
        }

        public String getUserAgent() {
            return userAgent;
        }

        public String getHwRelease() {
            return hwRelease;
        }

        public String getTransportProtocol() {
            return transportProtocol;
        }

        protected void clearAllFields() {
            // Runs before a re-decode, so any field missing from the new data reads as null or
            // false afterwards.
            defaultNumber = ipAddress = phoneType = userAgent = hwRelease = transportProtocol = null;
            resetSupported = false;
        }

        public DataObjectInterface decodeFields(BitArray data, SSIMessagesEnum message, Cardinal field)
        throws SSACommException {
            try {
                switch (field.getIntValue()) {
                case 0:
                    defaultNumber = decodeStringField(data, message);
                    break;
                case 1:
                    ipAddress = decodeStringField(data, message);
                    break;
                case 2:
                    phoneType = decodeStringField(data, message);
                    break;
                case 3:
                    userAgent = decodeStringField(data, message);
                    break;
                case 4:
                    hwRelease = decodeStringField(data, message);
                    break;
                case 5:
                    transportProtocol = decodeStringField(data, message);
                    break;
                case 6:
                    // Any nonzero byte reads as true, for example 0x02.
                    resetSupported = decodeBooleanField(data, message);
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
}
