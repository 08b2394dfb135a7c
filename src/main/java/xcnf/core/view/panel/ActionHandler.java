/*
 * Decides, for each registered Swing Action, whether it is enabled. The decision uses a bit mask
 * of the panel's selection, save and scroll state, plus rights and checks on the view. Callers
 * register each action once with a lock mask, an optional structured type, Access requirements and
 * an optional predicate. Each state setter changes bits and then recomputes every action's enabled
 * state; updateActions first derives the selection bits from the panel itself. An ActionInfo
 * enables its action only when its lock fits the bits, its type overlaps the handler's type, every
 * Access is granted and the predicate accepts.
 */
package xcnf.core.view.panel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.Action;

import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/**
 * A complex enabled state management
 *
 */
public final class ActionHandler {

    /**
     * -1 has every bit set, so an action or handler left at this type overlaps any non-zero type
     * in the structured-type check.
     */
    public static final int DEFAULT_STRUCTURED_TYPE = -1;
    
    public static final int UNRESTRICTED = 0x00; 
    public static final int ONE_ROW_SELECTED = 0x04;
    public static final int NO_ROW_SELECTED = 0x08;
    public static final int SAVED = 0x10;
    public static final int MODIFIED = 0x20; 
    public static final int ONE_OR_MORE_ROWS_SELECTED = 0x40;    
    /**
     * Contains the ONE_ROW_SELECTED bit plus an extra bit. isApplicable handles this value and
     * ONE_OLD_ROW_SELECTED apart: it needs only one shared bit with the state and then checks the
     * novelty flag.
     */
    public static final int ONE_NEW_ROW_SELECTED = 0x84;
    public static final int ONE_OLD_ROW_SELECTED = 0x104; 
    public static final int SCROLLABLE = 0x200;
    public static final int MORE_THAN_ONE_ROW_SELECTED = 0x800; 

    public enum Access {

        /**
         * No restrictions.
         */
        UNRESTRICTED,
        /**
         * Right: {@code ViewDesc.editable} must not be {@code false}.
         */
        EDITABLE,
        /**
         * Right: {@code ViewDesc.updateRight} must not be {@code false}.
         */
        UPDATABLE,
        /**
         * The view model must allow an insertion.
         */
        INSERTABLE,
        /**
         * Right: {@code ViewDesc.exportRight} must not be {@code false}.
         */
        EXPORTABLE,
        /**
         * Right: {@code ViewDesc.importRight} must not be {@code false}.
         */
        IMPORTABLE,
        /**
         * Right: {@code ViewDesc.adminRight} must not be {@code false}.
         */
        ADMIN,
        /**
         * Right: {@code ViewDesc.privilegedRight} must not be {@code false}.
         */
        PRIVILEGED,
        /**
         * Every selected row mapped to a value must grant row access.
         */
        ROW_ACCESS,
        /**
         * The view panel must have sorting enabled.
         */
        SORTABLE
    }
    ;

    /**
     * One entry per action, keyed by the Action itself.
     */
    private final Map<Action, ActionHandler.ActionInfo> actions = new HashMap<>();

    final SimpleViewPanel viewPanel;
    /**
     * State bits. The value starts at 0, so NO_ROW_SELECTED is set only after the first selection
     * update.
     */
    private int key;
    private int structuredType = DEFAULT_STRUCTURED_TYPE;
    /**
     * Whether the single selected row is new. Only doSetSelected sets it, and it is left unchanged
     * when several rows become selected.
     */
    private boolean novel;

    ActionHandler(SimpleViewPanel viewPanel) {
        super();

        this.viewPanel = viewPanel;
    }

    private int getKey() {
        return key;
    }

    private int getStructuredType() {
        return structuredType;
    }

    private boolean isNew() {
        return novel;
    }

    public void add(Action action, int lock) {
        add(action, lock, Access.UNRESTRICTED);
    }

    public void add(Action action, Access... access) {
        add(action, UNRESTRICTED, access);
    }

