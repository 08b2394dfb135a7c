/*
 * Turns the view panel built by the inherited panel generator into a ViewDialog. The public
 * makeViewDialog overloads fill in defaults (modal, read-only) and all end in the private method
 * that takes a dialog factory. That method builds, inits and starts the panel on first use, or
 * reuses the held panel and refreshes the view description from it. It then wraps the panel in a
 * packed dialog titled from that description.
 */
package xcnf.core.view.generator;

import java.awt.Dialog;
import java.awt.Window;

import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.view.dialog.ViewDialog;

public final class ViewDialogGenerator extends ViewPanelGenerator<ViewDialogGenerator> {

    protected ViewDialogGenerator(ViewContext ctx) {
        super(ctx);
    }

    public static ViewDialogGenerator generator(ViewContext ctx) {
        return ViewContexts.getViewGeneratorFactory(ctx).createViewDialogGenerator(ctx);
    }

    public ViewDialog makeViewDialog(Window owner) {
        return makeViewDialog(owner, true);
    }

    public ViewDialog makeViewDialog(Window owner, boolean modal) {
        return makeViewDialog(owner, modal, true);
    }

    public ViewDialog makeViewDialog(Window owner, boolean modal, boolean readOnly) {
        // true maps to Dialog's default modality type, false to modeless.
        return makeViewDialog(owner, modal ? Dialog.DEFAULT_MODALITY_TYPE : Dialog.ModalityType.MODELESS, readOnly);
    }

    public ViewDialog makeViewDialog(Window owner, Dialog.ModalityType modalityType, boolean readOnly) {
        return makeViewDialog(() -> {
            return new ViewDialog(owner, modalityType);
        }, readOnly);
    }

    private ViewDialog makeViewDialog(ViewDialogFactory viewDialogFactory, boolean readOnly) {
        try {
            // readOnly only takes effect when the panel is built here; an already held panel is
            // reused with whatever setting it was built with.
            if (myViewPanel == null) {
                myViewPanel = readOnly(readOnly).generateViewPanel();
                myViewPanel.init();
                myViewPanel.start();
            } else {
                myViewDesc = myViewPanel.getViewDesc();
            }
            // If checkForOpen refuses, no dialog is created and null is returned; any exception
            // from the steps below, including the factory, is wrapped in ViewGeneratorException.
            if (!checkForOpen(myViewPanel)) {
                return null;
            }
            ViewDialog dialog = viewDialogFactory.newDialog();
            dialog.setViewPanel(myViewPanel);
            dialog.setTitle(myViewDesc.getViewTitle());
            dialog.pack();
            return dialog;
        } catch (Exception exc) {
            throw new ViewGeneratorException(exc);
        }
    }

    interface ViewDialogFactory {
        ViewDialog newDialog();
    }
}
