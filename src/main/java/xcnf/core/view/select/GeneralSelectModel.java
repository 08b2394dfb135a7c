/*
 * Builds a search-criteria model from a whitespace-separated parameter string. The string names a
 * template view, then gives a select column, a template column and a display type for each column.
 * The constructor parses the parameters. build then uses reflection to find, for each column, the
 * public fields holding its select value and its enabled, negated and modifier flags. It pairs
 * each column with an EditDesc from the template view or, failing that, from the wrapped select
 * model. Table access uses rows 0 to 3 for value, enabled, negated and modifier, and loadCriteria
 * and saveCriteria move criteria between a CriteriaSaveModel and these fields.
 */
package xcnf.core.view.select;

import com.google.common.base.CharMatcher;
import com.google.common.base.MoreObjects;
import com.google.common.base.Splitter;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.util.Loggers;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescDate;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.generator.ViewModelGenerators;
import xcnf.core.view.model.ViewModels;

public final class GeneralSelectModel extends StructSelectModel {

    /**
     * Per-column role taken from the third token of each triple: "++" gives EDIT_SELECT, "+" gives
     * EDIT_NORMAL and any other token INVISIBLE, while a select column of "$empty" gives EMPTY
     * whatever the other two tokens are.
     */
    enum ColumnType {
        INVISIBLE,
        EDIT_NORMAL,
        EDIT_SELECT,
        EMPTY
    }

    /**
     * 直列化バージョン ID
     */
    private static final long serialVersionUID = 1L;

    /**
     * ロガー
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(GeneralSelectModel.class);

    /**
     * Suffixes appended to an element name to find the optional flag fields on a struct select
     * value class; for element "x" the fields looked up are "xEnabled", "xNeg" and "xMod".
     */
    private static final String SELECTOR_VALUE_FIELD_SUFFIX_ENABLED = "Enabled";

    private static final String SELECTOR_VALUE_FIELD_SUFFIX_NEGATED = "Neg";

    private static final String SELECTOR_VALUE_FIELD_SUFFIX_MODIFIER = "Mod";

    /**
     * First parameter token; build loads this view's column descriptions and findEditDesc searches
     * them.
     */
    private String templateViewName;

    /**
     * Column name to look up among the template descs; null when given as "-", for "$empty"
     * columns, or when build found no template desc of that name.
     */
    private String[] templateColumnNames;

    /**
     * Column names as given; a name with a period, such as "b.x", means element x inside the
     * select value of EditDesc b.
     */
    private String[] selectColumnNames;

    private ColumnType[] columnTypes;

    /**
     * Owner of each column's reflected fields: the plain EditDesc itself, or the struct desc whose
     * select value holds the fields; null for EMPTY columns.
     */
    private EditDesc[] accessDescs;

    /**
     * Null for INVISIBLE and EMPTY columns, and for a struct column whose select value class has
     * no field with the matching suffix.
     */
    private Field[] enabledFields;

    private Field[] negatedFields;

    private Field[] modifierFields;

    private AbstractColumnDesc[] templateColumnDescs;

    /**
     * Re-entrancy counter: setModified is only called while it is zero or less, so a modification
     * notice that calls back into setValueAt or setValue does not raise a second notice.
     */
    private int myLevel;

    public GeneralSelectModel(SelectModel selectModel, String params) {
        super(selectModel);

        /* パラメータをパースする */
        parseParams(params);

        // build needs the arrays filled by parseParams, since it sizes its own arrays from
        // selectColumnNames and branches on columnTypes.
        build();
    }

