/*
 * Top-level window that moves focus to its content when opened and ends the program through
 * AppUtil when closed. Its key, action and other mouse callbacks do nothing.
 */
package app.frame;

import hal8999.editor.AppUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;

public final class MainFrame extends JFrame implements ActionListener, KeyListener, MouseListener
{

	/**
	 * super is not called, so window listeners and the default close operation never see these
	 * events; other event IDs are dropped.
	 */
	@Override
	protected final void processWindowEvent(final WindowEvent e)
	{
		switch(e.getID())
		{
		case WindowEvent.WINDOW_OPENED:
			// Focus goes to the content pane and then the frame itself once the window is visible,
			// because focus requests before opening have no target.
			getContentPane().requestFocus();
			requestFocus();
			break;

		case WindowEvent.WINDOW_CLOSING:
			AppUtil.exitWithMessage("*** bye ***\n");
			break;
		}
	}

	public final void keyPressed(final KeyEvent e)
	{}

	public final void keyReleased(final KeyEvent e)
	{}

	public final void keyTyped(final KeyEvent e)
	{}

	public final void actionPerformed(final ActionEvent e)
	{}

	public final void mouseClicked(final MouseEvent e)
	{}

	public final void mousePressed(final MouseEvent e)
	{
		if(e.isPopupTrigger())
		{
			final JPopupMenu menu = null;
			menu.show((JComponent)e.getSource(), e.getX(), e.getY());
			e.consume();
		}
	}

	public final void mouseReleased(final MouseEvent e)
	{
		if(e.isPopupTrigger())
		{
			final JPopupMenu menu = null;
			menu.show((JComponent)e.getSource(), e.getX(), e.getY());
			e.consume();
		}
	}

	public final void mouseEntered(final MouseEvent e)
	{}

	public final void mouseExited(final MouseEvent e)
	{}

}
