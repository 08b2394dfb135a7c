/*
 * Creates a MaskPane from a parameter string; the runtime context bundles the edited DataModel,
 * the owning ViewPanel and the column ViewModel.
 */
package xcnf.core.configurable;

import com.google.gson.JsonNull;

import de.fraunhofer.iosb.ilt.configurable.Configurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurationException;

import java.util.Optional;

import xcnf.core.view.form.pane.MaskPane;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.table.DataModel;

public final class ConfigTypeMaskPane extends AbstractConfigType<ConfigTypeMaskPane.MaskPaneConfigContext, XcnfEditContext, MaskPane> {

    /**
     * Runtime context handed to MaskPane configurations; its fields are set once in the
     * constructor.
     */
    public static class MaskPaneConfigContext {

        /**
         * The {@link DataModel} which is edited.
         */
        public final DataModel context;

        /**
         * The {@link ViewPanel} that uses this {@link MaskPane}.
         */
        public final ViewPanel viewPanel;

        /**
         * The {@link ViewModel} defining the columns in the view
         * this {@link MaskPane} is used in.
         */
        public final ViewModel columnModel;

        public MaskPaneConfigContext(DataModel context, ViewPanel viewPanel, ViewModel columnModel) {
            this.context = context;
            this.viewPanel = viewPanel;
            this.columnModel = columnModel;
        }

    }

    public ConfigTypeMaskPane() {
        super(MaskPane.class);
    }

    public static Optional<MaskPane> initFrom(final String params, final DataModel dataModel, final ViewPanel viewPanel, final ViewModel columnModel) throws ConfigTypeException {
        var opt = ConfigTypes.parsedConfigurationOf(params);
        if (opt.isEmpty()) {
            return Optional.empty();

        } else {
            try {
                var editContext = new XcnfEditContext(viewPanel.getViewContext());
                // The edit context also gets the data model, so editors built from it can reach
                // the edited data.
                editContext.setDataModel(dataModel);
                final ConfigTypeMaskPane editor = new ConfigTypeMaskPane();
                // A fresh ConfigTypeMaskPane per call ensures its editor is built from these
                // contexts when setConfig runs next.
                editor.configure(JsonNull.INSTANCE, new MaskPaneConfigContext(dataModel, viewPanel, columnModel), editContext, null);
                editor.setConfig(opt.get());
                final MaskPane instance = editor.getValue();
                // Panes that do not implement Configurable are wired by hand and parse the raw
                // parameter string themselves, while Configurable panes take everything from the
                // JSON configuration.
                if (!(instance instanceof Configurable)) {
                    instance.setViewPanel(viewPanel);
                    instance.setColumnModel(columnModel);
                    instance.parseParams(params, dataModel);
                }
                return Optional.of(instance);

            } catch (ConfigurationException exc) {
                throw new ConfigTypeException("can't instantiate mask pane from configuration: " + params, exc);
            }
        }
    }

}
