package data.objects;

import comm.SSACommException;

import data.BitArray;
import data.CreateObjectException;
import data.DataObjectInterface;
import data.basictypes.Cardinal;
import data.basictypes.MessageFormatException;
import data.enums.SSIMessagesEnum;
import data.enums.VirtualModuleTypeEnum;

import java.util.logging.Logger;

import prop.ViewsProp;

/**
 * Up-down history objects: These objects describe the up / down state
 * of modules and links within the system
 * (e.g. {@link LicenceInfo}, {@link VoiceMailInfo}, {@link PortGroup},
 * {@link SystemInfo} and {@link OutdialerInfo}).
 */

public class UpdownHistory extends Alarm {

    /**
     * Extra serial Version UID for this class
     */
    private static final long serialVersionUID = 1;

    /**
     * The class specific logger
     */
    public transient static Logger logger =
            Logger.getLogger(UpdownHistory.class.getName());

    /**
     * Field identifiers matched against the field number in decodeFields.
     */
    public static final int ID_INITIALISING = 0;
    public static final int ID_DOWN_ALARM = 1;

    /**
     * Class for down alarm : That object holds all the relevant data
     */
    public static class DownAlarm extends Alarm {

        /**
         * Extra serial Version UID for this class
         */
        private static final long serialVersionUID = 1;

        /**
         * Default constructor
         */
        public DownAlarm() {
            super();
        }
        /**
         * Default constructor for fixed index objects
         */
        public DownAlarm(int index) {
            super(index);
        }

        /**
         * Clear all fields
         */
        protected void clearAllFields() {
        }

        /**
         * Get the description text of the down alarm
         * by querying the {@link #getParent parent} object and
         * constructing the text dependant on the type of the parent object.
         * In MOST cases the device name is NOT added.
         *
         * @return The description text on the alarm
         */
        public String getDescriptionText() {

            String sDescription = "";

            // Cast assumes the parent is an UpdownHistory or null; any other parent type throws
            // ClassCastException.
            UpdownHistory udh = (UpdownHistory) this.getParent();

            // With no parent or grandparent, or a grandparent of an unlisted type, the description
            // stays empty.
            if (udh != null && udh.getParent() != null) {
                if (udh.getParent() instanceof LicenceInfo) {
                    // Up-down alarms in the license info
                    sDescription = ViewsProp.getString("InfoAlarmService.73");
                    LicenceInfo li = (LicenceInfo)udh.getParent();

                    // The key server line is appended only when an address is present.
                    if (li.getFeatureKeyServerAddress() != null) {
                        sDescription += "\n" + ViewsProp.getString("InfoAlarmService.75")
                        + " " + li.getFeatureKeyServerAddress().toString();
                    }
                } else if (udh.getParent() instanceof VoiceMailInfo) {
                    // Up-down alarms in the voice mail info
                    sDescription = ViewsProp.getString("InfoLinkAlarms.2");
                    VoiceMailInfo vmi = (VoiceMailInfo)udh.getParent();
                    // Identity comparison, not equals: only the history object that is the voice
                    // mail's SMTP link history gets the SMTP text, and every other history under
                    // the same parent keeps the generic text.
                    if (udh == vmi.getSMTPLinkInfo()) {
                        // Smtp link up-down alarms
                        sDescription = ViewsProp.getString("InfoLinkAlarms.13");
                    }
                } else if (udh.getParent() instanceof PortGroup) {
                    // Up-down alarms in the port groups
                    sDescription = ViewsProp.getString("InfoLinkAlarms.3");
                    PortGroup pg = (PortGroup)udh.getParent();

                    // Assumes the port group has a module with a non-null virtual module type;
                    // otherwise this throws NullPointerException.
                    VirtualModuleTypeEnum vmt = pg.getModule().getVirtualModuleType();
                    sDescription += "\n" + pg.getModule().getVirtualModuleType().toLocalizedString();
                    // Type 0 appends the module number and type 2 appends the port group's module
                    // name. Any other type shows only the localized type string.
                    switch (vmt.getVirtualModuleType()) {
                    case 0:
                        sDescription += " " + pg.getModule().getModuleNumber().toString();
                        break;
                    case 2:
                        sDescription += " " + pg.getModuleName();
                        break;
                    default:
                        break;
                    }
                } else if (udh.getParent() instanceof SystemInfo) {
                    sDescription = ViewsProp.getString("InfoLinkAlarms.7");
                    SystemInfo si = (SystemInfo)udh.getParent();
                    // Same identity check: only the SBCC link history object replaces the generic
                    // system text.
                    if (udh == si.getSBCCLinkInfo()) {
                        sDescription = ViewsProp.getString("InfoLinkAlarms.8");
                    }
                } else if (udh.getParent() instanceof OutdialerInfo) {
                    // Up-down alarms in the outdialer info
                    sDescription = ViewsProp.getString("InfoLinkAlarms.24");
                    OutdialerInfo oi = (OutdialerInfo)udh.getParent();
                    // Same identity check: only the outdialer's own link history gets the
                    // link-specific text.
                    if (udh == oi.getLinkInfo()) {
                        // Outdialer link up-down alarms
                        sDescription = ViewsProp.getString("InfoLinkAlarms.25");
                    }
                }
            }
            return sDescription;
        }

    }

