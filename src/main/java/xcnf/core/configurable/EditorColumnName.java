package xcnf.core.configurable;

import de.fraunhofer.iosb.ilt.configurable.GuiFactorySwing;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import java.util.stream.IntStream;

import javax.swing.JComboBox;

import xcnf.core.view.model.ViewModel;
import xcnf.core.view.table.DataModel;

/**
 * String editor for a column name; its GUI offers the column names of the edited data model.
 */
public final class EditorColumnName extends EditorString {

    private final DataModel dataModel;

    public EditorColumnName(DataModel dataModel, String dflt, String label, String description) {
        super(dflt, 1, label, description);
        this.dataModel = dataModel;
    }

    @Override
    public GuiFactorySwing getGuiFactorySwing() {
        // Without a data model the list is empty, but a name can still be typed in.
        final String[] names = dataModel == null ? new String[0]
                : IntStream.range(0, dataModel.getColumnCount())
                        .mapToObj(column -> dataModel instanceof ViewModel viewModel
                                ? viewModel.getColumnDesc(column).getColumnName()
                                : dataModel.getColumnName(column))
                        .toArray(String[]::new);
        final JComboBox<String> box = new JComboBox<>(names);
        // Editable, so a name the model does not (yet) know can still be entered.
        box.setEditable(true);
        // Since the box is editable, a value that is not in the list is still shown.
        box.setSelectedItem(getValue());
        // Every selection or typed entry sets the editor value at once.
        box.addActionListener(event -> setValue((String) box.getSelectedItem()));
        // A new combo box is built on each call.
        return () -> box;
    }
}
