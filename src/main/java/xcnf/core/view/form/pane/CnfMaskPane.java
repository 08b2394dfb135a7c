/*
 * Records the full parameter string and hands only its brace-enclosed section to the superclass
 * parser. Building is split: build merely stores the name and view panel, and deferredBuild later
 * lays out a CnfMask in NORMAL mode from the view model's columns and stores its items.
 */
package xcnf.core.view.form.pane;

import java.util.stream.Stream;

import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.table.DataModel;

/**
 * Mask pane defined by a CNF expression.
 *
 */
public sealed class CnfMaskPane extends SimpleMaskPane permits
  CnfMaskPane2, HeaderCnfMaskPane {

  /** parameters. */
  private String myParams;

  /** top border gap. */
  private final int myTop;


  /**
   * Constructs a CNF mask pane.
   */
  public CnfMaskPane() {
    this(CnfMask.DEFAULT_TOP);
  }

  /**
   * Constructs a CNF mask pane.
   *
   * @param top top border gap
   */
  public CnfMaskPane(int top) {
    myTop = top;
  }

  /**
   * {@inheritDoc}
   *
   * @param params parameters
   */
  @Override
  public final void parseParams(String params, DataModel dataModel) {
    this.dataModel = dataModel;
    myParams = params;
    int pos = params.indexOf('{');
    if (pos != -1) {
      int endPos = params.indexOf('}');
      if (endPos != -1) {
        // With "{i", the braces are kept, e.g. "{i x}" is passed whole, otherwise "{x}" yields
        // "x"; CnfMask stops reading panels at a "{" or "{i" token, so this section never becomes
        // a panel.
        String subParamsToParse = (params.charAt(pos + 1) == 'i') ?
            params.substring(pos, endPos + 1) :
            params.substring(pos + 1, endPos);
        super.parseParams(subParamsToParse, dataModel);
      }
    }
  }

  /** {@inheritDoc} */
  @Override
  public final void build(String name, int displayColumns, ViewPanel viewPanel) {
    myName = name;
    myViewPanel = viewPanel;
  }

  /** {@inheritDoc} */
  @Override
  public final void deferredBuild(int displayColumns, ViewPanel viewPanel) {
    CnfMask cnfMask = new CnfMask(myViewPanel, getMaskPanel(), myName, myTop);
    cnfMask.parseParams(myParams);
    cnfMask.setCmdPanel(myCmdPanel);
    // No select dialog panel and no modified flags are passed, since only SELECT and MEDIT modes
    // read them.
    setMaskItems(cnfMask.build(DataPanel.Mode.NORMAL, viewPanel.getViewModel(),
      null, false, null));
    toBeBuild = false;
  }

  /** {@inheritDoc} */
  @Override
  public final boolean containsColumn(AbstractColumnDesc columnDesc) {
    // True when any built item edits the given column's index.
    return Stream.of(myMaskItems)
        .anyMatch(maskItem -> maskItem.getColumn() == columnDesc.columnIndex);
  }
}
