/*
 * Copies selected or all rows of a view model into a destination model, or deletes them, and
 * cascades both operations through the detail views reached by links flagged cascadeCopy or
 * cascadeDelete. Each kept link gets a child strategy one level deeper and its own generated
 * detail models, so the cascade recurses to any depth. Preparation is lazy: the first copy or
 * delete call builds the link list, the children and the models. Copying and deleting only change
 * models in memory, and storeCopy or storeDelete must be called afterwards to persist the detail
 * models.
 */
package xcnf.core.view.panel;

import java.awt.Component;
import java.util.StringTokenizer;
import java.util.stream.IntStream;

import javax.swing.SwingUtilities;

import xcnf.core.Global;
import xcnf.core.Labels;
import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.DbiException;
import xcnf.core.view.SimpleViewDescModifier;
import xcnf.core.view.SqlErrorDialog;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewDescModifier;
import xcnf.core.view.column.ColumnDescModifiers;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

/**
 * <p>
 * Strategie f√ºr Insert-Copy oder Row-Delete oder Table-Delete (aufgrund von
 * Suche).
 * </p>
 * 
 */
public final class DeepCopyDelete
{
	/**
	 * Context fuer Modelgenerierung
	 */
	private final ViewContext context;

	/**
	 * Anker fuer Dialoge.
	 */
	private final Component myAnchor;

	/**
	 * Nur Linktypen == copy oder delete betrachten
	 */
	private LinkDesc[] linkDescs;

	/**
	 * Detailtabs, die mitkopiert werden
	 */
	private ViewModel[] mySrcDetailModel;

	/**
	 * Detailzielmodels
	 */
	private ViewModel[] myDstDetailModel;

	/**
	 * Detailloeschmodels
	 */
	private ViewModel[] myDelDetailModel;

	/**
	 * Deep-strategies fuer detail-Components
	 */
	private DeepCopyDelete[] myDeepCopyDelete;

	/**
	 * Quellmodel zum Kopieren haelt die zu kopierenden Rows
	 */
	private ViewModel srcViewModel;

	/**
	 * Zielmodel zum Kopieren haelt das Modell mit den eingetragenen Feldern
	 * (Display)
	 */
	private ViewModel dstViewModel;

	/**
	 * indexed by virtual column
	 */
	private boolean[] ignore;

	/**
	 * indicates that data from ViewContext and loadSpecification has been
	 * loaded.
	 */
	private boolean copyPrepared;

	/**
	 * indicates that data from ViewContext and linkDesc has been loaded.
	 */
	private boolean deletePrepared;

	/**
	 * Modifizierer/Eingabedialog fuer ueberschreibende Eintraege
	 */
	private AskPane myAskPane;

	/**
	 * Wenn linkDescs==null, dann wird es (und dann nur es) anhand dieses Felds
	 * initialisiert.
	 */
	private LinkDesc[] myExtLds;

	/**
	 * Level, 0=Master.
	 */
	private final int myLevel;

	/**
	 * Constructor for child strategies: source, destination and external links stay null until the
	 * parent injects the detail models through setSrcCopyModel and setDstCopyModel and
	 * buildLinkDescs reads the detail view's own links.
	 */
	private DeepCopyDelete(ViewContext ctx, Component anchor, int level)
	{
		this(ctx, anchor, level, null, null);
	}

	/**
	 * Konstruktor fuer Master Copy und Deletestrategie.
	 * 
	 * @param ctx
	 *            Context fuer die Generierung von Modellen
	 * @param anchor
	 *            Anker fuer die Dialoge im Zusammenhang mit Copy
	 * @param model
	 *            Zu kopierendes Model
	 */
	DeepCopyDelete(ViewContext ctx, Component anchor, int level, ViewModel model,
	        LinkDesc[] linkDescs)
	{
		context = ctx;
		myAnchor = anchor;
		myLevel = level;
		srcViewModel = model;
		// Source and destination start as the same model, so a master copy appends the new rows to
		// the model it reads from.
		dstViewModel = model;
		myExtLds = linkDescs == null ? null : linkDescs.clone();
	}

	private void setSrcCopyModel(ViewModel srcModel)
	{
		srcViewModel = srcModel;
	}