    /**
     * パラメータをパースする
     *
     * @param params パラメータ文字列
     */
    private void parseParams(String params) {
        // Runs of whitespace separate tokens and empty tokens are dropped, so leading, trailing or
        // repeated spaces do not shift the triples.
        List<String> splittedParams =
                Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().splitToList(params);
        /* パラメータの数が合わない */
        if (splittedParams.size() % 3 != 1) {
            // The count must be one view name plus whole triples, 3n+1; six tokens, for example,
            // would leave the last triple one token short.
            throw new IllegalArgumentException("Inaccurate number of parameters encountered: "
                    + params);
        }
        /* 各カラム名を設定する */
        int size = splittedParams.size() / 3;
        // Example: "tmpl a . + b.x - ++" has 7 tokens, so size is 2: column 0 selects "a" from
        // template column "a" as EDIT_NORMAL, and column 1 selects "b.x" with no template column
        // as EDIT_SELECT.
        templateColumnNames = new String[size];
        selectColumnNames = new String[size];
        columnTypes = new ColumnType[size];
        Iterator<String> paramsIterator = splittedParams.iterator();
        templateViewName = paramsIterator.next();
        int count = 0;
        while (paramsIterator.hasNext()) {
            selectColumnNames[count] = paramsIterator.next();
            // An "$empty" column still consumes its two following tokens so the next triple stays
            // aligned; its template name stays null.
            if ("$empty".equals(selectColumnNames[count])) {
                columnTypes[count] = ColumnType.EMPTY;
                paramsIterator.next(); // dummy
                paramsIterator.next(); // dummy
            } else {
                templateColumnNames[count] = paramsIterator.next();
                // "." reuses the select column name as the template column name; "-" means no
                // template column, so findEditDesc falls back to the select model.
                if (".".equals(templateColumnNames[count])) {
                    templateColumnNames[count] = selectColumnNames[count];
                } else if ("-".equals(templateColumnNames[count])) {
                    templateColumnNames[count] = null;
                }
                String token = paramsIterator.next();
                if ("++".equals(token)) {
                    columnTypes[count] = ColumnType.EDIT_SELECT;
                } else if ("+".equals(token)) {
                    columnTypes[count] = ColumnType.EDIT_NORMAL;
                } else {
                    columnTypes[count] = ColumnType.INVISIBLE;
                }
            }
            count++;
        }
    }

    /**
     * Resolves a struct column from the public fields of the struct desc's current select value
     * class, so that select value must be non-null here. The element field itself is required,
     * otherwise NoSuchElementException is thrown. The suffixed flag fields are looked up only for
     * columns that are not INVISIBLE, and they stay null when absent.
     */
    private void setFieldsFor(int column, String elementName, EditDesc structDesc) {
        Field[] selectValueFields = structDesc.getSelectValue().getClass().getFields();
        baseSelectValueFields[column] =
                Optional.ofNullable(GeneralSelectModel.findField(selectValueFields, elementName))
                        .orElseThrow(
                                () -> new NoSuchElementException(
                                        structDesc.getSelectValue().getClass().getName() + "#"
                                                + elementName));
        if (columnTypes[column] != ColumnType.INVISIBLE) {
            enabledFields[column] =
                    GeneralSelectModel.findField(selectValueFields, elementName
                            + SELECTOR_VALUE_FIELD_SUFFIX_ENABLED);
            negatedFields[column] =
                    GeneralSelectModel.findField(selectValueFields, elementName
                            + SELECTOR_VALUE_FIELD_SUFFIX_NEGATED);
            modifierFields[column] =
                    GeneralSelectModel.findField(selectValueFields, elementName
                            + SELECTOR_VALUE_FIELD_SUFFIX_MODIFIER);
        } else {
            enabledFields[column] = null;
            negatedFields[column] = null;
            modifierFields[column] = null;
        }
        accessDescs[column] = structDesc;
    }

