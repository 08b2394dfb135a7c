/*
 * Parses a text mapping of column names between a source and a destination table model, then uses
 * it to paste selected rows, copy one row or clear destination columns. parseParams fills a list
 * of paste descriptions, each a tag with parallel source and destination name lists, plus an
 * optional per-tag Paster built from a braced class name. paste, transfer and reset each pick a
 * description by tag through acceptPasteSource and turn names into column indices via
 * getModelIndex. paste and transfer also drop unresolved pairs with reduce before moving values.
 * The index arrays and row count stay in fields, so getSrcIndices, getDstIndices and getPastedRows
 * report the most recent call, and parseParams must run first for any tag to match.
 */
package xcnf.core.view;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.IntStream;

import javax.swing.JTable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.util.Loggers;
import xcnf.core.view.link.ViewSatellite;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.paster.Paster;
import xcnf.core.view.table.ExtendedTableModel;

public final class CopyDesc {

	/*
	 * ---------------------------
	 * members
	 * ---------------------------
	 */

	private static final Logger logger = LoggerFactory.getLogger(CopyDesc.class);

	private static final String DOUBLE_QUOTE = "\"";

	/**
	 * Context handed to ViewContexts.newInstanceOf when parseParams builds a Paster; the paste
	 * itself gives the paster the destination model's context instead.
	 */
	private final ViewContext srcViewContext;

	/**
	 * Descriptions in parse order; acceptPasteSource returns a position in this list, so earlier
	 * entries win when several tags fit.
	 */
	private final List<PasteDescription> pasteDescriptions = new ArrayList<>();

	/**
	 * Only tags declared in front of a braced paster block get an entry; a later block naming the
	 * same tag replaces the earlier paster.
	 */
	private final Map<String, Paster> pasteDescriptionTagToPasterMap = new HashMap<>();

	/**
	 * Parallel to myDstIndex: position i maps source column mySrcIndex[i] to destination column
	 * myDstIndex[i]; both are overwritten by each paste and transfer, and myDstIndex also by
	 * reset.
	 */
	private int[] mySrcIndex;

	private int[] myDstIndex;

	/**
	 * Rows the last paste added, measured as destination row count after the paste minus before.
	 */
	private int pastedRows;

	/*
	 * ---------------------------
	 * constructors
	 * ---------------------------
	 */

	public CopyDesc(ViewContext srcViewContext) {

		this.srcViewContext = srcViewContext;
	}

	/*
	 * ---------------------------
	 * methods
	 * ---------------------------
	 */

