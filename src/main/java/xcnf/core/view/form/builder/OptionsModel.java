/*
 * A SimpleViewModel holding the mask builder's options that stops any active cell editor whenever
 * a value in its GRID column is set. configure caches that column's index so that setValueAt only
 * has to compare integers. The public int constants are fixed item codes exposed for other
 * classes.
 */
package xcnf.core.view.form.builder;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import xcnf.core.context.ViewContext;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.model.SimpleViewModel;

/**
 * A ViewModel that stores the builder options; editing stops when the GRID column changes.
 */
public final class OptionsModel extends SimpleViewModel {

    private static final long serialVersionUID = 1L;

    public static final int MASK_ITEM = 2;
    public static final int MASK_LABEL = 14;
    public static final int MASK_FIELD = 13;
    public static final int LABEL_ITEM = 3;
    public static final int BUTTON_ITEM = 4;
    public static final int PANEL_ITEM = 16;
    public static final int LINK_ITEM = 33;
    public static final int TABLE_ITEM = 15;
    public static final int INNER_TABLE = 17;
    public static final int IMAGE_ITEM = 20;
    public static final int CHOICE_ITEM = 21;
    public static final int CHOICE_FIELD = 22;
    public static final int NET_ITEM = 23;
    public static final int NET_ANCHOR = 24;
    public static final int KEY_ITEM = 30;
    public static final int KEY_FIELD = 31;
    public static final int KEY_SYMBOL = 32;
    public static final int CUSTOM_ITEM = 35;

    private int myGridIndex;

    /**
     * Marks this constructor for the configurable library, which supplies the ViewContext as
     * runtime context.
     */
    @ConfigurableConstructor
    public OptionsModel(
            @ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT)
            ViewContext vc
    ) {
        super(vc);
    }

    @Override
    public void configure() {
        super.configure();
        // Resolved once during configure; setValueAt compares against this cached index.
        myGridIndex = findColumn("GRID");
    }

    @Override
    public void setValueAt(Object object, int row, int column) {
        super.setValueAt(object, row, column);
        // The value is stored first, and editing is stopped afterwards only for the GRID column.
        if (column == myGridIndex) {
            EditorControl.stopEditing();
        }
    }

}
