/*
 * Key handler for the split pane's navigation tree. "+" expands and "-" collapses the selected
 * path. Ctrl-I selects the tree root and opens the Java info panel. Any other key records in the
 * pane's navKeyPressed flag whether it was an action key.
 */
package main;

import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Hashtable;

import javax.swing.tree.TreePath;

import views.InfoJava;

final class NavTreeKeyListener extends KeyAdapter {
    final MainSplitPane splitPane;

    NavTreeKeyListener(MainSplitPane pane) {
        splitPane = pane;
    }

    public void keyPressed(KeyEvent e) {
        TreePath selPath = splitPane.jNavTree.getSelectionPath();
 
        // If the path is not collapsed, "+" falls through to the last branch as a non-action key
        // and clears navKeyPressed; "-" on a path that is not expanded does the same.
        if ((e.getKeyChar() == '+') && (splitPane.jNavTree.isCollapsed(selPath))) {
            splitPane.jNavTree.expandPath(selPath);
            return;
        } else if ((e.getKeyChar() == '-') && (splitPane.jNavTree.
                                  isExpanded(selPath))) {
            splitPane.jNavTree.collapsePath(selPath);
            return;
        } else if (e.getKeyCode() == KeyEvent.VK_I && 
                   (e.getModifiersEx() & InputEvent.CTRL_DOWN_MASK) > 0) {
        	// Ctrl-I pressed
            splitPane.navKeyPressed = false;
            splitPane.jNavTree.
            setSelectionPath(new TreePath(splitPane.jNavTree.getModel().
                                          getRoot()));
            Hashtable<String, String> properties = new Hashtable<String, String>();
            splitPane.setInfoPanelWithNewNode(InfoJava.class.getName(),
		                                          "Java Info",
		                                          properties,
		                                          "JAVA_INFO");
        } else {
            
            // Action keys are keys that produce no character, such as the arrows, Home or Page Up.
            // Only these set the flag to true.
            if (e.isActionKey()) {
        	// This handles cursor keys and keypad navigation
                splitPane.navKeyPressed = true;
            } else {
                splitPane.navKeyPressed = false;
            }
        }
    }
}
