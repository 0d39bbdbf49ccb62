package main;

/**
 * Overload protection showing runnable
 */
final class MainSplitPaneClosure55 implements Runnable {
    final MainSplitPane.OverloadProtectionTask task;

    MainSplitPaneClosure55(MainSplitPane.OverloadProtectionTask task) {
        this.task = task;
    }

    public void run() {
        if (task.splitPane.infoPanel != null) {
            task.splitPane.infoPanel.setOverload(task.overload);
        }
    }
}
