/*
 * Flattens a sequential master model and the detail models reached through its links into one
 * read-only table, loading the result a page of mySize rows at a time. buildDetails parses a
 * bracketed token list of link names and builds, for each link it finds, a detail panel wrapped in
 * a nested JoinedModel, so details may have details of their own. make then lays out the combined
 * columns and loads the first page. nextLoad walks the master rows one by one and refreshes the
 * details against each, and join writes every combination of the detail cursors as a row until the
 * page is full. buildDetails must run before make, because make returns the bare master model
 * while no detail exists.
 */
package xcnf.core.view.model.internal;

import jakarta.annotation.Nonnull;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.stream.Stream;

import javax.swing.event.TableModelListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.annotation.Internal;
import xcnf.core.context.ViewContext;
import xcnf.core.jdbc.Dbi;
import xcnf.core.jdbc.SequentialDbi;
import xcnf.core.swing.Cancellable;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewDescModifier;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.renderer.XcnfRenderer;
import xcnf.core.view.generator.ViewCache;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.model.SequentialViewModel;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.query.Condition;
import xcnf.core.view.structured.AbstractStructuredViewModel;

/**
 * {@code JoinedModel}は inner join の結果を表す {@code ViewModel} の実装クラスです。
 *
 * <p><b>非公開クラスです。このクラスを直接参照しないでください。</b></p>
 */
@Internal
public final class JoinedModel extends SimpleSequentialViewModel {

    /** serialVersionUID */
    private static final long serialVersionUID = 1L;

    /** ロガー */
    private static final Logger LOGGER =
            LoggerFactory.getLogger(JoinedModel.class);

    /** マスターパネル */
    private final ViewPanel mySeqMasterPanel;

    /** 選択された行 */
    private final int[] mySelected;

    /** マスタービューモデル */
    private final SequentialViewModel mySeqMasterModel;

    /** 行サイズ */
    private final int mySize;

    /** 明細ビューモデル */
    private SequentialViewModel[] myDetailModels =
            new SequentialViewModel[0];

    /** 明細リンク */
    private LinkDesc[] myDetailLinkDesc = new LinkDesc[0];

    /** 最終値 */
    private Object myLastValue;

    /** 最終色 */
    private Color myLastColor;

    /** スイッチカウント */
    private int mySwitchCount;

    /**
     * インスタンスを生成します。
     *
     * @param masterPanel  マスターパネル
     * @param selected     選択された行
     * @param masterModel  マスタービューモデル
     * @param size         行サイズ
     */
    public JoinedModel(
            ViewPanel masterPanel, int[] selected,
            SequentialViewModel masterModel, int size) {
        // The row store of the superclass is built on the master's view context. myViewDesc gets a
        // fresh descriptor, but getViewDesc below answers with the master's descriptor instead.
        super(masterModel.getViewContext());
        mySeqMasterPanel = masterPanel;
        // selected maps this model's master cursor to the master panel's row indexes in
        // refreshDetails. An empty array means the cursor is used as it is, which is how every
        // nested model built in doBuildDetails is created.
        mySelected = Objects.requireNonNull(selected);
        mySeqMasterModel = masterModel;
        // size is the page length: init(mySize) allocates this many rows per load, and join stops
        // once the page holds that many.
        mySize = size;
        myViewDesc = new ViewDesc();
    }

    /**
     * 明細ビューモデルを構築します。
     *
     * @return      明細ビューモデル
     */
    public @Nonnull SequentialViewModel make() {
        // Without details there is nothing to join, so the master itself is returned and this
        // object is dropped; callers must use the returned model.
        if (myDetailModels.length == 0) {
            return mySeqMasterModel;
        }
        // Columns must exist before configure and nextLoad, because fillRow writes values by the
        // column positions laid out here.
        this.makeColumns();
        this.configure();
        // 現在のメインのビューモデル
        ViewModel masterOfMaster = mySeqMasterModel.getMasterModel();
        // Only a master that is itself the detail of another model has its link copied, so this
        // joined model follows the same outer master row.
        if (masterOfMaster != null) {
            this.setMasterModel(
                    masterOfMaster,
                    mySeqMasterModel.getLinkDesc());
        }
        // Loads the first page and fires a table event so that listeners see it.
        nextLoad(true);
        // スイッチ色対応
        int swColumn = mySeqMasterModel.getSwitchColumn();
        // A switch column set on the master is carried over, together with the master's color for
        // row 0, so row banding survives the join. The master's column indexes stay valid because
        // master columns come first in the joined layout.
        if (swColumn >= 0) {
            this.setSwitchColumn(
                    swColumn,
                    mySeqMasterModel.getTableColor(0, swColumn));
        }
        return this;
    }

