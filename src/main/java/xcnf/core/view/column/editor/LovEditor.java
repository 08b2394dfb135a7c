/*
 * Edits a table or form cell by letting the user pick a row from a list-of-values (LOV) view,
 * parsed from an editor parameter string. initParams runs first: it splits that string into the
 * LOV view name and a tail, and strips leading brace blocks that carry modifiers, a dialog
 * condition, a starter and an updater. startCellEditing then builds the LOV view panel and
 * restricts its query with bracketed where terms filled from the edited row. It shows the panel in
 * a modal dialog and reads the value back from the model after the LovCmdPanel has written it. The
 * fields myModel, myRow and myColumn must be set before the panel is built, because panel setup,
 * where-clause building and write-back all read them.
 */
package xcnf.core.view.column.editor;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;

import jakarta.annotation.Nonnull;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.awt.Cursors;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.dip.DipException;
import xcnf.core.dip.DipNode;
import xcnf.core.dip.DipParser;
import xcnf.core.dip.DipValue;
import xcnf.core.dip.XcnfParams;
import xcnf.core.jdbc.Dbi;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.util.Utilities;
import xcnf.core.view.ColumnMapper;
import xcnf.core.view.WhereModifier;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.field.EditField;
import xcnf.core.view.column.field.LovField;
import xcnf.core.view.form.pane.MaskField;
import xcnf.core.view.generator.ViewGeneratorException;
import xcnf.core.view.generator.ViewPanelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.cmd.LovCmdPanel;
import xcnf.core.view.panel.filter.AbstractFilter;
import xcnf.core.view.panel.filter.SimpleFilterPanel;
import xcnf.core.view.query.Condition;
import xcnf.core.view.select.SelectModel;
import xcnf.core.view.table.DataModel;

/**
 * Implements WhereModifier because makeLovPanel registers this editor with the LOV view's Dbi,
 * which then calls modifyWhere to add the current whereClause to its queries.
 */
public class LovEditor<T extends MaskField> extends AbstractBasicTextEditorFactory<T> implements WhereModifier {
   private static final long serialVersionUID = 1L;
   
   private static final Logger logger = LoggerFactory.getLogger(LovEditor.class);
   
   /**
    * Delimiter set that initParams uses to cut the LOV view name off the front of the editor
    * parameters.
    */
   public static final String DELIMITING_WHITESPACE = " \t\n\r\f";
   
   private String lovViewName;
   /**
    * Parameter tail left after initParams has removed the view name and the leading brace blocks;
    * it holds the column mapping, the bracketed where terms and the $e / $reset flags.
    */
   protected String lovParams;
   /**
    * Text found between {{ and }}; makeLovPanel passes it to the view generator.
    */
   protected String viewModifier;
   
   /**
    * Raw modifier specs, kept until the first startCellEditing parses them into the arrays below
    * and sets them to null, so parsing happens at most once per spec.
    */
   private String selectModifierSpec;
   private String filterModifierSpec;
   
   /**
    * Empty arrays mean no modifiers; the handle methods return at once in that case.
    */
   private FilterModifier[] filterModifiers = new FilterModifier[0];
   private SelectModifier[] selectModifiers = new SelectModifier[0];
   
   /**
    * Specs from the {/ /} and {: :} blocks, handed to the LovCmdPanel before the dialog opens.
    */
   private String updaterSpec;
   private String starterSpec;
   
   /**
    * Set when lovParams contains $e; the LOV panel is then generated as editable instead of
    * read-only.
    */
   protected boolean lovEditable;
   /**
    * Table that hosts the editor, taken from the edited view panel; reop and the finally block of
    * startCellEditing use it to convert column indexes and re-enter editing.
    */
   private JTable edTable;
   private String whereClause;
   /**
    * True only if the last getWhereClause call produced at least one term; modifyWhere adds
    * whereClause to the query only while this holds.
    */
   private boolean hasTerm;
   /**
    * Set by $reset; setupLovPanel then builds a new LOV panel on every call instead of reusing the
    * first one.
    */
   private boolean resetLovViewPanel;
   private ViewPanel lovViewPanel;
   private LovCmdPanel lovCmdPanel;
   
   /**
    * Cell value read back from the model after the dialog closes, or after Tab/Up/Down in the key
    * handler; getNewValue and updateValue return and store it.
    */
   protected Object result;
   /**
    * Delegate editor used in select mode, built once for the LOV column that maps onto the edited
    * column.
    */
   private Editor selectEditor;
   
   /**
    * Unparsed parameter string from parseParams; initParams reads it lazily.
    */
   protected String editorParams;
   
   private String dipSpec;
   /**
    * Parsed form of dipSpec, built on the first evaluateDip call and reused afterwards.
    */
   private DipNode dipNode;
   
   /**
    * Set by a {ff block; handleFilterModifiers then resets every filter before applying the
    * modifiers.
    */
   private boolean resetFilter;

   /**
    * keyListener starts as null so that the first getTableCellEditorComponent call can detect it,
    * create the key handler and attach the mouse listener exactly once.
    */
   public LovEditor() {
      super();
      keyListener = null;
   }
   
   /**
    * Select mode gets a plain EditField and normal editing gets a LovField; the unchecked cast
    * relies on T accepting both.
    */
   @Override
   public T newDataField() {
      return (T) (isSelectMode ? new EditField() : new LovField());
   }
   
   private void makeKeyListener() {
      keyListener = new KeyPressHandler();
   }
   
   /**
    * Editing is stopped first and the reopen is queued on the event thread, so the new editor
    * component is requested only after the current stop has finished.
    */
   void reopen() {
      stopCellEditing();
      SwingUtilities.invokeLater(this::reop);
   }
   
   /**
    * myColumn is a model index, so it is converted to the table's view index before the editor
    * component is requested again for the same row and value.
    */
   private void reop() {
      int column = edTable.convertColumnIndexToView(myColumn);
      getTableCellEditorComponent(edTable, myValue, true, myRow, column);
      shouldSelectCell(null);
   }
   
