/*
 * Checks single column and selector descriptions without a view: each test builds a description by
 * hand, sets the fields a view would load, and checks one rule. The rules cover loading a blank
 * value, the SQL condition of a boolean, a keylist and a selector column run with its bindings
 * through the session's JdbcTemplate, the digit check of a decimal column, modifier string
 * parsing, the type of generated times, the layout string and the alignment of virtual columns.
 */
package xcnf.core.view.column;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import xcnf.core.DemoSession;
import xcnf.core.view.column.value.generator.CurrentTimeGenerator;
import xcnf.core.view.column.value.generator.ValueGeneratorFactory;
import xcnf.core.view.query.Condition;

/** Rules of single column and selector descriptions, checked without a view. */
class ColumnRulesTest extends DemoSession {

    @Test
    void blankTextLoadsIntoALongColumnAsNull() {
        // A blank string, not only an empty one, loads as null rather than failing to parse.
        assertNull(new ColumnDescLong().loadValue(" "));
    }

    /**
     * Counts which of the three rows true, false and null match the condition of a selectable
     * boolean column; table synonym T and column FLAG match the alias and column of the inline
     * values table, and 16 is java.sql.Types.BOOLEAN.
     */
    private static long flagsMatching(boolean wanted) {
        final ColumnDescBoolean flag = new ColumnDescBoolean("FLAG");
        flag.dbColumn = "FLAG";
        flag.setTableSyn("T");
        flag.sqlType = 16;
        flag.setSelectable(true);
        flag.setSelectEnabled(true);
        flag.setSelectValue(wanted);
        final Condition condition = flag.getCondition();
        return jdbc.queryForObject("select count(*) from (values (true), (false), (null::boolean)) T(FLAG) where "
                + condition.getSQL(), Long.class, condition.getBindings().toArray());
    }

    @Test
    void booleanColumnOfType16FiltersByItsStoredLiteral() {
        // true matches one row and false matches two, so the null row is counted with false.
        assertEquals(1, flagsMatching(true));
        assertEquals(2, flagsMatching(false));
    }

    @Test
    void distinctFilterOfAStringKeylistColumnFindsItsKey() {
        final ColumnDescKeylistString type = new ColumnDescKeylistString();
        // The keylist SLI_DataType is named through typeParams, and editorFactoryParams is set
        // before createSelectField builds the select field the value goes into.
        type.typeParams = "SLI_DataType";
        type.parseParams();
        type.dbColumn = "DT";
        type.setTableSyn("T");
        type.editorFactoryParams = "*";
        type.createSelectField();
        type.setSelectValue("Integer");
        final Condition condition = type.getCondition();
        // Selecting Integer matches one of the two rows, the one whose DT holds Integer and not
        // String.
        assertEquals(1, jdbc.queryForObject("select count(*) from (values ('Integer'), ('String')) T(DT) where "
                + condition.getSQL(), Long.class, condition.getBindings().toArray()));
    }

    @Test
    void largeNumbersAndPureFractionsPassTheDigitCheck() {
        final ColumnDescDouble amount = new ColumnDescDouble();
        // Precision 10 with scale 2 leaves 8 digits before the comma: 12345678,5 passes and comes
        // back unchanged, while 123456789 has 9 and throws.
        amount.setDataPrecision(10);
        amount.setDataScale(2);
        assertEquals("12345678,5", amount.checkValue("12345678,5"));
        assertThrows(NumberFormatException.class, () -> amount.checkValue("123456789"));
        final ColumnDescDouble share = new ColumnDescDouble();
        share.setDataPrecision(2);
        share.setDataScale(2);
        // Precision 2 with scale 2 leaves no digit before the comma, yet 0,5 passes, so the
        // leading zero is not counted.
        assertEquals("0,5", share.checkValue("0,5"));
    }

