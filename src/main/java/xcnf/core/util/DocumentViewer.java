package xcnf.core.util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;

/**
 * Opens documents in the program the desktop associates with them.
 */
public final class DocumentViewer {

	private static final Logger LOGGER = LoggerFactory.getLogger(DocumentViewer.class);

	private DocumentViewer() {
	}

	/**
	 * Opens the document; where the desktop cannot open it, the user is offered to save a copy
	 * of it under a name of his choice.
	 */
	public static void showDocumentOrAskToSaveOnFailure(File document) throws IOException {
		try {
			// Opening fails with UnsupportedOperationException where the desktop cannot open
			// files, IllegalArgumentException for a missing file, and IOException where no
			// application is associated.
			Desktop.getDesktop().open(document);
			return;
		} catch (IOException | UnsupportedOperationException | IllegalArgumentException failure) {
			// The failure is only logged, because the user is offered a copy instead.
			Loggers.logHandledThrowable(LOGGER, failure);
		}
		int answer = JOptionPane.showConfirmDialog(Global.getMainFrame(),
				"Das Dokument kann nicht angezeigt werden. Soll es gespeichert werden?", "Dokument",
				JOptionPane.YES_NO_OPTION);
		if (answer != JOptionPane.YES_OPTION) {
			return;
		}
		javax.swing.JFileChooser chooser = new javax.swing.JFileChooser();
		// The document's own name is proposed in the chooser's current folder.
		chooser.setSelectedFile(new File(document.getName()));
		if (chooser.showSaveDialog(Global.getMainFrame()) == javax.swing.JFileChooser.APPROVE_OPTION) {
			// An existing target is replaced without asking.
			Files.copy(document.toPath(), chooser.getSelectedFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
