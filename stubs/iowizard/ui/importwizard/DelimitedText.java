/*
 * Stand-in for outside code that can't be had (the import wizard library), written from this
 * project's callers only.
 */
package iowizard.ui.importwizard;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads delimited text: fields may be quoted with '"' (a doubled quote stands for one) and then
 * hold delimiters and line breaks.
 */
final class DelimitedText {

	private DelimitedText() {
	}

	/**
	 * All records of the file after the first skip lines.
	 */
	static List<String[]> read(Path file, Charset charset, char delimiter, int skip) throws IOException {
		List<String[]> records = new ArrayList<>();
		try (BufferedReader reader = Files.newBufferedReader(file, charset)) {
			for (int i = 0; i < skip; i++) {
				if (reader.readLine() == null) {
					return records;
				}
			}
			List<String> fields = new ArrayList<>();
			StringBuilder field = new StringBuilder();
			boolean quoted = false;
			boolean any = false;
			int c;
			while ((c = reader.read()) != -1) {
				any = true;
				if (quoted) {
					if (c == '"') {
						reader.mark(1);
						if (reader.read() == '"') {
							field.append('"');
						} else {
							reader.reset();
							quoted = false;
						}
					} else {
						field.append((char) c);
					}
				} else if (c == '"' && field.isEmpty()) {
					quoted = true;
				} else if (c == delimiter) {
					fields.add(field.toString());
					field.setLength(0);
				} else if (c == '\n' || c == '\r') {
					if (c == '\r') {
						reader.mark(1);
						if (reader.read() != '\n') {
							reader.reset();
						}
					}
					fields.add(field.toString());
					field.setLength(0);
					records.add(fields.toArray(String[]::new));
					fields.clear();
					any = false;
				} else if (c != '\uFEFF' || !records.isEmpty() || !fields.isEmpty() || !field.isEmpty()) {
					// A byte order mark at the very start is dropped.
					field.append((char) c);
				}
			}
			if (any) {
				fields.add(field.toString());
				records.add(fields.toArray(String[]::new));
			}
		}
		// Blank lines carry no record.
		records.removeIf(record -> record.length == 1 && record[0].isBlank());
		return records;
	}
}
