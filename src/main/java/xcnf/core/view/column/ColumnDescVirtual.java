/*
 * A virtual column heads a group in the column array: dependent columns follow it, and each later
 * virtual column moves them to the next sequence slot, up to seqCount slots. Per-slot arrays hold
 * width, export width, alignment and colours. configureDependent copies these arrays onto the
 * dependent columns, and assignPosDependent interleaves their positions by slot. getExportWidth
 * reads the export widths back, and assignValue changes one slot or all slots. getValues and
 * setValues copy arrays in both directions, so no caller holds the internal arrays.
 */
package xcnf.core.view.column;

import java.util.Arrays;
import java.util.stream.IntStream;

import xcnf.core.view.model.internal.GridColumnModel;

public final class ColumnDescVirtual extends ColumnDescString {
	/**
	 * Number of sequence slots in the group; it sizes every per-type array and bounds each walk
	 * over the following columns.
	 */
	private int seqCount;
	/**
	 * The per-type arrays are indexed by slot and stay null until setValues is called, and a null
	 * array leaves that property untouched on dependent columns.
	 */
	private int[] width;
	private int[] exportWidth;
	private int[] alignType;
	private int[] alignmentType;
	private int[] tableColourType;
	private int[] maskColourType;

	public enum Type {
		WIDTH,
		EXPORT_WIDTH,
		ALIGN,
		ALIGNMENT,
		TABLE_COLOUR,
		MASK_COLOUR
	}

	public ColumnDescVirtual() {
		virtual = true;
	}

	private ColumnDescVirtual(String columnName) {
		super(columnName);
		virtual = true;
	}

	// Create virtual ColumnDesc group
	public static ColumnDescVirtual makeColumnDescVirtual(int seqCount, String name) {
		ColumnDescVirtual cdv = new ColumnDescVirtual(name);
		cdv.setSeqCount(seqCount);
		// Only width and export width get defaults here, so alignment and colour arrays stay null
		// until assigned.
		int[] width = new int[seqCount];
		for (int i = 0; i < seqCount; i++) {
			width[i] = DEFAULT_COLUMN_SIZE;
		}
		cdv.setValues(Type.WIDTH, width);
		int[] exportWidth = new int[seqCount];
		for (int i = 0; i < seqCount; i++) {
			exportWidth[i] = DEFAULT_COLUMN_SIZE;
		}
		cdv.setValues(Type.EXPORT_WIDTH, exportWidth);
		return cdv;
	}

	public final int getSeqCount() {
		return seqCount;
	}

	private final void setSeqCount(int seqCount) {
		this.seqCount = seqCount;
	}

	/**
	 * The walk stops at a null entry, at a non-dependent column or when the slot count is used up.
	 * COLUMN_TYPE pushes width, alignment and colours, and any other type pushes only export
	 * width.
	 */
	public void configureDependent(int type, AbstractColumnDesc[] cds, int column) {
		int seq = 0;
		for (int k = column + 1; k < cds.length; k++) {
			if (cds[k] == null) {
				return;
			}
			if (cds[k].virtual) {
				seq++;
				if (seq >= seqCount) {
					return;
				}
				continue;
			}
			if (!cds[k].dependent) {
				return;
			}
			if (type == GridColumnModel.COLUMN_TYPE) {
				if (width != null) {
					cds[k].setColumnWidth(width[seq]);
				}
				if (alignType != null) {
					cds[k].align = alignType[seq];
					cds[k].alignment = alignmentType[seq];
				}
				if (tableColourType != null) {
					cds[k].tableColourNr = tableColourType[seq];
				}
				if (maskColourType != null) {
					cds[k].maskColourNr = maskColourType[seq];
				}
			} else {
				if (exportWidth != null) {
					cds[k].setColumnExportWidth(exportWidth[seq]);
				}
			}
		}
	}

	/**
	 * Dependent columns of one slot step by seqCount, so slots interleave. For example, with
	 * seqCount 2 and pos 10, the two dependents before the second marker get 10 and 12, the marker
	 * gets 11, its dependent gets 11, pos ends at 13 and 12 is returned. Null entries are skipped
	 * here, unlike in configureDependent.
	 */
	public int assignPosDependent(AbstractColumnDesc[] cds, int type, int column, int pos,
			boolean present) {
		int startPos = pos;
		int seq = 0;
		for (int k = column + 1; k < cds.length; k++) {
			if (cds[k] == null) {
				continue;
			}
			if (cds[k].virtual) {
				seq++;
				// Each marker starts its slot one place after the previous slot's start.
				startPos++;
				if (seq >= seqCount) {
					break;
				}
				pos = startPos;
				if (type == GridColumnModel.COLUMN_TYPE) {
					cds[k].setColumnPosition(pos);
				} else {
					cds[k].setExportPosition(pos);
				}
				continue;
			}
			if (!cds[k].dependent) {
				break;
			}
			if (type == GridColumnModel.COLUMN_TYPE) {
				cds[k].setColumnPosition(pos);
			} else {
				cds[k].setExportPosition(pos);
			}
			if (present) {
				if (type == GridColumnModel.COLUMN_TYPE) {
					cds[k].setColumnPresent(true);
				} else {
					cds[k].setExportPresent(true);
				}
			}
			pos += seqCount;
		}
		return pos - seqCount + 1;
	}

