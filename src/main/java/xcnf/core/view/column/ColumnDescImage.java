/*
 * Describes an image column whose form field is a square image component. parseParams reads an
 * optional leading height and passes any further tokens to the image field, and createDataField
 * applies both when it builds the field. equals and hashCode include the height and the field
 * parameters on top of the inherited state.
 */
package xcnf.core.view.column;

import java.awt.Dimension;
import java.util.Objects;
import java.util.Scanner;

import xcnf.core.view.column.field.ImageField;
import xcnf.core.view.form.pane.MaskField;

public final class ColumnDescImage extends ColumnDescString {

  private static final int DEFAULT_HEIGHT = 100;

  private int preferredHeight = DEFAULT_HEIGHT;
  private String imageFieldParams;

  /**
   * <li>Am Beginn kann die bevorzugte Höhe (<b>int</b>) angegeben werden.
   * Default ist 100.
   * <li>Alle weiteren Parameter werden an das Bild-Feld weitergereicht.
   */
  @Override
  public void parseParams() {
    // Only the parameter text left over by parseClasses is read; with none, the default height of
    // 100 and no field parameters remain.
    String params = parseClasses();
    if (params == null) {
      return;
    }
    try (Scanner in = new Scanner(params)) {
      if (!in.hasNext()) {
        return;
      }
      // The first token must be an integer; otherwise Scanner.nextInt throws
      // InputMismatchException.
      preferredHeight = in.nextInt();
      if (!in.hasNext()) {
        return;
      } else {
        StringBuilder paramBuilder = new StringBuilder();
        // Rejoins the remaining tokens with one space after each, so "150 a  b" gives height 150
        // and parameters "a b " with a trailing space.
        while (in.hasNext()) {
          paramBuilder.append(in.next());
          paramBuilder.append(' ');
        }
        imageFieldParams = paramBuilder.toString();
      }
    }
  }

  /**
   * <li>Liefert eine passende Maske.</li>
   */
  @Override
  public MaskField createDataField() {
    ImageField imageField = new ImageField();
    if (imageFieldParams != null) {
      imageField.setParams(imageFieldParams);
    }
    // The height is used for both width and height, so the image field is sized as a square.
    imageField.getComponent()
        .setPreferredSize(new Dimension(preferredHeight, preferredHeight));
    return imageField;
  }

  @Override
  public boolean equals(Object object) {
    return object instanceof ColumnDescImage that
        && (super.equals(object)
            && Objects.equals(preferredHeight, that.preferredHeight)
            && Objects.equals(imageFieldParams, that.imageFieldParams));
  }

  @Override
  public int hashCode() {
    return super.hashCode() + Objects.hash(preferredHeight, imageFieldParams);
  }
}