    @Test
    void quotedWordAndAttachedAppendValueSetTheirAttributes() {
        final AbstractColumnDesc[] columnDescs = { new ColumnDescString("TXT") };
        // Three clauses on TXT: a quoted value may contain blanks, an unquoted word is one value,
        // and a value starting with + is appended to the current one after a blank, giving Text
        // neu.
        new SimpleColumnDescModifier("TXT columnLabel \"Name\" TXT maskLabel Text TXT maskLabel +neu")
                .modifyColumnDescs("DEMO_TYPES", columnDescs);
        assertEquals("Name", columnDescs[0].columnLabel);
        assertEquals("Text neu", columnDescs[0].maskLabel);
    }

    @Test
    void eachCurrentTimeGeneratorKeepsItsOwnType() throws Exception {
        // Two generators come from one factory; the Long one must still make a Long after a String
        // one was made, so the second call does not change the first generator's type.
        final ValueGeneratorFactory factory = new CurrentTimeGenerator();
        final var longGenerator = factory.newGenerator(ctx, "Long");
        factory.newGenerator(ctx, "String");
        assertInstanceOf(Long.class, longGenerator.makeValue(null, -1, -1, null));
    }

    @Test
    void layoutOfAVirtualColumnKeepsTheNextColumnApart() {
        // A virtual column with two entries, named V, placed before a plain column X at position 1
        // with width 50.
        final ColumnDescVirtual group = ColumnDescVirtual.makeColumnDescVirtual(2, "V");
        group.columnPresent = true;
        final ColumnDescString next = new ColumnDescString("X");
        next.columnPresent = true;
        next.columnPosition = 1;
        next.columnIndex = 1;
        next.columnWidth = 50;
        final int width = AbstractColumnDesc.DEFAULT_COLUMN_SIZE;
        // Traced: V with position 0, then the default width once for each of its two entries, then
        // X with position 1 and width 50, each item followed by a blank.
        assertEquals("V 0 " + width + " " + width + " X 1 50 ", ColumnDescs.getColumnLayout(new AbstractColumnDesc[] { group, next }));
    }

    @Test
    void alignOfASlaveColumnGoesToItsOwnSequence() {
        final ColumnDescVirtual master = ColumnDescVirtual.makeColumnDescVirtual(2, "V");
        final AbstractColumnDesc[] cds = { master, new ColumnDescString("A"), new ColumnDescString("S"), new ColumnDescString("B") };
        cds[1].dependent = true;
        cds[2].virtual = true;
        cds[2].slave = true;
        cds[3].dependent = true;
        // Every column starts with align 1 before the assignment.
        Arrays.stream(cds).forEach(cd -> cd.align = 1);
        master.assignValue(cds, ColumnDescVirtual.Type.ALIGN, 2, 5);
        // After assigning 5 with index 2, the master's two ALIGN values read 1 and 5, so the value
        // lands in the master's own sequence.
        assertArrayEquals(new int[] { 1, 5 }, master.getValues(ColumnDescVirtual.Type.ALIGN));
    }

    @Test
    void textCriterionOfASelectorFindsItsRow() {
        // A one-criterion selector whose SQL template C.NAME@ refers to the alias C of the count
        // query below; the finally block deletes it again.
        jdbc.update("insert into XCNF_SELECT (VIEW_NAME, CRITERIA_NAME, SQL_TEMPLATE, SELECT_ENABLED) values ('TEST_SELECTOR', 'NAME', 'C.NAME@', 1)");
        try {
            final SelectorDesc name = SelectorDesc.makeSelectorDesc(ctx, "TEST_SELECTOR")[0];
            name.setSelectValue("Müller GmbH");
            final Condition condition = name.getCondition();
            // The text criterion set to Müller GmbH matches exactly one demo customer.
            assertEquals(1, jdbc.queryForObject("select count(*) from DEMO_CUSTOMER C where " + condition.getSQL(), Long.class,
                    condition.getBindings().toArray()));
        } finally {
            jdbc.update("delete from XCNF_SELECT where VIEW_NAME = 'TEST_SELECTOR'");
        }
    }
}