	@Override
	public boolean saveLayout() {
		return columnPresent;
	}

	@Override
	public boolean saveExportLayout() {
		return exportPresent;
	}

	/**
	 * Searches backward from column, including column itself, for the nearest virtual column that
	 * is not a slave, and returns -1 if there is none.
	 */
	public static int getMasterColumn(AbstractColumnDesc[] cds, int column) {
		for (int k = column; k >= 0; k--) {
			if (cds[k].virtual && !cds[k].slave) {
				return k;
			}
		}
		return -1;
	}

	public int[] getExportWidth(AbstractColumnDesc[] cds) {
		int[] res = new int[getSeqCount()];
		// Finds this descriptor by equals. If it is absent, all slots stay zero, and within a slot
		// the last dependent column's export width wins.
		IntStream.range(0, cds.length).filter(index -> equals(cds[index])).findFirst().ifPresent(index -> {
			int seq = 0;
			for (int kk = index + 1; kk < cds.length; kk++) {
				if (cds[kk].virtual) {
					seq++;
					if (seq >= res.length) {
						return;
					}
					continue;
				}
				if (!cds[kk].dependent) {
					return;
				}
				res[seq] = cds[kk].columnExportWidth;
			}
		});
		return res;
	}

	public int assignValue(AbstractColumnDesc[] cds, Type type, int column, int value) {
		int master = getMasterColumn(cds, column);
		int[] values = getValues(type);
		// With nothing stored yet, the array is seeded from the columns starting at master itself.
		if (values == null) {
			values = IntStream.range(0, getSeqCount()).map(index -> getValue(type, cds[master + index]))
					.toArray();
		}
		// Clicking the master sets every slot; otherwise the slot of column is found by counting
		// markers after master.
		if (master != column) {
			int seq = 0;
			for (int k = master + 1; k < cds.length; k++) {
				if (k == column) {
					// A marker column maps to the slot it opens. For example, with seqCount 3, the
					// first marker after master gives slot 1, and the count is capped at the last
					// slot.
					if (cds[k].virtual && seq + 1 < getSeqCount()) {
						seq++;
					}
					values[seq] = value;
					break;
				}
				if (seq < getSeqCount()) {
					if (cds[k].virtual) {
						seq++;
					} else if (!cds[k].dependent) {
						break;
					}
				} else {
					break;
				}
			}
		} else {
			Arrays.fill(values, value);
		}
		setValues(type, values);
		// The master index is returned, and it is -1 when no master was found.
		return master;
	}

	private static int getValue(Type type, AbstractColumnDesc columnDesc) {
		return switch (type) {
			case WIDTH -> columnDesc.columnWidth;
			case EXPORT_WIDTH -> columnDesc.columnExportWidth;
			case ALIGN -> columnDesc.align;
			case ALIGNMENT -> columnDesc.alignment;
			case TABLE_COLOUR -> columnDesc.tableColourNr;
			case MASK_COLOUR -> columnDesc.maskColourNr;
		};
	}

	public int[] getValues(Type type) {
		int[] result = switch (type) {
			case WIDTH -> width;
			case EXPORT_WIDTH -> exportWidth;
			case ALIGN -> alignType;
			case ALIGNMENT -> alignmentType;
			case TABLE_COLOUR -> tableColourType;
			case MASK_COLOUR -> maskColourType;
		};
		if (result == null) {
			return null;
		}
		// A copy is returned, so changing the result does not alter the stored values.
		return result.clone();
	}

	public void setValues(Type type, int[] values) {
		switch (type) {
			// The array is copied, and a null argument throws NullPointerException.
			case WIDTH -> width = values.clone();
			case EXPORT_WIDTH -> exportWidth = values.clone();
			case ALIGN -> alignType = values.clone();
			case ALIGNMENT -> alignmentType = values.clone();
			case TABLE_COLOUR -> tableColourType = values.clone();
			case MASK_COLOUR -> maskColourType = values.clone();
		}
	}
}