    /**
     * Runs once, from the constructor. For each non-EMPTY column it fills the four reflected
     * fields and accessDescs, then picks the EditDesc used for display and criteria storage. A
     * missing public field on a plain EditDesc ends as IllegalArgumentException.
     */
    private void build() {
        try {
            int columns = selectColumnNames.length;

            // テンプレート画面のColumnDescを読み込む
            templateColumnDescs = getTemplateColumnDescs(templateViewName);

            baseSelectValueFields = new Field[columns];
            enabledFields = new Field[columns];
            negatedFields = new Field[columns];
            modifierFields = new Field[columns];
            accessDescs = new EditDesc[columns];
            editDescs = new EditDesc[columns];
            for (int column = 0; column < columns; column++) {
                String columnName = selectColumnNames[column];

                // For "b.x", pos is 1: EditDesc "b" is looked up and "x" names the field inside
                // its select value.
                int pos = columnName.indexOf('.');
                String editDescColumnName;
                if (pos != -1) {
                    // ピリオドの前にカラム名があるとき、この内部に複数のフィールドを持つfield
                    editDescColumnName = columnName.substring(0, pos);
                    String elementName = columnName.substring(pos + 1);
                    EditDesc structDesc = ViewModels.findEditDesc(selectModel, editDescColumnName);
                    setFieldsFor(column, elementName, structDesc);
                } else {
                    // EMPTY columns leave every array slot null and get no EditDesc, so every
                    // other method checks the column type before indexing these arrays.
                    if (columnTypes[column] == ColumnType.EMPTY) {
                        continue;
                    }
                    // ピリオドがないとき、EditDesc自体のフィールドを使う
                    editDescColumnName = columnName;
                    EditDesc simpleDesc =
                            ViewModels.findEditDesc(selectModel, editDescColumnName);
                    // A plain column uses the EditDesc's own public fields, and all four must
                    // exist, unlike the optional flag fields of struct columns.
                    baseSelectValueFields[column] = simpleDesc.getClass().getField("selectValue");
                    enabledFields[column] = simpleDesc.getClass().getField("selectEnabled");
                    negatedFields[column] = simpleDesc.getClass().getField("selectNegated");
                    modifierFields[column] = simpleDesc.getClass().getField("modifier");
                    accessDescs[column] = simpleDesc;
                }
                // When a template column is named, the desc comes from the template; if no
                // template desc has that name, the select model's desc is used and the template
                // name is cleared so renameColumns leaves that desc alone.
                editDescs[column] =
                        findEditDesc(templateColumnNames[column],
                                editDescColumnName);
                if (editDescs[column] == null) {
                    editDescs[column] = ViewModels.findEditDesc(selectModel, editDescColumnName);
                    templateColumnNames[column] = null;
                }
            }
        } catch (NoSuchFieldException nsfe) {
            throw new IllegalArgumentException(nsfe);
        }
    }

    /**
     * 指定されたフィールドを取得する
     *
     * @param fields フィールド配列
     * @param fieldName フィールド名
     * @return フィールド(存在しない場合は <code>null</code>)
     */
    private static Field findField(Field[] fields, String fieldName) {
        // The first field with the given name is returned, or null when none matches.
        return Stream.of(fields).filter(field -> Objects.equals(field.getName(), fieldName))
                .findFirst().orElse(null);
    }

    /**
     * With no template column name, the select model's desc for columnName is returned; otherwise
     * the template descs are searched by exact column name, and null means no match.
     */
    private EditDesc findEditDesc(String templateColumnName, String columnName) {
        if (templateColumnName == null) {
            return ViewModels.findEditDesc(selectModel, columnName);
        }
        for (AbstractColumnDesc templateColumnDesc : templateColumnDescs) {
            if (templateColumnDesc.getColumnName().equals(templateColumnName)) {
                return templateColumnDesc;
            }
        }
        return null;
    }

    /**
     * Sets the column name of each template-backed desc to name[k]. Loading and saving call it
     * with selectColumnNames, so criteria are keyed by this view's column names, then call it with
     * templateColumnNames to restore them. Columns without a template name use the select model's
     * desc and are skipped.
     */
    private void renameColumns(String[] name) {
        for (int k = 0; k < editDescs.length; k++) {
            if (editDescs[k] != null && templateColumnNames[k] != null) {
                if (name[k] != null) {
                    editDescs[k].columnName = name[k];
                }
            }
        }
    }

    private AbstractColumnDesc[] getTemplateColumnDescs(String templateViewName) {
        // The template view model is generated first so that its column descriptions can be
        // loaded, and they are then relabelled with this view's name and set on its model.
        ViewModelGenerators.generateViewModel(getViewContext(), templateViewName);
        String viewName = selectModel.getViewModel().getViewDesc().getViewName();
        ViewDesc viewDesc = ViewDesc.builder().viewName(templateViewName).build();
        AbstractColumnDesc[] columnDescs =
                ColumnDescs.load(selectModel.getViewModel().getViewContext(), viewDesc);
        Stream.of(columnDescs).forEach(columnDesc -> {
            columnDesc.viewName = viewName;
            // the select terms of the template columns are made on this view's model
            columnDesc.setViewModel(selectModel.getViewModel());
        });
        return columnDescs;
    }

