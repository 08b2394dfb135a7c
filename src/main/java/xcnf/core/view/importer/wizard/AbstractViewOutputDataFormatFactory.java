/*
 * Base for ViewOutputDataFormatFactory implementations that fixes the target view model at
 * construction; getViewModel is final and the rest of the factory is left to subclasses.
 */
package xcnf.core.view.importer.wizard;

import java.util.Objects;

import xcnf.core.view.model.ViewModel;

/**
 * {@link ViewOutputDataFormatFactory} for a given target view model.
 */
abstract class AbstractViewOutputDataFormatFactory implements ViewOutputDataFormatFactory {

    private final ViewModel viewModel;

    protected AbstractViewOutputDataFormatFactory(ViewModel viewModel) {
        // Rejects a null model at once with NullPointerException.
        this.viewModel = Objects.requireNonNull(viewModel);
    }

    @Override
    public final ViewModel getViewModel() {
        return viewModel;
    }
}
