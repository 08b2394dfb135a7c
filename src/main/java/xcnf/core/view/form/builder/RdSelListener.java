package xcnf.core.view.form.builder;

/**
 * Told when the selection in the mask designer changes.
 */
interface RdSelListener {

    /**
     * Called after the selection, or a value taken over, changed.
     */
    void selectionChanged();
}
