/*
 * Mouse handler for the navigation tree: every press clears the split pane's navKeyPressed flag,
 * so it no longer reports a key press after a click.
 */
package main;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class NavTreeMouseListener extends MouseAdapter {
    final MainSplitPane splitPane;

    NavTreeMouseListener(MainSplitPane pane) {
        splitPane = pane;
    }

    public void mousePressed(MouseEvent e) {
        splitPane.navKeyPressed = false;
        if ((e.getPoint().getX() < 5) && (e.getPoint().getY() < 5)) {
            e.getModifiers();
        }
    }
}
