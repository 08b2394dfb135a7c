/*
 * Builds a form of one or more bordered grid panels, stacked vertically, from the
 * whitespace-separated parameter string. build reads each bracketed group's options and column
 * names, then hands them to buildDataPanel. buildDataPanel sets the border and column headers and
 * adds one label/field pair per column index. It uses buildMaskItem, which picks an item kind by
 * the current mode, and getLabelFor, which adapts the label to the item's grid column. Every item
 * created is appended to the inherited myMaskItemList, while makeMaskItem keeps only the latest
 * panel's items in myMaskItems.
 */
package xcnf.core.view.form.pane;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import xcnf.core.app.XCNFSettings;
import xcnf.core.awt.VerticalFlowLayout;
import xcnf.core.swing.GridbagPane;
import xcnf.core.swing.SwingUtilities;
import xcnf.core.swing.XJToggleButton;
import xcnf.core.view.column.EditDesc;
import xcnf.core.view.column.EmptyMaskItem;
import xcnf.core.view.column.LabelMaskItem;
import xcnf.core.view.column.Modifier;
import xcnf.core.view.column.ToggleMaskItem;
import xcnf.core.view.column.field.EmptyMaskField;
import xcnf.core.view.dialog.MultipleEditMaskItem;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.select.SelectMaskItem;
import xcnf.core.view.table.DataModel;

