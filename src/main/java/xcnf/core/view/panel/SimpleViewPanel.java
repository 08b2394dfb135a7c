/*
 * Builds and drives one configurable data view as a Swing panel. The panel holds a table over a
 * ViewModel, an optional button bar and filter panel, detail link buttons, a context menu, and
 * masks shown in a horizontal tabbed pane or a vertical tabbed pane. init() calls build(), which
 * assembles the parts in a fixed order and then binds keys and drag and drop. Table, view-model
 * and selection listeners feed back into the modified flag, the row-count label, the mask panes
 * and the action states kept by the ActionHandler. Saving runs doCommit: checks on the event
 * thread, then doOnCommit inside a background transaction, then doOnCommitSucceeded to confirm and
 * restore the selection.
 */
package xcnf.core.view.panel;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Suppliers;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorBoolean;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorDouble;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyVetoException;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import javax.annotation.OverridingMethodsMustInvokeSuper;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import jiconfont.IconCode;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.Messages;
import xcnf.core.UserErrorException;
import xcnf.core.app.XCNFSettings;
import xcnf.core.awt.Cursors;
import xcnf.core.awt.VerticalFlowLayout;
import xcnf.core.awt.VerticalFlowLayoutCmdLeft;
import xcnf.core.awt.XBorderLayout;
import xcnf.core.configurable.ConfigTypeImporter;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.Dbi;
import xcnf.core.jdbc.DbiException;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.keylist.ExpertLevel;
import xcnf.core.swing.Cancellable;
import xcnf.core.swing.CtrlButton;
import xcnf.core.swing.JTables;
import xcnf.core.swing.SwingWorkers;
import xcnf.core.swing.dialog.AreaDialog;
import xcnf.core.swing.dialog.JDialogs;
import xcnf.core.swing.progress.ProgressTracker;
import xcnf.core.util.FunctionThatThrows;
import xcnf.core.util.Loggers;
import xcnf.core.util.Strings;
import xcnf.core.util.TableModelEvents;
import xcnf.core.util.Throwables;
import xcnf.core.util.Utilities;
import xcnf.core.view.CopyDesc;
import xcnf.core.view.LinkModifier;
import xcnf.core.view.SqlErrorDialog;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewDescModifier;
import xcnf.core.view.ViewDescs;
import xcnf.core.view.ViewProperties.ViewPropertyKey;
import xcnf.core.view.ViewProperties;
import xcnf.core.view.Viewlet;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescModifier;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.SelectorDesc;
import xcnf.core.view.column.editor.EditorControl;
import xcnf.core.view.creator.Creator;
import xcnf.core.view.creator.DefaultCreator;
import xcnf.core.view.datatransfer.CopyBuffer;
import xcnf.core.view.datatransfer.ViewTransferHandler;
import xcnf.core.view.dialog.MultipleEditDialog;
import xcnf.core.view.dialog.ViewDialog;
import xcnf.core.view.export.CrossTable;
import xcnf.core.view.export.ExportDialog;
import xcnf.core.view.export.Exports;
import xcnf.core.view.form.builder.ConfigureMask;
import xcnf.core.view.form.pane.CnfMaskPane;
import xcnf.core.view.form.pane.HeaderLinkPane;
import xcnf.core.view.form.pane.MaskPane;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.frame.ViewFrameModifier;
import xcnf.core.view.frame.XcnfInternalFrame;
import xcnf.core.view.generator.ViewDialogGenerator;
import xcnf.core.view.generator.ViewFrameGenerator;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.generator.ViewPanelGenerators;
import xcnf.core.view.importer.CmpView;
import xcnf.core.view.importer.DiffPanel;
import xcnf.core.view.importer.Importer;
import xcnf.core.view.link.CustomLinkDialogController;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.link.LinkDescs;
import xcnf.core.view.link.LinkForwardingDiscriminator;
import xcnf.core.view.link.ViewSatellite;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModelEvent;
import xcnf.core.view.model.ViewModelHelper;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.event.ViewModelListener;
import xcnf.core.view.model.filter.FilterModel;
import xcnf.core.view.model.internal.GridColumnModel;
import xcnf.core.view.model.internal.SequentialViewModelAdapter;
import xcnf.core.view.model.internal.SortGridColumnModel;
import xcnf.core.view.panel.ActionHandler.Access;
import xcnf.core.view.panel.StdFunc.ActionType;
import xcnf.core.view.panel.buttonbar.ButtonBarEntry;
import xcnf.core.view.panel.buttonbar.ButtonRegistry;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;
import xcnf.core.view.panel.cmd.AbstractOkCancelCmdPanel;
import xcnf.core.view.panel.cmd.EmptyCmdPanel;
import xcnf.core.view.panel.cmd.LinkDialogCmdPanel;
import xcnf.core.view.panel.filter.FilterPanel;
import xcnf.core.view.panel.filter.SimpleFilterPanel;
import xcnf.core.view.panel.menu.AbstractMenuEntryFactory;
import xcnf.core.view.panel.menu.ActionProvider;
import xcnf.core.view.panel.menu.ConfigurableContextMenuBuilder;
import xcnf.core.view.query.Condition;
import xcnf.core.view.query.ViewQuery;
import xcnf.core.view.select.SelectDialog;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.select.SimpleSelectDialogPanel;
import xcnf.core.view.structured.AbstractStructuredViewPanel;
import xcnf.core.view.table.SimpleViewTable;
import xcnf.core.view.table.ViewTable;
import xcnf.core.view.table.ViewTableModelEvent;
import xcnf.core.view.updater.Updater;
import xcnf.core.view.updater.UpdaterException;
import xcnf.core.view.validator.Validator;

/**
 * Default panel.
 * Swing panel for one configurable view: a data table, an optional filter panel and an optional
 * horizontal tabbed pane of masks, placed in a split pane below the table. It also handles the
 * save, layout, sort, filter and select dialogs. All user prompts must run on the event dispatch
 * thread.
 */
public class SimpleViewPanel extends JPanel implements ViewPanel, TableModelListener, ViewModelListener, ListSelectionListener, AnnotatedConfigurable<ViewContext, ConfigurableFactory> {

	private static final long serialVersionUID = 1L;

	/**
	 * Logger for logging panel actions and errors.
	 **/
	private static final Logger logger = LoggerFactory.getLogger(SimpleViewPanel.class);

	/**
	 * Keys for the change, show and compare actions in the table's input and action maps. The
	 * setup methods write the same text as string literals, so a new key value must be changed in
	 * both places.
	 */
	private static final String CHANGE_ACTION_KEY = "Change";

	private static final String SHOW_ACTION_KEY = "Show";

	private static final String COMPARE_ACTION_KEY = "Compare";

	/**
	 * Action-map keys for the delete, save, insert and refresh key bindings; init() uses string
	 * literals with the same values.
	 */
	private static final String DELETE_ACTION_MAP_KEY = "delete";

	private static final String SAVE_ACTION_MAP_KEY = "save";

	private static final String INSERT_ACTION_MAP_KEY = "insert";

	private static final String REFRESH_ACTION_MAP_KEY = "refresh";

	/**
	 * Command panel of the layout-profile dialog opened by the load-layout action. OK and Cancel
	 * only close the dialog; the caller then asks getResult() which profile was chosen.
	 */
	public static final class ProfileSelectionCmdPanel extends AbstractOkCancelCmdPanel {
		private static final long serialVersionUID = 1L;

		/**
		 * The owning view panel is passed in by the configurable factory as a runtime-context
		 * parameter rather than read from the JSON configuration.
		 */
		@ConfigurableConstructor
		public ProfileSelectionCmdPanel(@ConfigurableParameter(type = ConfigurableParameter.ConfigurableParameterType.RUNTIME_CONTEXT) final ViewPanel viewPanel) {
			super(viewPanel);
		}

		/**
		 * Empty when the dialog was cancelled, profile 0 when no row is selected, otherwise the
		 * PROFILE_NR value of the selected model row as an Integer. The load-layout action passes
		 * this number on as a string layout id.
		 */
		public Optional<Integer> getResult() {
			if (isCancelled()) {
				return Optional.empty();
			}
			if (ViewPanels.isSelectionEmpty(getViewPanel())) {
				return Optional.of(Integer.valueOf("0"));
			}
			return Optional.of(ViewModels.getValueAt(getViewPanel().getViewModel(), ViewPanels.selectedModelRowOf(getViewPanel()), "PROFILE_NR", Integer.class));
		}

		/**
		 * No extra work on cancel; getResult() checks isCancelled() to tell the two outcomes
		 * apart.
		 */
		@Override
		protected boolean onCancel() {
			return true;
		}

		@Override
		protected boolean onOk() {
			return true;
		}

	}

	//==================================================================================
	// instance variables
	private static final Map<StdFunc.ActionType, String> BUTTON_LABELS = new EnumMap<>(StdFunc.ActionType.class);

	/**
	 * Icon codes for the standard buttons, filled in the static block. getIcon() returns empty for
	 * types without an entry; the expand/reduce type never looks here and uses the left or right
	 * icon from the settings instead.
	 */
	private static final Map<StdFunc.ActionType, IconCode> BUTTON_ICONS;

	/**
	 * Button texts of the save prompt in checkForSaveData. Their order matters: showOptionDialog
	 * returns the index of the chosen entry, and indexes 0, 1 and 2 are read as YES_OPTION,
	 * NO_OPTION and CANCEL_OPTION.
	 */
	private static final String[] ASK_FOR_SAVE_OPTIONS;

	/**
	 * Step size for moving rows with CTRL held down; rowsToMoveFor returns the same number as a
	 * literal.
	 */
	private static final int ROWS_TO_MOVE_ON_STRG_UP_OR_DOWN = 10;

	/**
	 * Dialog titles for whole-model and row validation. The validation methods write the same
	 * texts as literals.
	 */
	private static final String FULL_VALIDATION_TITLE = "Gesamt-Validierung";

	private static final String ROW_VALIDATION_TITLE = "Zeilen-Validierung";

	/**
	 * Summary format for validation results. "%-5s" pads the error count to five characters, so 3
	 * errors and 1 warning print as "Fehler: 3     Warnungen: 1". The validation methods write the
	 * same format inline.
	 */
	private static final String VALIDATION_INFO = "Fehler: %-5s Warnungen: %s";

	/**
	 * Initial and minimum scroll-pane size, 10 by 10 pixels. The panel starts small and can
	 * shrink; panels inside a tabbed pane keep this size whatever size is asked for.
	 */
	private static final int DEFAULT_SCROLL_PANE_HEIGHT = 10;

	private static final int DEFAULT_SCROLL_PANE_WIDTH = 10;

	/**
	 * When set, saveCommitSel records the selected model rows before a commit and restoreCommitSel
	 * reselects them afterwards, falling back to the first row if none of them can be shown. When
	 * unset, both are no-ops and the commit leaves the selection to the model.
	 */
	@ConfigurableField(editor = EditorBoolean.class, optional = true, jsonField = "safelyRestoreSelectionOnCommit", label = "Beim Speichern Zeilenmarkierung beibehalten: ", description = "Nach dem Speichern Zeilenmarkierung wiederherstellen oder wenn möglich erste Zeile auch wenn die Auswahl intern vorübergehend aufgehoben wird.")
	@EditorBoolean.EdOptsBool
	private boolean safelyRestoreSelectionOnCommit;

	/**
	 * Accumulator for one validation run. invalidRow and warningRow hold the first base row with
	 * an error or a warning, or -1 if there is none; the counts are totals. checkErrors fills it,
	 * and checkFull and checkWarnings read it.
	 */
	protected static final class ValueDesc {
		int invalidRow = -1;
		int warningRow = -1;
		int errorCount;
		int warningCount;
	}

	/**
	 * The result of invoking {@link SimpleViewPanel#beforeDeleteWarningHook(boolean)}.
	 * The {@link #DELETE_WITH_USER_WARNING} way would issue an user warning before
	 * the delete, while {@link #DELETE_WITHOUT_USER_WARNING} will omit the user warning.
	 * A {@link #CANCEL} cancels the deletion.
	 *
	 */
	protected static enum DeleteWarningResult {

		CANCEL, DELETE_WITH_USER_WARNING, DELETE_WITHOUT_USER_WARNING;

		/**
		 * Maps the caller's flag straight to one of the two delete results; it never yields
		 * CANCEL, which only an overriding beforeDeleteWarningHook can return.
		 */
		public static DeleteWarningResult forUserWarinigFlag(boolean userWarning) {
			return userWarning ? DELETE_WITH_USER_WARNING : DELETE_WITHOUT_USER_WARNING;
		}

	}

	/**
	 * Split-pane resize weight, between 0 (all extra space to the masks) and 1 (all extra space to
	 * the table). buildViewTable overwrites the configured value with the share of the top size;
	 * makeTableVisible and updateTabbedPane reuse whatever value is stored last.
	 */
	@ConfigurableField(editor = EditorDouble.class, optional = true, label = "Resize Weight")
	@EditorDouble.EdOptsDouble(dflt = 1.0)
	private double resizeWeight = 1.0D;

	/**
	 * Use it to suppress the column sort feature of the JTable created for that view.
	 */
	@EditorBoolean.EdOptsBool
	@ConfigurableField(editor = EditorBoolean.class, optional = true, //
			jsonField = "disableTableSort", label = "Sortieren der Tabelle abschalten?")
	protected boolean disableTableSort;

	/**
	 * Name-to-object registry for collaborators of this panel. A new put replaces the earlier
	 * entry; an unknown name reads back as null.
	 */
	private final transient Map<String, Object> contextObjectMap = new HashMap<>();

	/**
	 * Holds the table or split pane, the filter panel and the side panels. When a vertical tabbed
	 * pane exists, that pane becomes this panel's centre and wraps mainPanel, so addToPane and
	 * insertHeader add to mainPanel instead of to this panel.
	 */
	private JPanel mainPanel;

	/**
	 * Created only when a filter panel exists: the filter sits north and the table or split pane
	 * in the centre. configFilter swaps the filter component inside this panel.
	 */
	private JPanel innerMainPanel;

	/**
	 * Created on the first build notification and reused for every later one, since its only
	 * content is this panel.
	 */
	private transient ViewPanelEvent viewPanelEvent;

	/**
	 * Model row of the last single-row selection, or -1 after a multi-row or empty selection.
	 * valueChanged uses it to jump back when the user cancels saving the details of the row being
	 * left.
	 */
	private int previousRow = -1;

	/**
	 * Set when storing the changes of this panel failed.
	 *
	 * @see #doOnCommit(Updater)
	 */
	private boolean abortedChange;

	// *********** needed for hierarchy **************************************
	private JInternalFrame parentFrame; // parent frame maintained by the view

	/**
	 * Dialog that hosts this panel when it is not in an internal frame. It gets the stored
	 * position, is repacked after layout changes, and gives the title for prompts.
	 */
	private JDialog parentDialog;

										// generator
	private String parentId; // own id maintained by the view generator

	/** may be {@code null} */
	private ViewPanel masterPanel;

	/**
	 * Mouse listener that setMaster installs on the master's table and unlink removes. If it is
	 * still set when setMaster runs again, a leak is logged and the old listener is taken off
	 * first.
	 */
	private MouseAdapter masterListener;

	/**
	 * The ViewModel of this panel.
	 *
	 * @see #getViewModel()
	 */
	private ViewModel myViewModel;

	/**
	 * The table, which displays the {@link ViewModel}.
	 *
	 * @see #getOptionalJTable()
	 * @see #getScrollPane()
	 */
	private ViewTable cnfDataTable;

	/**
	 * Column model built from all column descriptors in buildColumnModel. The table and the column
	 * configuration view both use it, so configureTable can push column changes into the table.
	 */
	protected GridColumnModel myColumnModel;

	/**
	 * Link descriptors of this view in configured order. initLinkDescs loads them from the view
	 * descriptor on first use unless setLinkDescs stored a copy before; detail buttons and
	 * openDetail(int) use the same order.
	 */
	protected LinkDesc[] linkDescs;

	/**
	 * Link opened by a double click and by the OPEN action. buildDefaultLink or buildDetailButtons
	 * sets it, always together with setupOpen, so the OPEN action exists whenever this is
	 * non-null.
	 */
	protected LinkDesc defaultLink;

	/**
	 * True when any link descriptor asks for cascading copy. buildDetailPanel computes it; the old
	 * copy variant then copies details through a RelationHandler, and checkDeleteEnable uses it as
	 * well.
	 */
	private boolean cascadeCopy;

	/**
	 * True when any link descriptor asks for cascading delete. The old delete variant then deletes
	 * stored rows together with their details in one background transaction.
	 */
	private boolean cascadeDelete;

	/**
	 * Parses the view's paste specification once, on the first paste. Later changes to the
	 * specification are not seen by this panel; a blank specification gives an empty Optional,
	 * which makes every paste report failure.
	 */
	private final Supplier<Optional<CopyDesc>> optionalCopyDescSupllier = Suppliers.memoize(this::makeOptionalCopyDesc);

	/**
	 * Beschreibung des Views.
	 */
	private ViewDesc myViewDesc;

	/**
	 * The ActionHandler of this panel, informed when the data was saved.
	 */
	protected ActionHandler actionHandler;

	/**
	 * The vertical tabbed pane of this panel.
	 *
	 * @see #checkVerticalTabbedPaneForSave(boolean)
	 */
	private TabbedViewPanel verticalTabbedPane;

	protected JPanel contextPanel;

	protected JScrollPane scrollPane;

	protected JPanel tablePane;

	/** Indicates whether or not this view has been modified. */
	protected boolean modified;

	/**
	 * Status-bar marker for unsaved changes, placed east of the row count only when
	 * modifiedLabelEnabled was set at build time. updateModifiedLabel writes its text after each
	 * change of the "modified" property.
	 */
	private final JLabel modifiedLabel = new JLabel();

	/**
	 * Read only while build() assembles the status bar, so setModifiedLabelEnabled must be called
	 * before init().
	 */
	private boolean modifiedLabelEnabled = true;

	/**
	 * Call {@link #updateRowCountLabel()} after changing this field manually.
	 */
	protected int rowCount;

	/**
	 * Created in buildColumnModel. Its text is the row count, optionally " von " and the linked
	 * base-row count, a trailing "*" for an incomplete selection, and " : n" for a multi-row
	 * selection (see setSelCount).
	 */
	protected JLabel rowCountLabel;

	/**
	 * The horizontal tabbed pane of this panel.
	 *
	 * @see #checkHorizontalTabbedPaneForSave(boolean)
	 */
	private XTabbedPane horizontalTabbedPane;

	/**
	 * Split pane with the table as top component and the masks as bottom component. It is null
	 * when the view was built without masks; updateTabbedPane creates it later if masks appear.
	 */
	protected JSplitPane splitPane;

	/**
	 * One entry per link descriptor, in the same order; entries for links of type 4 stay null. The
	 * getter hands out a copy of the array.
	 */
	private JButton[] detailButtons = new JButton[0];

	protected AbstractCmdPanel myCmdPanel;

	protected FilterPanel myFilterPanel;

	/**
	 * Vertical column of link buttons on the east side; it exists only for detail type 2.
	 */
	private JPanel detailPanel;

	/**
	 * Table-configuration dialog, created on first use and kept; its OK action reconfigures the
	 * table. closeForInit disposes it.
	 */
	protected CnfTableDialog myCnfTableDialog;

	/**
	 * Configuration view of the table columns and mask tabs. buildAndAddTabbedPane reads its tab
	 * model, and doConfigMask replaces it with a fresh one.
	 */
	protected CnfView myCnfView;

	/**
	 * Column view used by the select dialog panel. makeCnfSelects creates it together with
	 * myCnfSelect; table configuration rebuilds it if it exists.
	 */
	private CnfView myCnfViewSelect;

	private CnfView myCnfSelect;

	protected CnfMaskDialog myCnfMaskDialog;

	/**
	 * Dialog for configuring the select criteria, created on first use and disposed in
	 * closeForInit.
	 */
	protected CnfMaskDialog myCnfSelectDialog;

	/**
	 * Select panel, created once and reused by every select dialog. Table configuration sets it to
	 * null so the next dialog builds a new one with the current columns.
	 */
	private SimpleSelectDialogPanel selectDialogPanel;

	/**
	 * Select dialog currently alive. doSelect disposes it and sets it to null after each use, and
	 * close() disposes it.
	 */
	private SelectDialog selectDialog;

	private CnfView myCnfViewSort;

	/**
	 * Grid model of the sort configuration. sortOnLoad creates it on first use and persistentSort
	 * reads the sort columns from it.
	 */
	private ViewModel mySortModel;

	private CnfTableDialog myCnfSortDialog;

	/**
	 * Context for select panels, -1 when none was set. Only other values are passed to a select
	 * panel.
	 */
	private long myContext = -1L;

	/**
	 * Aktionen, die als Menü-Button oder im Kontext-Menü angeboten werden.
	 */
	private final Map<ActionType, Action> menuActions = new EnumMap<>(ActionType.class);

	/**
	 * Standard buttons by action type, filled while the button bar is built and cleared before
	 * each rebuild. The label, icon and colour updates look buttons up here.
	 */
	protected final Map<StdFunc.ActionType, JButton> menuButtons = new EnumMap<>(StdFunc.ActionType.class);

	protected JPanel buttonPanel;

	/**
	 * Popup menu built in build(), extended by finalInit and set to null by closeForInit. It only
	 * opens when it holds more than one component.
	 */
	private JPopupMenu contextMenu;

	/**
	 * Set by setInner for panels embedded in another view. Such panels get no F5 binding and do
	 * not set the internal frame's title.
	 */
	private boolean inner;

	/**
	 * Buffer for the frame or dialog position read while the layout is stored; getLocation fills
	 * it in place.
	 */
	private Point point;

	// true if used within tabbed panel, false otherwise
	private boolean inTabbed;

	/**
	 * Set by configureTable. The next makeSelectDialog rebuilds the reused select panel once and
	 * clears the flag.
	 */
	private boolean rebuildSelectPane;

	/**
	 * Stores the {@link #createSavedSelection() saved selection}.
	 *
	 * @see #saveSelection()
	 * @see #restoreSelection(boolean)
	 */
	protected SavedSelection savedSelection = SavedSelection.emptySelection();

	/**
	 * The currently valid instance of the {@link DeepCopyDelete} class, or null
	 * if no instance is currently valid.
	 *
	 * @see #doOnCommit(Updater)
	 */
	private DeepCopyDelete deepCopyDelete;

	/**
	 * List of linked {@link ViewPanel ViewPanels}, which are stored additionally
	 * on commit.
	 */
	private final List<ViewPanel> additionalLinkedPanels = new ArrayList<>();

	/**
	 * Object that creates new rows for the insert action. It comes from setCreator or, when the
	 * INSERT action exists, from the view descriptor's creator setting in makeActions; null means
	 * plain inserts.
	 */
	private Creator creator;

	/**
	 * Set while committing, to skip the save checks of the tabbed panes.
	 */
	protected boolean ignoreCheckForSaveDetail;

	/**
	 * True only while valueChanged tries to stop cell editing. tableChanged does not refill the
	 * masks during that time, because the change comes from the user's own edit.
	 */
	protected boolean isValueChanging;

	// Änderung des Datenmodels
	private boolean isTableChanging;

	// true, if default detail link should be prevented
	private boolean preventDefaultLink;

	/**
	 * Title line at the top of the context menu; it is refreshed each time the menu opens so a
	 * changed frame title shows.
	 */
	private JLabel contextMenuTitel;

	/**
	 * Builds the optional header once, so addHeader and close() work on the same header instance.
	 */
	private final Supplier<Optional<ViewPanelHeader>> headerSupplier = Suppliers.memoize(this::buildOptionalViewHeader);

	/**
	 * Holds copy parameters for insert-copy, built on first use from the descriptor and model
	 * current at that time.
	 */
	protected final Supplier<CopyParams> copyParamsSupplier = Suppliers.memoize(
			() -> new CopyParams(this, myViewDesc, myViewModel));

	/**
	 * Guava cache from link name to its forwarding discriminator, built on first lookup and kept
	 * for the panel's lifetime. The loader rejects links that are not of type 11, so getUnchecked
	 * on such a name throws an unchecked wrapper around the IllegalArgumentException.
	 */
	private final LoadingCache<String, LinkForwardingDiscriminator> linkNameToLinkForwardingDiscriminatorCache = CacheBuilder.newBuilder().build(new CacheLoader<String, LinkForwardingDiscriminator>() {
		@Override
		public LinkForwardingDiscriminator load(final String linkName) {
			final LinkDesc linkDesc = LinkDescs.getLinkDesc(SimpleViewPanel.this, linkName);
			// only forwarding links (type 11) have a discriminator
			Preconditions.checkArgument(linkDesc.getLinkType() == 11);
			return new LinkForwardingDiscriminator(SimpleViewPanel.this, linkDesc);
		}
	});

	static {
		// Labels for the standard buttons. XLSX_EXPORT and HELP have icons but no label, and
		// CONFIG_SELECT has a label but no icon, so their buttons fall back to an empty text or no
		// icon.
		BUTTON_LABELS.put(StdFunc.ActionType.CONFIG_TABLE, Labels.configTableLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.CONFIG_FILTER, Labels.configFilterLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.CONFIG_MASK, Labels.configMaskLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.CONFIG_SELECT, Labels.configSelectLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.SORT, Labels.orderByLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.SELECT, Labels.searchLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.EXPORT, Labels.exportLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.IMPORT, Labels.importLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.COPY, Labels.copyLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.PASTE, Labels.pasteLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.INSERT, Labels.insertLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.INSERT_COPY, Labels.insertCopyLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.DELETE, Labels.deleteLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.SAVE, Labels.saveLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.SAVE_LAYOUT, Labels.saveLayoutLabel());
		BUTTON_LABELS.put(StdFunc.ActionType.REFRESH, Labels.refreshLabel());
		BUTTON_ICONS = new EnumMap<>(StdFunc.ActionType.class);
		BUTTON_ICONS.put(StdFunc.ActionType.CONFIG_TABLE, Labels.ICON_CONFIG_TABLE);
		BUTTON_ICONS.put(StdFunc.ActionType.CONFIG_FILTER, Labels.ICON_CONFIG_FILTER);
		BUTTON_ICONS.put(StdFunc.ActionType.CONFIG_MASK, Labels.ICON_CONFIG_MASK);
		BUTTON_ICONS.put(StdFunc.ActionType.SORT, Labels.ICON_ORDER_BY);
		BUTTON_ICONS.put(StdFunc.ActionType.SELECT, Labels.ICON_SEARCH);
		BUTTON_ICONS.put(StdFunc.ActionType.EXPORT, Labels.ICON_EXPORT);
		BUTTON_ICONS.put(StdFunc.ActionType.IMPORT, Labels.ICON_IMPORT);
		BUTTON_ICONS.put(StdFunc.ActionType.COPY, Labels.ICON_COPY);
		BUTTON_ICONS.put(StdFunc.ActionType.PASTE, Labels.ICON_PASTE);
		BUTTON_ICONS.put(StdFunc.ActionType.INSERT, Labels.ICON_INSERT);
		BUTTON_ICONS.put(StdFunc.ActionType.INSERT_COPY, Labels.ICON_INSERT_COPY);
		BUTTON_ICONS.put(StdFunc.ActionType.DELETE, Labels.ICON_DELETE);
		BUTTON_ICONS.put(StdFunc.ActionType.SAVE, Labels.getSaveIcon());
		BUTTON_ICONS.put(StdFunc.ActionType.SAVE_LAYOUT, Labels.ICON_SAVE_LAYOUT);
		BUTTON_ICONS.put(StdFunc.ActionType.REFRESH, Labels.ICON_REFRESH);
		BUTTON_ICONS.put(StdFunc.ActionType.XLSX_EXPORT, Labels.ICON_XLSX_EXPORT);
		BUTTON_ICONS.put(StdFunc.ActionType.HELP, Labels.ICON_HELP);
		// The i18n keys are read once when the class loads, so a language switch later does not
		// change these texts.
		ASK_FOR_SAVE_OPTIONS = new String[] {Messages.i18n("XCNFCORE412"), Messages.i18n("XCNFCORE413"), Messages.i18n("XCNFCORE414")};
	}

	/**
	 * A name that is already taken gets the new object. The map is a plain HashMap with no
	 * synchronisation, so registration belongs on the thread that builds the panel.
	 */
	@Override
	public final void registerContextObject(final String objectName, final Object object) {
		contextObjectMap.put(objectName, object);
	}

	@Override
	public final Object deregisterContextObject(final String objectName) {
		return contextObjectMap.remove(objectName);
	}

	/**
	 * Returns null for an unknown name; a stored object of another type makes the cast throw
	 * ClassCastException.
	 */
	@Override
	public final <T> T getContextObject(final String name, final Class<T> type) {
		return type.cast(contextObjectMap.get(name));
	}

	public final LoadingCache<String, LinkForwardingDiscriminator> getLinkNameToLinkForwardingDiscriminatorCache() {
		return linkNameToLinkForwardingDiscriminatorCache;
	}

	@Override
	public final TabbedViewPanel getVerticalTabbedPane() {
		return verticalTabbedPane;
	}

	private final void setVerticalTabbedPane(final TabbedViewPanel verticalTabbedPane) {
		this.verticalTabbedPane = verticalTabbedPane;
	}

	@Override
	public final XTabbedPane getHorizontalTabbedPane() {
		return horizontalTabbedPane;
	}

	private final void setHorizontalTabbedPane(final XTabbedPane horizontalTabbedPane) {
		this.horizontalTabbedPane = horizontalTabbedPane;
	}

	@Override
	public final void addViewPanelListener(final ViewPanelListener listener) {
		listenerList.add(ViewPanelListener.class, listener);
	}

	@Override
	public final void removeViewPanelListener(final ViewPanelListener listener) {
		listenerList.remove(ViewPanelListener.class, listener);
	}