    /**
     * 明細ビューモデルを構築します。
     *
     * @param tokenizer 文字列トークナイザ
     * @return          次トークン
     * @throws IOException {@index.io}
     */
    private String doBuildDetails(StringTokenizer tokenizer)
            throws IOException {
        List<ViewModel> detailModels = new ArrayList<>();
        List<LinkDesc> linkDescs = new ArrayList<>();
        // JoinedModel とシンクロされている明細パネルを生成するためのモディファイア
        ViewDescModifier save = ViewModelGenerator.systemModifier;
        ViewModelGenerator.systemModifier = JoinedModel::modifyViewDesc;
        try {
            String token = tokenizer.nextToken();
            // The list after '[' holds link names up to ']', and each name may be followed by its
            // own bracketed list. For the tokens [ a [ b ] c ], link a gets a nested list holding
            // b, and c becomes a second detail of this model.
            while (!"]".equals(token)) {
                String linkName = token;
                // リンク名から LinkDesc を探す
                LinkDesc linkDesc = this.getLink(linkName);
                // An unknown link name is dropped together with any bracketed list that follows
                // it. skipInner returns the token after that, and the loop resumes there.
                if (linkDesc == null) {
                    token = skipInner(tokenizer);
                    continue;
                }
                // 明細パネルの作成
                ViewPanel detailPanel = mySeqMasterPanel.makeDetailPanel(
                        linkDesc, false);
                detailPanel.setFilterPanel(null);
                detailPanel.init();
                // 明細モデルを得る
                SequentialViewModel detailModel;
                // A sequential detail model is fetched 10 rows at a time and detached from its
                // panel, so loading combinations does not drive the panel's table. Any other model
                // is wrapped so that it can be read through a cursor and re-queried on rewind.
                if (detailPanel.getViewModel() instanceof SequentialViewModel sequentialViewModel) {
                    detailModel = sequentialViewModel;
                    ((SequentialDbi) detailModel.getDbi()).setRetrievalSize(10);
                    detailModel.removeTableModelListener((TableModelListener) detailPanel);
                } else {
                    detailModel = new SequentialViewModelDetailAdapter(detailPanel.getViewModel());
                }
                // Each detail gets its own JoinedModel with page size 10 and no row mapping, so
                // nested lists are handled by this same code recursively.
                JoinedModel joinedModel = new JoinedModel(
                        detailPanel, new int[0], detailModel, 10);
                // The token after a link name goes to the nested buildDetails. If it is '[', the
                // nested model consumes its list and returns the token after ']'; otherwise the
                // token comes back unchanged as the next link name or as the closing ']'.
                token = tokenizer.nextToken();
                token = joinedModel.buildDetails(tokenizer, token);
                // make returns the plain detail model when the nested list was empty or absent, so
                // a detail without children is not wrapped a second time.
                detailModels.add(joinedModel.make());
                linkDescs.add(linkDesc);
            }
        } finally {
            ViewModelGenerator.systemModifier = save;
        }
        // Models and links are kept at equal indexes, and makeColumns and fillRow pair them by
        // position.
        myDetailModels = detailModels.toArray(SequentialViewModel[]::new);
        myDetailLinkDesc = linkDescs.toArray(LinkDesc[]::new);
        // マスタが最初からある時
        if (mySeqMasterModel.getRowCount() > 0) {
            this.refreshDetails(Cancellable.uncancelleable());
        }
        // 次のトークンを得る
        return tokenizer.hasMoreTokens() ?
                tokenizer.nextToken() : null;
    }