	private void setDstCopyModel(ViewModel dstModel)
	{
		dstViewModel = dstModel;
	}

	/** @param row Kopierzeilenindex */
	int copySingle(int row) throws Exception
	{
		// Lazy preparation on the first call; later calls reuse the link list, child strategies,
		// detail models and column specification.
		if (!copyPrepared) prepareCopy();
		final int newRow = dstViewModel.insertRow();
		copyRow(row, newRow);
		return newRow;
	}

	/**
	 * Erzeugt eine Kopie jeder Zeile aus srcModel.
	 * 
	 * @param selected
	 *            alle Zeilen aus dem View, wenn <code>null</code>.
	 */
	private void copy(int[] selected) throws Exception
	{
		if (!copyPrepared) prepareCopy();
		// A null selection means every row of the source model, which is how children copy all
		// detail rows of the current master row.
		if (selected != null)
		{
			for (int element : selected)
			{
				final int newRow = dstViewModel.insertRow();
				copyRow(element, newRow);
			}
		}
		else
		{
			// The count is read once before the loop, so rows inserted into the destination during
			// the loop are not copied again, even when source and destination are the same model.
			final int rows = srcViewModel.getRowCount();
			for (int i = 0; i < rows; ++i)
			{
				final int newRow = dstViewModel.insertRow();
				copyRow(i, newRow);
			}
		}
	}

	private void copyRow(final int srcRow, final int dstRow) throws Exception
	{
		// The loop bound comes from the source, but ignore is sized from the destination in
		// loadSpecification, so both models must share the same column layout.
		final int columns = srcViewModel.getColumnCount();
		for (int k = 0; k < columns; ++k)
		{
			if (!ignore[k])
			{
				final Object srcValue = srcViewModel.getValueAt(srcRow, k);
				dstViewModel.setValueAt(srcValue, dstRow, k);
			}
		}
		// The ask pane exists only at level 0, so only master rows open the dialog that asks again
		// for the configured columns.
		if (myAskPane != null)
		{
			if (!SwingUtilities.isEventDispatchThread())
			{
				throw new IllegalStateException(
				        "Discouraged request for user input while not on EventDispatchThread. Context view name: "
				                + srcViewModel.getViewPanel().getViewDesc().getViewName());
			}
			/* Eigenschaften der neuen Zeile neu abfragen */
			AskDialog.open(myAnchor, Labels.insertCopyLabel(), myAskPane, dstRow);
		}

		if (linkDescs.length > 0 && myDeepCopyDelete == null) makeDeepCopies();
		// For each cascade-copy link, point the source detail model at the copied row and reload
		// its details, point the destination detail model at the new row, then let the child copy
		// every loaded detail row, which recurses further down.
		for (int i = 0; i < linkDescs.length; ++i)
		{
			if (linkDescs[i].cascadeCopy)
			{
				mySrcDetailModel[i].setMasterRow(srcRow);
				mySrcDetailModel[i].refresh();
				myDstDetailModel[i].setMasterRow(dstRow);
				myDeepCopyDelete[i].copy(null);
			}
		}
	}

	private void prepareCopy()
	{
		// Order matters: links come before children, and children before detail models, because
		// makeSrcCopyModels(int) and makeDstCopyModels(int) hand each new model to the child with
		// the same index.
		ensureInitalizedLinkDescs();
		if (linkDescs.length > 0 && myDeepCopyDelete == null) makeDeepCopies();
		if (linkDescs.length > 0 && mySrcDetailModel == null) makeSrcCopyModels();
		if (linkDescs.length > 0 && myDstDetailModel == null) makeDstCopyModels();
		loadSpecification();
		copyPrepared = true;
	}

	private void ensureInitalizedLinkDescs()
	{
		if (linkDescs == null)
		{
			linkDescs = buildLinkDescs();
		}
	}

