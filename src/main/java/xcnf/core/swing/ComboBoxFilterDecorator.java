/*
 * Makes an editable combo box filter its items by the text typed into its editor. A snapshot of
 * the original items is taken once. A custom editor then switches between an editing mode, where
 * its text is a filter, and a display mode that shows the selected item. Document, key, focus and
 * popup listeners refill the combo box from that snapshot, either with only the items that pass
 * the user predicate or with the whole snapshot on reset. init must run once after construction,
 * as the static decorate does, because each listener uses the editor that its first step creates;
 * a space typed into the editor is kept out of the text and instead suppresses the next reset.
 */
package xcnf.core.swing;

import com.google.common.base.Strings;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decorates a combo box so that its items are filtered by the text typed into its editor.
 */
public sealed class ComboBoxFilterDecorator<E> permits CheckedComboBoxFilterDecorator {
  private final JComboBox<E> comboBox;
  private final BiPredicate<E, String> userFilter;
  private final Function<E, String> comboDisplayTextMapper;
  private final Supplier<String> initialFilterText;
  /**
   * Set when the document filter blocks a replacement ending in a space; the next
   * resetFilterComponent call only clears it, keeping the current filter and list.
   */
  private boolean spaceKeyTyped;
  /**
   * Snapshot that all filtering works from; applyFilter and resetFilterComponent both refill the
   * combo box from it, so items added to the combo box later vanish on the next refill unless
   * recordProvidedKeylistItems is called again.
   */
  private List<E> providedKeylistItems;
  /**
   * Selection saved when editing starts and written back when the filter is reset; Tab and Enter
   * overwrite it with the current selection first.
   */
  private Object selectedItem;
  private FilterEditor<E> filterEditor;

  protected ComboBoxFilterDecorator(
      JComboBox<E> comboBox,
      BiPredicate<E, String> userFilter,
      Function<E, String> comboDisplayTextMapper,
      Supplier<String> initialFilterText) {

    this.comboBox = comboBox;
    this.userFilter = userFilter;
    this.comboDisplayTextMapper = comboDisplayTextMapper;
    this.initialFilterText = initialFilterText;
  }

  protected final JComboBox<E> getComboBox() {
    return comboBox;
  }

  /**
   * Decorates your combo box with a filter: when user starts typing the value then the popup and
   * the combo box filter out all values so user sees only those items that meet the filtering
   * criteria.
   *
   * @param comboBox combo box to decorate
   * @param comboDisplayTextMapper maps combo item to text
   * @param userFilter the criteria by which to filter the combo box items: first argument is a combo box elem
   *                   and second is filter text
   * @param initialFilterText supplies initial filter text for empty {@link ComboBoxFilterDecorator}
   */
  public static <E> ComboBoxFilterDecorator<E> decorate(
      JComboBox<E> comboBox,
      Function<E, String> comboDisplayTextMapper,
      BiPredicate<E, String> userFilter,
      Supplier<String> initialFilterText) {

    ComboBoxFilterDecorator<E> decorator =
        new ComboBoxFilterDecorator<>(comboBox, userFilter, comboDisplayTextMapper, initialFilterText);
    decorator.init();
    return decorator;
  }

  /**
   * prepareComboFiltering must come first: it records the items and creates filterEditor, which
   * every later step attaches listeners to.
   */
  protected void init() {
    prepareComboFiltering();
    initComboPopupListener();
    initComboKeyListener();
    initDocumentListener();
    initDocumentFilter();
  }

