/*
 * Shares a date filter's enabled flag, select value, negation and modifier among column
 * descriptors through a static list of named groups. Each setter below calls the superclass first
 * and then copies the state into the group. Each getter, and getSelectTerm, first pulls the
 * group's state, so the last value written through any descriptor of the group is what all of them
 * see. The group is resolved lazily on first access: the name comes from parseParams and gets the
 * enclosing ViewFrame id as a prefix for local groups. An existing group with that name is reused,
 * or a new one is created and seeded with this descriptor's values. closeViewFrame drops a frame's
 * local groups by that prefix.
 */
package xcnf.core.view.column;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import xcnf.core.parser.LexException;
import xcnf.core.view.column.renderer.FormattingDateRenderer;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.query.Condition;

/**
 * Tabellenspaltendescriptor für Datum, welches sich mehrere Tabellen einer View teilen. Wenn z.B. ein Suchdatum über
 * viele Joins gleichzeitig mit allen Haupttabellen wirken soll, werden diese einer gemeinsamen Gruppe zugeordnet.
 */
public final class ColumnDescDateGroup extends ColumnDescDate {

  /**
   * Liste der Datumsgruppen.
   */
  private final static List<DateGroup> DATE_GROUPS = new ArrayList<>();
  private final static char GROUP_NAME_SEPARATOR = '$';
  private DateGroup dateGroup;
  private String groupName;
  private boolean unlinked;
  private boolean neverLinked;
  private boolean localGroup;
  private boolean linkedWithoutFrame;

  /**
   * Spaltendescriptor.
   */
  public ColumnDescDateGroup() {
  }

  @SuppressWarnings("AssignmentToForLoopParameter")
  @Override
  public void parseParams() {
    final String params = parseClasses();
    if (params == null) {
      return;
    }
    // Splits on any whitespace run and drops empty pieces, so "dateOnly localGroup Messung" yields
    // three tokens; a group keyword consumes the next token as its name.
    final Iterator<String> splittedParams = Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().split(params).iterator();
    while (splittedParams.hasNext()) {
      final String token = splittedParams.next();
      switch (token) {
        case "dateOnly":
          myDateOnly = true;
          // A renderer that is already set is kept, and the date format is left unchanged in that
          // case.
          if (getCellRenderer() == null) {
            setCellRenderer(new FormattingDateRenderer("dd.MM.yyyy"));
            myDateFormat = ((FormattingDateRenderer) getCellRenderer()).getDateFormat();
          }
          break;
        case "dateBis":
          myDateBis = true;
          break;
        case "localGroup":
          localGroup = true;
          if (!splittedParams.hasNext()) {
            // A group keyword as the last token has no name to take and fails parsing with
            // IllegalArgumentException.
            throw newMissingGroupNameException();
          }
          groupName = splittedParams.next();
          break;
        case "globalGroup":
          localGroup = false;
          if (!splittedParams.hasNext()) {
            throw newMissingGroupNameException();
          }
          groupName = splittedParams.next();
          break;
        // Unknown tokens are ignored.
        default:
          /* NOP */
      }
    }
  }

  private static IllegalArgumentException newMissingGroupNameException() {
    return new IllegalArgumentException("missing group name");
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    storeGroupValues();
  }

  @Override
  public boolean isEnabled() {
    loadGroupValues();

    return super.isEnabled();
  }

  @Override
  public void setSelectValue(Object selectValue) {
    super.setSelectValue(selectValue);
    storeGroupValues();
  }

  @Override
  public Object getSelectValue() {
    loadGroupValues();

    return super.getSelectValue();
  }

  @Override
  public void setNegated(boolean negated) {
    super.setNegated(negated);
    storeGroupValues();
  }

  @Override
  public boolean isNegated() {
    loadGroupValues();

    return super.isNegated();
  }

  @Override
  public void setModifier(Modifier modifier) {
    super.setModifier(modifier);
    storeGroupValues();
  }

  @Override
  public Modifier getModifier() {
    loadGroupValues();

    return super.getModifier();
  }

  @Override
  protected Condition getSelectTerm() throws LexException {
    loadGroupValues();

    return super.getSelectTerm();
  }

  /**
   * Validates by temporarily placing the value in the inherited state and generating SQL for it,
   * without touching the group. The finally block restores the previous value even when
   * getSqlForSelectValue throws LexException. A null value skips the check.
   */
  @Override
  public Object checkSelectValue(Object value) throws LexException {
    if (value == null) {
      return null;
    }

    // Uses the superclass getter so that saving the current value does not reload it from the
    // group.
    final Object save = super.getSelectValue();

    super.setSelectValue(value);
    try {
      getSqlForSelectValue(super.getSelectValue());
      /* set to saved value before throw */
    } finally {
      super.setSelectValue(save);
    }

    return value;
  }

  /**
   * Speichert die Daten in der Datumsgruppe.
   */
  private void storeGroupValues() {
    if (dateGroup == null) {
      linkToGroup();
    }

    // Without a group, the state stays local to this descriptor, and the dateGroup null check
    // never reaches the calls below.
    if (unlinked || neverLinked) {
      return;
    }

    dateGroup.setSelectEnabled(isSelectEnabled());
    dateGroup.setSelectValue(super.getSelectValue());
    dateGroup.setSelectNegated(selectNegated);
    dateGroup.setModifier(modifier);
  }

