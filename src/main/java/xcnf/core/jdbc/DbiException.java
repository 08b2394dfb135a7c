/*
 * Carries a failed database operation as an SQLException whose reason is the SQL text, together
 * with its type, row index, and the record key and view name read from the raw model. getMessage
 * chooses the text by type: the cause's message for insert, update and delete, a German permission
 * text for the access types except select, and otherwise the row and SQL.
 */
package xcnf.core.jdbc;

import java.sql.SQLException;
import java.util.Optional;

import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.internal.DbiRawModel;

public final class DbiException extends SQLException {

    private static final long serialVersionUID = 1L;

    /**
     * constants to classify the type of exception
     */
    public enum Type {
        /**
         * ACCESS_SELECT is not in the access branch of getMessage and gets the default row and SQL
         * text.
         */
        UNKNOWN, NON_SQL, VALIDATION, SELECT, INSERT, UPDATE, DELETE, ACCESS_INSERT, ACCESS_UPDATE, ACCESS_DELETE, ACCESS_GRANT, ACCESS_SELECT, SUMMARY
    }

    private final String mySql;

    private final int myRowIndex;

    private final Object[] myKey;

    private final DbiException.Type myType;

    private final boolean inserted;

    private final String myName;
    private final DbiRawModel dbiModel;

    public DbiException(final DbiException.Type type, final String sql, final Throwable cause, final int rowIndex, final DbiRawModel dbiModel, final boolean inserted) {
        super(sql, cause);
        myType = type;
        mySql = sql;
        myRowIndex = rowIndex;
        // The key is read once at construction from the model's row; without a model it is an
        // empty array.
        myKey = dbiModel == null ? new Object[0] : dbiModel.getDbiKey(rowIndex);
        this.inserted = inserted;
        myName = dbiModel == null ? "" : dbiModel.getViewModel().getName();
        this.dbiModel = dbiModel;
    }

    public DbiException(final DbiException.Type type, final String sql) {
        this(type, sql, null, -1, null, false);
    }

    public DbiException(final DbiException.Type type, final String sql, final Throwable cause) {
        this(type, sql, cause, -1);
    }

    public DbiException(final DbiException.Type type, final int rowIndex, final DbiRawModel dbiModel, final boolean newRecord) {
        // The text "keine Berechtigung" takes the place of the SQL here.
        this(type, "keine Berechtigung", null, rowIndex, dbiModel, newRecord);
    }

    public DbiException(final DbiException.Type type, final String sql, final Throwable cause, final int rowIndex) {
        this(type, sql, cause, rowIndex, null, false);
    }

    /**
     * Rewraps an exception for another row, keeping type, SQL, model and insert flag, with the
     * original as cause. Since getSql turns null into "null", a null SQL becomes that text in the
     * copy.
     */
    public static DbiException of(final DbiException dbiException, final int rowIndex) {
        return new DbiException(dbiException.getType(), dbiException.getSql(), dbiException, rowIndex, dbiException.getDbiModel().orElse(null), dbiException.isNew());
    }

    @Override
    public String getMessage() {
        return switch (myType) {
            case INSERT, UPDATE, DELETE -> getCause() == null ? "" : getCause().getMessage();
            case ACCESS_INSERT, ACCESS_UPDATE, ACCESS_DELETE, ACCESS_GRANT -> getAccessMessage();
            default -> getDefaultMessage();
        };
    }

    private String getAccessMessage() {
        StringBuilder msg = new StringBuilder();
        if (!myName.isBlank()) {
            msg.append("View ").append(myName).append(":\n");
        }
        final String accessTypeText = switch (myType) {
            case ACCESS_INSERT -> "zum Einf\u00fcgen";
            case ACCESS_UPDATE -> "zum \u00c4ndern";
            case ACCESS_DELETE -> "zum L\u00f6schen";
            case ACCESS_GRANT -> "zur Rechtevergabe";
            default -> "";
        };
        // Example: ACCESS_UPDATE for view "Orders" at row 3 gives "View Orders:\nKeine
        // Berechtigung zum Ändern von Zeile[3]"; ACCESS_GRANT uses " in " instead of " von ".
        msg.append("Keine Berechtigung ").append(accessTypeText);
        if (myRowIndex != -1) {
            msg.append(myType == Type.ACCESS_GRANT ? " in " : " von ");
            msg.append("Zeile[").append(myRowIndex).append(']');
        }
        return msg.toString();
    }

    private String getDefaultMessage() {
        StringBuilder msg = new StringBuilder();

        // A row index of -1 means no row and drops the prefix; otherwise the result reads like
        // "row[2]: " followed by the SQL.
        if (myRowIndex != -1) {
            msg.append("row[").append(myRowIndex).append("]: ");
        }
        if (mySql != null) {
            msg.append(mySql);
        }
        return msg.toString();
    }

    public String getSql() {
        return mySql == null ? "null" : mySql;
    }

    public int getRowIndex() {
        return myRowIndex;
    }

    public Object[] getKey() {
        // Returns a copy so callers cannot change the stored key.
        return myKey.clone();
    }

    public boolean isNew() {
        return inserted;
    }

    public DbiException.Type getType() {
        return myType;
    }

    public boolean showErr() {
        // Only VALIDATION errors are flagged as not to be shown.
        return myType != Type.VALIDATION;
    }

    private Optional<DbiRawModel> getDbiModel() {
        return Optional.ofNullable(dbiModel);
    }

    public Optional<ViewModel> getViewModel() {
        return dbiModel == null ? Optional.empty() : Optional.ofNullable(dbiModel.getViewModel());
    }
}
