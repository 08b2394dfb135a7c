package xcnf.core.view.modifier;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import java.util.Objects;
import java.util.function.UnaryOperator;

import xcnf.core.context.ViewContext;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewDescModifier;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.filter.FilterModel;
import xcnf.core.view.query.Annotation;

public final class ViewDescModifiers {

	private static final String CLASS_CONFIG_OBJECT = "classConfig";
	private static final String FILTER_DEFINITIONS = "filterDefinitions";
	
	/**
	 * These are shared stateless instances, so the factory methods return the same object every
	 * time.
	 */
	private static final ViewDescModifier DISABLE_SELECT_FIRST_MODIFIER = (context,viewDesc) -> {
		viewDesc.setSelectFirst(false);
	};
	private static final ViewDescModifier DISABLE_ALL_SELECT_CONSTRAINTS_MODIFIER = (context,viewDesc) -> {
		// Adding the no-rownum-limit annotation together with -1 for interval and max lifts every
		// selection limit; -1 is taken here to mean unlimited.
		viewDesc.getAnnotations().add(Annotation.noRownumLimit());
		viewDesc.setSelectFirst(false);
		viewDesc.setSelectInterval(-1);
		viewDesc.setSelectMax(-1);
	};
    
    private ViewDescModifiers() {
        super();
    }

    /**
     * Build a filter model modifier configuration.
     *
     * @param filterModelClass The class name of the {@code FilterModel} implementation.
     * @param viewModelClass   The class name of the {@code ViewModel} used to query the filter elements.
     *
     * @return The filter model modifier configuration.
     */
    @SuppressWarnings("java:S1192")
    public static String configurableFilterModelConfiguration(Class<? extends FilterModel> filterModelClass, Class<? extends ViewModel> viewModelClass) {
        // The class names are inserted unescaped; this works because Java binary names contain no
        // JSON-special characters.
        return """
                {
                  "className": "%s",
                  "classConfig": {
                    "filteredViewModel": {
                      "className": "%s",
                      "classConfig": {}
                    }
                  }
                }""".formatted(filterModelClass.getName(), viewModelClass.getName());
    }

    /**
     * Build a model modifier configuration.
     *
     * @param viewModelClass The class name of the {@code ViewModel} used to query the filter elements.
     *
     * @return The model modifier configuration.
     */
    public static String configurableModelConfiguration(Class<? extends ViewModel> viewModelClass) {
        return """
                {
                  "className": "%s",
                  "classConfig": {}
                }""".formatted(viewModelClass.getName());
    }

    /**
     * Build a view descriptor modifier around the given {@code UnaryOperator<String>}. The unary operator is given the
     * existing {@code filterDefinitions} of the selection panel params. But, if the selection panel
     * configuration is JSON (starts with '{'), then the filter definitions are replaced in the classConfig object
     * inside the given JSON object.
     *
     * @param modifyFunction The modify function to apply to the existing selection panel parameters.
     * @return The view descriptor modifier around the modify function.
     */
    public static ViewDescModifier filterDefinitionModifier(UnaryOperator<String> modifyFunction) {
        return (context, viewDesc) -> {
            var selPanelParams = viewDesc.getSelPanelParams();
            final String modifiedSelPanelParams;
            // JSON parameters must hold a "classConfig" object with a string "filterDefinitions";
            // if either is missing, the get/getAs calls throw. A null selPanelParams throws here
            // as well.
            if (selPanelParams.startsWith("{")) {
                var jsonConfig = new Gson().fromJson(selPanelParams, JsonObject.class);
				var classConfig = jsonConfig.get(CLASS_CONFIG_OBJECT).getAsJsonObject();

				var modifiedFilterDefinition = modifyFunction.apply(classConfig.get(FILTER_DEFINITIONS).getAsString());

				// Only filterDefinitions is replaced; every other JSON property is kept and
				// written back with Gson's compact toString.
				classConfig.addProperty(FILTER_DEFINITIONS, modifiedFilterDefinition);
                modifiedSelPanelParams = jsonConfig.toString();
            } else {
                modifiedSelPanelParams = modifyFunction.apply(selPanelParams);
            }
            viewDesc.setSelPanelParams(modifiedSelPanelParams);
        };
    }

    public static ViewDescModifier disableAllViewSelectConstraints() {
        return DISABLE_ALL_SELECT_CONSTRAINTS_MODIFIER;
    }

    public static ViewDescModifier disableSelectFirst() {
        return DISABLE_SELECT_FIRST_MODIFIER;
    }

    public static ViewDescModifier safelyEnableUpDownOn(String sortColumn) {
        return new SafelyEnableUpDown(sortColumn);
    }

    public static final class SafelyEnableUpDown implements ViewDescModifier, AnnotatedConfigurable<ViewContext, ConfigurableFactory> {

        @EditorString.EdOptsString
        @ConfigurableField(editor = EditorString.class, description = "The name of the sort column to use.")
        private final String sortColumn;

        @ConfigurableConstructor
        public SafelyEnableUpDown(@ConfigurableParameter(jsonField = "sortColumn") String sortColumn) {
            super();
            // The sort column is required because modifyViewDesc sets it unconditionally.
            this.sortColumn = Objects.requireNonNull(sortColumn);
        }

        @Override // ViewDescModifier
        public void modifyViewDesc(ViewContext viewContext, ViewDesc viewDesc) {
            viewDesc.setSortColumn(sortColumn);
            // Up/down is turned on together with a fixed sort column and sortButton 0, so the row
            // order stays defined by that column.
            viewDesc.setUpDown(3);
            viewDesc.setSortButton(0);
        }
    }
}
