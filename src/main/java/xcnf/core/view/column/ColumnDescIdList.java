/*
 * Defines a table column whose cell holds a delimited list of ids that are shown as keylist
 * labels. loadValue splits the raw string on splitSeparatorChar and converts each token with
 * keyType into an insertion-ordered set. The inner renderer and the sort value both go through
 * displayValueOf, which looks each id up in the keylist named by keylistName and joins the labels
 * with itemDelimiter. Search support needs a configured toConditionMapper: createSelectField
 * refuses a selectable column without one, and getSelectTerm turns the column into a condition
 * through it.
 */
package xcnf.core.view.column;

import com.google.common.base.Splitter;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorEnum;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorSubclass;

import java.util.LinkedHashSet;
import java.util.SequencedSet;
import java.util.stream.Collectors;

import javax.swing.JLabel;

import xcnf.core.keylist.Keylist;
import xcnf.core.keylist.KeylistManager;
import xcnf.core.view.column.renderer.CellRenderer;
import xcnf.core.view.column.renderer.XcnfDefaultRenderer;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.query.Condition;
import xcnf.core.view.select.CheckedComboBoxKeylistSelectField;
import xcnf.core.view.select.EditDescToConditionMapper;

public final class ColumnDescIdList extends ConfigurableColumnDesc {

  /** Default character sequence to split i.e. separate two Id's */
  private static final String DEFAULT_SPLIT_SEPARATOR_CHAR = ",";
  private static final String DEFAULT_ITEM_DELIMITER = " | ";

  /**
   * Separator used by loadValue to cut the stored id string into tokens.
   */
  @ConfigurableField(editor = EditorString.class, optional = true,
      jsonField = "splitChar",
      label = "Trennzeichen für Id-Liste",
      description = "Trennzeichen bei Abfrage der Daten.")
  @EditorString.EdOptsString(dflt = ",")
  private String splitSeparatorChar;

  /**
   * Text placed between the labels when the id set is displayed or sorted.
   */
  @ConfigurableField(editor = EditorString.class, optional = true,
      jsonField = "joinChar",
      label = "Trennzeichen für Werte-Liste",
      description = "Trennzeichen(-folge) bei Anzeige der Daten.")
  @EditorString.EdOptsString(dflt = " | ")
  private String itemDelimiter;

  /**
   * Name passed to the KeylistManager on every getKeylist call to resolve ids to labels.
   */
  @ConfigurableField(editor = EditorString.class, jsonField = "keylistName", label = "Schlüsselliste")
  @EditorString.EdOptsString
  private String keylistName;

  /**
   * Decides, through its mapper, which Java type each split token becomes, so the set's elements
   * match the keylist's keys.
   */
  @ConfigurableField(editor = EditorEnum.class, optional = true,
      jsonField = "keyType",
      label = "Id bzw. Schlüssel-Typ")
  @EditorEnum.EdOptsEnum(sourceType = Keylist.KeyType.class, dflt = "INTEGER")
  private Keylist.KeyType keyType;

  /**
   * Builds the search condition from this column; without it getSelectTerm yields an empty
   * condition and createSelectField throws for selectable columns.
   */
  @ConfigurableField(editor = EditorSubclass.class, optional = true,
      jsonField = "toConditionMapper",
      label = "Abbildungsfunktion für Suchanfragen")
  @EditorSubclass.EdOptsSubclass(iface = EditDescToConditionMapper.class)
  private EditDescToConditionMapper toConditionMapper;

  /**
   * Inner, non-static renderer, so it reads the keylist and delimiter of its enclosing column at
   * paint time.
   */
  final class IdListRenderer extends XcnfDefaultRenderer {

    @Override
    public CellRenderer makeClone() {
      // Being an inner class, the clone is bound to the same enclosing column as this renderer.
      return new IdListRenderer();
    }

    @Override
    protected JLabel getComponent(Object value) {
      // Swaps the raw set for its joined label text before the default label rendering; values
      // that are not a SequencedSet become null text.
      return super.getComponent(convertToText(value));
    }

    private String convertToText(Object value) {
      return ColumnDescIdList.this.displayValueOf(value);
    }
  }

  public ColumnDescIdList() {
    super();
    setCellRenderer(new IdListRenderer());
  }

  @Override
  public boolean check() {
    return true;
  }

  @Override
  public SequencedSet<?> loadValue(Object value) {
    if (value == null) {
      return null;
    }
    // Only strings are accepted; any other non-null type ends in an IllegalArgumentException
    // carrying the value's text.
    if (value instanceof String idsValue) {
      /*
       * Liste der Id's (des definierten Typs, z.B. Integer oder Long) umwandeln.
       */
      return Splitter
          .on(splitSeparatorChar)
          .trimResults()
          .splitToList(idsValue)
          .stream()
          .map(keyType.mapper())
          .collect(Collectors.toCollection(LinkedHashSet::new));
    }
    throw new IllegalArgumentException(value.toString());
  }

  public final Keylist<Object, String> getKeylist() {
    // Resolved through the view context on every call; this class keeps no cached reference.
    return getViewContext().getInstance(KeylistManager.class).getKeylist(keylistName);
  }

  public final Keylist.KeyType getKeyType() {
    return keyType;
  }

  /** Liefert {@link SequencedSet SequencedSet.class} */
  @Override
  public Class<SequencedSet> getColumnClass() {
    return SequencedSet.class;
  }

  @Override
  public String xmlType() {
    return null;
  }

  @Override
  public String getValueForSort(final int rowIndex, final Object value) {
    // Sorting uses the joined label text, so rows order by what the user sees rather than by raw
    // ids.
    return value == null
        ? null
        : displayValueOf(value);
  }

  @Override
  public MaskField createSelectField() {
    // Fails early, before building the field, because getSelectTerm would otherwise silently
    // produce an empty condition for a searchable column.
    if (isSelectable() && toConditionMapper == null) {
      throw new IllegalStateException(
          "Selectable column '%s' of type '%s' must provide an '%s'"
              .formatted(getColumnName(), getClass().getName(), EditDescToConditionMapper.class.getName()));
    }
    // Wraps the inherited select field in a checked keylist combo box.
    return new CheckedComboBoxKeylistSelectField(getViewContext(), super.createSelectField());
  }

  @Override
  public Condition getCondition() {
    // Negation is applied only here, on top of the mapper's result.
    return isNegated() ? getSelectTerm().negate() : getSelectTerm();
  }

  /** Does not evaluate {@link #isNegated()} ! */
  @Override
  protected Condition getSelectTerm() {
    return toConditionMapper == null
        ? Condition.of()
        : toConditionMapper.apply(this);
  }

  private String displayValueOf(Object value) {
    // Narrows to SequencedSet; any other value is treated as null and displays as null.
    return displayValueOf(value instanceof SequencedSet<?> sequencedSetValue
        ? sequencedSetValue
        : null);
  }

  private String displayValueOf(SequencedSet<?> value) {
    if (value == null) {
      return null;
    }
    Keylist<Object, String> keylist = getKeylist();
    // Maps each id to its label and joins them; an id missing from the keylist shows as "null"
    // through String.valueOf. Example: ids {3, 7} with labels "A" and "B" and delimiter " | " give
    // "A | B".
    return value
        .stream()
        .map(keylist::getValue)
        .map(String::valueOf)
        .collect(Collectors.joining(itemDelimiter));
  }
}
