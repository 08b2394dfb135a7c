package xcnf.core.view.column.renderer;

import java.awt.Component;
import java.util.Objects;

import xcnf.core.view.select.SelectModel;
import xcnf.core.view.table.DataModel;

/**
 * Variante des KeylistRenderers, bei dem null-Values (außerhalb eines {@code SelectModel}) als
 * {@code textForNull} (Standard: {@code "Sonstige"}) dargestellt werden.
 */
public final class NvlKeylistRenderer extends KeylistRenderer {

// Constants
	private static final String TEXT_FOR_NULL_DEFAULT = "Sonstige";

// Instance state
	private String textForNull;


// Constructors
	public NvlKeylistRenderer() {
	}

// Semi-Clonable
	protected NvlKeylistRenderer(NvlKeylistRenderer original) {
		super(original);
		textForNull = original.textForNull;
	}

	@Override
	public NvlKeylistRenderer makeClone() {
		return new NvlKeylistRenderer(this);
	}
//endregion

	@Override
	public void setParams(String params) {
		// A null parameter gives the default text. An empty string stays empty and is not
		// replaced.
		textForNull = Objects.toString(params, TEXT_FOR_NULL_DEFAULT);
	}

	/**
	 * Null is rendered here, as {@code textForNull}.
	 */
	@Override
	public boolean renderNull() {
		return true;
	}

	@Override
	public Component getModelCellRendererComponent(DataModel model, Object value, int row, int column) {
		// Inside a SelectModel, null goes on to the keylist lookup, so the replacement text never
		// appears there.
		if (!(model instanceof SelectModel) && value == null) {
			setText(textForNull);
			return getLabel();

		} else {
			return super.getModelCellRendererComponent(model, value, row, column);
		}
	}

}
