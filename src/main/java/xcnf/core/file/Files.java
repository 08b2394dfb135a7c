package xcnf.core.file;

import com.google.common.base.Strings;

import java.io.IOException;
import java.nio.file.Path;

import org.apache.tika.config.TikaConfig;
import org.apache.tika.mime.MimeType;
import org.apache.tika.mime.MimeTypeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.util.Loggers;

public final class Files {
    private static final Logger LOGGER = LoggerFactory.getLogger(Files.class);

    private Files() {
    }

    /**
     * Ermittelt die Dateierweiterung der gegebenen Datei.<br>
     * Fehlt sie im Dateinamen, wird der Content-Type der Datei ueber Files.probeContentType ermittelt und durch die Methode fileExtensionOf(mediaTypeName) weiterverarbeitet.
     */
    public static String fileExtensionOf(final Path file) {
        // Guava returns an empty string for a name without a dot, which triggers the content-type
        // probe.
        final String documentFileExtension = com.google.common.io.Files.getFileExtension(file.getFileName().toString());
        try {
            // probeContentType may give null, which the String overload turns into "".
            return !documentFileExtension.isEmpty() ? documentFileExtension : fileExtensionOf(java.nio.file.Files.probeContentType(file));
        } catch (final IOException ignored) {
            Loggers.logIgnoredThrowable(LOGGER, ignored);
            return "";
        }
    }

    /**
     * Versucht ueber die MIME-Typen-Datenbank von Tika zum gegebenen MIME-Type-Namen eine Datei-Erweiterung zu finden.
     *
     * @param mediaTypeName MIME-Type Name, dessen Datei-Erweiterung zu finden ist.
     * @return Gefundene oder leere Dateierweiterung. Leer wenn der Name nicht ueber die Datenbank aufgeloest werden konnte oder der gegebene Name nicht gueltig ist.
     */
    public static String fileExtensionOf(final String mediaTypeName) {
        if (Strings.isNullOrEmpty(mediaTypeName) || !MimeType.isValid(mediaTypeName)) {
            return "";
        }
        try {
            final String fileExtension = TikaConfig.getDefaultConfig().getMimeRepository().forName(mediaTypeName).getExtension();
            // Tika extensions carry a leading dot, which is removed so both overloads return the
            // extension without a dot.
            return fileExtension.startsWith(".") ? fileExtension.substring(1) : fileExtension;
        } catch (final MimeTypeException ignored) {
            Loggers.logIgnoredThrowable(LOGGER, ignored);
            return "";
        }
    }
}
