package xcnf.core.view.form.pane;

/**
 * CNF mask pane whose groups get no top gap each; the whole mask gets a gap above and below
 * instead.
 */
public final class CnfMaskPane2 extends CnfMaskPane {

  public CnfMaskPane2() {
    // The pane differs from HeaderCnfMaskPane only in this argument, -1 here against 0.
    super(-1);
  }
}
