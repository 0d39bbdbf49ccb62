/*
 * Maps each extension entry row to one of its attributes by column index. Columns 0 to 4 are the
 * default number, IP address, phone type, user agent and hardware release; any other index yields
 * the transport protocol.
 */
package views;

import data.objects.ExtensionGroup;

import views.util.SSATableModel;

/**
 * Tabellenmodell der SIP-Nebenstellenliste: Zeilen sind {@link ExtensionGroup.ExtensionEntry}
 */
final class SIPExtensionTableModel extends SSATableModel {
	private static final long serialVersionUID = 1L;
	final InfoSIPExtensionList panel;

	SIPExtensionTableModel(InfoSIPExtensionList panel, String[] columnNames, boolean editable) {
		super(columnNames, editable);
		this.panel = panel;
	}

	protected Object getColumnValue(Object row, int column) {
		ExtensionGroup.ExtensionAttributes attributes = ((ExtensionGroup.ExtensionEntry)row).getAttributes();
		// An entry without attributes shows as an empty row, since every column returns null.
		if(attributes == null)
			return null;
		switch(column) {
		case 0:
			return attributes.getDefaultNumber();
		case 1:
			return attributes.getIpAddress();
		case 2:
			return attributes.getPhoneType();
		case 3:
			return attributes.getUserAgent();
		case 4:
			return attributes.getHwRelease();
		default:
			return attributes.getTransportProtocol();
		}
	}
}