    /**
     * Returns a copy so callers cannot alter the types this model branches on.
     */
    ColumnType[] getColumnType() {
        return columnTypes.clone();
    }

    /**
     * Converts text to the reflected field's type. Integer types use valueOf, which throws
     * NumberFormatException on text such as "1.5" or, for short, "40000". Booleans are false only
     * for "0" or "false" in any case, so "no" gives true. Date goes through ColumnDescDate, and
     * any other type keeps the string.
     */
    private static Object mapValue(String stringValue, Class<?> type) {
        if (int.class.equals(type) || Integer.class.equals(type)) {
            return Integer.valueOf(stringValue);
        }
        if (long.class.equals(type) || Long.class.equals(type)) {
            return Long.valueOf(stringValue);
        }
        if (short.class.equals(type) || Short.class.equals(type)) {
            return Short.valueOf(stringValue);
        }
        if (byte.class.equals(type) || Byte.class.equals(type)) {
            return Byte.valueOf(stringValue);
        }
        if (boolean.class.equals(type) || Boolean.class.equals(type)) {
            return ("0".equals(stringValue) || Boolean.FALSE.toString().equalsIgnoreCase(
                    stringValue)) ? Boolean.FALSE : Boolean.TRUE;
        }
        if (Date.class.equals(type)) {
            return ColumnDescDate.parseDateValue(stringValue);
        }
        return stringValue;
    }

    /**
     * 指定された値を設定する
     *
     * @param value 値
     * @param row 行数
     * @param column 桁数
     * @return エラーが発生した場合は<code>true</code>
     */
    private boolean loadValue(Object value, int row, int column) {
        /* スキップするかどうか */
        if (columnTypes[column] == ColumnType.EMPTY) {
            // 値をスキップする
            return false;
        }
        // EDIT_SELECT values pass through unconverted; others are converted from their string form
        // to the base field's type, so the text "12" becomes an Integer for an int field.
        Object loadedValue = value;
        if (loadedValue != null && columnTypes[column] != ColumnType.EDIT_SELECT) {
            /* 値ロード時に数値への自動変換を行う */
            try {
                String stringValue = loadedValue.toString();
                Class<?> type = baseSelectValueFields[column].getType();
                loadedValue = mapValue(stringValue, type);
            } catch (NumberFormatException nfex) {
                // A value that will not convert is not stored, and the true result marks the
                // criteria load as having an error.
                Loggers.logIgnoredThrowable(LOGGER, nfex);
                return true;
            }
        }
        setValueAt(loadedValue, row, column);
        return false;
    }

    /**
     * Row 0 writes the value and rows 1 to 3 the enabled flag, negated flag and modifier; other
     * rows are ignored. Rows 1 to 3 always update the display EditDesc. The reflected field on the
     * holder is also written when the holder is a different object from that EditDesc and the
     * field exists.
     */
    @Override
    public void setValueAt(Object value, int row, int column) {
        if (columnTypes[column] == ColumnType.EMPTY) {
            // 空欄の列には何もしない
            return;
        }

        /* select value の保有オブジェクトへの参照を取得する */
        Object dst = accessDescs[column] instanceof AbstractStructSelectorDesc
                ? accessDescs[column].getSelectValue() : accessDescs[column];

        /* フィールドを取得する */
        Object oldValue = null;
        // For struct columns the fields live on the select value object, otherwise on the access
        // desc itself.
        Field field;
        switch (row) {
            case 0:
                // When the holder differs from the display desc, the value goes only into the
                // reflected field. When they are the same object, setSelectValue is used, and the
                // change is tracked below rather than in setValue.
                if (dst != editDescs[column]) {
                    field = baseSelectValueFields[column];
                } else {
                    oldValue = editDescs[column].getSelectValue();
                    editDescs[column].setSelectValue(value);
                    field = null;
                }
                break;
            case 1:
                // Flag rows require a Boolean, so a null enabled or negated value is rejected
                // here.
                if (!(value instanceof Boolean)) {
                    throw new IllegalArgumentException(); // 異常
                }
                oldValue = editDescs[column].isEnabled();
                editDescs[column].setEnabled((Boolean) value);
                field = dst != editDescs[column] ? enabledFields[column] : null;
                break;
            case 2:
                if (!(value instanceof Boolean)) {
                    throw new IllegalArgumentException(); // 異常
                }
                oldValue = editDescs[column].isNegated();
                editDescs[column].setNegated((Boolean) value);
                field = dst != editDescs[column] ? negatedFields[column] : null;
                break;
            case 3:
                oldValue = editDescs[column].getModifier();
                editDescs[column].setModifier((Modifier) value);
                field = dst != editDescs[column] ? modifierFields[column] : null;
                break;
            default:
                return;
        }

        /* 値を設定する */
        if (field != null) {
            setValue(value, field, dst);
        } else if (selectModel != null && myLevel <= 0 && !Objects.equals(oldValue, value)) {
            // No field was written, so the modification is raised here, only when the value
            // actually changed and no notice is already in progress.
            myLevel++;
            selectModel.setModified(true);
            myLevel--;
        }
    }

