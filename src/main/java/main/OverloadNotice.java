/*
 * Runnable that passes an overload protection task's overload value to the split pane's current
 * info panel, doing nothing while that panel is null.
 */
package main;

/**
 * Overload protection showing runnable
 */
final class OverloadNotice implements Runnable {
    final MainSplitPane.OverloadProtectionTask task;

    OverloadNotice(MainSplitPane.OverloadProtectionTask task) {
        this.task = task;
    }

    public void run() {
        if (task.splitPane.infoPanel != null) {
            task.splitPane.infoPanel.setOverload(task.overload);
        }
    }
}
