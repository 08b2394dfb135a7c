/*
 * Tracks, in one static singleton, the cell editor that is currently editing, a stack of editors
 * set aside with push and restored with pop, and a stack of listeners told when editing stops. The
 * static methods delegate to the instance. Callers must pair push with pop and pushListener with
 * popListener: pop on an empty stack throws NoSuchElementException, and push needs a non-null
 * current editor because the concurrent deque rejects null.
 */
package xcnf.core.view.column.editor;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedDeque;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Diese Klasse ist ein Singleton.
 *
 */
public final class EditorControl {

	private static final Logger logger = LoggerFactory.getLogger(EditorControl.class);

	private static final EditorControl INSTANCE = new EditorControl();

	private final Deque<Editor<?>> savedEditors = new ConcurrentLinkedDeque<>();
	/**
	 * Guards against re-entry: a stop request made while an editor is already stopping returns
	 * true at once.
	 */
	private boolean isStopping;
	private Editor<?> currentEditor;
	private EditorListener editorListener;
	private final List<EditorListener> listeners = new ArrayList<>();

	private EditorControl() {
		// empty instance
	}

	private boolean stopEditingOnCurrentEditor(boolean byTab) {
		logger.trace("Stop editing. ({})", currentEditor);
		if (isStopping || currentEditor == null) {
			return true;

		} else {
			isStopping = true;

			try {
				// Tab stops the editor itself, while other stops transfer the edit; the flag is
				// reset in finally even if the editor throws.
				return byTab ? currentEditor.stopCellEditing() : currentEditor.transferCellEditing();

			} finally {
				isStopping = false;
			}
		}
	}

	private void notifyEditorListener(boolean enter) {
		// Only the top listener is told, and not when the current editor asks to skip
		// notification; with no current editor it is always told.
		if (editorListener != null && (currentEditor == null || !currentEditor.skipNotification())) {
			editorListener.editingStopped(enter);
		}
	}

	private Editor<?> getCurrentEditor() {
		return currentEditor;
	}

	private void setCurrentEditor(Editor<?> editor) {
		logger.trace("Set current editor: {}", editor);
		currentEditor = editor;
	}

	private void setListener(EditorListener listener) {
		editorListener = listener;
		listeners.add(listener);
	}

	private void usePreviousListener() {
		int size = listeners.size();
		if (size > 0) {
			// Drops the top listener and makes the one below it active; for example, listeners [A,
			// B] become [A] with A active, and an emptied list leaves none.
			listeners.remove(--size);
		}
		editorListener = (size > 0) ? listeners.get(size - 1) : null;
	}

	private void saveAndRemoveCurrentEditor() {
		logger.trace("save and remove current editor: {}", currentEditor);
		savedEditors.push(currentEditor);
		setCurrentEditor(null);
	}

	private void restoreSavedEditor() {
		Editor<?> mostRecentlySavedEditor = savedEditors.pop();
		logger.trace("restored editor: {}", mostRecentlySavedEditor);
		setCurrentEditor(mostRecentlySavedEditor);
	}

	private Editor<?> getCurrentOrSavedEditor() {
		// Falls back to the most recently pushed editor while none is current.
		return currentEditor == null ? savedEditors.peek() : currentEditor;
	}

	private void cancelEditingOnCurrentEdior() {
		if (currentEditor != null) {
			currentEditor.cancelCellEditing();
		}
	}

	private void restoreEditingOnCurrentEditor() {
		if (currentEditor != null) {
			currentEditor.restoreCellEditing();
		}
	}

	private static EditorControl getInstance() {
		return INSTANCE;
	}

	public static void notifyListeners(boolean enter) {
		getInstance().notifyEditorListener(enter);
	}

	public static boolean stopEditing() {
		return getInstance().stopEditingOnCurrentEditor(false);
	}

	public static boolean stopEditingByTab() {
		return getInstance().stopEditingOnCurrentEditor(true);
	}

	public static void cancelEditing() {
		getInstance().cancelEditingOnCurrentEdior();
	}

	public static void restoreEditing() {
		getInstance().restoreEditingOnCurrentEditor();
	}

	public static Editor<?> getCurrent() {
		return getInstance().getCurrentEditor();
	}

	public static Editor<?> getCurrentOrSaved() {
		return getInstance().getCurrentOrSavedEditor();
	}

	public static int getEditingRow() {
		Editor<?> currentEditor = getCurrent();
		// -1 means that no editor is current.
		return currentEditor != null ? currentEditor.getEditingRow() : -1;
	}

	public static void setCurrent(Editor<?> current) {
		getInstance().setCurrentEditor(current);
	}

	public static void push() {
		getInstance().saveAndRemoveCurrentEditor();
	}

	public static void pop() {
		getInstance().restoreSavedEditor();
	}

	public static void pushListener(EditorListener listener) {
		getInstance().setListener(listener);
	}

	public static void popListener() {
		getInstance().usePreviousListener();
	}

}
