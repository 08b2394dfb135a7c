/*
 * Shows one column of a DataModel row as a single-line text field, with the model, row and edit
 * life cycle handled by AbstractMaskField through its hooks. updateComponent writes the column's
 * rendered value and keeps the caret in place where it can. Stop and cancel notifications from the
 * base class are passed on to the CellEditorListeners registered here. The inner text field shows
 * the full text as a tooltip when it does not fit.
 */
package xcnf.core.view.column.field;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;

import xcnf.core.swing.JTextComponents;
import xcnf.core.swing.XJTextField;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.table.DataModel;

public class EditField extends AbstractMaskField {

    /**
     * A shared label that is never displayed, used only to measure the width of rendered text for
     * tooltips; each use sets its text and font first.
     */
    private static final JLabel SIZE_LABEL = new JLabel();

    private final EventListenerList cellEditorListenerList = new EventListenerList();

    private final XJTextField textField;
    
    
    public EditField(){
    	// textField is assigned before init runs, so base-class hooks called during init find it
    	// set.
    	this.textField = new EditTextField();
    	init();
    }

    
	@Override
	public final void init() {
		super.init();
	}

	
    public final void addCellEditorListener(CellEditorListener l) {
        cellEditorListenerList.add(CellEditorListener.class, l);
    }

    
    public final void removeCellEditorListener(CellEditorListener l) {
        cellEditorListenerList.remove(CellEditorListener.class, l);
    }

    
    /*
     * Notify all listeners that have registered interest for
     * notification on this event type.
     * @see EventListenerList
     */
    protected final void fireEditingStopped() {
    	
        // Guaranteed to return a non-null array
        Object[] listeners = cellEditorListenerList.getListenerList();
        
        // Process the listeners last to first, notifying
        // those that are interested in this event
        ChangeEvent changeEvent = new ChangeEvent(this);
        // EventListenerList stores pairs of class and listener, so i walks the class slots from
        // the end. With two listeners the array has 4 entries, i is 2 and then 0, and the listener
        // added later is told first.
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==CellEditorListener.class) {
                ((CellEditorListener)listeners[i+1]).editingStopped(changeEvent);
            }
        }
    }

    
    /*
     * Notify all listeners that have registered interest for
     * notification on this event type.
     * @see EventListenerList
     */
    protected final void fireEditingCanceled() {
    	
        // Guaranteed to return a non-null array
        Object[] listeners = cellEditorListenerList.getListenerList();
        
        // Process the listeners last to first, notifying
        // those that are interested in this event
        ChangeEvent changeEvent = new ChangeEvent(this);
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==CellEditorListener.class) {
                ((CellEditorListener)listeners[i+1]).editingCanceled(changeEvent);
            }
        }
    }

    
	@Override
	protected final void onSetModel(DataModel model, int columnIndex) {
		textField.setHorizontalAlignment(model.getEditDesc(columnIndex).maskAlignToSwing());
	}

	
	@Override
	public final void setColor(Color aColor) {
		textField.setBackground(aColor);
	}
	

	@Override
	public final XJTextField getComponent() {
		return textField;
	}

	
	@Override
	protected void updateComponent(Object value) {
		DataModel model = getDataModel();
		int row = getRow();
		int column = getColumn();
		
		// With no loaded row (a negative index) the field is blanked with null text instead of
		// asking the model.
		String renderedText = row < 0 ? null : model.getEditDesc(column).getRenderedValue(model, row, value);
		
		int pos = textField.getCaretPosition();
	    textField.setText(renderedText);
	    // The caret position is read before setText, which can move it, and is handed to the
	    // helper afterwards.
	    setCaretPositionWithFallback(pos);
	}

	
	@Override
	protected final void onEditingCanceled(ChangeEvent event) {
		super.onEditingCanceled(event);
		// The base handling runs first, then the listeners registered here are told.
		fireEditingCanceled();
	}


	@Override
	protected void onEditingStopped(ChangeEvent event) {
	    super.onEditingStopped(event);
	    fireEditingStopped();
	}


	protected final void setCaretPositionWithFallback(int pos) {
	    JTextComponents.setCaretPosition(textField, pos);
	}


	@Override
	public final boolean isEditable() {
	    return textField.isEditable();
	}


	@Override
	protected final void setEditable(boolean editable) {
	    textField.setEditable(editable);
	}


	private final class EditTextField extends XJTextField {

		private static final long serialVersionUID = 1L;

		@Override
		public String getToolTipText(MouseEvent evt) {

		    DataModel model = getDataModel();
			int row = getRow();
			int column = getColumn();
			    
		    // The full text is offered only when the field is enabled and the model, row and
		    // column are valid, with row and column checked against the model's current counts.
		    if(    isEnabled() 
				&& model != null
		    	&& isRowInRange(model, row)
		    	&& isColumnInRange(model, column)
			) {

			    EditDesc editDesc = model.getEditDesc(column);
		        Object value = model.getValueAt(row, column);
		        String tip = editDesc.getRenderedValue(model, row, value);
		        SIZE_LABEL.setText(tip);
		        SIZE_LABEL.setFont(getFont());
		        Dimension dim = SIZE_LABEL.getPreferredSize();
		        // Returns the rendered text when the field is narrower than the text plus 6
		        // pixels. A field 100 wide with text needing 98 gives 100 < 104, so the tooltip
		        // shows.
		        if(getSize().width < dim.width + 6) {
		            return tip;
		        }
		    }
		    
		    // Otherwise the normal tooltip appears only while Ctrl is held.
		    return evt.isControlDown() ? super.getToolTipText(evt) : null;
		}

		
		@Override
		public void setBackground(Color bg) {
			super.setBackground(bg);
			// Repaints a KeylistField parent so that it picks up the new background.
			if(getParent() instanceof KeylistField) {
				((KeylistField)getParent()).repaint();
			}
		}
		
		
		private static boolean isRowInRange(DataModel model, int row) {
			return row >= 0 && row < model.getRowCount();
		}
		
		
		private static boolean isColumnInRange(DataModel model, int column) {
			return column >= 0 && column < model.getColumnCount();
		}
		
	}
    
    

}
