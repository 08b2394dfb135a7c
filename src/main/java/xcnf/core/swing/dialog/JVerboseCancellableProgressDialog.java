/*
 * Progress dialog that follows a SwingWorker: an indeterminate bar, a one-line ticker label and a
 * read-only monospaced message area are handed to the base class through getters, and buttons let
 * the user cancel, close or save the messages. A property listener on the worker switches the
 * dialog to its finished state, enabling OK and save log and disabling cancel. A failure passed to
 * handleFailure is recorded on the event dispatch thread; it turns the bar into a pink error
 * banner and gives the cancel button a new role that shows the details. The save action proposes a
 * log.txt file next to the context path.
 */
package xcnf.core.swing.dialog;

import com.google.common.base.Suppliers;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstants;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Optional;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.plaf.basic.BasicProgressBarUI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Labels;
import xcnf.core.context.XCNFDataSources;
import xcnf.core.swing.XJButton;
import xcnf.core.util.FileTools;
import xcnf.core.util.Loggers;
import xcnf.core.view.export.FileDialog;

final class JVerboseCancellableProgressDialog<T, V> extends AbstractVerboseProgressDialog {
  
	private static final long serialVersionUID = 1L;

  private final static Logger logger =  LoggerFactory.getLogger(JVerboseCancellableProgressDialog.class);


  /**
   * Cancelled by the cancel action with interruption allowed.
   */
  final SwingWorker<T, V> cancellableWorker;
  /**
   * Starts as a single space so the label already has text height before the first message
   * arrives.
   */
  private final JLabel progressNewsticker = new JLabel(" ");
  private final JTextArea progressMessageArea;
  private final JProgressBar progressBar = newProgessBar();

  private final Action okAction;
  private final Action cancelAction;
  private final Action saveLogAction;

  /**
   * Null until handleFailure runs; every detail view reads the message and the throwable from
   * here.
   */
  private Throwable failureToHandle;
  private final JButton cancelButton;

  /**
   * May be empty; only used to propose where the log is saved.
   */
  private final Optional<Path> contextPath;
  
