package xcnf.core.view.link;

import com.google.common.base.MoreObjects;
import com.google.common.base.Suppliers;

import java.beans.PropertyVetoException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import javax.swing.JInternalFrame;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.SqlExecutor;
import xcnf.core.util.Loggers;
import xcnf.core.view.AccessDesc;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;

/**
 * The default implementation of a satellite of a view model.
 */
public final class SimpleViewSatellite implements ViewSatellite {

	private static final Logger logger = LoggerFactory.getLogger(SimpleViewSatellite.class);

	private final ViewModel masterViewModel;
	private final ViewModel detailViewModel;
	private int[] baseRowIndices = new int[0];
	private Object[][] keyTuples;
	private TableModelListener masterViewModelSurveillant;
	private boolean registered;

	/**
	 * Computed once on first use; later link description changes are not seen.
	 */
	private final Supplier<int[]> masterLinkIndecesSupplier = Suppliers.memoize(() -> {
		ViewModel detailModel = getDetailModel();
		LinkDesc linkDesc = detailModel.getLinkDesc();
		LinkColumnDesc[] linkErsatzbeschreibung = linkDesc.linkColumn;
		int[] masterKeyIndizes = detailModel.getMasterBaseModel().getKeyIndizes();
		int[] masterIndizes = detailModel.getMasterIndex();
		int[] linkindizes = new int[linkErsatzbeschreibung.length];
		for (int k = 0; k < linkErsatzbeschreibung.length; k++) {
			// The result maps each link column to its position among the master key columns, e.g.
			// master keys at columns {4,7} and link master column 7 gives 1; non-key links get -1.
			if (linkErsatzbeschreibung[k].isKeyLink()) {
				// Value from key
				for (int i = 0; i < masterKeyIndizes.length; i++) {
					if (masterKeyIndizes[i] == masterIndizes[k]) {
						linkindizes[k] = i;
					}
				}
			} else {
				linkindizes[k] = -1;
			}
		}
		return linkindizes;
	});

	/**
	 * Constructs a satellite for a model.
	 *
	 * @param masterViewModel basis
	 * @param rowIndex        base row index
	 * @param detailViewModel the satellite
	 */
	public SimpleViewSatellite(ViewModel masterViewModel, int rowIndex, ViewModel detailViewModel) {
		// -1 stands for no master row and gives an empty index array.
		this(masterViewModel, (rowIndex == -1) ? new int[0] : new int[]{rowIndex}, detailViewModel, true);
		}

	@SuppressWarnings("deprecation")
	private SimpleViewSatellite(final ViewModel masterViewModel,
								int[] baseRowIndices,
								final ViewModel viewModel,
								boolean init) {
		Objects.requireNonNull(baseRowIndices);
		this.masterViewModel = masterViewModel;
		this.detailViewModel = viewModel;
		if (init) {
			init(baseRowIndices);
		} else {
			// Without init the key tuples are left unset; makeClone assigns them right after.
			this.baseRowIndices = baseRowIndices.clone();
		}
	}

