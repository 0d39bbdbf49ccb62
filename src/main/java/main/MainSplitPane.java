/*
 * Main area of the window: a navigation tree of SIP extension lists on the left and, on the right,
 * a title, the info panel of the selected node and a footer. Selecting a node builds a new panel
 * and starts a loader thread; newInfoPanel and newTitle hold the pending panel until
 * showNewInfoPanel installs it or recoverOldInfoPanel drops it. actionPerformed serves both Swing
 * timers and both footer buttons: the 500 ms timer defers loading while cursor keys are used, and
 * the 5 s timer reloads the current node. A separate daemon timer checks input overload each
 * second.
 */
package main;

import comm.OnlineConnection;
import comm.SSACommException;

import data.Identifier;
import data.basictypes.Cardinal;
import data.enums.IpGroupTypeEnum;
import data.objects.ExtensionGroup;
import data.objects.PortGroup;
import data.objects.PortGroups;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TimerTask;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import prop.MainProp;

import views.InfoSIPExtensionList;
import views.SSAInfoPanel;

/**
 * Hauptbereich: links der Navigationsbaum, rechts Titel, Info-Panel des gewählten Knotens und Fußzeile
 */
public class MainSplitPane extends JSplitPane implements TreeSelectionListener, ActionListener {

	private static final long serialVersionUID = 1L;

	static Logger logger = Logger.getLogger(MainSplitPane.class.getName());

	/**
	 * Knoten der SIP-Nebenstellenlisten für die IP-Portgruppen vom Typ 7 und 8
	 */
	private static final String[] SIP_LIST_IDENTS = {"Standard SIP Endpoints", "Avaya SIP Endpoints"}; //$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Owner window; supplies the session, the status bar and the startWaiting/stopWaiting pair
	 * around each load.
	 */
	final SSAViewer viewer;

	/**
	 * Newest loader thread; the periodic reload starts only when it is null or no longer alive, so
	 * reloads do not pile up behind a running one.
	 */
	Thread loadThread = null;

	/**
	 * Panel currently shown; stays null until the first showNewInfoPanel.
	 */
	SSAInfoPanel infoPanel = null;

	/**
	 * Pending panel; after recoverOldInfoPanel it equals infoPanel, so a following
	 * showNewInfoPanel only refreshes the old one.
	 */
	SSAInfoPanel newInfoPanel = null;

	private String newTitle = null;

	/**
	 * Knoten des aktuellen Panels
	 */
	private SSATreeNode currentNode = null;

	final JTree jNavTree;

	final FooterPanel jFooterPanel = new FooterPanel();

	/**
	 * Die Auswahl kam von einer Cursortaste: Panel erst laden, wenn die Tasten ruhen.
	 */
	boolean navKeyPressed = false;

	/**
	 * True while refreshTree swaps the model, so valueChanged ignores the selection events caused
	 * by restoring the old selection.
	 */
	private boolean refreshingTree = false;

	private final DefaultTreeModel treeModel;

	private final JLabel jTitleLabel = new JLabel();

	private final JPanel jInfoPanelContainer = new JPanel(new BorderLayout());

	/**
	 * Made one-shot in the constructor; each cursor-key selection restarts it, so only the node
	 * still selected 500 ms after the last key is loaded.
	 */
	private final Timer navKeyTimer = new Timer(500, this);

	/**
	 * Lädt das aktuelle Panel alle paar Sekunden neu.
	 */
	private final Timer reloadTimer = new Timer(5000, this);

	/**
	 * Erneuert den Baum alle 30 s, solange die Sitzung online ist.
	 */
	final Timer treeRefreshTimer = new Timer(30000, new TreeRefreshAction(this));

	/**
	 * The static pane of the info panels is set before any panel exists, and viewer is assigned
	 * before createTree because createTree reads the session through it.
	 */
	public MainSplitPane(SSAViewer viewer) {
		this.viewer = viewer;
		SSAInfoPanel.setMainPane(this);
		treeModel = new DefaultTreeModel(createTree());
		jNavTree = new JTree(treeModel);
		jNavTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		jNavTree.addTreeSelectionListener(this);
		jNavTree.addKeyListener(new NavTreeKeyListener(this));
		jNavTree.addMouseListener(new NavTreeMouseListener(this));
		JPanel right = new JPanel(new BorderLayout());
		right.add(jTitleLabel, BorderLayout.NORTH);
		right.add(jInfoPanelContainer, BorderLayout.CENTER);
		right.add(jFooterPanel, BorderLayout.SOUTH);
		setLeftComponent(new JScrollPane(jNavTree));
		setRightComponent(right);
		setDividerLocation(250);
		navKeyTimer.setRepeats(false);
		reloadTimer.start();
		// Daemon thread, so it does not keep the JVM alive; first check after 1 s, then every
		// second.
		new java.util.Timer("OverloadProtection", true).schedule(new OverloadProtectionTask(this), 1000, 1000); //$NON-NLS-1$
	}

