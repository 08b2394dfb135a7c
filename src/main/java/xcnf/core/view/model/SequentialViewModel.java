package xcnf.core.view.model;

import java.io.IOException;

import xcnf.core.swing.Cancellable;

/**
 * A view model read row by row, e.g. for an export of many rows: {@link #rewind(Cancellable)},
 * then {@link #next(boolean)} while {@link #hasMore()}.
 */
public interface SequentialViewModel extends ViewModel {

    /**
     * Starts reading again from the first row.
     */
    void rewind(Cancellable cancellable) throws IOException;

    /**
     * The loop of the class comment stops when this is false.
     */
    boolean hasMore();

    /**
     * Moves to the next row.
     *
     * @param fire whether listeners are told
     * @return whether there was a next row
     */
    boolean next(boolean fire);

    int getCurrentRow();

    /**
     * @return the value of the column in the current row
     */
    Object getValueAt(int columnIndex);

    /**
     * Releases the resources used for reading.
     */
    void close();
}
