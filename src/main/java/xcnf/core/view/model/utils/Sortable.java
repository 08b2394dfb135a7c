package xcnf.core.view.model.utils;

import xcnf.core.view.model.ViewModel;

/*
 * Sortable provides an API to define any arbitrary way to sort a view-model. It is up to
 * the implementing class what sort method is used and wether the columns are using the same
 * sort method to sort multiple sort columns.
 *
 */
public interface Sortable {
	public void   setParams(String params);
	public void   setSrcModel(ViewModel srcModel);
	public void   setDstModel(ViewModel dstModel);
	/**
	 * Tells whether the given column of srcModel may be sorted with the ctrl option.
	 */
	public boolean canCtrlSort(ViewModel srcModel, int column);
	/**
	 * Returns whether the sort was done; firstSort marks the first sort column of a multi-column
	 * sort.
	 */
	public boolean sort(ViewModel srcModel, int column, boolean firstSort);
}