	/**
	 * Sets the internal paste mappings.<br>
	 * There can be multiple copy descriptions in {@code params}. Their mappings will be collected and used by 'paste' and 'reset'.
	 * 
	 * @param params a summary with details of the mapping rules to use
	 */
	public void parseParams(String params) {

		// Input is read token by token on whitespace: one or more tags, then '[', an optional '{
		// PasterClass args }' block, then source/destination name pairs up to ']'. For example 'a
		// b [ id . :zip code ]' gives descriptions a and b mapping id to id and :zip to code.
		try { try (Scanner scanner = new Scanner(params)) {
			int endPos = 0;
			Pattern defaultDelim = scanner.delimiter();
			while (scanner.hasNext()) {
				String token = scanner.next();
				List<String> srcNames = new ArrayList<>();
				List<String> dstNames = new ArrayList<>();
				int index = this.pasteDescriptions.size();
				// Every tag before '[' gets its own description, but all of them hold the same
				// srcNames and dstNames lists, so the pairs added below appear under each tag.
				do {
					this.pasteDescriptions.add(new PasteDescription(token, srcNames, dstNames));
				} while (scanner.hasNext() && !"[".equals( token = scanner.next() ));
				if (!"[".equals( token )) throw new ParseException("missing [", -1);
				if (!scanner.hasNext()) throw new ParseException("missing mapping assignments", -1);
				// check if a paster has to be constructed
				token = scanner.next();
				if ("{".equals( token )) {
					// find the paster
					String pasterClass = scanner.next();
					// The braces are found in the raw string, not through the scanner, searching
					// from the end of the previous block so each group finds its own braces.
					int startPos = params.indexOf('{', endPos);
					endPos = params.indexOf('}', startPos);
					if (startPos >= 0 && endPos > 0 && endPos > startPos) {
						String subParams = params.substring(startPos+1, endPos).trim();
						int pos = subParams.indexOf(' ');

						// Drops the first word, the paster class name, so the paster sees only its
						// own arguments; '{ MyPaster x y }' gives 'x y'.
						if (pos != -1)
							subParams = subParams.substring(pos).trim();

						Paster paster = ViewContexts.newInstanceOf(this.srcViewContext, pasterClass, Paster.class);
						paster.parseParams(subParams);

						int size = this.pasteDescriptions.size();
						for (int pasteDescriptionIndex = index; pasteDescriptionIndex < size; pasteDescriptionIndex++) {
							String tag = this.pasteDescriptions.get(pasteDescriptionIndex).tag;
							this.pasteDescriptionTagToPasterMap.put(tag, paster);
						}
					}
					// The scanner still stands at the class name; the block was already handled
					// through the substring, so its tokens are skipped up to the closing '}'.
					while (!"}".equals(token) && scanner.hasNext()) {
						token = scanner.next();
					}
					if (!scanner.hasNext()) throw new ParseException("missing mapping assignments", -1);
					token = scanner.next();
				}
				// check for remark comment
				while (!"]".equals(token)) {
					// A token starting with '--' discards the rest of its line, so remarks may sit
					// between pairs.
					if (token.startsWith("--")) {
						if (!scanner.hasNextLine()) throw newMissingClosingBracketException();
						// remark line completely ignored
						scanner.nextLine();
						if (!scanner.hasNext()) throw newMissingClosingBracketException();
						token = scanner.next();
						continue;
					}
					if (token.startsWith("\"")) {
						// A quoted name with spaces spans several tokens: text up to the next
						// quote is read with a quote delimiter, then the default delimiter is
						// restored and the closing-quote token consumed. For '"first name"' the
						// tokens '"first' and ' name' join into 'first name'.
						if (!token.endsWith("\"")) {
							String end = scanner.useDelimiter("\"").next();
							scanner.useDelimiter(defaultDelim).next();
							token = token.substring(1) + end;
						} else {
							token = token.substring(1, token.length() - 1);
						}
					}
					srcNames.add(token);
					String srcToken = token;
					token = scanner.next();
					if (token.startsWith("\"")) {
						if (!token.endsWith("\"")) {
							String end = scanner.useDelimiter("\"").next();
							scanner.useDelimiter(defaultDelim).next();
							token = token.substring(1) + end;
						} else {
							token = token.substring(1, token.length() - 1);
						}
					}
					// A '.' destination repeats the source name without a leading ':', so ':zip .'
					// maps satellite column zip to destination column zip.
					if (".".equals(token)) {
						token = srcToken.charAt(0) == ':' ? srcToken.substring(1) : srcToken;
					}
					dstNames.add(token);
					if (!scanner.hasNext()) throw newMissingClosingBracketException();
					token = scanner.next();
				}
			}
		} } catch (ParseException | InstantiationException | IllegalAccessException | ClassNotFoundException exc) {
			// Parse and paster creation failures surface as one unchecked exception that carries
			// the full input.
			throw new IllegalArgumentException("can't parse params:\n" + params, exc);
		}
	}

	private static ParseException newMissingClosingBracketException() {
		
		return new ParseException("missing ]", -1);
	}

	public boolean paste(JTable table, int[] selected, String tag, ExtendedTableModel srcModel, ViewModel dstModel,
			boolean noRowSelection,
			boolean bypassAccCtrl, boolean ctrl) {

		logger.debug("About to paste selected rows '{}' from source '{}' to destination model '{}'.", selected, srcModel, dstModel);
		// Access is checked on the model passed in, while rows are later pasted into its base
		// model.
		boolean pasteDenied = !bypassAccCtrl && !dstModel.canInsert(true);
		if (pasteDenied) {
			logger.debug("Paste denied on destination model '{}'.", dstModel);
			return false;
		}
		int link = this.acceptPasteSource(tag);
		// An unmatched tag returns true without touching any model, whereas a denied paste returns
		// false.
		if (link == -1) return true;
		this.pastedRows = 0;
		ViewModel baseDstModel = dstModel.getBaseModel();
		PasteDescription pasteDescription = this.pasteDescriptions.get(link);
		Paster paster = this.pasteDescriptionTagToPasterMap.get(pasteDescription.tag);
		if (paster != null) {
			logger.debug("Paster to use: {}", paster);
			paster.setViewContext(baseDstModel.getViewContext());
			// With a paster and a ViewModel source, the paster may swap the source for a derived
			// model, and column names are then resolved against that derived model.
			if (srcModel instanceof ViewModel) {
				ViewModel srcViewModel = (ViewModel)srcModel;
				try {
					srcModel = paster.getDerivedModel(srcViewModel);
				} catch (IOException failure) {
					Loggers.logMaskedThrowable(logger, failure);
					return true; // stop processing
				}
			}
		}
		List<String> srcName = pasteDescription.srcColumns;
		List<String> dstName = pasteDescription.dstColumns;

		// synchronize both columns if identifier '$all' is found

		expandAllExcept(srcModel, srcName, dstName);
		this.mySrcIndex =    getModelIndex(srcModel, srcName);
		this.myDstIndex = getModelIndex(baseDstModel,dstName);
		this.reduce();

		int[] present = null;
		int rows = baseDstModel.getRowCount();
		try {
			// Listeners stay off for the whole paste and are switched back on in finally even if
			// the paste throws.
			baseDstModel.disableListeners(true);
			if (paster != null) {
				present = paster.paste(baseDstModel, selected, srcModel, null, this.mySrcIndex, this.myDstIndex, noRowSelection, true, bypassAccCtrl, ctrl);
			} else {
				present =       baseDstModel.paste(srcModel, null, this.mySrcIndex, this.myDstIndex, true,          bypassAccCtrl);
			}
			this.pastedRows = baseDstModel.getRowCount() - rows;
		} finally {
			baseDstModel.disableListeners(false);
		}

		if (!noRowSelection && table != null && present != null) {
			try {
				// valueIsAdjusting batches the added intervals; entries of present equal to -1 are
				// skipped, the rest are taken as table row indices.
				table.getSelectionModel().setValueIsAdjusting(true);
				Arrays.stream(present)
					.filter(index -> index != -1)
					.forEach(index -> table.getSelectionModel().addSelectionInterval(index, index));
			} finally {
				table.getSelectionModel().setValueIsAdjusting(false);
			}
		}
		return false;
	}

