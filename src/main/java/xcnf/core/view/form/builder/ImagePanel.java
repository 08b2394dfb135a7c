package xcnf.core.view.form.builder;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * Panel that paints an image scaled to its size, and keeps the number, name and type of the
 * stored image it shows.
 */
public final class ImagePanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /**
     * Transient because Image is not serializable.
     */
    private transient Image content;

    private Long nr;

    private String name;

    private int type;

    public void setContent(Image image) {
        content = image;
        repaint();
    }

    void setSrc(Long nr, String name, int type) {
        this.nr = nr;
        this.name = name;
        this.type = type;
    }

    Long getNr() {
        return nr;
    }

    /**
     * Overrides Component.getName: the component name is the image name, null until setSrc.
     */
    @Override
    public String getName() {
        return name;
    }

    int getType() {
        return type;
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        if (content != null) {
            // The image is stretched to the panel size, ignoring the aspect ratio. Passing this as
            // observer repaints while the image loads.
            graphics.drawImage(content, 0, 0, getWidth(), getHeight(), this);
        }
    }
}
