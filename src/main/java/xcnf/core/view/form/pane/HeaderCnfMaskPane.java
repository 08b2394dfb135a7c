package xcnf.core.view.form.pane;

/**
 * CNF mask pane used as a header above a view: its groups get no top gap.
 */
public final class HeaderCnfMaskPane extends CnfMaskPane {

  public HeaderCnfMaskPane() {
    // 0 here against -1 in CnfMaskPane2.
    super(0);
  }
}
