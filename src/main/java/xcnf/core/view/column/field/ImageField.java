/*
 * Shows a read-only image for one column of a DataModel by painting it as the background of a
 * JXPanel. loadValue reads the cell value and treats its text as a URI spec, expanded against the
 * model's view context. It then replaces the panel's background painter with an ImagePainter built
 * from the image at that URI, checking file URLs for existence and readability first. Any failure
 * yields a painter showing a short line of text rendered into an image. setParams picks the
 * painting style and optional scrollable size hints; the style only takes effect for painters
 * built after it is set.
 */
package xcnf.core.view.column.field;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;
import java.util.stream.Stream;

import javax.swing.AbstractButton;

import org.jdesktop.swingx.JXPanel;
import org.jdesktop.swingx.ScrollableSizeHint;
import org.jdesktop.swingx.painter.ImagePainter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.ResourceUtils;

import xcnf.core.context.ViewContexts;
import xcnf.core.util.Images;
import xcnf.core.util.Utilities;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.select.Selector;
import xcnf.core.view.table.DataModel;

public final class ImageField implements MaskField {
    private static final Logger logger = LoggerFactory.getLogger(ImageField.class);
    /**
     * The X accessors address fixed rows in the field's column: the value at ROW, the enabled flag
     * at ROW + 1, the negation flag at ROW + 2 and the modifier at ROW + 3.
     */
    private static final int ROW = 0;
    private boolean mySelectMode;
    private DataModel myModel;

    /**
     * Controls how the image is laid out in the panel: CENTERED keeps the painter's defaults,
     * while the others switch on repeat, stretch or scale-to-fit in newImagePainterOf.
     */
    enum Style {CENTERED, TILED, SCALED, SCALED_KEEP_ASPECT_RATIO}

    private int myColumn = -1;
    /**
     * Holds the last value loaded; loadValue compares against it by identity to skip rebuilding
     * the painter.
     */
    private Object loadedValue;
    private Style style = Style.CENTERED;
    private final JXPanel imagePanel = new JXPanel();

    /**
     * Reads up to three whitespace-separated tokens: a Style name, then a width hint and a height
     * hint named by ScrollableSizeHint constants. For example, "TILED FIT" sets the TILED style
     * and a FIT width hint and leaves the height hint unchanged.
     */
    public void setParams(String params) {
        if (params == null) {
            return;
        }
        try (Scanner scanner = new Scanner(params)) {
            if (!scanner.hasNext()) {
                return;
            }
            final String styleName = scanner.next();
            // An unknown style name, including one that differs only in case, silently falls back
            // to CENTERED, whereas bad hint names are logged.
            style = Stream.of(Style.values())
                    .map(Style::name)
                    .filter(name -> name.equals(styleName))
                    .findFirst().map(Style::valueOf)
                    .orElse(Style.CENTERED);
            if (!scanner.hasNext()) {
                return;
            }
            final String scrollableWidthHintName = scanner.next();
            // A bad hint name is logged and skipped, and reading continues with the next token.
            try {
                final ScrollableSizeHint scrollableWidthHint = ScrollableSizeHint
                        .valueOf(scrollableWidthHintName);
                imagePanel.setScrollableWidthHint(scrollableWidthHint);
            } catch (final IllegalArgumentException iae) {
                logger.atWarn().setMessage("Unsupported scrollable hint '{}' encountered.")
                        .addArgument(scrollableWidthHintName)
                        .setCause(iae)
                        .log();
            }
            if (!scanner.hasNext()) {
                return;
            }
            final String scrollableHeightHintName = scanner.next();
            try {
                final ScrollableSizeHint scrollableHeightHint = ScrollableSizeHint
                        .valueOf(scrollableHeightHintName);
                imagePanel.setScrollableHeightHint(scrollableHeightHint);
            } catch (final IllegalArgumentException iae) {
                logger.atWarn().setMessage("Unsupported scrollable hint '{}' encountered.")
                        .addArgument(scrollableHeightHintName)
                        .setCause(iae)
                        .log();
            }
        }
    }

    @Override
    public void setModel(final DataModel model, final int columnIndex) {
        myModel = model;
        myColumn = columnIndex;
    }

    @Override
    public void setSelectDialogPanel(SelectDialogPanel dialogPanel) {
    }

    @Override
    public void setSelectMode(boolean selectMode) {
        mySelectMode = selectMode;
    }

    @Override
    public boolean isSelectMode() {
        return mySelectMode;
    }

    @Override
    public void setColor(final Color color) {
    }

    @Override
    public void setEditColor(final Color color) {
    }

    @Override
    public JXPanel getComponent() {
        return imagePanel;
    }

    @Override
    public int getLines() {
        return 1;
    }

