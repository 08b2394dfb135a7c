/*
 * Swing chooser that lets the user switch the session's access profile from a keylist built from
 * the Login's access profiles. Construction registers the keylist, builds a single-value model
 * with a keylist column and field, and first applies an ACCESS_PROFILE variable if it names a
 * profile the login offers. Model edits arrive through tableChanged, which records the choice in
 * the ACCESS_PROFILE variable, warns when extra internal frames are open, and then applies the
 * profile. Applying it updates ViewContexts and registers a rebuilt VariableManager on the
 * context.
 */
package xcnf.core.context;

import java.awt.Component;
import java.awt.Dimension;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import xcnf.core.Global;
import xcnf.core.app.XCNFSettings;
import xcnf.core.keylist.BuildinKeylist;
import xcnf.core.keylist.KeylistEditor;
import xcnf.core.keylist.KeylistManager;
import xcnf.core.swing.dialog.NotifyDialog;
import xcnf.core.view.SingleValueModel;
import xcnf.core.view.column.AbstractColumnDesc;
import xcnf.core.view.column.ColumnDescKeylist;
import xcnf.core.view.column.LabelMaskItem;
import xcnf.core.view.column.field.KeylistField;
import xcnf.core.view.form.MaskItem;
import xcnf.core.view.frame.XcnfInternalFrame;

/**
 * Select zugriffsprofil und setze entsprechende Berechtigungen.
 */
public final class XAccessChooser implements TableModelListener {

    /**
     * Name under which the built-in keylist is registered and referenced by the column's type and
     * editor parameters.
     */
    private static final String KEYLIST_NAME = "SLI_AP";

    private final ViewContext ctx;
    private SingleValueModel myModel;
    private MaskItem myItem;
    /**
     * Last accepted profile id, used to detect changes and to restore the model after an empty or
     * failed selection.
     */
    private String myAccessProfile;


    public XAccessChooser(final ViewContext ctx) {
        this.ctx = ctx;
        build();
    }


    private BuildinKeylist<Integer, String> buildSliAp() {
        // Each access profile becomes a row of boxed id and name; an empty profile list gives an
        // empty keylist.
        final Object[][] access = ctx.getInstance(Login.class).getAccessProfiles().stream()
                .map(accessProfile -> new Object[] { Integer.valueOf(accessProfile.id()), accessProfile.name() })
                .toArray(Object[][]::new);
        return new BuildinKeylist<>(ctx, KEYLIST_NAME, access);
    }


    private void build() {
        // Registered first, before the column description that refers to it by KEYLIST_NAME is
        // configured.
        ctx.getInstance(KeylistManager.class).add(buildSliAp());

        final AbstractColumnDesc accessColumnDesc = new ColumnDescKeylist<>("ACCESS");
        accessColumnDesc.setViewContext(ctx);
        accessColumnDesc.columnLabel = "Zugriffsprofil  ";
        accessColumnDesc.maskLabel = accessColumnDesc.columnLabel;

        accessColumnDesc.dataType = ColumnDescKeylist.class.getName();
        accessColumnDesc.typeParams = KEYLIST_NAME;
        accessColumnDesc.editorFactoryType = KeylistEditor.class.getName();
        accessColumnDesc.editorFactoryParams = KEYLIST_NAME;
        accessColumnDesc.parseParams();

        accessColumnDesc.editable = 2;
        accessColumnDesc.setNotNull(true);

        myModel = new SingleValueModel(ctx);
        myModel.setColumnDesc(accessColumnDesc);

        final KeylistField keylistField = new KeylistField();
        keylistField.setMultipleEdit(true);
        myItem = new LabelMaskItem(keylistField, myModel, 0);
        keylistField.adjustSize();

        // If the initial setValueAt below notifies listeners, tableChanged sees the same value as
        // myAccessProfile and does nothing.
        myModel.addTableModelListener(this);
        // ACCESS_PROFILE maybe present via SUBSTITUTION:
        final var recordedAccessProfile = ViewContexts.getVariableValueFor(ctx, "ACCESS_PROFILE");
        if (recordedAccessProfile != null) {
            final var currentAccessProfile = ViewContexts.getAccessProfileFor(ctx);
            if (!recordedAccessProfile.equals(currentAccessProfile)) {
                // The recorded profile is applied only if it differs from the current one and
                // matches a login profile id; parseInt throws NumberFormatException for a
                // non-numeric variable value.
                if (ctx.getInstance(Login.class).getAccessProfiles().stream().anyMatch(accessProfile -> accessProfile.id() == Integer.parseInt(recordedAccessProfile))) {
                    setAccessProfile(recordedAccessProfile);
                }
            }
        }

        // Read back from the context, so it reflects a profile applied above or the '0' default.
        myAccessProfile = ViewContexts.getAccessProfileFor(ctx);
        myModel.setValueAt(myAccessProfile, 0, 0);
        myItem.loadValue(0);

        final JComponent maskField = myItem.getField();
        Dimension dim        = maskField.getPreferredSize();
        // Fixes the field width at 120 pixels while keeping the preferred height.
        dim.width            = 120;
        maskField.setPreferredSize(dim);
        maskField.setMaximumSize(dim);
    }