    /**
     * protected flag: set if this alarms is reported during initialisation
     * phase of the module
     */
    protected boolean initialising;

    /**
     * protected {@link DownAlarm}: holds the data of the down alarm
     */
    protected DownAlarm downAlarm;

    /**
     * Default constructor
     */
    public UpdownHistory() {
        super();
        // Starts with no down alarm and the initialising flag false, so the getters return null,
        // false and an empty description until a down alarm is set.
        clearAllFields();
    }

    /**
     * Constructor for fixed index list elements
     * @param index Index for this list element
     */
    public UpdownHistory(int index) {
        super(index);
        clearAllFields();
    }

    /**
     * Constructor for fixed index list elements
     * @param index Index for this list element
     * @param initialising The initialising flag
     * @param downAlarm The datastructure for the
     * {@link #downAlarm down alarm} field
     */
    public UpdownHistory(int index, boolean initialising,
                         DownAlarm downAlarm) {
        // This constructor skips clearAllFields and stores both values as given, so downAlarm may
        // be null here.
        super(index);
        this.initialising = initialising;
        this.downAlarm = downAlarm;
    }

    /**
     * Get the down alarm structure
     * @return The {@link #downAlarm}
     */
    public DownAlarm getDownAlarm() {
        return downAlarm;
    }

    /**
     * Is the module initialising ?
     * @return {@link #initialising}
     */
    public boolean isInitialising() {
        return initialising;
    }

    /**
     * Event handling: Clear all fields
     */
    protected void clearAllFields() {
        initialising = false;
        downAlarm = null;
    }

    /* (non-Javadoc)
     * @see data.objects.Alarm#getGenericInfo()
     */
    public GenericAlarmInfo getGenericInfo() {
        // Generic info comes only from the embedded down alarm and is null until one exists.
        if (downAlarm != null) {
            return downAlarm.getGenericInfo();
        } else {
            return null;
        }
    }

    /**
     * Get a translated description of the actual alarm
     * @return The translated description of the alarm
     */
    public String getDescriptionText() {

        String sDescription = "";

        // Without a down alarm the result is empty even when initialising is set. The initialising
        // note is only ever appended after the alarm text.
        if (downAlarm != null) {
            sDescription = downAlarm.getDescriptionText();
            if (this.isInitialising()) {
                sDescription += "\n" + ViewsProp.getString("InfoAlarmService.77");
            }
        }
        return sDescription;
    }

    /* (non-Javadoc)
     * @see data.DataObjectInterface#toString()
     */
    public String toString() {
        String text = "Index: " + getIndex();

        text += ", Initialising: " + this.initialising;
        if (downAlarm != null) {
            text += ", DownAlarm: (" + this.downAlarm + ")";
        }

        // Every call to toString also writes the text to the class logger at FINE level.
        logger.fine(text);

        return text;
    }

    /**
     * Decodes all fields in the UpDownHistory
     *
     * @param data
     *            the encoded data
     * @param message
     *            The {@link SSIMessagesEnum} of the message
     * @param field
     *            the field identifier
     * @return the parsed object (object changes are performed in the object
     *         itself)
     * @throws comm.SSACommException on error decoding data to write changes
     * @throws InterruptedException if thread was interrupted
     */
    public DataObjectInterface decodeFields(BitArray data,
                                            SSIMessagesEnum message,
                                            Cardinal field)
    throws SSACommException, InterruptedException {

        try {
            switch (field.getIntValue()) {

            case ID_INITIALISING:
                //initialising
                this.initialising = decodeBooleanField(data, message);
                break;

            case ID_DOWN_ALARM:
                //downAlarm
                // embedded ref object

                if (message.isGetRefObject()) {
                    // For get-ref-object messages the decoded result is returned directly. All
                    // other messages update this object in place and end with null.
                    return decodeGetRefObjectMessage(data, downAlarm);
                } else {
                    downAlarm = (DownAlarm)decodeEmbeddedObjectField(data,
                        message, downAlarm,
                        DownAlarm.class.getName());

                    // The break sits in the else branch only. The other branch returns, so control
                    // never falls through into default.
                    break;
                }

            default:
                logger.warning("Unknwon field: " + field);
                // An unknown field id uses the same error code 13 as a malformed message.
                // CreateObjectException maps to code 2.
                throw new SSACommException(13);
            }
            return null;
        } catch (MessageFormatException e) {
            logger.warning("Field: " + field.getIntValue() + " " + e.getMessage());
            throw new SSACommException(13);
        } catch (CreateObjectException e) {
            logger.severe("Field: " + field.getIntValue() + " " + e.getMessage());
            throw new SSACommException(2);
        }
    }

}
