package xcnf.core.view.importer.wizard;

import iowizard.io.OutputDataFormatFactory;

import xcnf.core.view.model.ViewModel;

/**
 * Makes the output data format that writes the imported data objects into a view.
 */
public interface ViewOutputDataFormatFactory extends OutputDataFormatFactory {

    /**
     * Never null for factories built on AbstractViewOutputDataFormatFactory.
     */
    ViewModel getViewModel();
}