	private static void expandAllExcept(ExtendedTableModel srcModel, List<String> srcColumn, List<String> dstColumn) {

		// Only the first '$all' entry is expanded.
		int size = srcColumn.size();
		if (size == 0) return;
		IntStream.range(0, size)
			.filter(index -> "$all".equals(srcColumn.get(index)))
			.findFirst()
			.ifPresent(index -> expandAllExceptColumns(srcModel, srcColumn, dstColumn, index));
	}

	private static void expandAllExceptColumns(ExtendedTableModel srcModel, List<String> srcColumn, List<String> dstColumn, int allIndex) {

		// synchronize destination list from source list

		int columns = srcModel.getColumnCount();
		// Appends each source column not yet named, mapped to a destination of the same name;
		// names listed explicitly keep their own mapping, which lets them be excluded with '-'.
		for (int k = 0; k < columns; k++) {
			String srcColumnName = srcModel.getColumnName(k);
			if (!srcColumn.contains(srcColumnName)) {
				srcColumn.add(srcColumnName);
				dstColumn.add(srcColumnName);
			}
		}

		// remove unmapped destation columns
		for (int i = 1; i < srcColumn.size(); i++) {
			String dstColumnName = dstColumn.get(i);
			// Pairs whose destination is '-' are removed, and allIndex is shifted to keep pointing
			// at '$all'. With source columns id, name, secret and mapping '$all . secret -', the
			// lists grow to [$all, secret, id, name] and [$all, -, id, name], then shrink to
			// [$all, id, name] and finally [id, name].
			if ("-".equals(dstColumnName)) {
				srcColumn.remove(i);
				dstColumn.remove(i);
				if (i < allIndex) allIndex--;
				i--;
			}
		}

		// remove keyword '$all'
		srcColumn.remove(allIndex);
		dstColumn.remove(allIndex);
	}

	public boolean reset(String tag, ViewModel dstModel, int dstRow) {

		// Sets every mapped destination column of dstRow to null; returns true only when the tag
		// matches no description.
		int link = this.acceptPasteSource(tag);
		if (link == -1) return true;
		List<String> dstName = this.pasteDescriptions.get(link).dstColumns;
		this.myDstIndex = getModelIndex(dstModel, dstName);
		for (int element : this.myDstIndex) {
			dstModel.setValueAt(null, dstRow, element);
		}
		return false;
	}

	public boolean transfer(String tag, ExtendedTableModel srcModel, int srcRow, ViewModel dstModel, int dstRow) {

		int link = this.acceptPasteSource(tag);
		if (link == -1) return true;
		// Copies one row cell by cell through the reduced pairs; this method does no '$all'
		// expansion, paster lookup, access check or listener suspension of its own.
		this.mySrcIndex = getModelIndex(srcModel, this.pasteDescriptions.get(link).srcColumns);
		this.myDstIndex = getModelIndex(dstModel, this.pasteDescriptions.get(link).dstColumns);
		this.reduce();
		for (int i = 0; i < this.myDstIndex.length; i++) {
			Object value = srcModel.getValueAt(srcRow, this.mySrcIndex[i]);
			dstModel.setValueAt(value, dstRow, this.myDstIndex[i]);
		}
		return false;
	}

	public int getPastedRows() {
		return this.pastedRows;
	}

