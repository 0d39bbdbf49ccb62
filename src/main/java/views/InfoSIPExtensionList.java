/*
 * Shows a sortable table of SIP extensions gathered from the switch's VoIP extension port groups,
 * one row per extension default number. The constructor wraps the SIP extension model in a sorter,
 * centers and sizes the columns, and drops the transport protocol column for older interfaces.
 * refresh picks the port groups by the "Ident" parameter, retrieves each extension group's
 * attributes through the session and passes the collected entries to the model. A single selected
 * row navigates the tree to that extension, and for the Avaya ident the selected rows, or the
 * whole group, can be reset in a load thread.
 */
package views;

import comm.SSACommException;

import data.Identifier;
import data.basictypes.Cardinal;
import data.enums.IpGroupTypeEnum;
import data.objects.ExtensionGroup;
import data.objects.PortGroup;
import data.objects.Switch;

import java.awt.Dimension;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

import javax.help.CSH;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import main.Session;

import prop.MainProp;
import prop.ViewsProp;

import views.util.SSATableModel;
import views.util.TableSorter;

/**
 * Info about a list of SIP extensions
 *
 */
public class InfoSIPExtensionList extends InfoList {

	private static final long serialVersionUID = 6419454690345453793L;
	static Logger logger = Logger.getLogger(InfoSIPExtensionList.class.getName());

	/**
	 * Model column indexes, in the same order as columnNames. After HW_RELEASE is removed from the
	 * view, the view index of TRANSPORT_PROTOCOL drops from 5 to 4 while its model index stays 5.
	 */
	private static final int EXTENSION		= 0;
	private static final int IP_ADDRESS		= 1;
	private static final int PHONE_TYPE		= 2;
	private static final int USER_AGENT		= 3;
	private static final int HW_RELEASE		= 4;
	private static final int TRANSPORT_PROTOCOL	= 5;

	private String[] columnNames = { ViewsProp.getString("InfoExtensionList.0"), //$NON-NLS-1$
	                                 ViewsProp.getString("InfoExtensionList.1"), //$NON-NLS-1$
	                                 ViewsProp.getString("InfoExtensionList.5"), //$NON-NLS-1$
	                                 ViewsProp.getString("InfoExtensionList.6"), //$NON-NLS-1$
	                                 ViewsProp.getString("InfoExtensionList.11"), // HW-Release //$NON-NLS-1$
	                                 ViewsProp.getString("InfoExtensionList.12") // TRANSPORT_PROTOCOL //$NON-NLS-1$
	};

	/**
	 * Built during field initialization, before the constructor body runs, so the model exists
	 * when the sorter wraps it.
	 */
	private SSATableModel model = new SIPExtensionTableModel(this, columnNames, false);


	public InfoSIPExtensionList(Hashtable params) {

		super(params);
		setPreferredSize(new Dimension(550, 100));
        CSH.setHelpIDString(this,"Extension_Selection");

		try {

			// The table shows the sorter rather than the model, so row indexes read from getJTable
			// later are sorted-view rows. Attaching the header lets header clicks drive the sort.
			TableSorter sorter = new TableSorter(model);
			getJTable().setModel(sorter);
			sorter.setTableHeader(getJTable().getTableHeader());
            model.setShowingTable(getJTable());

            // center all columns

            int[] cols = {EXTENSION,IP_ADDRESS,PHONE_TYPE,USER_AGENT,HW_RELEASE,TRANSPORT_PROTOCOL};
            for (int i = 0; i < cols.length; i++) {
                DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
                renderer.setHorizontalAlignment( SwingConstants.CENTER );
                getJTable().getColumnModel().getColumn(cols[i]).setCellRenderer(renderer);
            }


			// Widths follow the column order: extension 100, IP 60, phone type 200, user agent
			// 250, HW release 60, transport 60. They are set before any column is removed, so all
			// six columns still exist at this point.
			final int[] utilColumnWidth = {100, 60, 200, 250, 60, 60};
			for (int i = 0; i < utilColumnWidth.length; i++) {
				getJTable().getColumnModel().getColumn(i).setMinWidth(utilColumnWidth[i]);
				getJTable().getColumnModel().getColumn(i).setPreferredWidth(utilColumnWidth[i]);
			}

			// the transport protocol column is only shown from interface version 14 on
			if(mainPane.getSession().getConnection().getInterfaceVersion() < 14) {
				// Only the view column is removed; the model still holds the transport protocol
				// data.
				getJTable().removeColumn(getJTable().getColumnModel().getColumn(TRANSPORT_PROTOCOL));
			}
		} catch ( Exception e ) {

			// A failure here is logged, and the panel keeps whatever setup finished before it.
			logger.warning( e.toString() );
			logger.throwing( getClass().getName(), "InfoSIPExtensionList", e ); //$NON-NLS-1$
		}
	}