	private LinkDesc[] buildLinkDescs()
	{
		final ViewDesc viewDesc = srcViewModel.getViewDesc();
		// Externally given links take precedence; otherwise the view's own links are used, and
		// only those with a cascade flag are kept.
		if (myExtLds == null) myExtLds = viewDesc.getLinkDescs(context);
		// Two passes: count, then fill, so the array has exactly the kept size; for example, 3
		// links where one has neither flag give an array of 2.
		final LinkDesc[] newLinkDescs = new LinkDesc[getLinkCount(myExtLds)];
		int copyCount = 0;
		for (LinkDesc myExtLd : myExtLds)
		{
			if (myExtLd.cascadeCopy || myExtLd.cascadeDelete)
			{
				newLinkDescs[copyCount++] = myExtLd;
			}
		}
		return newLinkDescs;
	}

	private void makeSrcCopyModels()
	{
		if (linkDescs.length > 0)
		{
			mySrcDetailModel = new ViewModel[linkDescs.length];
			for (int i = 0; i < linkDescs.length; ++i)
			{
				if (linkDescs[i].cascadeCopy || linkDescs[i].cascadeDelete)
				{
					makeSrcCopyModels(i);
				}
			}
		}
	}

	private void makeDstCopyModels()
	{
		if (linkDescs.length > 0)
		{
			myDstDetailModel = new ViewModel[linkDescs.length];
			for (int i = 0; i < linkDescs.length; ++i)
			{
				// Destination models are built only for cascade-copy links; entries for
				// delete-only links stay null, which storeCopy and getDstDetailModel rely on.
				if (linkDescs[i].cascadeCopy)
				{
					makeDstCopyModels(i);
				}
			}
		}
	}

	private void makeSrcCopyModels(int index)
	{
		final LinkDesc linkDesc = linkDescs[index];
		ViewDescModifier viewModifier = new CopyDeleteModifier(
		        linkDesc.getViewModifier().orElse(null));

		// Bound to the master model through the link but created without data, so rows appear only
		// after setMasterRow and refresh during copy or delete.
		mySrcDetailModel[index] = ViewModelGenerator.generator(context) //
		        .viewName(linkDesc.detailView) //
		        .viewModifier(viewModifier) //
		        .columnModifier(ColumnDescModifiers.disableAllSelectEnabled()) //
		        .masterModel(srcViewModel, linkDesc) //
		        .noData() //
		        .generateViewModel();
		myDeepCopyDelete[index].setSrcCopyModel(mySrcDetailModel[index]);
	}

	private void makeDstCopyModels(int index)
	{
		final LinkDesc linkDesc = linkDescs[index];
		ViewDescModifier viewModifier = new CopyDeleteModifier(
		        linkDesc.getViewModifier().orElse(null));

		myDstDetailModel[index] = ViewModelGenerator.generator(context) //
		        .viewName(linkDesc.detailView) //
		        .viewModifier(viewModifier) //
		        .columnModifier(ColumnDescModifiers.disableAllSelectEnabled()) //
		        .masterModel(dstViewModel, linkDesc) //
		        .noData() //
		        .generateViewModel();
		myDeepCopyDelete[index].setDstCopyModel(myDstDetailModel[index]);
	}

	/**
	 * Applies the link's optional modifier parameters, then always clears the validator and the
	 * selection panel settings of the generated detail views.
	 */
	private static final class CopyDeleteModifier extends SimpleViewDescModifier
	{
		private final boolean hasParams;

		public CopyDeleteModifier(String params)
		{
			super(params);
			this.hasParams = params != null;
		}

		@Override
		public void modifyViewDesc(ViewContext viewContext, ViewDesc viewDesc)
		{
			if (hasParams)
			{
				// set all attributes given by viewDesc modifier params
				super.modifyViewDesc(viewContext, viewDesc);
			}
			// control attributes that should always be set
			viewDesc.setValidator(null);
			viewDesc.setSelPanelType(null);
			viewDesc.setSelPanelParams(null);
		}
	}

	private void makeDeepCopies()
	{
		// One child per kept link, each at level + 1, so children never build an ask pane.
		myDeepCopyDelete = new DeepCopyDelete[linkDescs.length];
		for (int i = 0; i < linkDescs.length; ++i)
		{
			myDeepCopyDelete[i] = new DeepCopyDelete(context, myAnchor, myLevel + 1);
		}
	}

	private static int getLinkCount(LinkDesc[] lds)
	{
		int count = 0;
		for (LinkDesc linkDesc : lds)
		{
			if (linkDesc.cascadeCopy || linkDesc.cascadeDelete) ++count;
		}
		return count;
	}

