/*
 * Thread that runs a given Runnable in the background and then ends the viewer's waiting mode.
 */
package main;

final class TaskLoadThread extends Thread {
    final MainSplitPane splitPane;
    private final Runnable task;

    TaskLoadThread(MainSplitPane pane, String title,
               Runnable task) {
        super(title);
        splitPane = pane;
        this.task = task;
    }

    public void run() {
        MainSplitPane.logger.fine("enter load thread");
        try {
            task.run();
        } catch (Exception e) {
            MainSplitPane.logger.warning("Stop loading");
            MainSplitPane.logger.throwing(this.getClass().getName(),
                            "loadThread started by startInLoadThread", e);
        }
        // An Exception from the task is logged and swallowed, so this line is reached both on
        // success and on such failures.
        splitPane.viewer.stopWaiting();
        MainSplitPane.logger.fine("leave load thread");
    }
}
