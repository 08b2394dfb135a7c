/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.io;

import java.io.IOException;

/**
 * Makes the output data format for one import run.
 */
public interface OutputDataFormatFactory {

	OutputDataFormat makeOutputDataFormat() throws IOException;
}
