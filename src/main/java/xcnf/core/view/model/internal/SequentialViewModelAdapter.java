/*
 * Wraps an ordinary view model so that it can be read through the forward cursor of
 * SequentialViewModel. currentRow starts at 0, next moves it up to the wrapped model's row count,
 * and getValueAt reads the wrapped row at the cursor. Most other calls are passed to the wrapped
 * model unchanged. The adapter keeps its own row-banding state: setSwitchColumn sets it up,
 * getTableColor moves it forward call by call, and initSwitch resets it on construction and on
 * rewind.
 */
package xcnf.core.view.model.internal;

import java.awt.Color;
import java.io.IOException;
import java.util.List;
import java.util.Objects;

import xcnf.core.annotation.Internal;
import xcnf.core.jdbc.Dbi;
import xcnf.core.swing.Cancellable;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.SelectorDesc;
import xcnf.core.view.column.renderer.XcnfRenderer;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.model.SequentialViewModel;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.query.Condition;
import xcnf.core.view.updater.Updater;
import xcnf.core.view.validator.Validator;

/**
 * {@code SequentialViewModelAdapter}は 順次参照型ビューモデルのアダプタです。
 * 
 * <p><b>非公開クラスです。このクラスを直接参照しないでください。</b></p>
 */
@Internal
public class SequentialViewModelAdapter
extends xcnf.core.view.model.ViewModelAdapter implements SequentialViewModel {
    
    /** serialVersionUID */
    private static final long serialVersionUID = 1L;

    /** 処理中の行 */
    private int            currentRow;
    
    /** スイッチ用カラム */
    private int            mySwitchColumn = -1;
    
    /** 最終値 */
    private Object         myLastValue;
    
    /** 最初の色 */
    private Color          myFirstColor;
    
    /** 最終色 */
    private Color          myLastColor;
    
    /**
     * インスタンスを生成します。
     * 
     * @param model  カプセル化されたモデル
     */
    public SequentialViewModelAdapter(ViewModel model) {
        // initSwitch runs before any switch column is set, so myFirstColor is still null and the
        // last color stays null until setSwitchColumn is called.
        super(model);
        this.initSwitch();
    }
    
    /**
     * 永続層のパラメータを指定します。
     * 
     * @param params パラメータ
     */
    @Override
    public void parseParams(String params) {
        // Persistence parameters are not supported by this adapter, and every call throws.
        throw new UnsupportedOperationException();
    }
    
    /**
     * カラムの値を取得します。
     * 
     * @param columnIndex カラムインデックス
     * @return カラムの値
     */
    @Override
    public Object getValueAt(int columnIndex) {
        return myEncapsModel.getValueAt(currentRow, columnIndex);
    }
    
    /*
     * @see xcnf.core.view.model.ViewModel#getValue(int, int)
     */
    @Override
    public Object getValue(int rowIndex, int columnIndex) {
        // The row index is ignored: like getValueAt, this reads the row under the cursor.
        return myEncapsModel.getValue(currentRow, columnIndex);
    }
    
    /**
     * カーソルの次の行があるか判定します。
     * 
     * @return カーソルの次の行があれば true
     */
    @Override
    public boolean hasMore() {
        // True while the cursor is inside the wrapped rows; an empty model gives false at once.
        return currentRow < myEncapsModel.getRowCount();
    }
    
    /*
     * @see SequentialViewModel#next(boolean)
     */
    @Override
    public boolean next(boolean fire) {
        // The cursor is held at the row count, so further calls past the end keep hasMore false
        // without moving on. For example, with 3 rows, next from row 2 returns false and leaves
        // the cursor at 3.
        if (++currentRow < myEncapsModel.getRowCount()) {
            return true;
        }
        currentRow = myEncapsModel.getRowCount();
        return false;
    }
    
    /**
     * 現在処理中の行を取得します。
     * 
     * @return 現在処理中の行
     */
    @Override
    public int getCurrentRow() {
        return currentRow;
    }
    
    /*
     * @see SequentialViewModel#refresh()
     */
    @Override
    public final void refresh() throws IOException {
        this.refresh(Condition.of());
    }
    
    /*
     * @see SequentialViewModel#refresh(Condition)
     */
    @Override
    public void refresh(Condition whereTerm) throws IOException {
        // The wrapped model reloads with the condition, and the cursor goes back to its first row.
        myEncapsModel.refresh(whereTerm);
        currentRow = 0;
    }

    /*
     * @see SequentialViewModel#rewind(Cancellable)
     */
    @Override
    public void rewind(Cancellable cancellable) throws IOException {
        // Rewinding only moves the cursor back and resets banding; the wrapped rows are not
        // reloaded.
        currentRow = 0;
        this.initSwitch();
    }

    /* @see SequentialViewModel#close() */
    @Override
    public void close() {
        final ViewModel model = myEncapsModel;
        // Only a wrapped sequential model is closed; any other wrapped model is left alone.
        if (model instanceof SequentialViewModel) {
            final SequentialViewModel sequentialViewModel = (SequentialViewModel)model;
            sequentialViewModel.close();
        }
    }
    
    /*
     * @see ViewModel#getMasterModel()
     */
    @Override
    public ViewModel getMasterModel() {
        return myEncapsModel.getMasterModel();
    }
    
    /**
     * カプセル化されたモデルを返します。
     * 
     * @return カプセル化されたモデル
     */
    public ViewModel getEncapsModel() {
        return myEncapsModel;
    }
    
    /*
     * @see xcnf.core.view.model.ViewModel#setDbi(xcnf.core.jdbc.Dbi)
     */
    @Override
    public void setDbi(Dbi dbi) {
        myEncapsModel.setDbi(dbi);
    }
    
    /*
     * @see ViewModel#preInit()
     */
    @Override
    public void preInit() {
        myEncapsModel.preInit();
    }
    
    /*
     * @see ViewModel#init(int)
     */
    @Override
    public void init(int rows) {
        myEncapsModel.init(rows);
    }
    
    /*
     * @see ViewModel#resize(int)
     */
    @Override
    public void resize(int rows) {
        myEncapsModel.resize(rows);
    }
    
    /*
     * @see ViewModel#configure()
     */
    @Override
    public void configure() {
        myEncapsModel.configure();
    }
    
    /*
     * @see xcnf.core.view.model.ViewModel#setViewDesc(xcnf.core.view.ViewDesc)
     */
    @Override
    public void setViewDesc(ViewDesc viewDesc) {
        myEncapsModel.setViewDesc(viewDesc);
    }
    
    /*
     * @see xcnf.core.view.model.ViewModel#setColumnDesc(xcnf.core.view.column.AbstractColumnDesc[])
     */
    @Override
    public void setColumnDesc(AbstractColumnDesc[] columnDescs) {
        myEncapsModel.setColumnDesc(columnDescs);
    }
    
    /*
     * @see xcnf.core.view.model.ViewModel#getColumnDesc(int)
     */
    @Override
    public AbstractColumnDesc getColumnDesc(int columnIndex) {
        return myEncapsModel.getColumnDesc(columnIndex);
    }
    
    /*
     * @see xcnf.core.view.model.ViewModel#getAllColumnDescs()
     */
    @Override
    public AbstractColumnDesc[] getAllColumnDescs() {
        return myEncapsModel.getAllColumnDescs();
    }

    /*
     * @see xcnf.core.view.model.ViewModel#setSelectorDesc(xcnf.core.view.column.SelectorDesc[])
     */
    @Override
    public void setSelectorDesc(SelectorDesc[] selectorDescs) {
        myEncapsModel.setSelectorDesc(selectorDescs);
    }
    
    /*
     * @see xcnf.core.view.model.ViewModel#setMasterModel(ViewModel, int, xcnf.core.view.link.LinkDesc)
     */
    @Override
    public void setMasterModel(ViewModel masterModel, int masterRow,
                               LinkDesc linkDesc) {
        myEncapsModel.setMasterModel(masterModel, masterRow, linkDesc);
    }
    
    /*
     * @see xcnf.core.view.model.ViewModel#setMasterModel(ViewModel, xcnf.core.view.link.LinkDesc)
     */
    @Override
    public void setMasterModel(ViewModel masterModel, LinkDesc linkDesc) {
        myEncapsModel.setMasterModel(masterModel, linkDesc);
    }
    
    /*
     * @see ViewModel#setInsertBase(int)
     */
    @Override
    public void setInsertBase(int insertBase) {
        myEncapsModel.setInsertBase(insertBase);
    }
    
    /*
     * @see ViewModel#setKeys(int[])
     */
    @Override
    public void setKeys(int[] idKey) {
        myEncapsModel.setKeys(idKey);
    }
    
    /*
     * @see ViewModel#getRawModel()
     */
    @Override
    public RawModel getRawModel() {
        return myEncapsModel.getRawModel();
    }
    /*
     * @see ViewModel#setRowList(java.util.List)
     */
    @Override
    public void setRowList(List<Object[]> rowList) {
        myEncapsModel.setRowList(rowList);
    }
    /*
     * @see xcnf.core.view.model.ViewModel#setWhere(java.lang.String)
     */
    @Override
    public void setWhere(String whereTerm) {
        myEncapsModel.setWhere(whereTerm);
    }
    
    /*
     * @see xcnf.core.view.model.ViewModel#getValidator()
     */
    @Override
    public final Validator getValidator() {
        return myEncapsModel.getValidator();
    }
    
    /*
     * @see xcnf.core.view.model.ViewModel#getUpdater()
     */
    @Override
    public final Updater getUpdater() {
        return  myEncapsModel.getUpdater();
    }
    
    /*
     * @see xcnf.core.view.model.ViewModel#removeRows(int[], boolean)
     */
    @Override
    public void removeRows(int[] selected, boolean fire) {
        myEncapsModel.removeRows(selected, fire);
    }

    /*
     * @see xcnf.core.view.model.ViewModel#getName()
     */
    @Override
    public String getName() {
        return myEncapsModel.getName();
    }

    /*
     * @see xcnf.core.view.model.ViewModel#getTableColor(int, int)
     */
    @Override
    public Color getTableColor(int rowIndex, int columnIndex) {
        // -1 turns banding off. A switch column of 0 or more toggles the color on a value change
        // in that column, and any other negative value bands by row index.
        if (mySwitchColumn != -1) {
            if (mySwitchColumn >= 0) {
                // The value is compared with the one from the previous call. The sentinel set by
                // initSwitch makes the first row after a reset count as a change.
                Object currentValue = getValueAt(rowIndex, mySwitchColumn);
                if (!Objects.equals(currentValue, myLastValue)) {
                    myLastValue = currentValue;
                    /*
                     * 同じ色が続いて欲しくないから、兎に角
                     *  NONE でなければ変えたいと考える
                     */
                    myLastColor = XcnfRenderer.NONE_COLOR.equals(myLastColor) ?
                            XcnfRenderer.SWITCH_COLOR :
                                XcnfRenderer.NONE_COLOR;
                }
            } else {
                // This gives fixed-size bands by row index. Switch column -3 gives count 2, so
                // rows 0–1 get SWITCH_COLOR, rows 2–3 NONE_COLOR, and so on; -2 alternates every
                // row.
                int count     = -mySwitchColumn - 1;
                myLastColor   = (rowIndex / count) % 2 == 0  ?
                        XcnfRenderer.SWITCH_COLOR :
                            XcnfRenderer.NONE_COLOR;
            }
            return myLastColor;
        }
        return super.getTableColor(rowIndex, columnIndex);
    }

    /*
     * @see xcnf.core.view.model.ViewModel#setSwitchColumn(int, java.awt.Color)
     */
    @Override
    public void setSwitchColumn(int column, Color color) {
        mySwitchColumn  = column;
        // A null color falls back to SWITCH_COLOR.
        myFirstColor    = color != null ? color : XcnfRenderer.SWITCH_COLOR;
        // The last color starts as the opposite of the first, so the next value change flips it
        // back. A first color of SWITCH_COLOR or NONE_COLOR is what that row gets, and any other
        // color gives it SWITCH_COLOR.
        myLastColor     = myFirstColor;
        /*
         * 同じ色が続いて欲しくないから、兎に角
         * NONE でなければ変えたいと考える
         */
        myLastColor     = XcnfRenderer.NONE_COLOR.equals(myLastColor) ?
                XcnfRenderer.SWITCH_COLOR :
                    XcnfRenderer.NONE_COLOR;
    }

    /* @see ViewModel#getSwitchColumn() */
    @Override
    public int getSwitchColumn() {
        return mySwitchColumn;
    }
    
    /*
     * @see ViewModel#getBaseModel()
     */ 
    @Override
    public ViewModel getBaseModel() {
        // Base model and base row come from the wrapped model, so the adapter does not add a layer
        // of its own there.
        return this.getEncapsModel().getBaseModel();
    }
    
    /*
     * @see ViewModel#getBaseRow(int)
     */ 
    @Override
    public int getBaseRow(int rowIndex) {
        return this.getEncapsModel().getBaseRow(rowIndex);
    }
    
    /**
     * スイッチ色を初期化します。
     */
    protected final void initSwitch() {
        // A fresh Object matches no cell value, so the next row counts as a change. The last color
        // is preset to the opposite of the first, as in setSwitchColumn, and stays null while no
        // switch column has been set.
        myLastValue = new Object();
        myLastColor = myFirstColor;
        if (myLastColor != null) {
            myLastColor = XcnfRenderer.NONE_COLOR.equals(myLastColor) ?
                    XcnfRenderer.SWITCH_COLOR :
                        XcnfRenderer.NONE_COLOR;
        }
    }
}
