package xcnf.core.view.form.builder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.SQLException;

import javax.imageio.ImageIO;

import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.SqlExecutor;

/**
 * Reads an image stored in XF_IMAGE.
 */
public final class XfImageReader {

    private String imageName;

    /**
     * Reads the image with the given number; null when there is none or it can't be decoded.
     */
    public BufferedImage readFromDB(ViewContext ctx, Object nr) throws SQLException {
        // Cleared first, so an empty or failed read leaves no old name.
        imageName = null;
        if (nr == null) {
            return null;
        }
        Object[] row = SqlExecutor.selectMultipleValues(ctx, "select name, image from xf_image where nr=?", 2, nr);
        // The name is kept even when the image is missing or can't be decoded.
        imageName = (String) row[0];
        // A null or non-byte column value gives null.
        if (!(row[1] instanceof byte[] bytes)) {
            return null;
        }
        try {
            // ImageIO.read returns null when no reader knows the format.
            return ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (IOException exc) {
            // Decode errors surface as SQLException, the one checked exception of this method.
            throw new SQLException("can't decode image " + nr, exc);
        }
    }

    /** Name of the image last read. */
    public String getImageName() {
        return imageName;
    }
}
