/*
 * An info panel titled "Dummy" whose load, refresh and stop-monitoring hooks do nothing, so
 * showing it fetches no data; it only keeps the owning split pane.
 */
package main;

import java.util.Hashtable;

import views.SSAInfoPanel;

final class DummyInfoPanel extends SSAInfoPanel {
    private static final long serialVersionUID = -4961340979407278841L;
    final MainSplitPane splitPane;

    DummyInfoPanel(MainSplitPane pane, Hashtable properties) {
        super(properties);
        splitPane = pane;
    }

    public String getTitle() {
        return "Dummy";
    }

    public void loadInitialData(boolean reload) {
    }

    public void refresh() {
    }

    public void stopMonitoring(String newNodeIdent) {
    }
}
