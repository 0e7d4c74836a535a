package timestamps.shared;

import ij.IJ;

import java.awt.Component;
import java.awt.HeadlessException;
import java.awt.Image;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A subclass of {@link JFileChooser} that provides ImageJ's icon with dialogs.
 */
public class IJFileChooser extends JFileChooser {

	/**
	 * Every dialog this chooser shows, open or save, is built here, so all of them get the ImageJ
	 * window icon when ImageJ provides one.
	 */
	@Override
	protected JDialog createDialog(final Component parent) throws HeadlessException {
		final JDialog dialog = super.createDialog(parent);
		final Image icon = IJ.getInstance() != null ? IJ.getInstance().getIconImage() : null;
		if (icon != null) {
			dialog.setIconImage(icon);
		}
		return dialog;
	}

	/**
	 * Displays a generic {@link JFileChooser} configured so that the user can only
	 * select directories.
	 *
	 * @return the selected {@link File}, or {@code null} if the dialog was canceled
	 */
	public static File getDirectory() {
		// Uses a default title and starts in the user's home directory.
		return getDirectory("Select a directory...", new File(System.getProperty("user.home")));
	}

	/**
	 * Displays a generic {@link JFileChooser} configured so that the user can only
	 * select directories.
	 *
	 * @param title the file chooser dialog title
	 * @return the selected {@link File}, or {@code null} if the dialog was canceled
	 */
	public static File getDirectory(final String title) {
		return getDirectory(title, new File(System.getProperty("user.home")));
	}

	/**
	 * Displays a generic {@link JFileChooser} configured so that the user can only
	 * select directories.
	 *
	 * @param initial an initial {@link File} to show
	 * @return the selected {@link File}, or {@code null} if the dialog was canceled
	 */
	public static File getDirectory(final File initial) {
		return getDirectory("Select a directory...", initial);
	}

	/**
	 * Displays a generic {@link JFileChooser} configured so that the user can only
	 * select directories.
	 *
	 * @param title  the file chooser dialog title
	 * @param initial an initial {@link File} to show
	 * @return the selected {@link File}, or {@code null} if the dialog was canceled
	 */
	public static File getDirectory(final String title, final File initial) {
		IJFileChooser fc;
		fc = new IJFileChooser();
		fc.setDialogTitle(title);
		fc.setCurrentDirectory(initial);
		// With directories only and single selection, getSelectedFile returns the one chosen
		// directory.
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setMultiSelectionEnabled(false);
		// A null parent means the dialog is tied to no window; the call blocks until the user
		// closes it.
		final int value = fc.showOpenDialog(null);
		// Cancel and closing the window give other values, so both return null.
		if (value == JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFile();
		}
		return null;
	}

	/**
	 * Displays a generic {@link JFileChooser} configured to save a file.
	 *
	 * @param initial the initial directory or file
	 * @return the file or {@code null} if the dialog was canceled or the parent
	 *         directory of the selected file is not writable
	 */
	public static File saveFile(final File initial) {
		return saveFile("Select a file name", initial, null, null);
	}

	/**
	 * Displays a generic {@link JFileChooser} configured to save a file.
	 *
	 * @param initial the initial directory or file
	 * @param description a readable description of the file format
	 * @param extensions file extensions (e.g. "txt")
	 * @return the file or {@code null} if the dialog was canceled or the parent
	 *         directory of the selected file is not writable
	 */
	public static File saveFile(final File initial, final String description, final String[] extensions) {
		return saveFile("Select a file name", initial, description, extensions);
	}

	/**
	 * Displays a generic {@link JFileChooser} configured to save a file.
	 *
	 * @param title the file chooser dialog title
	 * @param initial the initial directory or file
	 * @param description a readable description of the file format
	 * @param extensions file extensions (e.g. "txt")
	 * @return the file or {@code null} if the dialog was canceled or the parent
	 *         directory of the selected file is not writable
	 */
	public static File saveFile(final String title, final File initial, final String description, final String[] extensions) {
		IJFileChooser fc;
		fc = new IJFileChooser();
		fc.setDialogTitle(title);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setMultiSelectionEnabled(false);
		// An existing directory opens the chooser inside it; anything else, including a name that
		// does not exist yet, is preselected as the file name.
		if (initial.isDirectory()) {
			fc.setCurrentDirectory(initial);
		} else {
			fc.setSelectedFile(initial);
		}
		// FileNameExtensionFilter rejects a null or empty extension array, so the filter is only
		// set when a description and at least one extension are given; otherwise the chooser's
		// default filter stays.
		if (description != null && extensions != null && extensions.length > 0) {
			fc.setFileFilter(new FileNameExtensionFilter(description, extensions));
		}
		final int value = fc.showSaveDialog(null);
		if (value == JFileChooser.APPROVE_OPTION) {
			final File f = fc.getSelectedFile();
			// The selected file need not exist and no overwrite prompt is shown; callers must ask.
			// An approved name in a read-only folder returns null, the same as cancel.
			if (f.getParentFile().canWrite()) {
				return f;
			}
		}
		return null;
	}

}
