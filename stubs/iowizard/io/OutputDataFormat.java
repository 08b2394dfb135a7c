/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.io;

/**
 * Target of an import: takes data objects one by one; commit or rollback ends the run, close frees
 * the target.
 */
public interface OutputDataFormat {

	void write(DataObject dob) throws DataFormatException;

	void commit() throws DataFormatException;

	void rollback() throws DataFormatException;

	void close() throws DataFormatException;
}