    /**
     * 明細ビューモデルを構築します。
     *
     * @param tokenizer 文字列トークナイザ
     * @param token     現在のトークン
     * @return          次のトークン
     */
    public String buildDetails(StringTokenizer tokenizer, String token) {
        // A null token means the caller has not read ahead. If no tokens are left, there is no
        // detail list and null is returned.
        if (token == null && !tokenizer.hasMoreTokens()) {
            return null;
        }
        String currentToken = token == null ?
                tokenizer.nextToken() : token;
        // Any token other than '[' means this model has no details, so the token is handed back
        // for the caller to use.
        if (!"[".equals(currentToken)) {
            return currentToken;
        }
        try {
            return doBuildDetails(tokenizer);
        } catch (IOException exc) {
            // Loading details can fail with an IOException. It is rethrown as an
            // IllegalArgumentException whose message names the '[' token that opened the list.
            throw new IllegalArgumentException(
                    "invalid detailSpec (last token: '" + currentToken + "')",
                    exc);
        }
    }

    /**
     * 明細モデルをリフレッシュします。
     *
     * @param cancellable     キャンセラブル
     * @throws IOException {@index.io}
     */
    private void refreshDetails(Cancellable cancellable)
            throws IOException {
        if (myDetailModels.length == 0) {
            return;
        }
        // masterRowをセット
        int masterRow = mySeqMasterModel.getCurrentRow();
        // The master cursor is translated through mySelected when that array is given. For
        // example, with selected {4, 9}, cursor row 1 becomes master row 9 for the details.
        int mappedMasterRow = mySelected.length == 0 ?
                masterRow : mySelected[masterRow];
        for (SequentialViewModel element : myDetailModels) {
            if (cancellable.isCancelled()) {
                throw newCancelledException();
            }
            // Each detail is closed before its refresh, so it reloads for the new master row and
            // starts again from its first row. Cancellation is checked before each detail.
            element.setMasterRow(mappedMasterRow);
            element.close();
            element.refresh();
        }
    }

    /**
     * {@code ViewDesc}を JoinedModel 用に変更します。
     *
     * @param viewContext     ビューコンテキスト
     * @param viewDesc        ビュー記述子
     */
    public static void modifyViewDesc(
            ViewContext viewContext, ViewDesc viewDesc) {
        // Detail views built for a join do not select their first row, and their header spec is
        // cleared, which changes the layout of the generated panels.
        viewDesc.setSelectFirst(false);
        viewDesc.setHeaderSpec(null);     // レイアウト変更
    }

    /**
     * インナースペックをスキップします。
     *
     * @param tokenizer 文字列トークナイザ
     * @return          次のトークン
     */
    private static String skipInner(StringTokenizer tokenizer) {
        // Reads the token after an unknown link name. If that token opens a list, tokens are
        // skipped up to the first ']' and the token after it is returned; for example, x [ y ] z
        // returns z.
        String token = tokenizer.nextToken();
        if (!"[".equals(token)) {
            return token;
        }
        for (token = tokenizer.nextToken();
                !"]".equals(token);
                token = tokenizer.nextToken()) {
        }
        return tokenizer.nextToken();
    }

    /*
     * @see AbstractModel#getViewDesc()
     */
    @Override
    public ViewDesc getViewDesc() {
        // Descriptor and settings come from the master, so makeColumns writes the joined columns
        // into the master's descriptor.
        return mySeqMasterModel.getViewDesc();
    }

    /*
     * @see AbstractModel#setMasterRow(int)
     */
    @Override
    public void setMasterRow(int masterRow) {
        // A master row set on this model is passed on to the wrapped master model.
        mySeqMasterModel.setMasterRow(masterRow);
    }