public final class HeaderCnfMask
extends SimpleCnfMask {

   /**
    * Column header texts from the most recent $c option; the field persists across groups, so a
    * group without $c reuses the previous group's names.
    */
   private String[]  myNames;
   
   @Override
   public void build(final DataPanel.Mode type, final SelectDialogPanel dialogPanel, final boolean allNew, final boolean[] modi) {
      // Stored first because buildMaskItem and getLabelFor branch on myType while the panels below
      // are built.
      myType = type;
      getPanel().setLayout(new VerticalFlowLayout());
      final StringTokenizer st = new StringTokenizer(getParameter());
      while (st.hasMoreTokens()) {
         final List<Integer> columnIndexes = new ArrayList<>();
         String title = null;
         // A myTop of -1 means unset and falls back to no top gap; a $h option in the group
         // overrides it.
         int top = myTop == -1? 0 : myTop;
         int columns = 1;
         // Any token other than "{" opens a group and is itself discarded; "{" ends parsing.
         String name = st.nextToken();
         if ("{".equals(name)) {
            break;
         }
         name = st.nextToken();
         // Options start with '$' and only their second character is checked. For example "[ $c 2
         // Left Right NAME CITY ]" gives columns 2, myNames {Left, Right} and the indexes of NAME
         // and CITY.
         while (name.charAt(0) == '$') {
            switch (name.charAt(1)) {
               case 'c':    // columns
                  columns = Integer.parseInt(st.nextToken());
                  myNames = readNames(st, columns);
                  break;
               case 'e':    // empty field (marked by index -1)
                  // -1 marks a placeholder slot that buildMaskItem turns into an EmptyMaskItem.
                  columnIndexes.add(Integer.valueOf(-1));
                  break;
               case 'h':    // set panel top
                  top = Integer.parseInt(st.nextToken());
                  break;
               case 't':    // set panel title
                  title = getText(st);
                  break;
               default:
                  throw new IllegalArgumentException("invalid token");
            }
            name = st.nextToken();
         }
         // Every token up to "]" is a model column name, resolved by findColumn in the order
         // written.
         while (!"]".equals(name)) {
            final int columnIndex = getDataModel().findColumn(name);
            columnIndexes.add(Integer.valueOf(columnIndex));
            name = st.nextToken();
         }
         final JPanel dataPanel = buildDataPanel(title, top, columns, columnIndexes, getDataModel(), dialogPanel, allNew, modi);
         getPanel().add(dataPanel);
      }
   }

   /**
    * Consumes exactly count tokens; the tokenizer throws if fewer remain.
    */
   private static String[] readNames(final StringTokenizer st, final int count) {
      final String[] names = new String[count];
      for (int i = 0; i < names.length; i++) {
         names[i] = st.nextToken();
      }
      return names;
   }

   private static MaskItem buildMultiEditMaskItem(
         final DataModel model, final int index, final boolean allNew, final boolean[] modi) {
      final EditDesc ed = model.getEditDesc(index);
      // An EditDesc editable of 2 is always editable, while 1 counts only when every row is new
      // (allNew).
      final boolean editable = allNew ?
            ed.editable == 2 || ed.editable == 1 :
            ed.editable == 2;
      final MaskField field = ed.createDataField();
      field.setMultipleEdit(true);
      final ToggleMaskItem item = new MultipleEditMaskItem(field, editable, model, index);
      item.setEditColor(XCNFSettings.getInstance().getEnabledColor());
      // Loads row 0 and then applies the toggle state: with modi[index] true the item is set not
      // enabled, and the model's row 2 of that column receives the inverse of modi[index].
      item.loadValue(0);
      if (editable || modi[index]) {
         item.setMode(!modi[index], false, Modifier.NONE);
      }
      model.setValueAt(Boolean.valueOf(!modi[index]), 2, index);
      // Non-editable items keep their value but the user cannot switch their toggle.
      if (!editable) {
         item.setToggleEnabled(false);
      }
      return item;
   }

   private static MaskItem buildSelectMaskItem(
         final DataModel model, final int columnIndex, final SelectDialogPanel dialogPanel) {
      final EditDesc ed = model.getEditDesc(columnIndex);
      final MaskItem maskItem = new SelectMaskItem(ed.createSelectField(), false, true, model, columnIndex);
      maskItem.setSelectDialogPanel(dialogPanel);
      maskItem.setEditColor(XCNFSettings.getInstance().getEnabledColor());
      return maskItem;
   }

   private MaskItem buildMaskItem(final int index, final DataModel model, final SelectDialogPanel dialogPanel, final boolean allNew, final boolean[] modi) {
      final MaskItem item;
      // The -1 placeholder gets an empty item in every mode; real indexes get a kind chosen by
      // myType.
      if (index == -1) {
         item = new EmptyMaskItem(model);
      } else {
         item = switch (myType) {
            case NORMAL -> {
               final EditDesc ed = model.getEditDesc(index);
               yield new LabelMaskItem(ed.createDataField(), model, index);
            }
            case MEDIT  -> buildMultiEditMaskItem(model, index, allNew, modi);
            case SELECT -> buildSelectMaskItem(model, index, dialogPanel);
         };               
      }
      return item;
   }

   /** Change label. */
   private JComponent getLabelFor(final MaskItem item, final int col) {
      final JComponent label;
      // Only the first grid column shows label text; in non-NORMAL modes a toggle over an empty
      // field becomes a plain JLabel so it cannot be toggled.
      if (col == 0) {               // first label
         label = item.getLabel();
         if (myType != DataPanel.Mode.NORMAL
               && label instanceof XJToggleButton b
               && item.getMaskField() instanceof EmptyMaskField) {
            // replace toggle button by Label!
            return new JLabel(b.getText());
         }
      } else {
         // Later grid columns get a blank label, or in non-NORMAL modes keep the toggle button
         // with its text removed so it still works.
         if (myType == DataPanel.Mode.NORMAL) {
            label = new JLabel("");
         } else {
            label = item.getLabel();
            if (label instanceof XJToggleButton b) {
               b.setText("");
            }
         }
      }
      return label;
   }

   /** Build one dataPanel. */
   @Override
   protected JPanel buildDataPanel(final String title, final int top, int columns, final List<Integer> columnIndexes, final DataModel model, final SelectDialogPanel dialogPanel, final boolean allNew, final boolean[] modi) {
      final GridbagPane itemPanel = new GridbagPane();
      // Create Border
      if (title != null) {
         final Border normalBorder;
         if (top > 0) {
            normalBorder = new CompoundBorder(
                  BorderFactory.createEmptyBorder(top, 0, 0, 0),
                  new TitledBorder(title));
         } else {
            normalBorder = new TitledBorder(title);
         }
         itemPanel.setBorder(normalBorder);
      } else {
         // No Title
         final Border normalBorder;
         if (top > 0) {
            normalBorder = BorderFactory.createEmptyBorder(top, 0, 0, 0);
         } else {
            normalBorder = SwingUtilities.createEmptyBorder(0);
         }
         itemPanel.setBorder(normalBorder);
      }
      // A group with no fields yields a bordered empty panel and leaves myMaskItems unchanged.
      if (columnIndexes.isEmpty()) {
         return itemPanel;
      }
      int count = columnIndexes.size();
      // Columns are capped at the field count; $c 3 with two fields gives two columns and uses
      // only the first two names.
      if (columns > count) {
         columns = count;
      }
      itemPanel.setColumns(columns);
      // One header per grid column, taken from myNames by position.
      for (int i = 0; i < columns; i++) {
         final JLabel label = new JLabel();
         label.setText(myNames[i]);
         itemPanel.setColumnHeader(label);
      }
      int col = 0;
      for (final Integer columnIndex : columnIndexes) {
         final MaskItem item = buildMaskItem(columnIndex.intValue(), model, dialogPanel, allNew, modi);
         final JComponent label = getLabelFor(item, col);
         // col cycles 0..columns-1; with 2 columns the items get 0, 1, 0, 1, so labels alternate
         // between full and blank.
         if (++col == columns) {
            col = 0;
         }
         itemPanel.addItem(label, item.getField(), item.getLines());
         myMaskItemList.add(item);
      }
      if (count > 0) {
         itemPanel.conclude();
      }
      makeMaskItem(count);
      return itemPanel;
   }

   @Override
   protected void makeMaskItem(final int count) {
      // Takes the last count entries of the shared list; with 5 items so far and count 2,
      // myMaskItems holds entries 3 and 4.
      int size = myMaskItemList.size();
      myMaskItems = new MaskItem[count];
      for (int i = 0; i < count; i++) {
         myMaskItems[i] = myMaskItemList.get(size - count + i);
      }
   }

}