    @Override
    public void loadValue(int row) {
        final Object value = myModel.getValueAt(row, myColumn);
        // The check is by reference, so an equal but new string still triggers a reload. A null
        // cell following a non-null one clears the image.
        if (value != loadedValue) {
            resetBackgroundPainterAndTriggerReload(value == null ? null : value.toString());
            loadedValue = value;
        }
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean isEmpty(int row) {
        return false;
    }

    /**
     * Clearing loadedValue means the next loadValue reloads even if the cell holds the same
     * object.
     */
    @Override
    public void clearValue() {
        loadedValue = null;
        resetBackgroundPainterAndTriggerReload(null);
    }

    @Override
    public void addMaskFieldMouseListener(final MouseListener listener) {
    }

    @Override
    public void setEditor(Editor<?> editor) {
    }

    @Override
    public int getColumn() {
        return myColumn;
    }

    @Override
    public int getRow() {
        return ROW;
    }

    @Override
    public DataModel getDataModel() {
        return myModel;
    }

    @Override
    public Selector getSelector() {
        return myModel.getEditDesc(myColumn);
    }

    @Override
    public void setButton(AbstractButton button) {
    }

    /**
     * These accessors read and write row ROW regardless of the row last passed to loadValue.
     */
    @Override
    public Object getXValue() {
        return myModel.getValueAt(ROW, myColumn);
    }

    @Override
    public void setXValue(final Object value) {
        myModel.setValueAt(value, ROW, myColumn);
    }

    /**
     * Unboxes the cell, so the model must hold a non-null Boolean there.
     */
    @Override
    public boolean isXEnabled() {
        return (Boolean) myModel.getValueAt(ROW + 1, myColumn);
    }

    /**
     * Outside select mode the flag cell is not read and false is returned; getXModifier likewise
     * returns NONE without reading the model.
     */
    @Override
    public boolean isXNegated() {
        return mySelectMode && (Boolean) myModel.getValueAt(ROW + 2, myColumn);
    }

    @Override
    public Modifier getXModifier() {
        return mySelectMode ? (Modifier) myModel.getValueAt(ROW + 3, myColumn) : Modifier.NONE;
    }

    @Override
    public void setMode(boolean enabled, boolean negated, Modifier modifier) {
    }

    @Override
    public void setMultipleEdit(boolean mEdit) {
    }

    @Override
    public void setFocus() {
    }

    @Override
    public boolean isEditing() {
        return false;
    }

    /**
     * A null uriSpec sets a null painter, which leaves the panel without a background image.
     */
    private void resetBackgroundPainterAndTriggerReload(final String uriSpec) {
        imagePanel.setBackgroundPainter(createImagePainterFrom(uriSpec));
    }

    private ImagePainter createImagePainterFrom(final String uriSpec) {
        if (uriSpec == null) {
            return null;
        }
        final URI uri = Utilities.mangleURI(ViewContexts.expandProperty(myModel.getViewContext(), uriSpec));
        return newImagePainterOf(uri);
    }

    /**
     * Resolves a file URL to a path and returns a text image instead of throwing when the file is
     * missing or unreadable. Otherwise it returns whatever Images.readWithOrientation decodes, and
     * try-with-resources closes the stream afterwards; the caller handles a null result.
     */
    private static BufferedImage readImageFromFileUrl(final URL imageUrl) throws IOException {
        final Path path = ResourceUtils.getFile(imageUrl).toPath();
        if (!Files.exists(path)) {
            return newBufferedImageOf("Datei nicht vorhanden");
        }
        if (!Files.isReadable(path)) {
            return newBufferedImageOf("Zugriff auf Datei nicht erlaubt");
        }
        try (final InputStream imageInputStream = new BufferedInputStream(Files.newInputStream(path))) {
            return Images.readWithOrientation(imageInputStream);
        }
    }

    private ImagePainter newImagePainterOf(final URI uri) {
        try {
            final URL imageUrl = uri.toURL();
            // File URLs go through the path checks in readImageFromFileUrl; all other URLs are
            // read directly by Images.readWithOrientation.
            final BufferedImage image = ResourceUtils.isFileURL(imageUrl) ?
                    readImageFromFileUrl(imageUrl) : Images.readWithOrientation(uri.toURL());
            final ImagePainter imagePainter = new ImagePainter(
                    image != null ? image : newBufferedImageOf("Format wird nicht unterst\u00fctzt"));
            switch (this.style) {
                case TILED:
                    imagePainter.setHorizontalRepeat(true);
                    imagePainter.setVerticalRepeat(true);
                    break;
                case SCALED:
                    imagePainter.setPaintStretched(true);
                    break;
                case SCALED_KEEP_ASPECT_RATIO:
                    imagePainter.setScaleToFit(true);
                    break;
                default:
                    break;
            }
            return imagePainter;
        } catch (final IOException | FileSystemNotFoundException | IllegalArgumentException ioex) {
            logger.atWarn().setMessage("Failed to create loader for URI '{}'.")
                    .addArgument(uri)
                    .setCause(ioex)
                    .log();
            return new ImagePainter(
                    newBufferedImageOf("Datei kann nicht geladen werden"));
        }
    }

    /**
     * Measures the text using the graphics of a throwaway 1x1 image, then draws it in black at the
     * ascent baseline into an image sized to the string width and font height. For example, a
     * string 100 pixels wide in a font 15 pixels high yields a 100x15 image.
     */
    private static BufferedImage newBufferedImageOf(final String text) {
        final BufferedImage img = new BufferedImage(1, 1,
                BufferedImage.TYPE_INT_ARGB);
        final Graphics2D tempG2d = img.createGraphics();
        final FontMetrics fontMetrics = tempG2d.getFontMetrics();
        final int width = fontMetrics.stringWidth(text);
        final int height = fontMetrics.getHeight();
        tempG2d.dispose();
        final BufferedImage image = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_ARGB);
        final Graphics2D imageG2d = image.createGraphics();
        imageG2d.setColor(Color.BLACK);
        imageG2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        imageG2d.drawString(text, 0, fontMetrics.getAscent());
        imageG2d.dispose();
        return image;
    }
}
