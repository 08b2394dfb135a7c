package xcnf.core.keylist;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.table.TableCellEditor;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.app.XCNFSettings;
import xcnf.core.swing.XJTextField;
import xcnf.core.util.Loggers;
import xcnf.core.view.column.editor.AbstractComboBoxEditor;
import xcnf.core.view.column.editor.Editor;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.column.field.KeylistDoubleField;

/**
 * Keylist-Editor, der neben der Auswahl aus der Keylist auch die direkte Eingabe von Zahlen erlaubt.
 *
 */

public final class KeylistDoubleEditor extends KeylistEditor<KeylistDoubleField>
{

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory
		.getLogger(KeylistDoubleEditor.class);

	protected final class KeyListDoubleEditorMouseListener extends
		KeylistEditor<KeylistDoubleField>.KeyListEditorMouseListener
	{

		protected KeyListDoubleEditorMouseListener()
		{
		}

		@Override
		public void mouseClicked(MouseEvent evt)
		{
			// In click mode the base listener handles everything; free number input only applies
			// when the editor was not clicked.
			if (clicked)
			{
				super.mouseClicked(evt);
				return;
			}

			if (keyProcessing)
			{
				return;
			}

			// Editing is stopped and restarted on the same cell so the text field comes back with
			// all text selected; saved keeps the component alive across stopEditing.
			closeList(true);
			final Component saved = myComponent;
			EditorControl.stopEditing();
			editorComponent.selectAll();
			reEdit(saved);
		}
	}

	private boolean clicked;

	@Override
	protected final KeyListDoubleEditorMouseListener newKeyListEditorMouseListener()
	{
		return new KeyListDoubleEditorMouseListener();
	}

	/**
	 * Markiert, ob die Editorkomponente am Anfang geklickt wurde.
	 *
	 * @param clicked True, wenn der Editor am Anfang geklickt wurde, sonst false.
	 */

	@Override
	public final void setClicked(boolean clicked)
	{
		// Both the base state and this class's own flag are set, because every override here
		// branches on the own flag.
		super.setClicked(clicked);
		this.setClick(clicked);
	}

	/** Setzt nur den eigenen Klick-Zustand; ohne Klick wird das Textfeld editierbar. */
	private void setClick(boolean clicked)
	{
		this.clicked = clicked;
		if (!clicked && editorComponent != null)
		{
			editorComponent.setEditable(true);
		}
	}

	/** Behandelt Mausereignisse; ohne Klick wird das Textfeld editierbar. */
	@Override
	protected final void processMouse()
	{
		if (this.clicked)
		{
			super.processMouse();
			return;
		}

		if (editorComponent != null)
		{
			editorComponent.setEditable(true);
		}
	}

	/** Holt die Editorkomponente mit allen wichtigen Werten. */
	@Override
	protected final void initEditorComponent()
	{
		if (this.clicked)
		{
			super.initEditorComponent();
			return;
		}

		// Ein Textfeld benutzen.
		editorComponent = (getMaskField() != null) ? getMaskField()
			.getTextField() : new XJTextField();

			// Der Wert vor dem Editieren.
			myValue = myModel.getValueAt(myRow, myColumn);

			// Der gerenderte Wert vor dem Editieren.
			String renderedValue = myModel.getEditDesc(myColumn)
				.getRenderedValue(myModel, myRow, myValue);
			editorComponent.setText(renderedValue);

			if (getKeylistList() == null)
			{
				setKeylistList(new KeylistList(getKeylist(), myModel.isNotNull(myRow, myColumn),
					isSelectMode, false));
			}

			// Listeners are removed before they are added so reinitialising the same component
			// never registers them twice.
			editorComponent.removeKeyListener(getEditorComponentKeyListener());
			editorComponent.addKeyListener(getEditorComponentKeyListener());
			editorComponent.removeMouseListener(getEditorComponentMouseListener());
			editorComponent.addMouseListener(getEditorComponentMouseListener());
	}

	/**
	 * Startet das Editieren der Zelle.
	 */
	@Override
	public final void startCellEditing()
	{
		if (this.clicked)
		{
			super.startCellEditing();
			return;
		}

		editorComponent.selectAll();
		editorComponent.requestFocus();

		editorComponent.setBackground(XCNFSettings.getInstance()
			.getEditColor());
		editorComponent.repaint();

		if (editorStatus == Editor.Status.OPEN)
		{
			openList();
		}
	}

