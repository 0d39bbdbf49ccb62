/*
 * Sends one session command per identifier, in array order, on the thread that runs it. A failed
 * command is only logged, so the remaining identifiers are still processed.
 */
package views;

import comm.SSACommException;

import data.Identifier;

/**
 * Setzt die ausgewählten Nebenstellen einzeln zurück (im Lade-Thread); null wird übergangen.
 */
final class ResetExtensions implements Runnable {
	final InfoSIPExtensionList panel;
	private final Identifier[] ids;

	ResetExtensions(InfoSIPExtensionList panel, Identifier[] ids) {
		this.panel = panel;
		this.ids = ids;
	}

	public void run() {
		for(int i = 0; i < ids.length; i++) {
			if(ids[i] == null)
				continue;
			try {
				SSAInfoPanel.mainPane.getSession().sendCommand(ids[i]);
			}
			catch(SSACommException e) {
				InfoSIPExtensionList.logger.warning("Reset " + ids[i] + " failed: " + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
	}
}
