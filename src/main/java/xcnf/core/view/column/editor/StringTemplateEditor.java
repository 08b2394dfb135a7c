/*
 * Edits a table cell's text template in a modal dialog, where placeholders made of the escape
 * character plus a column name appear as gray inline labels in a text pane. getEditor parses the
 * comma-separated parameters and, unless line breaks are allowed, installs a filter that strips
 * them. startCellEditing builds the dialog, offers the columns of a view named by another cell in
 * the same row, and turns placeholder text already in the value into labels. getNewValue rebuilds
 * the plain string by reading each leaf element, substituting label text for the labels.
 */
package xcnf.core.view.column.editor;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.Element;
import javax.swing.text.ElementIterator;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.context.ViewContext;
import xcnf.core.report.helper.SimpleViewTableModel;
import xcnf.core.report.helper.ViewTableModel;
import xcnf.core.swing.XJButton;
import xcnf.core.util.Utilities;

public final class StringTemplateEditor extends AbstractEditor implements LegacyEditorFactory {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(StringTemplateEditor.class);

	/* Parameters */
	private static final int VIEW_NAME_PARAM_INDEX = 0;
	private static final int ESCAPE_CHAR_PARAM_INDEX = 1;
	private static final int ALLOW_NL_PARAM_INDEX = 2;

	/* Private constants */
	private static final int DEFAULT_DIALOG_HEIGHT = 350;
	private static final int DEFAULT_DIALOG_WIDTH = 400;

	/* Private members */
	private final JTextPane textPane = new JTextPane();

	/**
	 * Column of myModel whose value in the edited row names the view whose columns are offered as
	 * placeholders; while null, no placeholder panel is shown.
	 */
	private String viewNameCol;
	private char escapeChar = '@';
	/**
	 * Stays false unless the third parameter is given and does not start with '0'.
	 */
	private boolean allowNewlines;

	@Override
	public void parseParams(final String params) {

		// Positions are fixed: view column, escape character, newline flag. For example
		// "VIEWCOL,#,1" sets viewNameCol "VIEWCOL", escapeChar '#' and allowNewlines true, and
		// "VIEWCOL" alone keeps the defaults for the other two.
		final String[] paramsArray = params.split(",");

		if (paramsArray.length > VIEW_NAME_PARAM_INDEX) {
			viewNameCol = paramsArray[VIEW_NAME_PARAM_INDEX];
		}

		if (paramsArray.length > ESCAPE_CHAR_PARAM_INDEX) {
			escapeChar = paramsArray[ESCAPE_CHAR_PARAM_INDEX].charAt(0);
		}

		if (paramsArray.length > ALLOW_NL_PARAM_INDEX) {
			allowNewlines = paramsArray[ALLOW_NL_PARAM_INDEX].charAt(0) != '0';
		}
	}

	@Override
	protected void initEditorComponent() {
		// A null value is shown as an empty pane.
		textPane.setText(Objects.toString(myValue, ""));
	}

	@Override
	public Component getEditorComponent() {
		return textPane;
	}

	@Override
	protected Object getNewValue() {

		// Walks all elements in document order, so label text and typed text are joined in the
		// order they appear.
		final StyledDocument doc = textPane.getStyledDocument();
		final ElementIterator iterator = new ElementIterator(doc);
		final StringBuilder valueBuilder = new StringBuilder();

		Element element;
		while ((element = iterator.next()) != null) {
			if (!(element instanceof AbstractDocument.LeafElement)) {
				continue;
			}

			final AttributeSet attributes = element.getAttributes();

			// Elements made by insertComponent carry the component element name; the label's
			// placeholder text is appended instead of the element's own document character.
			if (attributes.containsAttribute(AbstractDocument.ElementNameAttribute, StyleConstants.ComponentElementName)) {
				if (StyleConstants.getComponent(attributes) instanceof final JLabel label) {
					valueBuilder.append(label.getText());
				}
			}
			else if (attributes.getAttribute(AbstractDocument.ElementNameAttribute) == null) {
				try {
					final String text = doc.getText(element.getStartOffset(), element.getEndOffset() - element.getStartOffset());
					// Newlines are only removed here when they are not allowed, which covers text
					// that reached the document before the filter took effect.
					valueBuilder.append(allowNewlines ? text : text.replace("\n", ""));
				}
				catch (final BadLocationException exc) {
					logger.warn("", exc);
				}
			}
		}

		// Trimming drops leading and trailing whitespace, such as the break the document's last
		// element ends with.
		return valueBuilder.toString().trim();
	}

	@Override
	protected void setNewValue(final Object value) {
		if (value instanceof final String stringValue) {
			textPane.setText(stringValue);
		}
	}

	@Override
	public Editor getEditor(final ViewContext ctx, final String params) {
		parseParams(params);
		// The filter is only installed when newlines are off, so with the flag on, Enter inserts
		// real line breaks.
		if (!allowNewlines) {
			((AbstractDocument) textPane.getDocument()).setDocumentFilter(new LineBreakFiler());
		}
		setViewContext(ctx);
		return this;
	}