  /**
   * Lädt die Daten aus der Datumsgruppe.
   */
  private void loadGroupValues() {
    if (dateGroup == null) {
      linkToGroup();
    }

    if (unlinked || neverLinked) {
      return;
    }

    setSelectEnabled(dateGroup.isSelectEnabled());
    // Calls the superclass setter directly so that loading does not trigger storeGroupValues and
    // write the value straight back.
    super.setSelectValue(dateGroup.getSelectValue());
    selectNegated = dateGroup.isSelectNegated();
    modifier = dateGroup.getModifier();
  }

  /**
   * Zur Datumsgruppe hinzuverknüpfen basierend auf dem Namen.
   */
  private void linkToGroup() {
    if (neverLinked) {
      return;
    }
    buildGroupName();
    if (unlinked) {
      return;
    }

    // Exact name match; the first group found wins.
    for (final DateGroup groupToCheck : DATE_GROUPS) {
      if (groupToCheck.getName().equals(groupName)) {
        dateGroup = groupToCheck;

        return;
      }
    }
    makeGroup();
  }

  /**
   * Datumsgruppen anlegen.
   */
  private void makeGroup() {
    // storeGroupValues seeds the new group with this descriptor's current values. It does not link
    // again because dateGroup is already set, so the call chain link, make, store ends here.
    dateGroup = new DateGroup(groupName);

    DATE_GROUPS.add(dateGroup);

    storeGroupValues();
  }

  /**
   * Marks the descriptor as unlinked unless it has a view model, a view panel and an enclosing
   * ViewFrame. linkedWithoutFrame then forces it linked, and neverLinked overrides both. For
   * example, local group "Datum" in frame "F1" becomes "F1$Datum".
   */
  private void buildGroupName() {
    String viewFrameId = null;
    if (getViewModel() == null) {
      unlinked = true;
    } else {
      final ViewPanel viewPanel = getViewModel().getViewPanel();

      if (viewPanel != null) {
        final ViewFrame viewFrame = getViewFrame(viewPanel.getComponent());

        if (viewFrame != null) {
          viewFrameId = viewFrame.getId();
          unlinked = false;
        } else {
          unlinked = true;
        }
      } else {
        unlinked = true;
      }
    }
    if (linkedWithoutFrame) {
      unlinked = false;
    }
    if (neverLinked) {
      unlinked = true;
    }
    if (!unlinked && localGroup) {
      groupName = viewFrameId + GROUP_NAME_SEPARATOR + groupName;
    }
  }

  /**
   * Sucht das äußere Hauptfenster des gegebenen Components.
   *
   * @param component beliebige Komponente.
   * @return Hauptfenster oder {@code null} für keines.
   */
  private static ViewFrame getViewFrame(final Component component) {
    // The walk starts at the component's parent, so a component that is itself a ViewFrame is not
    // returned.
    if (component == null) {
      return null;
    }
    for (Container parent = component.getParent(); parent != null; parent = parent.getParent()) {
      if (parent instanceof ViewFrame viewFrame) {
        return viewFrame;
      }
    }

    return null;
  }

  /**
   * Schließt eine {@link ViewFrame} und löscht deren lokale Datumsgruppen.
   *
   * @param viewFrameId Hauptfensterkennung.
   */
  public static void closeViewFrame(final String viewFrameId) {
    if (DATE_GROUPS.isEmpty()) {
      return;
    }
    // Only names starting with the frame id and the separator match, which are the names local
    // groups get in buildGroupName.
    final String viewFrameIdGroupNamePrefix = viewFrameId + GROUP_NAME_SEPARATOR;
    for (Iterator<DateGroup> dateGroupIterator = DATE_GROUPS.iterator(); dateGroupIterator.hasNext(); ) {
      final DateGroup groupToCheck = dateGroupIterator.next();
      if (groupToCheck.getName().startsWith(viewFrameIdGroupNamePrefix)) {
        dateGroupIterator.remove();
      }
    }
  }

  /**
   * Programatisch an eine Kohorte verbinden.
   */
  public void connectToGroup() {
    // Local groups need a frame id for their name, so only global groups can be linked this way.
    // loadGroupValues then links the group if needed and pulls its state.
    if (localGroup) {
      return;
    }
    linkedWithoutFrame = true;
    loadGroupValues();
  }

  /**
   * Datumsgruppe liefern, welche zugeordnet ist. Evtl. muss sie mit {@link #connectToGroup()} erst hergestellt worden sein.
   *
   * @return Zugeordnete Datumsgruppe.
   */
  public DateGroup getGoup() {
    // Stays null until a getter or setter has linked the group.
    return dateGroup;
  }

  /**
   * This flag is checked on every load and store, so setting it to true stops synchronisation even
   * after a group was linked.
   */
  public void setNeverLinked(boolean neverLinked) {
    this.neverLinked = neverLinked;
  }

  @Override
  public boolean equals(final Object object) {
    // groupName is rewritten with the frame prefix when a local group links, so equality and the
    // hash code reflect the prefixed name from then on.
    return object instanceof ColumnDescDateGroup that
        && super.equals(object)
        && Objects.equals(groupName, that.groupName);
  }

  @Override
  public int hashCode() {
    return super.hashCode() + Objects.hashCode(groupName);
  }
}
