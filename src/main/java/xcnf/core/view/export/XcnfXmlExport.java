/*
 * Writes a titled table as XML: a view element holds the title, then a columns block with one cd
 * entry per column, then a data block with one row element per model row. Callers set the flags
 * either from a parameter model or directly, and must call setModel before export, because
 * setModel caches the column count that both loops read. Progress messages and cancellation go
 * through the shared ProgressTracker. A cancel request checked before each row aborts with an
 * IOException and leaves the output partial.
 */
package xcnf.core.view.export;

import java.io.IOException;
import java.io.Writer;

import xcnf.core.parser.XmlOutWriter;
import xcnf.core.swing.progress.ProgressTracker;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.ViewModels;

final class XcnfXmlExport {
    private static final int LINE_LIMIT = 1000;
    private static final String LABEL_TAG = "label";

    private final String myTitle;
    private final ProgressTracker tracker;
    private final Writer myWriter;
    private XmlOutWriter myW;
    private ExportModel myModel;
    /**
     * Column count cached by setModel. With zero columns the columns block is empty and every row
     * element has no c children.
     */
    private int myColumns;

    /**
     * Only the label defaults to true, so without loadParameter or setParameter each cd holds just
     * a label and data cells carry no attributes.
     */
    private boolean hasColumnLabel = true;
    private boolean hasColumnName;
    private boolean hasColumnWidth;
    private boolean repeatColumnName;
    private boolean repeatColumnLabel;

    public XcnfXmlExport(Writer writer, ProgressTracker tracker, String title) {
        myTitle = title;
        this.tracker = tracker;
        myWriter = writer;
    }

    private boolean isCancelled() {
        return tracker.isCancelled();
    }

    /**
     * All five flags are read from row 0 of the parameter model, overwriting any earlier
     * setParameter call.
     */
    void loadParameter(ViewModel model) {
        hasColumnName    = ViewModels.getValueAt(model, 0, "XML_COLUMN_NAME"           , Boolean.class);
        hasColumnLabel   = ViewModels.getValueAt(model, 0, "XML_COLUMN_LABEL"          , Boolean.class);
        hasColumnWidth   = ViewModels.getValueAt(model, 0, "XML_COLUMN_WIDTH"          , Boolean.class);
        repeatColumnName = ViewModels.getValueAt(model, 0, "XML_REPEAT_NAME"           , Boolean.class);
        repeatColumnLabel= ViewModels.getValueAt(model, 0, "XML_REPEAT_LABEL"          , Boolean.class);
    }


    void setParameter(boolean hasColumnName, boolean hasColumnLabel, boolean hasColumnWidth, boolean repeatColumnName, boolean repeatColumnLabel) {
        this.hasColumnName = hasColumnName;
        this.hasColumnLabel = hasColumnLabel;
        this.hasColumnWidth = hasColumnWidth;
        this.repeatColumnName = repeatColumnName;
        this.repeatColumnLabel = repeatColumnLabel;
    }


    void setModel(ExportModel model) {
        myModel = model;
        myColumns = myModel.getColumnCount();
    }


    void export() throws IOException {
        // A new XmlOutWriter wraps the same Writer on each export call, so state from a previous
        // call is not carried over.
        myW = new XmlOutWriter(myWriter);

        myW.putSTag("view");
        myW.newline();
        myW.putSTag("title");
        myW.putContents(myTitle);
        myW.putETag("title");
        writeColumns();
        writeData();
        myW.putETag("view");
        println("Export-Ende");
    }

    private void writeColumns() throws IOException {
        myW.putSTag("columns");
        myW.newline();
        for (int i = 0; i < myColumns; i++) {
            AbstractColumnDesc cd = myModel.getColumnDesc(i);
            myW.putSTag("cd");
            myW.newline();
            // The label text comes from the export model's header for column i, not from the
            // column description.
            if (hasColumnLabel) {
                myW.putSTag(LABEL_TAG);
                String h = myModel.getColumnHeader(i);
                myW.putContents(h);
                myW.putETag(LABEL_TAG);
            }
            if (hasColumnName) {
                myW.putSTag("name");
                myW.putContents(cd.getColumnName());
                myW.putETag("name");
            }
            if (hasColumnWidth) {
                myW.putSTag("width");
                // The width is written as the decimal text of columnWidth, for example "120".
                myW.putContents(Integer.toString(cd.columnWidth));
                myW.putETag("width");
            }
            myW.putETag("cd");
        }
        myW.putETag("columns");
    }

    private void writeData() throws IOException {
        myW.putSTag("data");
        myW.newline();
        int allCount = 0;
        int count = 0;
        println("Export-Start...");

        // The model is rewound before hasMore is checked, so iteration always starts from its
        // first row.
        myModel.rewind(tracker);
        while (myModel.hasMore()) {
            if (isCancelled()) {
                throw new IOException("Cancelled");
            }
            myW.putSTag("row");
            myW.newline();

            writeColumnData();
            allCount++;
            // A progress line is logged every LINE_LIMIT rows. With 2500 rows, messages appear at
            // rows 1000 and 2000 only.
            if (++count >= LINE_LIMIT) {
                println("Zeile " + allCount + "...");
                count = 0;
            }
            // The model advances before the row is closed; the row's cells were already written by
            // writeColumnData.
            myModel.next();
            myW.putETag("row");
        }
        myW.putETag("data");
    }

    private void writeColumnData() throws IOException {
        for (int i = 0; i < myColumns; i++) {
            // With neither repeat flag, a bare c tag is written; otherwise the tag is opened so
            // that name and/or label attributes can be added before closing it.
            if (!repeatColumnName && !repeatColumnLabel)
                myW.putSTag("c");
            else {
                AbstractColumnDesc cd = myModel.getColumnDesc(i);
                myW.openSTag("c");
                if (repeatColumnName)
                    myW.setAttribute("name", cd.getColumnName());
                if (repeatColumnLabel)
                    myW.setAttribute(LABEL_TAG, cd.getColumnLabel());
                myW.closeSTag();
            }
            Object value = myModel.getValueAt(i);
            myW.putContents(value);
            myW.putETag("c");
        }
    }

    /**
     * Messages go to the tracker's info channel, not to standard output.
     */
    private void println(String string) {
        tracker.info(string);
    }
}