	/**
	 * Bricht das Editieren ab.
	 */
	@Override
	public final void cancelCellEditing()
	{
		// Listener cleanup and closing the list only apply to text mode; click mode leaves it to
		// the base class.
		if (!this.clicked)
		{
			editorComponent
				.removeMouseListener(getEditorComponentMouseListener());
			editorComponent
				.removeKeyListener(getEditorComponentKeyListener());
			if (editorStatus == Editor.Status.OPEN)
			{
				closeList(false);
			}

			editorStatus = Editor.Status.CLOSED;
		}

		super.cancelCellEditing();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean stopCellEditing()
	{
		if (!this.clicked)
		{
			editorComponent
				.removeMouseListener(getEditorComponentMouseListener());
			editorComponent
				.removeKeyListener(getEditorComponentKeyListener());

			if (editorStatus == Editor.Status.OPEN)
			{
				closeList(false);
			}

			editorStatus = Editor.Status.CLOSED;
		}

		return super.stopCellEditing();
	}

	/** Öffnet den Keylist-Dialog für die Auswahl des Wertes. */
	@Override
	protected final void openList()
	{
		if (this.clicked)
		{
			super.openList();
			return;
		}

		getKeylistList().open(getEditorComponent());
		getKeylistList().addMouseListener(getMouseListener());
		editorStatus = Editor.Status.OPEN;
	}

	/**
	 * Schließt den Keylist-Dialog und setzt als Feldwert den selektierten Wert.
	 */
	@Override
	public final void closeList(boolean requestFocus)
	{
		if (this.clicked)
		{
			super.closeList(requestFocus);
			// Leaving click mode resets the flag, so the next edit starts in free number input
			// again.
			this.clicked = false;
			return;
		}

		// Entregistrieren von Selektion und Bewegung in der KeylistList
		getKeylistList().removeMouseListener(getMouseListener());

		// Ausgewählten Wert übernehmen
		myValue = getKeylistList().getSelectedValue();

		// The selected value is cast to String; a selection that is not a String throws a
		// ClassCastException here.
		editorComponent
			.setText((String) myValue);

		getKeylistList().close(requestFocus, false);
		removeFilter();
		editorStatus = Editor.Status.FOCUSED;

		editorComponent.setEditable(true);
	}

	/** Schließt die Keylist bei Escape. */
	@Override
	protected final void closeListOnRestore()
	{
		if (this.clicked)
		{
			super.closeListOnRestore();
			return;
		}

		getKeylistList().removeMouseListener(getMouseListener());

		if (myValue == null)
		{
			editorComponent.setText("");
		}
		else
		{
			// In text mode myValue is a key, so Escape shows its keylist text again.
			editorComponent.setText((String) getKeylist().getValue(myValue));
		}

		getKeylistList().close(false, false);
		editorStatus = Editor.Status.FOCUSED;
	}

	/**
	 * Eventbehandlung in der Keylist.
	 * <p>
	 * processDefault() ist nur zu implementieren, wenn defaultEvents gesetzt sind.
	 */
	@Override
	protected final void processDefault(KeyEvent event)
	{
		if (this.clicked)
		{
			super.processDefault(event);
			return;
		}

		if (editorStatus == Editor.Status.OPEN)
		{
			closeList(true);
		}
	}

	/**
	 * Prüft alle vom Benutzer aktuellen eingetragenen Werte im Editor auf Gültigkeit.
	 *
	 * @return Ein Fehlertext, ansonsten null.
	 */
	@Override
	protected final String checkValue()
	{
		String err = super.checkValue();
		if (err != null)
		{
			return err;
		}

		if (isSelectMode)
		{
			if (myValue instanceof String)
			{
				String key = (String) myValue;
				try
				{
					// A decimal comma is accepted: "2,5" parses as 2.5; negative numbers are
					// rejected.
					Double intI = Double.valueOf(key.replace(',', '.'));
					if (intI < 0)
					{
						return "ungültiger Wert (< 0)";
					}
					myValue = intI;
				}
				catch (NumberFormatException exc)
				{
					// Text that is not a number is taken as a keylist value, and a numeric key is
					// cut to an int.
					Loggers.logHandledThrowable(logger, exc);
					// Keine Zahl: Schlüssel über den Keylist-Wert ermitteln.
					myValue = getKeylist().getKey(key);
					if (myValue instanceof Number number)
					{
						myValue = number.intValue();
					}
				}
			}
		}

		return null;
	}

	/** Liefert den neuen Wert. */
	@Override
	protected final Object getNewValue()
	{
		if (this.clicked)
		{
			return super.getNewValue();
		}

		String str = editorComponent.getText();
		// A leading quote drops the first and the last character, so "'12'" becomes "12"; blank
		// text becomes null.
		if (str != null && str.length() > 1 && str.charAt(0) == '\'')
		{
			str = str.substring(1, str.length() - 1);
		}
		return StringUtils.defaultIfBlank(str, null);
	}

	/**
	 * Setzt den neuen Wert, nur im Klick-Modus.
	 */
	@Override
	protected final void setNewValue(Object value)
	{
		// In text mode the value comes from getNewValue, so setting it is ignored.
		if (this.clicked)
		{
			super.setNewValue(value);
		}
	}

	/**
	 * Erzeugt eine Kopie des aktuellen Editorobjekts.
	 *
	 * @return Kopie des aktuellen Editorobjekts.
	 */

	@Override
	public final AbstractComboBoxEditor makeClone()
	{
		KeylistDoubleEditor clone = new KeylistDoubleEditor();
		cloneCopy(clone);
		return clone;
	}

	private void reEdit(Component saved)
	{
		if (!isTableModus())
		{
			return;
		}

		int colIndex = myTable.convertColumnIndexToView(myColumn);

		// A synthetic event with a click count of 2 is passed to editCellAt to restart editing at
		// the model cell converted to view indices.
		MouseEvent trigger = new MouseEvent(saved, 0, 0L, 0, 0, 0,
			2, false);
		myTable.editCellAt(myTable.convertRowIndexToView(myRow), colIndex, trigger);

		final TableCellEditor editor = myTable.getCellEditor();

		if (editor != null)
		{
			editor.shouldSelectCell(trigger);
		}
	}

	/** Setzt den Klick-Zustand und ändert dann den Zustand. */
	@Override
	public final void changeState()
	{
		setClick(true);
		super.changeState();
	}

	/** Kopiert ein Keylistdoubleeditorobjekt. */
	private void cloneCopy(KeylistDoubleEditor clone)
	{
		super.cloneCopy(clone);
		// The clone shares the same text field and keylist list; it does not get copies.
		clone.editorComponent = editorComponent;
		clone.setKeylistList(getKeylistList());
	}

}
