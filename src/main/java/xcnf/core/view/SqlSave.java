package xcnf.core.view;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;

import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContextSupplier;
import xcnf.core.context.ViewContexts;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.view.generator.ViewCache;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/**
 * Base class for saving view layouts and types to the database. Subclasses build the SET part of
 * an update statement with the {@code save...} methods and store it with
 * {@link #saveLayoutTransactional(ViewContext, String, String)}.
 */
public abstract class SqlSave {

  /**
   * Layout context stored in the CONTEXT column of the layout table.
   */
  public String layoutContext = "*";

  /**
   * {@code true} if the next layout value is the first one, i.e. no separating comma is needed.
   */
  protected boolean firstLayoutValue;

  /**
   * {@code true} if the next type value is the first one, i.e. no separating comma is needed.
   */
  protected boolean firstTypeValue;

  protected SqlSave() {
  }

  /**
   * Saves the layout to the database in a transaction and invalidates the view cache. If called on
   * the EDT, the work is done by the background executor and awaited, else it is done directly.
   *
   * @param context
   * @param viewName
   * @param updateLayoutStmt
   * @throws IllegalStateException
   */
  final void saveLayoutTransactional(ViewContext context, String viewName, String updateLayoutStmt) {
    // don't block the EDT with database work
    if(SwingUtilities.isEventDispatchThread()) {
      // Both failure paths below wrap into IllegalStateException, so callers on the EDT and off it
      // see the same exception type.
      try {
        context.getInstance(ViewContextSupplier.class).getBackgroundExecutorService()
            .submit(() -> {
              // This may already throw IllegalStateException; get() then rewraps it in an
              // ExecutionException, which is wrapped again below.
              saveLayoutTransactionalAndInvalidateViewCache(context, viewName, updateLayoutStmt);
              // use get and catch errors (e.g. in executeCmd)
            }).get();
      } catch(ExecutionException failure) {
        throw newSaveLayoutFailure(failure);
      } catch(InterruptedException failure) {
        // The interrupt flag is restored before throwing so that code further up the thread can
        // still see the interruption.
        Thread.currentThread().interrupt();
        throw newSaveLayoutFailure(failure);
      }
    }
    // run directly if already off the EDT
    else {
      try {
        // Off the EDT the save runs on the caller's thread, so the caller stays blocked until the
        // transaction ends.
        saveLayoutTransactionalAndInvalidateViewCache(context, viewName, updateLayoutStmt);
      } catch(Exception failure) {
        throw newSaveLayoutFailure(failure);
      }
    }
  }

  /**
   * @param context
   * @param viewName
   * @param updateLayoutStmt
   * @throws IllegalStateException
   */
  private void saveLayoutTransactionalAndInvalidateViewCache(ViewContext context, String viewName,
      String updateLayoutStmt) {
    try {
      // The layout rows are written inside one transaction; the cache is invalidated only after it
      // succeeds, so a failed save keeps the old cached view.
      ViewContexts.applyInTransaction(context,
          dataSource -> this.saveLayout(context, viewName, updateLayoutStmt));
      context.getInstance(ViewCache.class).invalidate(viewName);
    } catch(Exception failure) {
      throw newSaveLayoutFailure(failure);
    }
  }

  /**
   * Every save failure uses the same message with the cause attached, so the cause chain has to be
   * read to tell the reasons apart.
   */
  private static IllegalStateException newSaveLayoutFailure(Exception failure) {
    return new IllegalStateException("can't save layout", failure);
  }