	private void loadSpecification()
	{
		final ViewDesc viewDesc = dstViewModel.getViewDesc();

		boolean positive = false;
		// A dupColumns value starting with "$p" is a positive list: every column starts ignored
		// and listed columns are copied; otherwise every column is copied and listed columns are
		// skipped.
		if (viewDesc.getDupColumns() != null && viewDesc.getDupColumns().trim().startsWith("$p"))
		{
			/* positvlst */
			positive = true;
		}
		final int columns = dstViewModel.getColumnCount();
		this.ignore = new boolean[columns];
		final boolean[] ask = new boolean[columns];

		for (int k = 0; k < columns; ++k)
		{
			ignore[k] = positive;
			ask[k] = false;
		}

		boolean before = true;
		if (viewDesc.getDupColumns() != null)
		{
			// Tokens before ":" select columns to copy or skip; tokens after ":" mark columns to
			// ask for after the copy, and tokens naming no column are skipped; for example "A B :
			// C" skips A and B and asks for C.
			final StringTokenizer tokenizer = new StringTokenizer(viewDesc.getDupColumns());
			int askCount = 0;
			while (tokenizer.hasMoreTokens())
			{
				final String token = tokenizer.nextToken();
				if (":".equals(token))
				{
					before = false;
					continue;
				}
				final int index = dstViewModel.findColumn(token);
				if (index == -1) continue;
				if (before)
				{
					ignore[index] = !positive;
				}
				else
				{
					ask[index] = true;
					++askCount;
				}
			}
			if (askCount > 0 && myLevel == 0) makeAskPanel(ask, askCount);
		}
	}

	private void makeAskPanel(boolean[] ask, int askCount)
	{
		// askCount is reused as a write cursor, filling askIndex with the asked column indices in
		// ascending order.
		final int[] askIndex = new int[askCount];
		askCount = 0;
		final int columns = dstViewModel.getColumnCount();
		for (int k = 0; k < columns; ++k)
		{
			if (ask[k]) askIndex[askCount++] = k;
		}
		myAskPane = new AskPane(dstViewModel, askIndex);
		myAskPane.build();
	}

	/**
	 * Always returns null; row indices refer to srcViewModel, to which the source detail models
	 * are bound, and a null selection requires a non-null model and means all its rows.
	 */
	Void delete(ViewModel model, int[] selected) throws Exception
	{
		if (!deletePrepared) prepareDelete();
		if (selected != null)
		{
			if (selected.length == 0) return null;
			// Details of every selected row are collected, last row first, before the master rows
			// themselves are removed.
			for (int i = selected.length - 1; i >= 0; --i)
			{
				deleteLinksForRow(selected[i]);
			}
			if (model != null) model.deleteRows(selected);
		}
		else
		{
			int rows = model.getRowCount();
			if (rows == 0) return null;
			for (int i = rows - 1; i >= 0; --i)
			{
				deleteLinksForRow(i);
			}
			// Row indices 0 through count minus one, so every remaining row is removed.
			model.deleteRows(IntStream.range(0, model.getRowCount()).toArray());
		}

		return null;
	}

	/**
	 * For each cascade-delete link, the details of one master row are loaded and copied unchanged
	 * into the delete model, then the child removes them from the source detail model and collects
	 * their own details first.
	 */
	private void deleteLinksForRow(int row) throws Exception
	{
		for (int i = 0; i < linkDescs.length; ++i)
		{
			if (linkDescs[i].cascadeDelete)
			{
				mySrcDetailModel[i].setMasterRow(row);
				/* NICHT Rows profaelschen ! */
				mySrcDetailModel[i].refresh();
				final ViewModel src = mySrcDetailModel[i];
				final ViewModel dst = myDelDetailModel[i];
				// Checks and row initialization are switched off so the copied values are taken as
				// they are; the initialization flag is restored in finally even if copying fails.
				dst.enableChecks(false);
				final boolean initializer = dst.isRowInitalizationEnabled();
				dst.setRowInitializationEnabled(false);
				try
				{
					final int columns = src.getColumnCount();
					final int rowCount = src.getRowCount();
					for (int j = 0; j < rowCount; ++j)
					{
						final int newRow = dst.insertRow();
						for (int k = 0; k < columns; ++k)
						{
							final Object srcValue = src.getValueAt(j, k);
							dst.setValueAt(srcValue, newRow, k);
						}
					}
				}
				finally
				{
					dst.setRowInitializationEnabled(initializer);
				}

				myDeepCopyDelete[i].delete(mySrcDetailModel[i], null);
			}
		}

	}