    /**
     * Writes only when the value differs from the field's current one, so repeating a load does
     * not mark the model modified. A null for a primitive field sets its zero value instead, since
     * Field.set rejects null there.
     */
    private void setValue(Object value, Field field, Object dst) {
        Object oldValue = getValue(field, dst);
        if (!Objects.equals(oldValue, value)) {
            try {
                if (value == null && field.getType().isPrimitive()) {
                    // プリミティブ型にNULLをセットしようとしているので修正する
                    setPrimitiveToDefaultValue(field, dst);
                } else {
                    field.set(dst, value);
                }
                if (myLevel <= 0) {
                    myLevel++;
                    selectModel.setModified(true);
                    myLevel--;
                }
            } catch (IllegalArgumentException | IllegalAccessException exc) {
                // Reflection failures, including a value of the wrong type for the field, surface
                // as IllegalStateException naming the field.
                throw valueSetFailedException(field.getName(), exc);
            }

        }
    }

    /**
     * プリミティブ型のデフォルト値をセットします。
     *
     * @param field プリミティブ型のフィールド
     * @param dst 値の保有オブジェクト
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    private static void setPrimitiveToDefaultValue(Field field, Object dst)
            throws IllegalArgumentException, IllegalAccessException {
        Class<?> primitiveType = field.getType();
        if (long.class.equals(primitiveType)) {
            field.setLong(dst, 0);
        } else if (int.class.equals(primitiveType)) {
            field.setInt(dst, 0);
        } else if (short.class.equals(primitiveType)) {
            field.setShort(dst, (short) 0);
        } else if (byte.class.equals(primitiveType)) {
            field.setByte(dst, (byte) 0);
        } else if (boolean.class.equals(primitiveType)) {
            field.setBoolean(dst, false);
        } else if (char.class.equals(primitiveType)) {
            field.setChar(dst, '\0');
        } else if (float.class.equals(primitiveType)) {
            field.setFloat(dst, 0.0f);
        } else if (double.class.equals(primitiveType)) {
            field.setDouble(dst, 0.0d);
        } else {
            throw new IllegalArgumentException(primitiveType.getName());
        }
    }

    private static IllegalStateException valueSetFailedException(String fieldName, Exception cause) {
        return new IllegalStateException("can't set value for field " + fieldName
                + " of select value", cause);
    }

    /**
     * Reads the same rows and holder as setValueAt does. A missing negated or modifier field reads
     * as FALSE or Modifier.NONE. A missing enabled field, an EMPTY column or an unknown row gives
     * null.
     */
    @Override
    public Object getValueAt(final int row, final int column) {
        if (columnTypes[column] == ColumnType.EMPTY) {
            return null;
        }
        /* Fieldを取得する */
        Field field;
        switch (row) {
            case 0:
                field = baseSelectValueFields[column];
                break;
            case 1:
                field = enabledFields[column];
                break;
            case 2:
                field = negatedFields[column];
                if (field == null) {
                    return Boolean.FALSE;
                }
                break;
            case 3:
                field = modifierFields[column];
                if (field == null) {
                    return Modifier.NONE;
                }
                break;
            default:
                field = null;
                break;
        }
        if (field != null) {
            /* 値の保有オブジェクトへの参照を取得する */
            Object src = accessDescs[column] instanceof AbstractStructSelectorDesc
                    ? accessDescs[column].getSelectValue() : accessDescs[column];
            /* 値を取得する */
            return getValue(field, src);
        } else {
            return null;
        }
    }

