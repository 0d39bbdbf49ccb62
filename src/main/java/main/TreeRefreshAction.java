/*
 * Action listener that refreshes the split pane's navigation tree. It puts the viewer into waiting
 * mode with a status text. It then starts a background thread, stored as the pane's loadThread,
 * which retrieves trunk numbers from the session when online. The tree refresh and the final
 * status text are then queued onto the Swing event thread. If retrieval fails with an
 * SSACommException, waiting is stopped there instead and an error status with an exclamation icon
 * is shown.
 */
package main;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.SwingUtilities;

import comm.SSACommException;

import prop.MainProp;

/**
 * Refresh the tree (each time new trunk numbers are available)
 */
final class TreeRefreshAction implements ActionListener {
    final MainSplitPane splitPane;

    TreeRefreshAction(MainSplitPane pane) {
        splitPane = pane;
    }

    public void actionPerformed(ActionEvent e) {
        splitPane.viewer.startWaiting();
        splitPane.viewer.setStatusBarTempText(MainProp.getString("MainSplitPane.150"), null);
        splitPane.loadThread =
            new Thread("RefreshTreeLoadThread") {
            public void run() {
                MainSplitPane.logger.finer("Start refresh tree loadThread");

                try {
                    // When offline, the retrieval is skipped but the tree is still refreshed.
                    if (splitPane.getSession().isOnline()) {
                        // Reload all trunk numbers for the current main node
                        splitPane.getSession().
                        retrieveTrunkNumbers(splitPane.viewer.getJStatusProgressBar(),
                                             30);
                    }
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // Tree and status bar updates touch Swing components, so they run here
                            // on the event thread rather than in the background thread.
                            splitPane.refreshTree(null, null);
                            splitPane.viewer.
                            setStatusBarTempTextAfterWaitingMode(MainProp.
                                                                 getString
                                                                 ("MainSplitPane.166"),
                                                                 null);
                        }
                    });
                } catch (SSACommException e) {
                    MainSplitPane.logger.warning("Read trunk numbers failed");
                    MainSplitPane.logger.throwing(this.getClass().getName(),
                                    "refreshTree", e);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // Ends the waiting mode started in actionPerformed before the error
                            // text replaces the temporary refresh message.
                            splitPane.viewer.stopWaiting();
                            splitPane.viewer.setStatusBarText(MainProp.
                                                              getString
                                                              ("MainSplitPane.155"),
                                                              SSAViewer.EXCLAMATION_ICON);
                        }
                    });
                }
                MainSplitPane.logger.finer("End refresh tree loadThread");
            }
            };
        splitPane.loadThread.start();
    }
}
