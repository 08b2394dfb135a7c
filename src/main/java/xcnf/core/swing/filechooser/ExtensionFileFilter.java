package xcnf.core.swing.filechooser;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders and the files with the extension of a {@link FileType}.
 */
public class ExtensionFileFilter extends FileFilter {

	/** The kinds of files the program reads and writes. */
	public enum FileType {
		XML_EXCHANGE("XML-Austauschdateien (*.xml)", ".xml");

		private final String description;
		private final String extension;

		private FileType(String description, String extension) {
			this.description = description;
			this.extension = extension;
		}
	}

	private final FileType fileType;

	public ExtensionFileFilter(FileType fileType) {
		this.fileType = fileType;
	}

	@Override
	public boolean accept(File file) {
		// Folders pass so the user can move between them. The name is lowercased, so FILE.XML
		// matches too, and an extension constant must therefore be lowercase.
		return file.isDirectory() || file.getName().toLowerCase().endsWith(fileType.extension);
	}

	@Override
	public String getDescription() {
		return fileType.description;
	}
}