  /**
   * @param context
   * @param viewName
   * @param updateLayoutStmt
   * @return null
   * @throws IOException
   * @throws SQLException
   */
  private Void saveLayout(ViewContext context, String viewName, String updateLayoutStmt)
      throws IOException, SQLException {
    // The update runs first; if it already hits the user's row, the query below finds that row and
    // case 1 applies it once more.
    SqlExecutor.executeCmd(context, updateLayoutStmt);
    // the user's layout profile and the default profile 0 are read
    String userLayoutProfile = ViewContexts.getUserLayoutProfileFor(context);
    ViewModelGenerator<?> vmg = ViewModelGenerator.generator(context).viewName("XCNF_VIEW_LAYOUT");
    // The view name and context are quoted with escapeQuotes, but the profile value is placed into
    // the statement unquoted, so it must be a plain number.
    vmg.where("VIEW_NAME='" + escapeQuotes(viewName) + "'")
        .andWhere("CONTEXT='" + escapeQuotes(this.layoutContext) + "'")
        .andWhere("PROFILE_NR in (" + userLayoutProfile + ",0)");
    ViewModel viewModel = vmg.generateViewModel();
    // More than two rows are not handled; the method then returns without further changes.
    switch(viewModel.getRowCount()) {
      // no layout stored for this view yet:
      // insert one, save it and then run the layout update on it
      case 0 ->  {
        // The new row is saved first, so the update statement has a row it can match before it
        // runs again.
        insertLayout(viewModel, viewName);
        viewModel.save(/* withRefresh= */ false);
        SqlExecutor.executeCmd(context, updateLayoutStmt);
        // The refresh reloads the values the update wrote, because the model was saved without a
        // refresh.
        viewModel.refresh();
      }
      // one layout found: update it or copy it to the user's profile
      case 1 -> saveLayout(viewModel, viewName, updateLayoutStmt, userLayoutProfile);
      // default and user layout found: delete the user layout if it equals the default
      case 2 -> cmpDeleteLayout(viewModel);
    }
    return null;
  }

  /**
   * @param viewModel
   * @param viewName
   * @param updateLayoutStmt
   * @param userLayoutProfile
   */
  private void saveLayout(ViewModel viewModel, String viewName, String updateLayoutStmt,
      String userLayoutProfile) throws IOException, SQLException {
    // the retrieved profile
    Integer profileNr = ViewModels.getValueAt(viewModel, 0, "PROFILE_NR", Integer.class);
    // the found layout is the user's own: just apply the update
    if(userLayoutProfile.equals(profileNr.toString())) {
      // The user already owns this layout, so the update is applied once more and no copy is made.
      SqlExecutor.executeCmd(viewModel.getViewContext(), updateLayoutStmt);
    }
    // default profile must be copied to user profile before user saves his layout
    else {
      // 1st: insert new record
      insertLayout(viewModel, viewName);
      // 2nd: first record is the default layout, second is the new user record
      copyLayout(viewModel);
      // 3rd: store in database, apply the update, then reload from database
      viewModel.save(/* withRefresh= */ false);
      // The update runs after the save, because the copied user row must exist in the database
      // before it can be matched.
      SqlExecutor.executeCmd(viewModel.getViewContext(), updateLayoutStmt);
      viewModel.refresh();
      // 4th: if the user layout doesn't differ from the default, delete it again
      cmpDeleteLayout(viewModel);
    }
  }

  /**
   * Copies all attributes from master to user layout.
   *
   * @param viewModel
   */
  private static void copyLayout(ViewModel viewModel) {
    // PROFILE_NR is skipped, so the new row keeps the user's profile set by insertLayout and does
    // not become a second default row.
    int profileNrIndex = viewModel.findColumn("PROFILE_NR");
    int columns = viewModel.getColumnCount();
    for(int k = 0; k < columns; k++) {
      if(k != profileNrIndex) {
        // Row 0 must be the default layout and row 1 the inserted user row; this order is assumed,
        // not checked.
        Object value = viewModel.getValueAt(0, k);
        viewModel.setValueAt(value, 1, k);
      }
    }
  }

  /**
   * Inserts a new, empty layout record with the correct profile nr, view name and context.
   *
   * @param viewModel
   * @param viewName
   */
  private void insertLayout(ViewModel viewModel, String viewName) {
    // Only the key columns are set here; copyLayout or the update statement fills in the others.
    int row = viewModel.insertRow();
    Integer profileNr = ViewContexts.getUserLayoutProfileNrFor(viewModel.getViewContext());
    ViewModels.setValueAt(viewModel, profileNr, row, "PROFILE_NR");
    ViewModels.setValueAt(viewModel, viewName, row, "VIEW_NAME");
    ViewModels.setValueAt(viewModel, this.layoutContext, row, "CONTEXT");
  }

