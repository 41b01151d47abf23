/*
 * Swing action that calls end() on the EmulatorControl given at construction each time it fires,
 * ignoring the event itself.
 */
package hal8999.editor;

import hal8999.device.EmulatorControl;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

final class DelegatingAction extends AbstractAction {
	private EmulatorControl command;

	DelegatingAction(EmulatorControl command) {
		this.command = command;
	}

	public final void actionPerformed(ActionEvent event) {
		this.command.end();
	}
}
