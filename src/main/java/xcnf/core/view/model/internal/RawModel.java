package xcnf.core.view.model.internal;

import java.util.stream.IntStream;

import xcnf.core.view.model.ViewModel;

/**
 * {@code RawDataModel} の成す非公開機能を表す公開仕様です。
 *
 * <p><b>非公開の契約です。このインターフェースを直接参照しないでください。</b></p>
 */
public interface RawModel {

    /**
     * 格納されている行数を返します。
     *
     * @return       格納されている行数
     */
    int getRowCount();

    /**
     * モデルにストアされている行数を返します。
     *
     * @return       ストアされている行数
     */
    int getStoredRowCount();

    /**
     * 指定された行が削除済みか否か判定します。
     *
     * @param row    データ行
     * @return       true: 削除済み
     */
    boolean isDeleted(int row);

    /**
     * 指定された行が無効か否か判定します。
     *
     * @param row    データ行
     * @return       true: 無効な行
     */
    boolean isInvalid(int row);

    /**
     * 指定された行が更新済みか否か判定します。
     *
     * @param row    データ行
     * @return       true: 更新済み
     */
    default boolean isModified(int row) {
        // A row counts as modified if any column of the owning view model is modified.
        return IntStream.range(0, this.getViewModel().getColumnCount())
                .anyMatch(column -> this.isModified(row, column));
    }

    /**
     * 指定された列が更新済みか否か判定します。
     *
     * @param row         データ行
     * @param columnIndex カラムインデックス
     * @return            true: カラムが変更あり
     */
    boolean isModified(int row, int columnIndex);

    /**
     * 指定された列が更新済みか否か判定します。
     *
     * @param row        データ行
     * @param columnDesc 列名
     * @return           true: カラムが変更あり
     */
    boolean isModified(int row, String columnDesc);

    /**
     * 指定されたカラムの生の値を取得します。
     *
     * @param rowIndex     行インデックス
     * @param columnIndex  カラムインデックス
     * @return             カラムの値
     */
    Object getValue(int rowIndex, int columnIndex);

    /**
     * 指定されたカラムの生の値を取得します。
     *
     * @param rowIndex     行インデックス
     * @param columnDesc   列名
     * @return             カラムの値
     */
    Object getValue(int rowIndex, String columnDesc);

    /**
     * データをロードします。
     *
     * @param input        入力
     * @param rowIndex     行インデックス
     * @param columnIndex  カラムインデックス
     */
    void loadValue(Object input, int rowIndex, int columnIndex);

    /**
     * 指定された行／カラムの永続層の値にします。
     *
     * @param row          行インデックス
     * @param columnIndex  カラムインデックス
     * @return             永続層の値
     */
    String getStoreValueFor(int row, int columnIndex);

    /**
     * 親である {@code ViewModel} を返します。
     *
     * @return       親 {@code ViewModel}
     **/
    ViewModel getViewModel();

    /**
     * 内部のデータを返します。
     *
     * @return         内部のデータ
     * @deprecated  {@code getData}を使ってください。
     */
    @Deprecated(forRemoval = true, since = "21.1")
    boolean[] getDeleted();

    /**
     * 内部のデータを返します。
     *
     * @return         内部のデータ
     * @deprecated  {@code getData}を使ってください。
     */
    @Deprecated(forRemoval = true, since = "21.1")
    boolean[] getInvalid();

    /**
     * 内部のデータを返します。
     *
     * @return         内部のデータ
     * @deprecated  {@code getData}を使ってください。
     */
    @Deprecated(forRemoval = true, since = "21.1")
    Object[][] getInternalData();

    /**
     * データを取得します。
     *
     * @return         データ
     */
    default Object[][] getData() {
        // This clone copies only the outer array. The row arrays are still the internal ones.
        return this.getInternalData().clone();
    }

    /**
     * データを代入します。
     *
     * @param i       行インデックス
     * @param data    データ
     */
    void setData(int i, Object[][] data);

    /**
     * 内部のデータを返します。
     *
     * @return         内部のデータ
     * @deprecated  {@code getData}を使ってください。
     */
    @Deprecated(forRemoval = true, since = "21.1")
    boolean[][] getModified();
}