    public Component getField() {
        return (Component) myItem.getField();
    }


    public Component getLabel() {
        return myItem.getLabel();
    }


    @Override
    public void tableChanged(final TableModelEvent event) {
        final Object selectedAccessProfile = myModel.getValueAt(0, 0);
        // An emptied selection is not accepted; the previous profile is written back and nothing
        // else happens.
        if (selectedAccessProfile == null) {
            // Illegal empty value.
            // Fallback to old value.
            myModel.setValueAt(myAccessProfile, 0, 0);
            return;
        }

        final String newAccessProfile = selectedAccessProfile.toString();
        if (!newAccessProfile.equals(myAccessProfile)) {
            try {
                final var currentVariableManager = ctx.getInstance(VariableManager.class);
                // The variable is created on first use before its value is set.
                if (currentVariableManager.getValue("ACCESS_PROFILE") == null) {
                    currentVariableManager.createVariable("ACCESS_PROFILE");
                }
                currentVariableManager.setValue("ACCESS_PROFILE", newAccessProfile);

                // check for open views....
                final JDesktopPane desktopPane = XcnfInternalFrame.getDesktop();
                if (desktopPane != null) {
                    // The notice appears only when more internal frames are open than the
                    // configured number of static views.
                    if (desktopPane.getAllFrames().length > XCNFSettings.getInstance().getStaticViews()) {
                        final var msg = "<html>" +
                                    "Bitte beachten Sie: Das neu eingestellte Zugriffsprofil wirkt nicht auf geöffnete Fenster.<br>" +
                                    "Um das Profil auf ein Fenster anzuwenden, müssen Sie es schließen und wieder öffnen." +
                                "</html>";
                        NotifyDialog.open(Global.getMainFrame(), "Neues Zugriffsprofil", msg, myItem.getLabel());
                    }
                }

                // Applied after the variable update; an SQLException from the variable steps skips
                // this and restores the old selection in the model.
                setAccessProfile(newAccessProfile);

            } catch (final SQLException exc) {
                Global.err(ctx, "can't create/set variable ACCESS_PROFILE", exc);
                myModel.setValueAt(myAccessProfile, 0, 0);
            }
        }
    }


    private final void setAccessProfile(final String accessProfile) {
        // Updated first, so a later tableChanged carrying the same value is ignored.
        myAccessProfile = accessProfile;

        ViewContexts.setAccessProfileFor(ctx, accessProfile);

        // Update Substitution table
        final var variableManagerReplacement = VariableManagerBuilder.builder(ctx).accessProfile(accessProfile).build();
        ((AbstractViewContext) ctx).register(VariableManager.class, variableManagerReplacement);
    }

}
