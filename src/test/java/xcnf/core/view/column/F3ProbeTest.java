package xcnf.core.view.column;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import javax.swing.*;
import javax.swing.text.JTextComponent;
import org.junit.jupiter.api.Test;
import xcnf.core.Global;
import xcnf.core.TestDatabase;
import xcnf.core.app.XCNFSettings;
import xcnf.core.app.XLogin;
import xcnf.core.context.ViewContext;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.generator.ViewFrameGenerator;
import xcnf.core.view.model.ViewModel;

class F3ProbeTest {
    static void dump(Component c, String ind) {
        String t = c instanceof JLabel l ? l.getText() : c instanceof JOptionPane p ? String.valueOf(p.getMessage()) : c instanceof JTextComponent tc ? tc.getText() : "";
        System.err.println("PROBE " + ind + c.getClass().getSimpleName() + " " + t);
        if (c instanceof Container k) for (Component ch : k.getComponents()) dump(ch, ind + " ");
    }
    @Test
    void probe() throws Exception {
        TestDatabase.dataSource();
        System.setProperty("xcnf.db.name", TestDatabase.NAME);
        XCNFSettings.configureSafely();
        ViewContext ctx = XLogin.doLogin(2, "demo", "demo");
        Global.setViewContext(ctx);
        Timer closer = new Timer(200, e -> {
            for (Window w : Window.getWindows()) if (w instanceof JDialog d && d.isShowing()) { System.err.println("PROBE dialog " + d.getTitle()); dump(d.getContentPane(), ""); d.dispose(); }
        });
        closer.start();
        final ViewFrame frame = ViewFrameGenerator.generator(ctx).viewName("DEMO_TYPES").generateViewFrame();
        JTable table = frame.getViewPanel().getOptionalJTable().orElseThrow();
        ViewModel m = (ViewModel) table.getModel();
        int col = table.convertColumnIndexToView(m.findColumn("NUM"));
        table.editCellAt(0, col, new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "edit"));
        JTextComponent tc = (JTextComponent) table.getEditorComponent();
        tc.setText("200");
        boolean stopped = table.getCellEditor().stopCellEditing();
        System.err.println("PROBE stopped " + stopped + " tip=" + tc.getToolTipText() + " value=" + m.getValueAt(0, m.findColumn("NUM")));
        var ed = (xcnf.core.view.column.editor.AbstractEditor<?>) table.getCellEditor();
        System.err.println("PROBE maskField " + ed.getMaskField() + " editorComp " + table.getEditorComponent().getClass());
        if (ed.getMaskField() instanceof xcnf.core.view.column.field.OverlayableTextComponentField<?> of) for (var oc : of.getOverlayable().getOverlayComponents()) System.err.println("PROBE overlay " + ((JComponent) oc).getToolTipText());
        tc.setText("-");
        System.err.println("PROBE minus text=" + tc.getText() + " stop=" + table.getCellEditor().stopCellEditing() + " tip=" + tc.getToolTipText());
        if (ed.getMaskField() instanceof xcnf.core.view.column.field.OverlayableTextComponentField<?> of) for (var oc : of.getOverlayable().getOverlayComponents()) System.err.println("PROBE overlay " + ((JComponent) oc).getToolTipText());
        table.getCellEditor().cancelCellEditing();
        col = table.convertColumnIndexToView(m.findColumn("AMOUNT"));
        table.editCellAt(0, col, new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "edit"));
        System.err.println("PROBE amount editor " + table.getCellEditor().getClass());
        ((JTextComponent) table.getEditorComponent()).setText("abc");
        System.err.println("PROBE amount text " + ((JTextComponent) table.getEditorComponent()).getText());
        System.err.println("PROBE amount stop " + table.getCellEditor().stopCellEditing());
        int row = m.insertRow();
        System.err.println("PROBE inserted " + row);
        try { frame.getViewPanel().save(true); System.err.println("PROBE saved!"); } catch (Exception e) { System.err.println("PROBE save exc " + e); }
        closer.stop();
        ctx.destroy();
    }
}
