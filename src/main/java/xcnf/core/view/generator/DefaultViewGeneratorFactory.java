/*
 * Default ViewGeneratorFactory: each create method returns a new generator bound to the given view
 * context. The model and panel generators come from private subclasses that set the self type
 * parameter of ViewModelGenerator and ViewPanelGenerator to themselves.
 */
package xcnf.core.view.generator;

import xcnf.core.context.ViewContext;

/**
 * Creates the generators of this package.
 */
public class DefaultViewGeneratorFactory implements ViewGeneratorFactory {

  /**
   * Shared instance returned by instance(); the protected constructor still lets subclasses make
   * their own factory.
   */
  private static final DefaultViewGeneratorFactory INSTANCE = new DefaultViewGeneratorFactory();

  private static final class SimpleViewModelGenerator extends ViewModelGenerator<SimpleViewModelGenerator> {
    SimpleViewModelGenerator(ViewContext ctx) {
      super(ctx);
    }
  }

  private static final class SimpleViewPanelGenerator extends ViewPanelGenerator<SimpleViewPanelGenerator> {
    SimpleViewPanelGenerator(ViewContext ctx) {
      super(ctx);
    }
  }

  protected DefaultViewGeneratorFactory() {
  }

  public static DefaultViewGeneratorFactory instance() {
    return INSTANCE;
  }

  @Override
  public ViewModelGenerator<?> createViewModelGenerator(ViewContext ctx) {
    return new SimpleViewModelGenerator(ctx);
  }

  @Override
  public ViewPanelGenerator<? extends ViewPanelGenerator<?>> createViewPanelGenerator(ViewContext ctx) {
    return new SimpleViewPanelGenerator(ctx);
  }

  @Override
  public ViewFrameGenerator createViewFrameGenerator(ViewContext ctx) {
    return new ViewFrameGenerator(ctx);
  }

  @Override
  public ViewDialogGenerator createViewDialogGenerator(ViewContext ctx) {
    return new ViewDialogGenerator(ctx);
  }
}