    /**
     * リンク記述子を探します。
     *
     * @param linkName リンク名
     * @return         リンク記述子
     */
    private LinkDesc getLink(String linkName) {
        // Links are looked up among the master's links. For a structured base model they come from
        // its panel, or, when there is no panel, from a clone that the view cache builds using the
        // descriptor's mask and modifier.
        ViewDesc viewDesc = mySeqMasterModel.getViewDesc();
        ViewContext ctx = mySeqMasterModel.getViewContext();
        LinkDesc[] linkDescs;
        if (mySeqMasterModel.getBaseModel() instanceof AbstractStructuredViewModel) {
            ViewPanel viewPanel = mySeqMasterModel.getViewPanel();
            linkDescs = viewPanel == null ?
                ctx
                .getInstance(ViewCache.class)
                .makeLinkDescsClone(
                        viewDesc.getViewName(),
                        viewDesc.getLinkMask(ctx),
                        viewDesc.getLinkDescModifier()) :
                viewPanel.getLinkDescs();
        } else {
            linkDescs = viewDesc.getLinkDescs(ctx);
        }
        // When there are no links or no name matches, the result is null, which doBuildDetails
        // treats as an unknown name. When several links share a name, the first one wins.
        return linkDescs == null ?
            null :
            Stream.of(linkDescs)
                .filter(linkDesc -> linkDesc.linkName.equals(linkName))
                .findFirst()
                .orElse(null);
    }

    /**
     * 行をフィルします。
     *
     * @param newRow         行インデックス
     * @param cancellable    キャンセラブル
     *
     * @throws IOException {@index.io}
     */
    private void fillRow(int newRow, Cancellable cancellable)
            throws IOException {
        // columnCount walks the same layout that makeColumns built: master columns first, then the
        // columns of each detail in link order.
        int columnCount = 0;
        int masterColumns = mySeqMasterModel.getColumnCount();
        for (int i = 0; i < masterColumns; i++) {
            // Master values are read at its cursor rather than by row index, so the row reflects
            // the master's current row.
            Object value = mySeqMasterModel.getValueAt(i);
            this.setValueAt(value, newRow, columnCount++);
        }
        for (SequentialViewModel detailModel : myDetailModels) {
            if (cancellable.isCancelled()) {
                throw newCancelledException();
            }
            int detailColumns = detailModel.getColumnCount();
            for (int column = 0; column < detailColumns; column++) {
                // A detail with no rows left writes null into all its columns, so a master row
                // without detail rows still yields one joined row.
                Object value = detailModel.hasMore() ?
                        detailModel.getValueAt(column) : null;
                this.setValueAt(value, newRow, columnCount++);
            }
        }
    }

    /**
     * キャンセル済み例外を生成します。
     *
     * @return キャンセル済み例外
     */
    private static IOException newCancelledException() {
        // Cancellation is reported as an IOException, so it travels through the same throws
        // clauses as load errors.
        return new IOException("Cancelled");
    }

    /**
     * 行を追加します。
     *
     * @return     行インデックス
     */
    private int addRow() {
        // Rows go into the page allocated by init(mySize), and join returns as soon as the count
        // reaches mySize.
        myRowCount++;
        return myRowCount - 1;
    }

    /*
     * @see AbstractModel#isCellEditable(int, int)
     */
    @Override
    public boolean isCellEditable(int row, int column) {
        // Joined rows are read-only. Together with the isModified, isNew and isNotNull overrides,
        // this model reports no edits at all.
        return false;
    }

    /*
     * @see ViewModel#getDbi()
     */
    @Override
    public Dbi getDbi() {
        return mySeqMasterModel.getDbi();
    }

