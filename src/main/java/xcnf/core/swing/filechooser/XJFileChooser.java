package xcnf.core.swing.filechooser;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import xcnf.core.context.ViewContext;

/**
 * A file chooser that returns the chosen path as text.
 */
public class XJFileChooser extends JFileChooser {

	private static final long serialVersionUID = 1L;

	/**
	 * @param context       the view context the chooser is opened in
	 * @param dialogType    {@link JFileChooser#OPEN_DIALOG} or {@link JFileChooser#SAVE_DIALOG}
	 * @param selectionMode {@link JFileChooser#FILES_ONLY}, {@link JFileChooser#DIRECTORIES_ONLY}
	 *                      or {@link JFileChooser#FILES_AND_DIRECTORIES}
	 */
	public XJFileChooser(ViewContext context, int dialogType, int selectionMode) {
		super();
		setDialogType(dialogType);
		setFileSelectionMode(selectionMode);
	}

	/** Adds the filter and makes it the active one. */
	public void addFilter(FileFilter filter) {
		addChoosableFileFilter(filter);
		setFileFilter(filter);
	}

	/** Shows the chooser and returns the absolute path chosen, or null when cancelled. */
	public String getSelectedPath(Component parent) {
		// A null button text keeps the dialog type set in the constructor (open or save) and its
		// button text.
		if (showDialog(parent, null) != APPROVE_OPTION) {
			return null;
		}
		File file = getSelectedFile();
		// This is null also where the approval left no file selected. Otherwise it is the absolute
		// path of the chosen file.
		return file == null ? null : file.getAbsolutePath();
	}
}