   /**
    * The null keyListener doubles as a first-call marker: the flag add makes sure only one mouse
    * listener is attached. In table mode the text field is read-only, so typing cannot change the
    * value and a click reopens the LOV instead.
    */
   @Override
   public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
      boolean add = false;
      if (keyListener == null) {
         makeKeyListener();
         add = true;
      }
      Component component = super.getTableCellEditorComponent(table, value, isSelected, row, column);
      if (isTableModus()) {
         textField.setEditable(false);
         if (add) {
            textField.addMouseListener(new MouseAdapter() {
               @Override
               public void mouseClicked(MouseEvent event) {
                  reopen();
               }
            });
         }
      }
      return component;
   }
   
   /**
    * In select mode, except for LovOrEditor, listeners go to selectEditor because that editor does
    * the editing; getSelectCellEditorComponent must have built it first. The remove method below
    * follows the same rule.
    */
   @Override
   public void addCellEditorListener(CellEditorListener listener) {
      if (isSelectMode && !(this instanceof LovOrEditor)) {
         selectEditor.addCellEditorListener(listener);
      } else {
         super.addCellEditorListener(listener);
      }
   }
   
   @Override
   public void removeCellEditorListener(CellEditorListener listener) {
      if (isSelectMode && !(this instanceof LovOrEditor)) {
         selectEditor.removeCellEditorListener(listener);
      } else {
         super.removeCellEditorListener(listener);
      }
   }
   
   /**
    * Outside select mode a single click starts editing; in select mode it does not.
    */
   @Override
   public boolean editOnClick(boolean selectMode) {
      return !selectMode;
   }
   
   /**
    * Select mode hands over to the delegate editor. Otherwise the hosting JTable is found through
    * the model's view panel, so that edTable is set before super builds the component. Any other
    * model type leaves edTable as it was.
    */
   @Override
   public Component getMaskCellEditorComponent(@Nonnull DataModel model, Object value, boolean selectMode, int row, int column) {
      if (selectMode) {
         return getSelectCellEditorComponent(model, value, row, column);
      }
      ViewPanel viewPanel = switch (model) {
         case ViewModel viewModel -> viewModel.getViewPanel();
         case SelectModel selectModel -> selectModel.getViewModel().getViewPanel();
         default -> null;
      };
      if (viewPanel != null) {
         edTable = viewPanel.getOptionalJTable().orElse(null);
      }
      return super.getMaskCellEditorComponent(model, value, selectMode, row, column);
   }
   
   /**
    * Stores the cell coordinates and switches to select mode. The delegate editor is built only on
    * the first call from a fresh read-only LOV panel in the edited column's view context; later
    * calls reuse it for every row.
    */
   private Component getSelectCellEditorComponent(DataModel model, Object value, int row, int column) {
      initParams();
      myModel = model;
      myValue = value;
      isSelectMode = true;
      myRow = row;
      myColumn = column;
      if (selectEditor == null) {
         ViewPanel lovEditorViewPanel = generateLovEditorViewPanel(getEditDesc().getViewModel().getViewContext());
         setSelectionMode(lovEditorViewPanel);
         ViewModel lovEditorViewModel = lovEditorViewPanel.getViewModel();
         selectEditor = createLovEditor(lovEditorViewModel);
      }
      return selectEditor.getMaskCellEditorComponent(model, value, true, row, column, getMaskField());
   }
   
   /**
    * The panel is generated without data and with a LovCmdPanel; it serves only as the source of
    * the LOV view model for createLovEditor.
    */
   private ViewPanel generateLovEditorViewPanel(ViewContext viewContext) {
      return ViewPanelGenerator
            .generator(viewContext)
            .viewName(lovViewName)
            .cmdPanel(LovCmdPanel.class, lovParams)
            .readOnly()
            .noData()
            .generateViewPanel();
   }
   
   /**
    * Single selection ensures that at most one LOV row can be chosen for write-back.
    */
   protected void setSelectionMode(ViewPanel lovEditorPanel) {
      lovEditorPanel.getOptionalJTable().ifPresent(table -> table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION));
   }
   
   /**
    * Forwarded to the delegate in select mode so that its selection rules apply, following the
    * same rule as the listener methods.
    */
   @Override
   public boolean shouldSelectCell(EventObject anEvent) {
      if (isSelectMode && !(this instanceof LovOrEditor)) {
         return selectEditor.shouldSelectCell(anEvent);
      }
      return super.shouldSelectCell(anEvent);
   }
   
   @Override
   public boolean skipNotification() {
      return true;
   }
   
   /**
    * Only select mode forwards the flag; in normal mode this does nothing.
    */
   @Override
   public void setEditing(boolean editing) {
      if (isSelectMode) {
         selectEditor.setEditing(editing);
      }
   }
   
   /**
    * Only stored here; parsing waits for initParams, which may need a database lookup.
    */
   @Override
   public void parseParams(String params) {
      editorParams = params;
   }
   
   /**
    * Runs its body only once, because lovParams is non-null afterwards. A leading "{" means the
    * real parameters are read from xcnf_column through getParams. The first token becomes the view
    * name, and one delimiter after it is skipped. Example: "CUST {{ v }} id cust_id" gives view
    * "CUST" and tail "{{ v }} id cust_id". The tail must be non-empty, or charAt(0) throws.
    */
   protected final void initParams() {
      if (lovParams != null) {
         return;
      }
      String params = editorParams.startsWith("{") ? getParams(editorParams) : editorParams;
      
      int start = Utilities.skipDelimiters(DELIMITING_WHITESPACE, params, 0);
      int end = Utilities.skipNonDelimiters(DELIMITING_WHITESPACE, params, start);
      lovViewName = params.substring(start, end);
      lovParams = params.substring(end + 1).trim();
      
      char firstChar = lovParams.charAt(0);
      // A block whose second character is not handled leaves lovParams unchanged and the default
      // branch ends the loop, so such a block stays in front of the column mapping.
      while (firstChar == '{') {
         char nextChar = lovParams.charAt(1);
         switch (nextChar) {
            case '{':
               initializeViewModifier();
               break;
            case 'f':
               initializeFilterModifier();
               break;
            case 's':
               initializeSelectModifier();
               break;
            case 'd':
               initializeSelectDialogModifier();
               break;
            case ':':
               initializeStarterSpec();
               break;
            case '/':
               initalizeUpdaterSpec();
               break;
            default:
               firstChar = ' ';
               continue;
         }
         // Each handler has consumed its block, so the next block's first character is read again;
         // the starter and updater handlers do not trim, so a following block is recognised only
         // without leading whitespace.
         firstChar = lovParams.charAt(0);
      }
      // Both flags are found with contains, anywhere in the remaining tail.
      if (lovParams.contains("$e")) {
         lovEditable = true;
      }
      if (lovParams.contains("$reset")) {
         resetLovViewPanel = true;
      }
   }
   
   /**
    * Looks for the first "}}" from index 2. The substring drops "{{" and one character after it,
    * plus one character before "}}", so single spaces are expected. Example: "{{ abc }} id" finds
    * pos 7, so viewModifier is "abc" and the tail is "id". Without a closing "}}" an exception is
    * thrown.
    */
   protected void initializeViewModifier() {
      if (lovParams.charAt(1) != '{') {
         return;
      }
      int length = lovParams.length() - 1;
      for (int pos = 2; pos < length; pos++) {
         if (lovParams.charAt(pos) == '}' && lovParams.charAt(pos + 1) == '}') {
            viewModifier = lovParams.substring(3, pos - 1);
            lovParams = lovParams.substring(pos + 3).trim();
            return;
         }
      }
      throw new IllegalArgumentException("missing closing }} in editor params: " + lovParams);
   }
   
   /**
    * Handles the form "{s spec}". The spec starts after "{s " and runs to the matching brace, so
    * nested option braces stay inside it. One character after the brace is skipped before the tail
    * is trimmed.
    */
   private void initializeSelectModifier() {
      if (lovParams.charAt(1) != 's') {
         return;
      }
      int endPos = findClosingBrace(lovParams, 1);
      selectModifierSpec = lovParams.substring(3, endPos);
      lovParams = lovParams.substring(endPos + 2).trim();
   }

   /**
    * Finds the '}' that closes a brace, counting nested pairs by recursion. For "{s a{v x} b}"
    * called with 1: the nested '{' at 4 comes before the '}' at 8, so the call for 4 returns 8,
    * and the search from 8 returns 11. Returns -1 when no '}' follows.
    */
   private static int findClosingBrace(String params, int startPos) {
      int beginPos = params.indexOf('{', startPos + 1);
      int endPos = params.indexOf('}', startPos + 1);
      if (beginPos == -1 || (endPos != -1 && endPos < beginPos)) {
         return endPos;
      }
      endPos = findClosingBrace(params, beginPos);
      return findClosingBrace(params, endPos);
   }

   /**
    * A second 'f' ("{ff ...}") makes the filters reset first, and the prefix length is chosen to
    * match. When several f blocks appear, the spec and resetFilter of the last one win.
    */
   private void initializeFilterModifier() {
      if (lovParams.charAt(1) != 'f') {
         return;
      }
      int endPos = findClosingBrace(lovParams, 1);
      boolean forceFilter = lovParams.charAt(2) == 'f';
      resetFilter = forceFilter;
      filterModifierSpec = lovParams.substring(forceFilter ? "{ff ".length() : "{f ".length(), endPos);
      lovParams = lovParams.substring(endPos + 2).trim();
   }
   
   /**
    * Handles "{d expr}"; the expression decides in startCellEditing whether the select dialog
    * opens first.
    */
   private void initializeSelectDialogModifier() {
      if (lovParams.charAt(1) != 'd') {
         return;
      }
      int endPos = findClosingBrace(lovParams, 1);
      dipSpec = lovParams.substring(3, endPos);
      lovParams = lovParams.substring(endPos + 2).trim();
   }
   
   /**
    * Repeats until parseFilterModifier has used up the spec and set it to null. The spec is then
    * cleared so that later startCellEditing calls keep the parsed array.
    */
   private void parseFilterModifiers(ViewModel lovModel, DataModel editModel) {
      List<FilterModifier> parsedFilterModifiers = new ArrayList<>();
      FilterModifier filterModifier = parseFilterModifier(lovModel, editModel);
      while (filterModifier != null) {
         parsedFilterModifiers.add(filterModifier);
         filterModifier = parseFilterModifier(lovModel, editModel);
      }
      filterModifiers = parsedFilterModifiers.toArray(FilterModifier[]::new);
      filterModifierSpec = null;
   }
   
   private FilterModifier parseFilterModifier(ViewModel lovModel, DataModel editModel) {
      if (filterModifierSpec == null) {
         return null;
      }
      FilterModifier filterModifier = new FilterModifier();
      int pos, pos2, onPos0, onPos1, onPos, startPos = 0;
      try {
         pos = filterModifierSpec.indexOf('{');
         pos2 = filterModifierSpec.indexOf('@');
         if (pos == -1 && pos2 == -1) {
            throw new ParseException(filterModifierSpec, 0);
         }
         // The '@' form is chosen when '@' comes before any '{'.
         if (pos2 != -1 && (pos == -1 || pos2 < pos)) {
            String columnName = filterModifierSpec.substring(0, pos2).trim();
            filterModifier.lovColumn = lovModel.findColumn(columnName);
            // The flag is the first '0' or '1' after '@', so the source column name ends there.
            // Example: "name @cust 1" gives lovColumn "name", srcColumn "cust", filterOn true and
            // an empty tail, which becomes null.
            onPos0 = filterModifierSpec.indexOf('0', pos2);
            onPos1 = filterModifierSpec.indexOf('1', pos2);
            onPos = -1;
            if (onPos0 != -1 && onPos1 != -1) {
               onPos = onPos0 < onPos1 ? onPos0 : onPos1;
            } else if (onPos0 != -1) {
               onPos = onPos0;
            } else if (onPos1 != -1) {
               onPos = onPos1;
            }
            if (onPos == -1) {
               throw new ParseException(filterModifierSpec, -1);
            }
            columnName = filterModifierSpec.substring(pos2 + 1, onPos).trim();
            filterModifier.srcColumn = editModel.findColumn(columnName);
            if (filterModifier.srcColumn == -1) {
               throw newUnkownColumnException(columnName, pos2 + 1);
            }
            filterModifier.filterOn = "1".equals(filterModifierSpec.substring(onPos, onPos + 1));
            filterModifierSpec = filterModifierSpec.substring(onPos + 1).trim();
            if (filterModifierSpec.isEmpty()) {
               filterModifierSpec = null;
            }
            return filterModifier;
         }
         String columnName = filterModifierSpec.substring(0, pos).trim();
         filterModifier.lovColumn = lovModel.findColumn(columnName);
         if (filterModifier.lovColumn == -1) {
            throw newUnkownColumnException(columnName, 0);
         }
         // Only the option letter 'i' is accepted. The expression runs from pos+3 to the first
         // '}', so it cannot contain braces. Example: "code{i $x} 1" gives spec "$x", the flag is
         // found at index 11, and the tail is empty.
         if (filterModifierSpec.charAt(pos + 1) != 'i') {
            throw new ParseException(filterModifierSpec, pos + 1);
         }
         int endPos = filterModifierSpec.indexOf('}', pos);
         if (endPos == -1) {
            throw new ParseException(filterModifierSpec, pos);
         }
         filterModifier.spec = filterModifierSpec.substring(pos + 3, endPos);
         filterModifier.node = null;
         String onStr = filterModifierSpec.substring(endPos + 2).trim();
         filterModifier.filterOn = onStr.startsWith("1");
         startPos = endPos + 2;
         while (filterModifierSpec.charAt(startPos) != '1'
         && filterModifierSpec.charAt(startPos) != '0') {
            startPos++;
         }
      } catch (ParseException exc) {
         throw new IllegalArgumentException("can't parse FilterModifier: " + filterModifierSpec, exc);
      }
      startPos++;
      filterModifierSpec = filterModifierSpec.substring(startPos).trim();
      if (filterModifierSpec.isEmpty()) {
         filterModifierSpec = null;
      }
      return filterModifier;
   }
   
   private static ParseException newUnkownColumnException(String columnName, int pos) {
      return new ParseException("unknown lov column: " + columnName, pos);
   }
   
   /**
    * Collects modifiers until the spec is used up, then clears the spec so that parsing is done
    * once.
    */
   private void parseSelectModifiers(ViewModel lovModel) throws ParseException {
      List<SelectModifier> modifiers = new ArrayList<>();
      SelectModifier mod = parseSelectModifier(lovModel);
      while (mod != null) {
         modifiers.add(mod);
         mod = parseSelectModifier(lovModel);
      }
      selectModifiers = modifiers.toArray(SelectModifier[]::new);
      selectModifierSpec = null;
   }
   
   /**
    * Reads one "lovCol{v ..}{e ..}{n ..}{m ..}" group, with options in any order. Only whitespace
    * may separate options; any other text ends the group, and the next one begins after the last
    * '}'. Example: "st{v 1}{e 1} x{v 2}" yields st, then x. An unknown column escapes as
    * ParseException, while bad braces or options become IllegalStateException.
    */
   private SelectModifier parseSelectModifier(ViewModel lovModel) throws ParseException {
      if (selectModifierSpec == null) {
         return null;
      }
      SelectModifier mod = new SelectModifier();
      int endPos = 0, pos, startPos = 0;
      try {
         pos = selectModifierSpec.indexOf('{');
         if (pos == -1) {
            throw new IllegalArgumentException();
         }
         String columnName = selectModifierSpec.substring(0, pos).trim();
         mod.lovColumn = lovModel.findColumn(columnName);
         if (mod.lovColumn == -1) {
            throw newUnkownColumnException(columnName, pos);
         }
         while (selectModifierSpec.charAt(pos) == '{') {
            endPos = selectModifierSpec.indexOf('}', pos);
            if (endPos == -1) {
               throw new IllegalArgumentException();
            }
            char type = selectModifierSpec.charAt(pos + 1);
            String spec = selectModifierSpec.substring(pos + 3, endPos);
            switch (type) {
               case 'v' -> {
                  mod.valueSpec = spec;
                  mod.valueNode = null;
               }
               case 'e' -> {
                  mod.enabledSpec = spec;
                  mod.enabledNode = null;
               }
               case 'n' -> {
                  mod.negatedSpec = spec;
                  mod.negatedNode = null;
               }
               case 'm' -> {
                  mod.modifierSpec = spec;
                  mod.modifierNode = null;
               }
               default ->
                  throw new IllegalArgumentException("invalid option: " + type);
            }
            pos = selectModifierSpec.indexOf('{', endPos);
            if (pos == -1 || !StringUtils.isBlank(selectModifierSpec.substring(endPos + 1, pos))) {
               break;
            }
         }
      } catch (IllegalArgumentException exc) {
         throw new IllegalStateException(
               String.format("can't parse %s specification: %s", SelectModifier.class.getSimpleName(), selectModifierSpec),
               exc);
      }
      startPos = endPos + 1;
      selectModifierSpec = selectModifierSpec.substring(startPos).trim();
      if (selectModifierSpec.isEmpty()) {
         selectModifierSpec = null;
      }
      return mod;
   }
   
   /**
    * Handles "{/ spec /}" the same way as the view modifier; the tail after "/}" and one more
    * character is not trimmed.
    */
   private void initalizeUpdaterSpec() {
      if (lovParams.charAt(1) != '/') {
         return;
      }
      int length = lovParams.length() - 1;
      for (int pos = 2; pos < length; pos++) {
         if (lovParams.charAt(pos) == '/' && lovParams.charAt(pos + 1) == '}') {
            updaterSpec = lovParams.substring(3, pos - 1);
            lovParams = lovParams.substring(pos + 3);
            return;
         }
      }
      throw new IllegalArgumentException("missing closing /} in editor params: " + lovParams);
   }
   
   /**
    * Handles "{: spec :}" in the same way, with ":}" as the closing mark.
    */
   private void initializeStarterSpec() {
      if (lovParams.charAt(1) != ':') {
         return;
      }
      int length = lovParams.length() - 1;
      for (int pos = 2; pos < length; pos++) {
         if (lovParams.charAt(pos) == ':' && lovParams.charAt(pos + 1) == '}') {
            starterSpec = lovParams.substring(3, pos - 1);
            lovParams = lovParams.substring(pos + 3);
            return;
         }
      }
      throw new IllegalArgumentException("missing closing :} in editor params: " + lovParams);
   }
   
   /**
    * The first token (the "{" marker) is skipped, and the second token must have the form
    * view.column. That column's editor_params are read from xcnf_column, and a missing row gives
    * an empty string. An SQLException becomes an IllegalStateException.
    */
   private String getParams(String spec) {
      StringTokenizer tokenizer = new StringTokenizer(spec);
      tokenizer.nextToken();
      String token = tokenizer.nextToken();
      int pos = token.indexOf('.');
      if (pos == -1) {
         throw new IllegalArgumentException("can't find character '.' in " + token);
      }
      String viewName = token.substring(0, pos);
      String columnName = token.substring(pos + 1);
      try {
         String cmd = "select editor_params from xcnf_column where view_name=? and column_name=?";
         return SqlExecutor.selectOptionalValue(getViewContext(), 
            "select editor_params from xcnf_column where view_name=? and column_name=?", 
            String.class, viewName, columnName).orElse("");
      } catch (SQLException failure) {
         throw new IllegalStateException(failure);
      }
   }

   /**
    * Returns true when a new panel was built: on the first call, or on every call when $reset is
    * set. initParams and the cell coordinates must be in place first, because makeLovPanel reads
    * them.
    */
   protected final boolean setupLovPanel() {
      if (resetLovViewPanel || lovViewPanel == null) {
         lovViewPanel = makeLovPanel();
         return true;
      }
      return false;
   }
   
   /**
    * The generated panel is editable only when $e was given.
    */
   private ViewPanel makeLovPanel() {
      ViewPanel lovEditorViewPanel = ViewPanelGenerator
            .generator(getViewContext())
            .viewName(getLovViewName())
            .readOnly(!lovEditable)
            .noData()
            .viewModifier(viewModifier)
            .cmdPanel(LovCmdPanel.class, lovParams)
            .generateViewPanel();
      lovEditorViewPanel.preventDefaultLink();
      // With a Dbi present, LOV queries are narrowed through modifyWhere instead of a Condition
      // passed to refresh.
      Dbi dbi = lovEditorViewPanel.getViewModel().getDbi();
      if (dbi != null) {
         dbi.setWhereModifier(this);
      }
      // The LovCmdPanel learns whether the edited cell is not-null, but only when a model is
      // already known.
      if (myModel != null && lovEditorViewPanel.getCmdPanel() instanceof LovCmdPanel lovEditorCmdPanel) {
         lovEditorCmdPanel.setNotNull(myModel.isNotNull(myRow, myColumn));
      }
      // init runs before single selection is set on the table.
      lovEditorViewPanel.init();
      setSelectionMode(lovEditorViewPanel);
      return lovEditorViewPanel;
   }
   
   /**
    * Narrows the LOV with the where clause built for the given row. Exactly one matching row is
    * written back at once through doUpdate(true), and the method returns true. Zero or several
    * rows write nothing and return false.
    */
   public boolean assignSingleValue(DataModel model, int row, int column) {
      try {
         initParams();
         myModel = model;
         myRow = row;
         myColumn = column;
         setupLovPanel();
         /* WhereClause für den LovViewPanel erzeugen */
         whereClause = getWhereClause();
         // Without a Dbi, the where clause is passed directly as the refresh Condition; with one,
         // the condition is null and modifyWhere adds the clause.
         Dbi dbi = lovViewPanel.getViewModel().getDbi();
         lovViewPanel.getViewModel().refresh(Condition.of(dbi != null ? null : whereClause));
      } catch (IOException exc) {
         throw new IllegalStateException(exc);
      }
      if (lovViewPanel.getViewModel().getRowCount() == 1) {
         LovCmdPanel cmd = (LovCmdPanel) lovViewPanel.getCmdPanel();
         cmd.setEditingTable(edTable, myModel, myRow, myColumn);
         if (updaterSpec != null) {
            cmd.setUpdater(updaterSpec);
         }
         cmd.doUpdate(true);
         return true;
      }
      return false;
   }
   
   /**
    * Sets whereClause to 1=0, which no row satisfies, and clears the selection, so doUpdate(true)
    * runs with no LOV row selected. With a Dbi, modifyWhere adds the clause only while hasTerm is
    * still true from an earlier getWhereClause.
    */
   public void setNull(DataModel model, int row, int column) {
      initParams();
      myModel = model;
      myRow = row;
      myColumn = column;
      setupLovPanel();
      whereClause = "1=0";
      try {
         Dbi dbi = lovViewPanel.getViewModel().getDbi();
         lovViewPanel.getViewModel().refresh(Condition.of(dbi != null ? null : whereClause));
      } catch (IOException exc) {
         throw new IllegalStateException(exc);
      }
      lovViewPanel.getOptionalJTable().ifPresent(JTable::clearSelection);
      LovCmdPanel cmd = (LovCmdPanel) lovViewPanel.getCmdPanel();
      cmd.setEditingTable(edTable, myModel, myRow, myColumn);
      if (updaterSpec != null) {
         cmd.setUpdater(updaterSpec);
      }
      cmd.doUpdate(true);
   }
   
   /**
    * Main editing path. It builds the panel and applies the select modifiers, then builds the
    * where clause. It shows either the select dialog or refreshed data, then wires the command
    * panel. The modal dialog is opened next, and the result is read back once it closes.
    * EditorControl.push and pop bracket the dialog, and every exit path pops.
    */
   @Override
   public void startCellEditing() {
      initParams();
      boolean cancelled = false;
      try {
         EditorControl.push();
         setupLovPanel();
         lovCmdPanel = (LovCmdPanel) lovViewPanel.getCmdPanel();
         lovCmdPanel.setEnvironment(edTable, myModel, myRow);
         // Select modifiers need the LOV view model, so they are parsed here rather than in
         // initParams.
         if (selectModifierSpec != null) {
            parseSelectModifiers(lovViewPanel.getViewModel());
         }
         handleSelectModifiers();
         /* WhereClause für den LovViewPanel erzeugen */
         whereClause = getWhereClause();
         boolean showSelectDialog = dipSpec != null && evaluateDip(myModel, myRow);
         Window owner = getLovEditorOwner();
         // Either the {d expression is true, or the view wants selection first and no where term
         // narrowed the query.
         if (showSelectDialog || lovViewPanel.getViewDesc().isSelectFirst() && !hasTerm) {
            if (owner instanceof JDialog dialog) {
               lovViewPanel.setParentDialog(dialog);
            }
            lovViewPanel.showSelectDialog();
         } else {
            lovViewPanel.getViewModel().refresh();
         }

         // Select mode only starts the panel; normal editing gives the command panel the starter,
         // the target cell and the updater so that it can write the chosen row back.
         if (isSelectMode && !(this instanceof LovOrEditor)) {
            lovViewPanel.start();
         } else {
            if (starterSpec != null) {
               lovCmdPanel.setStarter(starterSpec);
            }
            lovCmdPanel.setEditingTable(edTable, myModel, myRow, myColumn);
            if (updaterSpec != null) {
               lovCmdPanel.setUpdater(updaterSpec);
            }
         }
         JDialog dialog = createLovEditorDialog(owner);
         Utilities.centerDialogToReference(dialog, textField != null ? textField : getOwnField());
         // Filter modifiers are applied after the dialog is built and before it is shown;
         // handleFilterModifiers starts the panel again with the new filters.
         if (filterModifierSpec != null) {
            parseFilterModifiers(lovViewPanel.getViewModel(), myModel);
         }
         handleFilterModifiers();
         lovViewPanel.getOptionalJTable().ifPresent(JComponent::requestFocus);
         Cursors.setDefaultCursor();
         // Blocks until the modal dialog is closed.
         showLovEditorDialog(dialog);
         EditorControl.pop();
         // The command panel writes into the model, so the new value is read from the cell; select
         // mode keeps no result.
         result = isSelectMode ? null : myModel.getValueAt(myRow, myColumn);
         cancelled = lovCmdPanel.isCancelled();
         Component editorComponent = getEditorComponent();
         if (editorComponent != null) {
            editorComponent.requestFocus();
         }
         if (cancelled) {
            cancelCellEditing();
         } else {
            stopCellEditing();
         }
      } catch (IOException | DipException | ViewGeneratorException | ParseException e) {
         EditorControl.pop();
         cancelCellEditing();
         throw new IllegalStateException(e);
      } finally {
         Cursors.setDefaultCursor();
         // In table mode, unless the edit was cancelled, editing restarts on the same cell through
         // a synthetic event with click count 2, and the caret goes back to the start.
         if (isTableModus()) {
            int tableIndex = edTable.convertColumnIndexToView(myColumn);
            MouseEvent evt = new MouseEvent(edTable, 0, 0L, 0, 0, 0, 2, false);
            if (tableIndex != -1 && !cancelled) {
               edTable.editCellAt(myTable.convertRowIndexToView(myRow), tableIndex, evt);
               adjustField();
            }
         }
      }
   }
   
   /**
    * Owner order: the LovField's own owner, then the window holding the mask field, then the main
    * frame.
    */
   private final Window getLovEditorOwner() {
      T maskField = getMaskField();
      if (maskField instanceof LovField lovField && lovField.getOwner() != null) {
         return lovField.getOwner();
      }
      Window maskFieldWindow = maskField == null ? null
            : xcnf.core.swing.SwingUtilities.getWindow(maskField.getComponent());
      return maskFieldWindow != null ? maskFieldWindow : Global.getMainFrame();
   }
   
   /**
    * select(0, 0) leaves no text selected and puts the caret at the start.
    */
   final void adjustField() {
      textField.requestFocus();
      textField.select(0, 0);
   }
   
   /**
    * Each call binds fresh XcnfParams to the edited model and row. The expressions are parsed only
    * once and then evaluated with the new params. Results go to the LOV column descriptor as a
    * select value, enabled flag, negated flag and modifier. A result of type 100 leaves that
    * setting unchanged. myModel must be a ViewModel.
    */
   private void handleSelectModifiers() throws DipException {
      if (selectModifiers.length == 0) {
         return;
      }
      ViewModel dst = lovViewPanel.getViewModel();
      for (SelectModifier selectModifier: selectModifiers) {
         selectModifier.xcnfParams = new XcnfParams((ViewModel) myModel);
         selectModifier.xcnfParams.setRow(myRow);
         if (selectModifier.valueSpec != null && selectModifier.valueNode == null) {
            selectModifier.valueNode = DipParser.parseExpr(selectModifier.valueSpec, selectModifier.xcnfParams);
         }
         if (selectModifier.enabledSpec != null && selectModifier.enabledNode == null) {
            selectModifier.enabledNode = DipParser.parseExpr(selectModifier.enabledSpec, selectModifier.xcnfParams);
         }
         if (selectModifier.negatedSpec != null && selectModifier.negatedNode == null) {
            selectModifier.negatedNode = DipParser.parseExpr(selectModifier.negatedSpec, selectModifier.xcnfParams);
         }
         if (selectModifier.modifierSpec != null && selectModifier.modifierNode == null) {
            selectModifier.modifierNode = DipParser.parseExpr(selectModifier.modifierSpec, selectModifier.xcnfParams);
         }
         AbstractColumnDesc lovColumnDesc = dst.getColumnDesc(selectModifier.lovColumn);
         if (selectModifier.valueNode != null) {
            DipValue res = selectModifier.valueNode.evaluate(selectModifier.xcnfParams);
            if (res.getType() != 100) {
               lovColumnDesc.loadSelectValue(res.getValue() == null ? null : String.valueOf(res.getValue()));
            }
         }
         if (selectModifier.enabledNode != null) {
            DipValue res = selectModifier.enabledNode.evaluate(selectModifier.xcnfParams);
            // Type 2 results are cast straight to Boolean; other types go through toBoolean.
            if (res.getType() == 2) {
               lovColumnDesc.setEnabled((Boolean) res.getValue());
            } else if (res.getType() != 100) {
               lovColumnDesc.setEnabled(toBoolean(res.getValue()));
            }
         }
         if (selectModifier.negatedNode != null) {
            DipValue res = selectModifier.negatedNode.evaluate(selectModifier.xcnfParams);
            if (res.getType() == 2) {
               lovColumnDesc.setNegated((Boolean) res.getValue());
            } else if (res.getType() != 100) {
               lovColumnDesc.setNegated(toBoolean(res.getValue()));
            }
         }
         if (selectModifier.modifierNode != null) {
            DipValue res = selectModifier.modifierNode.evaluate(selectModifier.xcnfParams);
            if (res.getType() != 100) {
               lovColumnDesc.setModifier(Modifier.of(res.getValue() == null ? null : String.valueOf(res.getValue())));
            }
         }
      }
      lovViewPanel.showSelectOn();
   }
   
   /**
    * Numbers count as true only when intValue() is 1, so 1.7 is true and 2 is false. Strings count
    * as true for "true" in any case or "1". Null and any other type are false.
    */
   private static boolean toBoolean(Object value) {
      if (value instanceof Number decimalValue) {
         return decimalValue.intValue() == 1;
      }
      if (value instanceof String stringValue) {
         return "true".equalsIgnoreCase(stringValue) || "1".equals(stringValue);
      }
      return false;
   }
   
   /**
    * {ff resets every filter first. Each modifier then sets its LOV column filter, either to the
    * value of the edited row's source column or to the result of an expression. Expressions are
    * parsed once with params created from the first call's model, and their row is updated every
    * call. The model is remapped and the panel restarted afterwards.
    */
   private void handleFilterModifiers() throws DipException {
      if (filterModifiers.length == 0) {
         return;
      }
      SimpleFilterPanel filterPanel = (SimpleFilterPanel) lovViewPanel.getFilterPanel();
      if (resetFilter) {
         List<AbstractFilter> filters = filterPanel.getAllFilter();
         filters.forEach(AbstractFilter::reset);
         SimpleFilterPanel.clearStatus(filters);
      }
      for (FilterModifier filterModifier: filterModifiers) {
         if (filterModifier.srcColumn != -1) {
            Object value = myModel.getValueAt(myRow, filterModifier.srcColumn);
            filterPanel.setFilter(filterModifier.lovColumn, value, filterModifier.filterOn);
         } else {
            if (filterModifier.node == null) {
               filterModifier.xcnfParams = new XcnfParams((ViewModel) myModel);
               filterModifier.node = DipParser.parseExpr(filterModifier.spec, filterModifier.xcnfParams);
            }
            filterModifier.xcnfParams.setRow(myRow);
            DipValue res = filterModifier.node.evaluate(filterModifier.xcnfParams);
            filterPanel.setFilter(filterModifier.lovColumn, res.getValue(), filterModifier.filterOn);
         }
      }
      lovViewPanel.getViewModel().remap(true);
      lovViewPanel.start();
   }
   
   /**
    * The dialog is modal, so showing it blocks the caller; the panel is told about its parent
    * dialog, and pack sizes the dialog to its content.
    */
   protected final JDialog createLovEditorDialog(Window owner) {
      JDialog dialog = new JDialog(owner, Dialog.DEFAULT_MODALITY_TYPE);
      lovViewPanel.setParentDialog(dialog);
      dialog.setTitle(lovViewPanel.getViewDesc().getViewTitle());
      dialog.getContentPane().add(lovViewPanel.getComponent());
      dialog.pack();
      return dialog;
   }
   
   /**
    * setVisible returns only after the modal dialog closes, and dispose then releases its window
    * resources.
    */
   protected void showLovEditorDialog(JDialog dialog) {
      dialog.setVisible(true);
      dialog.dispose();
   }
   
   /**
    * Callback from the LOV Dbi. It adds " where " or "\n  and " before whereClause depending on
    * whether the query already has a WHERE clause, and returns whether it has one now. Example:
    * "select * from t", false and "a = 1" become "select * from t where a = 1", true.
    */
   @Override
   public boolean modifyWhere(StringBuilder query, boolean containsWhere) {
      if (hasTerm) {
         query.append(containsWhere ? "\n  and " : " where ");
         query.append(whereClause);
         return true;
      }
      return containsWhere;
   }
   
   /* Erzeugung des Lov Filters aus der Where Klausel */
   public final String getWhereClause() {
      hasTerm = false;
      if (myModel instanceof ViewModel viewModel) {
         boolean opened = false;
         boolean sFlag = false;
         boolean isSuperUser = ViewContexts.isSuperUser(viewModel.getViewContext());
         if (isSuperUser) {
            logger.trace("I am superuser.");
         }
         StringBuilder term = new StringBuilder();
         StringBuilder whereClauseBuilder = new StringBuilder();
         for (String token : Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().split(lovParams)) {
            // The "]" check runs before the append, and opening happens after it, so bracket
            // tokens never enter the term text.
            if (opened && "]".equals(token)) {
               logger.trace("end of term encountered: {}", term);
               opened = false;
               if (sFlag && isSuperUser) {
                  logger.trace("skipped term: {}", term);
               } else {
                  String whereTerm = Utilities.buildWhere(term.toString(), '@', (ViewModel) myModel, myRow, true);
                  term.setLength(0);
                  if (whereTerm != null) {
                     if (whereClauseBuilder.length() > 0) {
                        whereClauseBuilder.append(" and ");
                     }
                     whereClauseBuilder.append(whereTerm);
                     hasTerm = true;
                  } else {
                     logger.trace("term erased");
                  }
               }
            }
            if (opened) {
               term.append(' ').append(token);
            }
            if ("[".equals(token)) {
               opened = true;
               sFlag = false;
               term.setLength(0);
            } else if ("[s".equals(token)) {
               opened = true;
               sFlag = true;
               term.setLength(0);
            }
         }
         return whereClauseBuilder.toString();
      }
      return "";
   }
   
   /**
    * No validation is done; the value comes from the chosen LOV row.
    */
   @Override
   protected final String checkValue() {
      return null;
   }
   
   @Override
   protected Object getNewValue() {
      return result;
   }
   
   @Override
   protected void updateValue() {
      myValue = result;
   }
   
   /**
    * Select mode returns the delegate's value, following the same rule as the listener methods.
    */
   @Override
   public Object getCellEditorValue() {
      if (isSelectMode && !(this instanceof LovOrEditor)) {
         return selectEditor.getCellEditorValue();
      }
      return super.getCellEditorValue();
   }
   
   /**
    * Finds the LOV column that feeds the edited column, and builds an editor from that column's
    * editor factory or, failing that, from its SQL type. A mapping starting with "$all $except" is
    * resolved through ColumnMapper. Otherwise the tokens are read as source and destination pairs,
    * and bracketed where terms are skipped.
    */
   private Editor<?> createLovEditor(ViewModel lovEditorViewModel) {
      LegacyEditorFactory<MaskField, MaskField> editorFactoryLegacy;
      Editor<?> newEditor;
      
      String srcColumn = "";
      if (lovParams.startsWith("$all $except")) {
         ColumnMapper.ColumnMap columnMap = ColumnMapper.map(lovEditorViewModel, myModel, lovParams);
         int[] srcIndex = columnMap.getSrcIndex();
         int[] dstIndex = columnMap.getDstIndex();
         srcColumn = "<unknown>";
         // Looks for the mapping entry whose destination is the edited column's index; if none is
         // found, "<unknown>" makes the lookup below fail.
         for (int k = 0; k < dstIndex.length; k++) {
            if (dstIndex[k] == getEditDesc().columnIndex) {
               srcColumn = lovEditorViewModel.getColumnName(srcIndex[k]);
               break;
            }
         }
      } else {
         Iterator<String> splittedLovEditorParams = Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().split(lovParams).iterator();
         while (splittedLovEditorParams.hasNext()) {
            srcColumn = splittedLovEditorParams.next();
            // Bracketed terms are skipped up to "]". $-tokens other than $null are passed over,
            // and "." as a destination repeats the source name. Example: "[ a = @b ] id cid name
            // ." when editing "name" gives source "name". The token list must end with complete
            // pairs.
            if (srcColumn.charAt(0) != '$') {
               for (; "[".equals(srcColumn) || "[s".equals(srcColumn); srcColumn = splittedLovEditorParams.next()) {
                  for (; !"]".equals(srcColumn); srcColumn = splittedLovEditorParams.next());
               }
            } else if (!("$null".equals(srcColumn))) {
               continue;
            }
            String dstColumn = splittedLovEditorParams.next();
            if (".".equals(dstColumn)) {
               dstColumn = srcColumn;
            }
            if (dstColumn.equals(getEditDesc().getColumnName())) {
               break;
            }
         }
      }
      // Without a matching pair, the last source read is used, and the lookup fails only if the
      // LOV view lacks that column.
      int index = lovEditorViewModel.findColumn(srcColumn);
      if (index == -1) {
         throw new IllegalStateException("can't find srcColumn " + srcColumn);
      }
      AbstractColumnDesc columnDesc = lovEditorViewModel.getColumnDesc(index);
      editorFactoryLegacy = Editors.createEditorFactory(getViewContext(), columnDesc.editorFactoryType, columnDesc.editorFactoryParams);
      if (editorFactoryLegacy != null) {
         // Factories of the newer EditorFactory type get the whole column descriptor; older ones
         // get only the parameter string.
         if (editorFactoryLegacy instanceof EditorFactory<?, ?> editorFactory) {
            newEditor = editorFactory.getEditor(getViewContext(), columnDesc);
         } else {
            newEditor = editorFactoryLegacy.getEditor(getViewContext(), columnDesc.editorFactoryParams);
         }
      } else {
         Editor editor;
         // Without a factory, TIMESTAMP gets a date editor, NUMERIC a long editor with the
         // column's params, and any other type a text editor.
         switch (columnDesc.getSqlType()) {
            case Types.TIMESTAMP:
               editor = Editors.initalizeEditor(getViewContext(), new DateEditor(), null);
               break;
            case Types.NUMERIC:
               editor = Editors.initalizeEditor(getViewContext(), new LongEditor(), columnDesc.editorFactoryParams);
               break;
            default:
               editor = Editors.createTextEditor(getViewContext(), null);
         }
         newEditor = editor;
      }
      // The delegate is bound to the LOV view model, not to the edited model.
      newEditor.setViewModel(lovEditorViewModel);
      return newEditor;
   }
   
   public final String getLovViewName() {
      return lovViewName;
   }
   
   /**
    * Null until setupLovPanel, makeLovPanel or getLovCmdPanel has built a panel.
    */
   public final ViewPanel getLovPanel() {
      return lovViewPanel;
   }
   
   /**
    * Builds a fresh LOV panel on first use, without setupLovPanel's reuse check, and caches its
    * command panel. The OK button is enabled only when the panel's "modified" property turns
    * false.
    */
   public LovCmdPanel getLovCmdPanel() {
      if (lovCmdPanel == null) {
         initParams();
         lovViewPanel = makeLovPanel();
         lovCmdPanel = (LovCmdPanel) lovViewPanel.getCmdPanel();
         lovViewPanel.addPropertyChangeListener("modified", evt -> {
            lovCmdPanel.setOkButtonActionEnabled(Boolean.FALSE.equals(evt.getNewValue()));
         });
      }
      return lovCmdPanel;
   }
   
   /**
    * True only when the expression yields Boolean true. The parsed node is cached for later rows,
    * and a DipException is reported through Global.err and counts as false.
    */
   private boolean evaluateDip(DataModel model, int row) {
      try {
         XcnfParams dipParams = new XcnfParams((ViewModel) model);
         dipParams.setRow(row);
         if (dipNode == null) {
            dipNode = DipParser.parseExpr(dipSpec, dipParams);
         }
         DipValue dipResult = dipNode.evaluate(dipParams);
         Object resultValue = dipResult.getValue();
         return (resultValue instanceof Boolean boolResult && boolResult);
      } catch (DipException exc) {
         Global.err(getViewContext(), "can't enable/disable mask", exc);
      }
      return false;
   }
   
   /**
    * One filter setting: the LOV column to filter, plus either a source column of the edited row
    * or, when srcColumn is -1, a DIP expression with its parsed node and params.
    */
   private static final class FilterModifier {
      int lovColumn = -1;
      int srcColumn = -1;
      
      String spec;
      
      XcnfParams xcnfParams;
      DipNode node;
      
      boolean filterOn;
      
      FilterModifier() {}
   }
   
   /**
    * Per-column settings for the LOV select panel. Each spec is parsed lazily into its node, and
    * xcnfParams is replaced on every handleSelectModifiers call.
    */
   private static final class SelectModifier {
      int lovColumn = -1;
      
      XcnfParams xcnfParams;
      
      String valueSpec;
      String enabledSpec;
      String negatedSpec;
      String modifierSpec;
      
      DipNode valueNode;
      DipNode enabledNode;
      DipNode negatedNode;
      DipNode modifierNode;
      
      SelectModifier() {}
   }
   
   /**
    * Enter stops editing and selects the cell, and notifies listeners only if the stop succeeded,
    * then clears ignoreEnter. In table mode with a ViewModel, Down without Alt reopens the LOV.
    * Alt+Down and Alt+Left/Right fall through to the Tab/Up branch, which stores the cell value
    * and moves to the next cell.
    */
   private class KeyPressHandler extends KeyAdapter {
      
      @Override
      public void keyPressed(KeyEvent keyEvent) {
         if (keyEvent.isConsumed()) {
            return;
         }
         if (keyEvent.getKeyChar() == '\n' && !keyEvent.isConsumed()) {
            keyEvent.consume();
            boolean stopped = stopCellEditing();
            selectCell();
            if (stopped) {
               EditorControl.notifyListeners(!ignoreEnter);
            }
            ignoreEnter = false;
         } else {
            if (!isTableModus() || !(myModel instanceof ViewModel)) {
               return;
            }
            int code = keyEvent.getKeyCode();
            switch (code) {
               case KeyEvent.VK_DOWN:
                  if (!keyEvent.isAltDown()) {
                     result = myModel.getValueAt(myRow, myColumn);
                     reopen();
                     return;
                  }
               // Plain Left and Right are ignored; with Alt held they continue into the Tab/Up
               // handling below.
               case KeyEvent.VK_LEFT:
               case KeyEvent.VK_RIGHT:
                  if (!keyEvent.isAltDown()) {
                     return;
                  }
               case KeyEvent.VK_TAB:
               case KeyEvent.VK_UP:
                  result = myModel.getValueAt(myRow, myColumn);
                  keyEvent.consume();
                  editNext(keyEvent);
                  break;
               default:
                  return;
            }
         }
      }
   }
}
