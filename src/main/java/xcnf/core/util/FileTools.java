package xcnf.core.util;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import xcnf.core.context.ViewContext;
import xcnf.core.view.export.FileDialog;

/**
 * Choosing and writing files.
 */
public final class FileTools {

	/** Writes the content of a file to the given path. */
	@FunctionalInterface
	public interface PathWriter {
		void write(Path path) throws IOException;
	}

	/** Writes the content of a zip file into the given zip file system. */
	@FunctionalInterface
	public interface ZipWriter {
		void write(FileSystem zipFileSystem) throws IOException;
	}

	private FileTools() {
	}

	/**
	 * Writes the file through a temporary file of its name in a temporary folder beside it, which
	 * replaces the target only when the writer has finished: a failed write leaves a former file as
	 * it was.
	 */
	public static void writeToPath(Path target, PathWriter writer) throws IOException {
		Path absolute = target.toAbsolutePath();
		// A fresh folder in the target's own directory keeps the temporary file on the target's
		// file system. The folder's name starts with the target's file name.
		Path folder = Files.createTempDirectory(absolute.getParent(), absolute.getFileName().toString());
		// The temporary file has the target's name, so a writer that looks at the name sees the
		// real one.
		Path temp = folder.resolve(absolute.getFileName());
		try {
			writer.write(temp);
			// The move is reached only when the writer finished without exception, so a failure
			// leaves the target as it was.
			Files.move(temp, absolute, StandardCopyOption.REPLACE_EXISTING);
		} finally {
			// After a move the temporary file is gone, and after a failure it is removed here. The
			// writer must leave nothing else in the folder, or deleting it fails.
			Files.deleteIfExists(temp);
			Files.delete(folder);
		}
	}

	/** Writes a new zip file (replacing a former one) through its zip file system. */
	public static void writeToNewZipFileSystem(Path zipFile, ZipWriter writer) throws IOException {
		writeToPath(zipFile, temp -> {
			// The jar: scheme opens the temporary path with the zip file system provider, and
			// "create" makes a new archive.
			URI uri = URI.create("jar:" + temp.toUri());
			// Closing the zip file system writes the archive, so the close happens inside the
			// writer, before the file is moved into place.
			try (FileSystem zipFileSystem = FileSystems.newFileSystem(uri, Map.of("create", "true"))) {
				writer.write(zipFileSystem);
			}
		});
	}

	/**
	 * Asks for the file to save to, starting with <code>defaultFile</code>; the extension of the
	 * filter is appended to a name without it, and an existing file is only overwritten when the
	 * user confirms. Returns null when the user cancels.
	 */
	public static File retrieveSaveFile(Component parent, File defaultFile, FileDialog.ExtensionFileFilter filter) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(filter);
		chooser.setSelectedFile(defaultFile);
		// The chooser is shown again when the user declines to overwrite. Cancel ends the loop
		// with null.
		while (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
			// The existence check uses the name with extension, so report.ext is asked about, not
			// report.
			File file = withExtension(chooser.getSelectedFile(), filter);
			if (!file.exists() || JOptionPane.showConfirmDialog(parent, "Die Datei " + file.getName()
					+ " existiert bereits. Soll sie überschrieben werden?", "Speichern",
					JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				return file;
			}
		}
		return null;
	}

	/**
	 * Asks for the file of a data exchange (XDE) export, proposing <code>name</code> with the XDE
	 * extension in the current folder. Returns the path, or null when the user cancels.
	 */
	public static String retrieveXDEExportFileName(ViewContext viewContext, String name) {
		File file = retrieveSaveFile(xcnf.core.Global.getMainFrame(), new File(name + FileDialog.XDE_EXTENSION), FileDialog.XDE_FILE_FILTER);
		return file == null ? null : file.getAbsolutePath();
	}

	private static File withExtension(File file, FileDialog.ExtensionFileFilter filter) {
		String extension = filter.getExtension();
		// The comparison ignores case, so a name ending in the upper-case extension is kept.
		// Otherwise the filter's extension is appended as given, turning data into data.ext.
		return file.getName().toLowerCase().endsWith(extension.toLowerCase()) ? file
				: new File(file.getParentFile(), file.getName() + extension);
	}
}