	/**
	 * Set the base row indices as satellites and derive keys from them.
	 *
	 * @param baseRowIndices set
	 */
	@SuppressWarnings("deprecation")
	private final void init(int[] baseRowIndices) {
		this.baseRowIndices = new int[baseRowIndices.length];
		this.keyTuples = new Object[baseRowIndices.length][];
		for (int i = 0; i < this.baseRowIndices.length; i++) {
			// Indices given are in the master view and are stored as base model rows, together
			// with the keys of those rows for later re-resolving.
			this.baseRowIndices[i] = this.masterViewModel.getBaseRow(baseRowIndices[i]);
			this.keyTuples[i] = this.getMasterBaseModel().getKeys(this.baseRowIndices[i]);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void register() {
		// A second register without deregister would leave the old listener attached; it is
		// removed first.
		if (masterViewModelSurveillant != null) {
			logger.error("Potential memory leak encountered, i.e. missing invocation of sibling method 'deregister'.");
			masterViewModel.removeTableModelListener(masterViewModelSurveillant);
		}
		masterViewModelSurveillant = modelEvent -> {
			if (modelEvent.getType() == TableModelEvent.DELETE) {
				checkDelete();
			}
		};
		masterViewModel.addTableModelListener(masterViewModelSurveillant);
		registered = true;
		logger.trace("Registered satellite: {}", this);
	}

	@SuppressWarnings("deprecation")
	private void checkDelete() {
		if (ArrayUtils.isEmpty(baseRowIndices)) {
			return;
		}
		// With one row the detail view follows its master row: if that row is gone after update,
		// the detail frame is confirmed and closed.
		if (baseRowIndices.length == 1) {
			if (baseRowIndices[0] == -1) {
				return;
			}
			update();
			if (baseRowIndices[0] == -1 && detailViewModel != null) {
				ViewPanel panel = detailViewModel.getViewPanel();
				if (panel != null) {
					JInternalFrame parentFrame = panel.getParentFrame();
					if (parentFrame instanceof ViewFrame viewFrame) {
						// Internal frames guaranteed only for data input application
						if (viewFrame.getViewPanel() != panel) {
							parentFrame = null;
						}
					}
					if (parentFrame != null) {
						panel.getViewModel().confirm();
						try {
							parentFrame.setClosed(true);
						} catch (PropertyVetoException ignored) {
							Loggers.logIgnoredThrowable(logger, ignored);
						}
					}
				}
			}
		} else {
			if (keyTuples == null) {
				return;
			}
			ViewModel basismodell = getMasterBaseModel();
			int[] keys = basismodell.getKeyIndizes();
			// Without keys or database access no deletion can be verified, so nothing is removed.
			if (keys == null || keys.length <= 0 || basismodell.getDbi() == null) {
				return;
			}
			AbstractColumnDesc columnDesc = basismodell.getColumnDesc(keys[0]);
			ViewContext viewContext = basismodell.getViewContext();
			for (int i = 0; i < baseRowIndices.length; i++) {
				// Dependent detail rows are removed only when the key no longer resolves and the
				// row is also absent from the database; the check is skipped for rows already
				// marked -1.
				int index = basismodell.resolveKeys(baseRowIndices[i], keyTuples[i]);
				if (index == -1 && baseRowIndices[i] != -1 && !exists(viewContext, i, columnDesc)) {
					detailViewModel.removeDependentRows(i);
				}
				baseRowIndices[i] = index;
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void deregister() {
		if (registered) {
			masterViewModel.removeTableModelListener(masterViewModelSurveillant);
			registered = false;
			masterViewModelSurveillant = null;
			logger.trace("Deregistered satellite: {}", this);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public int findColumn(String columnName) {
		return getMasterBaseModel().findColumn(columnName);
	}

	@SuppressWarnings("deprecation")
	@Override
	public AbstractColumnDesc getColumnDesc(int columnIndex) {
		return getMasterBaseModel().getColumnDesc(columnIndex);
	}

	@SuppressWarnings("deprecation")
	@Override
	public AbstractColumnDesc[] getAllColumnDescs() {
		return getMasterBaseModel().getAllColumnDescs();
	}

	@SuppressWarnings("deprecation")
	@Override
	public Object getValueAt(int columnIndex) {
		// Returns null without a master row instead of failing.
		int rowIndex = (baseRowIndices.length == 0) ? -1 : baseRowIndices[0];
		if (rowIndex == -1) {
			return null;
		}
		update();
		rowIndex = (baseRowIndices.length == 0) ? -1 : baseRowIndices[0];
		if (rowIndex == -1) {
			return null;
		}
		return getMasterBaseModel().getValueAt(rowIndex, columnIndex);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setValueAt(Object value, int columnIndex) {
		update();
		// Unlike getValueAt there is no check for an empty or -1 row.
		getMasterBaseModel().setValueAt(value, baseRowIndices[0], columnIndex);
	}

	@SuppressWarnings("deprecation")
	@Override
	public boolean isModified(int columnIndex) {
		return getMasterBaseModel().isModified(baseRowIndices[0], columnIndex);
	}

	/**
	 * Checks whether the master row of the given link still exists in the database table of the column.
	 *
	 * @param viewContext	to get datebase connection from, if necessary
	 * @param linkIndex		of the reference link
	 * @param columnDesc	column to inspect
	 * @return true if a row with the keys of the link exists
	 */
	@SuppressWarnings("deprecation")
	private boolean exists(ViewContext viewContext, int linkIndex, AbstractColumnDesc columnDesc) {
		AccessDesc[] accessBeschreibung = getMasterBaseModel().getAccessDescs();
		if (accessBeschreibung == null) {
			return false; // No table information
		}
		int acessIndex = getAccessIndex(accessBeschreibung, columnDesc);
		if (acessIndex == -1) {
			return false; // no table information
		}
		AccessDesc accessBeschreibungEinzel = accessBeschreibung[acessIndex];
		String table = accessBeschreibungEinzel.getDbTable();
		StringBuilder sbuf = new StringBuilder();
		sbuf.append(" select count(*) from ").append(table).append(" where ");
		// keyTuples at the link index provides the key values for the query.
		appendWhereKey(sbuf, getMasterBaseModel(), accessBeschreibungEinzel, keyTuples[linkIndex]);
		String sql = sbuf.toString();
		try {
			Integer anzahl = SqlExecutor.selectSingleValue(viewContext, sql, Integer.class);
			// A SQL failure counts as not existing, which lets checkDelete remove dependent rows.
			return anzahl.intValue() != 0;
		} catch (SQLException silentlyIgnored) {
			Loggers.logIgnoredThrowable(logger, silentlyIgnored);
			return false;
		}
	}

	/**
	 * Creates the criteria
	 * [attribute] = [value]  ( and...)
	 */
	public static void appendWhereKey(StringBuilder sbuf, ViewModel baseModel, AccessDesc accessBeschreibung, Object[] keys) {
		int[] schlüsseIndizes = baseModel.getKeyIndizes();
		for (int i = 0; i < accessBeschreibung.getPkIndex().length; i++) {
			AbstractColumnDesc columnDesc = baseModel.getColumnDesc(accessBeschreibung.getPkIndex()[i]);
			int ind = -1;
			for (int j = 0; j < schlüsseIndizes.length; j++) {
				// Each primary key column is located in the model key list to pick its value from
				// keys; a column missing from that list leaves ind at -1.
				if (schlüsseIndizes[j] == accessBeschreibung.getPkIndex()[i]) {
					ind = j;
					break;
				}
			}
			if (i != 0) {
				sbuf.append(" and ");
			}
			// Values are rendered by the column description into the SQL text, not bound as
			// parameters.
			sbuf.append(columnDesc.dbColumn).append('=').append(columnDesc.getStoreValueFor(keys[ind]));
		}
	}

	/**
	 * Find the index of the table in which the column is stored.
	 *
	 * @param accessBeschreibung Information for which tables are linked
	 * @param columnDesc         Value
	 * @return the index, which is -1 if not found
	 */
	public static int getAccessIndex(AccessDesc[] accessBeschreibung, AbstractColumnDesc columnDesc) {
		for (int i = 0; i < accessBeschreibung.length; i++) {
			int[] indizes = accessBeschreibung[i].getIndex();
			for (int element : indizes) {
				if (element == columnDesc.columnIndex) {
					// column in table
					return i; // found
				}
			}
		}
		return -1; // Value not found in any table
	}

	/**
	 * Returns for each link column the index within the master keys from which the corresponding value can be determined.
	 *
	 * @return The indices of the values in the master keys, or -1 for links that are not key links.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public int[] getMasterLinkIndex() {
		return masterLinkIndecesSupplier.get().clone();
	}

	/**
	 * Saves modifications of a detail record on the satellite.
	 *
	 * @param linkIndex      masterLink
	 * @param masterIndex	Index of the columns to be modified in the master model
	 * @param masterValues	The values updated in the detail ViewModel as a column of master ViewModels
	 * @throws SQLException if storing fails
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void storeSetValue(int linkIndex, int[] masterIndex, Object[] masterValues) throws SQLException {
		update();
		// Keys are passed along with the row index so the stored row is identified even if the row
		// moved.
		getMasterBaseModel().storeSetValues(baseRowIndices[linkIndex], keyTuples[linkIndex], masterIndex, masterValues);
	}

	@SuppressWarnings("deprecation")
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		return getMasterBaseModel().getValueAt(rowIndex, columnIndex);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		getMasterBaseModel().setValueAt(value, rowIndex, columnIndex);
	}

	/**
	 * The row index of the first base model assigned to the detail row.
	 *
	 * @return -1 if necessary
	 */
	@SuppressWarnings("deprecation")
	@Override
	public int getBaseRowIndex() {
		update();
		return baseRowIndices.length > 0 ? baseRowIndices[0] : -1;
	}

	/**
	 * Returns the row indices of the basis model assigned to the detail row.
	 *
	 * @return the allocated indices
	 */
	@SuppressWarnings("deprecation")
	@Override
	public int[] getBaseRowIndizes() {
		update();
		// Rows that no longer resolve are left out, so the result may be shorter than the stored
		// indices and no longer aligned with getKeys.
		return IntStream.of(baseRowIndices)
			.filter(index -> index != -1)
			.toArray();
	}

	/**
	 * Sets the assigned row indices of the base model for the detail row.
	 *
	 * @param baseRowIndizes value
	 */
	@Override
	@SuppressWarnings("deprecation")
	public final void setBaseRowIndizes(int... baseRowIndizes) {
		// The array is kept as given, not copied, and indices are used as base model rows
		// directly.
		this.baseRowIndices = Objects.requireNonNull(baseRowIndizes);
		this.keyTuples = new Object[baseRowIndizes.length][];
		for (int i = 0; i < baseRowIndizes.length; i++) {
			keyTuples[i] = getMasterBaseModel().getKeys(baseRowIndices[i]);
		}
	}

	/**
	 * Determines the row of the base model from the key values
	 * of the detail model.
	 *
	 * @param detailRowIndex Index der Detailzeile
	 * @return -1 if not found
	 */
	@SuppressWarnings("deprecation")
	@Override
	public int resolveBaseRowIndex(int detailRowIndex) {
		update();
		if (baseRowIndices.length == 0) {
			return -1;
		} else if (baseRowIndices.length == 1) {
			return baseRowIndices[0];
		} else {
		int[] keyIndex = detailViewModel.getMasterBaseModel().getKeyIndizes();
			Object[] keys = new Object[keyIndex.length];
		int[] masterIndex = detailViewModel.getMasterIndex();
		int[] detailIndex = detailViewModel.getDetailIndex();
			for (int k = 0; k < keyIndex.length; k++) {
				if (keyIndex[k] == -1 || masterIndex.length == 0) {
					return -1; // keys not known
				}
				int detailSchlId = -1;
				for (int i = 0; i < masterIndex.length; i++) {
					if (masterIndex[i] == keyIndex[k]) {
						detailSchlId = detailIndex[i];
						break;
					}
				}
				if (detailSchlId == -1) {
					return -1; // keys not known
				}
				keys[k] = detailViewModel.getValueAt(detailRowIndex, detailSchlId);
			}
			// resolveKeys gets the first base row as a starting point along with the keys from the
			// detail row.
			return getMasterBaseModel().resolveKeys(baseRowIndices[0], keys);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public ViewModel getMasterModel() {
		return masterViewModel;
	}

	@SuppressWarnings("deprecation")
	@Override
	public final ViewModel getMasterBaseModel() {
		return masterViewModel.getBaseModel();
	}

	@SuppressWarnings("deprecation")
	@Override
	public ViewModel getDetailModel() {
		return detailViewModel;
	}

	@SuppressWarnings("deprecation")
	@Override
	public Object[][] getKeys() {
		return ArrayUtils.clone(keyTuples);
	}

	/**
	 * Update the base row indices based on the keys.
	 * Removed rows result in -1.
	 */
	@SuppressWarnings("deprecation")
	private void update() {
		// Each stored row is re-resolved from its key tuple, so rows moved by inserts or deletes
		// follow their keys and removed rows become -1.
		baseRowIndices = keyTuples == null ?
				new int[0]
				: IntStream.range(0, baseRowIndices.length)
					.map(index -> getMasterBaseModel().resolveKeys(baseRowIndices[index], keyTuples[index]))
					.toArray();
	}

	@Override
	public boolean canInsert() {
		// Inserting needs at least one master row, and none of the rows still present may be
		// unsaved.
		return baseRowIndices.length > 0
			&& IntStream.of(baseRowIndices)
				.noneMatch(index -> index != -1 && getMasterBaseModel().isNew(index));
	}

	@Override
	public SatelliteLink createSatelliteLink() {
		return new SimpleSatelliteLink(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public ViewSatellite makeClone(ViewModel viewModel) {
		SimpleViewSatellite clone = new SimpleViewSatellite(masterViewModel, Arrays.copyOf(baseRowIndices, baseRowIndices.length), viewModel, false);
		// The key tuples are shared with this satellite, not copied.
		clone.keyTuples = this.keyTuples;
		clone.registered = registered;
		// register() sets up a listener of its own, so both satellites react to master deletions.
		if (clone.registered) {
			clone.register();
		}
		return clone;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
			.add("masterViewModel", masterViewModel)
			.add("detailViewModel", detailViewModel)
			.toString();
	}

}
