/*
 * Renders a cell like the default renderer, then colours its background and foreground from
 * integer colour codes read from two other columns of the same row. setParams names those columns.
 * Each render records the codes it used, so hasBackgroundColour and hasForegroundColour report on
 * the most recent render only.
 */
package xcnf.core.view.column.renderer;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.awt.Color;
import java.awt.Component;
import java.util.Iterator;
import java.util.Objects;

import javax.swing.JLabel;

import xcnf.core.util.XColourUtils;
import xcnf.core.view.table.DataModel;
import xcnf.core.view.table.TableModels;

/**
 * Renderer die zusätzlich Hintergrund und Vordergrund einfärbt.
 */
public sealed class XColourRenderer extends XcnfDefaultRenderer permits ColorRenderer {

	private String backgroundColumn = "";
	private String foregroundColumn = "";

	/**
	 * Code used by the last render, or 0 when no colour was applied.
	 */
	private int lastBackgroundColourCode;

	private int lastForegroundColourCode;


	public XColourRenderer() {}

// Semi-Clonable
	protected XColourRenderer(XColourRenderer original) {
		// The last colour codes are not copied, so a clone reports no colours until it renders.
		super(original);
		backgroundColumn = original.backgroundColumn;
		foregroundColumn = original.foregroundColumn;
	}

	@Override
	public CellRenderer makeClone() {
		return new XColourRenderer(this);
	}
// endregion

	@Override
	public void setParams(String params) {
		// Parameter sind "bg <id>" bzw "fg <id>"
		Iterator<String> splittedParams = Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().split(Strings.nullToEmpty(params)).iterator();
		// Tokens are read as keyword/column pairs, such as "bg BG_CODE fg FG_CODE". Unknown tokens
		// are skipped, and a later pair replaces an earlier one. A trailing "bg" or "fg" with
		// nothing after it makes next() throw NoSuchElementException.
		while (splittedParams.hasNext()) {
			String param = splittedParams.next();
			if ("bg".equals(param)) {
				backgroundColumn = splittedParams.next();
			} else if ("fg".equals(param)) {
				foregroundColumn = splittedParams.next();
			}
		}
	}

	@Override
	public Component getModelCellRendererComponent(DataModel model, Object value, int row, int column) {
		// The text is rendered first, and the colours below then override the label's colours.
		JLabel label = (JLabel)super.getModelCellRendererComponent(model, value, row, column);
		// Reset first, so a row without a code does not report the previous row's colour.
		lastBackgroundColourCode = 0;
		// A missing value counts as code 0, which means no colour.
		int backgroundColourCode = Objects.requireNonNullElse(TableModels.<Integer>getValueAtQuietly(model, row, backgroundColumn, Integer.class), 0).intValue();
		if (backgroundColourCode != 0) {
			lastBackgroundColourCode = backgroundColourCode;
			Color backgroundColour = XColourUtils.getColor(lastBackgroundColourCode);
			label.setBackground(backgroundColour);
		} else {
			// White is set explicitly instead of keeping whatever background the label already
			// had.
			label.setBackground(Color.WHITE);
		}
		lastForegroundColourCode = 0;
		int foregroundColourCode = Objects.requireNonNullElse(TableModels.<Integer>getValueAtQuietly(model, row, foregroundColumn, Integer.class), 0).intValue();
		if (foregroundColourCode != 0) {
			lastForegroundColourCode = foregroundColourCode;
			Color foregroundColour = XColourUtils.getColor(lastForegroundColourCode);
			label.setForeground(foregroundColour);
		} else {
			// Black is used when the foreground code is 0 or missing.
			label.setForeground(Color.BLACK);
		}
		return label;
	}


	/**
	 * True wenn bei der letzten Darstellung eine Hintergrundfarbe gesetzt werden musste.
	 */
	public boolean hasBackgroundColour() {
		return lastBackgroundColourCode != 0;
	}


	public boolean hasForegroundColour() {
		return lastForegroundColourCode != 0;
	}


	public String getBackgroundColumnName() {
		return backgroundColumn;
	}


	public String getForegroundColumnName() {
		return foregroundColumn;
	}

}
