/*
 * Timer task that restarts a connection. While holding the connection's lock, it drops the
 * connection's reconnect timer, closes an open socket, sets the state to idle and calls restart.
 */
package comm;

import java.io.IOException;
import java.util.TimerTask;

/**
 * Timer-Task für den automatischen Reconnect
 */
final class AutoReconnectTask extends TimerTask {
	final OnlineConnection connection;

	AutoReconnectTask(OnlineConnection connection) {
		this.connection = connection;
	}

	public void run() {
		synchronized(connection) {
			if(connection.autoReconnectTimer != null) {
				// der Timer-Thread endet nach diesem Task
				connection.autoReconnectTimer.cancel();
				// Cancelling and clearing under the same lock records that no reconnect is
				// scheduled any more.
				connection.autoReconnectTimer = null;
			}
			try {
				if(connection.sock != null && !connection.sock.isClosed())
					connection.sock.close();
			}
			catch(IOException e) {
				OnlineConnection.logger.fine(e.toString());
			}
			connection.state = OnlineConnection.STATE_IDLE;
			try {
				connection.restart();
			}
			catch(SSACommException e) {
				// A failed restart is only logged; no further reconnect is scheduled here.
				OnlineConnection.logger.warning("Auto reconnect failed: " + e.getMessage()); //$NON-NLS-1$
			}
		}
	}
}