	@Override
	public Editor getSelectEditor(final ViewContext ctx, final String params) {
		// Parameters are not parsed here, so viewNameCol, escapeChar and allowNewlines keep their
		// current values.
		setViewContext(ctx);
		return this;
	}

	@Override
	public boolean editOnClick(final boolean selectMode) {
		return true;
	}

	@Override
	protected void updateValue() {
		// Stores the string rebuilt from the pane, with labels turned back into placeholder text.
		myValue = getNewValue();

	}

	@Override
	public void startCellEditing() {

		if (myValue != null) {
			textPane.setText(myValue.toString());
		}

		// Modal, so setVisible at the end blocks until a CloseListener hides the dialog.
		final JDialog dialog = new JDialog(Global.getMainFrame(), true);
		dialog.setTitle(getEditDesc().getColumnLabel());
		final JPanel panel = new JPanel(new BorderLayout());
		final JPanel panelCenter = new JPanel(new BorderLayout());
		panel.add(panelCenter, BorderLayout.CENTER);

		panelCenter.add(textPane, BorderLayout.CENTER);

		if (viewNameCol != null) {

			// A negative index means the row model lacks the column, and the dialog then has no
			// placeholder panel.
			final int viewNameindex = myModel.findColumn(viewNameCol);
			if (viewNameindex >= 0) {

				final String viewName = (String) myModel.getValueAt(myRow, viewNameindex);

				if (viewName != null) {
					final ViewTableModel model = new SimpleViewTableModel(getViewContext(), viewName);

					final List<ColumnPlaceholder> data = new ArrayList<>();
					for (int i = 0; i < model.getColumnCount(); i++) {
						data.add(new ColumnPlaceholder(model.getColumnLabel(i), model.getColumnName(i)));
					}

					// Orders the combo box by display text "label (placeholder)".
					Collections.sort(data);

					final JComboBox<ColumnPlaceholder> box = new JComboBox<>();
					// Each entry appears through toString as its label followed by its placeholder
					// in parentheses.
					final ComboBoxModel<ColumnPlaceholder> boxModel = new DefaultComboBoxModel<>(data.toArray(ColumnPlaceholder[]::new));
					box.setModel(boxModel);

					final JPanel placeholderPanel = new JPanel(new BorderLayout());

					final JPanel columnPanel = new JPanel();
					columnPanel.setLayout(new BoxLayout(columnPanel, BoxLayout.X_AXIS));
					columnPanel.add(box);
					final JButton addButton = new JButton("Einf\u00fcgen");
					addButton.addActionListener(new AddListener(box));
					columnPanel.add(addButton);

					final JLabel infoLabel = new JLabel(" Platzhalter f\u00fcr Spaltenwerte einf\u00fcgen:");
					infoLabel.setAlignmentY(Component.TOP_ALIGNMENT);
					placeholderPanel.add(infoLabel, BorderLayout.NORTH);
					placeholderPanel.add(columnPanel, BorderLayout.SOUTH);
					panelCenter.add(placeholderPanel, BorderLayout.SOUTH);

					// ordering is important because placeholders can be substrings of other
					// placeholders
					Collections.sort(data, Collections.reverseOrder(new PlcaeholderComparator()));
					// insertComponent replaces the selected placeholder, so the next indexOf finds
					// the following occurrence and the loop ends once none is left. With columns A
					// and AB, "@AB" is handled first, because it sorts above "@A" in reverse
					// order, and its "@A" prefix is then no longer in the text.
					for (final ColumnPlaceholder placeHolder : data) {
						int index;
						while ((index = textPane.getText().indexOf(placeHolder.getPlaceholder())) >= 0) {
							textPane.setSelectionStart(index);
							textPane.setSelectionEnd(index + placeHolder.getPlaceholder().length());
							addLabel(placeHolder.getPlaceholder());
						}
					}
				}
			}
		}

		final JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		final JButton cancelButton = new XJButton(Labels.cancelLabel());
		// Cancel, like closing the window, discards the pane's edits, while OK keeps them.
		cancelButton.addActionListener(new CloseListener(false, dialog));
		final JButton okButton = new XJButton(Labels.okLabel());
		okButton.addActionListener(new CloseListener(true, dialog));
		buttonPanel.add(cancelButton);
		buttonPanel.add(okButton);

		dialog.addWindowListener(new CloseListener(false, dialog));

		final JPanel buttonPanelWrapper = new JPanel(new BorderLayout());
		buttonPanelWrapper.add(Box.createVerticalStrut(10), BorderLayout.NORTH);
		buttonPanelWrapper.add(buttonPanel, BorderLayout.EAST);
		panel.add(buttonPanelWrapper, BorderLayout.SOUTH);
		dialog.getContentPane().add(panel);

		// if newlines are allowed a fixed minimum height is used
		final int minHeight = allowNewlines ? DEFAULT_DIALOG_HEIGHT : dialog.getMinimumSize().height;
		// The width is never below DEFAULT_DIALOG_WIDTH.
		dialog.setMinimumSize(new Dimension(DEFAULT_DIALOG_WIDTH, minHeight));
		// pack sizes the dialog to its content, honoring the minimum set just before.
		dialog.pack();
		Utilities.centerDialogToReference(dialog, Global.getMainFrame());
		dialog.setVisible(true);
	}

