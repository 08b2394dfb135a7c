/*
 * Base for ViewDataFormatContext implementations that holds a fixed view model, so subclasses
 * supply only getDataFormatProperty.
 */
package xcnf.core.view.importer.wizard;

import java.util.Objects;

import xcnf.core.view.model.ViewModel;

/**
 * {@link ViewDataFormatContext} over a given view model.
 */
abstract class AbstractViewDataFormatContext implements ViewDataFormatContext {

    private final ViewModel viewModel;

    protected AbstractViewDataFormatContext(ViewModel viewModel) {
        // A null model fails here with NullPointerException.
        this.viewModel = Objects.requireNonNull(viewModel);
    }

    @Override
    public final ViewModel getViewModel() {
        return viewModel;
    }
}