  /**
   * Deletes the user layout row if it equals the default one, apart from profile and position.
   *
   * @param model
   * @throws IOException
   */
  private static void cmpDeleteLayout(ViewModel model) throws IOException {
    // The row with profile 0 is the default, the other one is the user layout; only the latter is
    // deleted.
    assert model.getRowCount() > 1;
    int userRow = Integer.valueOf(0).equals(ViewModels.getValueAt(model, 0, "PROFILE_NR", Integer.class)) ? 1 : 0;
    int columns = model.getColumnCount();
    int profileNrIndex = model.findColumn("PROFILE_NR");
    // don't test these, because position can vary
    int xPosIndex = model.findColumn("X_POS");
    int yPosIndex = model.findColumn("Y_POS");
    for(int columnIndex = 0; columnIndex < columns; columnIndex++) {
      // PROFILE_NR and position values are left out of the comparison
      if(columnIndex != profileNrIndex && columnIndex != xPosIndex && columnIndex != yPosIndex) {
        // Objects.equals treats two nulls as equal, so columns that are null in both rows count as
        // the same.
        Object obj0 = model.getValueAt(0, columnIndex);
        Object obj1 = model.getValueAt(1, columnIndex);
        if(!Objects.equals(obj0, obj1))
          // at least one difference found, interrupt comparison and skip model deletion
          return;
      }
    }
    // no difference found, the user row can be deleted
    model.deleteRow(userRow);
    // The delete is saved without a refresh, so the model still holds the remaining row as loaded.
    model.save(/* withRefresh= */ false);
  }

  /**
   * Appends {@code dbColumn='value'} to the layout update statement, or {@code dbColumn=null} if
   * the value is null or empty.
   *
   * @param updateLayoutStmt
   * @param dbColumn used for UPDATE statement
   * @param value to be set
   */
  void saveString(StringBuilder updateLayoutStmt, String dbColumn, String value) {
    // The separator is added before anything else, so every field, including a null one, takes
    // exactly one slot in the list.
    resetFirstLayoutValueOrAppendSeparatingComma(updateLayoutStmt);
    updateLayoutStmt.append(dbColumn);
    if(value != null && !value.isEmpty()) {
      // An empty string is stored as null, so the database never holds an empty value for these
      // columns.
      updateLayoutStmt.append("='").append(escapeQuotes(value)).append('\'');
    } else {
      updateLayoutStmt.append("=null");
    }
  }

  /**
   * Appends {@code dbColumn='value'} to the type update statement, or {@code dbColumn=null} if the
   * value is null or empty.
   *
   * @param updateTypeStmt
   * @param dbColumn used for UPDATE statement
   * @param value defined value or null to reset the defined value
   */
  protected void saveTypeString(StringBuilder updateTypeStmt, String dbColumn, String value) {
    resetFirstTypeValueOrAppendSeparatingComma(updateTypeStmt);
    updateTypeStmt.append(dbColumn).append('=');
    if(value != null && !value.isEmpty()) {
      updateTypeStmt.append('\'').append(escapeQuotes(value)).append('\'');
    } else {
      // StringBuilder appends a null String as the text "null", so this gives dbColumn=null.
      updateTypeStmt.append((String) null);
    }
  }

  /**
   * Doubles single quotes so that the value can be placed inside an SQL string literal.
   *
   * @param value
   * @return value with doubled single quotes
   */
  private static String escapeQuotes(String value) {
    // String.valueOf turns a null value into the text "null" instead of throwing; for example
    // O'Neil becomes O''Neil.
    return String.valueOf(value).replace("'", "''");
  }

  /**
   * Appends {@code dbColumn=value} to the layout update statement.
   *
   * @param updateLayoutStmt
   * @param dbColumn used for UPDATE statement
   * @param value to be set
   */
  void saveInt(StringBuilder updateLayoutStmt, String dbColumn, int value) {
    resetFirstLayoutValueOrAppendSeparatingComma(updateLayoutStmt);
    updateLayoutStmt.append(dbColumn).append('=').append(String.valueOf(value));
  }

