/*
 * Provides a Double editor that restricts input to a signed or unsigned decimal pattern, depending
 * on the inherited unsigned flag. It rejects values outside the optional minimum and maximum, and
 * caps the input length from the column's precision and scale. Select mode uses the same editor.
 */
package xcnf.core.view.column.editor;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorDouble;

import xcnf.core.annotation.Published;
import xcnf.core.context.ViewContext;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.field.OverlayableDoubleField;

@Published
public final class ConstraintDoubleEditor extends AbstractConstraintNumberEditor<Double> {

	/**
	 * Null means no upper bound; the bound is inclusive.
	 */
	@ConfigurableField(editor = EditorDouble.class, optional = true, jsonField = "maxValue", label = "max value", description = "Maximaler Wert, der eingegeben werden kann. ")
	@EditorDouble.EdOptsDouble(dfltIsNull = true)
	private Double maximalValue;

	@ConfigurableField(editor = EditorDouble.class, optional = true, jsonField = "minValue", label = "min value", description = "Minimaler Wert, der eingegeben werden kann. ")
	@EditorDouble.EdOptsDouble(dfltIsNull = true)
	private Double minimalValue;

	@Override
	public Editor getEditor(ViewContext ctx, EditDesc editDesc) {
		return Editors.initalizeEditor(ctx, new Editor(editDesc), editDesc.editorFactoryParams);
	}

	@Override
	public Editor getSelectEditor(ViewContext ctx, EditDesc editDesc) {
		return getEditor(ctx, editDesc);
	}

	@SuppressWarnings("NonFinalStaticVariableUsedInClassInitialization")
	final class Editor extends AbstractConstraintNumberEditor<Double>.Editor {
		private static final long serialVersionUID = 1L;

		public Editor(final EditDesc dsgnEdtd) {
			// The length check exists only when the column has a precision: precision 5 with scale
			// 2 allows 6 characters, scale 0 allows 5, and without a precision the check array is
			// empty.
			super(	unsigned
					? DoubleEditor.COMPILED_UNSIGNED_DOUBLE_INPUT_PATTERN
					: DoubleEditor.COMPILED_SIGNED_DOUBLE_INPUT_PATTERN,
					unsigned
							? DoubleEditor.COMPILED_UNSIGNED_DOUBLE_PATTERN
							: DoubleEditor.COMPILED_SIGNED_DOUBLE_PATTERN,
					(newText) -> {
						// Both bounds are inclusive and a null bound is skipped; with min 0 and
						// max 100, 100.0 passes and 100.5 fails.
						final Double parsedValue = (Double) parseValue(dsgnEdtd, newText);
						return (minimalValue == null || parsedValue >= minimalValue)
								&& (maximalValue == null || parsedValue <= maximalValue);
					},
					// precision digits plus one character for the decimal separator when there is a scale
					dsgnEdtd
							.getDataPrecision()
							.map(precsion -> new DocumentLimitCheck(precsion.intValue() + (dsgnEdtd.getDataScale().orElse(0) > 0 ? 1 : 0)))
							.stream()
							.toArray(EditorContentCheck[]::new));
		}

		@Override
		protected OverlayableDoubleField getDataFieldForType() {
			return new OverlayableDoubleField();
		}
	}
}
