package main;

import javax.swing.SwingUtilities;

/**
 * Thread to reload the data of the current info panel
 *
 */
final class ReloadThread extends Thread {
    final MainSplitPane splitPane;

    // local field to reload all data on the screen too, see parameter reload
    // to .loadInitialData be sure it's set if data has to be reloaded
    // from the module
    private final boolean reload;
    private final MainSplitPane.SSATreeNode ssaNode;

    ReloadThread(MainSplitPane pane, String ident, boolean reload,
                 MainSplitPane.SSATreeNode ssaNode) {
        super(ident);
        splitPane = pane;
        this.reload = reload;
        this.ssaNode = ssaNode;
    }

    /**
     * Reloads whatever infoPanel holds when the thread runs.
     */
    public void run() {
        MainSplitPane.logger.fine("enter reload thread");
        try {
            // When offline, only the refresh on the event thread happens.
            if (splitPane.getSession().isOnline()) {
                splitPane.infoPanel.loadInitialData(reload);
            }

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // refresh the info panel unless paused
                    if (!splitPane.jFooterPanel.pauseMode) {
                        splitPane.infoPanel.refresh();
                    }
                }
            });

        } catch (Exception e) {
            // Mark the node's info panel as no longer valid and reselect it
            ssaNode.setInfoPanelClassName(MainSplitPane.InfoNoLongerValid.class.getName());
            // Clearing first makes the following setSelectionPath count as a change even for the
            // same path, so the node is rebuilt as InfoNoLongerValid.
            splitPane.jNavTree.clearSelection();
            splitPane.jNavTree.
            setSelectionPath(splitPane.getTreePathForIdent(ssaNode.
                                                      getIdent()));
        }
        // Waiting ends here after success and after a caught exception.
        splitPane.viewer.stopWaiting();
        MainSplitPane.logger.fine("leave reload thread");
    }
}