	/**
	 * Unlike prepareCopy, no column specification is loaded, because deletion copies every column.
	 */
	private void prepareDelete()
	{
		ensureInitalizedLinkDescs();
		if (linkDescs.length > 0 && myDeepCopyDelete == null) makeDeepCopies();
		if (linkDescs.length > 0 && mySrcDetailModel == null) makeSrcCopyModels();
		if (linkDescs.length > 0 && myDelDetailModel == null) makeDelModels();
		deletePrepared = true;
	}

	private void makeDelModels()
	{
		myDelDetailModel = new ViewModel[linkDescs.length];
		for (int i = 0; i < linkDescs.length; ++i)
		{
			if (linkDescs[i].cascadeDelete)
			{
				makeDelModel(i);
			}
		}
	}

	private void makeDelModel(int index)
	{
		final LinkDesc linkDesc = linkDescs[index];
		// The delete model has no master binding, so it accumulates detail rows for every deleted
		// master row until storeDelete.
		myDelDetailModel[index] = ViewModelGenerator.generator(context) //
		        .viewName(linkDesc.detailView) //
		        .noData() //
		        .generateViewModel();
	}

	/**
	 * Stores each destination detail model before its child's models, so parent detail rows are
	 * stored before their own details; nothing happens if copy was never prepared.
	 */
	void storeCopy() throws Exception
	{
		if (linkDescs == null) return;
		for (int i = 0; i < linkDescs.length; ++i)
		{
			if (myDstDetailModel != null && myDstDetailModel[i] != null)
			{
				myDstDetailModel[i].store();
				myDeepCopyDelete[i].storeCopy();
			}
		}
	}

	void storeDelete() throws Exception
	{
		if (linkDescs == null) return;
		for (int i = 0; i < linkDescs.length; ++i)
		{
			// Children are handled first, so the deepest details are deleted before their parents;
			// each delete model is confirmed, emptied and then stored.
			if (myDelDetailModel != null && myDelDetailModel[i] != null)
			{
				myDeepCopyDelete[i].storeDelete();
				final ViewModel detailModel = myDelDetailModel[i];
				detailModel.confirm();
				/* evtl. selektierte Records loeschen */
				ViewModels.deleteAllRows(detailModel);
				try
				{
					detailModel.store();
				}
				catch (DbiException exc)
				{
					// The error is shown to the user and then rethrown, so the caller still sees
					// the failed store.
					handleDbiException(exc, detailModel);
					throw exc;
				}
			}
		}
	}

	private void handleDbiException(DbiException exc, ViewModel viewModel)
	{
		switch (exc.getType())
		{
			// Row-level SQL errors open a dialog at the failing row of the base model; other types
			// go to the global error handler only when the exception asks to be shown.
			case SELECT:
			case INSERT:
			case UPDATE:
			case DELETE:
				int baseRow = exc.getRowIndex();
				SqlErrorDialog.showSqlError(myAnchor, viewModel.getBaseModel(), baseRow, exc);
				break;

			default:
				if (exc.showErr()) Global.err(context, exc);
				break;
		}
	}

	/**
	 * liefert Kopiermodell aus Linkname.
	 * 
	 * @param linkName
	 *            Liefert Kopier- bzw. Zielmodell zu Namen
	 * @return <code>null</code>, wenn Link nicht gefunden.
	 */
	public ViewModel getDstDetailModel(String linkName)
	{
		// Searches only the kept links and needs them to be built by a prior copy or delete;
		// returns null for unknown names and for delete-only links.
		for (int i = 0; i < linkDescs.length; ++i)
		{
			if (linkName.equals(linkDescs[i].linkName))
			{
				return myDstDetailModel[i];
			}
		}
		return null;
	}

}
