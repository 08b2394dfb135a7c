/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.io;

/**
 * Writes through another output data format; a data object that fails there is handed to
 * {@link #processPatient} instead of ending the import.
 */
public abstract class HospitalOutputDataFormat<T extends OutputDataFormat> implements OutputDataFormat {

	private final T outputDataFormat;

	protected HospitalOutputDataFormat(T outputDataFormat) {
		this.outputDataFormat = outputDataFormat;
	}

	public T getOutputDataFormat() {
		return outputDataFormat;
	}

	/**
	 * Takes care of a data object that could not be written.
	 */
	protected abstract void processPatient(DataObject dob, Exception cause);

	@Override
	public void write(DataObject dob) {
		try {
			outputDataFormat.write(dob);
		} catch (DataFormatException | RuntimeException exc) {
			processPatient(dob, exc);
		}
	}

	@Override
	public void commit() throws DataFormatException {
		outputDataFormat.commit();
	}

	@Override
	public void rollback() throws DataFormatException {
		outputDataFormat.rollback();
	}

	@Override
	public void close() throws DataFormatException {
		outputDataFormat.close();
	}
}