  private void prepareComboFiltering() {
    recordProvidedKeylistItems();
    filterEditor =
        new FilterEditor<>(
            comboDisplayTextMapper,
            // effectEnableEditingMode
            aBoolean -> {
              // when editing starts remember the selection, when the filter is reset restore it
              if (aBoolean) {
                selectedItem = comboBox.getSelectedItem();
              } else {
                comboBox.setSelectedItem(selectedItem);
                filterEditor.setItem(selectedItem);
              }
            },
            initialFilterText);

    // Losing focus ends editing and refills all items, unless a space was just blocked.
    filterEditor.getEditorComponent().addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent event) {
        resetFilterComponent();
      }
    });

    comboBox.setEditor(filterEditor);
    // Editable mode makes the combo box show filterEditor's text field for typing.
    comboBox.setEditable(true);
  }

  /** Remember items that were given by developer before they were changed by comboBox filter. */
  public void recordProvidedKeylistItems() {
    // A fresh list on each call, so a repeated call replaces the snapshot rather than appending to
    // it.
    providedKeylistItems = new ArrayList<>();
    for (int i = 0; i < comboBox.getItemCount(); i++) {
      providedKeylistItems.add(comboBox.getItemAt(i));
    }
  }

  /** Listens the following functional keys: tab, enter, esc, space, delete */
  private void initComboKeyListener() {
    filterEditor.getEditorComponent().addKeyListener(newComboKeyListener());
  }

  /**
   * Hook for subclasses to supply a key listener with their own space-key behaviour; it is called
   * once, from init.
   */
  protected ComboKeyListener newComboKeyListener() {
    return new ComboKeyListener();
  }

  /**
   * Listens to every keyboard changes e.g. delete, insert a character. We react to these kind of
   * events and start filtering list items.
   */
  private void initDocumentListener() {
    filterEditor
        .getEditorComponent()
        .getDocument()
        .addDocumentListener(
            new DocumentListener() {

              // All three change kinds refilter, but applyFilter does nothing outside editing
              // mode, so text written by reset or setItem does not filter, while enableEditingMode
              // sets editing before writing the initial text, so that text filters at once.
              public void removeUpdate(DocumentEvent e) {
                applyFilter();
              }

              public void insertUpdate(DocumentEvent e) {
                applyFilter();
              }

              public void changedUpdate(DocumentEvent e) {
                applyFilter();
              }
            });
  }

  private void initDocumentFilter() {
    // filter for space bar key (JCheckBox := select)
    ((AbstractDocument) filterEditor.getEditorComponent().getDocument())
        .setDocumentFilter(
            new DocumentFilter() {
              public void replace(
                  FilterBypass filterBypass,
                  int offset,
                  int length,
                  String text,
                  AttributeSet attributes)
                  throws BadLocationException {

                // Any replacement ending in a space, such as a typed space or pasted text like "ab
                // ", is dropped whole and only the flag is set; null text passes through.
                if (text != null && text.endsWith(" ")) {
                  spaceKeyTyped = true;
                  return;
                }
                filterBypass.replace(offset, length, text, attributes);
              }
            });
  }

  /**
   * Returns a stateful supplier for highlighting: it yields null outside editing mode, for empty
   * text or for text that is just the wildcard, and reuses the compiled pattern until the filter
   * text changes.
   */
  public Supplier<Pattern> getFilterTextPatternSupplier(String wildcard) {
    return new Supplier<>() {
      private Pattern highligtTextPattern;

      private String lastFilterText;

      @Override
      public Pattern get() {
        if (!filterEditor.isEditing()) {
          return null;
        }

        String currentFilterText = filterEditor.getText();
        if (Strings.isNullOrEmpty(currentFilterText) || wildcard.equals(currentFilterText)) {
          return null;
        }

        if (currentFilterText.equals(lastFilterText)) {
          return highligtTextPattern;
        }

        // The text is quoted literally and each wildcard becomes a lazy .*? between quoted parts,
        // e.g. wildcard "*" and text "ab*c" give (\Qab\E.*?\Qc\E), which matches "aBxxc"
        // case-insensitively; the outer group is what the highlight templates insert as $1.
        highligtTextPattern =
            Pattern.compile(
                "("
                    + Pattern.quote(currentFilterText).replace(wildcard, "\\E.*?\\Q")
                    + ")",
                Pattern.CASE_INSENSITIVE);
        lastFilterText = currentFilterText;
        return highligtTextPattern;
      }
    };
  }

  /** Applies the filter when the popup opens and resets it when the popup closes. */
  private void initComboPopupListener() {
    comboBox.addPopupMenuListener(
        new PopupMenuListener() {

          @Override
          public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
            // Closing the popup ends filtering and restores the full list and the saved selection.
            resetFilterComponent();
          }

          @Override
          public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
            // Editing mode is switched on first so that applyFilter is not a no-op; this also
            // writes the initial filter text into the editor.
            filterEditor.ensureEditMode();
            applyFilter();
          }

          @Override
          public void popupMenuCanceled(final PopupMenuEvent e) {
            resetFilterComponent();
          }
        });
  }

  private void resetFilterComponent() {
    // Skips exactly one reset after a blocked space, so toggling an item with space keeps the
    // filtered list and the typed filter.
    if (spaceKeyTyped) {
      spaceKeyTyped = false;
      return;
    }
    // Items are refilled before filterEditor.reset, because its callback reselects the saved item
    // in the refilled list.
    comboBox.removeAllItems();
    providedKeylistItems.stream()
        .forEach(comboBox::addItem);
    filterEditor.reset();
  }

  private void applyFilter() {
    if (!filterEditor.isEditing()) {
      return;
    }

    // removeAllItems clears the selection, so it is read first and set again after the refill.
    Object selectedItemBeforeFilter = comboBox.getSelectedItem();
    comboBox.removeAllItems();

    providedKeylistItems.stream()
        .filter(item -> userFilter.test(item, filterEditor.getText()))
        .forEach(comboBox::addItem);

    // Red text signals that no item matches, e.g. typing "zz" over items "a" and "b".
    filterEditor
        .getEditorComponent()
        .setForeground(
            comboBox.getItemCount() == 0 ? Color.RED : UIManager.getColor("Label.foreground"));
    comboBox.setSelectedItem(selectedItemBeforeFilter);
  }

  /**
   * Editor with two modes: while editing, the text field holds the user's filter and setItem
   * leaves it alone; otherwise it shows the mapped display text of the item. getItem returns the
   * last object passed to setItem, not the typed text.
   */
  public static final class FilterEditor<T> extends BasicComboBoxEditor {
    private static final Logger logger =
                LoggerFactory.getLogger(FilterEditor.class);

    /**
     * Mode flag, read by the decorator through isEditing.
     */
    boolean editing;
    private final Function<T, String> displayTextFunction;
    /**
     * Receives true on entering editing and false after a reset, letting the decorator save and
     * restore the selection.
     */
    private final Consumer<Boolean> editingChangeListener;
    private final Supplier<String> initialFilterText;
    private Object selected;

    FilterEditor(
        Function<T, String> displayTextFunction,
        Consumer<Boolean> editingChangeListener,
        Supplier<String> initialFilterText) {

      this.displayTextFunction = displayTextFunction;
      this.editingChangeListener = editingChangeListener;
      this.initialFilterText = initialFilterText;
    }

    /** Enables editing mode if it is not enabled yet. */
    void ensureEditMode() {
      if (!editing) {
        enableEditingMode();
      }
    }

    void enableEditingMode() {
      editing = true;
      // Plain font while editing; reset restores the look-and-feel combo font.
      getEditorComponent().setFont(getEditorComponent().getFont().deriveFont(Font.PLAIN));
      // The listener runs before the initial text is written, so the selection is saved before
      // that text triggers a refilter.
      editingChangeListener.accept(true);
      getEditorComponent().setText(initialFilterText.get());
      // Places the caret one before the end, or at the start when the initial text is empty.
      getEditorComponent().setCaretPosition(Math.max(0, getEditorComponent().getText().length() - 1));
    }

    void reset() {
      logger.atTrace().setMessage("editing: {}").addArgument(editing).log();
      getEditorComponent().setFont(UIManager.getFont("ComboBox.font"));
      getEditorComponent().setForeground(UIManager.getColor("Label.foreground"));
      // editing is cleared before the text and the listener call, so the listener's setItem can
      // write display text again.
      editing = false;
      // The display mapper is given null here, so it must accept null; the listener's setItem then
      // replaces this text with the restored item's text.
      getEditorComponent().setText(displayTextFunction.apply(null));
      editingChangeListener.accept(false);
    }

    @Override
    public JTextField getEditorComponent() {
      return editor;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setItem(Object anObject) {
      // While editing, setItem calls from the combo box, e.g. after a refill, must not overwrite
      // the typed filter.
      if (!editing) {
        T tObject = (T) anObject;
        getEditorComponent().setText(displayTextFunction.apply(tObject));
      }
      selected = anObject;
    }

    @Override
    public Object getItem() {
      return selected;
    }

    boolean isEditing() {
      return editing;
    }

    String getText() {
      return getEditorComponent().getText();
    }
  }

  /**
   * Only keys with a defined character and no Ctrl reach the switch; arrow and similar keys have
   * an undefined key character and take the else branch.
   */
  protected sealed class ComboKeyListener extends KeyAdapter
      permits CheckedComboBoxFilterDecorator.CheckedComboKeyListener {
    @Override
    public void keyPressed(KeyEvent event) {
      char keyChar = event.getKeyChar();
      if (Character.isDefined(keyChar) && !event.isControlDown()) {
        switch (event.getKeyCode()) {
          case KeyEvent.VK_TAB,
              KeyEvent.VK_ENTER ->
              // trick: imitate selection of a combo item here
              {
                // Copying the current selection into selectedItem makes the reset keep the
                // highlighted item instead of the one saved when editing began.
                selectedItem = comboBox.getSelectedItem();
                resetFilterComponent();
              }
          case KeyEvent.VK_ESCAPE ->
              resetFilterComponent();
          case KeyEvent.VK_SPACE ->
                  // see "spaceKeyTyped"
                  onSpaceKeyPressed(event);
          // Delete does nothing here; the document listener refilters after the removal.
          case KeyEvent.VK_DELETE -> {}
          // Any other key opens the popup, which turns on editing; the list is filtered only if
          // text is already present, otherwise the popup is closed again.
          default -> {
            if (!comboBox.isPopupVisible()) {
              comboBox.showPopup();
            }
            if (filterEditor.isEditing() && !filterEditor.getText().isEmpty()) {
              applyFilter();
            } else {
              comboBox.hidePopup();
            }
          }
        }
      } else {
        // Undefined-character or Ctrl keys are consumed only when the combo box is not focusable.
        if (!comboBox.isFocusable()) {
          event.consume();
        }
      }
    }

    /**
     * The base listener ignores space; the blocked space only sets spaceKeyTyped.
     */
    protected void onSpaceKeyPressed(KeyEvent event) {
    }
  }
}