	/**
	 * Drops every source/destination index pair in which either column was not found.
	 */
	private void reduce() {

		// Counts valid pairs first and returns without allocating when none is missing; otherwise
		// both arrays are compacted in order, so src [3, -1, 5] and dst [0, 2, -1] become [3] and
		// [0].
		int count = this.mySrcIndex.length;
		for (int i = 0; i < this.mySrcIndex.length; i++) {
			if (this.mySrcIndex[i] == -1 || this.myDstIndex[i] == -1) count--;
		}
		if (count >= this.mySrcIndex.length) return;
		int[] oldSrcIndex = this.mySrcIndex;
		int[] oldDstIndex = this.myDstIndex;
		this.mySrcIndex = new int[count];
		this.myDstIndex = new int[count];
		count = 0;
		for (int i = 0; i < oldSrcIndex.length; i++) {
			if (oldSrcIndex[i] != -1 && oldDstIndex[i] != -1) {
				this.mySrcIndex[count] = oldSrcIndex[i];
				this.myDstIndex[count] = oldDstIndex[i];
				count++;
			}
		}
	}

	/**
	 * Returns the paste description number which corresponds to the received copy description tag or {@code -1} if name does not fit to any pasted description.
	 * 
	 * @param copyDescriptionTag tag of the CopyDescription
	 * 
	 * @return the number of the description or -1
	 */

	int acceptPasteSource(String copyDescriptionTag) {

		// Exact matches are tried across all tags before any tag is used as a regular expression,
		// so input 'order' picks a literal 'order' tag over an earlier 'order.*'.
		int size = this.pasteDescriptions.size();

		// check for identity

		for (int i = 0; i < size; i++) {
			String descriptionTag = this.pasteDescriptions.get(i).tag;
			if (descriptionTag.equals(copyDescriptionTag)) {
				return i;
			}
		}

		// check for regular expressions match

		for (int i = 0; i < size; i++) {
			String descriptionTag = this.pasteDescriptions.get(i).tag;
			try {
				if (!copyDescriptionTag.matches(descriptionTag)) continue;
				return i;
			} catch (PatternSyntaxException mayBeNoRegexByIntention) {
				Loggers.logIgnoredThrowable(logger, mayBeNoRegexByIntention);
			}
		}

		// no pattern found

		logger.atDebug()
			.setMessage("Copy description tag '{}' does not match one of the paste description tags '{}'.")
			.addArgument(copyDescriptionTag)
			.addArgument(() -> this.pasteDescriptions.stream().map(PasteDescription::tag).toList())
			.log();

		return -1;
	}

	/**
	 * Returns the tag of one of our {@code PasteDescription}s on behalf of the given index {@code link}.<br>
	 * 
	 * @param link index of the description summarizes the content of the paste or copy description
	 * 
	 * @return a paste descriptions tag or {@code null}
	 */
	public String getTag(int link) {
		// Any link at or beyond the list size yields null.
		return this.pasteDescriptions.size() > link ? this.pasteDescriptions.get(link).tag : null;
	}

	private static int getColumnIndex(ExtendedTableModel model, String columnName) {

		int index;

		// A ':' name is looked up in the ViewModel's satellite, so satellite column 3 becomes
		// 10003; a missing satellite or column gives -1 without a warning, and on other models the
		// name goes to findColumn with its colon.
		if (columnName.charAt(0) == ':'		/* column name from an external table?	*/
				&& model instanceof ViewModel) {

			ViewModel	viewModel	= (ViewModel)model;
			ViewSatellite viewSatellite = viewModel.getSatellite();
			if (viewSatellite != null) {
				index = viewSatellite.findColumn(columnName.substring(1));
				// satellite columns are addressed with an offset of 10000
				if (index != -1)
					index += 10000;
			}
			else
				index = -1;
		} else {
			index = model.findColumn(columnName);
			if (index == -1) {
				logger.warn("Column not found: {}", columnName);
			}
		}
		return index;
	}

	/**
	 * Result is parallel to the name list, with -1 where a name did not resolve; reduce removes
	 * those pairs later.
	 */
	private static int[] getModelIndex(ExtendedTableModel model, List<String> column) {

		int size = column.size();
		int[] index = new int[size];
		for (int i = 0; i < size; i++) {
			index[i] = getColumnIndex(model, column.get(i));
		}
		return index;
	}

	/**
	 * Returns a copy of {@code mySrcIndex}.
	 * 
	 * @return the index to use on the <i>source</i> properties
	 */
	public int[] getSrcIndices() {
		// Reflects the last paste or transfer, after reduce has removed unresolved pairs.
		return this.mySrcIndex.clone();
	}

	/**
	 * Returns a copy of {@code myDstIndex}.
	 * 
	 * @return the index to use on the <i>destination</i> properties
	 */
	public int[] getDstIndices() {
		// After reset this holds the destination indices unreduced, so -1 entries may remain.
		return this.myDstIndex.clone();
	}

	/*
	 * ---------------------------
	 * inner classes
	 * ---------------------------
	 */

	private record PasteDescription(String tag, List<String> srcColumns, List<String> dstColumns) {}
}
