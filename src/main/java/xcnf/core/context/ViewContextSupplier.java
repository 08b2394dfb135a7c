package xcnf.core.context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.view.generator.ViewModelGenerator;

/**
 * Supplies the view context of a name to the views of a context, and runs its background work.
 */
public final class ViewContextSupplier implements ViewContextObject {

    private static final Logger logger = LoggerFactory.getLogger(ViewContextSupplier.class);

    private final ViewContext viewContext;

    /**
     * Threads are created on demand and idle ones are dropped. As daemons they do not keep the JVM
     * running.
     */
    private final ExecutorService backgroundExecutorService = Executors.newCachedThreadPool(runnable -> {
        final Thread thread = new Thread(runnable, "xcnf-background");
        thread.setDaemon(true);
        return thread;
    });

    ViewContextSupplier(final ViewContext viewContext) {
        this.viewContext = viewContext;
    }

    /**
     * @return the context of the name
     * @throws ViewContextSupplierException if there is no context of that name
     */
    public ViewContext get(final String contextName) throws ViewContextSupplierException {
        // Only this context's own name matches. A null contextName throws NullPointerException.
        if (contextName.equals(viewContext.getName())) {
            return viewContext;
        }
        throw new ViewContextSupplierException("no view context named '" + contextName + "'");
    }

    /**
     * @return the executor for database work that must not block the event dispatch thread
     */
    public ExecutorService getBackgroundExecutorService() {
        return backgroundExecutorService;
    }

    /**
     * Generates the view models of the application's views in the background, so the view cache holds them when the
     * user opens them.
     */
    public static void executeEagerViewModelGenerationOnStart(final ViewContext ctx) {
        // Returns at once, and the Future is discarded, so callers cannot wait for or cancel the
        // generation.
        ctx.getInstance(ViewContextSupplier.class).getBackgroundExecutorService().submit(() -> {
            try {
                // The exception is caught outside the loop, so one failing view stops generation
                // of all later ones.
                for (final String viewName : ViewContexts.applicationViewsOf(ctx)) {
                    ViewModelGenerator.generator(ctx).viewName(viewName).generateViewModel();
                }
            } catch (final Exception failure) {
                // Only logged. Errors other than Exception stay inside the discarded Future.
                logger.warn("Eager view model generation failed.", failure);
            }
        });
    }
}
