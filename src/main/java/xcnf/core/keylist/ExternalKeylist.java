package xcnf.core.keylist;

import java.util.Optional;

import xcnf.core.context.ViewContext;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.filter.FilterModel;

/**
 * ExternalKeylist ist eine Erweiterung von {@link AbstractKeylist}, deren Daten aus einem {@link FilterModel} stammen.
 */
public sealed class ExternalKeylist<K, V> extends AbstractKeylist<K, V>
	permits DynamicKeylist
{

	// -----------------------------------------------
	// Members
	// -----------------------------------------------
	private FilterModel filterModel;

	private String keyColumnName;
	private String valueColumnName;
	/**
	 * An empty value means the keylist has no validity column; load turns it into index -1.
	 */
	private Optional<String> validColumnName = Optional.empty();

	// -----------------------------------------------
	// Konstruktoren
	// -----------------------------------------------
	/**
	 * Standard-Konstruktor für eine Keylist.
	 *
	 * @param name Name der Keylist.
	 */

	public ExternalKeylist(ViewContext ctx, String name)
	{
		super(ctx, name);
	}

	/**
	 * The view context is taken from the filter model, so filterModel must not be null here.
	 */
	ExternalKeylist(String name, FilterModel filterModel, String keyColumnName,
		String valueColumnName, String validColumnName, String whereTerm)
	{
		super(filterModel.getViewContext(), name, whereTerm);

		this.filterModel = filterModel;
		this.keyColumnName = keyColumnName;
		this.valueColumnName = valueColumnName;
		// A null validity column name is allowed and becomes an empty Optional.
		this.validColumnName = Optional.ofNullable(validColumnName);
	}

	@Override
	public final String getKeylistName()
	{

		return super.getKeylistName();
	}

	/**
	 * preload must run first, because it may replace the filter model and the column names that
	 * the index lookups below depend on.
	 */
	@Override
	protected void load()
	{
		synchronized (this)
		{
			preload();

			// Setze das Model.
			keylistDataModel = this.filterModel;

			// Setze den Index der Schlüsselspalte.
			keyIndex = ViewModels.findColumn(this.filterModel,
				this.keyColumnName);
			// Setze den Index der Werteinhaltsspalte.
			valueIndex = ViewModels.findColumn(this.filterModel,
				this.valueColumnName);
			// Setze den Index der Gültigkeitsspalte.
			validIndex = this.validColumnName.map(
				columnName -> ViewModels.findColumn(this.filterModel,
					columnName))
				.orElse(-1);
		}
	}

	/**
	 * Returns without a query only when a model already exists and no where term is set; otherwise
	 * the description is queried and the model is rebuilt on every load.
	 */
	private final void preload()
	{

		synchronized (this)
		{
			if (filterModel != null && whereTerm == null)
			{
				return;
			}

			// The description's view name is read with get(), so a description without a view name
			// throws here.
			final KeylistDescription desc = KeylistDescription
				.queryKeylistDescriptionFor(getViewContext(),
					getKeylistName());

			// Erzeuge das keylistModel.
			final ViewModel viewModel = ViewModelGenerator
				.generator(getViewContext()).viewName(desc.getViewName().get())
				.andWhere(whereTerm).generateViewModel();
			this.filterModel = ViewModels.ensureFilterModel(viewModel);

			// Setze den Schlüsselspaltennamen.
			this.keyColumnName = desc.getKeyColumnName();
			// Setze den Wertspaltennamen.
			this.valueColumnName = desc.getValueColumnName();
			// Setze den Gültigkeitsspaltennamen.
			this.validColumnName = desc.getValidColumnName();
		}
	}
}