	@Override
	@Deprecated(forRemoval = true, since = "17.0")
	public boolean stopCellEditing() {
		// Returns true when no editor is current, and throws when a different editor is current.
		final Editor<?> current = EditorControl.getCurrent();
		if (current == null) {
			return true;
		}
		else if (current != this) {
			throw new IllegalStateException();
		}
		return super.stopCellEditing();
	}

	private void addLabel(final String labelText) {

		final JLabel label = new JLabel(labelText);
		// 0.8 puts the label's alignment point near its bottom so it lines up with the surrounding
		// text.
		label.setAlignmentY(0.8f);
		label.setForeground(Color.GRAY);
		// The label replaces any selection and is inserted at the caret otherwise.
		textPane.insertComponent(label);
	}

	@Override
	public void restoreCellEditing() {
	}

	@Override
	protected void removeListeners() {
	}

	@Override
	public void refresh() {
	}

	/**
	 * Removes "\n" from typed, pasted and replacing text, so pasting "a\nb" inserts "ab".
	 */
	private static final class LineBreakFiler extends DocumentFilter {

		@Override
		public void insertString(final DocumentFilter.FilterBypass filterBypass, final int offset, final String string, final AttributeSet attr) throws BadLocationException {
			super.insertString(filterBypass, offset, filter(string), attr);
		}

		@Override
		public void replace(final DocumentFilter.FilterBypass filterBypass, final int offset, final int length, final String text, final AttributeSet attrs) throws BadLocationException {
			super.replace(filterBypass, offset, length, filter(text), attrs);
		}

		private static String filter(final String stringToFilter) {
			return stringToFilter.replace("\n", "");
		}
	}

	private static final class PlcaeholderComparator implements Comparator<ColumnPlaceholder> {

		@Override
		public int compare(final ColumnPlaceholder placeholder1, final ColumnPlaceholder placeholder2) {

			if (placeholder1 == null) {
				return placeholder2 == null ? 0 : -1;
			}

			return placeholder2 == null ? 1 : placeholder1.getPlaceholder().compareTo(placeholder2.getPlaceholder());
		}
	}

	private final class ColumnPlaceholder implements Comparable<ColumnPlaceholder> {

		private final String columnLabel;
		private final String columnName;

		public ColumnPlaceholder(final String columnLabel, final String columnName) {
			this.columnLabel = columnLabel;
			this.columnName = columnName;
		}

		public String getPlaceholder() {
			// The char is concatenated as text, so '#' with column ID gives "#ID".
			return escapeChar + columnName;
		}

		@Override
		public String toString() {
			return getPlaceholderText();
		}

		private String getPlaceholderText() {
			return columnLabel + " (" + getPlaceholder() + ")";
		}

		@Override
		public int hashCode() {
			// Matches equals, which compares the display text and the owning editor.
			return Objects.hash(getPlaceholderText());
		}

		@Override
		public boolean equals(final Object obj) {

			if (this == obj) {
				return true;
			}

			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}

			final ColumnPlaceholder other = (ColumnPlaceholder) obj;
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
			}

			return getPlaceholderText().equals(other.getPlaceholderText());
		}

		@Override
		public int compareTo(final ColumnPlaceholder other) {
			return getPlaceholderText().compareTo(other.getPlaceholderText());
		}

		/**
		 * @return the outer class instance
		 */
		private StringTemplateEditor getOuterType() {
			return StringTemplateEditor.this;
		}
	}

	/**
	 * Serves both as a button listener and as the window-closing handler.
	 */
	private final class CloseListener extends WindowAdapter implements ActionListener {

		private final boolean saveValue;
		private final JDialog dialog;

		public CloseListener(final boolean saveValue, final JDialog dialog) {
			this.saveValue = saveValue;
			this.dialog = dialog;
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			close();
		}

		@Override
		public void windowClosing(final WindowEvent event) {
			close();
		}

		private void close() {

			if (!saveValue) {
				// Without saving, the pane is reset to the stored value before editing stops, so
				// no edits remain in the pane.
				textPane.setText(Objects.toString(myValue, ""));
			}
			stopCellEditing();
			// Hiding the modal dialog returns control to the blocked setVisible call in
			// startCellEditing.
			dialog.setVisible(false);
			dialog.dispose();
		}
	}

	private final class AddListener implements ActionListener {

		private final JComboBox<ColumnPlaceholder> placeholderBox;

		public AddListener(final JComboBox<ColumnPlaceholder> placeholderBox) {
			this.placeholderBox = placeholderBox;
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			// Inserts the selected column's placeholder as a gray label at the caret.
			final ColumnPlaceholder selectedPlaceholder = (ColumnPlaceholder) placeholderBox.getSelectedItem();
			addLabel(selectedPlaceholder.getPlaceholder());
		}
	}
}
