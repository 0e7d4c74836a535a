/*
 * Base window for plugins that registers itself with ImageJ's WindowManager and builds a File,
 * Options and "?" menu bar. The constructor uses ImageJ's icon and Mac menu bar only when an
 * ImageJ instance exists. Both the window close button and the Exit item end in quit(), which
 * unregisters and disposes the frame. Subclasses supply displayAbout() and can add items to the
 * existing menus through getMenu().
 */
package timestamps.shared;

import ij.IJ;
import ij.ImageJ;
import ij.Menus;
import ij.WindowManager;
import ij.plugin.frame.Recorder;

import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public abstract class IJFrame extends JFrame {

	/**
	 * Null when ImageJ is not running, so every use below checks it first.
	 */
	protected ImageJ ij = IJ.getInstance();
	protected JMenuBar menuBar;

	public IJFrame(final String title) {

		// Application window
		final Image icon = ij != null ? ij.getIconImage() : null;
		if (icon != null) {
			setIconImage(icon);
		}
		setTitle(title);
		setLocationRelativeTo(null);
		// The window itself is not hidden or disposed on close; the windowClosing listener calls
		// quit() instead, so the frame is also removed from WindowManager.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		WindowManager.addWindow(this);
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(final WindowEvent we) {
				if (we.getSource() == IJFrame.this) {
					quit();
					// Only the close button records "Close" in the macro recorder; the Exit menu
					// item calls quit() without recording.
					if (ij != null && Recorder.record) {
						Recorder.record("run", "Close");
					}
				}
			}

			@Override
			public void windowActivated(final WindowEvent we) {
				// On macOS with ImageJ running, ImageJ's AWT menu bar is set on this frame each
				// time it is activated.
				if (ij != null && IJ.isMacintosh()) {
					IJ.wait(10);
					setMenuBar(Menus.getMenuBar());
				}
				// Activation and focus both make this frame ImageJ's current window.
				WindowManager.setWindow(IJFrame.this);
			}
		});
		addFocusListener(new FocusAdapter() {

			@Override
			public void focusGained(final FocusEvent e) {
				WindowManager.setWindow(IJFrame.this);
			}
		});

		// Menu bar
		menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		JMenu fileMenu;
		JMenuItem exitItem;
		fileMenu = new JMenu("File");
		fileMenu.setMnemonic(KeyEvent.VK_F);
		menuBar.add(fileMenu);
		exitItem = new JMenuItem();
		exitItem.setAction(new ActionExit());
		exitItem.setToolTipText("Quits the plugin");
		fileMenu.add(exitItem);
		JMenu optionsMenu;
		JCheckBoxMenuItem onTopItem;
		optionsMenu = new JMenu("Options");
		optionsMenu.setMnemonic(KeyEvent.VK_O);
		menuBar.add(optionsMenu);
		onTopItem = new JCheckBoxMenuItem();
		onTopItem.setAction(new ActionOnTop());
		onTopItem.setToolTipText("Keeps the plugin in the desktop foreground");
		optionsMenu.add(onTopItem);
		// The glue pushes the "?" menu to the right edge of the bar.
		menuBar.add(Box.createHorizontalGlue());
		JMenu helpMenu;
		JMenuItem aboutItem;
		helpMenu = new JMenu("?");
		helpMenu.setMnemonic(KeyEvent.VK_H);
		menuBar.add(helpMenu);
		aboutItem = new JMenuItem();
		aboutItem.setAction(new ActionAbout());
		helpMenu.add(aboutItem);

	}

	protected abstract void displayAbout();

	/**
	 * Linear search by exact label, e.g. "Options" returns the Options menu; returns null when no
	 * menu has that label.
	 */
	protected JMenu getMenu(final String menu) {
		JMenu item;
		for (int i = 0; i < menuBar.getMenuCount(); i++) {
			item = menuBar.getMenu(i);
			if (item != null && item.getText().equals(menu)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Overrides that skip this call leave the frame registered with WindowManager and undisposed.
	 */
	protected void quit() {
		WindowManager.removeWindow(this);
		dispose();
	}


	// -- Actions


	@SuppressWarnings("serial")
	protected class ActionAbout extends AbstractAction {

		ActionAbout() {
			super("About...");
			putValue(Action.ACTION_COMMAND_KEY, "ABOUT_CMD");
			putValue(Action.ACCELERATOR_KEY,
					KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.ALT_DOWN_MASK));
		}

		@Override
		public void actionPerformed(final ActionEvent evt) {
			displayAbout();
		}
	}

	@SuppressWarnings("serial")
	protected class ActionExit extends AbstractAction {

		ActionExit() {
			super("Exit");
			putValue(Action.ACTION_COMMAND_KEY, "EXIT_CMD");
			putValue(Action.ACCELERATOR_KEY,
					KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, KeyEvent.ALT_DOWN_MASK));
		}

		@Override
		public void actionPerformed(final ActionEvent evt) {
			quit();
		}
	}

	@SuppressWarnings("serial")
	protected class ActionOnTop extends AbstractAction {

		ActionOnTop() {
			super("Always on top");
			putValue(Action.ACTION_COMMAND_KEY, "ON_TOP_CMD");
			putValue(Action.ACCELERATOR_KEY,
					KeyStroke.getKeyStroke(KeyEvent.VK_T, KeyEvent.ALT_MASK));
			// Starts unchecked; the check box item updates SELECTED_KEY before actionPerformed, so
			// the value read there is the new state.
			putValue(Action.SELECTED_KEY, false);
		}

		@Override
		public void actionPerformed(final ActionEvent evt) {
			setAlwaysOnTop((Boolean) getValue(Action.SELECTED_KEY));
		}
	}

}