  /**
   * Appends {@code dbColumn=value} to the type update statement.
   *
   * @param updateTypeStmt
   * @param dbColumn used for UPDATE statement
   * @param value to be set
   */
  protected void saveTypeInt(StringBuilder updateTypeStmt, String dbColumn, int value) {
    // Ints are written without quotes; for example 42 gives col=42.
    saveTypeInt(updateTypeStmt, dbColumn, String.valueOf(value));
  }

  /**
   * Appends {@code dbColumn=value} to the type update statement, or {@code dbColumn=null} if the
   * value equals {@code nvl}.
   *
   * @param updateTypeStmt
   * @param dbColumn used for UPDATE statement
   * @param value to be set
   * @param nvl value that is stored as null
   */
  protected void saveTypeInt(StringBuilder updateTypeStmt, String dbColumn, int value, int nvl) {
    // The sentinel is stored as null; for example with nvl -1, the value -1 gives col=null and 5
    // gives col=5.
    saveTypeInt(updateTypeStmt, dbColumn, value == nvl ? null : String.valueOf(value));
  }

  /**
   * Appends {@code dbColumn=value} to the type update statement.
   *
   * @param updateTypeStmt
   * @param dbColumn used for UPDATE statement
   * @param value to be set
   */
  private void saveTypeInt(StringBuilder updateTypeStmt, String dbColumn, String value) {
    resetFirstTypeValueOrAppendSeparatingComma(updateTypeStmt);
    // A null value is appended as the text "null", which gives col=null.
    updateTypeStmt.append(dbColumn).append('=').append(value);
  }

  /**
   * Appends {@code dbColumn='1'} to the layout update statement, or {@code dbColumn=null} if
   * {@code hasValue} is {@code false}.
   *
   * @param updateLayoutStmt
   * @param dbColumn
   * @param hasValue
   */
  void saveBoolean(StringBuilder updateLayoutStmt, String dbColumn, boolean hasValue) {
    resetFirstLayoutValueOrAppendSeparatingComma(updateLayoutStmt);
    // Booleans are stored as the string '1' or as null, never as '0'.
    updateLayoutStmt.append(dbColumn).append('=').append(hasValue ? "'1'" : "null");
  }

  /**
   * Resets first and add separating comma to the resulting update-statement. The resulting
   * update-update looks like: <br>
   * {@code updatePart1, updatePart2} <br>
   * where the update statement doesn't look like ', updatePart1, updatePart2', because the update
   * part (spaltenName = 'newValue') is generated in every method.
   *
   * @param updateLayoutStmt update statement
   */
  private void resetFirstLayoutValueOrAppendSeparatingComma(StringBuilder updateLayoutStmt) {
    // Subclasses must set firstLayoutValue to true before building each statement; otherwise it
    // begins with a comma.
    if(this.firstLayoutValue) {
      this.firstLayoutValue = false;
    } else {
      updateLayoutStmt.append(',');
    }
  }

  /**
   * Resets first and add separating comma to the resulting update-statement. The resulting
   * update-update looks like: <br>
   * {@code updatePart1, updatePart2} <br>
   * if {@code firstTypeValue} is set to {@code true} when starting SQL update statement generation.
   *
   * @param updateTypeStmt update statement
   */
  private void resetFirstTypeValueOrAppendSeparatingComma(StringBuilder updateTypeStmt) {
    // The same rule applies to firstTypeValue, which is kept apart so that the layout and type
    // statements can be built at the same time.
    if(this.firstTypeValue) {
      this.firstTypeValue = false;
    } else {
      updateTypeStmt.append(',');
    }
  }

  @Override
  public boolean equals(Object object) {
    if(this == object)
      return true;
    // The classes must match exactly, so two subclasses with the same context are not equal.
    if(object == null || getClass() != object.getClass())
      return false;
    SqlSave that = (SqlSave) object;
    return Objects.equals(this.layoutContext, that.layoutContext);
  }

  @Override
  public int hashCode() {
    // Only layoutContext decides equality; the first-value flags are left out, because they change
    // while a statement is built.
    return 31 + Objects.hash(this.layoutContext);
  }

}
