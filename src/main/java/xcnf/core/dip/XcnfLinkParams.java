package xcnf.core.dip;

import xcnf.core.view.model.ViewModel;

/** Parameter eines {@link MbLinkController}s über die ausgewählten Zeilen der Master-Tabelle. */
@Deprecated(forRemoval = false)
final class XcnfLinkParams extends XcnfParams {

    XcnfLinkParams(final ViewModel masterModel) {
        // Names resolve against the master model, in the row set with setRow.
        super(masterModel);
    }
}
