/*
 * Creates, finds and reactivates ViewFrame instances for a view. Each frame id is built from an
 * optional parent id, a leaf id (the view name by default) and suffixes for any view, link or
 * column description modifiers set on the generator. findMakeViewFrame uses that id either to
 * bring an open frame to the front or to generate a new one. Generation uses the held view panel
 * if there is one, otherwise builds a panel through this generator, then checks it may open, wraps
 * it in a frame, initializes it and titles it from the view model. Special frames are instead
 * instantiated by class name through the view context.
 */
package xcnf.core.view.generator;

import com.google.common.base.Strings;

import java.beans.PropertyVetoException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.annotation.Internal;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContextSupplierException;
import xcnf.core.context.ViewContexts;
import xcnf.core.util.Loggers;
import xcnf.core.view.frame.AbstractSpecialViewFrame;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.panel.ViewPanel;

/**
 * <p>The  {@link ViewFrameGenerator} creates  instances of {@link ViewFrame}.</p>
 */
public class ViewFrameGenerator extends ViewPanelGenerator<ViewFrameGenerator> {

    private final static Logger logger = LoggerFactory.getLogger(ViewFrameGenerator.class);

    protected ViewFrameGenerator(ViewContext ctx) {
        super(ctx);
    }

    public static ViewFrameGenerator generator(ViewContext ctx) {
        return ViewContexts.getViewGeneratorFactory(ctx).createViewFrameGenerator(ctx);
    }

    public ViewFrame findViewFrame(String parentId) {
        return findViewFrame(parentId, getViewName());
    }

    public ViewFrame findViewFrame(String parentId, String leafId) {
        // Because the id carries the modifier suffixes, the same view generated with different
        // modifiers is looked up under a different id.
        return ViewFrame.getViewFrame(buildId(parentId, leafId));
    }

    public ViewFrame findMakeViewFrame(String parentId, boolean newInstance) {
        return findMakeViewFrame(parentId, getViewName(), newInstance);
    }

    private ViewFrame findMakeViewFrame(String parentId, String leafId, boolean newInstance) {
        String instanceId = buildId(parentId, leafId);
        logger.debug("Find or make view frame instance with id: {} (newInstance={})", instanceId, newInstance);
        ViewFrame viewFrame;
        // With newInstance true the lookup is skipped and a new frame is always made; otherwise an
        // existing frame is reused, being restored and shown if iconified, or selected if not.
        if (newInstance || (viewFrame = ViewFrame.getViewFrame(instanceId)) == null) {
            logger.debug("Make a new view frame instance with id: {}", instanceId);
            viewFrame = generateViewFrame(instanceId);
        } else {
            if (viewFrame.isIcon()) {
                try {
                    // A veto is only logged, and the existing frame is still returned.
                    viewFrame.setIcon(false);
                } catch (PropertyVetoException ignored) {
                    Loggers.logIgnoredThrowable(logger, ignored);
                }
                viewFrame.show();
            } else {
                try {
                    viewFrame.setSelected(true);
                } catch (PropertyVetoException ignored) {
                    Loggers.logIgnoredThrowable(logger, ignored);
                }
            }
        }
        return viewFrame;
    }

    /**
     * Example: parent "main", leaf "ORDERS" and a view modifier whose toString is "x" give
     * "main.ORDERSVx"; a null or empty parent adds neither prefix nor dot.
     */
    private String buildId(String parentId, String leafId) {
        StringBuilder instanceId = new StringBuilder();
        if (!Strings.isNullOrEmpty(parentId)) {
            instanceId.append(parentId).append('.');
        }
        instanceId.append(leafId);
        if (viewDescModifier != null) {
            instanceId.append('V').append(viewDescModifier.toString());
        }
        if (linkDescModifier != null) {
            instanceId.append('L').append(linkDescModifier.toString());
        }
        if (columnDescModifier != null) {
            instanceId.append('C').append(columnDescModifier.toString());
        }
        return instanceId.toString();
    }

    public ViewFrame generateViewFrame() {
        return generateViewFrame(buildId(null, getViewName()));
    }

    private ViewFrame generateViewFrame(String viewFrameId) {
        // With no held panel this generator acts as the panel builder and the frame must
        // initialize fully; a held panel is reused and its description is copied into myViewDesc.
        if (myViewPanel == null) {
            return generateViewFrame(viewFrameId, this, true);
        }
        myViewDesc = myViewPanel.getViewDesc();
        return generateViewFrame(viewFrameId, myViewPanel);
    }

    public ViewFrame generateViewFrame(ViewPanel viewPanel) {
        return generateViewFrame(buildId(null, getViewName()), viewPanel);
    }

    private ViewFrame generateViewFrame(String viewFrameId, final ViewPanel viewPanel) {
        // A supplied panel counts as already set up, so the frame is initialized with mustInit
        // false.
        return generateViewFrame(viewFrameId, () -> {
            return viewPanel;
        }, false);
    }

    private ViewFrame generateViewFrame(String viewFrameId, ViewPanelBuilder viewPanelBuilder, boolean mustInit) {
        try {
            // The panel is stored before the open check, so it stays held even when null is
            // returned.
            myViewPanel = viewPanelBuilder.generateViewPanel();
            if (!checkForOpen(myViewPanel)) {
                return null;
            }
            ViewFrame frame = newViewFrame(getViewContext(), viewFrameId);
            frame.setViewPanel(myViewPanel);
            frame.init(mustInit);
            frame.setTitle(getViewFrameTitle());
            return frame;
        } catch (ViewContextSupplierException | IllegalStateException | IllegalArgumentException exc) {
            throw new ViewGeneratorException(String.format("can't generate view frame id '%s'", viewFrameId), exc);
        }
    }

    private static ViewFrame newViewFrame(ViewContext ctx, String viewFrameId) {
        return new ViewFrame(ctx, viewFrameId);
    }

    @Internal
    public ViewFrame generateViewFrame(String specialViewFrameType, String params, String parentId) {
        ViewFrame specialViewFrame = newSpecialViewFrameOf(specialViewFrameType, params);
        specialViewFrame.init(false);
        if (parentId != null) {
            specialViewFrame.setId(buildId(parentId, specialViewFrameType));
        }
        return specialViewFrame;
    }

    private final ViewFrame newSpecialViewFrameOf(String specialViewFrameType, String params) {
        try {
            AbstractSpecialViewFrame specialViewFrame = ViewContexts.newInstanceOf(getViewContext(),
                    specialViewFrameType, AbstractSpecialViewFrame.class, getViewContext());
            // The master model and row are handed over only when a master model is set, and before
            // params are parsed; reflection and context failures surface as
            // IllegalArgumentException.
            if (myMasterModel != null) {
                specialViewFrame.setMasterModel(myMasterModel, myMasterRow);
            }
            specialViewFrame.parseParams(params);
            return specialViewFrame;
        } catch (InstantiationException | IllegalAccessException | ClassNotFoundException | ViewContextSupplierException exc) {
            throw new IllegalArgumentException("can't create instance of '" + specialViewFrameType + "'", exc);
        }
    }

    /**
     * Needs myViewPanel to be set, which the generation path does before calling this.
     */
    private String getViewFrameTitle() {
        return myViewPanel.getViewModel().getCurrentTitle();
    }
}