    public void add(Action action, int lock, Access... access) {
        add(action, lock, DEFAULT_STRUCTURED_TYPE, access);
    }

    public void add(Action action, BiPredicate<ViewModel, int[]> accessCheck) {
        add(action, UNRESTRICTED, accessCheck);
    }

    public void add(Action action, int lock, BiPredicate<ViewModel, int[]> accessCheck) {
        add(action, lock, accessCheck, Access.UNRESTRICTED);
    }

    public void add(Action action, int lock, BiPredicate<ViewModel, int[]> accessCheck, Access... access) {
        add(action, lock, accessCheck, DEFAULT_STRUCTURED_TYPE, access);
    }

    /*package*/ void add(Action action, int lock, int type, Access... access) {
        add(action, lock, (viewModel, selection) -> true, type, access);
    }

    private void add(Action action, int lock, BiPredicate<ViewModel, int[]> accessCheck, int type, Access... access) {
        // Registering the same action a second time throws.
        var previous = actions.put(action, new ActionHandler.ActionInfo(action, lock, accessCheck, type, access));
        // ensure all the actions are only added once
        if (previous != null) {
            throw new IllegalStateException("The action is already registered");
        }
    }

    public void setSelected(boolean selected, int type, boolean novel) {
        // The type is stored before setSelected updates the actions, so they are checked against
        // the new type.
        structuredType = type;
        setSelected(selected, novel);
    }

    /*package*/ void setSelected(boolean selected, boolean novel) {

        doSetSelected(selected, novel);
        update();
    }

    private void doSetSelected(boolean selected, boolean novel) {
        if (selected) {
            // A single selected row sets both row bits and clears the no-row bit; deselecting
            // reverses all three.
            key |= ONE_OR_MORE_ROWS_SELECTED;
            key |= ONE_ROW_SELECTED;
            key &= ~NO_ROW_SELECTED;
        } else {
            key &= ~ONE_OR_MORE_ROWS_SELECTED;
            key &= ~ONE_ROW_SELECTED;
            key |= NO_ROW_SELECTED;
        }
        // The multi-row bit is cleared on both paths. Afterwards exactly one of NO_ROW_SELECTED,
        // ONE_ROW_SELECTED and MORE_THAN_ONE_ROW_SELECTED is set, as doSetMSelectd also ensures
        // for its case.
        key &= ~MORE_THAN_ONE_ROW_SELECTED;
        this.novel = novel;
    }

    /*package*/ void setMSelected() {
        doSetMSelectd();
        update();
    }

    private void doSetMSelectd() {
        key |= ONE_OR_MORE_ROWS_SELECTED;
        key &= ~ONE_ROW_SELECTED;
        key &= ~NO_ROW_SELECTED;
        key |= MORE_THAN_ONE_ROW_SELECTED;
    }

    /*package*/ void setSaved(boolean saved) {
        // SAVED and MODIFIED are kept mutually exclusive, so a lock on either one follows the last
        // setSaved call.
        if (saved) {
            key |= SAVED;
            key &= ~MODIFIED;
        } else {
            key &= ~SAVED;
            key |= MODIFIED;
        }
        update();
    }

    /*package*/ void setScrollable(boolean scrollable) {
        if (scrollable) {
            key |= SCROLLABLE;
        } else {
            key &= ~SCROLLABLE;
        }
        update();
    }

    private void update() {
        doUpdateActions();
    }

    /*package*/ void updateActions() {
        final var viewModel = viewPanel.getViewModel();
        // The selection count is capped by the model's row count. For example, three selected rows
        // in a one-row model take the single-row branch.
        switch (Math.min(ViewPanels.getSelectedRowCount(viewPanel), viewModel.getRowCount())) {
            case 0:
                doSetSelected(false, false);
                break;
            case 1:
                // The row counts as new only if it is mapped to a value and the model reports it
                // as new; an unmapped row counts as not new.
                doSetSelected(true, IntStream.of(ViewPanels.selectedModelRowOf(viewPanel))
                                                      .filter(row -> ViewModels.isMappedToValue(viewModel, row))
                                                      .anyMatch(viewModel::isNew));
                break;
            default:
                doSetMSelectd();
                break;
        }
        doUpdateActions();
        // Note: We expect that the behaviour of the actions do not depend on the (column) model.
    }

