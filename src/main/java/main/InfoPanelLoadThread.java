/*
 * Background thread that prepares the split pane's new info panel away from the Swing event
 * thread. It loads initial data only when the session is online, starts the panel's data object
 * listeners either way, and then has the pane show the panel. An SSACommException makes the pane
 * restore the previous panel instead.
 */
package main;

import comm.SSACommException;

import javax.swing.SwingUtilities;

final class InfoPanelLoadThread extends Thread {
    final MainSplitPane splitPane;

    InfoPanelLoadThread(MainSplitPane pane, String name) {
        super(name);
        splitPane = pane;
    }

    public void run() {
        MainSplitPane.logger.fine("enter load thread");
        try {
            if (splitPane.getSession().isOnline()) {
                // Load the initial data
                splitPane.newInfoPanel.loadInitialData(false);
            }
            // Start data objects listeners
            splitPane.newInfoPanel.startDataObjectListeners();
            // Showing or recovering a panel touches Swing components, so both outcomes are queued
            // onto the event thread rather than run here.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    splitPane.showNewInfoPanel();
                }
            });
        } catch (SSACommException e) {
            MainSplitPane.logger.info(e.getLocalizedMessage());
            MainSplitPane.logger.throwing("loadThread", "run", e);
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    splitPane.recoverOldInfoPanel(e);
                }
            });
        }
        MainSplitPane.logger.fine("leave load thread");
    }
}