	public JVerboseCancellableProgressDialog(DialogContext dialogContext, SwingWorker<T, V> cancellableWorker) {

		super(dialogContext.getOwner(), dialogContext.getTitle(), dialogContext.getModalityType());
		this.cancellableWorker =  cancellableWorker;

		this.contextPath = dialogContext.getPath();
		
		// The actions are created before the cancel button, which is built from the cancel action.
		this.okAction = createOkAction();
		this.cancelAction = createCancelAction();
		this.saveLogAction = createSaveLogAction();
		this.cancelButton = new XJButton(getCancelAction());
		this.progressMessageArea  = newProgressMessageArea(dialogContext);

		// On completion the bar stops animating and is filled to its maximum unless the worker was
		// cancelled, so a cancelled run does not look finished; OK and save log become usable only
		// now, since both start disabled.
		cancellableWorker.addPropertyChangeListener(new SwingWorkerCompletionWaiter() {
			
			@Override
			public void doOnCompletion() {				
				JProgressBar progressMeter = getProgressMeter();
				progressMeter.setIndeterminate(false);
				if (!cancellableWorker.isCancelled()) {
					progressMeter.setValue(progressMeter.getMaximum());
				}
				getCancelAction().setEnabled(false);
				getOkAction().setEnabled(true);
				getSaveLogAction().setEnabled(true);

			}
		});

		// Clicking the bar opens the failure details, but only once a failure has been recorded.
		progressBar.addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent event) {

				if (JVerboseCancellableProgressDialog.this.failureToHandle == null) {
					return;
				}
				showFailure();				
			}
		});

		layoutContent(dialogContext);
	}

	private static JTextArea newProgressMessageArea(DialogContext dialogContext) {
		// 15 rows; the column count comes from a ProgressMeterColumnsOption when one is supplied,
		// otherwise 60.
		final JTextArea progressMessageArea = new JTextArea(15, dialogContext.getOptionValue(ProgressMeterColumnsOption.class)
				.orElse(Integer.valueOf(60)));
		progressMessageArea.setMargin(DialogHelper.defaultProgressInsets());
		progressMessageArea.setEditable(false);
		progressMessageArea.setAutoscrolls(true);
		Font messageAreaFont = progressMessageArea.getFont();
		// Keeps the default font's style and size but switches to a monospaced family so
		// column-aligned output lines up.
		progressMessageArea.setFont(new Font("Monospaced", messageAreaFont.getStyle(), messageAreaFont.getSize()));
		return progressMessageArea;
	}

	private static JProgressBar newProgessBar() {
		JProgressBar progressBar = new JProgressBar();
		progressBar.setPreferredSize(DialogHelper.defaultProgressDimension());
		progressBar.setIndeterminate(true);
		return progressBar;
	}

	@Override
	public final JProgressBar getProgressMeter() {
		return this.progressBar;
	}

	@Override
	public final JTextArea getProgressMessageArea() {
		return this.progressMessageArea;
	}

	@Override
	public JLabel getProgressNewsticker() {
		return progressNewsticker;
	}

	@Override
	public final boolean confirmClose() {
		return true;
	}

	public final Action getOkAction() {
		return okAction;
	}

	public final Action getCancelAction() {
		return this.cancelAction;
	}

	public final Action getSaveLogAction() {
		return this.saveLogAction;
	}


	private Action createOkAction() {
	
		Action action = new AbstractAction(Labels.okLabel()) {
			
			private static final long serialVersionUID = 1L;

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			@Override
			public void actionPerformed(ActionEvent okAction) {

				// Ctrl+click on OK with a recorded failure shows the details instead of closing;
				// any other activation hides and disposes the dialog.
				if (failureToHandle != null && (okAction.getModifiers() & ActionEvent.CTRL_MASK) != 0) {
					showFailure();				
					return;
				}
				
				setVisible(false);
				dispose();

			}
		};		

		// Disabled until the worker completes, so the dialog cannot be dismissed through OK while
		// the work runs.
		action.setEnabled(false);
		return action;
	}

	private void showFailure() {
		// The failure's message is the dialog text and the throwable itself is handed over too;
		// every caller runs only once failureToHandle is set.
		JOptionPanes.showErrorDialog(
				JVerboseCancellableProgressDialog.this,
				failureToHandle.getMessage(),
				"Achtung",
				failureToHandle);
	}

	private Action createCancelAction() {
		// create action for the cancel button
		return new AbstractAction(Labels.cancelLabel()) {
			
			private static final long serialVersionUID = 1L;

			/*
			 * (non-Javadoc)
			 * 
			 * @see
			 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
			 */
			@Override
			public void actionPerformed(ActionEvent cancelAction) {

				// Cancels with interruption, then closes the dialog at once without waiting for
				// the worker to stop.
				if (cancellableWorker != null) {
					cancellableWorker.cancel(true);
				}

				setVisible(false);
				dispose();
			}

		};
	}

	@Override
	public void handleFailure(Throwable failure) {
		// Swing state must change on the event dispatch thread; from any other thread
		// invokeAndWait blocks until the update is done, so the failure is recorded before
		// handleFailure returns, and an interrupted wait or a throwing handler is only logged.
		if (SwingUtilities.isEventDispatchThread()) {
			handleFailureOnEventDispatchThread(failure);
		} else {
			try {
				SwingUtilities.invokeAndWait(() -> handleFailureOnEventDispatchThread(failure));
			} catch (InvocationTargetException | InterruptedException ignored) {
				Loggers.logIgnoredThrowable(logger, ignored);
			}
		}
	}

	private void handleFailureOnEventDispatchThread(Throwable failure) {
		this.failureToHandle = failure;
	
		JProgressBar progressMeter = getProgressMeter();
	
		// A basic UI with black text over both the filled and unfilled parts keeps the failure
		// string readable on the pink bar whatever the look-and-feel.
		progressMeter.setUI(new BasicProgressBarUI() {
			
			@Override
			protected Color getSelectionBackground() {
				return Color.BLACK;
			}
			
			@Override
			protected Color getSelectionForeground() {
				return Color.BLACK;
			}
		});

		// Removes every listener, the cancel action's included, so the button can no longer cancel
		// the worker before it takes its new role.
		Arrays.stream(cancelButton.getActionListeners())
				.forEach(cancelButton::removeActionListener);
		
		// Shown even when the data source cannot interrupt transactions, because the button now
		// opens the failure details.
		cancelButton.setVisible(true);
		cancelButton.setAction(new AbstractAction("Details") {
			
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent actionEvent) {
			
				showFailure();				
			}

		});
	
		// Determinate with string painting so the failure text, the dialog title plus a fixed
		// suffix, is drawn inside the bar.
		progressMeter.setIndeterminate(false);
	
		progressMeter.setStringPainted(true);
		progressMeter.setForeground(Color.PINK);
		progressMeter.setString(getTitle() + " fehlgeschlagen!");
	}

	private Action createSaveLogAction() {
		Action saveAction = new LogSaveAction();
		// Disabled until the worker completes, so a partial log cannot be saved.
		saveAction.setEnabled(false);
		return saveAction;

	}

	private void layoutContent(DialogContext dialogContext) {

		double border = 10;
		double fill = TableLayoutConstants.FILL;
		double preferred = TableLayoutConstants.PREFERRED;
		double verticalSpace = 5;
		double horizontalGap = 10;

		// Columns are a 10px border, a stretching column, a 5px gap, two preferred-width columns
		// and a 10px border; every component spans columns 1 to 4.
		double columnSize[] = { border, fill, verticalSpace, preferred, preferred, border };
		// Rows are border, ticker, gap, bar, gap, message area, gap, buttons and border; only row
		// 5, the message area, grows on resize.
		double rowSize[] = { border, preferred, horizontalGap, preferred, horizontalGap, fill, horizontalGap, preferred, border };

		TableLayout layout = new TableLayout(columnSize, rowSize);
		getContentPane().setLayout(layout);
		// Constraints read first column, first row, last column, last row, so "1, 1, 4, 1" spreads
		// the ticker across columns 1 to 4 of row 1.
		getContentPane().add(progressNewsticker, "1, 1,  4,1");
		getContentPane().add(getProgressMeter(), "1, 3,  4, 3");
		JScrollPane scrollableProgressMessageArea = new JScrollPane(getProgressMessageArea());
		getContentPane().add(scrollableProgressMessageArea, "1,5,    4,5");

		JPanel buttonPanel = new JPanel();

		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		XJButton saveLogButton = new XJButton(getSaveLogAction());
		buttonPanel.add(saveLogButton);

		// The glue keeps save log at the left edge and pushes OK and cancel to the right.
		buttonPanel.add(Box.createHorizontalGlue());

		XJButton jOkButton = new XJButton(getOkAction());
		buttonPanel.add(jOkButton);
		buttonPanel.add(cancelButton);
		// The cancel button is hidden when the view's data source does not support interrupting
		// transactions.
		cancelButton.setVisible(XCNFDataSources.isInterruptingTransactionsSupported(dialogContext.getViewContext().getDataSource()));

		getContentPane().add(buttonPanel, "1, 7, 4, 7");
		pack();
	}

	private final class LogSaveAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private final Path defaultLogFilePath = Path.of("log.txt");

		/**
		 * Computed on first use and then reused: with no context path, or one that is missing or
		 * unreadable, the relative file log.txt; otherwise log.txt inside the path when it is a
		 * directory, else inside its parent, so a readable /data/run.cfg gives /data/log.txt.
		 */
		private final Supplier<Path> pathToLogFile = Suppliers.memoize(() -> {
			
			if (!contextPath.isPresent()) {
				return defaultLogFilePath;
			}
			
			Path path = contextPath.get();
			if (Files.exists(path) && Files.isReadable(path)) {
				if (!Files.isDirectory(path)) {
					path = path.getParent();
				}
				
				return path.resolve("log.txt");
			}

			return defaultLogFilePath;
			

		});

		public LogSaveAction() {
			super("Log speichern");

		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see
		 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		@Override
		public void actionPerformed(ActionEvent actionEvent) {

			try {
				File file = FileTools.retrieveSaveFile(getOwner(), pathToLogFile.get().toFile(), FileDialog.TEXT_FILE_FILTER);
				if (file != null) {
					// Writes the whole message area in the platform charset, creating or
					// overwriting the file; when the chooser returns null nothing is written.
					Files.write(file.toPath(), progressMessageArea.getText().getBytes(Charset.defaultCharset()));
				}
			} catch (IOException exc) {
				// An I/O failure is only logged with an empty message; the user sees no error.
				logger.error("", exc);
			}

		}
	}
}