	public String getTitle() {
		return ViewsProp.getString("InfoExtensionList.3"); //$NON-NLS-1$
	}


	public void loadInitialData(boolean reload) throws SSACommException {
		logger.entering( getClass().getName(), "loadInitialData" ); //$NON-NLS-1$
		// Loads nothing itself and ignores the reload flag.
		mainPane.checkDataForNavTreeChilds();
		logger.exiting( getClass().getName(), "loadInitialData" ); //$NON-NLS-1$
	}


	public void refresh() {

		Session session = mainPane.getSession();
		Switch sw = session.getSw();

		try {

			String ident = (String)params.get("Ident"); //$NON-NLS-1$
			PortGroup[] list = null;

			// Reset to single selection on every refresh; only the Avaya branch widens it again.
			getJTable().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

			// retrieve the configuration objects

			if ( "Standard SIP Endpoints".equals(ident) ) { //$NON-NLS-1$

				list = sw.getPortGroups().getVoipExtGroups(
						new IpGroupTypeEnum(
								new Cardinal(7L)));
				// The model-index check makes the removal happen once. After the first refresh,
				// view column 4 is the transport protocol column (model index 5) or absent, so
				// later refreshes remove nothing more.
				if (getJTable().getColumnModel().getColumnCount() > HW_RELEASE
						&& getJTable().getColumnModel().getColumn(HW_RELEASE).getModelIndex() == HW_RELEASE) {
				    getJTable().removeColumn(getJTable().getColumnModel().getColumn(HW_RELEASE));
				}

			} else if ( "Avaya SIP Endpoints".equals(ident) ) { //$NON-NLS-1$

				list = sw.getPortGroups().getVoipExtGroups(
						new IpGroupTypeEnum(
								new Cardinal(8L)));
				// Multi-row selection is enabled from the same interface version on which
				// canResetExtension allows resets.
				if(session.getConnection().getInterfaceVersion() >= 8) {
				    getJTable().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				}
			}

			// collect all items of all SIP port groups, all same extension groups
			// and all attributes of the extension entries

			ExtensionGroup.ExtensionList extList = new ExtensionGroup.ExtensionList();

			for (int i = 0; i < list.length; i++) {

				PortGroup pg = list[i];
				// extension group non-existing?

				if (pg == null || pg.getExtensionsGroup() == null) continue;

				ExtensionGroup eg = pg.getExtensionsGroup();

				if(eg == null || eg.getExtensions() == null) continue;

				// all extension group attributes

				Vector ids = new Vector();
				// One identifier per group, built from the port group index and the extension
				// group index.
				ids.add(
					new Identifier(new int[] {
						0,
						pg.getIndex(),
						8,
						1,
						eg.getIndex(),
						0}));

				// retrieve the extension group attributes from the switch

				if (ids.size() > 0) {
					Identifier[] idArray = (Identifier[])ids.toArray(new Identifier[ids.size()]);
					// Retrieval runs per group inside the loop, before that group's extensions are
					// read.
					session.retrieveData(idArray, mainPane.getStatusProgressBar(), 80);
				}

				//extension list
				for (Iterator iterator = eg.getExtensions().values().iterator(); iterator.hasNext();) {

					ExtensionGroup.ExtensionEntry entry = (ExtensionGroup.ExtensionEntry) iterator.next();
					// Entries without a default number are skipped, because that number is the key
					// in extList.
					if(entry==null || entry.getDefaultNumber() == null) continue;

					extList.put(entry.getDefaultNumber(), entry);
                }
			}

			// The model gets the complete list in one call, and the layout is redone afterwards.
			model.updateData(extList);
			layoutListTable();

		} catch ( Exception e ) {

			logger.warning( e.toString() );
			logger.throwing( getClass().getName(), "refresh", e ); //$NON-NLS-1$
		}
	}


	public void stopMonitoring(String newNodeIdent) {
		//donothing
	}