    private static Object getValue(Field field, Object src) {
        try {
            return field.get(src);
        } catch (IllegalArgumentException | IllegalAccessException exc) {
            throw new IllegalStateException("can't get value from field " + field.getName()
                    + " of select value", exc);
        }
    }

    /**
     * 指定されたCriteriaファイルの内容を反映させる
     *
     * @param csm
     * @return エラー発生
     */
    boolean loadCriteria(CriteriaSaveModel csm) {
        // Returns true if any column failed to load or convert, or any verifier rejected the
        // loaded values; one failure does not stop the other columns from loading.
        boolean res = false;
        Set<SelectorValueVerifier> verifiers = new HashSet<>();

        // Template descs carry this view's column names while loading, so the stored criteria are
        // found under those names.
        renameColumns(selectColumnNames);
        for (int k = 0; k < editDescs.length; k++) {
            if (columnTypes[k] == ColumnType.EMPTY) {
                continue;
            }
            // Each desc first reads its own stored criteria; for struct columns, the loaded value
            // and flags are then copied into the select value's fields.
            if (editDescs[k].loadSelectValue(csm)) {
                res = true;
            }

            if (accessDescs[k] instanceof AbstractStructSelectorDesc) {
                Object selectValue = accessDescs[k].getSelectValue();
                // Select values that can check themselves are collected in a set and verified only
                // after every column is loaded and the names are restored.
                if (selectValue instanceof SelectorValueVerifier) {
                    verifiers.add((SelectorValueVerifier) selectValue);
                }
                // loadValue converts the desc's loaded value to the field's type before storing
                // it.
                if (loadValue(editDescs[k].getSelectValue(), 0, k)) {
                    res = true;
                }
                // Flag fields are optional on struct select values, so each copy is skipped when
                // build did not find that field.
                if (enabledFields[k] != null) {
                    setValueAt(editDescs[k].isEnabled(), 1, k);
                }
                if (negatedFields[k] != null) {
                    setValueAt(editDescs[k].selectNegated, 2, k);
                }
                if (modifierFields[k] != null) {
                    setValueAt(editDescs[k].modifier, 3, k);
                }
            }
        }
        // Restores the template names so the descs keep them outside loading.
        renameColumns(templateColumnNames);

        // Check integrity of loaded criteria
        for (SelectorValueVerifier element : verifiers) {
            if (element.verify()) {
                res = true;
            }
        }

        return res;
    }

    /**
     * 現状の検索条件を指定されたバイナリへ保存する
     *
     * @param csm
     */
    void saveCriteria(CriteriaSaveModel csm, long context) {
        // Mirrors loadCriteria. Struct fields are copied back into their descs, then every
        // non-EMPTY desc stores itself under this view's column names with the given context.
        renameColumns(selectColumnNames);
        for (int k = 0; k < editDescs.length; k++) {
            if (columnTypes[k] == ColumnType.EMPTY) {
                continue;
            }

            if (accessDescs[k] instanceof AbstractStructSelectorDesc) {
                // The desc's select value is refreshed from the struct field before storing. The
                // enabled flag is copied only if its field exists, and a null read counts as
                // false.
                editDescs[k].setSelectValue(getValueAt(0, k));

                if (enabledFields[k] != null) {
                    editDescs[k].setSelectEnabled(MoreObjects.firstNonNull(
                            (Boolean) getValueAt(1, k), Boolean.FALSE));
                }
            }
            // Plain columns need no copy, because their values already live in the desc's own
            // fields.
            editDescs[k].storeSelectValue(csm, context);
        }
        renameColumns(templateColumnNames);
    }
}
