/*
 * Static helpers for Swing components. Several walk up the component tree, jumping from a popup
 * menu to its invoker, to set cursors, find the enclosing window or hide the nearest dialog or
 * frame. Others turn regex matches into HTML highlighting, build equal-sided empty borders and
 * create a FlatLaf arrow button styled from UIManager defaults.
 */
package xcnf.core.swing;

import com.formdev.flatlaf.ui.FlatArrowButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;
import javax.swing.border.Border;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.util.Loggers;

/**
 * Operates with components.
 */
public final class SwingUtilities {
  private static final Logger logger =
          LoggerFactory.getLogger(SwingUtilities.class);
  /**
   * $1 inserts the first capture group, so patterns given to highlightText need one; the supplier
   * from ComboBoxFilterDecorator wraps the whole match in it.
   */
  private static final String HIGHLIGHT_TEMPLATE = "<span style='background:yellow;'>$1</span>";
  private static final String HIGHLIGHT_SELECTED_TEMPLATE =
      "<span style='background:black;'>$1</span>";

  private SwingUtilities() {}

  public static Component getComponent(ActionEvent event) {
    // A null event and a source that is not a Component both give null.
    Object source = event == null ? null : event.getSource();
    return source instanceof Component component ? component : null;
  }

  public static void showMessageDialogC(
      Component parentComponent, Object message, String title, int messageType) {

    JOptionPane.showMessageDialog(parentComponent, message, title, messageType);
  }

  /** Shows the wait cursor over the component and its parents up to the frame. */
  public static void mouseWait(Component component) {
    setCursor(Cursor.WAIT_CURSOR, component, true);
  }

  public static void mouseDefault(Component component) {
    setCursor(Cursor.DEFAULT_CURSOR, component, false);
  }

  /**
   * Sets the cursor on each ancestor up to the first JFrame; without a JFrame the walk ends at the
   * top of the tree.
   */
  private static void setCursor(int cursor, Component component, boolean isWaitCursor) {
    Cursor curs = Cursor.getPredefinedCursor(cursor);
    Component parent = component;
    while (parent != null) {
      switch (parent) {
        case JFrame frame -> {
          // The glass pane is shown only for the wait cursor, so that cursor spans the frame's
          // content, and it is hidden again for the default cursor; the walk stops at the frame.
          Component glassPane = frame.getGlassPane();
          glassPane.setCursor(curs);
          glassPane.setVisible(isWaitCursor);
          frame.setCursor(curs);
          return;
        }
        case JPopupMenu popupMenu -> {
          parent.setCursor(curs);
          parent = popupMenu.getInvoker();
        }
        default -> {
          parent.setCursor(curs);
          parent = parent.getParent();
        }
      }
    }
  }

  /**
   * Returns the nearest Window, including the component itself, following popup invokers; null if
   * none is found.
   */
  public static Window getWindow(Component component) {
    Component parent = component;
    while (parent != null) {
      switch (parent) {
        case Window window -> {return window;}
        case JPopupMenu popupMenu -> parent =
            popupMenu.getInvoker();
        default -> parent = parent.getParent();
      }
    }
    return null;
  }

  /**
   * Finds out it's parent (in Design pattern 'Composite' sense) component of type frame or dialog.
   * Makes it invisible.
   *
   * @param component component having parent component (it is Design pattern 'Composite' term)
   *     which type is frame or dialog
   * @return false if it didn't find frame or dialog
   */
  public static boolean closeParent(Component component) {
    // The walk starts at the parent, so the component itself is never hidden, and the nearest
    // match wins, e.g. an internal frame is hidden but not the frame holding it.
    Container parent = component.getParent();
    while (parent != null) {
      switch (parent) {
        case JDialog dialog -> {
          dialog.setVisible(false);
          return true;
        }
        case JInternalFrame internalFrame -> {
          internalFrame.setVisible(false);
          return true;
        }
        case JFrame frame -> {
          frame.setVisible(false);
          return true;
        }
        default -> parent = parent.getParent();
      }
    }
    return false;
  }

  /** Highlight text */
  public static String highlightText(
      String text, Pattern textToHighlightPattern, boolean isSelected) {

    // Blank text gives null rather than the text; a null pattern gives the text without the html
    // wrapper.
    if (StringUtils.isBlank(text)) {
      return null;
    }
    if (textToHighlightPattern == null) {
      return text;
    }
    try {
      // E.g. text "Abc" and pattern (b) give A<span style='background:yellow;'>b</span>c, then
      // wrapped in html so Swing renders the markup; the selected variant uses a black background.
      text =
          textToHighlightPattern
              .matcher(text)
              .replaceAll(isSelected ? HIGHLIGHT_SELECTED_TEMPLATE : HIGHLIGHT_TEMPLATE);

    } catch (PatternSyntaxException shouldNotHappen) {
      // The plain text is returned unwrapped on this path.
      Loggers.logMaskedThrowable(logger, shouldNotHappen);
      return text;
    }
    return "<html>" + text + "</html>";
  }

  public static Border createEmptyBorder(int size) {
    // Same size on all four sides, e.g. 4 gives top, left, bottom and right of 4.
    return BorderFactory.createEmptyBorder(size, size, size, size);
  }

  public static JButton createComboBoxArrowButton(int direction) {
    // Falls back to the chevron arrow when the look and feel defines no arrow type; the colours
    // are null where UIManager has no value.
    String arrowType =
            Objects.requireNonNullElse(UIManager.getString("Component.arrowType"), "chevron");
    Color buttonArrowColor = UIManager.getColor("ComboBox.buttonArrowColor");
    Color buttonDisabledArrowColor = UIManager.getColor("ComboBox.buttonDisabledArrowColor");
    Color buttonHoverArrowColor = UIManager.getColor("ComboBox.buttonHoverArrowColor");
    Color buttonPressedArrowColor = UIManager.getColor("ComboBox.buttonPressedArrowColor");

    JButton comboBoxArrowButton =
            new FlatArrowButton(
                    direction,
                    arrowType,
                    buttonArrowColor,
                    buttonDisabledArrowColor,
                    buttonHoverArrowColor,
                    null, // buttonHoverBackground
                    buttonPressedArrowColor,
                    null) {
              private static final long serialVersionUID = 1L;
              // The instance initializer runs after the FlatArrowButton constructor and overrides
              // thickness and width whenever the look-and-feel name contains "windows" in any
              // case.
              private static final float DEFAULT_WINDOWS_LOOK_AND_FEEL_ARROW_THICKNESS = 0.5f;
              private static final int DEFAULT_WINDOWS_LOOK_AND_FEEL_ARROW_WIDTH = 7;

              {
                // tricks to guess that it is Windows look in order to set value that looks nice
                // there
                if (UIManager.getLookAndFeel().getName().toLowerCase().contains("windows")) {
                  setArrowThickness(DEFAULT_WINDOWS_LOOK_AND_FEEL_ARROW_THICKNESS);
                  setArrowWidth(DEFAULT_WINDOWS_LOOK_AND_FEEL_ARROW_WIDTH);
                }
              }
            };
    comboBoxArrowButton.setName("ComboBox.arrowButton");
    return comboBoxArrowButton;
  }
}
