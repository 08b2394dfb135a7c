/*
 * Provides an Integer editor that accepts only signed or unsigned digit strings and checks the
 * parsed value against an optional inclusive minimum and maximum. It limits the digit count from
 * the column's precision, capped at the length of Integer.MAX_VALUE. The select editor is the same
 * as the edit editor.
 */
package xcnf.core.view.column.editor;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorInt;

import java.util.regex.Pattern;

import xcnf.core.annotation.Published;
import xcnf.core.context.ViewContext;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.field.OverlayableTextFieldField;

@Published
public class ConstraintIntegerEditor extends AbstractConstraintNumberEditor<Integer> {

	/**
	 * Integer.MAX_VALUE is 2147483647, so this is 10.
	 */
	private static final int MAX_INTEGER_LENGTH = String.valueOf(Integer.MAX_VALUE).length();

	@ConfigurableField(editor = EditorInt.class, optional = true, jsonField = "maxValue", label = "max value", description = "Maximaler Wert, der eingegeben werden kann. ")
	@EditorInt.EdOptsInt(dfltIsNull = true)
	private Integer maximalValue;

	@ConfigurableField(editor = EditorInt.class, optional = true, jsonField = "minValue", label = "min value", description = "Minimaler Wert, der eingegeben werden kann. ")
	@EditorInt.EdOptsInt(dfltIsNull = true)
	private Integer minimalValue;

	@Override
	public Editor getEditor(ViewContext ctx, EditDesc editDesc) {
		return Editors.initalizeEditor(ctx, new Editor(editDesc), editDesc.editorFactoryParams);

	}

	/**
	 * A precision from 1 to 9 is used as is; a missing precision, 0, a negative value, or 10 and
	 * above all give 10. For example, precision 5 allows 5 digits and precision 12 allows 10.
	 */
	private static int getMaxNumberOfDigits(EditDesc dsgnEdtd) {
		var maxNumberOfDigits = dsgnEdtd
				.getDataPrecision()
				.map(Number::intValue)
				.orElse(MAX_INTEGER_LENGTH);
		return maxNumberOfDigits > 0 && maxNumberOfDigits < MAX_INTEGER_LENGTH ? maxNumberOfDigits : MAX_INTEGER_LENGTH;
	}

	@Override
	public Editor getSelectEditor(ViewContext ctx, EditDesc editDesc) {
		return getEditor(ctx, editDesc);
	}

	@SuppressWarnings("NonFinalStaticVariableUsedInClassInitialization")
	final class Editor extends AbstractConstraintNumberEditor<Integer>.Editor {
		private static final long serialVersionUID = 1L;

		/**
		 * Used while typing, so an empty field or a lone "-" is still accepted as an intermediate
		 * state.
		 */
		private static final Pattern INTEGER_SIGNED_INPUT_PATTERN = Pattern.compile("-?\\d*");
		/**
		 * A complete signed value needs at least one digit after the optional minus sign.
		 */
		private static final Pattern INTEGER_SIGNED_PATTERN = Pattern.compile("-?\\d+");
		/**
		 * Unsigned input uses this one pattern for both the partial and the complete check, so an
		 * empty string matches both.
		 */
		private static final Pattern INTEGER_UNSIGNED_PATTERN = Pattern.compile("\\d*");

		protected Editor(final EditDesc dsgnEdtd) {
			super(unsigned ? INTEGER_UNSIGNED_PATTERN : INTEGER_SIGNED_INPUT_PATTERN,
					unsigned ? INTEGER_UNSIGNED_PATTERN : INTEGER_SIGNED_PATTERN,
					(newText) -> {
						// Both bounds are inclusive and a null bound is skipped; with min 1 and
						// max 10, 10 passes and 11 fails.
						final Integer parsedValue = (Integer) parseValue(dsgnEdtd, newText);
						return (minimalValue == null || parsedValue >= minimalValue)
								&& (maximalValue == null || parsedValue <= maximalValue);
					},
					new DocumentLimitCheck(getMaxNumberOfDigits(dsgnEdtd)));
		}

		@Override
		protected OverlayableTextFieldField getDataFieldForType() {
			return new OverlayableTextFieldField();
		}
	}
}
