package xcnf.core.view.select;

import xcnf.core.view.column.SelectorDesc;

/**
 * Selector whose select value is an object with public fields; select panes show each field as a
 * column of its own (see StructSelectModel and GeneralSelectModel).
 */
public abstract class AbstractStructSelectorDesc extends SelectorDesc {
}
