/*
 * Switches the column configuration grid's filter bar between an expanded and a reduced form.
 * Reducing records whether the "P" selector was enabled and with which value, disables it, and
 * shows only the text filter. Expanding re-enables that selector with the recorded value, if it
 * had been enabled, and shows the check filter before the text filter. The filter container and
 * its two filters are found on first use by searching the component tree and are then cached.
 */
package xcnf.core.view.panel;

import java.awt.Component;
import java.awt.Container;

import xcnf.core.view.model.filter.AbstractSelector;
import xcnf.core.view.model.filter.FilterModel;
import xcnf.core.view.model.filter.FilterModels;
import xcnf.core.view.panel.filter.AbstractFilter;
import xcnf.core.view.panel.filter.CheckFilter;
import xcnf.core.view.panel.filter.TextFilter;

public final class CnfTablePanel extends SimpleViewPanel
{
	private static final long serialVersionUID = 1L;
	/**
	 * Both fields are set only by doReduce; before the first reduce they keep false and null, so
	 * doExpand leaves the selector as it is.
	 */
	private boolean wasEnabledBeforeReduced;
	private Object selectorValueBeforeReduced;
	/**
	 * While expanded, sorting is turned off through isSortEnabled.
	 */
	private boolean expanded;
	private Container myFilterParent;
	private CheckFilter myCheckFilter;
	private TextFilter myTextFilter;

	/**
	 * Needed because expanded/reduced WS require different filter configurations
	 */
	@Override
	public void doExpand()
	{
		FilterModel filterModel = (FilterModel) getViewModel();
		AbstractSelector selector = FilterModels.findSelector(filterModel, "P");
		if (wasEnabledBeforeReduced)
		{
			filterModel.enableSelector(selector, selectorValueBeforeReduced);
		}
		rebuild(true);
		super.doExpand();
	}

	/**
	 * Needed because expanded/reduced WS require different filter configurations
	 */
	@Override
	public void doReduce()
	{
		FilterModel filterModel = (FilterModel) getViewModel();
		AbstractSelector selector = FilterModels.findSelector(filterModel, "P");
		wasEnabledBeforeReduced = selector.isEnabled();
		selectorValueBeforeReduced = selector.getSelectorValue();
		if (wasEnabledBeforeReduced)
		{
			filterModel.disableSelector(selector);
		}
		rebuild(false);
		super.doReduce();
	}

	@Override
	protected boolean isSortEnabled()
	{
		return super.isSortEnabled() && !expanded;
	}

	public void rebuild(boolean expand)
	{
		expanded = expand;
		// The search runs only once: it stops once myFilterParent is set, and every later call
		// reuses the cached container and filters.
		if (myFilterParent == null)
		{
			getFilter(getFilterPanel().getFilterPanelComponent());
		}
		// The container is emptied and refilled, so repeated calls never add a filter twice; the
		// check filter always comes first.
		myFilterParent.removeAll();
		if (expand)
		{
			myFilterParent.add(myCheckFilter);
		}
		myFilterParent.add(myTextFilter);
		myFilterParent.repaint();
	}

	private void handleAbstractFilterComponents(Component[] components)
	{
		for (Component component : components)
		{
			// If there are several filters of a type, the last one of that type in the container
			// is kept.
			if (component instanceof CheckFilter checkFilter)
			{
			    myCheckFilter = checkFilter;
			}
			else if (component instanceof TextFilter textFilter)
			{
			    myTextFilter = textFilter;
			}
		}
	}

	private void handleComponents(Component[] components)
	{
		for (Component component : components)
		{
			if (component instanceof Container container)
			{
			    getFilter(container);
				// Depth-first search that stops as soon as any subtree has found the filter
				// container.
				if (myFilterParent != null)
				{
					return;
				}
			}
		}
	}

	private void getFilter(Container parent)
	{
		Component[] components = parent.getComponents();
		// A container counts as the filter container only when its first child is a filter;
		// otherwise the search goes down into each of its child containers.
		if (components.length > 0 && components[0] instanceof AbstractFilter)
		{
			handleAbstractFilterComponents(components);
			myFilterParent = parent;
		}
		else
		{
			handleComponents(components);
		}
	}
}