	public Session getSession() {
		return viewer.session;
	}

	public JProgressBar getStatusProgressBar() {
		return viewer.getJStatusProgressBar();
	}

	public void valueChanged(TreeSelectionEvent e) {
		// A null selection, for example after clearSelection or a new root, loads nothing.
		if(refreshingTree || jNavTree.getSelectionPath() == null)
			return;
		if(navKeyPressed)
			navKeyTimer.restart();
		else
			loadSelectedNode();
	}

	/**
	 * Four sources arrive here: navKeyTimer, the pause button, the reset button and, in the final
	 * branch, reloadTimer, which reloads currentNode every 5 s.
	 */
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == navKeyTimer)
			loadSelectedNode();
		else if(e.getSource() == jFooterPanel.jPauseButton)
			jFooterPanel.pauseMode = jFooterPanel.jPauseButton.isSelected();
		else if(e.getSource() == jFooterPanel.jResetButton) {
			if(infoPanel.isResetExtensionPossible())
				infoPanel.actionResetExtension();
		}
		else if(infoPanel != null && currentNode != null && (loadThread == null || !loadThread.isAlive())) {
			viewer.startWaiting();
			loadThread = new ReloadThread(this, "ReloadThread", false, currentNode); //$NON-NLS-1$
			loadThread.start();
		}
	}

	/**
	 * Setting currentNode before the load lets the periodic reload target the new node even while
	 * its panel is still loading.
	 */
	private void loadSelectedNode() {
		SSATreeNode node = (SSATreeNode)jNavTree.getLastSelectedPathComponent();
		if(node != null) {
			currentNode = node;
			setInfoPanelWithNewNode(node.infoPanelClassName, node.toString(), node.properties, node.getIdent());
		}
	}

	/**
	 * Erzeugt das Panel (ohne Klasse das Dummy-Panel) und lädt es im Lade-Thread.
	 */
	void setInfoPanelWithNewNode(String className, String title, Hashtable properties, String ident) {
		// The dummy panel is the default. It stays when className is null and also when reflection
		// fails, since the catch only logs.
		SSAInfoPanel panel = new DummyInfoPanel(this, properties);
		try {
			if(className != null)
				panel = (SSAInfoPanel)Class.forName(className).getConstructor(Hashtable.class).newInstance(properties);
		}
		catch(Exception e) {
			logger.warning("Panel " + className + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The old panel hears the new ident but stays visible until the load installs the new one.
		if(infoPanel != null)
			infoPanel.stopMonitoring(ident);
		newInfoPanel = panel;
		newTitle = title;
		viewer.startWaiting();
		loadThread = new InfoPanelLoadThread(this, "LoadThread"); //$NON-NLS-1$
		loadThread.start();
	}

	/**
	 * The container is rebuilt only when a different panel is pending; otherwise only refresh
	 * runs. Example: node "Avaya SIP Endpoints" with a panel titled "List" gives the label "Avaya
	 * SIP Endpoints - List".
	 */
	void showNewInfoPanel() {
		if(newInfoPanel != infoPanel) {
			infoPanel = newInfoPanel;
			jInfoPanelContainer.removeAll();
			jInfoPanelContainer.add(infoPanel, BorderLayout.CENTER);
			jInfoPanelContainer.revalidate();
			jInfoPanelContainer.repaint();
			jTitleLabel.setText(newTitle + " - " + infoPanel.getTitle()); //$NON-NLS-1$
			// The reset button is shown only for panels that report they can reset extensions.
			jFooterPanel.jResetButton.setVisible(infoPanel.canResetExtension());
		}
		infoPanel.refresh();
		viewer.stopWaiting();
	}

	/**
	 * Das neue Panel konnte nicht geladen werden: das alte bleibt, der Fehler steht in der Statuszeile.
	 */
	void recoverOldInfoPanel(SSACommException e) {
		// Pointing the pending panel back at the shown one discards the failed panel.
		newInfoPanel = infoPanel;
		viewer.stopWaiting();
		viewer.setStatusBarText(e.getLocalizedMessage(), SSAViewer.EXCLAMATION_ICON);
	}

	/**
	 * Führt die Aufgabe im Lade-Thread aus.
	 */
	public void startInLoadThread(Runnable task) {
		viewer.startWaiting();
		// Reuses the loadThread field, so the periodic reload also waits for this task.
		loadThread = new TaskLoadThread(this, "LoadThread", task); //$NON-NLS-1$
		loadThread.start();
	}

	public void setResetButtonText(String text) {
		jFooterPanel.jResetButton.setText(text);
	}

	/**
	 * Holt die Portgruppen neu und baut danach den Baum neu auf.
	 */
	public void checkDataForNavTreeChilds() throws SSACommException {
		getSession().retrieveTrunkNumbers(getStatusProgressBar(), 30);
		// The rebuild is queued on the Swing event thread, while the data retrieval runs on the
		// calling thread.
		refreshTreeLater();
	}

	void refreshTreeLater() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				refreshTree(null, null);
			}
		});
	}

	/**
	 * Baut den Baum aus den Daten der Sitzung neu auf; aufgeklappte Knoten und die Auswahl bleiben.
	 * @param selectIdent danach auszuwählender Knoten oder null
	 * @param expandIdent danach aufzuklappender Knoten oder null
	 */
	public void refreshTree(String selectIdent, String expandIdent) {
		// Selection and expanded nodes are saved as ident strings, because the node objects are
		// replaced by createTree.
		SSATreeNode selected = (SSATreeNode)jNavTree.getLastSelectedPathComponent();
		Vector expanded = new Vector();
		Enumeration paths = jNavTree.getExpandedDescendants(new TreePath(treeModel.getRoot()));
		// getExpandedDescendants returns null when nothing is expanded.
		while(paths != null && paths.hasMoreElements())
			expanded.add(((SSATreeNode)((TreePath)paths.nextElement()).getLastPathComponent()).getIdent());
		refreshingTree = true;
		try {
			treeModel.setRoot(createTree());
			for(int i = 0; i < expanded.size(); i++)
				expand((String)expanded.get(i));
			// The old selection is found again by ident. If it is gone, nothing is selected and
			// currentNode keeps the old node object.
			TreePath path = selected == null ? null : getTreePathForIdent(selected.getIdent());
			if(path != null) {
				jNavTree.setSelectionPath(path);
				// currentNode must point into the new tree so that later reloads and lookups use
				// live nodes.
				currentNode = (SSATreeNode)path.getLastPathComponent();
			}
		}
		finally {
			// Reset in finally, so a failure during the rebuild does not leave selection events
			// ignored for good.
			refreshingTree = false;
		}
		// Runs after the flag is cleared, so the selection made by navigateTo fires valueChanged
		// and loads that node's panel.
		if(expandIdent != null)
			expand(expandIdent);
		if(selectIdent != null)
			navigateTo(selectIdent);
	}

	/**
	 * Builds a root "System" with one list node for each IP port group type, 7 or 8, that has
	 * groups. Type 8, for example, maps to SIP_LIST_IDENTS[1]. Each extension becomes a child
	 * whose ident is the path 0, group index, 8, 1, extension index; group 3 and extension 12 give
	 * "0.3.8.1.12". The children have no panel class, so they get the dummy panel.
	 */
	private SSATreeNode createTree() {
		SSATreeNode root = new SSATreeNode("ROOT", "System", null); //$NON-NLS-1$ //$NON-NLS-2$
		PortGroups portGroups = getSession().getSw().getPortGroups();
		// With no port groups, the loop does not run and the tree is just the root.
		for(int type = 7; type <= 8 && portGroups != null; type++) {
			PortGroup[] groups = portGroups.getVoipExtGroups(new IpGroupTypeEnum(new Cardinal(type)));
			if(groups.length == 0)
				continue;
			String ident = SIP_LIST_IDENTS[type - 7];
			SSATreeNode listNode = new SSATreeNode(ident, ident, InfoSIPExtensionList.class.getName());
			listNode.properties.put("Ident", ident); //$NON-NLS-1$
			root.add(listNode);
			for(int i = 0; i < groups.length; i++) {
				ExtensionGroup eg = groups[i].getExtensionsGroup();
				// Groups without an extension group or extension list add no children, but their
				// list node still exists.
				if(eg == null || eg.getExtensions() == null)
					continue;
				for(Iterator iter = eg.getExtensions().values().iterator(); iter.hasNext();) {
					ExtensionGroup.ExtensionEntry entry = (ExtensionGroup.ExtensionEntry)iter.next();
					listNode.add(new SSATreeNode(new Identifier(new int[] {0, groups[i].getIndex(), 8, 1, entry.getIndex()}).toString(),
							entry.getDefaultNumber(), null));
				}
			}
		}
		return root;
	}

	/**
	 * Breadth-first from the root; the first node with an equal ident wins, and null means there
	 * is none.
	 */
	TreePath getTreePathForIdent(String ident) {
		for(Enumeration e = ((SSATreeNode)treeModel.getRoot()).breadthFirstEnumeration(); e.hasMoreElements();) {
			SSATreeNode node = (SSATreeNode)e.nextElement();
			if(node.getIdent().equals(ident))
				return new TreePath(node.getPath());
		}
		return null;
	}

	public void expand(String ident) {
		TreePath path = getTreePathForIdent(ident);
		if(path != null)
			jNavTree.expandPath(path);
	}

	public void navigateTo(String ident) {
		TreePath path = getTreePathForIdent(ident);
		if(path != null) {
			// Selecting fires valueChanged, which loads the node's panel unless a tree refresh is
			// running.
			jNavTree.setSelectionPath(path);
			jNavTree.scrollPathToVisible(path);
		}
	}

	/**
	 * Knoten des Navigationsbaums
	 */
	static class SSATreeNode extends DefaultMutableTreeNode {

		private static final long serialVersionUID = 1L;

		private final String ident;

		/**
		 * Klasse des Info-Panels, null für das Dummy-Panel
		 */
		private String infoPanelClassName;

		/**
		 * Passed to the info panel constructor; list nodes carry their ident under "Ident".
		 */
		final Hashtable properties = new Hashtable();

		SSATreeNode(String ident, String title, String infoPanelClassName) {
			// The title becomes the user object, so toString returns it and it serves as the
			// node's title.
			super(title);
			this.ident = ident;
			this.infoPanelClassName = infoPanelClassName;
		}

		String getIdent() {
			return ident;
		}

		void setInfoPanelClassName(String infoPanelClassName) {
			this.infoPanelClassName = infoPanelClassName;
		}
	}

	/**
	 * Fußzeile: Pause hält das periodische Auffrischen an, Reset setzt Nebenstellen zurück.
	 */
	class FooterPanel extends JPanel {

		private static final long serialVersionUID = 1L;

		/**
		 * Mirrors the pause toggle; actionPerformed updates it on each click.
		 */
		boolean pauseMode = false;

		final JToggleButton jPauseButton = new JToggleButton(MainProp.getString("MainSplitPane.3")); //$NON-NLS-1$

		final JButton jResetButton = new JButton();

		FooterPanel() {
			super(new FlowLayout(FlowLayout.RIGHT));
			// Hidden until showNewInfoPanel installs a panel that can reset extensions.
			jResetButton.setVisible(false);
			jResetButton.addActionListener(MainSplitPane.this);
			jPauseButton.addActionListener(MainSplitPane.this);
			add(jResetButton);
			add(jPauseButton);
		}
	}

	/**
	 * Panel eines Knotens, dessen Daten beim Neuladen nicht mehr zu holen waren
	 */
	public static class InfoNoLongerValid extends SSAInfoPanel {

		private static final long serialVersionUID = 1L;

		public InfoNoLongerValid(Hashtable params) {
			super(params);
			add(new JLabel(MainProp.getString("MainSplitPane.9"), SwingConstants.CENTER), BorderLayout.CENTER); //$NON-NLS-1$
		}

		public String getTitle() {
			return MainProp.getString("MainSplitPane.8"); //$NON-NLS-1$
		}

		/**
		 * This panel shows only a fixed text, so loading, refreshing and stopping do nothing.
		 */
		public void loadInitialData(boolean reload) {
		}

		public void refresh() {
		}

		public void stopMonitoring(String newNodeIdent) {
		}
	}

	/**
	 * Prüft jede Sekunde, ob der zuletzt empfangene Block den Eingangspuffer (1500 Byte) gefüllt hat,
	 * und zeigt das am aktuellen Panel an.
	 */
	static class OverloadProtectionTask extends TimerTask {

		final MainSplitPane splitPane;

		/**
		 * Written on the timer thread and handed to OverloadNotice, which runs on the event
		 * thread.
		 */
		boolean overload = false;

		OverloadProtectionTask(MainSplitPane pane) {
			splitPane = pane;
		}

		public void run() {
			Session session = splitPane.getSession();
			// Short-circuit: when offline, getConnection is not called and overload is false. It
			// is true only when the current block has reached the input buffer size.
			overload = session.isOnline() && session.getConnection().getCurrentBlockSize() >= OnlineConnection.IN_BUFFER_SIZE;
			// Posted every second, even when the value is unchanged.
			SwingUtilities.invokeLater(new OverloadNotice(this));
		}
	}
}
