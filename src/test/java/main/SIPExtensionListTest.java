/*
 * Tests the SIP extension list panels against one server process shared by the class. It covers
 * their columns and rows, sorting by a header click, refresh after the data file changes, a double
 * click that navigates to an extension, and reset of selected phones, which the server logs as
 * command lines. open selects a tree node and waits until a new InfoSIPExtensionList replaces the
 * previous panel, so each test starts from a freshly loaded table.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import prop.ViewsProp;

import views.InfoSIPExtensionList;
import views.SSAInfoPanel;

public class SIPExtensionListTest {

	private static StandIn standIn;

	private static SSAViewer viewer;

	@BeforeClass
	public static void start() throws Exception {
		standIn = new StandIn(StandIn.switchData());
		viewer = standIn.startViewer();
	}

	@AfterClass
	public static void stop() {
		viewer.connection.cancel();
		viewer.dispose();
		standIn.close();
	}

	/** selects the list's tree node and waits for its panel */
	private static JTable open(String ident) throws Exception {
		// Kept so the wait can tell a new panel from the one already shown; otherwise opening the
		// same list again would pass at once.
		SSAInfoPanel before = viewer.mainPane.infoPanel;
		SwingUtilities.invokeAndWait(() -> {
			// Clearing first makes navigateTo select the node anew even when it is already
			// selected.
			viewer.mainPane.jNavTree.clearSelection();
			viewer.mainPane.navigateTo(ident);
		});
		StandIn.waitFor(() -> viewer.mainPane.infoPanel != before && viewer.mainPane.infoPanel instanceof InfoSIPExtensionList);
		SwingUtilities.invokeAndWait(() -> {}); // until the panel has shown its data
		return ((InfoSIPExtensionList)viewer.mainPane.infoPanel).getJTable();
	}

	private static String lastColumn(JTable table) {
		return table.getColumnName(table.getColumnCount() - 1);
	}

	private static void click(java.awt.Component component, int x, int y, int count) throws Exception {
		// Sends a synthetic MOUSE_CLICKED with the given click count straight to the component on
		// the event thread, with no press or release before it and no modifiers.
		SwingUtilities.invokeAndWait(() -> component.dispatchEvent(
				new MouseEvent(component, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, count, false)));
	}

	@Test
	public void listsAndRefresh() throws Exception {
		JTable avaya = open("Avaya SIP Endpoints");
		assertEquals(6, avaya.getColumnCount());
		// The list is compared with Strings, so each cell must hold a String equal to these
		// values, including "2".
		assertEquals(Arrays.asList("301", "192.0.2.31", "J179", "Avaya J179 4.0.13.0.6", "2", "TLS"),
				Arrays.asList(avaya.getValueAt(0, 0), avaya.getValueAt(0, 1), avaya.getValueAt(0, 2),
						avaya.getValueAt(0, 3), avaya.getValueAt(0, 4), avaya.getValueAt(0, 5)));
		JTableHeader header = avaya.getTableHeader();
		click(header, header.getHeaderRect(2).x + 5, 5, 1); // phone type
		// A single click 5 pixels into column 2's header sorts by phone type; as text, 9641 comes
		// before J179 because '9' precedes 'J'.
		assertEquals("9641", avaya.getValueAt(0, 2));

		JTable standard = open("Standard SIP Endpoints");
		assertEquals(2, standard.getRowCount());
		// no HW release; the transport protocol stays through every refresh
		for(int i = 0; i < 3; i++) {
			assertEquals(5, standard.getColumnCount());
			assertEquals(ViewsProp.getString("InfoExtensionList.12"), lastColumn(standard));
			// The column checks run before the first refresh and after the first two; the third
			// refresh's result goes unchecked.
			SwingUtilities.invokeAndWait(() -> viewer.mainPane.infoPanel.refresh());
		}
		// the refresh asks for the attributes of every extension (-1)
		standIn.setData(StandIn.switchData().replace("192.0.2.21", "192.0.2.99"));
		// The new address is read straight after invokeAndWait, so refresh is expected to fetch
		// and show the data before it returns.
		SwingUtilities.invokeAndWait(() -> viewer.mainPane.infoPanel.refresh());
		assertEquals("192.0.2.99", standard.getValueAt(0, 1));
		// The standard list is expected to hide the reset button that the Avaya list shows.
		assertFalse(viewer.mainPane.jFooterPanel.jResetButton.isVisible());
	}

	@Test
	public void doubleClickSelectsTheExtension() throws Exception {
		JTable avaya = open("Avaya SIP Endpoints");
		SwingUtilities.invokeAndWait(() -> avaya.setRowSelectionInterval(1, 1));
		// A double click 5 pixels in from the left, 2 below the top of row 1's first cell, with
		// that row already selected.
		click(avaya, 5, avaya.getCellRect(1, 0, true).y + 2, 2);
		// The double click is expected to expand the list's node and select extension 0.2.8.1.1 in
		// the tree.
		assertTrue(viewer.mainPane.jNavTree.isExpanded(viewer.mainPane.getTreePathForIdent("Avaya SIP Endpoints")));
		assertEquals("0.2.8.1.1", ((MainSplitPane.SSATreeNode)viewer.mainPane.jNavTree.getLastSelectedPathComponent()).getIdent());
	}

	@Test
	public void resetSendsSignedCommands() throws Exception {
		JTable avaya = open("Avaya SIP Endpoints");
		assertTrue(viewer.mainPane.jFooterPanel.jResetButton.isVisible());
		// 301 and 303 (no reset support), then 303 alone, then every row
		int[][] selections = {{0, 2}, {2}, {0, 1, 2}};
		// Running total of command lines after each step: the first selection sends one command,
		// 303 alone adds none, and all rows add one more, so 1, 1, 2.
		int[] commands = {1, 1, 2};
		for(int i = 0; i < selections.length; i++) {
			int[] rows = selections[i];
			SwingUtilities.invokeAndWait(() -> {
				avaya.clearSelection();
				for(int row : rows)
					avaya.addRowSelectionInterval(row, row);
				viewer.mainPane.jFooterPanel.jResetButton.doClick();
			});
			int count = commands[i];
			// count is copied into a final local for the lambda; the wait ends once the server has
			// logged that many commands.
			StandIn.waitFor(() -> standIn.lines("command").size() == count);
		}
		assertEquals(Arrays.asList("command 0.2.8.1.0.0.24 accepted", "command 0.2.8.3 accepted"), standIn.lines("command"));
	}
}
