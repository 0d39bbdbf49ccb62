/*
 * Builds the main viewer window with its status bar and starts the link to the switch. main checks
 * the arguments, creates the window, shows it and then starts the connection. The Session created
 * in the constructor listens to that connection and reports back through the status methods here.
 * The status bar keeps a stored text and icon that reappear when the last nested waiting period
 * ends; temporary texts are shown only until then.
 */
package main;

import comm.OnlineConnection;
import comm.SSACommException;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import prop.MainProp;

/**
 * Hauptfenster des SSA-Viewers: Navigationsbaum mit Info-Panels und Statuszeile
 */
public class SSAViewer extends JFrame {

	private static final long serialVersionUID = 1L;

	static final Icon EXCLAMATION_ICON = new ImageIcon(SSAViewer.class.getResource("/images/exclamation.gif")); //$NON-NLS-1$

	final OnlineConnection connection;

	final Session session;

	final MainSplitPane mainPane;

	private final JLabel jStatusLabel = new JLabel(" "); //$NON-NLS-1$

	private final JProgressBar jStatusProgressBar = new JProgressBar();

	/**
	 * Text und Symbol der Statuszeile außerhalb des Wartemodus
	 */
	private String statusText = " "; //$NON-NLS-1$
	private Icon statusIcon = null;

	/**
	 * Anzahl der laufenden startWaiting()-Aufrufe
	 */
	private int waitCount = 0;

	public SSAViewer(String host, int basePort, String user, String password) {
		super(MainProp.getString("SSAViewer.0") + " - " + host); //$NON-NLS-1$ //$NON-NLS-2$
		// The connection must exist before the Session, because the Session constructor registers
		// itself as a listener on it.
		connection = new OnlineConnection(host, basePort, user, password, false, true, ""); //$NON-NLS-1$
		session = new Session(this, connection);
		mainPane = new MainSplitPane(this);
		JPanel statusBar = new JPanel(new BorderLayout());
		statusBar.add(jStatusLabel, BorderLayout.CENTER);
		statusBar.add(jStatusProgressBar, BorderLayout.EAST);
		getContentPane().add(mainPane, BorderLayout.CENTER);
		getContentPane().add(statusBar, BorderLayout.SOUTH);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		// Window listeners run before the default close operation, so the connection is cancelled
		// before the exit.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				connection.cancel();
			}
		});
		setSize(1100, 650);
	}

	/**
	 * @return {major, minor, maint, special, build}
	 */
	public static long[] getVersion() {
		return new long[] {1, 0, 0, 0, 1};
	}

	public JProgressBar getJStatusProgressBar() {
		return jStatusProgressBar;
	}

	/**
	 * Stores the text and icon as the lasting status, which stopWaiting restores, and shows them
	 * at once.
	 */
	public void setStatusBarText(String text, Icon icon) {
		statusText = text;
		statusIcon = icon;
		showStatus(text, icon);
	}

	/**
	 * Zeigt den Text, bis der Wartemodus endet.
	 */
	public void setStatusBarTempText(String text, Icon icon) {
		// Leaves the stored status alone, so this text is replaced by the stored one the next time
		// the wait count drops to zero.
		showStatus(text, icon);
	}

	/**
	 * Beendet den Wartemodus und zeigt dann den Text.
	 */
	public void setStatusBarTempTextAfterWaitingMode(String text, Icon icon) {
		// Ends one waiting level first. If that was the last level, stopWaiting shows the stored
		// status, and this text then overwrites it right away.
		stopWaiting();
		showStatus(text, icon);
	}

	private void showStatus(String text, Icon icon) {
		jStatusLabel.setText(text);
		jStatusLabel.setIcon(icon);
	}

	public synchronized void startWaiting() {
		// Calls nest, and only the first one sets the wait cursor. For example, two calls raise
		// the count to 2, and the cursor was already set by the first.
		if(waitCount++ == 0)
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public synchronized void stopWaiting() {
		// The count > 0 guard keeps extra calls from driving the count negative. Only the step
		// from 1 to 0 restores the cursor, resets the progress bar to 0 and shows the stored
		// status again; with a count of 2, one call only lowers it to 1.
		if(waitCount > 0 && --waitCount == 0) {
			setCursor(Cursor.getDefaultCursor());
			jStatusProgressBar.setValue(0);
			showStatus(statusText, statusIcon);
		}
	}

	/**
	 * Start: host user password [basePort]
	 */
	public static void main(String[] args) {
		if(args.length < 3) {
			System.err.println(MainProp.getString("SSAViewer.1")); //$NON-NLS-1$
			return;
		}
		// Without a fourth argument the default base port is used. A non-numeric port becomes -1,
		// which the range check below rejects with the same message as an out-of-range number.
		int basePort = OnlineConnection.SERVICE_BASE_PORT;
		try {
			if(args.length > 3)
				basePort = Integer.parseInt(args[3]);
		}
		catch(NumberFormatException e) {
			basePort = -1;
		}
		if(basePort < OnlineConnection.SERVICE_BASE_PORT_MIN || basePort > OnlineConnection.SERVICE_BASE_PORT_MAX) {
			System.err.println(MessageFormat.format(MainProp.getString("SSAViewer.2"), args[3], //$NON-NLS-1$
					Integer.toString(OnlineConnection.SERVICE_BASE_PORT_MIN), Integer.toString(OnlineConnection.SERVICE_BASE_PORT_MAX)));
			return;
		}
		SSAViewer viewer = new SSAViewer(args[0], basePort, args[1], args[2]);
		viewer.setVisible(true);
		// If the start fails, the window stays open and the error message is shown with the
		// exclamation icon.
		try {
			viewer.connection.start();
		}
		catch(SSACommException e) {
			viewer.setStatusBarText(e.getLocalizedMessage(), EXCLAMATION_ICON);
		}
	}
}
