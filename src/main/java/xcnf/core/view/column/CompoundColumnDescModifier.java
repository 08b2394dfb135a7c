/*
 * Chains column descriptor modifiers: each one runs in list order on the same array for a view, so
 * later modifiers see earlier changes. The list is a required configurable field, edited as a list
 * of ColumnDescModifier subclasses under the JSON key "modifiers".
 */
package xcnf.core.view.column;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorList;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorSubclass;

import java.util.List;

import xcnf.core.context.ViewContext;

public final class CompoundColumnDescModifier
		implements ColumnDescModifier,
			AnnotatedConfigurable<ViewContext, ConfigurableFactory> {
	@ConfigurableField(
			editor = EditorList.class,
			optional = false,
			jsonField = "modifiers",
			label = "Modifiers",
			description = "Liste von ColumnDescModifier Implementierungen, die in der angegebenen Reihenfolge angewendet werden.")
	@EditorList.EdOptsList(editor = EditorSubclass.class)
	@EditorSubclass.EdOptsSubclass(iface = ColumnDescModifier.class)
	private final List<ColumnDescModifier> modifiers;

	/**
	 * Starts with an empty list, so modifyColumnDescs changes nothing.
	 */
	public CompoundColumnDescModifier() {
		this(new ColumnDescModifier[0]);
	}

	private CompoundColumnDescModifier(ColumnDescModifier... modifiers) {
		// List.of gives an unmodifiable list and throws on a null element.
		this.modifiers = List.of(modifiers);
	}

	public static ColumnDescModifier of(ColumnDescModifier... modifiers) {
		return new CompoundColumnDescModifier(modifiers);
	}

	@Override
	public void modifyColumnDescs(String viewName, AbstractColumnDesc[] columnDescs) {
		for (ColumnDescModifier modifier : modifiers) {
			modifier.modifyColumnDescs(viewName, columnDescs);
		}
	}
}
