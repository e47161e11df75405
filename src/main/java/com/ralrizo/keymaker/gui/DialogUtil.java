/*
 * Binds the Escape key, whenever the dialog's window has focus, to an action that posts a
 * WINDOW_CLOSING event. Escape therefore behaves like the title-bar close box and follows the
 * dialog's default close operation.
 */
package com.ralrizo.keymaker.gui;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * Functions used by all dialogs.
 */
public class DialogUtil 
{
	/**
	 * Attach an action handler for the ESC key,
	 * closing the dialog when pressed.
	 */
	static void installEscapeHandler(final JDialog dialog)
	{
		AbstractAction action = new AbstractAction()
		{
			public void actionPerformed(ActionEvent e)
			{
				dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
			}				
		};
		
		KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		// The action object serves as its own ActionMap key, linking it to the InputMap entry
		// below.
		dialog.getRootPane().getActionMap().put(action, action);
		dialog.getRootPane().
			getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
				put(key, action);
	}
}
