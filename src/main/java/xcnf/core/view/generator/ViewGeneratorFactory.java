package xcnf.core.view.generator;

import xcnf.core.context.ViewContext;

/**
 * Creates the generators of a view context, see
 * {@link xcnf.core.context.ViewContexts#setViewGeneratorFactory}.
 */
public interface ViewGeneratorFactory {

  ViewModelGenerator<?> createViewModelGenerator(ViewContext ctx);

  /**
   * The type argument is the generator's own type, so chained setters return the concrete
   * generator.
   */
  ViewPanelGenerator<? extends ViewPanelGenerator<?>> createViewPanelGenerator(ViewContext ctx);

  ViewFrameGenerator createViewFrameGenerator(ViewContext ctx);

  ViewDialogGenerator createViewDialogGenerator(ViewContext ctx);
}