	/**
	 * EventListenerList keeps pairs (listener class, listener), so the loop visits every second
	 * slot from the end and calls only ViewPanelListener entries, last registered first.
	 */
	private void fireViewPanelBuild() {
		final Object[] listeners = listenerList.getListenerList();
		int i;

		for (i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ViewPanelListener.class) {
				if (viewPanelEvent == null) {
					viewPanelEvent = new ViewPanelEvent(this);
				}
				((ViewPanelListener) listeners[i + 1]).viewPanelBuild(viewPanelEvent);
			}
		}
	}

	@Override
	public final void ignoreLayout() {
	}

	@Override
	public final void setModifiedLabelEnabled(final boolean enabled) {
		modifiedLabelEnabled = enabled;
	}

	/**
	 * Inside a tabbed pane the requested size is ignored and the table keeps the 10 by 10 default,
	 * which lets the tab shrink.
	 */
	@Override
	public final void setDesiredSize(final int xWidth, final int yTop) {
		final Dimension preferredScrollPaneSize;

		preferredScrollPaneSize = inTabbed ? createDefaultScrollPaneDimension() : new Dimension(xWidth, yTop);
		scrollPane.setPreferredSize(preferredScrollPaneSize);
	}

	private static Dimension createDefaultScrollPaneDimension() {
		return new Dimension(DEFAULT_SCROLL_PANE_WIDTH, DEFAULT_SCROLL_PANE_HEIGHT);
	}

	/**
	 * Needs a horizontal tabbed pane; on a view without masks the getter returns null and the call
	 * throws.
	 */
	@Override
	public final void setDesiredMaskSize(final int xWidth, final int yBottom) {
		final XTabbedPane xtp;
		final JComponent comp;

		xtp = getHorizontalTabbedPane();
		comp = xtp.getComponent();
		comp.setPreferredSize(new Dimension(xWidth, yBottom));
	}

	/**
	 * Builds the select panel and select dialog if needed (see makeSelectDialog) and returns the
	 * shared panel.
	 */
	@Override
	public final SelectDialogPanel getSelectDialogPanel(final SelectDialogPanel parent, final boolean editable, final boolean linked) {
		makeSelectDialog(parent, editable, linked);
		return selectDialogPanel;
	}

	/**
	 * Only the first call creates the panel; later calls return the same panel and ignore the new
	 * arguments. The context is applied with a full reload only at creation.
	 */
	@Override
	public final SelectDialogPanel getSelectDialogPanel(final SelectDialogPanel parent, final boolean editable, final String columns) {
		if (myCnfSelect == null) {
			makeCnfSelects();
		}
		if (selectDialogPanel == null) {
			selectDialogPanel = new SimpleSelectDialogPanel(this, myCnfViewSelect, myCnfSelect, parent, editable, false, columns);
			if (myContext != -1L) {
				selectDialogPanel.setContext(myContext, true);
			}
		}
		return selectDialogPanel;
	}

	protected final SelectDialogPanel getSelectDialogPanel() {
		return selectDialogPanel;
	}

	/**
	 * Returns true when the user cancelled. It throws for views whose descriptor offers no SELECT
	 * action, since the select dialog relies on that configuration.
	 */
	@Override
	public boolean showSelectDialog() {
		if (!menuActions.containsKey(StdFunc.ActionType.SELECT)) {
			throw new IllegalStateException("Opening select-dialog on a view without action " + StdFunc.ActionType.SELECT + " is not allowed");
		}

		return doSelect();
	}

	@Override
	public final void setContext(final long context) {
		myContext = context;
	}

	/**
	 * Runs the stored selection without showing the dialog: the criteria panels are saved, the
	 * case-sensitivity setting goes to the model, and select() runs the query.
	 */
	@Override
	public final void silentSelection() {
		makeSelectDialog(null, true, false);
		selectDialogPanel.savePanels();
		selectDialogPanel.getViewPanel().getViewModel().setCaseSensitive(selectDialogPanel.isCaseSensitive());
		selectDialogPanel.select();
	}

	@Override
	public final void loadCriteria() {
		final boolean mustLoad;

		mustLoad = selectDialog != null;
		makeSelectDialog(null, true, false);
		if (mustLoad) {
			selectDialogPanel.load();
		}
	}

	@Override
	public void setParentFrame(final JInternalFrame frame) {
		parentFrame = frame;
	}

	@Override
	public JInternalFrame getParentFrame() {
		return parentFrame;
	}

	@Override
	public void setParentDialog(final JDialog dialog) {
		parentDialog = dialog;
	}

	@Override
	public final JDialog getParentDialog() {
		return parentDialog;
	}

	/**
	 * The stored position is applied to whichever host exists, frame or dialog.
	 */
	@Override
	public final void setPosition() {
		if (parentFrame != null) {
			parentFrame.setLocation(myViewDesc.getXPos(), myViewDesc.getYPos());
		}
		if (parentDialog != null) {
			parentDialog.setLocation(myViewDesc.getXPos(), myViewDesc.getYPos());
		}
	}

	@Override
	public final void setViewDesc(final ViewDesc viewDesc) {
		myViewDesc = viewDesc;
	}

	@Override
	public final ViewDesc getViewDesc() {
		return myViewDesc;
	}

	@Override
	public final String getViewName() {
		return myViewDesc.getViewName();
	}

	/**
	 * build() later replaces this model with the one exposed by the table, so the model passed
	 * here is the input for table creation.
	 */
	@Override
	public final void setViewModel(final ViewModel viewModel) {
		myViewModel = viewModel;
		myViewModel.setViewPanel(this);
	}

	@Override
	public final ViewModel getViewModel() {
		return myViewModel;
	}

	@Override
	public final ViewContext getViewContext() {
		return myViewModel.getViewContext();
	}

	@Override
	public final void setCmdPanel(final AbstractCmdPanel cmdPanel) {
		myCmdPanel = cmdPanel;
	}

	/**
	 * Unlike setCmdPanel, this initialises the panel and places it at the bottom right away.
	 */
	final void addCmdPanel(final AbstractCmdPanel cmdPanel) {
		myCmdPanel = cmdPanel;
		myCmdPanel.init();
		addToPane(myCmdPanel, BorderLayout.SOUTH);
	}

	@Override
	public final AbstractCmdPanel getCmdPanel() {
		return myCmdPanel;
	}

	@Override
	public final void setFilterPanel(final FilterPanel filterPanel) {
		myFilterPanel = filterPanel;
	}

	@Override
	public final FilterPanel getFilterPanel() {
		return myFilterPanel;
	}

	@Override
	public Component getComponent() {
		return this;
	}

	/**
	 * Empty until build() has created the table, so callers can run before and after building.
	 */
	@Override
	public Optional<JTable> getOptionalJTable() {
		return getCnfTable() == null ? Optional.empty() : Optional.of(getCnfTable().getComponent());
	}

	@Override
	public final ViewTable getCnfTable() {
		return cnfDataTable;
	}

	@Override
	public void select() {
		select(Condition.of());
	}

	/**
	 * Reloads with the condition, reconfigures and lays out the table, and turns off select-first
	 * so later loads do not reopen the select dialog. A closed frame is rebuilt before it is shown
	 * again.
	 */
	private void select(final Condition whereTerm) {
		refresh(true, true, whereTerm);
		myViewDesc.setSelectFirst(false);
		if (parentFrame != null) {
			if (parentFrame.isClosed()) {
				build(false);
			}
			parentFrame.setVisible(true);
		}
	}

	@Override
	public final void intersectSelect() {
		select(Condition.of(ViewModelHelper.makeSelfWhereClause(myViewModel.getBaseModel())));
		myViewModel.confirm();
		fillMaskPane(MaskPane.FillReason.TBD);
	}

	/**
	 * Key listener on the table for the CTRL+UP and CTRL+DOWN cell copy, unless the settings turn
	 * that shortcut off.
	 */
	private final class TableKeyListener extends KeyAdapter {

		@Override
		public void keyPressed(final KeyEvent event) {
			if (!XCNFSettings.getInstance().isDisableCopyCellShortcut()) {
				copyCell(event);
			}
		}

	}

	@Override
	public final void addSelect() {
		int romCount = 0;
		try {
			myViewModel.disableListeners(true);
			final int[] selected = IntStream.range(0, myViewModel.getRowCount()).toArray();
			final ViewModel preSelection = myViewModel.copyWithDefaultTypes(selected);

			try {
				myViewModel.clear();
				myViewModel.refreshDbi(false, null, false);
				myViewModel.loadFromDbi();
				if (myViewModel instanceof final FilterModel myFM) {
					myFM.remap(false);
				}
			} catch (final Exception exc) {
				myViewModel.clear();
				Loggers.logHandledThrowable(logger, exc);
			}
			// Identity column mapping: source column i goes to target column i, for both source
			// and target index arrays.
			final int[] toTrgtFlds = IntStream.range(0, preSelection.getColumnCount()).toArray();
			final int[] allVw = IntStream.range(0, myViewModel.getRowCount()).toArray();
			final ViewModel postSelection = myViewModel.copyWithDefaultTypes(allVw);
			// Row initialisation is switched off while pasting, so pasted rows keep their copied
			// values; the earlier setting is restored in finally even if a paste throws.
			final var init = myViewModel.isRowInitalizationEnabled();
			myViewModel.setRowInitializationEnabled(false);
			try {
				myViewModel.clear();
				myViewModel.paste(preSelection, null, toTrgtFlds, toTrgtFlds, false, false);
				myViewModel.paste(postSelection, null, toTrgtFlds, toTrgtFlds, false, false);
			} finally {
				myViewModel.setRowInitializationEnabled(init);
			}
			myViewModel.confirm();
			romCount = preSelection.getRowCount();
		} finally {
			myViewModel.disableListeners(false);
		}
		setRowSelection(romCount);
		saveSelection();
	}

	@Override
	public final void diffSelect() {
		final ViewModel tCM = myViewModel.getBaseModel();
		if (tCM.getRowCount() == 0) {
			return;
		}

		try {
			final ViewModel dbiModel = tCM.copyWithDefaultTypes(IntStream.range(0, tCM.getRowCount()).toArray());

			dbiModel.refresh();

			final int[] keyFlds = tCM.getKeyIndizes();
			final Set<String> keys = IntStream.range(0, dbiModel.getRowCount())
					.mapToObj(row -> ViewPanelHelper.getKeyString(dbiModel, row, keyFlds))
					.collect(Collectors.toSet());

			final boolean[] invalid = tCM.getRawModel().getInvalid();
			final boolean[] deleted = tCM.getRawModel().getDeleted();

			// For each removed row, the raw slot is marked invalid and its deleted flag is cleared
			// again; a remap and confirm then make the table reflect the change without pending
			// modifications.
			for (int row = tCM.getRowCount() - 1; row >= 0; row--) {
				final String key = ViewPanelHelper.getKeyString(tCM, row, keyFlds);
				if (keys.contains(key)) {
					final int sbLine = tCM.getValueIndex(row);
					tCM.deleteRow(row);
					deleted[sbLine] = false;
					invalid[sbLine] = true;
				}
			}
			myViewModel.remap(true);
			myViewModel.confirm();
		} catch (final IOException exc) {
			Global.err(getViewContext(), "can't diff", exc);
		}
	}

	@Override
	public void sortOnLoad() {
		if (mySortModel == null) {
			makeCnfViewSort();
		}
		this.myViewModel.linkSort();
		this.persistentSort(mySortModel);
		if (this.cnfDataTable != null) {
			// the table is not yet created during the initialization
			this.cnfDataTable.resetHeader();
		}
	}

	@Override
	public final void refreshSelected() {
		this.invalidateLinks();
		this.myViewModel.refreshRows(ViewPanels.selectedModelRowsOf(this));
	}

	@Override
	public final void restrictRefresh() {
		final ViewDesc viewDesc = getViewDesc();
		if (viewDesc.getQuery() == null) {
			return;
		}
		final Dbi dbi = getViewModel().getDbi();
		if (dbi == null) {
			return;
		}

		final String selfWhere = ViewModelHelper.makeSelfWhereClause(myViewModel.getBaseModel());
		final String where = Objects.requireNonNullElse(selfWhere, "1=0");

		final StringBuilder stringBuilder = new StringBuilder(viewDesc.getQuery().length()
				+ Math.max("\nAND ".length(), "\nWHERE ".length()) + where.length());

		stringBuilder.append(viewDesc.getQuery()).append(viewDesc.isContainsWhere() ? "\nAND " : "\nWHERE ")
				.append(where);

		dbi.setQuery(ViewQuery.of(stringBuilder.toString()), true);
	}

	@Override
	public final void save(final boolean commit) throws IOException {
		if (!this.stopEditing()) {
			return;
		}

		try {
			myViewModel.save(commit);

		} catch (final IOException exc) {

			Throwables.getCausalCause(exc, DbiException.class).ifPresent(this::handleDbiException);

			throw exc;
		}
	}

	/**
	 * Builds a one-row saved selection from the key and the isNew flag carried by the exception,
	 * so restoreSelection can select the row that failed. After the restore the saved selection is
	 * empty again, so when nothing got selected the fallback getBaseRowSelection yields -1.
	 */
	private int selectLineOnErr(final DbiException exc) {
		savedSelection = new SavedSelection(//
				new Object[][] { { exc.getKey() } }, // saveStore
				new boolean[] { exc.isNew() }, // saveNew
				new int[0]); // selectedRows
		this.clearSelection();
		this.restoreSelection();
		return (ViewPanels.isSelectionEmpty(this)
				? this.getBaseRowSelection()
				: this.myViewModel.getBaseRow(ViewPanels.selectedModelRowOf(this)));
	}

	/**
	 * Linear search by link name; returns null when no link has that name. The panel is created
	 * outside a tabbed pane.
	 */
	@Override
	public final ViewPanel makeDetailPanel(final String linkName) {
		for (final LinkDesc element : this.linkDescs) {
			// search linkDesc by name
			if (element.linkName.equals(linkName)) {
				return makeDetailPanel(element, false);
			}
		}
		return null;
	}

	/**
	 * A forwarding link (type 11) is resolved through its cached discriminator to the chosen
	 * target link, and the method recurses on that target. Type 1 gets no master and loads its own
	 * data; all other types are linked and start empty. Type 3 uses this panel's master as the
	 * link master, and a "$" prefix on the link name moves one level further up when that master
	 * has a master.
	 */
	@Override
	public ViewPanel makeDetailPanel(final LinkDesc linkDesc, final boolean inTabbed) {
		final int linkType = linkDesc.getLinkType();
		if (linkType == 11) {
			final String redirectLinkName = linkNameToLinkForwardingDiscriminatorCache
					.getUnchecked(linkDesc.linkName).selectedRedirectLinkName();
			final LinkDesc redirectLink = LinkDescs.getLinkDesc(this, redirectLinkName);
			return makeDetailPanel(redirectLink, inTabbed);
		}

		final ViewPanelGenerator<?> generator = ViewPanelGenerator.generator(getViewContext());
		final boolean linked = linkType != 1;
		if (linked) {
			generator.noData();
		}
		generator.viewName(ViewContexts.expandProperty(getViewContext(), linkDesc.detailView));
		final boolean indirect = linkType == 3;
		ViewPanel linkMasterPanel = indirect ? getMaster() : this;

		if (indirect && (linkMasterPanel != null)) {
			if (linkDesc.linkName.startsWith("$")) {
				linkMasterPanel = Objects.requireNonNullElse(linkMasterPanel.getMaster(), linkMasterPanel);
			}
		}
		if (linked) {
			generator.masterPanel(linkMasterPanel, linkDesc);
		}
		if (linkDesc.viewModifier != null) {
			if (linkMasterPanel != null) {
				generator.viewModifier(linkMasterPanel.getLinkModifier(linkDesc.viewModifier));
			}
		}
		if (linkDesc.columnModifier != null) {
			if (linkMasterPanel != null) {
				generator.columnModifier(linkMasterPanel.getLinkCdModifier(linkDesc.columnModifier));
			}
		}
		// For a linked panel inside a ViewFrame the id is the frame id, a dot and the link name:
		// frame "F1" and link "pos" give "F1.pos".
		final ViewPanel viewPanel = generator.generateViewPanel();
		if (parentFrame instanceof final ViewFrame pViewFrame) {
			if (linkType != 1) {
				viewPanel.setParentId(pViewFrame.getId() + "." + linkDesc.linkName);
			}
		}

		viewPanel.setInTabbed(inTabbed);
		// The sort list ties the detail's sort to a column of this panel (see setSortList).
		if (linkDesc.sortList != null) {
			setSortList(viewPanel.getViewModel(), linkDesc.sortList);
		}
		return viewPanel;
	}

	/**
	 * Hook for subclasses to modify a view panel.
	 * <p>
	 * Default behavior: Do nothing.
	 *
	 * @param viewPanel The view panel to be modified.
	 */
	protected void modifyViewPanel(final ViewPanel viewPanel) {
	}

	/**
	 * Returns null when no link has the given name; otherwise the first match is opened.
	 */
	@Override
	public final ViewPanel openDetail(final String linkName, final boolean controlDown) {
		return Stream.of(linkDescs)
				// search linkDesc by name
				.filter(linkDesc -> linkDesc.linkName.equals(linkName)).findFirst()
				.map(linkDesc -> openDetail(linkDesc, controlDown)).orElse(null);
	}

	/**
	 * The index counts in linkDescs order, which is also the order of getDetailButtons().
	 */
	@Override
	public final ViewPanel openDetail(final int index, final boolean controlDown) {
		return openDetail(linkDescs[index], controlDown, null);
	}

	private final ViewPanel openDetail(final LinkDesc linkDesc, final boolean controlDown) {
		return openDetail(linkDesc, controlDown, null);
	}

	/**
	 * Opens the detail of the given link while showing a wait cursor.
	 */
	protected final ViewPanel openDetail(final LinkDesc linkDesc, final boolean controlDown,
			final String parentId) {
		// The cursor goes back to default in finally, also when opening throws.
		Cursors.setCursor(Cursor.WAIT_CURSOR, this, true);
		try {
			return detailButtonAction(linkDesc, controlDown, parentId);
		} finally {
			Cursors.setCursor(Cursor.DEFAULT_CURSOR, this, false);
		}
	}

	@Override
	public final ViewPanel openDefaultDetail(final boolean controlDown) {
		return doOpen(controlDown);
	}

	@Override
	public final void setLinkDescs(final LinkDesc[] linkDescs) {
		// Stores a copy of the array, so changes the caller makes to its own array later do not
		// reach this panel.
		this.linkDescs = linkDescs.clone();
	}

	protected void initLinkDescs() {
		if (this.linkDescs == null) {
			this.linkDescs = this.getViewDesc().getLinkDescs(this.getViewContext());
		}
	}

	@Override
	public final LinkDesc[] getLinkDescs() {
		this.initLinkDescs();
		return this.linkDescs;
	}

	@Override
	public final JButton[] getDetailButtons() {
		return this.detailButtons.clone();
	}

	/**
	 * Storing null clears the master and installs nothing. Otherwise a listener on the master's
	 * table lets ALT plus a mouse press on a master row reload this panel for that row.
	 */
	@Override
	public final void setMaster(final ViewPanel masterPanel) {
		this.masterPanel = masterPanel;

		if (this.masterPanel == null) {
			return;
		}

		final Component thisComp = this;

		if (this.masterListener != null) {
			logger.error(
					"Potential memory leak encountered for view {}, i.e. missing invocation of sibling method 'unlink'.",
					getViewDesc().getViewName());

			this.masterPanel.getOptionalJTable().ifPresent(table -> table.removeMouseListener(masterListener));
		}

		this.masterListener = new MouseAdapter() {

			@Override
			public void mousePressed(final MouseEvent event) {
				// Ignored while this panel is disabled, without ALT, or when the master has no
				// selection.
				if (!thisComp.isEnabled()) {
					return;
				}
				if (!event.isAltDown()) {
					return;
				}
				if (ViewPanels.isSelectionEmpty(masterPanel)) {
					// nothing to select
					return;
				}
				try {
					Cursors.setCursor(Cursor.WAIT_CURSOR, thisComp, true);
					// The master row is passed as a base row, so a sorted or filtered master view
					// still names the right record.
					final int baseRow = masterPanel.getViewModel()
							.getBaseRow(ViewPanels.selectedModelRowOf(masterPanel));
					myViewModel.setMasterRow(baseRow);
					/* refreshes regardless */
					refreshDetail();
				} finally {
					Cursors.setCursor(Cursor.DEFAULT_CURSOR, thisComp, false);
				}
			}
		};

		this.masterPanel.getOptionalJTable().ifPresent(table -> table.addMouseListener(masterListener));
	}

	/**
	 * doRefresh(true) may first ask to save pending changes; afterwards the hosting frame is
	 * brought to the front, and a veto of the selection is only logged.
	 */
	private void refreshDetail() {
		this.doRefresh(true);
		if (this.parentFrame == null) {
			return;
		}
		try {
			this.parentFrame.setSelected(true);
		} catch (final PropertyVetoException ignored) {
			Loggers.logIgnoredThrowable(logger, ignored);
		}
	}

	@Override
	public final ViewPanel getMaster() {
		return this.masterPanel;
	}

	/**
	 * Order matters: build() must run first, because the actions and the table it creates are
	 * bound to keys here. A subclass that overrides init must call this implementation.
	 */
	@Override
	@OverridingMethodsMustInvokeSuper
	public void init() {
		this.build(true);

		final Action deleteAction = getAction(StdFunc.ActionType.DELETE);
		if (deleteAction != null) {
			final KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
			this.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "delete");
			deleteAction.putValue(Action.ACCELERATOR_KEY, key);
			this.getActionMap().put("delete", deleteAction);

			// Delete is enabled only if the selected rows contain at least one row mapped to a
			// value, checkDeleteEnable allows it, and the model can delete each mapped row. With
			// rows {2, 5} selected and row 5 unmapped, only row 2 is checked.
			actionHandler.add(deleteAction, 64, (tViewModel, selected) -> {

				final int[] isn = IntStream.of(selected).filter(row -> ViewModels.isMappedToValue(tViewModel, row))
						.toArray();
				return (isn.length > 0) && this.checkDeleteEnable(isn)
						&& IntStream.of(isn).allMatch(myViewModel::canDelete);
			});
		}

		final Action saveAction = getAction(StdFunc.ActionType.SAVE);
		if (saveAction != null) {
			final KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK);

			this.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "save");
			saveAction.putValue(Action.ACCELERATOR_KEY, key);
			this.getActionMap().put("save", saveAction);
		}
		final Action insertAction = getAction(StdFunc.ActionType.INSERT);
		if (insertAction != null) {
			final KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0);

			this.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "insert");
			insertAction.putValue(Action.ACCELERATOR_KEY, key);
			this.getActionMap().put("insert", insertAction);
		}
		final Action refreshAction = getAction(StdFunc.ActionType.REFRESH);
		// F5 is left unbound for inner panels, so F5 in an embedded view reaches the refresh
		// binding of the enclosing panel.
		if (refreshAction != null) {
			// F5 is only bound for top-level panels, not for inner ones
			if (!this.inner) {
				final KeyStroke key = KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0);

				this.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, "refresh");
				refreshAction.putValue(Action.ACCELERATOR_KEY, key);
				this.getActionMap().put("refresh", refreshAction);
			}
		}
		this.getOptionalJTable().ifPresent(table -> {
			// In a headless environment no drag and drop and no paste binding is installed.
			if (GraphicsEnvironment.isHeadless()) {
				return;
			}

			final TransferHandler viewTranferHandler = this.newViewTransferHandler();
			table.setTransferHandler(viewTranferHandler);
			table.setDragEnabled(true);
			table.setDropMode(DropMode.ON);

			// enable dnd for view panel too
			this.setTransferHandler(viewTranferHandler);

			// Bind the table's existing paste command in its focused-window input map as well
			final KeyStroke pasteKey = KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK);
			// If the table has no CTRL+V binding in any condition, nothing is added.
			final int focused = table.getConditionForKeyStroke(pasteKey);
			if (focused != JComponent.UNDEFINED_CONDITION) {
				final Object pasteSelector = table.getInputMap(focused).get(pasteKey);
				if (pasteSelector != null) {
					table.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(pasteKey, pasteSelector);
				}
			}
		});
	}

	/**
	 * Hook for subclasses that need another transfer handler for drag and drop and paste on table
	 * and panel.
	 */
	protected TransferHandler newViewTransferHandler() {
		return new ViewTransferHandler();
	}

	@Override
	public final ActionHandler getActionHandler() {
		return this.actionHandler;
	}

	/**
	 * Build order matters. Actions come before the column model, because sortOnLoad applies the
	 * stored sort only when a SORT action exists. The table comes after the column model, the
	 * scroll pane after the table, and the detail panel after the main panel, since addToPane
	 * needs it. The context menu is built before finalInit extends it. select() and
	 * viewModelLoaded call this again with firstTime false for a closed frame, which skips filter
	 * and command panel initialisation.
	 */
	protected void build(final boolean firstTime) {
		logger.trace("About to build view panel: {}", this);

		this.setLayout(new XBorderLayout());
		this.setFocusCycleRoot(true);

		if (this.myViewDesc.hasLayoutRight()) {
			this.myViewDesc.internalSaveLayout();
		}
		ColumnDescs.loadLayout(this.myViewModel.getAllColumnDescs(), this.myViewDesc, this.getViewModel());

		this.buildActionsAndButtons();

		this.buildColumnModel();

		this.cnfDataTable = createDefaultViewTable();

		// From here on the panel works with the model exposed by the table, and that model gets
		// this panel as owner, so later calls reach the same instance the table shows.
		this.myViewModel = this.cnfDataTable.getModel();
		this.myViewModel.setViewPanel(this);

		layoutDataTable();

		this.myViewModel.addTableModelListener(this);
		this.myViewModel.addViewModelListener(this);

		// Keeps the status marker and the frame title in step with setModified.
		this.addPropertyChangeListener(event -> {
			if ("modified".equals(event.getPropertyName())) {
				this.updateModifiedLabel();
			}
		});

		this.getOptionalJTable().ifPresent(table -> table.addKeyListener(new TableKeyListener()));

		// Build the panel
		makeScrollPane();

		this.setInitialSize();

		final JPanel myStatusPane = new JPanel(new BorderLayout());

		myStatusPane.add(rowCountLabel, BorderLayout.WEST);

		this.updateFrameTitle();

		if (this.modifiedLabelEnabled) {
			myStatusPane.add(this.modifiedLabel, BorderLayout.EAST);
		}

		this.tablePane = new JPanel(new BorderLayout());
		if ((this.myFilterPanel != null) && firstTime) {
			this.myFilterPanel.init();
		}
		this.addScrollPane();
		this.tablePane.add(myStatusPane, BorderLayout.SOUTH);

		this.buildMainPanel();

		this.buildDetailPanel();

		this.contextMenu = buildContextMenu();

		this.buildAndAddTabbedPane();

		addCmdPanel(firstTime);

		this.setupCopyPaste();

		this.addMouseAdapterToDataTable();

		this.notifySetSelected();

		// With a vertical tabbed pane the tabs fill the centre and hold mainPanel; otherwise
		// mainPanel itself does.
		this.add(this.getVerticalTabbedPane() == null ? this.mainPanel : this.getVerticalTabbedPane(),
				BorderLayout.CENTER);

		this.addHeader();
		this.finalInit();

		// Master rows are set here unless the master model is a sequential adapter.
		final ViewModel model = getViewModel();
		final ViewModel masterModel = model.getMasterModel();
		if (!(masterModel instanceof SequentialViewModelAdapter)) {
			model.setMasterRows();
		}
		this.rowCount = ViewPanels.getRowCountOf(this);

		this.updateRowCountLabel();

		this.fireViewPanelBuild();
	}

	final GridColumnModel getColumnModel() {
		return myColumnModel;
	}

	/**
	 * Column sorting in the table is on unless disableTableSort is set; the VIEW_ONLY_TABLE
	 * property is passed to the table as a flag.
	 */
	ViewTable createDefaultViewTable() {
		return new SimpleViewTable(getViewModel(), this.getColumnModel(), !disableTableSort, false,
				this.getViewDesc().hasProperty(ViewProperties.ViewPropertyKey.VIEW_ONLY_TABLE));
	}

	/**
	 * The scroll pane starts at 10 by 10 so the panel can shrink below the table's natural size;
	 * buildAndAddTabbedPane later sets the configured preferred size.
	 */
	protected void setInitialSize() {
		// Start with size of a scrollPane but
		// make it possible to shrink the Panel
		this.scrollPane.setMinimumSize(createDefaultScrollPaneDimension());
		scrollPane.setPreferredSize(createDefaultScrollPaneDimension());
	}

	/**
	 * sortOnLoad here needs the actions from makeActions and the model; specialInit runs last, so
	 * subclasses see a complete column setup.
	 */
	private void buildColumnModel() {
		final AbstractColumnDesc[] cds = this.myViewModel.getAllColumnDescs();

		makeColumnModel(cds);

		this.myColumnModel.init();

		this.myCnfView = this.makeColumnCnfView();
		this.rowCountLabel = new JLabel();

		this.sortOnLoad();

		this.specialInit();
	}

	/**
	 * Button setting 0 shows buttons with text, 1 shows icons only, and 2 builds no bar at all;
	 * the bar is also left out when the view does not use standard buttons.
	 */
	private void buildActionsAndButtons() {
		makeActions(this.myViewDesc);

		if (this.myViewDesc.isStdButtons()) {
			if (myViewDesc.getButtons() != 2) {
				buildButtons();
				if (this.myViewDesc.getButtons() == 1) {
					this.setButtonsReduced();
				} else {
					this.setButtonsExpanded();
				}
			}
		}
	}

	/**
	 * Detail type 3 wraps mainPanel in a vertical tabbed pane. The button bar is placed here on
	 * the west side.
	 */
	private void buildMainPanel() {
		this.mainPanel = new JPanel(new XBorderLayout());
		this.setVerticalTabbedPane(null);
		if (this.myViewDesc.getDetailType() == 3) {
			this.setVerticalTabbedPane(makeTabbedViewPanel(this.mainPanel));
		}
		if ((this.buttonPanel != null) && this.myViewDesc.isStdButtons()) {
			addToPane(this.buttonPanel, BorderLayout.WEST);
		}
	}

	/**
	 * Change listener on the mask tab model. The changing flag stops nested runs while it updates
	 * the actions. If cell editing cannot be stopped, the masks are not refilled for the new tab.
	 */
	private final class TabbedPaneListener implements ChangeListener {

		private boolean changing;

		@Override
		public void stateChanged(final ChangeEvent event) {
			if (changing) {
				return;
			}

			// A selected index below 0 means no tab is selected, so there is nothing to fill.
			if (getHorizontalTabbedPane().getTabbedPane().orElseThrow().getSelectedIndex() < 0) {
				return;
			}

			changing = true;
			try {
				final boolean enabled = !ViewPanels.isSelectionEmpty(SimpleViewPanel.this);
				setActionsEnabled(enabled, StdFunc.ActionType.DELETE);
				notifySetSelected();
				if (!EditorControl.stopEditing()) {
					return;
				}
				EditorControl.notifyListeners(false);
				fillMaskPane(MaskPane.FillReason.TAB_CHANGED);
			} finally {
				changing = false;
			}
		}

	}

	/**
	 * Puts table and masks into a split pane. For a horizontal split, width and height are
	 * swapped: YTop and YBottom become widths and XWidth the height. The resize weight is the
	 * top's share of the two sizes, clamped to 0 to 1: YTop 300 and YBottom 100 give 0.75, so the
	 * table gets three quarters of any extra space.
	 */
	private void buildViewTable(final JComponent comp) {
		if (myViewDesc.isHorizontalSplit()) {
			comp.setPreferredSize(new Dimension(myViewDesc.getYBottom(), myViewDesc.getXWidth()));
			if (scrollPane != null) {
				scrollPane.setPreferredSize(new Dimension(myViewDesc.getYTop(), myViewDesc.getXWidth()));
			}
			makeSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		} else {
			comp.setPreferredSize(new Dimension(myViewDesc.getXWidth(), myViewDesc.getYBottom()));
			if (scrollPane != null) {
				scrollPane.setPreferredSize(new Dimension(myViewDesc.getXWidth(), myViewDesc.getYTop()));
			}
			makeSplitPane(JSplitPane.VERTICAL_SPLIT);
		}
		final int sumSize = myViewDesc.getYBottom() + myViewDesc.getYTop();
		resizeWeight = Utilities.isDoubleEquals(sumSize, 0.5) ? 0 : (double) myViewDesc.getYTop() / sumSize;
		resizeWeight = resizeWeight < 0 ? 0 : resizeWeight;
		resizeWeight = resizeWeight > 1 ? 1 : resizeWeight;

		splitPane.setTopComponent(tablePane);
		splitPane.setBottomComponent(comp);
		splitPane.setResizeWeight(resizeWeight);
		fillMainPanel(splitPane);
	}

	/**
	 * Masks appear only when the view wants a tabbed pane and the configuration has at least one
	 * tab. With a table part, table and masks share a split pane. Without it, the masks fill the
	 * panel alone. Otherwise only the table is shown, sized from the descriptor, or with the small
	 * default inside a tabbed parent.
	 */
	protected void buildAndAddTabbedPane() { // NOSONAR complexity
		if (myViewDesc.isTabbedPane() && myCnfView.getTabModel().getRowCount() > 0) {
			setHorizontalTabbedPane(buildTabbedPane());
			addTabbedPaneListener();

			final JComponent comp = getHorizontalTabbedPane().getComponent();
			if (myViewDesc.isViewTable()) {
				buildViewTable(comp);
			} else {
				mainPanel.add(comp, BorderLayout.CENTER);
				// In this branch the view has no table part, so the first row is selected to give
				// the masks a record.
				if (!inner || !myViewDesc.isViewTable()) {
					ViewPanels.selectFirstRowOf(this);
				}
			}
		} else {
			final Dimension d;
			if (inTabbed) {
				d = createDefaultScrollPaneDimension();
			} else {
				if (myViewDesc.isHorizontalSplit()) {
					d = new Dimension(myViewDesc.getYTop(), myViewDesc.getXWidth());
				} else {
					d = new Dimension(myViewDesc.getXWidth(), myViewDesc.getYTop());
				}
			}
			scrollPane.setPreferredSize(d);
			fillMainPanel(tablePane);
		}
		// The panel listens to the table's selection in every layout, so valueChanged runs for
		// each selection change.
		getOptionalJTable().ifPresent(table -> table.getSelectionModel().addListSelectionListener(this));
	}

	/**
	 * Installs the CTRL+M multiple-edit, CTRL+X view-name and CTRL+Q compare bindings on the
	 * table.
	 */
	private void setupCopyPaste() {
		setupClusteredChange();
		setupShowName();
		setupCompare();
	}

	/**
	 * Popup triggers are checked on both press and release, since platforms differ in which event
	 * is the trigger; clicks and popups are ignored while the panel is disabled.
	 */
	private void addMouseAdapterToDataTable() {
		// mouse listener for table (double clicks and open context menu)
		final MouseAdapter myMouseListener = new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				if (SimpleViewPanel.this.isEnabled()) {
					SimpleViewPanel.this.mouseClickedOnTable(e);
				}
			}

			@Override
			public void mousePressed(final MouseEvent e) {
				if (SimpleViewPanel.this.isEnabled()) {
					SimpleViewPanel.this.triggerContextMenu(e);
				}
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				if (SimpleViewPanel.this.isEnabled()) {
					SimpleViewPanel.this.triggerContextMenu(e);
				}
			}
		};
		getOptionalJTable().ifPresent(table -> table.addMouseListener(myMouseListener));

		// mouse listener for view panel (open context menu)
		final MouseAdapter scrollerListener = new MouseAdapter() {
			@Override
			public void mousePressed(final MouseEvent e) {
				if (SimpleViewPanel.this.isEnabled()) {
					SimpleViewPanel.this.triggerContextMenu(e);
				}
			}

			@Override
			public void mouseReleased(final MouseEvent e) {
				if (SimpleViewPanel.this.isEnabled()) {
					SimpleViewPanel.this.triggerContextMenu(e);
				}
			}
		};
		scrollPane.addMouseListener(scrollerListener);
	}

	/**
	 * With the CMD_LEFT property, a command panel always exists (an empty one if none was set). It
	 * goes below the buttons on the west side, and its components are laid out again in one
	 * column. Otherwise the command panel sits at the bottom. doRebuildButtons calls this again
	 * with init false.
	 */
	private void addCmdPanel(final boolean init) {
		final boolean isCmdLeft = getViewDesc().hasProperty(ViewProperties.ViewPropertyKey.CMD_LEFT);
		if (isCmdLeft && myCmdPanel == null) {
			myCmdPanel = new EmptyCmdPanel(this);
		}

		if (myCmdPanel == null) {
			return;
		}

		if (init) {
			myCmdPanel.init();
		}

		if (isCmdLeft) {
			final JPanel temp = buttonPanel;
			buttonPanel = new JPanel(new BorderLayout());
			if (temp != null) {
				buttonPanel.add(temp, BorderLayout.NORTH);
			}
			rebuildCmdPanel(myCmdPanel);
			buttonPanel.add(myCmdPanel, BorderLayout.SOUTH);
			addToPane(buttonPanel, BorderLayout.WEST);
		} else {
			addToPane(myCmdPanel, BorderLayout.SOUTH);
		}
	}

	/**
	 * Collects the leaf components under a container depth first, stepping into nested JPanels. It
	 * returns at once for a container already laid out with VerticalFlowLayoutCmdLeft.
	 */
	private static final List<Component> retrieveElements(final Container container, final List<Component> buf) {
		if (container.getLayout() instanceof VerticalFlowLayoutCmdLeft) {
			return buf;
		}
		for (final Component c : container.getComponents()) {
			if (c instanceof JPanel) {
				retrieveElements((Container)c, buf);
			} else {
				buf.add(c);
			}
		}
		return buf;
	}

	/**
	 * Flattens the command panel into one vertical column of its leaf components; it does nothing
	 * when no leaves were found.
	 */
	private static void rebuildCmdPanel(final AbstractCmdPanel panel) {
		final List<Component> tmp = retrieveElements(panel, new ArrayList<Component>());
		if (tmp.isEmpty()) {
			return;
		}
		panel.removeAll();
		panel.setLayout(new VerticalFlowLayout());
		for (final Component comp : tmp) {
			panel.add(comp);
		}
	}

	/**
	 * Side components go into mainPanel when the vertical tabbed pane occupies this panel's
	 * centre.
	 */
	private void addToPane(final Component comp, final String c) {
		if (getVerticalTabbedPane() == null) {
			add(comp, c);
		} else {
			mainPanel.add(comp, c);
		}
	}

	private void fillMainPanel(final Component comp) {
		if (myFilterPanel != null) {
			innerMainPanel = new JPanel(new BorderLayout());
			innerMainPanel.add(comp, BorderLayout.CENTER);
			innerMainPanel.add(myFilterPanel.getFilterPanelComponent(), BorderLayout.NORTH);
			mainPanel.add(innerMainPanel, BorderLayout.CENTER);
		} else {
			mainPanel.add(comp, BorderLayout.CENTER);
		}
	}

	/**
	 * Each call creates a new split pane with a 10-pixel divider and one-touch buttons; callers
	 * set its components.
	 */
	private void makeSplitPane(final int orientation) {
		splitPane = new JSplitPane(orientation);
		splitPane.setDividerSize(10);
		splitPane.setOneTouchExpandable(true);
	}

	protected void addScrollPane() {
		tablePane.add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * Puts the table back on top of a new split pane, with the masks below if there are any.
	 */
	private void makeTableVisible(final JComponent comp) {
		if (comp != null) {
			mainPanel.remove(comp);
		}
		makeSplitPane(myViewDesc.isHorizontalSplit() ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT);

		splitPane.setTopComponent(tablePane);
		if (comp != null) {
			splitPane.setBottomComponent(comp);
		}
		splitPane.setResizeWeight(resizeWeight);
		mainPanel.add(splitPane, BorderLayout.CENTER);
	}

	/**
	 * Removes the split pane and lets the masks fill the panel alone; the first row is then
	 * selected so the masks have a record.
	 */
	private void hideTable(final JComponent comp) {
		if (splitPane != null) {
			mainPanel.remove(splitPane);
		}
		if (comp != null) {
			mainPanel.add(comp, BorderLayout.CENTER);
		}
		if (!inner || !myViewDesc.isViewTable()) {
			ViewPanels.selectFirstRowOf(this);
		}
	}

	/**
	 * Does nothing when the requested state equals the current one, or when the descriptor fixes a
	 * table part for the view.
	 */
	@Override
	public void setTableVisible(final boolean hasViewTable, final boolean visible) {
		if (hasViewTable == visible || getViewDesc().isViewTable()) {
			return;
		}

		final JComponent comp;
		if (getHorizontalTabbedPane() != null) {
			comp = getHorizontalTabbedPane().getComponent();
		} else {
			comp = null;
		}

		if (visible) {
			makeTableVisible(comp);
		} else {
			hideTable(comp);
		}
	}

	//==================================================================================
	// methods supporting view panel header
	private void addHeader() {
		// The header is built at most once; without a header specification or a master there is
		// none.
		final Optional<ViewPanelHeader> optionalHeader = headerSupplier.get();
		if (optionalHeader.isPresent()) {
			insertHeader(optionalHeader.get());
		}
	}

	private void insertHeader(final ViewPanelHeader header) {
		((getVerticalTabbedPane() == null) ? this : mainPanel).add(header.getViewPanelHeaderComponent(),
				BorderLayout.NORTH);
	}

	private Optional<ViewPanelHeader> buildOptionalViewHeader() {
		final Optional<ViewPanelHeader> optionalViewHeader = newOptionalViewHeader();
		if (optionalViewHeader.isPresent()) {
			optionalViewHeader.get().init(this);
		}
		return optionalViewHeader;
	}

	/**
	 * A header needs a header specification and a master panel. A specification starting with "[l"
	 * gives a linked header whose parameters are the text between "[l" and the first "]": "[lA,B]"
	 * gives "A,B". The closing "]" is required, otherwise substring throws. Any other
	 * specification gives a mask header.
	 */
	protected Optional<ViewPanelHeader> newOptionalViewHeader() {
		if ((myViewDesc.getHeaderSpec() != null) && (masterPanel != null)) {
			final String params = myViewDesc.getHeaderSpec();
			if (params.startsWith("[l")) {
				final int index = params.indexOf(']');
				final String linkParameters = params.substring(2, index);
				return Optional.of(newLinkedHeader(linkParameters));
			}
			return Optional.of(newMaskHeader());
		}
		return Optional.empty();
	}

	/**
	 * Linked header that follows this panel's own selection and refills whenever a selection
	 * change is finished.
	 */
	private ViewPanelHeader newLinkedHeader(final String linkParameters) {
		final HeaderLinkPane header = new HeaderLinkPane();
		header.parseParams(linkParameters, getViewModel());
		header.build("", 0, this);
		//  move a little
		header.getMaskPanel().setBorder(new EmptyBorder(4, 0, 4, 0));
		return new ViewPanelHeader() { // NOSONAR

			@Override
			public void init(final ViewPanel viewPanelContext) {
				viewPanelContext.getOptionalJTable().ifPresent(table -> table.getSelectionModel()
						.addListSelectionListener(e -> {
							if (!e.getValueIsAdjusting()) {
								update();
							}
						}));
				update();
			}

			private void update() {
				header.fill(ViewPanels.selectedModelRowsOf(SimpleViewPanel.this), MaskPane.FillReason.SELECTION_CHANGED);
			}

			@Override
			public void destroy() {
				header.close();
			}

			@Override
			public JComponent getViewPanelHeaderComponent() {
				return header.getMaskPanel();
			}
		};
	}

	/**
	 * Mask header built against the master panel; it follows the master's selection, not this
	 * panel's.
	 */
	private ViewPanelHeader newMaskHeader() {
		final CnfMaskPane header = new CnfMaskPane(0);
		header.getMaskPanel().setBorder(new EmptyBorder(4, 0, 8, 0));
		header.parseParams(myViewDesc.getHeaderSpec(), null);
		header.build("", 0, masterPanel);
		return new ViewPanelHeader() { // NOSONAR

			@Override
			public void init(final ViewPanel viewPanelContext) {
				viewPanelContext.getMaster().getOptionalJTable()
						.ifPresent(table -> table.getSelectionModel().addListSelectionListener(e -> {
							if (!e.getValueIsAdjusting()) {
								update();
							}
						}));
				update();
			}

			private void update() {
				header.fill(ViewPanels.selectedModelRowsOf(SimpleViewPanel.this.getMaster()),
						MaskPane.FillReason.SELECTION_CHANGED);
			}

			@Override
			public void destroy() {
				header.close();
			}

			@Override
			public JComponent getViewPanelHeaderComponent() {
				return header.getMaskPanel();
			}
		};
	}

	/**
	 * Returns empty when no entry produces a component; the flow panel is created only for the
	 * first component.
	 */
	protected final Optional<JPanel> createButtonsPanel(final ButtonBarEntry[] panelButtons) {
		final ActionProvider actionProvider = new ViewPanelActionProvider(this);

		final ButtonRegistry butonRegistry = new SimpleViewPanelButtonRegistry(this);
		JPanel buttonPanelToFill = null;
		for (final ButtonBarEntry entry : panelButtons) {
			final Optional<Component> componentToAdd = entry.createButtonBarEntryComponent(actionProvider,
					butonRegistry);
			if (!componentToAdd.isEmpty()) {
				buttonPanelToFill = ViewPanelHelper.makeFlowLayoutPanelIfNull(buttonPanelToFill);
				buttonPanelToFill.add(componentToAdd.get());
			}

		}
		return Optional.ofNullable(buttonPanelToFill);
	}

	/**
	 * Upper entries go north. Middle entries go to the bottom of a centre panel, which keeps them
	 * right above the lower entries placed south.
	 */
	private void buildButtons() {
		menuButtons.clear();
		final JPanel outer = ViewPanelHelper.makeBorderLayoutPanel();
		createButtonsPanel(XCNFSettings.getInstance().getButtonBarEntriesFor(XCNFSettings.ButtonPanelArea.UPPER))
				.ifPresent(p -> outer.add(p, BorderLayout.NORTH));

		final JPanel middle = ViewPanelHelper.makeBorderLayoutPanel();
		createButtonsPanel(XCNFSettings.getInstance().getButtonBarEntriesFor(XCNFSettings.ButtonPanelArea.MIDDLE))
				.ifPresent(p -> middle.add(p, BorderLayout.SOUTH));
		outer.add(middle, BorderLayout.CENTER);

		createButtonsPanel(XCNFSettings.getInstance().getButtonBarEntriesFor(XCNFSettings.ButtonPanelArea.LOWER))
				.ifPresent(p -> outer.add(p, BorderLayout.SOUTH));
		buttonPanel = outer;
	}

	private void setButtonsExpanded() {
		setButtonsText(true);
		myViewDesc.setButtons(0);
	}

	/**
	 * The search button turns red while any select criterion is active, and its icon is drawn
	 * again in the new colour. A null colour falls back to the look-and-feel default.
	 */
	private void updateSelectButtonColor() {
		final JButton jb = menuButtons.get(StdFunc.ActionType.SELECT);
		if (jb != null) {
			jb.setForeground(anySelectOn() ? Color.RED : null);
			getIcon(StdFunc.ActionType.SELECT, jb.getFont().getSize(), jb.getForeground()).ifPresent(jb::setIcon);
		}
	}

	/**
	 * Icons are rebuilt with each button's current font size and colour; the text is the label or
	 * empty.
	 */
	private void setButtonsText(final boolean fb) {
		for (final StdFunc.ActionType actionType : StdFunc.ActionType.values()) {
			final JButton jb = menuButtons.get(actionType);
			if (jb != null) {
				final Color color = jb.getForeground();
				final int iconSize = jb.getFont().getSize();
				getIcon(actionType, iconSize, color).ifPresent(jb::setIcon);
				jb.setText(fb ? getButtonLabel(actionType) : "");
			}
		}
	}

	private static String getButtonLabel(final StdFunc.ActionType actionType) {
		return BUTTON_LABELS.getOrDefault(actionType, "");
	}

	private void setButtonsReduced() {
		setButtonsText(false);
		myViewDesc.setButtons(1);
	}

	/**
	 * Attaches a new TabbedPaneListener to the tab model; updateTabbedPane calls this again for
	 * each rebuilt pane.
	 */
	private void addTabbedPaneListener() {
		getHorizontalTabbedPane().getTabbedPane().ifPresent(tp -> tp.getModel()
				.addChangeListener(new TabbedPaneListener()));
	}

	// override to create different kinds of tabbed panels
	protected TabbedViewPanel makeTabbedViewPanel(final JPanel mainPanel) {
		// Override to use another kind of vertical tabbed panel for detail type 3.
		return TabbedViewPanel.makeTabbedPanel(this, mainPanel);
	}

	//Allow to specify something special to be initialized
	protected void specialInit() {
		// Dummy
	}

	protected void finalInit() {
		extendContextMenu(contextMenu).pack();
	}

	private void makeColumnModel(final AbstractColumnDesc[] cds) {
		myColumnModel = new GridColumnModel(getViewContext(), cds, GridColumnModel.Type.COLUMN);
	}

	/**
	 * The action handler learns about horizontal scrolling before the scroll pane is created.
	 */
	protected void makeScrollPane() {
		actionHandler.setScrollable(myViewDesc.isScrollable());
		initializeScrollPane();
	}

	/**
	 * Needs the table, so it runs only after build() has created it. With scrolling the horizontal
	 * bar is always shown and columns keep their widths; without it, resizing a column shares the
	 * space with the columns after it.
	 */
	private void initializeScrollPane() {
		final JTable table = getOptionalJTable().orElseThrow();
		scrollPane = new JScrollPane(table);
		if (myViewDesc.isScrollable()) {
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		} else {
			table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
		}
	}

	/**
	 * Does nothing when the setting is unchanged. Otherwise the scroll pane is replaced, and the
	 * new one gets only a release listener for the context menu.
	 */
	protected void rebuildScrollPane(final boolean scrollable) {
		if (myViewDesc.isScrollable() == scrollable) {
			return;
		}
		myViewDesc.setScrollable(scrollable);
		actionHandler.setScrollable(scrollable);
		tablePane.remove(scrollPane);
		initializeScrollPane();
		tablePane.add(scrollPane, BorderLayout.CENTER);
		tablePane.revalidate();
		tablePane.repaint();

		// mouse listener for view panel
		final MouseAdapter scrollerListener = new MouseAdapter() {
			@Override
			public void mouseReleased(final MouseEvent e) {
				if (SimpleViewPanel.this.isEnabled()) {
					SimpleViewPanel.this.triggerContextMenu(e);
				}
			}
		};
		scrollPane.addMouseListener(scrollerListener);
	}

	// button settings: 0 expanded, 1 reduced, 2 none
	private void doRebuildButtons(final int newSetting) {
		// Coming from setting 2 there is no button bar yet, so it is built and placed first.
		if (myViewDesc.getButtons() == 2) {
			buildButtons();
			if ((buttonPanel != null) && myViewDesc.isStdButtons()) {
				addToPane(buttonPanel, BorderLayout.WEST);
			}
		}

		if (newSetting == 0) {
			setButtonsExpanded();
		} else {
			setButtonsReduced();
		}
		if (getViewDesc().hasProperty(ViewProperties.ViewPropertyKey.CMD_LEFT)) {
			addCmdPanel(false);
		}

		if (buttonPanel != null) {
			buttonPanel.revalidate();
		}
	}

	/**
	 * Setting 2 only removes the bar, from this panel or from mainPanel depending on where
	 * addToPane put it. Setting -1 from doLoadLayout never equals a real setting, so the rebuild
	 * always runs then.
	 */
	private void rebuildButtons(final int newSetting) {
		if (myViewDesc.getButtons() == newSetting) {
			return;
		}

		if (newSetting == 2) {
			if (buttonPanel != null) {
				if (getVerticalTabbedPane() == null) {
					remove(buttonPanel);
				} else {
					mainPanel.remove(buttonPanel);
				}
			}
		} else {
			doRebuildButtons(newSetting);
		}
		myViewDesc.setButtons(newSetting);
	}

	//methods to allow inheriting class to use different models for cnf views
	protected CnfView makeColumnCnfView() {
		return new CnfView(getViewName(), myViewModel, myColumnModel, CnfView.TabFilter.TAB_MASK, false);
	}

	protected CnfView makeCnfSelectCnf() {
		return new CnfView(getViewName(), myViewModel, newSelectModel(), CnfView.TabFilter.SELECT_MASK, true);
	}

	protected final ViewModel newSelectModel() {
		return new CriteriaModel(myViewModel.getAllSelectorDescs(), getViewContext());
	}

	private CnfView makeCnfViewSelect() {
		return new CnfView(getViewName(), myViewModel, myColumnModel, CnfView.TabFilter.TAB_MASK, true);
	}

	/**
	 * Only double clicks are handled here.
	 */
	private void mouseClickedOnTable(final MouseEvent e) {
		if (e.getClickCount() != 2) {
			return;
		}
		// The default detail link, while its open action is enabled, and the command panel
		// double-click both run, in this order, when both are present.
		if ((defaultLink != null) && !preventDefaultLink && menuActions.get(StdFunc.ActionType.OPEN).isEnabled()) {
			openDefaultDetail(false);
		}
		if (myCmdPanel != null) {
			myCmdPanel.doubleClick();
		}
	}

	// ************************************ base methods ***********************
	@Override
	public final boolean openContextMenu(MouseEvent event) {
		return triggerContextMenu(event);
	}

	/**
	 * Opens a popup only for a real popup trigger and only if cell editing stops. With CTRL the
	 * developer menu appears instead of the standard menu. Returns whether a menu was shown.
	 */
	private boolean triggerContextMenu(MouseEvent event) {
		if (!event.isPopupTrigger() || !stopEditingAndRequestFocus()) {
			return false;
		}
		if (event.isControlDown()) {
			JPopupMenu popupMenu = makeDeveloperMenu();
			popupMenu.show(event.getComponent(), event.getX(), event.getY());
			return true;
		}
		if ((contextMenu != null) && (contextMenu.getComponentCount() > 1)) {
			refreshContextMenuTitle();
			contextMenu.show(event.getComponent(), event.getX(), event.getY());
			return true;
		}
		return false;
	}

	/**
	 * notify this view panel that its master has (or has not) got a
	 * selection
	 */
	protected void notifySetSelected(boolean selected) {
		// The second flag tells the handler whether the first selected row is a new row; no
		// selection means not new.
		int row = ViewPanels.selectedModelRowOf(this);
		actionHandler.setSelected(selected, row != -1 && (myViewModel.isNew(row)));
		if (getVerticalTabbedPane() != null) {
			getVerticalTabbedPane().setMasterSelected(selected);
		}
	}

	// ********** start and close
	/**
	 * the service start the first page of the model into the panel. Fills the
	 * entire edit mask pane of the model
	 */
	@Override
	public void start() {
		// Nothing to do before build() has created the table. If no first row can be selected, the
		// selection is cleared and the masks are still filled, so they show the empty state.
		if (cnfDataTable == null) {
			return;
		}

		if (ViewPanels.selectFirstRowOf(this)) {
			if (!myViewDesc.isViewTable()) {
				fillMaskPane(MaskPane.FillReason.SELECTION_CHANGED);
			}
		} else {
			// unselect all
			getOptionalJTable().ifPresent(JTable::clearSelection);
			fillMaskPane(MaskPane.FillReason.SELECTION_CHANGED);
		}

		notifySetSelected();
		revalidate();
	}

	/**
	 * Order matters: dialogs and tabbed panes close first, then the header, then the link to the
	 * master and the satellite, then closeForInit empties the panel. After this the panel cannot
	 * be shown again without a new build.
	 */
	@Override
	public void close() {
		if (selectDialog != null) {
			selectDialog.dispose();
		}

		if (getHorizontalTabbedPane() != null) {
			getHorizontalTabbedPane().close();
		}

		if (headerSupplier.get().isPresent()) {
			headerSupplier.get().get().destroy();
		}

		if (getVerticalTabbedPane() != null) {
			getVerticalTabbedPane().close();
		}

		unlink();
		ViewSatellite satellite = myViewModel.getSatellite();
		if (satellite != null) {
			satellite.deregister();
		}

		closeForInit();

		removeAllListeners();

		myCmdPanel = null;

		logger.debug("Closed view panel: {}.", this);
	}

	private void removeAllListeners() {
		// Remove all listeners from our listener list.
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners last to first: listeners have always pairs, one for the interface
		// class and then the listener instance, hence we loop with a step of 2
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			EventListener listenerToRemove = (EventListener) listeners[i + 1];
			logger.trace("About to remove listener {} on view panel {}.", listenerToRemove, this);
			listenerList.remove(EventListener.class, listenerToRemove);
		}
		if (logger.isTraceEnabled()) {
			listeners = listenerList.getListenerList();
			if (listeners.length > 0) {
				logger.error("Non empty listener List encountered on: {}", this);
			}
		}
	}

	/**
	 * Disposes the lazily created dialogs, closes the command panel, detaches the panel from its
	 * model and table, and removes all children. A later build() can fill the panel again, which
	 * is how a closed frame is reopened.
	 */
	@Override
	public void closeForInit() {
		logger.trace("About to recyle view panel: {}", this);
		contextMenu = null;
		if (myCnfTableDialog != null) {
			myCnfTableDialog.dispose();
			myCnfTableDialog = null;
		}
		if (myCnfMaskDialog != null) {
			myCnfMaskDialog.dispose();
			myCnfMaskDialog = null;
		}
		if (myCnfSelectDialog != null) {
			myCnfSelectDialog.dispose();
			myCnfSelectDialog = null;
		}
		if (myCmdPanel != null) {
			myCmdPanel.close();
		}
		myViewModel.removeTableModelListener(this);
		myViewModel.removeViewModelListener(this);
		getOptionalJTable().ifPresent(table -> table.getSelectionModel().removeListSelectionListener(this));
		myViewModel.removeAllListeners();

		removeAll();
	}

	/**
	 * Nothing to do without a master. The listener reference is cleared only when the master still
	 * has a table.
	 */
	private void unlink() {
		if (masterPanel == null) {
			return;
		}

		// unlink from master panel - remove mouse listener from table within master
		masterPanel.getOptionalJTable().ifPresent(table -> {
			table.removeMouseListener(masterListener);
			masterListener = null;
		});
	}

	private void layoutDataTable() {
		cnfDataTable.layoutDataTable();
	}

	/**
	 * Is this master panel part of a view that is opened modal and not
	 * editable?
	 */
	final boolean isModal() {
		// True only when the master is a component shown modally and its view is not editable;
		// buildDetailPanel then creates no link buttons.
		ViewPanel master = getMaster();
		if (master == null) {
			return false;
		}
		ViewDesc viewDesc = master.getViewDesc();
		if (viewDesc == null) {
			return false;
		}
		if (!(master instanceof Component)) {
			return false;
		}
		return Utilities.isModal((Component) master) && !viewDesc.isEditable();
	}

	/**
	 * Only the first link flagged as default is used.
	 */
	private void buildDefaultLink() {
		Stream.of(linkDescs)
				.filter(LinkDesc::isDefaultLink)
				.findFirst()
				.ifPresent(foundDefaultLink -> {
					defaultLink = foundDefaultLink;
					setupOpen(foundDefaultLink);
				});

	}

	/**
	 * Detail type 1 shows no links at all, and type 4 only wires the default link. Modal read-only
	 * masters get no link buttons. Type 2 adds an east column for detail buttons and a context
	 * panel. For all other types the buttons are created without a visible column and serve only
	 * as actions.
	 */
	private void buildDetailPanel() {
		if (myViewDesc.getDetailType() == 1) {
			return;
		}

		initLinkDescs();
		if ((linkDescs == null) || (linkDescs.length == 0)) {
			return;
		}

		if (myViewDesc.getDetailType() == 4) {
			buildDefaultLink();
			return;
		}

		if (isModal()) {
			return;
		}

		if (myViewDesc.getDetailType() == 2) {
			JPanel eastPanel = new JPanel(new BorderLayout());
			detailPanel = new JPanel(new VerticalFlowLayout());
			contextPanel = new JPanel(new VerticalFlowLayout());
			eastPanel.add(detailPanel, BorderLayout.NORTH);
			eastPanel.add(contextPanel, BorderLayout.SOUTH);
			addToPane(eastPanel, BorderLayout.EAST);
		}

		cascadeCopy = false;
		cascadeDelete = false;
		for (LinkDesc linkDesc : linkDescs) {
			if (linkDesc.cascadeCopy) {
				cascadeCopy = true;
			}
			if (linkDesc.cascadeDelete) {
				cascadeDelete = true;
			}
		}

		buildDetailButtons();
	}

	/**
	 * Buttons keep the order of linkDescs, with null for links of type 4. Those still take a
	 * placeholder slot in the button column, so the buttons stay aligned with their configured
	 * positions. When several links are flagged as default, the last one processed wins.
	 */
	private void buildDetailButtons() {
		// generates buttons for a detail panel
		detailButtons = Stream.of(linkDescs).map(
				linkDesc -> {
					if (linkDesc.getLinkType() == 4) {
						if ((myViewDesc.getDetailType() == 2) && linkDesc.hasButton) {
							// fake button in place of a link button
							detailPanel.add(ViewPanelHelper.newFakeButton());
						}
						return null;
					}
					JButton detailButton = newLinkButton(linkDesc);
					if ((myViewDesc.getDetailType() == 2) && linkDesc.hasButton) {
						detailPanel.add(detailButton);
					}
					if (linkDesc.hasButton || linkDesc.contextMenu) {
						registerLinkAction(linkDesc, detailButton.getAction());
					}

					if (linkDesc.defaultLink) {
						defaultLink = linkDesc;
						setupOpen(linkDesc);
					}

					return detailButton;
				}).toArray(JButton[]::new);
	}

	/**
	 * With the mark-on-link setting, a right mouse press selects all table rows and then clicks
	 * the button, so the link applies to every row.
	 */
	private final CtrlButton newLinkButton(LinkDesc linkDesc) {
		CtrlButton button = new CtrlButton(new LinkButtonAction(linkDesc)).small();
		if (!XCNFSettings.getInstance().isMarkOnLink()) {
			return button;
		}
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent event) {
				if (event.getButton() == MouseEvent.BUTTON3) {
					getOptionalJTable().ifPresent(JTable::selectAll);
					button.doClick();
				}
			}
		});
		return button;
	}

	/**
	 * Connect link to proper parties
	 *
	 * @param unverifiedLinkDesc Link description
	 * @param action    action to be connected to proper parties
	 * @return true if action has been connected
	 */
	boolean registerLinkAction(LinkDesc unverifiedLinkDesc, Action action) {
		// Type 0 links are never connected. Types 3 and 8 are controlled by the master panel, and
		// without a master nothing is connected. Type 10 joins the controller's handler with mask
		// 0 and INSERTABLE access; the other types use mask 80 and UNRESTRICTED access.
		if (unverifiedLinkDesc.getLinkType() == 0) {
			return false;
		}
		logger.debug("About to register link action '{}' of link '{}'.", action, unverifiedLinkDesc);
		ViewPanel controllingViewPanel = (unverifiedLinkDesc.getLinkType() == 3
				|| unverifiedLinkDesc.getLinkType() == 8) ? getMaster()
				: this;
		if (controllingViewPanel == null) {
			return false;
		}
		unverifiedLinkDesc.connect(controllingViewPanel, action);
		logger.debug("Effectively registered action '{}' of link '{}'.", action, unverifiedLinkDesc);
		// Types 1 and 6, and enabling links, are connected but not added to the action handler;
		// false tells setupOpen to add its own open action, true leaves an enabling link to its
		// controller.
		if ((unverifiedLinkDesc.getLinkType() == 1) || (unverifiedLinkDesc.getLinkType() == 6) || (unverifiedLinkDesc.getLinkType() == 0)
				|| unverifiedLinkDesc.isEnabling()) {
			return unverifiedLinkDesc.isEnabling();
		}
		controllingViewPanel.getActionHandler()
				.add(action, unverifiedLinkDesc.getLinkType() == 10 ? 0 : 80, unverifiedLinkDesc.structuredType,
				unverifiedLinkDesc.getLinkType() == 10 ? ActionHandler.Access.INSERTABLE
						: ActionHandler.Access.UNRESTRICTED);
		logger.debug("Added action '{}' of link '{}' to action handling of controlling view panel '{} .", action, unverifiedLinkDesc, controllingViewPanel);
		return true;
	}

	/**
	 * The controller class named in the link is created through the view context; a missing or
	 * unloadable class ends in IllegalArgumentException.
	 */
	private void openCustomLinkDialog(LinkDesc linkDesc) {
		if (linkDesc.linkController == null) {
			throw new IllegalArgumentException("Missing LinkController spec of link %s!".formatted(linkDesc.linkName));
		}
		try {
			CustomLinkDialogController ctrl = ViewContexts.newInstanceOf(getViewContext(), linkDesc.linkController, CustomLinkDialogController.class);
			ctrl.open(this, linkDesc);
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException exc) {
			throw new IllegalArgumentException("Error on LinkController spec of link %s!".formatted(linkDesc.linkName), exc);
		}
	}

	/**
	 * The linked panel is created once and stays stored in the link descriptor, so reopening the
	 * dialog reuses it. Type 10 uses a MasterLinkDialog. For type 8 the dialog's command panel
	 * targets this panel; other types get this panel as master. If the linked view starts with its
	 * select dialog and the user cancels it, no dialog is shown.
	 */
	@Override
	public final void openLinkDialog(LinkDesc linkDesc) {
		if (linkDesc.linkedPanel == null) {
			linkDesc.linkedPanel = makeEmptyDetailPanel(linkDesc);
		}

		Window dialogOwner = ViewPanels.getOwnerOf(this); // Note the "this", this is the "master" viewpanel
		// Build Dialog
		LinkDialog linkDialog = (linkDesc.getLinkType() == 10)  ? new MasterLinkDialog(dialogOwner, linkDesc) : new LinkDialog(dialogOwner, linkDesc);
		// Connect master to linked ViewPanel
		configureLinkedPanelForType(linkDesc.getLinkType(), linkDialog.getViewPanel(), vp -> vp.setMaster(this),
				cmdPanel -> cmdPanel.setDestination(this));

		if (linkDesc.linkedPanel.getViewDesc().isSelectFirst()) { // Not LinkDialogCmdPanel#selectFirst, but ViewDesc#selectFirst
			// Select Dialog First?
			if (linkDesc.linkedPanel.showSelectDialog()) {
				return;
			}
		} else {
			// Immediate refresh
			configureLinkedPanelForType(linkDesc.getLinkType(), linkDialog.getViewPanel(), vp -> {
				try {
					vp.getViewModel().refresh();
				} catch (IOException refreshFailure) {
					throw new IllegalStateException(refreshFailure);
				}
			}, LinkDialogCmdPanel::checkRefresh);
		}

		linkDesc.linkedPanel.start();
		Utilities.centerDialogToReference(linkDialog, getComponent());
		linkDialog.setVisible(true);
	}

	/**
	 * Apply action that depends on link type, defaultFunction applies for most link types.
	 *
	 * @param linkType Link type
	 * @param initializedLinkPanel ViewPanel
	 * @param defaultFunction Function to apply unless link type is dialog
	 * @param indirectDialogFunction Function to apply if link type is dialog
	 */
	private static void configureLinkedPanelForType(int linkType, ViewPanel initializedLinkPanel,
													Consumer<ViewPanel> defaultFunction,
													Consumer<LinkDialogCmdPanel> indirectDialogFunction) {
		// For type 8, a command panel that is not a LinkDialogCmdPanel receives neither function.
		if ((linkType != 8)) {
			defaultFunction.accept(initializedLinkPanel);
			return;
		}
		if (initializedLinkPanel.getCmdPanel() instanceof LinkDialogCmdPanel linkDialogCmdPanel) {
			indirectDialogFunction.accept(linkDialogCmdPanel);
		}
	}

	/**
	 * setup open link for this table to child panel
	 *
	 */
	private void setupOpen(LinkDesc linkDesc) {
		// CTRL on the triggering event opens a new frame instead of reusing one. The handler adds
		// the action with mask 80 itself only when registerLinkAction did not pass it to a
		// controller.
		Action openAction = new AbstractAction(Labels.openLabel()) {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent event) {
				boolean controlDown = (event.getModifiers() & ActionEvent.CTRL_MASK) != 0;
				doOpen(controlDown);
			}
		};
		menuActions.put(StdFunc.ActionType.OPEN, openAction);
		if (!registerLinkAction(linkDesc, menuActions.get(StdFunc.ActionType.OPEN))) {
			actionHandler.add(openAction, 80);
		}
	}

	@Override
	public final void setCreator(Creator creator) {
		this.creator = creator;
	}

	@Override
	public final void setParentId(String idString) {
		parentId = idString;
	}

	@Override
	public final String getParentId() {
		return parentId;
	}

	/**
	 * A forwarding link recurses to its chosen target. Type 7 opens a custom frame and returns
	 * null. Otherwise, without CTRL, a frame already open under the same parent id is reused. With
	 * CTRL, or when none exists, a new panel is created, initialised, passed to modifyViewPanel
	 * and put into a frame.
	 */
	private ViewPanel detailButtonAction(LinkDesc linkDesc, boolean ctrl, String indexId) {
		if (linkDesc.getLinkType() == 11) {
			// Redirect: get name of redirection detail
			String redirectedLinkName = linkNameToLinkForwardingDiscriminatorCache.getUnchecked(linkDesc.linkName).selectedRedirectLinkName();
			return detailButtonAction(LinkDescs.getLinkDesc(this, redirectedLinkName), ctrl, indexId);
		}

		if (linkDesc.getLinkType() == 7) {
			// use custom link
			buildSpecialFrame(linkDesc, ctrl, indexId).setVisible(true);
			return null;
		}

		String detailParentId = buildDetailParentId(linkDesc, indexId);

		ViewFrameGenerator generator = ViewFrameGenerator.generator(getViewContext()).viewName(linkDesc.detailView);
		ViewFrame frame = null;
		boolean exists = false;

		if (!ctrl) {
			frame = generator.findViewFrame(detailParentId);
			if (frame != null) {
				exists = true;
			}
		}
		ViewPanel viewPanel;
		if (frame == null) {
			viewPanel = makeDetailPanel(linkDesc, false);
			viewPanel.setParentId(detailParentId);
			viewPanel.init();
			modifyViewPanel(viewPanel);
			generator.viewPanel(viewPanel);
			frame = generator.findMakeViewFrame(detailParentId, ctrl);
		} else {
			viewPanel = frame.getViewPanel();
		}

		if (frame != null) {
			showViewFrame(frame, viewPanel, linkDesc, exists);
		}
		return viewPanel;
	}

	/**
	 * For types 2, 3, 9 and 11 the detail loads the rows of the current master selection; a newly
	 * created structured panel only gets its master rows and no refresh. All other panels, and
	 * structured panels not refreshed, get their stored sort. The first row is then selected and
	 * the title set.
	 */
	private void showViewFrame(ViewFrame frame, ViewPanel viewPanel, LinkDesc linkDesc, boolean exists) {
		boolean sorted = false;
		switch (linkDesc.getLinkType()) {
		case 2:
		case 3:
		case 9:
		case 11:
			viewPanel.getViewModel().setMasterRows();
			if ((viewPanel instanceof AbstractStructuredViewPanel) && !exists) {
				break;
			}
			viewPanel.doRefresh(true);
			sorted = true;
			break;
		default:
			break;
		}

		if (!sorted) {
			viewPanel.sortOnLoad();
		}

		ViewPanels.selectFirstRowOf(viewPanel);

		frame.setTitle(viewPanel.getViewModel().getCurrentTitle());

		if (linkDesc.frameModifier != null) {
			try {
				ViewContexts.newInstanceOf(getViewContext(), linkDesc.frameModifier, ViewFrameModifier.class).modifyViewFrame(frame);
			} catch (ClassNotFoundException | IllegalAccessException | InstantiationException exc) {
				throw new IllegalStateException("Can't create frame modifier: " + linkDesc.frameModifier, exc);
			}
		}
		frame.setVisible(true);
	}

	/**
	 * Joins the parent id, the optional index id and the link name with dots: "F1", "2" and "pos"
	 * give "F1.2.pos"; without an index it is "F1.pos".
	 */
	private String buildDetailParentId(LinkDesc linkDesc, String indexId) {
		StringBuilder detailParentId = new StringBuilder().append(getParentId(linkDesc)).append('.');
		if (indexId != null) {
			detailParentId.append(indexId).append('.');
		}
		return detailParentId.append(linkDesc.linkName).toString();
	}

	/**
	 * Inside a ViewFrame the frame id is used for every link type except 1, which uses this
	 * panel's own parent id.
	 */
	private String getParentId(LinkDesc linkDesc) {
		return ((parentFrame instanceof ViewFrame parentViewFrame) && (linkDesc.getLinkType() != 1)) ? parentViewFrame.getId() : parentId;
	}

	private ViewFrame buildSpecialFrame(LinkDesc linkDesc, boolean ctrl, String indexId) {
		ViewFrameGenerator generator = ViewFrameGenerator.generator(getViewContext());
		ViewFrame viewFrame = ctrl ? null : generator.findViewFrame(indexId, linkDesc.frameModifier);
		return viewFrame != null ? viewFrame : generator.masterModel(myViewModel, linkDesc, ViewPanels.selectedModelRowOf(this)).generateViewFrame(linkDesc.frameModifier, linkDesc.viewModifier, indexId);
	}

	/**
	 * The list holds a master column name and a detail column name separated by whitespace, such
	 * as "NR POS_NR". Fewer than two tokens end in IllegalArgumentException, and extra tokens are
	 * ignored. The detail model is tied to the master column and sorted by its own column.
	 */
	private void setSortList(ViewModel detailModel, String sortList) {
		StringTokenizer tokenizer = new StringTokenizer(sortList);
		String masterColumn, detailColumn;
		try {
			masterColumn = tokenizer.nextToken();
			detailColumn = tokenizer.nextToken();
		} catch (NoSuchElementException exc) {
			throw new IllegalArgumentException("can't parse sort list " + sortList, exc);
		}
		// set sort order for detail model
		int masterIndex = ViewModels.findColumn(myViewModel, masterColumn);
		int detailIndex = ViewModels.findColumn(detailModel, detailColumn);
		detailModel.setSortModel(detailIndex, myViewModel, masterIndex);
		detailModel.sort(detailIndex, true);
	}

	/**
	 * generate empty detail panel (for dialogs and for method selectDialog)
	 *
	 */
	@Override
	public final ViewPanel makeEmptyDetailPanel(LinkDesc linkDesc) {
		// Types 8 and 10 take this panel's master as their master; all others get this panel as
		// master after init. The panel starts without data, so the caller decides when to load.
		@SuppressWarnings("resource")
		ViewPanelGenerator<?> generator = ViewPanelGenerator.generator(getViewContext());
		if ((linkDesc.getLinkType() == 8) || (linkDesc.getLinkType() == 10)) {
			generator.masterPanel(getMaster(), linkDesc);
		}

		if (linkDesc.viewModifier != null) {
			generator.viewModifier(getLinkModifier(linkDesc.viewModifier));
		}

		if (linkDesc.columnModifier != null) {
			generator.columnModifier(getLinkCdModifier(linkDesc.columnModifier));
		}

		generator.viewName(linkDesc.detailView);
		generator.noData();

		ViewPanel viewPanel = generator.generateViewPanel();
		viewPanel.init();
		if ((linkDesc.getLinkType() != 8) && (linkDesc.getLinkType() != 10)) {
			viewPanel.setMaster(this);
		}
		return viewPanel;
	}

	@Override
	public final void setInTabbed(boolean inTabbed) {
		this.inTabbed = inTabbed;
	}

	/**
	 * The modifier is bound to the row selected at call time.
	 */
	@Override
	public final ViewDescModifier getLinkModifier(String spec) {
		return new LinkModifier(myViewModel, ViewPanels.selectedModelRowOf(this), spec);
	}

	@Override
	public final ColumnDescModifier getLinkCdModifier(String spec) {
		return ColumnDescModifier.of(spec);
	}

	/**
	 * Returns null when the pane builds no visible component, which callers read as having no
	 * masks.
	 */
	private XTabbedPane buildTabbedPane() {
		getLinkDescs(); // init linkdescs
		XTabbedPane tabbedPane = new XTabbedPane();
		JComponent comp = tabbedPane.build(myCnfView, this);
		return (comp == null) ? null : tabbedPane;
	}

	// *********** methods for structured view panels
	@Override
	public final void resetTvp() {
		// Clears the table selection, then resets the vertical tabs and tells them no master row
		// is selected.
		getOptionalJTable().ifPresent(JTable::clearSelection);
		if (getVerticalTabbedPane() != null) {
			getVerticalTabbedPane().reset();
			getVerticalTabbedPane().setMasterSelected(false);
		}
	}

	@Override
	public final void activateTab(String tabName) {
		if (getHorizontalTabbedPane() != null) {
			getHorizontalTabbedPane().activateTab(tabName);
		}
	}

	/**
	 * fill detail panel of this master panel for master selection change.
	 *
	 */
	@Override
	public void fillMaskPane(MaskPane.FillReason fillReason) {
		// After the masks are filled, the action states are updated, since a mask change may
		// affect what is allowed.
		if (getHorizontalTabbedPane() == null) {
			// no detail panel
			return;
		}
		getHorizontalTabbedPane().fill(fillReason);
		updateButtonAndActionStatus();
	}

	/**
	 * Rebuilds the masks after their configuration changed. The three branches cover masks that
	 * vanished, appeared, or remained. The new pane is stored in every branch, null included, and
	 * then filled for the current selection.
	 */
	private void updateTabbedPane() {
		final XTabbedPane ht = buildTabbedPane();
		if (ht == null) {
			// Tabbed Pane has become invisible, or still is invisible.
			if (getHorizontalTabbedPane() != null) {
				// Tabbed Pane has become invisible.
				splitPane.remove(tablePane);
				mainPanel.remove(splitPane);
				mainPanel.add(tablePane, BorderLayout.CENTER);
			}
		}
		else if (getHorizontalTabbedPane() == null) {
			// Tabbed Pane is visible now, but was invisible before.
			mainPanel.remove(tablePane);
			if (splitPane == null) {
				makeSplitPane(
						myViewDesc.isHorizontalSplit() ? JSplitPane.HORIZONTAL_SPLIT : JSplitPane.VERTICAL_SPLIT);
				splitPane.setResizeWeight(resizeWeight);
			}
			splitPane.setTopComponent(tablePane);
			splitPane.setBottomComponent(ht.getComponent());
			
			mainPanel.add(splitPane, BorderLayout.CENTER);
		}
		else {
			// Tabbed pane is and remains visible.
			setHorizontalTabbedPane(ht);
			if (splitPane != null) {
				// Replace old tabbed pane.
				splitPane.setBottomComponent(getHorizontalTabbedPane().getComponent());
			}
			else {
				// Split pane was not used. Restore split pane view.
				mainPanel.removeAll();
				mainPanel.add(getHorizontalTabbedPane().getComponent(), BorderLayout.CENTER);
			}

			addTabbedPaneListener();
		}
		setHorizontalTabbedPane(ht);
		fillMaskPane(MaskPane.FillReason.LOAD_PANE);
		if (parentFrame != null) {
			// fix the problem that JInternalFrame does not display tabbed pane after adding it
			parentFrame.pack();
		}
		if (parentDialog != null) {
			// fix the problem that JDialog does not display tabbed pane after adding it
			parentDialog.pack();
		}
	}

	@Override
	public final boolean stopEditing() {
		return EditorControl.stopEditing();
	}

	/**
	 * Focus goes back to the table only when editing stopped, so an invalid editor keeps the
	 * focus.
	 */
	public final boolean stopEditingAndRequestFocus() {
		boolean result = stopEditing();
		if (result) {
			getOptionalJTable().ifPresent(JTable::requestFocusInWindow);
		}
		return result;
	}

	/**
	 * True when a tabbed pane or the model has unsaved changes, or the layout changed while the
	 * settings ask about saving layouts.
	 */
	@Override
	public final boolean checkForModification() {
		if ((getVerticalTabbedPane() != null && getVerticalTabbedPane().checkForModification())
				|| (getHorizontalTabbedPane() != null && getHorizontalTabbedPane().checkForModification())) {
			return true;
		}
		if (getViewModel().isModified()) {
			return true;
		}
		return getViewDesc().isInternalLayoutModified() && XCNFSettings.getInstance().isLayoutQuestion();
	}

	/**
	 * Checks run in order: cell editing, vertical details, horizontal details, the data, and the
	 * layout. The first CANCEL stops the chain. The result is the data's save type, so a saved
	 * layout does not change what the caller does with the data.
	 */
	@Override
	public Viewlet.SaveType checkForSave(final boolean reload) {
		if (!EditorControl.stopEditing()) {
			return Viewlet.SaveType.CANCEL;
		}
		if (getVerticalTabbedPane() != null && checkVerticalTabbedPaneForSave(reload) == Viewlet.SaveType.CANCEL) {
			// vertical tabbedPane has been canceled for some reason...
			return Viewlet.SaveType.CANCEL;
		}
		if (getHorizontalTabbedPane() != null && checkHorizontalTabbedPaneForSave(reload) == Viewlet.SaveType.CANCEL) {
			// horizontal tabbedPane has been canceled for some reason...
			return Viewlet.SaveType.CANCEL;
		}
		Viewlet.SaveType std;
		// "std" is the save type of the data in the view.
		if ((std = checkForSaveData(reload)) == Viewlet.SaveType.CANCEL) {
			// canceled
			return Viewlet.SaveType.CANCEL;
		}
		
		// The layout is only checked when not reloading.
		if (!reload && checkForSaveLayout() == Viewlet.SaveType.CANCEL) {
			return Viewlet.SaveType.CANCEL;
		}
		return std;
	}

	/**
	 * Asks only when the panel is modified and the save checks are not suppressed during a commit.
	 * Yes commits the top panel. No with reload discards the changes by refreshing at once,
	 * keeping the selection, and returns NONE; without reload it returns REFRESH so the caller
	 * refreshes. Closing the dialog counts as cancel. Without changes, reload gives REFRESH and no
	 * reload gives NONE.
	 */
	private Viewlet.SaveType checkForSaveData(final boolean reload) {
		if (!ignoreCheckForSaveDetail && isModified()) {
			throwIllegalStateExceptionIfNotOnEventDispatchThread();
			String q = MessageFormat.format(Messages.i18n("XCNFCORE410"), getTitle());
			int opt = JOptionPane.showOptionDialog(getComponent(), q, Messages.i18n("XCNFCORE411"), 
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null, ASK_FOR_SAVE_OPTIONS, ASK_FOR_SAVE_OPTIONS[0]);
			return switch(opt) {
				case JOptionPane.YES_OPTION -> {
					yield doCommitData();
				}
				case JOptionPane.NO_OPTION -> {
					if (reload) {
						resaveSelection();
						refresh(false, true, Condition.of());
						yield Viewlet.SaveType.NONE;
					}
					else {
						yield Viewlet.SaveType.REFRESH;
					}
				}
				case JOptionPane.CANCEL_OPTION -> {
					yield Viewlet.SaveType.CANCEL;
				}
				default -> {
					yield Viewlet.SaveType.CANCEL;
				}
			};
		}
		return reload ? Viewlet.SaveType.REFRESH : Viewlet.SaveType.NONE;
	}

	/**
	 * Commits the outermost panel so related details are saved together; a cancelled commit is
	 * reported as CANCEL.
	 */
	private Viewlet.SaveType doCommitData() {
		try {
			doCommitOnTopPanel();
			return Viewlet.SaveType.SAVE;
		}
		catch (CommitCanceledException exc) {
			Loggers.logHandledThrowable(logger, exc);
			return Viewlet.SaveType.CANCEL;
		}
	}

	/**
	 * Asks only when the settings want layout questions and the internal layout differs. No
	 * reloads the layout profile of the current context and saves that again.
	 */
	protected Viewlet.SaveType checkForSaveLayout() {
		if (!XCNFSettings.getInstance().isLayoutQuestion()) {
			return Viewlet.SaveType.NONE;
		}
		if (getViewDesc().isInternalLayoutModified()) {
			throwIllegalStateExceptionIfNotOnEventDispatchThread();
			String q = "Möchten Sie die Layout-Änderungen in "+getTitle()+" sichern?";
			int opt = JOptionPane.showConfirmDialog(getComponent(), q, "Layoutsicherung", 
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			return switch(opt) {
				case JOptionPane.YES_OPTION -> {
					doSaveLayout();
					yield Viewlet.SaveType.SAVE;
				}
				case JOptionPane.NO_OPTION -> {
					// Reset the layout to the stored profile.
					doLoadLayout(ViewContexts.getLayoutProfileFor(getViewContext()));
					doSaveLayout();
					yield Viewlet.SaveType.REFRESH;
				}
				case JOptionPane.CANCEL_OPTION -> {
					yield Viewlet.SaveType.CANCEL;
				}
				default -> {
					yield Viewlet.SaveType.CANCEL;
				}
			};
		}
		return Viewlet.SaveType.NONE;
	}

	private void throwIllegalStateExceptionIfNotOnEventDispatchThread() {
		if (!SwingUtilities.isEventDispatchThread()) {
			throw new IllegalStateException(String.format(
					"Discouraged request for user input while not on EventDispatchThread. Context view name: %s",
					getViewName()));
		}
	}

	/**
	 * @return <code>true</code> when closing has been canceled.
	 */
	@Override
	public boolean checkForSaveOnClose() {
		if (!EditorControl.stopEditing()) {
			return true;
		}
		return checkForSave(false)==Viewlet.SaveType.CANCEL;
	}

	@Override
	public boolean isModified()
	{
		return modified;
	}

	/**
	 * @return <code>true</code> when this view or an embedded sub view is modified.
	 */
	@Override
	public final boolean isModifiedRecursive()
	{
		if (isModified()) {
			return true;
		}
		
		TabbedViewPanel tvp = getVerticalTabbedPane();
		if (tvp!=null) {
			if (tvp.isAnyModifiedRecursive()) {
				return true;
			}
		}
		
		XTabbedPane xtp = getHorizontalTabbedPane();
		if (xtp!=null) {
			if (xtp.isAnyModifiedRecursive()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fires the "modified" property only on a real change; the listener added in build() then
	 * updates the label and the frame title.
	 */
	protected void setModified(final boolean newValue)
	{
		final boolean oldValue = modified;
		if (newValue != oldValue)
		{
			this.modified = newValue;
			firePropertyChange("modified", oldValue, newValue);
		}
	}

	/**
	 * Copies the value of the selected cell one row down (<code>ctrl-down</code>)
	 * or one row up (<code>ctrl-up</code>). With <code>alt</code> pressed as well,
	 * {@link Integer} values are incremented by one.
	 * Has no effect when the target cell is not editable.
	 * @param event key-event.
	 */
	private void copyCell(final KeyEvent event)
	{
		// The event is consumed at once, so the table does not also move its selection. Nothing is
		// copied for the first or last row, without a selected cell, or when the target cell
		// cannot be edited. With ALT an Integer value of 41 becomes 42 in the target; other types
		// are copied unchanged.
		int code = event.getKeyCode();
		if (event.isControlDown() && (code == KeyEvent.VK_DOWN || code == KeyEvent.VK_UP))
		{
			event.consume();
			if (!stopEditing()) {
				return;
			}
			JTable table = getOptionalJTable().orElseThrow();
			int viewRowIndex = table.getSelectedRow();
			if (viewRowIndex == -1) {
				return;
			}
			int viewColumnIndex = table.getSelectedColumn();
			if (viewColumnIndex == -1) {
				return;
			}
			
			int nextViewRowIndex;
			if (code == KeyEvent.VK_DOWN)
			{
				nextViewRowIndex = viewRowIndex + 1;
				if (nextViewRowIndex >= table.getRowCount()) {
					return;
				}
			}
			else
				// == KeyEvent.VK_UP:
			{
				nextViewRowIndex = viewRowIndex - 1;
				if (nextViewRowIndex <= -1)
					return;
			}
			// check cell editability
			int nextModelRowIndex = table.convertRowIndexToModel(nextViewRowIndex);
			int modelColumnIndex = table.convertColumnIndexToModel(viewColumnIndex);
			if (!myViewModel.isCellEditable(nextModelRowIndex, modelColumnIndex)) {
				return;
			}
			
			// copy contents
			Object value = table.getValueAt(viewRowIndex, viewColumnIndex);
			
			// increment?
			if (event.isAltDown() && value instanceof Integer)
			{
				Integer intVal = (Integer) value;
				value = intVal + 1;
			}
			table.setValueAt(value, nextViewRowIndex, viewColumnIndex);
			// make the contents visible
			JTables.selectViewRowOf(table, nextViewRowIndex, viewColumnIndex);
			table.requestFocus();
		}
	}

	/**
	 * Column widths are stored before the dialog opens. The dialog is created once; its OK action
	 * drops the select panel so the next select dialog reflects the new columns, rebuilds the
	 * select column view if there is one, and reconfigures the table.
	 */
	protected void doConfigTable() {
		if (!stopEditing()) {
			return; 
		}
		saveColumnLayout();
		if(myCnfTableDialog == null)
		{
			AbstractColumnDesc[] cds = myViewModel.getAllColumnDescs();
			CnfTableDialog.OKAction configAction = () -> {
				selectDialogPanel = null;
				if (myCnfViewSelect != null) {
					myCnfViewSelect = makeCnfViewSelect();
				}
				configureTable(false, myCnfTableDialog.isScrollable(), myCnfTableDialog.getButtons());
			};
			myCnfTableDialog = new CnfTableDialog(1, configAction, myViewDesc,
					cds, myCnfView, true, isScrollbarFlagVisible());
			myCnfTableDialog.setTitle(Labels.configTableTitle());
		}
		Utilities.centerDialogToReference(myCnfTableDialog, getComponent());
		myCnfTableDialog.setVisible(true);
	}

	protected boolean isScrollbarFlagVisible() {
		return true;
	}

	/**
	 * The column model is pushed into the table first, then the scroll pane and the button bar are
	 * rebuilt only where their settings changed. Finally the select panel is marked for a rebuild.
	 */
	@Override
	public final void configureTable(
			final boolean save, final boolean scrollable, final int buttons) {
		if (save) {
			saveColumnLayout();
		}
		// Layout panes according to scrollable flag.
		cnfDataTable.configure(myColumnModel);
		layoutDataTable();
		rebuildScrollPane(scrollable);
		rebuildButtons(buttons);
		rebuildSelectPane = true;
	}

	/**
	 * A fresh configuration view and dialog are made on every call. After the dialog closes, the
	 * masks are rebuilt, and the selected tab is set again so the current row fills the new masks.
	 */
	private void doConfigMask()
	{
		myCnfView = makeColumnCnfView();
		myCnfMaskDialog = new CnfMaskDialog(ViewPanels.getOwnerOf(this), this, myCnfView);
		if(!stopEditing())
			return;


		Utilities.centerDialogToReference(myCnfMaskDialog, getComponent());
		myCnfMaskDialog.setVisible(true);
		if (!myViewDesc.isTabbedPane()) {
			return;
		}
		// If global view / TabbedPane settings have been changed rebuild / layout Tabbed Pane (may become invisible):
		updateTabbedPane();
		// If the TabbedPane is (still or again) visible: Make the current selection visible in the (possibly new) mask panes:
		if (getHorizontalTabbedPane() == null) {
			return;
		}
		getHorizontalTabbedPane().getTabbedPane().ifPresent(xtp -> {
			// Make current table-selection visible in tabbed Pane:
			final int index = xtp.getSelectedIndex();
			if (index != -1 && index < xtp.getTabCount()) {
				xtp.setSelectedIndex(index);
				fillMaskPane(MaskPane.FillReason.SELECTION_CHANGED);
			}
		});
	}

	private void doConfigSelect() {
		if(!stopEditing())
			return;
		
		if(myCnfSelectDialog == null) {
			makeCnfSelectDialog();
		}
		myCnfSelectDialog.setVisible(true);
	}

	/**
	 * Selection is saved by key before sorting and restored afterwards, because a new sort moves
	 * the rows. With reverse set (CTRL on the sort action), the sort is reverted without a dialog.
	 */
	private void doOrderBy(
			final boolean reverse) {
		if(!stopEditing())
			return;
		
		saveSelection(); // To restore selection, modified from resorting, see restoreSelection below...
		if(reverse)
			revertSort();
		else
		{
			if(myCnfSortDialog == null)
			{
				makeCnfSortDialog();
			}

			Utilities.centerDialogToReference(myCnfSortDialog, getComponent());
			myCnfSortDialog.setVisible(true);
			myCnfSortDialog.dispose();
		}
		restoreSelection();
	}

	/**
	 * Builds a sort grid over all column descriptors and keeps its model in mySortModel for
	 * persistentSort.
	 */
	private void makeCnfViewSort()
	{
		final AbstractColumnDesc[] cds = myViewModel.getAllColumnDescs();
		final SortGridColumnModel sortGridModel = new SortGridColumnModel(
				getViewContext(), cds, GridColumnModel.Type.SORT);
		sortGridModel.setModel(myViewModel);
		sortGridModel.init();
		myCnfViewSort = makeConfViewSort(sortGridModel);
		mySortModel = myCnfViewSort.getGridModel();
	}

	/**
	 * On OK the sort view is rebuilt from the chosen columns and applied permanently.
	 */
	private void makeCnfSortDialog() {
		if (myCnfViewSort == null) {
			makeCnfViewSort();
		}
		AbstractColumnDesc[] cds = myViewModel.getAllColumnDescs();
		final CnfTableDialog.OKAction sortAction = () -> {
			makeCnfViewSort();
			// Make the chosen sort persistent:
			persistentSort(mySortModel);
		};
		myCnfSortDialog = new CnfTableDialog(3, sortAction, myViewDesc, 
				cds, myCnfViewSort, false, true);
	}

	/**
	 * Reverts the model's sort, then applies the stored sort again and resets the header marks.
	 */
	protected void revertSort() {
		myViewModel.revertSort();
		sortOnLoad();
		cnfDataTable.resetHeader();
	}

	protected CnfView makeConfViewSort(final ViewModel model) {
		return new CnfViewSort(myViewModel, model, CnfView.TabFilter.TAB_MASK, null);
	}

	/**
	 * Applies the sort described by the given sort model to the view model.
	 * @param sortModel model holding the columns to sort by.
	 */
	protected void persistentSort(final ViewModel sortModel) {
		// Sorting is applied once per configured column, from the last row of the sort model to
		// the first, so the first row's column is sorted last. Rows A and B thus sort by B, then
		// by A.
		sortModel.setExpanded(false);
		
		// apply only if sort has been made available
		// by action (menu, toolbar). At this time it
		// is irrelevant whether the actions are enabled
		// or disabled:
		final boolean applyOnlyIfSortHasBeenMadeAvailabe = menuActions.containsKey(StdFunc.ActionType.SORT);
		
		if (applyOnlyIfSortHasBeenMadeAvailabe) {
			// Staggered by sort order index:
			for (int i = sortModel.getRowCount()-1;i>=0;i--){
				int baseIndex = ViewModels.getInnermostBaseRow(sortModel, i);
				AbstractColumnDesc columnDesc = ((GridColumnModel) ViewModels.getInnermostViewModel(sortModel)).getColumnDescOfRow(baseIndex);
				doPersistentSortColumn(columnDesc);
			}
		}
	}

	/**
	 * The descriptor's sortDesc flag is inverted into the ascending argument, so an unset flag
	 * sorts ascending.
	 */
	protected void doPersistentSortColumn(final AbstractColumnDesc columnDesc) {
		int columnIndex = myViewModel.findColumn(columnDesc.getColumnName());
		myViewModel.sort(columnIndex, !columnDesc.sortDesc, columnDesc.sortCtrl, false);
	}

	/**
	 * Needs a filter panel and a stopped editor. A temporary filter grid over all columns is
	 * shown, and OK runs configFilter.
	 */
	private void doConfigFilter() {
		if(myFilterPanel == null || !stopEditing())
			return;
		
		final AbstractColumnDesc[] columnDescs = myViewModel.getAllColumnDescs();
		GridColumnModel filterGridModel = new GridColumnModel(
				getViewContext(), columnDescs, GridColumnModel.Type.FILTER);
		filterGridModel.init();

		CnfView cnfView = new CnfView(null, myViewModel, filterGridModel, CnfView.TabFilter.TAB_MASK, false);
		
		final CnfTableDialog.OKAction filterAction = this::configFilter;
		final CnfTableDialog filterDialog = new CnfTableDialog(4, 
				filterAction, myViewDesc, columnDescs,  cnfView, false, true);
		Utilities.centerDialogToReference(filterDialog, getComponent());
		filterDialog.setVisible(true);
		filterDialog.dispose();
	}

	/**
	 * Packing can drop the maximised state of the selected internal frame, so that state is read
	 * before and applied again afterwards. A veto is only logged.
	 */
	private void resizeParentFrame(Dimension dim) {
		boolean maximized = false;
		JDesktopPane desktopPane = XcnfInternalFrame.getDesktop();
		if (desktopPane != null) {
			JInternalFrame selectedFrame = desktopPane.getSelectedFrame();
			maximized = selectedFrame != null && selectedFrame.isMaximum();
		}

		parentFrame.setPreferredSize(dim);
		parentFrame.pack();
		parentFrame.repaint();
		if(desktopPane != null) {
			JInternalFrame frame = desktopPane.getSelectedFrame();
			if(frame != null && frame.isMaximum() != maximized) {
				try {
					frame.setMaximum(maximized);
				} catch (PropertyVetoException exc) {
					Loggers.logIgnoredThrowable(logger, exc);
				}
			}
		}
	}

	/**
	 * Only a SimpleFilterPanel reloads the user settings and is replaced by a copy inside
	 * innerMainPanel. The host's size is restored afterwards, since reloading may have changed it.
	 * With neither frame nor dialog, no size is restored.
	 */
	private void configFilter() {
		if(myFilterPanel == null)
			return;

		
		// retain the internal view size because of loadUsr() might have changed it.
		Dimension dim = null;
		if(parentFrame != null) {
			dim = parentFrame.getSize();
		} 
		else
		if(parentDialog != null) {
			dim = parentDialog.getSize();
		}
		
		// filter panels
		if (myFilterPanel instanceof SimpleFilterPanel) {
			SimpleFilterPanel sfp = (SimpleFilterPanel) myFilterPanel;
			sfp.loadUsr();
			if(innerMainPanel != null) {
				innerMainPanel.remove(myFilterPanel.getFilterPanelComponent());
				myFilterPanel = sfp.copy();
				innerMainPanel.add(myFilterPanel.getFilterPanelComponent(), BorderLayout.NORTH);
				innerMainPanel.revalidate();
				innerMainPanel.repaint();
			}
		}

		if (parentFrame != null) {
			resizeParentFrame(dim); // restore original size
		} else
		if(parentDialog != null) {
			parentDialog.setPreferredSize(dim);
			parentDialog.pack();
			parentDialog.repaint();
		}
	}

	/**
	 * Shows the {@link SelectDialog} that allows to create select arguments.
	 * @return <code>true</code> when canceled.
	 */
	protected boolean doSelect() {
		// Pending changes are checked first, as for a reload. The dialog is shown and then
		// disposed and set to null, so the next call creates a new one around the same select
		// panel. Action states are updated in every path that reaches the end.
		boolean isCancelled = true;
		if (!stopEditing()) {
			return isCancelled;
		}

		// Check that the data has been saved before selecting
		if (checkForSave(true)==Viewlet.SaveType.CANCEL) {
			return true;
		}
		
		if (myCnfSelectDialog == null) {
			makeCnfSelectDialog();
		}
		makeSelectDialog(null, true, false);
		if (selectDialog != null) {
			
			selectDialogPanel.reload();
			
			Utilities.centerDialogToReference(selectDialog, Global.getMainFrame());
			selectDialog.setVisible(true);
			isCancelled = selectDialog.isCancelled();
		
			selectDialog.dispose();
			selectDialog = null;
		}
		else {
			isCancelled = true;
		}
		updateButtonAndActionStatus();
		return isCancelled;
	}

	/**
	 * True when any column, selector or link selector is active, or when the row count has reached
	 * the view's select maximum. With a maximum of 500 and 500 loaded rows this returns true; -1
	 * means no maximum.
	 */
	protected boolean anySelectOn() {
		AbstractColumnDesc[] cds = myViewModel.getAllColumnDescs();
		if (isAnyEnabled(cds)) {
			return true;
		}
		SelectorDesc[] sds = myViewModel.getAllSelectorDescs();
		if (sds != null && isAnyEnabled(sds)) {
			return true;
		}
		// Check link visible:
		List<SelectorDesc> lds = myViewModel.getLinkSelectorDescs();
		if (lds != null && isAnyEnabled(lds.stream())) {
			return true;
		}
		int max = myViewDesc.getSelectMax();
		if (max != -1 && myViewModel.getBaseModel().getRowCount() >= max) {
			return true;
		}
		return false;
	}

	private static boolean isAnyEnabled(final Stream<? extends EditDesc> editDescs) {
		return editDescs.anyMatch(EditDesc::isEnabled);
	}

	private static boolean isAnyEnabled(final EditDesc[] editDescs) {
		return isAnyEnabled(Arrays.stream(editDescs));
	}

	@Override
	public final void showSelectOn() {
		updateButtonAndActionStatus();
	}

	/**
	 * Returns null when editing cannot stop or when no default link exists.
	 */
	protected ViewPanel doOpen(final boolean forceDialog)
	{
		if (!stopEditing()) {
			return null;
		}

		return defaultLink != null ? openDetail(defaultLink, forceDialog) : null;
	}

	private void makeCnfSelectDialog() {
		if (myCnfSelect == null) {
			makeCnfSelects();
		}
		
		myCnfSelectDialog = new CnfMaskDialog(ViewPanels.getOwnerOf(this), this, myCnfSelect);
	}

	private void makeCnfSelects() {
		myCnfSelect = makeCnfSelectCnf();
		myCnfViewSelect = makeCnfViewSelect();
	}

	/**
	 * Thrown when changes are to be saved and commit is canceled.
	 */
	public static final class CommitCanceledException
	extends RuntimeException
	{
		/**
		 * Unchecked, with private constructors, so only this class raises it. Callers of doCommit
		 * catch it to learn that the commit did not happen.
		 */
		private static final long serialVersionUID = 1L;		
		
		private CommitCanceledException(final String msg)
		{
			super(msg);
		}		

		private CommitCanceledException(final Throwable e)
		{
			super(e);
		}		
	}

	/**
	 * Create the dialog panel
	 * @param parent The parent dialog that contains the selection panel that is being created
	 * @param editable true if the created select panel is editable
	 * @param linked true if the created select panel has links
	 */
	private void makeSelectDialog(SelectDialogPanel parent, boolean editable, boolean linked) {

		// The select panel is reused across dialogs. It is created when missing, rebuilt once
		// after a table configuration, and otherwise kept as is. The context is applied with a
		// reload only when the panel is new or rebuilt. A headless environment gets a dialog
		// without owner or centring. An existing dialog is only rebuilt when required.
		if (myCnfSelect == null) {
			makeCnfSelects();
		}
		if (selectDialog == null) {
			boolean mustReload = true;
			if (selectDialogPanel == null) {
				selectDialogPanel = new SimpleSelectDialogPanel(
						this,
						getCnfViewSelect(),
						myCnfSelect,
						parent,
						editable,
						linked,
						null);
			} else if (rebuildSelectPane) {
				selectDialogPanel.rebuild();
				rebuildSelectPane = false;
			} else {
				mustReload = false;
			}
			if (myContext != -1) {
				selectDialogPanel.setContext(myContext, mustReload);
			}

			if (GraphicsEnvironment.isHeadless()) {
				selectDialog = new SelectDialog(
						null,
						getViewName(),
						selectDialogPanel);
			} else {
				selectDialog = new SelectDialog(
						ViewPanels.getOwnerOf(this),
						getViewName(),
						selectDialogPanel
				);

				Utilities.centerDialogToReference(selectDialog, this);
			}
		} else if (rebuildSelectPane) {
			selectDialogPanel.rebuild();
			rebuildSelectPane = false;
		}
	}

	protected CnfView getCnfViewSelect() {
		return myCnfViewSelect;
	}

	/**
	 * opens the export dialog for this view
	 *
	 */
	protected void doExport() {
		// The dialog is built in a background worker, since creating it may take time, and then
		// shown modally and disposed. A failure while building is reported to the user.
		try {
			ExportDialog dialog = SwingWorkers.doInBackground((p) -> new ExportDialog(
					this,
					myViewModel,
					getViewContext()
			));
			Utilities.centerDialogToReference(dialog, getComponent());

			dialog.setVisible(true);
			dialog.dispose();
		} catch (ExecutionException failure) {
			Global.err(getViewContext(), failure);
		}

	}

	/**
	 * Starts an export to excel.
	 * <p>
	 * If ctrl is pressed or the global setting XCNFSettings#isXlsExp() is true, the excel export is started
	 * by calling Exports#excel(javax.swing.JComponent, java.lang.String).<br>
	 * Otherwise a direct export with the default export profile configured in the settings is issued. Its
	 * parameters are taken from the current layout profile of the user if it holds that export profile,
	 * otherwise from layout profile 0.
	 *
	 * @param ctrl      If true, the excel export dialog will be presented to the user - even if XCNFSettings#isXlsExp()
	 *                  is false.
	 * @param sheetName Name of the XLS Sheet
	 * @throws IOException          I/O Error
	 * @throws UserErrorException   User did something wrong
	 * @throws java.sql.SQLException Database error
	 */
	private void doExcel(
			boolean ctrl,
			String sheetName) throws IOException, UserErrorException, SQLException {
		// Counts the export parameters of the default export profile under the user's layout
		// profile. When there are none, layout profile 0 is used instead: profile 3 without a
		// matching row exports with the parameters of profile 0.
		XCNFSettings settings = XCNFSettings.getInstance();

		if (ctrl || settings.isXlsExp()) {
			Exports.excel(this, sheetName);
		} else {
			ViewContext ctx = this.getViewContext();
			int layout = ViewContexts.getLayoutProfileNrFor(ctx);

			Integer count = SqlExecutor.selectSingleValue(
					ctx,
					"select count(*) from xcnf_parameter where profile_nr=? and view_name=? and context='exp' and name=?",
					Integer.class,
					layout,
					getViewName(),
					settings.getDefaultExportProfil());

			if (count == 0) {
				layout = 0;
			}
			Exports.directExcel(ctx, this, settings.getDefaultExportProfil(), layout);
		}

	}

	/**
	 * With diff, the view must live in its own frame: the frame's content is replaced by a diff
	 * panel, the import runs there, and both sides are confirmed after comparing. Without diff,
	 * the importer named in the view descriptor runs; a configuration that yields no importer ends
	 * in IllegalArgumentException with that configuration text.
	 */
	@Override
	public Importer doImport(boolean diff) {
		if (diff) {
			if (parentFrame == null) {
				throw new IllegalStateException(
						"Strg+Import ist nicht möglich. Bitte die View in einem eigenen Fenster öffnen.");
			}

			Cursors.setDefaultCursor();

			DiffPanel diffPanel = DiffPanel.newDiffPanel(this);
			parentFrame.getContentPane().removeAll();
			parentFrame.getContentPane().add(diffPanel.getComponent(), BorderLayout.CENTER);
			parentFrame.pack();

			Importer imp = diffPanel.getImport().doImport(false);
			diffPanel.setMatchKey(imp.getMatchKey(myViewModel));

			//create index list for all cols only showing the imported colums admitting new cols
			int[] importIndex = Utilities.mergeIndizes(
					imp.getImportIndex(), myViewModel.getColumnCount());
			diffPanel.setInsertIndex(importIndex);

			diffPanel.compare();

			diffPanel.getImport().getViewModel().confirm();
			diffPanel.getMaster().getViewModel().confirm();

			return imp;

		} else {
			try {
				String importerConfiguration = myViewDesc.getImportAction();

				Optional<Importer> configuredImporter = ConfigTypeImporter.newImporterInstanceFrom(
						new ConfigTypeImporter(), this, importerConfiguration);

				Importer importer = configuredImporter.orElseThrow(
						() -> new IllegalArgumentException(importerConfiguration));

				importer.doImport();

				return importer;

			} catch (IOException exc) {
				throw new IllegalArgumentException(exc);
			}
		}
	}

	/**
	 * move a row upwards.
	 * <p>
	 * Action for Button or Menu item
	 *
	 * @param event action event
	 */
	protected void doUp(ActionEvent event) {
		// The first selected row is scrolled into view after moving up, and the last one after
		// moving down.
		moveElement(
				event,
				v -> cnfDataTable.upElement(),
				sel -> sel[0]
		);
	}

	/**
	 * move a row downwards.
	 * <p>
	 * Action for Button or Menu item
	 *
	 * @param event action event
	 */
	protected void doDown(ActionEvent event) {
		moveElement(
				event,
				v -> cnfDataTable.downElement(),
				sel -> sel[sel.length - 1]
		);
	}

	/**
	 * @param event                  the event causing the element to move
	 * @param moveElementFunction    the action to move a single element
	 * @param selectRectRowIndexFunc determines the index of the row where the cell rectangle of the table will be scrolled into view
	 */
	protected final void moveElement(ActionEvent event,
									 Consumer<Void> moveElementFunction,
									 ToIntFunction<int[]> selectRectRowIndexFunc) {
		// During the moves, listeners are off and the selection is marked as adjusting, so the
		// table gets one update at the end. The selection is read before the listeners come back
		// and reapplied afterwards. With CTRL, rows 12 and 13 move up ten steps and end as rows 2
		// and 3 if nothing stops them.
		int rows = rowsToMoveFor(event);
		JTable table = getOptionalJTable().orElseThrow();
		try {
			getViewModel().disableListeners(true);
			table.getSelectionModel().setValueIsAdjusting(true);
			for (int i = 0; i < rows; ++i) {
				moveElementFunction.accept(null);
			}
		} finally {
			table.getSelectionModel().setValueIsAdjusting(false);
			int[] selectedModelRowsBeforeRemap = ViewPanels.selectedModelRowsOf(this);
			getViewModel().disableListeners(false);
			if (selectedModelRowsBeforeRemap.length > 0) {
				ViewPanels.selectModelRowsOf(this, selectedModelRowsBeforeRemap);
				table.scrollRectToVisible(table.getCellRect(
						table.convertRowIndexToView(
								selectRectRowIndexFunc.applyAsInt(selectedModelRowsBeforeRemap)),
						0,
						true));
			}
		}
		EditorControl.notifyListeners(false);
	}

	/**
	 * Determines the rows to move/ step by or on the given event:
	 * 1 without CTRL, 10 with CTRL, all rows with CTRL and SHIFT
	 *
	 * @param event event
	 * @return number of rows
	 */
	protected int rowsToMoveFor(ActionEvent event) {
		// With CTRL and SHIFT the step count equals the number of rows, so a move runs that many
		// single steps.
		if ((event.getModifiers() & ActionEvent.CTRL_MASK) == 0) {
			return 1;
		}

		if (((event.getModifiers() & ActionEvent.SHIFT_MASK) == 0)) {
			return 10;
		}

		return getViewModel().getRowCount();

	}

	/**
	 * Does expand or reduce the columns and sets the button image accordingly<br>
	 * @param expand true to display all columns, false to display only the configured columns
	 */
	private void expand(boolean expand) {
		// Needs a button for EXPAND_REDUCE in menuButtons, since its icon is updated here without
		// a null check.
		cnfDataTable.setExpanded(expand);
		cnfDataTable.configure(myColumnModel);
		layoutDataTable();
		XCNFSettings settings = XCNFSettings.getInstance();

		Icon icon = expand ? settings.getLeftIcon() : settings.getRightIcon();
		menuButtons.get(StdFunc.ActionType.EXPAND_REDUCE).setIcon(icon);
		getOptionalJTable().ifPresent(JComponent::requestFocus);
	}

	/**
	 * expands the columns of the table (i.e. shows all columns).
	 * <p>
	 * Action for Button or Menu item
	 */
	@Override
	public void doExpand() {
		expand(true);
	}

	/**
	 * reduces the columns of the table (i.e. shows the confiured single columns).
	 * <p>
	 * Action for Button or Menu item
	 */
	@Override
	public void doReduce() {
		expand(false);
	}

	/**
	 * Does creator insert for a new created object if control is not pressed. If control is pressed and the
	 * creator may be ignored, the plain insert instead of the creator insert is executed. CTRL is pressed when
	 * {@code controlDown = true}.
	 *
	 * @param controlDown - <code>true</code> if control key is pressed
	 */
	protected void creatorInsert(boolean controlDown) {

		// call the creator unless controlDown is true and the creator may be ignored
		// fall back to doInsert if no creator is available
		if (creator == null || (controlDown && creator.mayIgnore())) {
			doInsert();
		} else {
			creator.create(this);
		}
	}

	/**
	 * Regular insert ignoring the creator. This method should be used if the creator should explicitly be ignored.
	 *
	 * @return the inserted row
	 */
	@Override
	public int doInsert() {

		// A modified panel skips the save question and inserts at once; otherwise editing must
		// stop and the save check must not be cancelled. The insert methods stop editing again
		// themselves. Returns -1 when nothing was inserted.
		if (isModified() || stopEditing() && (checkForSave(true) != Viewlet.SaveType.CANCEL)) {

			return isInsertOneRowForEachSelectedMaster()
					? doInsertOneRowForEachSelectedMaster()
					: doSingleRowInsert();

		} else {
			return -1;
		}
	}

	private boolean isInsertOneRowForEachSelectedMaster() {
		return getViewDesc().hasProperty(ViewProperties.ViewPropertyKey.ONE_ROW_FOR_EACH_SELECTED_MASTER);
	}

	/**
	 * Inserts a single row for all selected master records.
	 *
	 * @return index of last inserted row or -1 if no rows were inserted
	 */
	private int doInsertOneRowForEachSelectedMaster() {
		// Inserts one row per selected master row; the last new row is selected and its first
		// column focused.
		if (!stopEditing()) {
			return -1;
		}

		List<Integer> rowList = cnfDataTable.getModel().insertRowsForMasterSelection();

		if (rowList.isEmpty()) {
			return -1;
		}

		int row = rowList.get(rowList.size() - 1);
		ViewPanels.selectModelRowOf(this, row, true);
		ViewPanels.selectFirstColumnOf(this);

		return row;
	}

	/**
	 * Inserts a single row considering the current selection.
	 *
	 * @return index of inserted row, or -1 if no row was inserted
	 */
	private int doSingleRowInsert() {
		// Refuses with a warning when more than one master row is selected, since the new row
		// could belong to only one of them. A negative row from the model is passed through
		// unchanged.
		if (!stopEditing()) {
			return -1;
		}

		if (ViewModels.retrieveMasterSelection(getViewModel()).length > 1) {
			JOptionPane.showMessageDialog(
					this,
					"Mehr als ein übergeordnetes Objekt ausgewählt.",
					"Einfügen",
					JOptionPane.WARNING_MESSAGE);
			return -1;
		}
		int row = getViewModel().insertRow();
		if (row < 0) {
			return row;
		}

		ViewPanels.selectModelRowOf(this, row, true);
		ViewPanels.selectFirstColumnOf(this);

		return row;
	}

	/**
	 * selects the given view row and scrolls it into view.
	 *
	 * @param row the row to be set
	 */
	@Override
	public final void setRowSelection(int row) {
		ViewPanels.selectViewRowOf(this, row, true);
	}

	/**
	 * Creates a DeepCopyDelete instance.<br>
	 *
	 * @return a DeepCopyDelete instance
	 */
	protected DeepCopyDelete getDeepCopyDelete() {
		// A new helper over the current model and link descriptors on each call; callers keep the
		// instance in deepCopyDelete.
		return new DeepCopyDelete(getViewContext(), this, 0, myViewModel, getLinkDescs());
	}

	/**
	 * inserts a new object that is a copy of the current object. (i.e. the object in the row with the current selection).
	 * <p>
	 * See {@link CopyParams#insertCopy(int)}.
	 *
	 * @return index of copied object or -1 if no object was copied (e. g. user canceled)
	 */
	protected int doInsertCopy() {
		// The old variant first creates the copy row on the event thread, then stores it in a
		// background transaction. The new variant copies with the deep-copy helper. Any failure
		// reloads the model to drop partial state, shows an error, and returns -1.
		if (!stopEditing()) {
			return -1;
		}

		int selectedRow = ViewPanels.selectedModelRowOf(this);
		if (selectedRow == -1) {
			return -1;
		}
		try {
			int dstRow;
			if (!myViewDesc.isNewCascade()) {
				dstRow = copyParamsSupplier.get().insertCopy(selectedRow);
				if (dstRow == -1) {
					return -1;
				}
			} else {
				dstRow = -1;
			}

			int row = myViewDesc.isNewCascade()
					? doInsertCopyNew(selectedRow)
					: SwingWorkers.doInBackground(new ViewContexts.TransactionalFunction<Cancellable, Integer>(
					getViewContext()) {
				@Override
				public Integer applyInTransaction(Cancellable input) throws Exception {
					return doInsertCopyOld(selectedRow, dstRow);
				}
			});

			getOptionalJTable().ifPresent((table) -> {
				table.scrollRectToVisible(table.getCellRect(table.convertRowIndexToView(row), 0, true));
			});
			return row;
		} catch (Exception exc) {
			try {
				myViewModel.refresh();
			} catch (IOException ignored) {
				Loggers.logIgnoredThrowable(logger, ignored);
			}
			Global.err(getViewContext(), "Duplizieren fehlgeschlagen", exc);
			return -1;
		}

	}

	/**
	 * Invoked by {@link #doInsertCopy()} for the old variant of the CascadeCopyParam.
	 *
	 * @param srcRow the source row for the copy
	 * @param dstRow the destination row for the copy
	 * @return the destination row for the copy
	 * @throws java.io.IOException           I/O error while interacting with server
	 * @throws UpdaterException a UpdaterException
	 */
	private int doInsertCopyOld(int srcRow, int dstRow) throws IOException, UpdaterException {
		// Order matters: details and the row are stored, cascading details are copied, the
		// after-store hooks run, then commit, after-commit and confirm. If the cascade copy fails,
		// the new row is removed again and -1 is returned.
		beforeStore();
		doStore(false);

		if (cascadeCopy) {
			RelationHandler relationHandler = new RelationHandler();
			relationHandler.setEnvironment(this, srcRow, dstRow, linkDescs);
			if (relationHandler.insertCopy()) {
				// some error occured
				myViewModel.deleteRow(dstRow);
				return -1;
			} else {
				relationHandler.save(false);
			}
		}

		afterStore(srcRow, dstRow);
		commit();
		afterCommit();
		doConfirm();
		ViewPanels.selectViewRowOf(this, dstRow, true);

		return dstRow;
	}

	/**
	 * Invoked by {@link #doInsertCopy()} for the new variant of the CascadeCopyParam.
	 *
	 * @param srcRow the source row for the copy
	 * @return the destination row for the copy
	 * @throws Exception if the copy fails
	 */
	private int doInsertCopyNew(int srcRow) throws Exception {
		// The helper is created on first use and kept until the next commit or refresh, so its
		// pending copies are stored together with the panel.
		if (deepCopyDelete == null) {
			deepCopyDelete = getDeepCopyDelete();
		}

		final int dstRow = deepCopyDelete.copySingle(srcRow);
		ViewPanels.selectViewRowOf(this, dstRow, true);
		return dstRow;
	}

	/**
	 * <p>
	 * Gives subclasses the opportunity to manipulate the execution of the before delete warning within {@link #doDelete(boolean)}.
	 * </p>
	 * <p>
	 * The implementation in this class gives a flag whether a user warning should be displayed. Subclasses may override
	 * each operation to manipulate the warning.
	 * </p>
	 *
	 * @param usrWarning the {@link #doDelete(boolean)} flag whether to trigger a warning before deleting or not
	 * @return never <code>null</code>, cancel if a user warning should be presented and the user cancels the warning,
	 * otherwise a result depending on the value of given value
	 * @see #doDelete(boolean)
	 */
	protected DeleteWarningResult beforeDeleteWarningHook(boolean usrWarning) {
		return DeleteWarningResult.forUserWarinigFlag(usrWarning);
	}

	/**
	 * Deletes all selected elemens. If cascadeDelete is not enabled, the method deletes
	 * the selected rows from the view model. Otherwise the {@link RelationHandler}
	 * deletes all selected elements, including the details for every element.
	 * <p>
	 * Afterwards executes user hook {@link #afterDeleteHook(int)}
	 *
	 * @param usrWarning Whether to issue an user warning
	 * @return 0 if the delete was done or -1 if the delete did not happen
	 * @see #afterDeleteHook(int)
	 */
	protected int doDelete(boolean usrWarning) {
		// Listeners are off during the delete and are switched back on in finally, whatever path
		// the delete takes.
		if (stopEditing() && !ViewPanels.isSelectionEmpty(this)) {

			DeleteWarningResult warningResult = beforeDeleteWarningHook(usrWarning);
			if (warningResult == DeleteWarningResult.CANCEL) {
				return -1;
			}

			ViewModel model = getViewModel();
			if (model != null) {
				model.disableListeners(true);
			}
			try {
				boolean userWarningForDelete = warningResult == DeleteWarningResult.DELETE_WITH_USER_WARNING;
				int deletResult = myViewDesc.isNewCascade()
						? doDeleteNewCascadeVariant(userWarningForDelete)
						: doDeleteOldCascadeVariant(userWarningForDelete);

				afterDeleteHook(deletResult);

				return deletResult;
			} finally {
				if (model != null) {
					model.disableListeners(false);
				}
			}
		}

		return -1;
	}

	/**
	 * Invoked by {@link #doDelete(boolean)} after the delete operation
	 *
	 * @param deletResult the result of the delete, 0 if it worked, -1 otherwise
	 */
	protected void afterDeleteHook(int deletResult) {
	}

	/**
	 * Invoked by {@link #doDelete(boolean)} for the new variant of the CascadeDeleteParam
	 *
	 * @param usrWarning Whether to issue an user warning, passed from {@link #doDelete(boolean)} argument
	 * @return The result of the new xcnf deletion algorithm,
	 * 0 if everything went smooth, -1 if something went wrong
	 */
	private int doDeleteNewCascadeVariant(final boolean usrWarning) {
		// A cancelled background deletion returns -1 without an error; any other failure shows
		// "can't delete selected rows" and returns -1.
		if (usrWarning) {
			String dText = getDelWarning(ViewPanels.getSelectedRowCount(this));
			int answer = JOptionPane.showConfirmDialog(getComponent(),
					dText,
					"Löschen",
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE);
			if (answer == JOptionPane.NO_OPTION || answer == JOptionPane.CLOSED_OPTION) {
				return -1;
			}
		}

		final int[] selectedRows = ViewPanels.selectedModelRowsOf(this);

		if (deepCopyDelete == null) {
			deepCopyDelete = getDeepCopyDelete();
		}

		try {
			SwingWorkers.doInBackgroundCancellable(ViewContexts.newCancellableTransactionalFunctionOf(
					getViewContext(), (dataSource, cancellable) -> deepCopyDelete.delete(myViewModel, selectedRows)));

			return 0;
		} catch (CancellationException cancelled) {
			Loggers.logHandledThrowable(logger, cancelled);
			return -1;
		} catch (Exception failure) {
			Global.err(getViewContext(), "can't delete selected rows", failure);
			return -1;
		}
	}

	/**
	 * Invoked by {@link #doDelete(boolean)} for the old variant of the CascadeDeleteParam
	 *
	 * @param usrWarning Whether to issue an user warning, passed from {@link #doDelete(boolean)} argument
	 * @return -1 if the user canceled or a database error was handled, otherwise 0
	 */
	@Deprecated(since = "11.0", forRemoval = true)
	private int doDeleteOldCascadeVariant(boolean usrWarning) {
		if (usrWarning) {

			Object[] options = {Labels.deleteLabel(), Labels.cancelLabel()};
			String title = Labels.deleteLabel();
			String message = getDelWarning(ViewPanels.getSelectedRowCount(this));
			int answer = JOptionPane.showOptionDialog(getComponent(),
					message,
					title,
					JOptionPane.YES_NO_OPTION,
					JOptionPane.WARNING_MESSAGE,
					null,
					options,
					options[0]);

			if (answer == JOptionPane.NO_OPTION || answer == JOptionPane.CLOSED_OPTION) {
				return -1;
			}
		}

		final int[] selectedRows = ViewPanels.selectedModelRowsOf(this);
		// Rows that are all new are only removed from the model. If any row is already stored and
		// a link cascades, the details of each row and then the rows themselves are deleted and
		// committed in one background transaction, with a check for cancellation per row.
		if (cascadeDelete && anyNonNew(selectedRows)) { // at least one selected row is already stored
			try {
				SwingWorkers.doInBackground(new ViewContexts.TransactionalFunction<Cancellable, Void>(
						getViewContext()) {
					@Override
					public Void applyInTransaction(final Cancellable cancellable) throws Exception {
						int[] saveSel = saveCommitSel();
						RelationHandler relationHandler = new RelationHandler();

						for (int selectedRow : selectedRows) {
							if (cancellable.isCancelled()) {
								throw new InterruptedException();
							}
							relationHandler.setEnvironment(SimpleViewPanel.this, selectedRow, -1, linkDescs);
							relationHandler.delete(hasRefresh());
							relationHandler.save(false);
						}

						getViewModel().deleteRows(selectedRows);
						getOptionalJTable().ifPresent(JTable::clearSelection);
						doOnCommit(Updater.nop());
						doOnCommitSucceeded(saveSel);
						return null;
					}
				});

			} catch (ExecutionException executionFailure) {
				Optional<DbiException> causedByDbiException = Throwables.getCausalCause(executionFailure,
						DbiException.class);
				if (causedByDbiException.isPresent()) {
					handleDbiException(causedByDbiException.get());
					return -1;
				}
				Global.err(getViewContext(), "can't save changes", executionFailure.getCause());
			}

		} else {
			getViewModel().deleteRows(selectedRows);
		}

		return 0;
	}

	/**
	 * With masks and a current link, the message is HTML and makes clear that the objects of this
	 * view, not those of the detail, are deleted. The hint is left out for a mask-only detail with
	 * at most one row. Otherwise it is a plain sentence, for example "3 ausgewählte Objekte in
	 * '<title>'".
	 */
	private String getDelWarning(int length) {
		final XTabbedPane xtp = getHorizontalTabbedPane();
		if (xtp != null) {
			String objekt = length == 1
					? "<html>Soll wirklich das ausgewählte Objekt<br>"
					: "<html>Sollen wirklich die " + length + " ausgewählten Objekte<br>";
			String title = getTitle();
			String res = xtp.currentLink();

			final ViewPanel panel = xtp.getCurrentPanel();
			boolean skip = panel != null && !panel.getViewDesc().isViewTable();
			if (panel != null && panel.getViewModel().getRowCount() > 1) {
				skip = false;
			}
			if (res != null && !skip) {
				String ansicht = res.isEmpty() ? "Ansicht" : "Ansicht ('" + res + "')";
				return objekt + "in der übergeordneten Ansicht <b>'" + title
						+ "'</b>gelöscht werden<br>und nicht in der untergeordneten " + ansicht + " ?</html>";
			}
		}

		return (length == 1 ? "Ausgewähltes Objekt" : Integer.toString(length) + " ausgewählte Objekte") + " in '"
				+ getTitle() + "'" + Labels.deleteViewLabel();
	}

	/**
	 * The frame title, else the dialog title, else the title from the view descriptor.
	 */
	private String getTitle() {
		if (parentFrame != null) {
			return parentFrame.getTitle();
		} else if (parentDialog != null) {
			return parentDialog.getTitle();
		} else {
			return ViewDescs.getViewTitle(getViewContext(), myViewDesc);
		}
	}

	private boolean anyNonNew(int[] selectedRows) {
		IntPredicate isNewCheck = myViewModel::isNew;
		return Arrays.stream(selectedRows).anyMatch(isNewCheck.negate());
	}

	/**
	 * Hook for subclasses; the value is passed to the relation handler when cascading deletes.
	 */
	protected boolean hasRefresh() {
		return false;
	}

	/**
	 * Invokes {@link #doCommit(Updater)} with an empty update operation.
	 *
	 * @throws SimpleViewPanel.CommitCanceledException when commit is canceled
	 */
	@Override
	public final void doCommit() throws CommitCanceledException {
		doCommit(Updater.nop());
	}

	/**
	 * Do post processing on details and save all data.
	 *
	 * @param additionalUpdater to perform additional actions before, after and
	 *                          while committing.
	 * @throws CommitCanceledException thrown on failures.
	 */
	protected final void doCommit(Updater additionalUpdater) {
		// Steps run in order: stop editing, the not-null check, remembering the selection,
		// validation, the background transaction, then success handling. Every failure becomes
		// CommitCanceledException, so callers handle one exception. An updater exception not meant
		// as an error is shown as information.
		if (!stopEditingAndRequestFocus()) {
			throw new CommitCanceledException("#stopEditingAndRequestFocus() failed");
		}

		if (checkNotNullRecursive()) {
			throw new CommitCanceledException("not null check failed");
		}

		int[] saveSel = saveCommitSel();

		if (!doValidateBeforeCommit()) {
			throw new CommitCanceledException("Validation failed");
		}

		try {
			SwingWorkers.doInBackgroundCancellable(
					newDoCommitTransactionalFunction(Objects.requireNonNull(additionalUpdater)),
					ViewPanels.getOwnerOf(this), ViewPanels.getViewTitle(this));

			logger.debug("Successfully commited changes on: {}", this);
		}
		catch (CancellationException canceled) {
			throw new CommitCanceledException(canceled);
		}
		catch (ExecutionException failed) {
			Optional<UpdaterException> causedByUpdaterException = Throwables.getCausalCause(failed,
					UpdaterException.class);
			if (causedByUpdaterException.isPresent()) {
				UpdaterException updaterException = causedByUpdaterException.get();
				if (!updaterException.isHandleAsError()) {
					Loggers.logIgnoredThrowable(logger, updaterException);
					JOptionPane.showMessageDialog(getComponent(), updaterException.getMessage(), "Speichern",
							JOptionPane.INFORMATION_MESSAGE);
					throw new CommitCanceledException(failed);
				}
			}
			Optional<DbiException> causedByDbiException = Throwables.getCausalCause(failed, DbiException.class);
			if (causedByDbiException.isPresent()) {
				handleDbiException(causedByDbiException.get());
				throw new CommitCanceledException(failed);
			}
			
			Global.err(getViewContext(), "can't save", failed.getCause());
			throw new CommitCanceledException(failed);
		}

		doOnCommitSucceeded(saveSel);
	}

	/**
	 * Save prompts of the tabbed panes are suppressed while validating, and the earlier flag value
	 * is restored afterwards.
	 */
	private boolean doValidateBeforeCommit() {
		var savedIgnoreCheckForSaveDetail = ignoreCheckForSaveDetail;
		try {
			logger.debug("About to execute validation on: {}", this);
			ignoreCheckForSaveDetail = true;
			return validate(true);
		}
		finally {
			ignoreCheckForSaveDetail = savedIgnoreCheckForSaveDetail;
		}
	}

	/**
	 * Wraps doOnCommit into a cancellable function that runs inside a transaction of this view's
	 * context.
	 */
	protected final FunctionThatThrows<Cancellable, Void, Exception> newDoCommitTransactionalFunction(
			Updater updater) {
		return ViewContexts.newCancellableTransactionalFunctionOf(getViewContext(), (dataSource, cancellable) -> {
			doOnCommit(updater);
			return null;
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void storePanel() throws IOException {
		// Stores this panel without its own transaction; a master's doOnCommit calls this for the
		// panels collected in additionalLinkedPanels.
		doOnCommit(Updater.nop());
	}

	/**
	 * Do post processing on details and save all data.
	 *
	 * @param additionalUpdater to perform additional actions before, after and
	 *                          while committing.
	 * @throws IOException thrown on failures.
	 */
	private void doOnCommit(Updater additionalUpdater) throws IOException {
		// Order matters: before-store hooks, pending deep deletes, details and own model, linked
		// panels, pending deep copies, after-store hooks. The linked-panel list and the deep-copy
		// helper are dropped in finally, after success or failure alike. A failure marks the
		// change as aborted and is rethrown as an IOException.
		boolean save = ignoreCheckForSaveDetail;
		try {
			ignoreCheckForSaveDetail = true;

			// ____Pre-Start____
			beforeStore(additionalUpdater);

			// ____Start____
			if (deepCopyDelete != null) {
				deepCopyDelete.storeDelete();
			}

			doStore(false);

			for (ViewPanel panel : additionalLinkedPanels) {
				panel.storePanel();
			}

			// ____End______
			if (deepCopyDelete != null) {
				deepCopyDelete.storeCopy();
			}

			afterStore(additionalUpdater);
		}
		catch (Exception failure) {
			abortedChange = true;
			throw new IOException(failure);
		}
		finally {
			additionalLinkedPanels.clear();

			ignoreCheckForSaveDetail = save;
			deepCopyDelete = null;
		}
	}

	/**
	 * Call after successfully commit validation and the commit-update itself.
	 *
	 * @param save array of saved selected row indices before commit.
	 */
	protected final void doOnCommitSucceeded(int[] save) {
		// Runs the after-commit hooks, confirms the data, marks saved rows as not new so keys
		// match again, and restores the selection.
		afterCommit();

		doConfirm();
		resetSaveNew();
		restoreCommitSel(save);
	}

	protected int[] saveCommitSel() {
		return safelyRestoreSelectionOnCommit ? ViewPanels.selectedModelRowsOf(this) : new int[0];
	}

	protected void restoreCommitSel(int[] savedModelRowIndices) {
		if (!safelyRestoreSelectionOnCommit) {
			return;
		}

		restoreSelection(savedModelRowIndices);
		if (ViewPanels.getSelectedRowCount(this) == 0) {
			ViewPanels.selectFirstRowOf(this);
		}
	}

	/**
	 * Rows that are not visible in the view (view index -1) are skipped. The adjusting flag makes
	 * listeners get one selection event.
	 */
	private void restoreSelection(int[] modelRowIndices) {
		var optionalTable = getOptionalJTable();
		if (optionalTable.isEmpty()) {
			return;
		}

		var table = optionalTable.get();
		ListSelectionModel selectionModel = table.getSelectionModel();
		selectionModel.setValueIsAdjusting(true);
		selectionModel.clearSelection();
		try {
			Arrays.stream(modelRowIndices).map(table::convertRowIndexToView).filter(viewRowIndex -> viewRowIndex != -1)
					.forEach(viewRowIndex -> selectionModel.addSelectionInterval(viewRowIndex, viewRowIndex));
		}
		finally {
			selectionModel.setValueIsAdjusting(false);
		}
	}

	private final void beforeStore() throws UpdaterException {
		beforeStore(Updater.nop());
	}

	private void beforeStore(Updater additionalUpdater) throws UpdaterException {
		ViewModels.applyUpdaterUpdateBeforeStoreOf(myViewModel, additionalUpdater);
	}

	@Override
	public final boolean deepValidation() {
		if (!validate(false)) {
			return false;
		}

		if (getVerticalTabbedPane() == null && getHorizontalTabbedPane() == null) {
			return true;
		}

		getOptionalJTable().ifPresent(JTable::selectAll);
		return validateTabbedPanes(XTabbedPane::deepValidation, TabbedViewPanel::deepValidation);
	}

	@Override
	public final boolean validate(boolean expandValidationToDetails) {
		if (!SwingUtilities.isEventDispatchThread()) {
			logger.warn("It appears that validator execution does not run in AWT-Event-Thread.");
		}

		ValueDesc valueDesc = new ValueDesc();
		if (isModified()) {
			if (!checkErrors(valueDesc, null) || !checkFull(valueDesc) || !checkWarnings(valueDesc, false)) {
				return false;
			}
		}
		return !expandValidationToDetails
				|| validateTabbedPanes(XTabbedPane::validateDetails, TabbedViewPanel::validateDetails);
	}

	private boolean validateTabbedPanes(Predicate<XTabbedPane> horizontalValidation,
			Predicate<TabbedViewPanel> vertiaclValidation) {
		return (horizontalTabbedPane == null || horizontalValidation.test(horizontalTabbedPane))
				&& (verticalTabbedPane == null || vertiaclValidation.test(verticalTabbedPane));
	}

	/**
	 * With a selection, the given view rows are turned into base rows in place, changing the
	 * caller's array. Without one, only new rows and rows with a modified cell are checked.
	 * Without a report column the loop stops at the first error. For three rows with row 1
	 * invalid, errorCount is 1 and invalidRow is 1.
	 */
	private boolean checkErrors(ValueDesc valueDesc, int[] selected) {
		Validator validator = getViewModel().getValidator();
		if (validator == null) {
			return true;
		}

		ViewModel model = getViewModel().getBaseModel();
		int reportColumn = validator.getReportColumn(model);
		boolean reports = (reportColumn != -1);

		if (selected != null) {
			ViewModel viewModel = getViewModel();
			for (int i = 0; i < selected.length; i++) {
				selected[i] = viewModel.getBaseRow(selected[i]);
			}
		}

		int columns = model.getColumnCount();
		int rows = selected != null ? selected.length : model.getRowCount();
		for (int i = 0; i < rows; i++) {
			int row = selected != null ? selected[i] : i;
			if (selected == null && !model.isNew(row)) {
				boolean mod = false;
				for (int k = 0; k < columns; k++) {
					if (model.isModified(row, k)) {
						mod = true;
						break;
					}
				}
				if (!mod) {
					continue;
				}
			}

			Validator.ValidationResult result = validator.validate(model, row);
			if (result == Validator.ValidationResult.INVALID) {
				valueDesc.errorCount++;
				if (valueDesc.invalidRow == -1) {
					valueDesc.invalidRow = row;
				}
			}
			else if (result == Validator.ValidationResult.IGNORABLE) {
				valueDesc.warningCount++;
				if (valueDesc.warningRow == -1) {
					valueDesc.warningRow = row;
				}
			}

			if (!reports && valueDesc.errorCount > 0) {
				break;
			}
		}

		if (valueDesc.errorCount == 0) {
			return true;
		}

		showPanel();
		handleErrors(validator, valueDesc.invalidRow, valueDesc.errorCount, valueDesc.warningCount);
		return false;
	}

	/**
	 * With a report column a count summary is shown; otherwise the validator's message for the
	 * first invalid row.
	 */
	private void handleErrors(Validator validator, int invalidRow, int errorCount, int warningCount) {
		ViewModel model = getViewModel().getBaseModel();
		int reportColumn = validator.getReportColumn(model);

		showPanel();
		boolean reports = (reportColumn != -1);
		int inverseInvalidRow = getViewModel().getInverseRow(invalidRow);
		setRowFocus(inverseInvalidRow, reportColumn);
		String message = reports ? String.format("Fehler: %-5s Warnungen: %s", errorCount, warningCount)
				: ViewPanelHelper.buildErrorMessage(validator.getMessage(), invalidRow).toString();
		JOptionPane.showMessageDialog(getComponent(), message, getValidationTitel(), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The message counts as HTML when trailingHtmlMsg changes it. A plain message of more than 25
	 * lines goes into a scrollable text area. An ignorable result lets the user choose to continue
	 * with OK.
	 */
	private boolean checkFull(ValueDesc valueDesc) {
		ViewModel model = getViewModel().getBaseModel();
		Validator validator = model.getValidator();
		if (validator != null && validator.fullValidation()) {
			int reportColumn = validator.getReportColumn(model);
			if (valueDesc.warningRow != -1) {
				int inverseWarningRow = getViewModel().getInverseRow(valueDesc.warningRow);
				setRowFocus(inverseWarningRow, reportColumn);
			}

			Validator.ValidationResult result = validator.validate(model);
			if (result == Validator.ValidationResult.INVALID) {
				String originalMessage = validator.getMessage();
				String trailingHtmlMessage = ViewPanelHelper.trailingHtmlMsg(originalMessage);
				boolean isHtmlMessage = !Objects.equals(originalMessage, trailingHtmlMessage);
				StringBuilder message = new StringBuilder();
				if (isHtmlMessage) {
					message.append("<html>");
				}

				if (valueDesc.warningCount > 0) {
					message.append(String.format("Fehler: %-5s Warnungen: %s", 0, valueDesc.warningCount)).append('\n');
				}
				message.append("Gesamt: ");
				message.append(isHtmlMessage ? trailingHtmlMessage : originalMessage);

				String[] rows = message.toString().split("\n");
				if (!isHtmlMessage && rows.length > 25) {
					JTextArea textArea = new JTextArea(message.toString());
					textArea.setRows(25);
					textArea.setEditable(false);
					JOptionPane.showMessageDialog(getComponent(), new JScrollPane(textArea), "Gesamt-Validierung",
							JOptionPane.ERROR_MESSAGE);
				}
				else {
					JOptionPane.showMessageDialog(getComponent(), message, "Gesamt-Validierung",
							JOptionPane.ERROR_MESSAGE);
				}
				return false;
			}
			if (result == Validator.ValidationResult.IGNORABLE) {
				int res = JOptionPane.showConfirmDialog(getComponent(), validator.getMessage(), "Gesamt-Validierung",
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
				return res == JOptionPane.OK_OPTION;
			}
		}
		return true;
	}

	/**
	 * With show set, as for the validate action, a summary appears even without warnings.
	 */
	private boolean checkWarnings(ValueDesc valueDesc, boolean show) {
		ViewModel model = getViewModel().getBaseModel();
		Validator validator = model.getValidator();
		if (validator == null) {
			return true;
		}

		if (valueDesc.warningCount > 0) {
			showPanel();
			return handleWarnings(validator, valueDesc.warningRow, valueDesc.errorCount, valueDesc.warningCount);
		}

		if (show) {
			String message = String.format("Fehler: %-5s Warnungen: %s", valueDesc.errorCount, valueDesc.warningCount);
			JOptionPane.showMessageDialog(getComponent(), message, getValidationTitel(),
					JOptionPane.INFORMATION_MESSAGE);
		}
		return true;
	}

	protected String getValidationTitel() {
		return "Zeilen-Validierung";
	}

	private boolean handleWarnings(Validator validator, int warningRow, int errorCount, int warningCount) {
		ViewModel model = getViewModel().getBaseModel();
		int reportColumn = validator.getReportColumn(model);
		boolean reports = (reportColumn != -1);
		int wRow = getViewModel().getInverseRow(warningRow);
		setRowFocus(wRow, reportColumn);
		String message = reports ? "Fehler: " + errorCount + "    Warnungen: " + warningCount
				: ViewPanelHelper.buildWarningMessage(validator.getMessage(), wRow).toString();
		int res = JOptionPane.showConfirmDialog(getComponent(), message, getValidationTitel(),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		return res == JOptionPane.OK_OPTION;
	}

	/**
	 * Rows or columns out of range are ignored. With no report column (-1) the row is therefore
	 * not selected either.
	 */
	protected void setRowFocus(int row, int column) {
		ViewModel model = getViewModel();
		if (row < 0 || row >= model.getRowCount() || column < 0 || column >= model.getColumnCount()) {
			return;
		}

		ViewPanels.selectModelRowOf(this, row, true);
		if (getHorizontalTabbedPane() != null) {
			getHorizontalTabbedPane().showColumn(getViewModel().getColumnDesc(column).getColumnName());
		}
	}

	private void afterStore() throws UpdaterException {
		afterStore(Updater.nop());
	}

	private void afterStore(Updater additionalUpdater) throws UpdaterException {
		ViewModels.applyUpdaterUpdateAfterStoreOf(myViewModel, additionalUpdater);
	}

	/**
	 * Hook for subclasses that need the source and target row after a copy is stored.
	 */
	protected void afterStore(int srcRow, int dstRow) throws UpdaterException {
		afterStore();
	}

	/**
	 * Tabbed panes first, then the model's after-commit updater; a failure there becomes an
	 * unchecked IllegalStateException.
	 */
	@Override
	public void afterCommit() {
		if (getHorizontalTabbedPane() != null) {
			getHorizontalTabbedPane().afterCommit();
		}
		if (getVerticalTabbedPane() != null) {
			getVerticalTabbedPane().afterCommit();
		}

		try {
			ViewModels.applyUpdaterUpdateAfterCommitOf(myViewModel);
		}
		catch (UpdaterException failure) {
			throw new IllegalStateException(failure);
		}
	}

	/**
	 * Details are stored before this panel's own model.
	 */
	protected void doStore(boolean detailsOnly) throws IOException {
		if (getHorizontalTabbedPane() != null) {
			getHorizontalTabbedPane().doStore();
		}
		if (getVerticalTabbedPane() != null) {
			getVerticalTabbedPane().store();
		}
		if (!detailsOnly) {
			store();
		}
	}

	@Override
	public void doConfirm() {
		confirm();
		updateButtonAndActionStatus();
	}

	/**
	 * Wraps database errors so every store failure reaches callers as an IOException.
	 */
	@Override
	public void store() throws IOException {
		try {
			myViewModel.store();
		}
		catch (DbiException exc) {
			throw new IOException(exc);
		}
	}

	/**
	 * Statement errors select the failing row, show the SQL error dialog for it, and save the
	 * selection. A summary error clears the selection. The general error dialog appears only when
	 * the exception asks for it.
	 */
	protected final void handleDbiException(DbiException exc) {
		logger.debug("handle Dbi exception: ", exc);

		int baseRow = selectLineOnErr(exc);
		switch (exc.getType()) {
		case SELECT:
		case INSERT:
		case UPDATE:
		case DELETE:
			SqlErrorDialog.showSqlError(this, myViewModel.getBaseModel(), baseRow, exc);
			saveSelection();
			return;
		case SUMMARY:
			clearSelection();
			break;
		default:
			break;
		}

		if (exc.showErr()) {
			Global.err(getViewContext(), exc);
		}
	}

	/**
	 * Links are invalidated before confirm, because confirm clears the modified flags this check
	 * reads. Afterwards the panel and handler count as saved and the vertical tabs see a changed
	 * master selection.
	 */
	@Override
	public void confirm() {
		ViewModel viewModel = getViewModel();
		if (IntStream.of(ViewPanels.selectedModelRowsOf(this)).anyMatch(viewModel::isModified)) {
			invalidateLinks();
		}

		myViewModel.confirm(unused -> {
			if (getHorizontalTabbedPane() != null) {
				getHorizontalTabbedPane().doConfirm();
			}
			if (getVerticalTabbedPane() != null) {
				getVerticalTabbedPane().confirm();
			}
		});

		setModified(false);
		if (actionHandler != null) {
			actionHandler.setSaved(true);
		}

		if (getVerticalTabbedPane() != null) {
			getVerticalTabbedPane().setMasterSaved(true);
			getVerticalTabbedPane().setSelectionChanged(true, true);
		}
	}

	@Override
	public final void commit() {
		myViewModel.commit();
	}

	private Viewlet.SaveType checkHorizontalTabbedPaneForSave(boolean reload) {
		if (getHorizontalTabbedPane() != null && !ignoreCheckForSaveDetail) {
			return getHorizontalTabbedPane().checkForSave(reload);
		}
		return Viewlet.SaveType.NONE;
	}

	private Viewlet.SaveType checkVerticalTabbedPaneForSave(boolean reload) {
		if (getVerticalTabbedPane() != null && !ignoreCheckForSaveDetail) {
			return getVerticalTabbedPane().checkForSave(reload);
		}
		return Viewlet.SaveType.NONE;
	}

	/**
	 * Runs the not null check on this panel and on the panels of its tabbed panes.
	 *
	 * @return true if any of checked components contains an error, false otherwise.
	 */
	@Override
	public final boolean checkNotNullRecursive() {
		// Stops at the first panel with a violation.
		if (checkNotNull()
				|| (getVerticalTabbedPane() != null && getVerticalTabbedPane().checkNotNull())) {
			return true;
		}
		return getHorizontalTabbedPane() != null && getHorizontalTabbedPane().checkNotNull();
	}

	/**
	 * One row per selected row, holding the key column values, or all column values when the model
	 * has no key. Key columns {0, 2} and selected rows 4 and 7 give a 2 by 2 array.
	 */
	protected final SavedSelection createSavedSelection() {
		int[] selectedRows = ViewPanels.selectedModelRowsOf(this);
		int[] keyIndices = ViewModels.getKeyIndizesOrElse(myViewModel,
				() -> IntStream.range(0, myViewModel.getColumnCount()).toArray());
		Object[][] saveStore = new Object[selectedRows.length][keyIndices.length];
		boolean[] saveNew = new boolean[selectedRows.length];
		for (int i = 0; i < selectedRows.length; i++) {
			for (int k = 0; k < keyIndices.length; k++) {
				saveStore[i][k] = myViewModel.getValueAt(selectedRows[i], keyIndices[k]);
			}
			saveNew[i] = myViewModel.isNew(selectedRows[i]);
		}
		return new SavedSelection(saveStore, saveNew, selectedRows);
	}

	/**
	 * The current details save their selection first; then this panel stores its own and returns
	 * the selected model rows.
	 */
	@Override
	public final int[] saveSelection() {
		if (getVerticalTabbedPane() != null && getVerticalTabbedPane().getCurrentViewPanel() != this) {
			getVerticalTabbedPane().getCurrentViewPanel().saveSelection();
		}
		if (getHorizontalTabbedPane() != null) {
			getHorizontalTabbedPane().saveSelection();
		}

		if (cnfDataTable == null) {
			return new int[0];
		}

		savedSelection = createSavedSelection();
		return savedSelection.selectedRows;
	}

	/**
	 * Updates the stored keys from hidden key columns for the current selection. For each hidden
	 * key column k whose key position is a key index, the value of column k is written into that
	 * slot of each saved row.
	 */
	private void resaveSelection() {
		if (savedSelection.saveStore() == null) {
			return;
		}

		int[] keyIndex = ViewModels.getKeyIndizesOrElse(myViewModel, () -> new int[0]);
		int[] selected = ViewPanels.selectedModelRowsOf(this);
		AbstractColumnDesc[] cds = myViewModel.getAllColumnDescs();
		for (int k = 0; k < cds.length; k++) {
			AbstractColumnDesc columnDesc = cds[k];
			if (columnDesc.isHiddenKey()) {
				int idIndex = columnDesc.getKeyIndex(cds);
				boolean found = false;
				for (int element : keyIndex) {
					if (idIndex == element) {
						found = true;
						break;
					}
				}
				if (found) {
					for (int i = 0; i < selected.length; i++) {
						savedSelection.saveStore()[i][idIndex] = myViewModel.getValueAt(selected[i], k);
					}
				}
			}
		}
	}

	@Override
	public final void clearSelection() {
		getOptionalJTable().ifPresent(JTable::clearSelection);
	}

	/**
	 * Saved rows were committed, so they are no longer new, and the key lookup has to match them
	 * as stored rows.
	 */
	private void resetSaveNew() {
		if (savedSelection.saveNew() != null) {
			Arrays.fill(savedSelection.saveNew(), false);
		}
	}

	/**
	 * Rows are found again by key; with no match the first row is selected. The stored selection
	 * is then discarded so it is not applied twice. The horizontal scroll value is kept while the
	 * first selected row is scrolled into view.
	 */
	@Override
	public final void restoreSelection(boolean recursive) {
		ViewPanels.restoreSelectionForSaveStore(this, savedSelection.saveStore(), true);
		ViewPanels.selectFirstRowOnEmptySelection(this);
		savedSelection = SavedSelection.emptySelection();

		if (recursive && getVerticalTabbedPane() != null
				&& getVerticalTabbedPane().getCurrentViewPanel() != this) {
			getVerticalTabbedPane().getCurrentViewPanel().restoreSelection();
		}
		if (recursive && getHorizontalTabbedPane() != null) {
			getHorizontalTabbedPane().restoreSelection();
		}

		getOptionalJTable().ifPresent(table -> {
			int startPos = table.getSelectionModel().getMinSelectionIndex();
			if (startPos > -1) {
				JScrollBar horizontalBar = getScrollPane().getHorizontalScrollBar();
				int scrollVal = horizontalBar != null ? horizontalBar.getValue() : 0;
				table.scrollRectToVisible(table.getCellRect(startPos, 0, true));
				if (horizontalBar != null) {
					horizontalBar.setValue(scrollVal);
				}
			}
		});
	}

	@Override
	public final void restoreSelection() {
		restoreSelection(true);
	}

	/**
	 * Only the first saved row counts; it must match every key value and the new flag. The
	 * matching base row is selected and returned, or -1 when there is none.
	 */
	private int getBaseRowSelection() {
		var saveStore = savedSelection.saveStore();
		if (saveStore == null || saveStore[0] == null) {
			return -1;
		}
		var saveNew = savedSelection.saveNew();
		var baseModel = myViewModel.getBaseModel();
		var keyIndex = ViewModels.getKeyIndizesOrElse(myViewModel, () -> new int[0]);
		var rows = baseModel.getRowCount();
		for (var i = 0; i < rows; i++) {
			var isRowNew = baseModel.isNew(i);
			var breaked = false;
			for (var k = 0; k < keyIndex.length; k++) {
				var value = baseModel.getValueAt(i, keyIndex[k]);
				if (!Objects.equals(value, saveStore[0][k]) || isRowNew != saveNew[0]) {
					breaked = true;
					break;
				}
			}
			if (!breaked) {
				ViewPanels.selectModelRowOf(this, i);
				return i;
			}
		}
		return -1;
	}

	/**
	 * Pending deep copies and linked panels are dropped, since the reloaded data replaces them. An
	 * IOException is passed on unchecked.
	 */
	protected void refresh(boolean configure, boolean layout, Condition whereTerm) {
		if (logger.isTraceEnabled()) {
			logger.trace("{}.refresh(configure: {}, layout: {}, whereTerm: {})",
					this, configure, layout, whereTerm);
		}
		try {
			deepCopyDelete = null;
			additionalLinkedPanels.clear();
			myViewModel.refresh(whereTerm);
			if (configure && cnfDataTable != null) {
				cnfDataTable.configure();
			}
			if (layout && cnfDataTable != null) {
				layoutDataTable();
			}
			updateButtonAndActionStatus();
		} catch (IOException exc) {
			throw new UndeclaredThrowableException(exc, exc.getMessage());
		}
	}

	/**
	 * Sizes and column settings are gathered and saved in a cancellable background task; a failure
	 * is reported and a cancellation only logged. Focus then returns to the table.
	 */
	@Override
	public final void doSaveLayout() {
		try {
			SwingWorkers.doInBackgroundCancellable((FunctionThatThrows<Cancellable, Void, Exception>) cancellable -> {
				layoutToViewDesc();
				myViewDesc.save(getViewContext(), isInner());
				myViewDesc.internalSaveLayout();
				saveLayoutTabbedPane();
				return null;
			}, ViewPanels.getOwnerOf(this), ViewPanels.getViewTitle(this));
		} catch (CancellationException ignored) {
			Loggers.logIgnoredThrowable(logger, ignored);
		} catch (ExecutionException exc) {
			Global.err(getViewContext(), "Layout konnte nicht gespeichert werden.", exc);
		}
		getOptionalJTable().ifPresent(JComponent::requestFocus);
	}

	/**
	 * Needs the desktop pane of internal frames. A maximised frame stores no position and no
	 * direct sizes; only the table size is adjusted by the change of the mask size: a table of 400
	 * with masks grown by 50 stores 350. A result below 11 falls back to the visible size. For a
	 * horizontal split the same fields hold widths.
	 */
	private void layoutToViewDesc() {
		var desktopPane = XcnfInternalFrame.getDesktop();
		var frame = desktopPane.getSelectedFrame();
		var isMax = frame != null && frame.isMaximum();
		if (myViewDesc.isHorizontalSplit()) {
			int maskWidth;
			maskWidth = getHorizontalTabbedPane() != null
					? getHorizontalTabbedPane().getComponent().getWidth()
					: myViewDesc.getYBottom();
			var diff = maskWidth - myViewDesc.getYBottom();
			if (scrollPane != null && !isMax) {
				myViewDesc.setYTop(scrollPane.getWidth());
			}
			if (getHorizontalTabbedPane() != null) {
				myViewDesc.setYBottom(maskWidth);
				if (!isMax) {
					myViewDesc.setXWidth(getHorizontalTabbedPane().getComponent().getHeight());
				} else {
					if (scrollPane != null) {
						var oldTableWidth = myViewDesc.getYTop();
						var newTableWidth = oldTableWidth - diff;
						if (newTableWidth < 11) {
							newTableWidth = scrollPane.getWidth();
						}
						var newValue = newTableWidth;
						myViewDesc.setYTop(newValue);
					}
				}
			} else {
				if (scrollPane != null && !isMax) {
					myViewDesc.setXWidth(scrollPane.getHeight());
				}
			}
		} else {
			int maskHeight;
			maskHeight = getHorizontalTabbedPane() != null
					? getHorizontalTabbedPane().getComponent().getHeight()
					: myViewDesc.getYBottom();
			var diff = maskHeight - myViewDesc.getYBottom();
			if (scrollPane != null && !isMax) {
				myViewDesc.setYTop(scrollPane.getHeight());
			}
			if (getHorizontalTabbedPane() != null) {
				myViewDesc.setYBottom(maskHeight);
				if (!isMax) {
					myViewDesc.setXWidth(getHorizontalTabbedPane().getComponent().getWidth());
				} else {
					if (scrollPane != null) {
						var oldTableHeight = myViewDesc.getYTop();
						var newTableHeight = oldTableHeight - diff;
						if (newTableHeight < 11) {
							newTableHeight = scrollPane.getHeight();
						}
						var newValue = newTableHeight;
						myViewDesc.setYTop(newValue);
					}
				}
			} else {
				if (scrollPane != null && !isMax) {
					myViewDesc.setXWidth(scrollPane.getWidth());
				}
			}
		}
		if (parentFrame != null && !isMax) {
			point = parentFrame.getLocation(point);
			myViewDesc.setXPos(point.x);
			myViewDesc.setYPos(point.y);
		}
		if (parentDialog != null && !isMax) {
			point = parentDialog.getLocation(point);
			myViewDesc.setXPos(point.x);
			myViewDesc.setYPos(point.y);
		}
		saveColumnLayout();
		saveColumnConfig();
	}

	/**
	 * Deletes the stored personal layout inside a transaction.
	 */
	private void doDeleteLayout() throws Exception {
		ViewContexts.applyInTransaction(getViewContext(), dataSource -> {
			ViewDesc.deleteViewLayout(getViewContext(), myViewDesc);
			return null;
		});
	}

	/**
	 * The scrollable flag is flipped and the button setting set to -1 before configureTable,
	 * because the rebuild steps return early when the value equals the stored one. This forces the
	 * scroll pane and the button bar to be rebuilt from the loaded layout. The root frame or
	 * dialog is then repacked.
	 */
	private void doLoadLayout(String layoutId) {
		ViewDesc.loadViewLayout(getViewContext(), myViewDesc, getViewName(), layoutId, false);
		var columnDescs = myViewModel.getAllColumnDescs();
		Stream.of(columnDescs).forEach(columnDesc -> columnDesc.setColumnPresent(false));
		ColumnDescs.loadLayout(columnDescs, myViewDesc, getViewModel());
		var scrollable = myViewDesc.isScrollable();
		myViewDesc.setScrollable(!scrollable);
		var buttons = myViewDesc.getButtons();
		myViewDesc.setButtons(-1);
		if (splitPane != null) {
			splitPane.resetToPreferredSizes();
		}
		configureTable(false, scrollable, buttons);
		configFilter();
		var rootViewPanel = ViewPanelHelper.getRootViewPanel(this);
		if (rootViewPanel.getParentFrame() != null) {
			var viewFrame = rootViewPanel.getParentFrame();
			viewFrame.pack();
			viewFrame.repaint();
		} else {
			if (rootViewPanel.getParentDialog() != null) {
				var viewDialog = rootViewPanel.getParentDialog();
				viewDialog.pack();
				viewDialog.repaint();
			}
		}
	}

	/**
	 * Widths are matched by column name, so columns the model does not know keep their stored
	 * width.
	 */
	@Override
	public final void saveColumnLayout() {
		if (cnfDataTable == null) {
			return;
		}
		var viewModel = cnfDataTable.getModel();
		var table = getOptionalJTable().orElseThrow();
		var columns = table.getColumnCount();
		for (var k = 0; k < columns; k++) {
			var columnDesc = ViewModels.findColumnDesc(viewModel, table.getColumnName(k));
			if (columnDesc != null) {
				var tableColumn = table.getColumn(table.getColumnName(k));
				columnDesc.setColumnWidth(tableColumn.getWidth());
			}
		}
	}

	@Override
	public final void saveColumnConfig() {
		var viewModel = getViewModel();
		var allColumnDescs = viewModel.getAllColumnDescs();
		myViewDesc.setColumnLayout(ColumnDescs.getColumnLayout(allColumnDescs, viewModel));
		myViewDesc.setFilterLayout(ColumnDescs.getFilterLayout(allColumnDescs));
	}

	/**
	 * Expand/reduce shows the left icon while expanded and the right one otherwise. Other types
	 * use their icon code at the given size and colour, or empty without one.
	 */
	final Optional<Icon> getIcon(StdFunc.ActionType actionType, int iconSize, Color iconColor) {
		if (actionType == StdFunc.ActionType.EXPAND_REDUCE) {
			return Optional.ofNullable(myViewModel.isExpanded()
					? XCNFSettings.getInstance().getLeftIcon()
					: XCNFSettings.getInstance().getRightIcon());
		}
		var iconCode = BUTTON_ICONS.get(actionType);
		if (iconCode == null) {
			return Optional.empty();
		}
		return Optional.ofNullable(Labels.buildIcon(iconCode, iconSize, iconColor));
	}

	private boolean doValidateFull() {
		return !stopEditing() || checkFull(new ValueDesc());
	}

	/**
	 * Checks only the selected rows and always shows a result, even when nothing is wrong.
	 */
	private boolean doValidate() {
		if (!stopEditing()) {
			return true;
		}
		var valDesc = new ValueDesc();
		var selected = ViewPanels.selectedModelRowsOf(this);
		return checkErrors(valDesc, selected) && checkWarnings(valDesc, true);
	}

	private void saveLayoutTabbedPane() {
		if (getHorizontalTabbedPane() != null) {
			getHorizontalTabbedPane().saveLayout();
		}
	}

	/**
	 * Only new or modified rows not marked deleted are checked, and only writable not-null
	 * columns. The first empty value is reported and ends the check with true.
	 */
	private final boolean checkNotNull() {
		var allColumnDescsFromModel = myViewModel.getAllColumnDescs();
		if (allColumnDescsFromModel == null) {
			return false;
		}
		var baseModel = myViewModel.getBaseModel();
		var rows = baseModel.getRowCount();
		for (var rowIndex = 0; rowIndex < rows; rowIndex++) {
			if (isCheckNotNullDesiredForRow(baseModel, rowIndex)
					&& !baseModel.getRawModel().isDeleted(baseModel.getValueIndex(rowIndex))) {
				for (var columnDesc : allColumnDescsFromModel) {
					if (columnDesc.isWriteable()
							&& baseModel.isNotNull(rowIndex, columnDesc.columnIndex)
							&& baseModel.getValueAt(rowIndex, columnDesc.columnIndex) == null) {
						reportNotNullViolation(rowIndex, columnDesc);
						return true;
					}
				}
			}
		}
		return false;
	}

	private static boolean isCheckNotNullDesiredForRow(ViewModel baseModel, int rowIndex) {
		return baseModel.isNew(rowIndex) || baseModel.isModified(rowIndex);
	}

	/**
	 * Outside the event thread nothing is shown, but the caller still treats the check as failed.
	 */
	private void reportNotNullViolation(int baseRowIndex, AbstractColumnDesc columnDesc) {
		if (SwingUtilities.isEventDispatchThread()) {
			if (cnfDataTable != null) {
				ViewPanels.selectModelRowOf(this, myViewModel.getInverseRow(baseRowIndex), true);
			}
			var title = "Speichern nicht möglich";
			var trimmedColumnLabel = Strings.trimHtmlTagsFrom(columnDesc.columnLabel);
			var message = "<html>Attribut \"" + trimmedColumnLabel + "\" darf nicht leer sein.</html>";
			JOptionPane.showMessageDialog(getComponent(), message, title, JOptionPane.WARNING_MESSAGE);
			var xtp = getHorizontalTabbedPane();
			if (xtp != null) {
				xtp.showColumn(columnDesc.getColumnName());
			}
		}
	}

	@Override
	public final void refresh(Condition whereTerm) {
		refresh(false, true, whereTerm);
	}

	/**
	 * Returns true when the refresh was cancelled. After a NONE answer the data was already
	 * discarded by the prompt, and after SAVE it was just committed, so only REFRESH reloads here.
	 * Without reload nothing more happens.
	 */
	@Override
	public boolean doRefresh(boolean reload) {
		logger.trace("About to refresh view panel: {}", this);
		if (!stopEditing()) {
			return true;
		}
		var saveType = checkForSave(reload);
		if (saveType == Viewlet.SaveType.CANCEL) {
			return true;
		}
		if (reload) {
			if (saveType == Viewlet.SaveType.REFRESH) {
				refresh(false, true, Condition.of());
			}
			updateButtonAndActionStatus();
			modifiedLabel.setText("");
			invalidateLinks();
			return refreshTabbedPane();
		} else {
			return false;
		}
	}

	/**
	 * The horizontal masks are asked first; the vertical tabs only when the masks report false.
	 */
	@Override
	public final boolean refreshLov(int[] columnIndex, boolean reload) {
		if (getHorizontalTabbedPane() != null) {
			if (getHorizontalTabbedPane().refreshLov(columnIndex)) {
				return true;
			}
		}
		if (getVerticalTabbedPane() != null) {
			return getVerticalTabbedPane().refreshLov(columnIndex);
		} else {
			return false;
		}
	}

	/**
	 * The return value is always false.
	 */
	private boolean refreshTabbedPane() {
		if (getHorizontalTabbedPane() != null) {
			getHorizontalTabbedPane().refresh();
		}
		return false;
	}

	private void invalidateLinks() {
		if (getHorizontalTabbedPane() != null) {
			getHorizontalTabbedPane().invalidateLinks();
		}
	}

	/**
	 * Binds CTRL+M to multiple edit, but only when that action exists.
	 */
	private void setupClusteredChange() {
		var changeAction = getAction(StdFunc.ActionType.MULTIPLE_EDIT);
		if (changeAction == null) {
			return;
		}
		var changeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_M, ActionEvent.CTRL_MASK);
		getOptionalJTable().ifPresent(table -> {
			table.getInputMap().put(changeKeyStroke, "Change");
			changeAction.putValue(Action.ACCELERATOR_KEY, changeKeyStroke);
			table.getActionMap().put("Change", changeAction);
		});
	}

	private void setupShowName() {
		var showAction = new ShowAction();
		var showKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_X, ActionEvent.CTRL_MASK);
		getOptionalJTable().ifPresent(table -> {
			table.getInputMap().put(showKeyStroke, "Show");
			showAction.putValue(Action.ACCELERATOR_KEY, showKeyStroke);
			table.getActionMap().put("Show", showAction);
		});
	}

	private void setupCompare() {
		getOptionalJTable().ifPresent(table -> {
			var compareStroke = KeyStroke.getKeyStroke(KeyEvent.VK_Q, ActionEvent.CTRL_MASK);
			table.getInputMap().put(compareStroke, "Compare");
			table.getActionMap().put("Compare", makeCompareAction());
		});
	}

	/**
	 * Copies the selected rows with default types into a buffer tagged with this view's copy
	 * description, and publishes it in Global.cbList for paste and compare. Without a copy
	 * description or a selection the result is empty.
	 */
	@Override
	public final List<CopyBuffer> doCopy() {
		if (myViewDesc.getCopyDesc() == null || ViewPanels.isSelectionEmpty(this)) {
			return Collections.emptyList();
		} else {
			var copyBuffer = new CopyBuffer(Source.of(this), myViewDesc.getCopyDesc(),
					myViewModel.copyWithDefaultTypes(ViewPanels.selectedModelRowsOf(this)));
			var singleCopyBuffer = List.of(copyBuffer);
			Global.cbList = singleCopyBuffer;
			return singleCopyBuffer;
		}
	}

	/**
	 * Runs the COPY action with a null event, so it works only when that action was created.
	 */
	@Override
	public final void copy() {
		var copyAction = getAction(StdFunc.ActionType.COPY);
		if (copyAction != null) {
			copyAction.actionPerformed(null);
		}
	}

	@Override
	public void doPaste(List<CopyBuffer> copyBuffers, boolean noRowSelection, boolean bypassAccCtrl) {
		doPaste(copyBuffers, noRowSelection, bypassAccCtrl, false);
	}

	private Optional<CopyDesc> makeOptionalCopyDesc() {
		var trimmedPasteDesc = com.google.common.base.Strings.nullToEmpty(myViewDesc.getPasteDesc()).trim();
		if (trimmedPasteDesc.isEmpty()) {
			return Optional.empty();
		} else {
			var copyDesc = new CopyDesc(getViewContext());
			copyDesc.parseParams(trimmedPasteDesc);
			return Optional.of(copyDesc);
		}
	}

	/**
	 * Returns true when nothing was pasted. An empty buffer throws IllegalArgumentException.
	 * Pasted rows are taken to be the last rows and are selected: 10 rows after pasting 3 selects
	 * model rows 7 to 9 and scrolls to the last one. One successful buffer makes the result false.
	 */
	private boolean doPaste(List<CopyBuffer> copyBuffers, boolean noRowSelection,
			boolean bypassAccCtrl, boolean ctrl) {
		if (copyBuffers != null && !copyBuffers.isEmpty() && !optionalCopyDescSupllier.get().isEmpty()) {
			var copyDesc = optionalCopyDescSupllier.get().get();
			var failed = true;
			for (var copyBuffer : copyBuffers) {
				if (copyBuffer.isEmpty()) {
					throw new IllegalArgumentException();
				}
				var selected = ViewPanels.selectedModelRowsOf(this);
				if (!noRowSelection) {
					saveSelection();
					clearSelection();
				}
				var table = getOptionalJTable().orElseThrow();
				var failure = copyDesc.paste(table, selected, copyBuffer.getTag(), copyBuffer.getModel(),
						myViewModel, noRowSelection, bypassAccCtrl, ctrl);
				var pastedRows = copyDesc.getPastedRows();
				var rows = myViewModel.getRowCount();
				if (!noRowSelection && rows > 0 && pastedRows > 0) {
					JTables.addModelRowSelectionOn(table, IntStream.range(rows - pastedRows, rows).toArray());
					scrollPane.getViewport().scrollRectToVisible(
							table.getCellRect(table.convertRowIndexToView(rows - 1), 0, true));
				}
				if (failed && !failure) {
					failed = false;
				}
			}
			return failed;
		} else {
			return true;
		}
	}

	/**
	 * Multiple edit needs the action in the descriptor and no DISABLE_MULTIPLE_EDIT property.
	 */
	protected boolean isMultipleEditSupported() {
		return StdFunc.hasAction(getViewDesc(), StdFunc.ActionType.MULTIPLE_EDIT)
				&& !getViewDesc().hasProperty(ViewProperties.ViewPropertyKey.DISABLE_MULTIPLE_EDIT);
	}

	/**
	 * Needs at least two selected rows. The dialog is at least 550 by 350 pixels and is disposed
	 * even if showing it throws.
	 */
	private void doMultipleEdit() {
		if (ViewPanels.getSelectedRowCount(this) <= 1) {
			return;
		}
		var width = Math.max(myViewDesc.getXWidth(), 550);
		var height = Math.max(350, Math.max(myViewDesc.getYBottom(), myViewDesc.getYTop()));
		JDialog dialog = new MultipleEditDialog(this, myCnfView, Labels.multipleEditLabel(),
				new Dimension(width, height));
		Utilities.centerDialogToReference(dialog, this);
		try {
			dialog.setVisible(true);
		} finally {
			dialog.dispose();
		}
	}

	private Action makeCompareAction() {
		return new AbstractAction() {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent evt) {
				SimpleViewPanel.this.doCompare();
			}

		};
	}

	/**
	 * Identifies the origin of copied rows: detail model, master base model, and the master base
	 * rows of the satellite. Without a master both master fields are null. Equality compares the
	 * row array by content.
	 */
	public record Source(ViewModel detail, ViewModel master, int[] masterRows) {

		public static Source of(ViewPanel source) {
			var viewModel = source.getViewModel();
			var masteModel = viewModel.getMasterBaseModel();
			return new Source(viewModel, masteModel, masteModel == null ? null : viewModel.getSatellite().getBaseRowIndizes());
		}

		@Override
		public int hashCode() {
			// masterRows is hashed by content, matching equals.
			return Objects.hash(detail, master, Arrays.hashCode(masterRows));
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Source(ViewModel thatDetail, ViewModel thatMaster, int[] thatMasterRows)) {
				return Objects.equals(detail, thatDetail)
						&& Objects.equals(master, thatMaster)
						&& Arrays.equals(masterRows, thatMasterRows);
			}
			return false;
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this)
					.add("detail", detail)
					.toString();
		}

	}

	private final class ShowAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(ActionEvent evt) {
			SimpleViewPanel.this.doName();
		}

	}

	private final class ConfigTableAction extends AbstractAction {
		public ConfigTableAction() {
			super(Labels.configTableLabel());
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			doConfigTable();
		}

		private static final long serialVersionUID = 1L;
	}

	private final class ConfigFilterAction extends AbstractAction {
		public ConfigFilterAction() {
			super(Labels.configFilterLabel());
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			doConfigFilter();
		}

		private static final long serialVersionUID = 1L;
	}

	private final class ConfigMaskAction extends AbstractAction {
		public ConfigMaskAction() {
			super(Labels.configMaskLabel());
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			doConfigMask();
		}

		private static final long serialVersionUID = 1L;
	}

	private final class ConfigSelectAction extends AbstractAction {
		public ConfigSelectAction() {
			super(Labels.configSelectLabel());
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			doConfigSelect();
		}

		private static final long serialVersionUID = 1L;
	}

	/**
	 * CTRL reverts the sort instead of opening the sort dialog.
	 */
	private final class SortAction extends AbstractAction {
		public SortAction() {
			super(Labels.orderByLabel());
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			final boolean diff = (event.getModifiers() & ActionEvent.CTRL_MASK) != 0;
			doOrderBy(diff);
		}

		private static final long serialVersionUID = 1L;
	}

	private final class SelectAction extends AbstractAction {
		public SelectAction() {
			super(getSelectActionName());
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			doSelect();
		}

		private static final long serialVersionUID = 1L;
	}

	/**
	 * The export runs only after the save question was not cancelled; the selection is saved by
	 * key and restored afterwards.
	 */
	private final class ExportAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		public ExportAction() {
			super(Labels.exportLabel());
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			if (checkForSave(true) == Viewlet.SaveType.CANCEL) {
				return;
			}
			saveSelection();
			doExport();
			restoreSelection();
		}

	}

	/**
	 * CTRL forces the export dialog even if the settings ask for a direct export.
	 */
	private final class XlsxAction extends AbstractAction {
		private final String sheetName;

		public XlsxAction(final String sheetName) {
			super("Excel-Export (*.xlsx)");
			this.sheetName = sheetName;
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			try {
				final boolean diff = (event.getModifiers() & ActionEvent.CTRL_MASK) != 0;
				doExcel(diff, sheetName);
			} catch (IOException | UserErrorException | SQLException exx) {
				Global.err(getViewContext(), "Der Excel-Export ist fehlgeschlagen", exx);
			}
		}

		private static final long serialVersionUID = 1L;
	}

	private final class UpAction extends AbstractAction {
		public UpAction() {
			super(Labels.upLabel(), XCNFSettings.getInstance().getUpIcon());
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			doUp(event);
		}

		private static final long serialVersionUID = 1L;
	}

	/**
	 * A read-only text field lets the user select and copy the view name from the message.
	 */
	private void doName() {
		JTextField nameLabel = new JTextField(myViewDesc.getViewName());
		nameLabel.setEditable(false);
		nameLabel.setBorder(null);
		nameLabel.setForeground(UIManager.getColor("Label.foreground"));
		nameLabel.setFont(UIManager.getFont("Label.font"));
		JOptionPane.showMessageDialog(getComponent(), nameLabel, "View-Name", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Compares the first global copy buffer, retagged with this view's copy description, with the
	 * selected rows in a dialog. Afterwards the view reloads while keeping its selection, since
	 * the comparison may have changed data.
	 */
	private void doCompare() {
		if (Global.cbList == null || Global.cbList.isEmpty()) {
			return;
		}
		final CopyBuffer cb = Global.cbList.get(0).copyWithTag(myViewDesc.getCopyDesc());
		final ViewModel cmpModel = (ViewModel) cb.getModel();
		final int[] selectedRows = ViewPanels.selectedModelRowsOf(this);
		ViewModel viewModel = getViewModel().copyWithDefaultTypes(selectedRows);
		CmpView imView = new CmpView(getViewContext(), cmpModel, viewModel);
		imView.setForDialog();
		ViewPanel panel = imView.compare();
		ViewDialog dialog = ViewDialogGenerator.generator(panel.getViewContext()).viewPanel(panel).makeViewDialog(ViewPanels.getOwnerOf(SimpleViewPanel.this));
		panel.start();
		dialog.setVisible(true);
		saveSelection();
		doRefresh(true);
		restoreSelection();
	}

	/**
	 * Optimiert die Spaltenbreiten der Tabelle.
	 *
	 * @param header <b>true</b>, wenn die Breite der Spaltenüberschriften
	 * berücksichtigt werden soll.
	 */
	private void doColumns(final boolean header) {
		// The action passes false here when CTRL is held, so header widths are left out then.
		cnfDataTable.optSize(header);
	}

	/**
	 * Prüft, ob die ausgewählten Zeilen lückenlos aufeinander folgen.
	 */
	private static boolean enableUpDown(int[] selectedRows) {
		// True for gap-free runs such as {3, 4, 5}, false for {3, 5}; an empty or single selection
		// also counts as a run.
		for (int ii = 1; ii < selectedRows.length; ii++) {
			if (selectedRows[ii - 1] + 1 != selectedRows[ii]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Creates a new action handler and action map on each call. The first five actions are
	 * registered with mask 16 in the loop; every later action is registered on its own, and some
	 * not at all. CLOSE is always present. Insert gets a creator here when the descriptor names
	 * one and none was set.
	 */
	protected void makeActions(ViewDesc viewDesc) {
		actionHandler = new ActionHandler(this);
		actionHandler.setSaved(true);
		if (getVerticalTabbedPane() != null) {
			getVerticalTabbedPane().setMasterSaved(true);
		}
		menuActions.clear();
		if (StdFunc.hasAction(viewDesc, ActionType.CONFIG_FILTER)) {
			menuActions.put(ActionType.CONFIG_FILTER, new ConfigFilterAction());
		}
		if (StdFunc.hasAction(viewDesc, ActionType.CONFIG_MASK)) {
			menuActions.put(ActionType.CONFIG_MASK, new ConfigMaskAction());
		}
		if (StdFunc.hasAction(viewDesc, ActionType.CONFIG_SELECT)) {
			menuActions.put(ActionType.CONFIG_SELECT, new ConfigSelectAction());
		}
		if (StdFunc.hasAction(viewDesc, ActionType.SORT)) {
			menuActions.put(ActionType.SORT, new SortAction());
		}
		if (StdFunc.hasAction(viewDesc, ActionType.SELECT)) {
			menuActions.put(ActionType.SELECT, new SelectAction());
		}
		for (final Action action: menuActions.values()) {
			actionHandler.add(action, 16);
		}
		menuActions.put(ActionType.CLOSE, new CloseAction());
		if (StdFunc.hasAction(viewDesc, ActionType.EXPORT) && viewDesc.hasExportRight()) {
			Action action = new ExportAction();
			menuActions.put(ActionType.EXPORT, action);
			actionHandler.add(action, 80, Access.EXPORTABLE);
			action = new XlsxAction(Objects.requireNonNullElseGet(getViewDesc().getShortTitle(), this::getTitle));
			menuActions.put(ActionType.XLSX_EXPORT, action);
			actionHandler.add(action, 80, Access.EXPORTABLE);
		}
		if (StdFunc.hasAction(viewDesc, ActionType.CONFIG_TABLE)) {
			menuActions.put(ActionType.CONFIG_TABLE, new ConfigTableAction());
		}
		if (viewDesc.getImportAction() != null && viewDesc.hasImportRight() && viewDesc.isEditable()) {
			Action action = new ImportAction();
			menuActions.put(ActionType.IMPORT, action);
			actionHandler.add(action, Access.IMPORTABLE, Access.INSERTABLE);
		}
		if (StdFunc.hasAction(viewDesc, ActionType.UP)) {
			Action action = new UpAction();
			menuActions.put(ActionType.UP, action);
			actionHandler.add(action, 64, (model, selectedRows) -> enableUpDown(selectedRows), Access.SORTABLE);
		}
		if (StdFunc.hasAction(viewDesc, ActionType.DOWN)) {
			Action action = new DownAction();
			menuActions.put(ActionType.DOWN, action);
			actionHandler.add(action, 64, (model, selectedRows) -> enableUpDown(selectedRows), Access.SORTABLE);
		}
		for (final ExpertLevel.Level level: ExpertLevel.Level.values()) {
			if (StdFunc.hasAction(viewDesc, level.getActionType())) {
				menuActions.put(level.getActionType(), new ExpertAction(level));
			}
		}
		if (StdFunc.hasAction(viewDesc, ActionType.COPY)) {
			Action action = new CopyAction();
			menuActions.put(ActionType.COPY, action);
			actionHandler.add(action, 64);
		}
		if (StdFunc.hasAction(viewDesc, ActionType.PASTE)) {
			Action action = new PasteAction();
			menuActions.put(ActionType.PASTE, action);
			actionHandler.add(action, Access.INSERTABLE);
		}
		if (StdFunc.hasAction(viewDesc, ActionType.EXPAND_REDUCE)) {
			Action action = new ExpandReduceAction();
			menuActions.put(ActionType.EXPAND_REDUCE, action);
		}
		if (StdFunc.hasAction(viewDesc, ActionType.INSERT)) {
			if (myViewDesc.getCreator() != null && creator == null) {
				creator = DefaultCreator.makeCreator(getViewContext(), myViewDesc.getCreator());
			}
			Action action = new InsertAction();
			menuActions.put(ActionType.INSERT, action);
			actionHandler.add(action, viewDesc.hasProperty(ViewPropertyKey.FORCE_SAVE_ON_ROW_CHANGE) ? 16 : 0, Access.INSERTABLE);
		} 
		if (StdFunc.hasAction(viewDesc, ActionType.INSERT_COPY)) {
			Action action = new InsertCopyAction();
			menuActions.put(ActionType.INSERT_COPY, action);
			actionHandler.add(action, 20, Access.INSERTABLE);
		}
		if (StdFunc.hasAction(viewDesc, ActionType.DELETE)) {
			Action action = new DeleteAction();
			menuActions.put(ActionType.DELETE, action);
		}
		if (isMultipleEditSupported()) {
			Action action = new MultipleEditAction();
			action.setEnabled(false);
			menuActions.put(ActionType.MULTIPLE_EDIT, action);
			actionHandler.add(action, 2048, Access.ROW_ACCESS);
		}
		if (hasHistory()) {
			AbstractAction action = new HistoryAction();
			actionHandler.add(action, 80);
			menuActions.put(ActionType.HISTORY, action);
		}
		if (StdFunc.hasAction(viewDesc, ActionType.CROSS_TABLE)) {
			Action action = CrossTable.getAction("Kreuztabelle", getViewModel());
			menuActions.put(ActionType.CROSS_TABLE, action);
		}
		if (StdFunc.hasAction(viewDesc, ActionType.SAVE)) {
			Action action = new SaveAction();
			menuActions.put(ActionType.SAVE, action);
		}
		if (StdFunc.hasAction(viewDesc, ActionType.COLUMNS_OPTIMAL)) {
			Action action = new AbstractAction(Labels.columnsLabel()) {
				@Override
				public void actionPerformed(ActionEvent event) {
					doColumns((event.getModifiers() & ActionEvent.CTRL_MASK) == 0);
				}

				private static final long serialVersionUID = 1L;
			};
			actionHandler.add(action, 512);
			menuActions.put(ActionType.COLUMNS_OPTIMAL, action);
		}
		if (StdFunc.hasAction(viewDesc, ActionType.SAVE_LAYOUT)) {
			Action action = new SaveLayoutAction();
			menuActions.put(ActionType.SAVE_LAYOUT, action);
			actionHandler.add(action, 16);
			
			action = new AbstractAction(Labels.loadDefaultLayoutLabel()) {

				@Override
				public void actionPerformed(ActionEvent e) {        
					ViewDialog dialog = ViewDialogGenerator.generator(getViewContext()).viewName("XLayoutProfile")
							.viewModifier((cnt, view) -> view.setCmdPanelType(ProfileSelectionCmdPanel.class.getName()))
							.makeViewDialog(ViewPanels.getOwnerOf(SimpleViewPanel.this), Dialog.ModalityType.APPLICATION_MODAL, true);
					dialog.getViewPanel().getOptionalJTable().ifPresent(table -> table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION));
					Utilities.centerDialogToReference(dialog, SimpleViewPanel.this);
					dialog.setVisible(true);
					Optional<Integer> selectedProfile = ((ProfileSelectionCmdPanel) dialog.getViewPanel().getCmdPanel()).getResult();
					if (!selectedProfile.isPresent()) {
						return;
					}
					doLoadLayout(selectedProfile.get().toString());
				}

				private static final long serialVersionUID = 1L;
			};
			menuActions.put(ActionType.LOAD_LAYOUT, action);
			
			action = new AbstractAction(Labels.deleteUserLayoutLabel()) {
				@Override
				public void actionPerformed(ActionEvent ignored) {
					final int resp = JOptionPane.showConfirmDialog(SimpleViewPanel.this,
																   "Wollen Sie das persönliche Layout wirklich löschen?",
																   Labels.deleteUserLayoutLabel(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
					if (resp != JOptionPane.YES_OPTION) {
						return;
					}
					try {
						doDeleteLayout();
						doLoadLayout("0");
					} catch (Exception exx) {
						Global.err(getViewContext(), exx);
					}
				}

				private static final long serialVersionUID = 1L;
			};
			action.putValue(Action.SHORT_DESCRIPTION, Labels.deleteUserLayoutTooltip());
			menuActions.put(ActionType.DELETE_LAYOUT, action);            
		}
		if (StdFunc.hasAction(viewDesc, ActionType.REFRESH)) {
			Action action = new RefreshAction();
			menuActions.put(ActionType.REFRESH, action);
		}
		if (StdFunc.hasAction(viewDesc, ActionType.VALIDATE)) {
			Action action = new ValidateAction();
			menuActions.put(ActionType.VALIDATE, action);
			Validator validator = getViewModel().getValidator();
			if (validator != null && validator.fullValidation()) {
				action = new ValidateFullAction();
				menuActions.put(ActionType.VALIDATE_FULL, action);
			}
		}
		if (StdFunc.hasAction(viewDesc, ActionType.HELP)) {
			try {
				String help = ViewProperties.loadProperty(getViewContext(), viewDesc.getViewName(), ViewPropertyKey.HELP);
				if (help != null) {
					help = ViewContexts.expandProperty(getViewContext(), help);
					final URI helpLink = Utilities.mangleURI(help);
					if (helpLink != null) {
						Action action = new HelpAction(helpLink);
						menuActions.put(ActionType.HELP, action);
					}
				}
			} catch (SQLException exx) {
				logger.error("Failed to load help property for view '" + viewDesc.getViewName() + "'.", exx);
			}
		}

	}

	/**
	 * Decides whether a keyboard-triggered insert or delete belongs to this panel. Starting at the
	 * top frame or dialog panel, it follows the current vertical tab and then the chain of
	 * embedded mask panels. True when this panel is reached there and may insert or delete, when
	 * it is the top panel, or when it has no top panel.
	 */
	private boolean isActionKeyPanel(boolean insert) {
		ViewPanel dialogPanel = getTopPanel();
		if (dialogPanel == null) {
			return true;
		}
		while (dialogPanel.getVerticalTabbedPane() != null) {
			ViewPanel currentVertical = dialogPanel.getVerticalTabbedPane().getCurrentViewPanel();
			if (currentVertical == dialogPanel) {
				break;
			} else {
				dialogPanel = currentVertical;
			}
		}
		XTabbedPane horizontal = dialogPanel.getHorizontalTabbedPane();
		while (horizontal != null) {
			ViewPanel embedded = horizontal.getCurrentPanel(this);
			if (embedded == null) {
				horizontal = null;
			} else {
				if (embedded == this) {
					boolean insertDelete = insert ? getViewModel().canInsert(true) : getViewModel().canDelete(ViewPanels.selectedModelRowOf(embedded));
					if (insertDelete) {
						return true;
					}
				}
				horizontal = embedded.getHorizontalTabbedPane();
			}
		}
		return dialogPanel == this;
	}

	/**
	 * Ermittelt das oberste {@link ViewPanel}.
	 *
	 * @return Top-Frame oder Top-Dialog, der das Panel enthält (nicht unbedingt
	 * die direkten Eltern), oder null.
	 */
	private ViewPanel getTopPanel() {
		Component parent = getParent();
		while (parent != null) {
			if (parent instanceof ViewFrame) {
				return ((ViewFrame) parent).getViewPanel();
			} else if (parent instanceof ViewDialog) {
				return ((ViewDialog) parent).getViewPanel();
			}
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * The title is bold HTML, or the view name when the title is empty.
	 */
	private void refreshContextMenuTitle() {
		if (contextMenuTitel != null) {
			contextMenuTitel.setText("<html><b>" + StringUtils.defaultIfEmpty(getTitle(), getViewName()) + "</b></html>");            
		}
	}

	/**
	 * The title line and a separator come first, followed by the entries configured in the
	 * settings.
	 */
	protected JPopupMenu buildContextMenu() {
		final JPopupMenu newContextMenu = new JPopupMenu("Standard-Kommandos");
		contextMenuTitel = new JLabel("", null, SwingConstants.CENTER);
		refreshContextMenuTitle();
		newContextMenu.add(contextMenuTitel);
		newContextMenu.addSeparator();
		final var menuBuilder = ConfigurableContextMenuBuilder.newBuilder(XCNFSettings.getInstance().getContextMenuEntries());
		return menuBuilder.buildContextMenu(newContextMenu, new ViewPanelActionProvider(this));
	}

	/**
	 * The PIVOT property adds pivot items. The MENU property adds entries from the XML stored
	 * under that property; a missing value ends in IllegalArgumentException and load errors in
	 * IllegalStateException.
	 */
	protected final JPopupMenu extendContextMenu(JPopupMenu contextMenuToExtend) {
		var viewDesc = getViewDesc();
		if (viewDesc.hasProperty(ViewProperties.ViewPropertyKey.PIVOT)) {
			new Pivot(this).createMenuActions(viewDesc.getViewName()).forEach(contextMenuToExtend::add);
		}
		if (!viewDesc.hasProperty(ViewProperties.ViewPropertyKey.MENU)) {
			return contextMenuToExtend;
		}
		try {
			var xml = ViewProperties.loadProperty(getViewContext(), viewDesc.getViewName(),
					ViewProperties.ViewPropertyKey.MENU);
			if (xml == null) {
				throw new IllegalArgumentException("Value of view property menu is null");
			}
			AbstractMenuEntryFactory.extendMenu(xml, contextMenuToExtend, this);
			return contextMenuToExtend;
		} catch (SQLException | InstantiationException | IllegalAccessException | ClassNotFoundException exc) {
			throw new IllegalStateException(exc);
		}
	}

	/**
	 * Count of processed rows (-1 without history support, 0 without selection) and the new
	 * history number, or null when none was written.
	 */
	record HistoryResult(int processedRows, Long histNr) {
	}

	@Override
	public final int doHistory(final String remark) {
		return doHistoryInternal(remark).processedRows();
	}

	/**
	 * Parameters come from the HISTORY property or, for a HistoryViewPanel, from that panel. A
	 * leading ":" passes the job to the linked view named after it, keeping this panel's
	 * selection. A null remark only returns the selection count. A leading "{type}" picks the
	 * history class: "{a.B}x=1" gives class "a.B" and parameters "x=1". The history and afterHist
	 * run in one transaction.
	 */
	final HistoryResult doHistoryInternal(final String remark) {
		if (!hasHistory()) {
			return new HistoryResult(-1, null);
		}
		if (ViewPanels.isSelectionEmpty(this)) {
			return new HistoryResult(0, null);
		}

		var selectedRows = ViewPanels.selectedModelRowsOf(this);
		var viewDesc = getViewDesc();
		String params;
		if (viewDesc.hasProperty(ViewProperties.ViewPropertyKey.HISTORY)) {
			try {
				params = ViewProperties.loadProperty(getViewContext(), viewDesc.getViewName(),
						ViewProperties.ViewPropertyKey.HISTORY);
			} catch (SQLException exc) {
				Loggers.logHandledThrowable(logger, exc);
				params = null;
			}
		} else {
			params = ((HistoryViewPanel) this).getHistoryParams();
		}

		if (params != null && params.startsWith(":")) {
			try {
				saveSelection();
				return otherHistory(remark, params.substring(1));
			} finally {
				clearSelection();
				restoreSelection();
			}
		}

		if (remark == null) {
			return new HistoryResult(selectedRows.length, null);
		}

		try {
			var type = SimpleSnapshotHistory.class.getName();
			if (params != null && params.startsWith("{")) {
				var pos = params.indexOf('}');
				if (pos != -1) {
					type = params.substring(1, pos);
					params = params.substring(pos + 1);
				}
			}
			final var historyType = type;
			final var historyParams = params;

			Long histNr = ViewContexts.applyInTransaction(getViewContext(), ctx -> {
				String emptyRemarkAsNull = com.google.common.base.Strings.emptyToNull(remark);
				var snapshotHistory = ViewContexts.newInstanceOf(ctx, historyType, SnapshotHistory.class);
				snapshotHistory.setHistBemerkung(emptyRemarkAsNull);
				var currentDate = new Date();
				Integer benutzerNr = ViewContexts.getUserIdFor(ctx);
				snapshotHistory.hist(this, selectedRows, historyParams, currentDate, benutzerNr, new HashSet<>(), false);
				afterHist(snapshotHistory, currentDate, benutzerNr, emptyRemarkAsNull);
				return snapshotHistory.getHistNr();
			});
			return new HistoryResult(selectedRows.length, histNr);

		} catch (Exception failure) {
			throw new IllegalStateException(failure);
		}
	}

	/**
	 * The linked panel is created, loaded for the current master rows and fully selected before
	 * its history runs.
	 */
	private HistoryResult otherHistory(final String remark, final String linkName) {
		try {
			final var other = ViewPanelGenerators.generateLinkedViewPanel(this, linkName);
			other.init();

			final var otherViewModel = other.getViewModel();
			otherViewModel.setMasterRows();
			otherViewModel.refresh();

			other.getOptionalJTable().ifPresent(JTable::selectAll);

			return (other instanceof SimpleViewPanel simpleOther)
					? simpleOther.doHistoryInternal(remark)
					: new HistoryResult(other.doHistory(remark), null);

		} catch (IOException exc) {
			Global.err(getViewContext(), "can't make history", exc);
			return new HistoryResult(-1, null);
		}
	}

	/**
	 * Hook that runs inside the history transaction with the same date, user number and remark.
	 */
	protected void afterHist(
			final SnapshotHistory snapshotHistory,
			final Date currentDate,
			final Integer benutzerNr,
			final String bemerkung) throws SQLException {
		// do nothing here
	}

	/**
	 * The view-name entry also copies the name to the system clipboard; the mask builder entry
	 * appears only when the view offers mask configuration.
	 */
	protected final JPopupMenu makeDeveloperMenu() {
		JPopupMenu developerMenu = new JPopupMenu("Developer-Kommandos");
		Action getViewNameAction = new AbstractAction("View Name") {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent ev) {
				doName();
				writeToClipboard(getViewDesc().getViewName());
			}
		};

		developerMenu.add(getViewNameAction);

		Action cnfMaskAction = new AbstractAction("Configure Mask") {

			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(final ActionEvent ev) {
				try {
					ConfigureMask configureMask = new ConfigureMask();
					configureMask.open(SimpleViewPanel.this);
				} catch (IOException exc) {
					Global.err(getViewContext(), "MaskBuilder konnte nicht geöffnet werden", exc);
				}
			}

		};

		if (StdFunc.hasAction(getViewDesc(), StdFunc.ActionType.CONFIG_MASK)) {
			developerMenu.add(cnfMaskAction);
		}

		developerMenu.pack();

		return developerMenu;
	}

	private void writeToClipboard(String text) {
		Clipboard clipboard = getToolkit().getSystemClipboard();
		StringSelection selection = new StringSelection(text);
		clipboard.setContents(selection, selection);
	}

	/**
	 * True for HistoryViewPanel subclasses or when the view has the HISTORY property.
	 */
	protected boolean hasHistory() {
		return (this instanceof HistoryViewPanel)
				|| getViewDesc().hasProperty(ViewProperties.ViewPropertyKey.HISTORY);
	}

	@Override
	public final JPopupMenu getContextMenu() {
		return contextMenu;
	}

	@Override
	public final JScrollPane getScrollPane() {
		return scrollPane;
	}

	@Override
	public final void setInner() {
		inner = true;
	}

	@Override
	public final boolean isInner() {
		return inner;
	}

	/**
	 * Checks every index from the lowest to the highest selected index, including unselected gaps
	 * in between.
	 */
	private boolean isAnyNewSelected(final ListSelectionEvent selectionEvent) {
		if (selectionEvent.getSource() instanceof ListSelectionModel selectionModel) {
			return selectionModel.getMinSelectionIndex() >= 0 && isAnyNew(
					IntStream.rangeClosed(
							 selectionModel.getMinSelectionIndex(),
							 selectionModel.getMaxSelectionIndex()
					).toArray());
		}

		return isAnyNew();
	}

	/**
	 * abortedChange is set while the old row is selected again, so the nested valueChanged skips
	 * the save checks.
	 */
	private void changeRowOnAbortedChange(final int myRow) {
		try {
			abortedChange = true;
			if (getVerticalTabbedPane() != null) {
				getVerticalTabbedPane().trackAbortedRowChange(true);
			}
			ViewPanels.selectModelRowsOf(this, myRow);
		} finally {
			abortedChange = false;
		}
		if (getVerticalTabbedPane() != null) {
			getVerticalTabbedPane().trackAbortedRowChange(true);
		}
	}

	/**
	 * Handles each selection change. If editing cannot stop, the editing row is selected again.
	 * Adjusting events are skipped. With FORCE_SAVE_ON_ROW_CHANGE, leaving for stored rows asks to
	 * save; cancel jumps back to the previous row, else the first modified row, else row 0.
	 * Unsaved details also allow leaving only when not cancelled. Then the masks are filled and
	 * previousRow updated.
	 */
	@Override
	public void valueChanged(final ListSelectionEvent ev) {
		isValueChanging = true;

		if (!EditorControl.stopEditing()) {
			isValueChanging = false;
			var row = EditorControl.getEditingRow();
			if (!ViewPanels.selectModelRowOf(this, row)) {
				return;
			}
		}

		isValueChanging = false;

		// Adjusting damit .. while pressed -> nur einmal und nicht alle
		if (ev.getValueIsAdjusting()) {
			return;
		}

		// echte Selektion
		int[] selected = ViewPanels.selectedModelRowsOf(this);
		setSelCount(selected.length);

		if (!abortedChange) {
			// Kein NEW in Selektion, nur vorhandene Modeldaten sichern

			if (selected.length != 0
					&& myViewDesc.hasProperty(ViewProperties.ViewPropertyKey.FORCE_SAVE_ON_ROW_CHANGE)
					&& !((selected.length == 1) && myViewModel.isModified(selected[0]))
					&& !isAnyNewSelected(ev)) {

				int previousRowBeforeCheck = previousRow;
				Viewlet.SaveType saveType = checkForSaveData(true);
				if (saveType == Viewlet.SaveType.NONE) {
					ViewPanels.selectModelRowsOf(this, selected);
					return;
				}
				if (saveType == Viewlet.SaveType.CANCEL) {
					changeRowOnAbortedChange(previousRowBeforeCheck != -1 ? previousRowBeforeCheck
							: IntStream.range(0, myViewModel.getRowCount()).filter(
									myViewModel::isModified).findFirst().orElse(0));
					return;
				}
			}

			if (previousRow == -1
					|| ((ViewPanels.selectedModelRowOf(this) == previousRow) && (selected.length <= 1))
					|| ((checkHorizontalTabbedPaneForSave(true) != Viewlet.SaveType.CANCEL)
					&& (checkVerticalTabbedPaneForSave(true) != Viewlet.SaveType.CANCEL))) {
				// go on
			} else {
				changeRowOnAbortedChange(previousRow);
				return;
			}
		}

		// Standard-Bearbeitung
		if (getVerticalTabbedPane() != null && !abortedChange) {
			getVerticalTabbedPane().reset();
		}

		notifySetSelected();
		fillMaskPane(MaskPane.FillReason.SELECTION_CHANGED);
		previousRow = (selected.length == 1) ? selected[0] : -1;
	}

	/**
	 * With no selection the handler hears "not selected"; with several rows it also hears
	 * multi-selection.
	 */
	private void notifySetSelected() {
		switch (ViewPanels.getSelectedRowCount(this)) {
			case 0 -> notifySetSelected(false);
			case 1 -> notifySetSelected(true);
			default -> {
				notifySetSelected(true);
				actionHandler.setMSelected();
			}
		}
	}

	/**
	 * Types without an action are skipped, so callers can name actions the view may not have.
	 */
	protected final void setActionsEnabled(final boolean enabled, final StdFunc.ActionType... funcTypes) {
		for (StdFunc.ActionType funcType : funcTypes) {
			Action action = menuActions.get(funcType);
			if (action != null) {
				action.setEnabled(enabled);
				logger.debug("{} set {} to {}", this, funcType, enabled);
			}
		}
	}

	/**
	 * Skipped while tableChanged runs; that method calls it once at the end.
	 */
	protected final void updateButtonAndActionStatus() {
		if (isTableChanging) {
			return;
		}
		updateSelectButtonColor();
		getActionHandler().updateActions();
	}

	protected boolean isSortEnabled() {
		return myViewModel.canSort() && myViewModel.getRowCount() > 0;
	}

	/**
	 * Example: with cascading copy, a pending deep-copy helper and a new row among the selection,
	 * delete stays disabled.
	 */
	private boolean checkDeleteEnable(final int[] selected) {
		// delete erlaubt, außer bei cascadeCopy mit DeepCopyDelete und NEW in Selektion
		return !cascadeCopy || deepCopyDelete == null || !isAnyNew(selected);
	}

	private boolean isAnyNew() {
		return isAnyNew(IntStream.range(0, myViewModel.getRowCount()).toArray());
	}

	private boolean isAnyNew(final int[] selected) {
		return IntStream.of(selected).anyMatch(myViewModel::isNew);
	}

	/**
	 * A structure change empties the panel through closeForInit. Otherwise the modified state, row
	 * count and label are updated. For non-delete events with rows, the masks are refilled with a
	 * reason chosen in the order given, unless a user edit is under way, the event comes from the
	 * table, or a selected row is not mapped to a value. A delete or an empty model clears the
	 * selection.
	 */
	@Override
	public void tableChanged(final TableModelEvent event) {
		if (TableModelEvents.isStructureChangeEvent(event)) {
			closeForInit();
			return;
		}

		isTableChanging = true;
		try {
			updateModifiedState();

			if (myViewModel.getRowCount() != rowCount || isDbiCancelled()) {
				rowCount = myViewModel.getRowCount();
			}

			updateRowCountLabel();
		} finally {
			isTableChanging = false;
			updateButtonAndActionStatus();
		}

		if (event.getType() != TableModelEvent.DELETE && rowCount != 0) {
			// Nur in folgenden Fällen Neudarstellung nötig:
			//  - Änderung nicht durch Benutzereingabe
			//  - Änderung ist kein ViewTableModelEvent
			//  - alle selektierten Zeilen sind auf Werte abgebildet

			if (isValueChanging || (event instanceof ViewTableModelEvent)
					|| (IntStream.of(ViewPanels.selectedModelRowsOf(this))
					.anyMatch(row -> !ViewModels.isMappedToValue(getViewModel(), row)))) {
				return;
			}

			// determine fill reason in this order!
			if (TableModelEvents.isStructureChangeEvent(event)) {
				fillMaskPane(MaskPane.FillReason.TABLE_STRUCTURE_CHANGED);
			} else if (TableModelEvents.isTableDataChangeEvent(event)) {
				fillMaskPane(MaskPane.FillReason.TABLE_DATA_CHANGED);
			} else if (event.getType() == TableModelEvent.INSERT) {
				fillMaskPane(MaskPane.FillReason.TABLE_ROW_INSERTED);
			} else if (TableModelEvents.isCurrentRowUpdated(event, myViewModel)) {
				fillMaskPane(MaskPane.FillReason.TABLE_CURRENT_ROW_UPDATED);
			} else if (TableModelEvents.isTableRowUpdateEventForAllRows(
					event, myViewModel)) {
				fillMaskPane(MaskPane.FillReason.TABLE_ALL_ROWS_UPDATED);
			} else {
				fillMaskPane(MaskPane.FillReason.OTHER_TABLE_CHANGES);
			}

		} else {
			getOptionalJTable().ifPresent(JTable::clearSelection);
		}
	}

	private boolean isDbiCancelled() {
		var dbi = getViewModel().getDbi();
		return dbi != null && dbi.getState().filter(state -> state == Dbi.State.CANCELLED).isPresent();
	}

	/**
	 * The panel's flag follows the model's; the handler and the vertical tabs get the inverse as
	 * their saved state.
	 */
	private void updateModifiedState() {
		if (myViewModel.isModified() == modified) {
			return;
		}

		setModified(!modified);
		actionHandler.setSaved(!modified);

		if (getVerticalTabbedPane() != null) {
			getVerticalTabbedPane().setMasterSaved(!modified);
		}
	}

	private void updateModifiedLabel() {
		modifiedLabel.setText(modified ? Labels.modifiedLabel() : "");
		updateFrameTitle();
	}

	@Override
	public final void viewModelCleared(final ViewModelEvent event) {
		updateModifiedState();
		updateButtonAndActionStatus();
	}

	@Override
	public void viewModelRefreshStarted(final ViewModelEvent event) {
		// nothing
	}

	@Override
	public void viewModelRefreshEnded(final ViewModelEvent event) {
		// nothing
	}

	/**
	 * After a load, select-first is turned off. A closed frame is rebuilt unless it was only
	 * closed temporarily, and the stored sort is applied.
	 */
	@Override
	public void viewModelLoaded(final ViewModelEvent event) {
		myViewDesc.setSelectFirst(false);
		if (parentFrame != null) {
			if (parentFrame.isClosed()
					&& (!(parentFrame instanceof ViewFrame) || !((ViewFrame) parentFrame).isTemporaryClose())) {
				build(false);
			}
			parentFrame.setVisible(true);
		}

		sortOnLoad();
	}

	/**
	 * The panel is stored during the next doOnCommit of this panel and then removed from the list.
	 */
	void addLinkedPanel(final ViewPanel viewPanel) {
		additionalLinkedPanels.add(viewPanel);
	}

	/**
	 * Only a standalone panel with its own internal frame sets that frame's title.
	 */
	private void updateFrameTitle() {
		var parentInternalFrame = Utilities.getParentJInternalFrame(this);
		if (parentInternalFrame != null && !isInner() && !Utilities.isEmbedded(this)) {
			parentInternalFrame.setTitle(myViewModel.getCurrentTitle());
		}
	}

	/**
	 * Shows " von " and the linked base-row count when it differs: 25 shown rows of 100 give "25
	 * von 100".
	 */
	private void updateRowCountLabel() {
		var rowCountInfo = new StringBuilder();
		rowCountInfo.append(rowCount);
		int baseRows = myViewModel.getLinkedBaseRowCount();
		if (baseRows > 0 && baseRows != rowCount) {
			rowCountInfo.append(" von ").append(baseRows);
		}

		rowCountLabel.setText(rowCountInfo.toString());
		annotateRowCountLabel();
	}

	/**
	 * A cancelled, incomplete, limited or constrained load adds "*" and a tooltip that explains
	 * why the list may be incomplete.
	 */
	private void annotateRowCountLabel() {
		var dbi = getViewModel().getDbi();
		if (dbi == null || dbi.getState().isEmpty()) {
			return;
		}
		var dbiState = dbi.getState().get();
		switch (dbiState) {
			case CANCELLED, INCOMPLETE, LIMITED, CONSTRAINED -> rowCountLabel.setText(rowCountLabel.getText() + "*");
			default -> {
				// do nothing
			}
		}

		switch (dbiState) {
			case CANCELLED ->
				rowCountLabel.setToolTipText("Selektion wurde abgebrochen.");
			case INCOMPLETE ->
				rowCountLabel.setToolTipText("Selektion wurde nach Einlesen von " + rowCount + " Datensätzen abgebrochen.");
			case LIMITED, CONSTRAINED ->
				rowCountLabel.setToolTipText("<html>Die max. Anzahl von " + rowCount
						+ " wurde erreicht.<br>Wahrscheinlich ist die Selektion unvollständig!</html>");
			default -> {}
		}
	}

	/**
	 * For "25 von 100", selecting 3 rows gives "25 von 100 : 3". A later count of 5 keeps the text
	 * up to the colon and the following space and gives "25 von 100 : 5". A single row cuts at the
	 * space before the colon, back to "25 von 100".
	 */
	private void setSelCount(final int sel) {
		String currentText = rowCountLabel.getText();
		int pos = currentText.indexOf(':');
		if (sel > 1) {
			rowCountLabel.setText(pos != -1
					? currentText.substring(0, pos + 2) + sel
					: currentText + " : " + sel);
		} else {
			if (pos != -1) {
				rowCountLabel.setText(currentText.substring(0, pos - 1));
			}
		}
	}

	/**
	 * Searches the horizontal masks first, then the vertical tabs.
	 */
	@Override
	public final boolean showPanel(final ViewPanel viewPanel) {
		if ((getHorizontalTabbedPane() != null) && getHorizontalTabbedPane().showPanel(viewPanel)) {
			return true;
		}
		if (getVerticalTabbedPane() != null) {
			return getVerticalTabbedPane().showPanel(viewPanel);
		}
		return false;
	}

	/**
	 * Walks up the frame hierarchy to show this panel
	 */
	protected final void showPanel() {
		// At each level the master shows the current panel in its masks or tabs; the walk stops at
		// the first master that does not contain it.
		var master = getMaster();
		ViewPanel currentPanel = this;
		while (master != null) {
			var xtp = master.getHorizontalTabbedPane();
			if (xtp != null && xtp.showPanel(currentPanel)) {
				currentPanel = master;
				master = currentPanel.getMaster();
				continue;
			}
			var tvp = master.getVerticalTabbedPane();
			if (tvp != null && tvp.showPanel(currentPanel)) {
				currentPanel = master;
				master = currentPanel.getMaster();
				continue;
			}
			master = null;
		}
	}

	@Override
	public final MaskPane showColumn(final String colName) {
		return (getHorizontalTabbedPane() == null ? null : getHorizontalTabbedPane().showColumn(colName));
	}

	@Override
	public int getMaskType() {
		return 1;
	}

	@Override
	public Action getAction(final StdFunc.ActionType funcType) {
		return menuActions.get(funcType);
	}

	protected String getSelectActionName() {
		return Labels.searchLabel();
	}

	/**
	 * The vertical tabs are tried first; otherwise the horizontal tabbed pane is asked and must
	 * exist.
	 */
	@Override
	public final ViewPanel getDetailPanel(final String linkName) {
		TabbedViewPanel tabbedViewPanel;
		if (null != (tabbedViewPanel = getVerticalTabbedPane())) {
			int index = tabbedViewPanel.getIndex(linkName);
			if (index != -1) {
				return tabbedViewPanel.getPanel(index);
			}
		}
		return getHorizontalTabbedPane().getDetailPanel(linkName);
	}

	@Override
	public final DeepCopyDelete getDcd() {
		return deepCopyDelete;
	}

	@Override
	public final void preventDefaultLink() {
		preventDefaultLink = true;
	}

	/**
	 * Making the view editable re-enables only save and multiple edit; the other editing actions
	 * follow from updateButtonAndActionStatus.
	 */
	@Override
	public void setEditable(final boolean editable) {
		ViewModel viewModel = getViewModel();
		if (viewModel != null) {
			viewModel.setEditable(editable);
		}

		if (editable) {
			setActionsEnabled(true, StdFunc.ActionType.SAVE, StdFunc.ActionType.MULTIPLE_EDIT);
		} else {
			setActionsEnabled(false,
					StdFunc.ActionType.UP,
					StdFunc.ActionType.DOWN,
					StdFunc.ActionType.IMPORT,
					StdFunc.ActionType.PASTE,
					StdFunc.ActionType.INSERT,
					StdFunc.ActionType.INSERT_COPY,
					StdFunc.ActionType.DELETE,
					StdFunc.ActionType.SAVE,
					StdFunc.ActionType.MULTIPLE_EDIT);
		}

		updateButtonAndActionStatus();
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("viewName", getViewName())
				.add("viewDesc", myViewDesc)
				.add("hashCode", Integer.toHexString(hashCode()))
				.toString();
	}

	/**
	 * Key bindings registered on this panel fire with the panel as source, so this tells key
	 * presses apart from button or menu use.
	 */
	private boolean actionWasTriggereFromPanel(final ActionEvent evt) {
		// true wenn ausgelöst im Panel
		// false wenn auf Toolbar oder contextmenu
		return this.equals(evt.getSource());
	}

	/**
	 * CTRL reloads only the selected rows; otherwise the whole view, with the save question. The
	 * selection is restored afterwards and the table gets the focus back.
	 */
	private final class RefreshAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		public RefreshAction() {
			super(Labels.refreshLabel());
			putValue(SHORT_DESCRIPTION, Labels.refreshTooltip());
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			saveSelection();
			if ((event.getModifiers() & InputEvent.CTRL_MASK) != 0) {
				refreshSelected();
			} else {
				doRefresh(true);
			}
			restoreSelection();
			getOptionalJTable().ifPresent(JTable::requestFocusInWindow);
		}

	}

	/**
	 * Stores the expert level in the view descriptor and, when run from a submenu item, changes
	 * that submenu's text to the new level.
	 */
	private final class ExpertAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private final ExpertLevel.Level expertLevel;

		public ExpertAction(final ExpertLevel.Level _level) {
			super(_level.getLabel());
			expertLevel = _level;
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			if (!EditorControl.stopEditing()) {
				return;
			}
			getViewDesc().setExpertLevel(expertLevel.getBitMask());
			if (event.getSource() instanceof JMenuItem menuItem && menuItem.getParent() instanceof JPopupMenu parentMenu
					&& parentMenu.getInvoker() instanceof JMenu menuInvoker) {
				ViewPanels.setMenuText(menuInvoker,
						ExpertLevel.Level.forBitMask(getViewDesc().getExpertLevel()));
			}
		}

	}

	private final class MultipleEditAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		public MultipleEditAction() {
			super(Labels.multipleEditLabel());
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			doMultipleEdit();
		}

	}

	/**
	 * If editing cannot stop, an error is shown and nothing is saved. Otherwise the outermost
	 * panel is committed, and a cancelled commit is only logged.
	 */
	private final class SaveAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		public SaveAction() {
			super(Labels.saveLabel());
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			if (!EditorControl.stopEditing()) {
				JOptionPane.showMessageDialog(getComponent(),
						"Die Daten konnten nicht gespeichert werden!\n"
								+ "Bitte Eingabe korrigieren.",
						"Daten nicht gespeichert", JOptionPane.ERROR_MESSAGE);
				return;
			}
			getOptionalJTable().ifPresentOrElse(JComponent::requestFocusInWindow, SimpleViewPanel.this::transferFocusUpCycle);
			try {
				doCommitOnTopPanel();
			} catch (CommitCanceledException exc) {
				Loggers.logIgnoredThrowable(logger, exc);
			}
		}

	}

	/**
	 * Needs a parent frame; a veto against closing is only logged.
	 */
	private final class CloseAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		public CloseAction() {
			super("Schlie\u00dfen");
		}

		@Override
		public void actionPerformed(final ActionEvent evt) {
			try {
				parentFrame.setClosed(true);
			} catch (final PropertyVetoException ignored) {
				Loggers.logIgnoredThrowable(logger, ignored);
			}
		}

	}

	/**
	 * Commits the outermost frame or dialog panel, or this one when it stands alone, so all its
	 * details are saved in one commit.
	 */
	private void doCommitOnTopPanel() {
		ViewPanel panel = getTopPanel();
		doCommitOnPanel(panel == null ? this : panel);
	}

	private static void doCommitOnPanel(final ViewPanel panelToSave) {
		panelToSave.doCommit();
	}

	/**
	 * Disabled when the view is not editable. The second click of a double click is ignored. Type
	 * 0 opens a custom dialog, types 6, 8 and 10 a link dialog, and all others a detail frame.
	 */
	private final class LinkButtonAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private final LinkDesc detailLinkDesc;

		public LinkButtonAction(final LinkDesc _detailLinkDesc) {
			super(_detailLinkDesc.getButtonLabel());
			if (_detailLinkDesc.getToolTip() != null) {
				putValue(SHORT_DESCRIPTION, _detailLinkDesc.getToolTip());
			}
			detailLinkDesc = _detailLinkDesc;
			final boolean accessDenied = !getViewDesc().isEditable();
			setEnabled(!accessDenied);
		}

		@Override
		public void setEnabled(final boolean newValue) {
			logger.atTrace().setMessage("About to {} {}.").addArgument(() -> newValue ? "enable" : "disable").addArgument(this).log();
			super.setEnabled(newValue);
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			boolean controlDown = false;
			if (event.getSource() instanceof CtrlButton button) {
				if (button.isDoubleClick()) {
					return;
				}
				controlDown = button.isControlDown();
			}
			openDialog(detailLinkDesc, controlDown);
		}

		void openDialog(final LinkDesc _detailLinkDesc, final boolean controlDown) {
			switch (_detailLinkDesc.getLinkType()) {
				case 0 ->
					openCustomLinkDialog(_detailLinkDesc);
				case 6, 8, 10 ->
					openLinkDialog(_detailLinkDesc);
				default ->
					detailButtonAction(_detailLinkDesc, controlDown, null);
			}
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("name", getValue(NAME)).toString();
		}

	}

	/**
	 * Asks for a remark and runs the history in the background with a progress dialog; a
	 * cancellation or failure is only logged.
	 */
	private final class HistoryAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		public HistoryAction() {
			super(Labels.historyLabel());
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			if (!EditorControl.stopEditing()) {
				return;
			}
			final String remark = AreaDialog.open(getComponent(), "Historie Bemerkung");
			try {
				SwingWorkers.doInBackgroundVerboseCancellable(
						new HistoryActionTask(remark),
						JDialogs.newVerboseCancellableProgressDialogFactory(getViewContext(), getTitle() + " Historisierung"));
			} catch (final CancellationException cancellationException) {
				Loggers.logIgnoredThrowable(logger, cancellationException);
			} catch (final ExecutionException executionException) {
				Loggers.logHandledThrowable(logger, executionException);
			}
		}

		/**
		 * Reports the result in the progress dialog: 1 row gives "1 Objekt historisiert.", 3 give
		 * "3 Objekte historisiert.", followed by the history number when one exists.
		 */
		private final class HistoryActionTask implements FunctionThatThrows<ProgressTracker, Void, IOException> {

			private final String remark;

			protected HistoryActionTask(final String remark) {
				this.remark = remark;
			}

			@Override
			public Void applyThrows(final ProgressTracker progressTracker) throws IOException {
				final HistoryResult result = doHistoryInternal(remark);
				final int processedRows = result.processedRows();
				if (processedRows > 0) {
					final String msg = processedRows + " Objekt" + (processedRows > 1 ? "e" : "") + " historisiert.";
					progressTracker.info(msg);
				}
				if (result.histNr() != null) {
					progressTracker.info("%nHistorie-Nr. %d".formatted(result.histNr()));
				}
				return null;
			}

		}

	}

	/**
	 * From the keyboard it acts only when isActionKeyPanel confirms this panel. After a failed
	 * delete, or when deleted rows stay visible, the old selection returns. Otherwise the row
	 * above the first deleted one is selected, 4 after deleting view row 5. From row 0 the first
	 * row is selected, or the selection is cleared when the view is empty.
	 */
	private final class DeleteAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		public DeleteAction() {
			super(Labels.deleteLabel());
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			if (!EditorControl.stopEditing()) {
				return;
			}
			if (actionWasTriggereFromPanel(event) && !isActionKeyPanel(false)) {
				return;
			}
			final int firstSelectedViewRowIndex = ViewPanels.selectedViewRowOf(SimpleViewPanel.this);
			saveSelection();
			final int deleted = doDelete(true);
			if (deleted == -1 || getViewModel().isShowDeletedRows()) {
				restoreSelection();
			} else if (firstSelectedViewRowIndex > 0) {
				ViewPanels.selectViewRowOf(SimpleViewPanel.this, firstSelectedViewRowIndex - 1, false);
			} else {
				if (!ViewPanels.selectFirstRowOf(SimpleViewPanel.this)) {
					getOptionalJTable().ifPresent(JTable::clearSelection);
				}
			}
		}

	}

	private final class ValidateAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		public ValidateAction() {
			super(Labels.validateLabel());
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			doValidate();
		}

	}

	private final class ValidateFullAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		public ValidateFullAction() {
			super(Labels.validateFullLabel());
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			doValidateFull();
		}

	}

	private final class HelpAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		private final URI helpUri;

		public HelpAction(final URI _uri) {
			super("Hilfe");
			helpUri = _uri;
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			try {
				Desktop.getDesktop().browse(helpUri);
			} catch (final IOException exc) {
				Global.err(getViewContext(), "Die URI '" + helpUri + "' kann nicht im Browser angezeigt werden.", exc);
			}
		}

	}

	/**
	 * From the keyboard it acts only in the panel isActionKeyPanel confirms; CTRL may bypass the
	 * creator.
	 */
	private final class InsertAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		public InsertAction() {
			super(Labels.insertLabel());
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			if (actionWasTriggereFromPanel(event) && !isActionKeyPanel(true)) {
				return;
			}
			creatorInsert((event.getModifiers() & InputEvent.CTRL_MASK) != 0);
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("Name", getValue("Name")).add("viewName", getViewName()).toString();
		}

	}

	private final class InsertCopyAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		public InsertCopyAction() {
			super(Labels.insertCopyLabel());
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			if (actionWasTriggereFromPanel(event) && !isActionKeyPanel(true)) {
				return;
			}
			doInsertCopy();
		}

	}

	/**
	 * Selection saved by key for reselection after reloads or sorting. The empty selection has
	 * null in all three parts. Equality compares the arrays by content.
	 */
	protected record SavedSelection(Object[][] saveStore, boolean[] saveNew, int[] selectedRows) {

		public static SavedSelection emptySelection() {
			return new SavedSelection(null, null, null);
		}

		@Override
		public boolean equals(final Object other) {
			if (this == other) {
				return true;
			}
			if (other == null || getClass() != other.getClass()) {
				return false;
			}

			final SavedSelection otherSelection = (SavedSelection) other;
			return Arrays.equals(saveStore(), otherSelection.saveStore())
					&& Arrays.equals(saveNew(), otherSelection.saveNew())
					&& Arrays.equals(selectedRows(), otherSelection.selectedRows());
		}

		@Override
		public int hashCode() {
			return 31 * Arrays.hashCode(saveStore) +
					Arrays.hashCode(saveNew) +
					Arrays.hashCode(selectedRows);
		}

		@Override
		public final String toString() {
			return "savStore: " + Arrays.deepToString(saveStore) +
					", saveNew: " + Arrays.toString(saveNew) +
					", selectedRows:" + Arrays.toString(selectedRows);
		}

	}

	/**
	 * Runs Swing's standard copy action with the table as source, so the table's transfer handler
	 * exports the selected rows.
	 */
	private final class CopyAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		public CopyAction() {
			super(Labels.copyLabel());
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK, false));
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			final Action copyAction = TransferHandler.getCopyAction(); // default
			copyAction.actionPerformed(new ActionEvent(
					getCnfTable(),
					ActionEvent.ACTION_PERFORMED,
					(String) copyAction.getValue(NAME),
					EventQueue.getMostRecentEventTime(),
					0));
		}

	}

	/**
	 * Pastes the global copy buffers and passes CTRL on to the copy description.
	 */
	private final class PasteAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		public PasteAction() {
			super(Labels.pasteLabel());
			putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK, false));
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			final boolean ctrl = (event.getModifiers() & InputEvent.CTRL_MASK) != 0;
			doPaste(Global.cbList, false, false, ctrl);
		}

	}

	private final class ImportAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		public ImportAction() {
			super(Labels.importLabel());
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			final boolean ctrl = (event.getModifiers() & InputEvent.CTRL_MASK) != 0;
			doImport(ctrl);
		}

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this).add("Name", getValue("Name")).add("viewName", getViewName()).toString();
		}

	}

	private final class DownAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		public DownAction() {
			super(Labels.downLabel(), XCNFSettings.getInstance().getDownIcon());
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			SimpleViewPanel.this.doDown(event);
		}

	}

	/**
	 * The selection is kept by key while columns are shown or hidden.
	 */
	private final class ExpandReduceAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		@Override
		public void actionPerformed(final ActionEvent event) {
			saveSelection();
			if (myViewModel.isExpanded()) {
				doReduce();
			} else {
				doExpand();
			}
			restoreSelection();
		}

	}

	private final class SaveLayoutAction extends AbstractAction {

		private static final long serialVersionUID = 1L;

		public SaveLayoutAction() {
			super(Labels.saveLayoutLabel());
		}

		@Override
		public void actionPerformed(final ActionEvent event) {
			doSaveLayout();
		}

	}

}
