/*
 * Lists the standard actions of a view panel and decides from a ViewDesc whether a view offers
 * one. Most actions map to a numeric field of the description where 0 means absent; a few map to
 * boolean flags or to the presence of a validator, and the four expert actions to a bit in the
 * view's expert-level mask. Actions without a case of their own are always offered.
 */
package xcnf.core.view.panel;

import xcnf.core.keylist.ExpertLevel;
import xcnf.core.view.ViewDesc;

/**
 * Standardfunktionen eines ViewPanels und ihre Freischaltung über die {@link ViewDesc}.
 */
public final class StdFunc {

	/**
	 * Die Standardfunktionen (Buttons, Kontextmenü-Einträge) eines ViewPanels.
	 */
	public enum ActionType {
		CONFIG_TABLE, CONFIG_FILTER, CONFIG_MASK, CONFIG_SELECT, SORT, SELECT, EXPORT, XLSX_EXPORT, IMPORT,
		UP, DOWN, COPY, PASTE, INSERT, INSERT_COPY, DELETE, SAVE, SAVE_LAYOUT, LOAD_LAYOUT, DELETE_LAYOUT,
		REFRESH, EXPAND_REDUCE, MULTIPLE_EDIT, CROSS_TABLE, COLUMNS_OPTIMAL, VALIDATE, VALIDATE_FULL,
		HELP, OPEN, RENAME, HISTORY, CLOSE,
		EXPERT_DEFAULT, EXPERT_SIMPLE, EXPERT_STANDARD, EXPERT_EXPERT
	}

	private StdFunc() {
	}

	/**
	 * Liefert, ob die View die Funktion anbietet. Die Button-Felder der ViewDesc halten 0 für
	 * "nicht vorhanden"; Funktionen ohne eigenes Feld sind immer vorhanden.
	 */
	public static boolean hasAction(final ViewDesc viewDesc, final ActionType actionType) {
		// Grouped cases share one field: both exports, up and down, the three layout actions, and
		// both validations.
		return switch (actionType) {
			case CONFIG_TABLE -> viewDesc.getConfigTable() != 0;
			case CONFIG_FILTER -> viewDesc.getConfigFilter() != 0;
			case CONFIG_MASK -> viewDesc.isConfigMask();
			case CONFIG_SELECT -> viewDesc.isConfigSelect();
			case SORT -> viewDesc.getSortButton() != 0;
			case SELECT -> viewDesc.getSelectButton() != 0;
			case EXPORT, XLSX_EXPORT -> viewDesc.getExportButton() != 0;
			case IMPORT -> viewDesc.getImportButton() != 0;
			case UP, DOWN -> viewDesc.getUpDown() != 0;
			case COPY -> viewDesc.getCopyButton() != 0;
			case PASTE -> viewDesc.getPasteButton() != 0;
			case INSERT -> viewDesc.getInsertButton() != 0;
			case INSERT_COPY -> viewDesc.getInsertCopy() != 0;
			case DELETE -> viewDesc.getDeleteButton() != 0;
			case SAVE -> viewDesc.getSaveButton() != 0;
			case SAVE_LAYOUT, LOAD_LAYOUT, DELETE_LAYOUT -> viewDesc.getSaveLayout() != 0;
			case REFRESH -> viewDesc.getRefreshButton() != 0;
			case EXPAND_REDUCE -> viewDesc.isExpandReduce();
			case CROSS_TABLE -> viewDesc.getCrossTable() != 0;
			case COLUMNS_OPTIMAL -> viewDesc.getColumnsOptimal() != 0;
			// Both validations are offered as soon as the view has any validator.
			case VALIDATE, VALIDATE_FULL -> viewDesc.getValidator() != null;
			case EXPERT_DEFAULT, EXPERT_SIMPLE, EXPERT_STANDARD, EXPERT_EXPERT -> hasExpertLevel(viewDesc, actionType);
			// Reached by MULTIPLE_EDIT, HELP, OPEN, RENAME, HISTORY and CLOSE, which have no field
			// in the view description.
			default -> true;
		};
	}

	private static boolean hasExpertLevel(final ViewDesc viewDesc, final ActionType actionType) {
		// Uses the first level whose action type is this action and tests its bit in the view's
		// mask; e.g. mask 6 and bit mask 4 give true, bit mask 1 gives false.
		for (final ExpertLevel.Level level : ExpertLevel.Level.values()) {
			if (level.getActionType() == actionType) {
				return (viewDesc.getMExpertLevel() & level.getBitMask()) != 0;
			}
		}
		// No level names this action, so it is not offered.
		return false;
	}
}
