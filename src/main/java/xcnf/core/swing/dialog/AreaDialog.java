package xcnf.core.swing.dialog;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.swing.XJButton;
import xcnf.core.util.Utilities;

public final class AreaDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	private static final int DEFAULT_ROWS = 6;
	private static final int DEFAULT_COLUMNS = 40;
	
	private JTextArea myTextArea;
	/**
	 * Stays 0 unless OK or Cancel is clicked; closing the window any other way also makes open
	 * return null, since only 1 counts as OK.
	 */
	private int myReturn;

	/**
	 * Always modal and owned by the main frame, so setVisible(true) in open blocks until one of
	 * the buttons hides the dialog.
	 */
	private AreaDialog(Component locator, String title, int rows, int columns) {
		super(Global.getMainFrame(), true);
		init(title, rows, columns);
		// Centering runs after init, because pack must set the final size before the position can
		// be computed.
		Utilities.centerDialogToReference(this,locator);
	}

	private void init(String title, int rows, int columns) {
		JButton okButton = new XJButton(Labels.okLabel());
		okButton.addActionListener(L -> {
			// 1 is the only value getResult treats as OK; 3 for cancel is never compared, it just
			// differs from 1.
			myReturn = 1;
			setVisible(false);
		});

		JButton cancelButton = new XJButton(Labels.cancelLabel());
		cancelButton.addActionListener(L -> {
			myReturn = 3;
			setVisible(false);
		});
		
		myTextArea = new JTextArea(rows,columns);
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
	
		JScrollPane srcollPane = new JScrollPane(myTextArea);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(srcollPane, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		setTitle(title);
		// pack sizes the dialog from the text area's rows and columns, e.g. the default 6 by 40.
		pack();
	}
	
	/**
	 * Display the {@code AreaDialog}. This method doesn't return until the dialog
	 * is closed. This returns the text entered in the text area, or {@code null}
	 * if the dialog was closed by clicking on the cancel button.
	 * 
	 * @param locator reference of dialog location
	 * @param title dialog title
	 * @param rows rows of text area
	 * @param columns columns of text area
	 * @return entered text by through text area
	 */
	public static String open(Component locator, String title, int rows, int columns) {
		AreaDialog dialog = new AreaDialog(locator, title, rows, columns);
		dialog.setVisible(true);
		// The text is read before dispose so it comes from a dialog still holding its components.
		String result = getResult(dialog);
		dialog.dispose();
		return result;
	}

	/**
	 * Display the {@code AreaDialog} with default rows and columns {@code DEFAULT_ROWS} and {@code DEFAULT_COLUMNS}.
	 * This method doesn't return until the
	 * dialog is closed. This returns the text entered in the text area, or
	 * {@code null} if the dialog was closed by clicking on the cancel button.
	 * 
	 * @param locator reference of dialog location 
	 * @param title dialog title
	 * @return entered text by through text area
	 */
	public static String open(Component locator, String title) {
		return open(locator, title, DEFAULT_ROWS, DEFAULT_COLUMNS);
	}
	
	private static String getResult(AreaDialog dialog) {
		return (dialog.myReturn == 1)
				? dialog.myTextArea.getText()
				: null;
	}

}
