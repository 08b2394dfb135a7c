package xcnf.core.view.select;

import xcnf.core.view.column.SelectorDesc;
import xcnf.core.view.column.renderer.CellRenderer;

public final class LovSelectorDesc extends SelectorDesc {

	@Override
	public void parseParams(String params) {
		// Every call replaces the select value with a fresh empty one; the other methods cast it
		// and need this to have run.
		setSelectValue(new LovSelectorValue());
	}

	@Override
	public boolean loadSelectValue(String value) {
		// The value must be "key\nsymbol"; see LovSelectorValue.parseString.
		return ((LovSelectorValue) getSelectValue()).parseString(value);
	}

	@Override
	public Object checkSelectValue(Object value) {
		// The number editor of the select field keeps what this returns: a typed key becomes the
		// value, shown as its own symbol; other text, such as the symbol shown, keeps the value.
		LovSelectorValue lovValue = new LovSelectorValue();
		return lovValue.parseString(value + "\n" + value) ? lovValue : getSelectValue();
	}

	@Override
	protected String getValueSQL() {
		// The key is appended unquoted.
		return "=" + ((LovSelectorValue) getSelectValue()).getKey();
	}

	@Override
	public CellRenderer getRenderer() {
		if (getCellRenderer() == null) {
			setCellRenderer(new LovSelectorRenderer());
		}
		return getCellRenderer();
	}
}
