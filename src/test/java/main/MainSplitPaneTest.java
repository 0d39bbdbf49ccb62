/*
 * Drives the main window's split pane against one server process and one viewer that all tests
 * share, created in start and stopped in stop. The tests cover tree keys, the Java information
 * panel, tree refresh after the data file changes, a panel's periodic reload with pause and
 * failure, and the overload notice. Swing state is changed and read inside invokeAndWait so it
 * happens on the event thread. StandIn.waitFor polls for work the viewer does on other threads.
 * Because the server is shared, a test that rewrites the data file changes what later tests see.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import comm.SSACommException;

import data.Identifier;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Hashtable;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import views.InfoJava;
import views.SSAInfoPanel;

public class MainSplitPaneTest {

	private static StandIn standIn;

	/**
	 * One window for the class, so selection and panel state carry over from test to test.
	 */
	private static SSAViewer viewer;

	private static MainSplitPane pane;

	@BeforeClass
	public static void start() throws Exception {
		standIn = new StandIn(StandIn.switchData());
		viewer = standIn.startViewer();
		pane = viewer.mainPane;
	}

	@AfterClass
	public static void stop() {
		viewer.connection.cancel();
		viewer.dispose();
		standIn.close();
	}

	/** a panel whose loading fails on demand and that counts its refreshes */
	public static class TestPanel extends SSAInfoPanel {
		private static final long serialVersionUID = 1L;
		/**
		 * Static and volatile because the pane builds this panel from its class name, and the test
		 * thread and the viewer's threads both read and change these fields; once fail is set,
		 * every later load throws code 11.
		 */
		static volatile boolean fail = false;
		static volatile int refreshes = 0;

		public TestPanel(Hashtable params) {
			super(params);
		}

		public String getTitle() {
			return "Test";
		}

		public void loadInitialData(boolean reload) throws SSACommException {
			if(fail)
				throw new SSACommException(11);
		}

		public void refresh() {
			refreshes++;
		}

		public void stopMonitoring(String newNodeIdent) {
		}
	}

	/**
	 * Calls keyPressed directly on the tree's NavTreeKeyListener on the event thread instead of
	 * posting an event, so the key has been handled when invokeAndWait returns; other listeners on
	 * the tree never see it.
	 */
	private static void press(int keyCode, char keyChar, int modifiers) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for(KeyListener listener : pane.jNavTree.getKeyListeners())
				if(listener instanceof NavTreeKeyListener)
					listener.keyPressed(new KeyEvent(pane.jNavTree, KeyEvent.KEY_PRESSED, 0, modifiers, keyCode, keyChar));
		});
	}

	@Test
	public void treeKeysAndJavaInfo() throws Exception {
		String list = "Standard SIP Endpoints";
		SwingUtilities.invokeAndWait(() -> pane.navigateTo(list));
		press(KeyEvent.VK_PLUS, '+', 0);
		assertTrue(pane.jNavTree.isExpanded(pane.getTreePathForIdent(list)));
		press(KeyEvent.VK_MINUS, '-', 0);
		assertTrue(pane.jNavTree.isCollapsed(pane.getTreePathForIdent(list)));
		press(KeyEvent.VK_I, 'i', InputEvent.CTRL_DOWN_MASK);
		StandIn.waitFor(() -> pane.infoPanel instanceof InfoJava);
		assertEquals(pane.jNavTree.getModel().getRoot(), pane.jNavTree.getLastSelectedPathComponent());
		SwingUtilities.invokeAndWait(() -> {
			JTable properties = ((InfoJava)pane.infoPanel).getJTable();
			boolean found = false;
			// Any row with java.version in column 0 sets found.
			for(int row = 0; row < properties.getRowCount(); row++)
				found |= "java.version".equals(properties.getValueAt(row, 0));
			assertTrue(found);
		});
	}

	@Test
	public void treeRefreshFollowsTheData() throws Exception {
		// The data file is read anew for each GET, so every line under 0.2.8.1.2 now lies under
		// 0.2.8.1.3; the escaped dots keep the pattern to that exact prefix.
		standIn.setData(StandIn.switchData().replaceAll("0\\.2\\.8\\.1\\.2\\.", "0.2.8.1.3."));
		// Runs the refresh timer's action at once instead of waiting for its period, with a null
		// event.
		pane.treeRefreshTimer.getActionListeners()[0].actionPerformed(null);
		StandIn.waitFor(() -> pane.getTreePathForIdent("0.2.8.1.3") != null);
		assertNull(pane.getTreePathForIdent("0.2.8.1.2"));
	}

	@Test
	public void reloadHonoursPauseAndFails() throws Exception {
		// A one-element array lets the lambda hand the root back out of the event thread.
		MainSplitPane.SSATreeNode[] root = new MainSplitPane.SSATreeNode[1];
		SwingUtilities.invokeAndWait(() -> {
			root[0] = (MainSplitPane.SSATreeNode)pane.jNavTree.getModel().getRoot();
			root[0].setInfoPanelClassName(TestPanel.class.getName());
			// Clearing first makes ROOT a new selection, so the pane builds the panel class set
			// just above.
			pane.jNavTree.clearSelection();
			pane.navigateTo("ROOT");
		});
		StandIn.waitFor(() -> pane.infoPanel instanceof TestPanel);
		int refreshes = TestPanel.refreshes;
		StandIn.waitFor(() -> TestPanel.refreshes > refreshes); // the periodic reload

		// Pause is switched on, a reload runs synchronously on this thread, then pause is switched
		// off; an unchanged count shows that the paused reload skipped refresh.
		SwingUtilities.invokeAndWait(() -> pane.jFooterPanel.jPauseButton.doClick());
		int paused = TestPanel.refreshes;
		new ReloadThread(pane, "reload", false, root[0]).run();
		SwingUtilities.invokeAndWait(() -> pane.jFooterPanel.jPauseButton.doClick());
		assertEquals(paused, TestPanel.refreshes);

		// The next periodic load throws, and the pane is expected to swap in InfoNoLongerValid.
		TestPanel.fail = true;
		StandIn.waitFor(() -> pane.infoPanel instanceof MainSplitPane.InfoNoLongerValid);
	}

	@Test
	public void overloadNotice() throws Exception {
		// six user agents whose DATA messages and END fill exactly one 1500-byte block
		StringBuilder data = new StringBuilder("0.2.0 c 8\n1.0.0 b 0\n2.0 s fks\n3.0.0 b 0\n4.0.0 b 0\n");
		// new String(new char[n]) gives n NUL chars, which replace turns into n x's; each string
		// travels with a one-byte length, so n must stay below 256.
		for(int e = 0; e < 6; e++)
			data.append("0.2.8.1.").append(e).append(".0.0 s ").append(300 + e).append("\n0.2.8.1.").append(e)
					.append(".0.3 s ").append(new String(new char[e < 5 ? 229 : 223]).replace('\0', 'x')).append('\n');
		// A separate server just for this test, closed by try-with-resources while the shared one
		// keeps running.
		try(StandIn big = new StandIn(data.toString())) {
			SSAViewer overloaded = big.startViewer();
			MainSplitPane overloadedPane = overloaded.mainPane;
			SwingUtilities.invokeAndWait(() -> overloadedPane.navigateTo("ROOT"));
			StandIn.waitFor(() -> overloadedPane.infoPanel != null);
			// The task is run by hand so each check follows a known request instead of a timer
			// tick.
			MainSplitPane.OverloadProtectionTask task = new MainSplitPane.OverloadProtectionTask(overloadedPane);

			// Asks for field 3 of every user agent (-1); the answer is the six DATA messages plus
			// END, and the notice, component 0 of the panel, is expected to show.
			overloaded.session.retrieveData(new Identifier[] {new Identifier(new int[] {0, 2, 8, 1, -1, 0, 3})}, null, 0);
			task.run();
			// An empty invokeAndWait lets any update the task queued on the event thread run
			// before the check.
			SwingUtilities.invokeAndWait(() -> {});
			assertTrue(overloadedPane.infoPanel.getComponent(0).isVisible());

			// A request for path 4 alone is small, and the notice is expected to hide again.
			overloaded.session.retrieveData(new Identifier[] {new Identifier(new int[] {4})}, null, 0);
			task.run();
			SwingUtilities.invokeAndWait(() -> {});
			assertFalse(overloadedPane.infoPanel.getComponent(0).isVisible());
			overloaded.connection.cancel();
			overloaded.dispose();
		}
	}
}