    /*
     * @see AbstractModel#findColumn(java.lang.String)
     */
    @Override
    public int findColumn(String columnName) {
        // Only the joined descriptors are searched, so a detail column is found by its qualified
        // name linkName.column set in makeColumns. The result is -1 when no name matches.
        for (int i = 0; i < myColumnCount; i++) {
            if (myColumnDescs[i].getColumnName().equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    /*
     * @see AbstractModel#isModified(int, int)
     */
    @Override
    public boolean isModified(int row, int column) {
        return false;
    }

    /*
     * @see AbstractModel#isModified()
     */
    @Override
    public boolean isModified() {
        return false;
    }

    /*
     * @see AbstractModel#isNew(int)
     */
    @Override
    public boolean isNew(int rowIndex) {
        return false;
    }

    /**
     * 登録するカラム記述子を生成します。
     */
    private void makeColumns() {
        // The first pass sizes the array. For example, a master with 3 columns and two details
        // with 2 and 4 columns give 9 columns: indexes 0–2 for the master, 3–4 for the first
        // detail and 5–8 for the second.
        int masterColumns = mySeqMasterModel.getColumnCount();
        int columnCount = masterColumns;
        for (SequentialViewModel element : myDetailModels) {
            columnCount += element.getColumnCount();
        }
        myColumnDescs = new AbstractColumnDesc[columnCount];
        myColumnCount = columnCount;
        // マスタデータ
        columnCount = 0;
        for (int i = 0; i < masterColumns; i++) {
            // Descriptors are taken as clones, so the renaming and renumbering below is applied to
            // the clones and not to the descriptors of the source models.
            myColumnDescs[columnCount++] = mySeqMasterModel.
                    getColumnDesc(i).makeClone();
        }
        // 明細からのデータ
        for (int i = 0; i < myDetailModels.length; i++) {
            int detailColumns = myDetailModels[i].getColumnCount();
            for (int detailColumn = 0; detailColumn < detailColumns; detailColumn++) {
                AbstractColumnDesc columnDesc =
                        myDetailModels[i].getColumnDesc(detailColumn).makeClone();
                // Detail columns are renamed linkName.column, and the link's button label is added
                // to their label on a second line. This keeps names distinct when two details
                // share a column name.
                columnDesc.columnName =
                        myDetailLinkDesc[i].linkName + "." + columnDesc.getColumnName();
                columnDesc.columnLabel += "\n(" + myDetailLinkDesc[i].getButtonLabel() + ")";
                myColumnDescs[columnCount++] = columnDesc;
            }
        }
        // Indexes are renumbered to the joined positions, and every descriptor is bound to this
        // model.
        for (int k = 0; k < myColumnDescs.length; k++) {
            myColumnDescs[k].columnIndex = k;
            myColumnDescs[k].setViewModel(this);
        }
        this.getViewDesc().setColumnDescs(myColumnDescs);
    }

    /*
     * @see AbstractModel#isNotNull(int, int)
     */
    @Override
    public boolean isNotNull(int row, int columnIndex) {
        return false;
    }

    /*
     * @see ViewModel#init(int)
     */
    @Override
    public void init(int rows) {
        // Row count, insert index and insert base all start at rows, storage for that many rows is
        // allocated, and the row map is set to the identity. nextLoad then sets myRowCount back to
        // 0 and lets addRow count up.
        myRowCount = rows;
        myInsertIndex = rows;
        myInsertBase = rows;
        // The column count falls back to the descriptors when makeColumns has not set it.
        if (myColumnCount == 0) {
            myColumnCount = this.getAllColumnDescs().length;
        }
        myDataSpace = rows;
        this.allocateDataSpace();
        myIndexSpace = rows;
        this.allocateIndexSpace();
        for (int i = 0; i < myRowCount; i++) {
            myRowMap[i] = i;
        }
        // A fresh page holds no modifications, inserts or deletes, and its cursor starts at the
        // top.
        myMod = false;
        myIns = 0;
        myDel = 0;
        currentRow = 0;
    }

    /*
     * @see SequentialViewModel#refresh(Condition)
     */
    @Override
    public void refresh(Condition whereTerm) throws IOException {
        // The condition is ignored; a refresh always restarts from the master's first row.
        this.refresh(Cancellable.uncancelleable());
    }

    /**
     * リフレッシュします。
     *
     * @param cancellable    キャンセラブル
     * @throws IOException {@index.io}
     */
    private void refresh(Cancellable cancellable) throws IOException {
        // The master is rewound first, then the details are refreshed against its first row, and
        // then the first page is loaded with an event.
        mySeqMasterModel.rewind(cancellable);
        if (mySeqMasterModel.getRowCount() > 0) {
            this.refreshDetails(cancellable);
        }
        this.nextLoad(true, cancellable);
        currentRow = 0;
    }

    /*
     * @see SequentialViewModel#rewind(Cancellable)
     */
    @Override
    public void rewind(Cancellable cancellable) throws IOException {
        this.refresh(cancellable);
        // Clearing the last color makes getTableColor start banding again from the master's color
        // on the next call.
        myLastColor = null;
    }

    /*
     * @see SequentialViewModel#hasMore()
     */
    @Override
    public boolean hasMore() {
        // When the cursor has passed the current page, the next page is loaded with an event.
        // False means the master has no rows left.
        return currentRow < myRowCount || this.nextLoad(true);
    }

    /* @see SequentialViewModel#close() */
    @Override
    public void close() {
        // Closing runs down the whole tree: the master and every detail, including nested joined
        // models.
        mySeqMasterModel.close();
        Stream.of(myDetailModels)
            .filter(Objects::nonNull)
            .forEach(SequentialViewModel::close);
    }

    /**
     * 次のページをロードします。
     *
     * @param fire           テーブルイベントを発火するか否か
     * @param cancellable    キャンセラブル
     * @return               true: 未ロードのデータ有り
     * @throws IOException {@index.io}
     */
    private boolean nextLoad(boolean fire, Cancellable cancellable)
            throws IOException {
        // 以降のマスタデータが無い
        if (!mySeqMasterModel.hasMore()) {
            // An exhausted master leaves this model with an empty page.
            this.init(0);
            return false;
        }
        // The page is allocated at full size but counted from zero, and addRow raises myRowCount
        // as combinations are written.
        this.init(mySize);
        myRowCount = 0;
        // With fire false, detail listeners are switched off during the load, and the previous
        // states returned by disableListeners are restored in the finally block. With fire true,
        // the listeners are left as they are.
        Boolean[] listenerStates =
                fire ? new Boolean[0] :
                Stream.of(myDetailModels).map(
                        model -> model.disableListeners(true)).toArray(Boolean[]::new);
        try {
            // 次のマスタデータがある限り呼び続ける
            while (mySeqMasterModel.hasMore()) {
                // join returns true only when the page is full. The master and detail cursors stay
                // where they are, so the next load resumes from that same combination.
                if (this.join(0, cancellable)) {
                    if (fire) {
                        this.fireTableDataChanged();
                    }
                    return true;
                }
                // 次のマスタを取得し、明細をリフレッシュ
                if (mySeqMasterModel.next(true)) {
                    this.refreshDetails(cancellable);
                }
            }
            // A master that runs out yields false, while the rows already written stay in the
            // page.
            return false;
        } finally {
            if (!fire && listenerStates.length > 0) {
                for (int i = 0; i < myDetailModels.length; i++) {
                    myDetailModels[i].disableListeners(listenerStates[i]);
                }
            }
        }
    }

    /**
     * 次のページをロードします。
     *
     * @param fire           テーブルイベントを発火するか否か
     * @return               true: 未ロードのデータ有り
     */
    @Override
    protected boolean nextLoad(boolean fire) {
        try {
            // Loading through this overload cannot be cancelled. Any IOException is logged and
            // reported as no more data.
            return this.nextLoad(fire, Cancellable.uncancelleable());
        } catch (IOException exc) {
            LOGGER.error("", exc);
            return false;
        }
    }

    /**
     * マスタと明細を結合します。
     *
     * @param detailIndex    明細インデックス
     * @param cancellable    キャンセラブル
     * @return               true: 結合処理を中断
     * @throws IOException {@index.io}
     */
    private boolean join(int detailIndex, Cancellable cancellable)
            throws IOException {
        // Cancellation is checked at every level of the recursion and for every detail row.
        if (cancellable.isCancelled()) {
            throw newCancelledException();
        }
        // Past the last detail, all cursors together point at one combination, which is written as
        // a row. True stops the load once the page holds mySize rows.
        if (detailIndex >= myDetailModels.length) {
            int newRow = addRow();
            this.fillRow(newRow, cancellable);
            return this.getRowCount() >= mySize;
        }
        SequentialViewModel detailModel = myDetailModels[detailIndex];
        // A detail with no rows is stepped over, and fillRow writes nulls for its columns.
        if (!detailModel.hasMore()) {
            return this.join(detailIndex + 1, cancellable);
        }
        // This is a nested loop over the details: for each row of this detail, every deeper
        // combination is written, and then the deeper details are rewound for the next row. For
        // example, detail A with rows a1, a2 and detail B with b1, b2, b3 give a1b1, a1b2, a1b3,
        // a2b1, a2b2, a2b3.
        while (detailModel.hasMore()) {
            if (cancellable.isCancelled()) {
                throw newCancelledException();
            }
            if (this.join(detailIndex + 1, cancellable)) {
                // A full page returns before next is called on this detail. As a result, the
                // current combination is written again as the first row of the following page.
                return true;
            }
            // The deeper details are rewound only while this detail still has rows, so they start
            // over for its new row.
            detailModel.next(true);
            if (detailModel.hasMore()) {
                for (int i = detailIndex + 1; i < myDetailModels.length; i++) {
                    myDetailModels[i].rewind(cancellable);
                }
            }
        }
        return false;
    }

    /*
     * @see SequentialViewModel#next(boolean)
     */
    @Override
    public boolean next(boolean fire) {
        boolean result = super.next(fire);
        // When the step leaves the cursor on a multiple of mySize, the cursor steps once more. One
        // such case is 0, after init has reset the cursor for a new page, where the page's first
        // row repeats the combination that ended the previous page.
        if (currentRow % mySize == 0) {
            // ページの最後で、次ページへ
            result = super.next(fire);
        }
        return result;
    }

    /*
    * @see ViewModel#getTableColor(int, int)
    */
    @Override
    public Color getTableColor(int rowIndex, int columnIndex) {
        // A switch column of -1 means no banding, so the color comes from the superclass.
        if (this.getSwitchColumn() == -1) {
            return super.getTableColor(rowIndex, columnIndex);
        }
        // The first call after a rewind takes the master's color and this row's value as its
        // starting point, so with a switch column the first row keeps the master's color.
        if (myLastColor == null) {
            myLastColor = mySeqMasterModel.getTableColor(0, columnIndex);
            myLastValue = this.getValueAt(rowIndex, this.getSwitchColumn());
        }
        if (this.getSwitchColumn() >= 0) {
            Object currentValue = getValueAt(rowIndex, this.getSwitchColumn());
            // 前回のカラムの値と違うか
            if (!Objects.equals(currentValue, myLastValue)) {
                myLastValue = currentValue;
                if (XcnfRenderer.NONE_COLOR.equals(myLastColor)) {
                    myLastColor = XcnfRenderer.SWITCH_COLOR;
                } else {
                    myLastColor = XcnfRenderer.NONE_COLOR;
                }
            }
        } else {
            /*
             * カラム番号がマイナスの時はビューモデル全体
             * のユニークをカウントする。そのため rowIndex
             * は使わない。カウントするトランザクション
             * 毎に色を変える
             */
            int count     = -(this.getSwitchColumn());
            // This branch counts calls rather than rows: with switch column -3, every third call
            // flips the color, whichever rows are asked for.
            mySwitchCount++;
            if (count == mySwitchCount) {
                mySwitchCount = 0;
                if (XcnfRenderer.NONE_COLOR.equals(myLastColor)) {
                    myLastColor = XcnfRenderer.SWITCH_COLOR;
                } else {
                    myLastColor = XcnfRenderer.NONE_COLOR;
                }
            }
        }
        return myLastColor;
    }

    /*
     * @see ViewModel#getMasterBaseModel()
     */
    @Override
    public SequentialViewModel getMasterBaseModel() {
        // The base master is the wrapped master model, not this joined view.
        return mySeqMasterModel;
    }
}