	protected void handleMouseClicked() {

		try {
			if ( getJTable().getSelectedRowCount() == 1 ) {

				int row = getJTable().getSelectedRow();

				if( row != -1 ) {

					// Reads through the sorted table, so the object matches the row the user sees.
					// It is used only if it is an ExtensionEntry.
					Object obj = getJTable().getValueAt(row, -1);

					if ( obj instanceof ExtensionGroup.ExtensionEntry ) {

						ExtensionGroup.ExtensionEntry entry = (ExtensionGroup.ExtensionEntry)obj;
						// Walks three parents up to the port group. If the chain holds another
						// type, the cast throws and the catch below logs it.
						PortGroup pg = (PortGroup)entry.getParent().getParent().getParent();

						Identifier id = 	new Identifier(new int[] {
							0,
							pg.getIndex(),
							8,
							1,
							entry.getIndex()});

						// Expands this list's node before navigating to the extension's
						// identifier.
						mainPane.expand( (String)params.get("Ident") ); //$NON-NLS-1$
						mainPane.navigateTo( id.toString() );
					}
				}
			}
		} catch ( Exception e ) {

			logger.warning( e.toString() );
			logger.throwing( getClass().getName(), "handleMouseClicked", e ); //$NON-NLS-1$
		}
	}


	public boolean isSelectPossible () {
		// Uses the same single-row condition that handleMouseClicked requires before it navigates.
		if ( getJTable().getSelectedRowCount() == 1 ) {
			return true;
		}
		return false;
	}


	public void actionResetExtension() {

		logger.entering( getClass().getName(), "actionResetExtension" ); //$NON-NLS-1$

		PortGroup[] list = mainPane.getSession().getSw().getPortGroups().
							getVoipExtGroups(
								new IpGroupTypeEnum(
										new Cardinal(8L)));

		// reset the selected extensions one by one unless all rows are selected
		if (getJTable().getRowCount() != getJTable().getSelectedRowCount()) {

			// ids is aligned with the selected rows, so rows that are not resettable leave null
			// slots.
			int[] rows = getJTable().getSelectedRows();
			Identifier[] ids = new Identifier[rows.length];
			for (int i=0; i < rows.length; i++) {
				Object extn = getJTable().getValueAt(rows[i], -1);
				if (extn instanceof ExtensionGroup.ExtensionEntry) {
					ExtensionGroup.ExtensionEntry entry = (ExtensionGroup.ExtensionEntry)extn;
					if(entry.supportsReset()) {
						// Every entry is addressed with the index of the first Avaya port group,
						// list[0], whichever group it came from.
						Identifier id =
						new Identifier(new int[] {
								0,
								list[0].getIndex(),
								8,
								1,
								entry.getIndex(),
								0,
								24
								});
						ids[i]=id;
					}
				}
			}
			mainPane.startInLoadThread( new ResetExtensions( this, ids ) );

		} else {
		// When every row is selected, one group-wide reset is started instead of one reset per
		// extension.
		if(list[0] != null && list[0].getExtensionsGroup() != null) {
			ExtensionGroup eg = list[0].getExtensionsGroup();
		if(eg != null) {
			Identifier id =
				new Identifier(new int[] {
						0,
						list[0].getIndex(),
						8,
						3});
			mainPane.startInLoadThread( new ResetExtensionGroup( this, id ) );
		}
		}
		}

		logger.exiting( getClass().getName(), "actionResetExtension" ); //$NON-NLS-1$

	}

	/**
	 * For interface version 8 and later this also sets the reset button text, even when the ident
	 * is not the Avaya one and false is returned.
	 */
	public boolean canResetExtension () {

		if(mainPane.getSession().getConnection().getInterfaceVersion() >= 8) {
			mainPane.setResetButtonText(MainProp.getString("MainSplitPane.7"));//$NON-NLS-1$
			String ident = (String)params.get("Ident"); //$NON-NLS-1$
			if ( "Avaya SIP Endpoints".equals(ident) )  //$NON-NLS-1$
				return true;
		}

		return false;
	}

	public boolean isResetExtensionPossible() {

		// Returns true at the first selected row whose entry supports reset; an empty selection
		// gives false.
		int[] rows = getJTable().getSelectedRows();

		for (int i=0; i < rows.length; i++) {
			Object extn = getJTable().getValueAt(rows[i], -1);
			if (extn instanceof ExtensionGroup.ExtensionEntry) {
				ExtensionGroup.ExtensionEntry entry = (ExtensionGroup.ExtensionEntry)extn;
				if(entry.supportsReset()) {
					return true;
				}
			}
		}
		return false;
	}

}
