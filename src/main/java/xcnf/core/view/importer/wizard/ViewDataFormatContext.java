package xcnf.core.view.importer.wizard;

import xcnf.core.view.model.ViewModel;

/**
 * Context of an output data format that writes into a view: the target view model and the
 * properties of the format (such as its SQL statements).
 */
public interface ViewDataFormatContext {

    /**
     * The view the format writes into.
     */
    ViewModel getViewModel();

    /**
     * @return the value of the property, or null
     */
    Object getDataFormatProperty(String key);
}
