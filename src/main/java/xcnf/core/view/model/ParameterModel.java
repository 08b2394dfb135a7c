/*
 * A view model for parameter rows that limits deletion by profile and calls save(true) after each
 * deletion; configure must run before canDelete so the export profile is read.
 */
package xcnf.core.view.model;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;

import java.io.IOException;

import xcnf.core.context.VariableManager;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;

public final class ParameterModel extends SimpleViewModel {

    private static final long serialVersionUID = 1L;

    @ConfigurableConstructor
    public ParameterModel(@ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT) ViewContext viewContext) {
        super(viewContext);
    }
    
    private String exportProfile;

    @Override
    public void configure() {
      super.configure();
      // The value is kept as text, so canDelete compares it with the profile number's string form.
      exportProfile = getViewContext().getInstance(VariableManager.class).getValue("exportProfile","0");
    }

    @Override
    public boolean canDelete(int rowIndex) {
        Integer profileNr = ViewModels.getValueAt(this, rowIndex, "PROFILE_NR", Integer.class);
        if (!profileNr.equals(ViewContexts.getLayoutProfileNrFor(getViewContext()))) {
            return false;
        }

        String name = ViewModels.getValueAt(this, rowIndex, "NAME", String.class);
        // Example: a row named "default" in profile 2 is protected when exportProfile is "2", even
        // though it passed the layout profile check.
        if ("default".equals(name) && profileNr.toString().equals(exportProfile) ) {
            return false;
        }

        return super.canDelete(rowIndex);
    }

    @Override
    protected void afterDeleteHook(int[] rowIndices) {
        try {
            save(true);
        } catch (IOException exc) {
            // A failed save is rethrown unchecked, so it reaches whoever triggered the deletion.
            throw new IllegalStateException(exc);
        }
    }
}
