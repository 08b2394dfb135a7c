package xcnf.core.keylist;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import xcnf.core.app.XCNFSettings;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;
import xcnf.core.view.model.filter.AbstractSelector;
import xcnf.core.view.model.filter.FilterModel;

/**
 * Klasse für die Arbeit mit Keylistobjekten.
 * <p>
 * Es ist in der Form key->value implementiert.
 * <p>
 * Der Inhalt der Keylist wird dynamisch aus einer Viewform beschafft.
 *
 *
 */
public interface Keylist<K, V>
{

	/**
	 * Markiert, ob sich statischen Daten geändert haben während der View nicht aktiv ist.
	 *
	 * @param staticReload Reloadflag für statische Daten.
	 */

	public void setStaticReload(boolean staticReload);

	/**
	 * Markiert, ob sich die dynamischen Daten geändert haben.
	 *
	 * @param reload Reload Flag der dynamischen Daten.
	 */

	public void setReload(boolean reload);

	/**
	 * Prüft, ob die View neu geladen werden muss oder nur die Zeilen in der Keylist neu geladen werden müssen.
	 *
	 * @return True, wenn die View neu geladen werden muss.
	 */

	public boolean mustReload();

	/**
	 * Lädt die Daten der View in die Keylist neu.
	 *
	 * @throws ExecutionException
	 * @throws InterruptedException
	 */

	void reload() throws InterruptedException, ExecutionException;

	/**
	 * Rehash der Keylist.
	 * <p>
	 * Muss nach jedem Reload aufgerufen werden.
	 */

	void rehash();

	/**
	 * Liefert den Namen der Keylist.
	 *
	 * @return Name der Keylist.
	 */

	String getKeylistName();

	/** Initialisiert die Keylist. */

	void init();

	/**
	 * Liefert den Wert der Keylist.
	 *
	 * @param k Key.
	 * @return Value.
	 */

	V getValue(Object k);

	/**
	 * Prüft, ob die Keylist einen bestimmten Schlüssel enthält.
	 *
	 * @param k SChlüssel, der geprüft wird.
	 * @return True, wenn die Keylist den Schlüssel enthält, sonst false.
	 */

	boolean containsKey(Object k);

	/**
	 * Liefert den Schlüssel zu einem Wert.
	 * <p>
	 * Achtung: Arbeitet mit der Map, die von der Keylist für das Mapping value->key benutzt wird und muss ggf. mit der Methode
	 * {@link #rehash()} aktualisiert werden.
	 *
	 * @param value Wert für den Zugriff auf der Keylist.
	 * @return Schlüssel der Keylist.
	 */

	K getKey(String value);

	/**
	 * Liefert die Zeile in der Keylist auf die der Schlüssel zeigt.
	 * <p>
	 * Achtung: Arbeitet mit der Map, die von der Keylist für das Mapping value->key benutzt wird und muss ggf. mit der Methode
	 * {@link #rehash()} aktualisiert werden.
	 *
	 * @param key Schlüssel der Keylist.
	 * @return Zeile in der Keylist.
	 */

	int getRow(Object key);

	/**
	 * Liefert das Model der (gefilterten) Keylist.
	 *
	 * @return Model der Keylist.
	 */

	FilterModel getModel();

	/**
	 * Liefert das ungefilterte Model der Keylist.
	 *
	 * @return Ungefilterte Keylist.
	 */

	ViewModel getBaseModel();

	/**
	 * Liefert den Index der Wertespalte.
	 *
	 * @return Index der Wertespalte.
	 */

	int getValueIndex();

	/**
	 * Liefert den Index der Schlüsselspalte.
	 *
	 * @return Index der Schlüsselspalte.
	 */

	int getKeyIndex();

	/**
	 * Liefert den Index der Gültigkeitsspalte.
	 *
	 * @return Index der Gültigkeitsspalte.
	 */

	int getValidIndex();

	/**
	 * Liefert den Selector der Wertespalte.
	 *
	 * @return Wertselector.
	 */

	AbstractSelector getValueSelector();

	/**
	 * Liefert den Selector der Gültigkeitsspalte.
	 *
	 * @return Gültigkeitsselector.
	 */

	AbstractSelector getValidSelector();

	/**
	 * Maps a value text to its key; per getKey this map is only current after rehash.
	 */
	Map<String, K> getValueMap();

	/**
	 * Datentypen für dynamische keylisten.
	 */

	static enum KeyType
	{

		/**
		 * OBJECT keeps the string unchanged; the others parse it and throw NumberFormatException
		 * on text that is not a number.
		 */
		OBJECT(Function.identity()), //
		INTEGER(Integer::valueOf), //
		LONG(Long::valueOf), //
		STRING(String::valueOf), //
		DOUBLE(Double::valueOf);