    /*package*/ void doUpdateActions() {
        actions.values().forEach(ActionInfo::updateActionEnabledState);
    }

    private final class ActionInfo {

        private final Action action;
        private final int lock;
        private final Access[] access;
        private final int structuredType;
        private final BiPredicate<ViewModel, int[]> accessCheck;

        ActionInfo(final Action action, final int lock, final BiPredicate<ViewModel, int[]> accessCheck, final int structuredType, final Access... access) {
            super();
            this.action = action;
            this.lock = lock;
            // The array is cloned, so later changes to the caller's varargs array don't alter the
            // requirements.
            this.access = access.clone();
            this.structuredType = structuredType;
            this.accessCheck = accessCheck;
        }

        void updateActionEnabledState() {
            // The checks short-circuit: the predicate runs only when lock and rights pass. It
            // receives the selected model rows, or an empty array when the model has no rows.
            action.setEnabled(isApplicable()
                              && isAccessGranted()
                              && accessCheck.test(
                                              viewPanel.getViewModel(),
                                              (viewPanel.getViewModel().getRowCount() > 0) ? ViewPanels.selectedModelRowsOf(viewPanel) : new int[0]));
        }

        private boolean isApplicable() {
            switch (lock) {
                case ONE_NEW_ROW_SELECTED:
                    // Needs a shared bit with the state (ONE_ROW_SELECTED in practice), an
                    // overlapping type and a new row; the old-row case below is the same but needs
                    // a row that is not new.
                    return (ActionHandler.this.getKey() & lock) != 0
                           && (ActionHandler.this.getStructuredType() & structuredType) != 0
                           && isNew();
                case ONE_OLD_ROW_SELECTED:
                    return (ActionHandler.this.getKey() & lock) != 0
                           && (ActionHandler.this.getStructuredType() & structuredType) != 0
                           && !isNew();
                default:
                    // Every lock bit must be set in the state, so lock 0 always passes and
                    // SAVED|SCROLLABLE needs both bits. For the type, handler type 2 against
                    // action type 3 gives 2 & 3 = 2, which is applicable; type 4 gives 0, which is
                    // not.
                    return (ActionHandler.this.getKey() & lock) == lock
                           && (ActionHandler.this.getStructuredType() & structuredType) != 0;
            }
        }

        private boolean isAccessGranted() {
            // Every listed Access must be granted; an empty array grants access.
            return Stream.of(access).allMatch(this::hasAccess);
        }

        private boolean hasAccess(final Access access) {
            final var granted = switch (access) {
                case UNRESTRICTED ->
                    true;
                case EDITABLE ->
                        viewPanel.getViewDesc().isEditable();
                case UPDATABLE ->
                        viewPanel.getViewDesc().hasUpdateRight();
                case INSERTABLE ->
                        viewPanel.getViewModel().canInsert(true);
                case EXPORTABLE ->
                        viewPanel.getViewDesc().hasExportRight();
                case IMPORTABLE ->
                        viewPanel.getViewDesc().hasImportRight();
                case ADMIN ->
                        viewPanel.getViewDesc().hasAdminRight();
                case PRIVILEGED ->
                        viewPanel.getViewDesc().hasPrivilegedRight();
                case ROW_ACCESS ->
                        IntStream.of(ViewPanels.selectedModelRowsOf(viewPanel))
                                .filter(row -> ViewModels.isMappedToValue(viewPanel.getViewModel(), row))
                                .allMatch(row -> viewPanel.getViewModel().hasRowAccess(row));
                case SORTABLE ->
                        viewPanel.isSortEnabled();
            };
            return granted;
        }
    }
}