		private final Function<? super String, ? extends Object> mapper;

		private KeyType(final Function<? super String, ? extends Object> mapper)
		{
			this.mapper = mapper;
		}

		public Function<? super String, ? extends Object> mapper()
		{
			return this.mapper;
		}

	}

	static record Entry<K, V> (K key, V value) implements Map.Entry<K, V>
	{

		/**
		 * Shared placeholder for an empty selection: null key and a single blank as value, so it
		 * renders as blank rather than "null".
		 */
		private static final Entry<?, ?> EMPTY = new Entry<>(null, " ");

		// --------------------------------------------
		// Utility methods
		// --------------------------------------------
		public static <K, V> Entry<K, V> empty()
		{
			// Unchecked cast; this is sound only because EMPTY has a null key and is never
			// changed.
			return (Entry<K, V>) EMPTY;
		}

		// --------------------------------------------------
		// Map.Entry implementation
		// --------------------------------------------------
		@Override
		public final K getKey() {
			return this.key;
		}

		@Override
		public final V getValue() {
			return this.value;
		}

		@Override
		public V setValue(V value) {
			throw new UnsupportedOperationException("Cannot call setValue() on "
				+ this.getClass().getSimpleName());
		}


		// --------------------------------------------------
		// Mapping to String
		// --------------------------------------------------
		public String toText() {
			// The empty entry yields null instead of its blank value, so it is kept apart from
			// real values.
			return !this.equals(Entry.empty()) ? String.valueOf(this.getValue()) : null;
		}

		public boolean matches(String textToFilter)
		{
			// An empty filter matches everything, and the whole value must match, not just a part;
			// with wildcard "*", "ab*" matches "ABC".
			return textToFilter.isEmpty() || Pattern
				.compile(createRegeExpFrom(textToFilter), Pattern.CASE_INSENSITIVE)
				.matcher(String.valueOf(this.getValue())).matches();
		}

		private static String createRegeExpFrom(final String string)
		{
			// The text is quoted between \Q and \E so regex characters match literally; each
			// wildcard closes the quote, inserts .* and reopens it.
			return "\\Q"
				+ string.replace(XCNFSettings.getInstance().getWildcardString(), "\\E.*\\Q")
				+ "\\E";
		}

		// --------------------------------------------------
		// Other
		// --------------------------------------------------
		@Override
		public String toString() {
			return String.valueOf(this.value);
		}

	}

	static final class Entries
	{

		private Entries()
		{
		}

		public static <K, V>Entry<K, V>[] from(final Keylist<K, V> keylist)
		{
			return from(keylist, false, false);
		}

		/**
		 * With nullable, the empty entry comes first; distinctMode clears the selectors and
		 * re-evaluates the model before reading rows.
		 */
		public static <K, V>Entry<K, V>[] from(final Keylist<K, V> keylist, boolean nullable, boolean distinctMode)
		{
			final FilterModel keylistModel = keylist.getModel();

			if (distinctMode)
			{
				Keylists.clearKeylistSelectors(keylist);
				keylistModel.evaluate();
			}

			final int validIndex = keylist.getValidIndex();
			final int keyIndex = keylist.getKeyIndex();
			final int valueIndex = keylist.getValueIndex();

			// When there is a valid index, only rows whose valid cell is exactly Boolean.TRUE are
			// kept; null or false cells are dropped.
			IntStream rows = IntStream.range(0, keylistModel.getRowCount())
				.filter(row -> validIndex == -1
					|| Boolean.TRUE.equals(keylistModel.getValueAt(row, validIndex)));

			Entry<K, V>[] entries = Stream
				.concat(nullable ? Stream.of(Entry.empty()) : Stream.empty(), rows
					.mapToObj(row -> new Entry<>(
						ViewModels.getValueAt(keylistModel, row, keyIndex, Object.class),
						String.valueOf(ViewModels.getValueAt(keylistModel, row, valueIndex,
							Object.class)))))
				.toArray(Entry[]::new);

			if (!distinctMode)
			{
				return entries;
			}
			else
			{
				final Set<String> distinctValues = new HashSet<>();
				final List<Entry<K, V>> distinctEntries = new ArrayList<>();

				for (Entry<K, V> entry : entries)
				{
					// The first entry per text wins; the empty entry's text is null, which the set
					// also takes once.
					if (distinctValues.add(entry.toText()))
					{
						distinctEntries.add(entry);
					}
				}

				return distinctEntries.toArray(Entry[]::new);
			}
		}

		public static <K, V> String toText(final Entry<K, V> entry)
		{
			return entry == null ? null : entry.toText();
		}

		/**
		 * The entry must not be null, unlike toText.
		 */
		public static <K, V> boolean matches(final Entry<K, V> entry, final String textToFilter)
		{
			return entry.matches(textToFilter);
		}

	}

}
