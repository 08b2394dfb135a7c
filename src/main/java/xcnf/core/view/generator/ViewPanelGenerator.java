/*
 * Builds a ViewPanel for a view description: the fluent setters collect a creator, master panel,
 * model, flags, and class names and parameters for the panel, filter panel and cmd panel.
 * generateViewPanel takes the model that was set, or else one from generateViewModel. It then
 * copies each collected setting that is not null onto myViewDesc and calls createViewPanel. That
 * method picks the panel (configuration first, then the class name, then SimpleViewPanel) and
 * links it to the model, creator, master, cmd panel and filter panel. Reflection and configuration
 * failures surface as ViewGeneratorException; checkForOpen separately gates opening on the view's
 * read permission.
 */
package xcnf.core.view.generator;

import java.util.Objects;
import java.util.Optional;

import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.Global;
import xcnf.core.configurable.ConfigTypeException;
import xcnf.core.configurable.ConfigTypeFilterPanel;
import xcnf.core.configurable.ConfigTypeViewPanel;
import xcnf.core.configurable.ConfigTypes;
import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContextSupplierException;
import xcnf.core.context.ViewContexts;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewDescs;
import xcnf.core.view.creator.Creator;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.model.filter.FilterModel;
import xcnf.core.view.panel.SimpleViewPanel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;
import xcnf.core.view.panel.cmd.CmdPanels;
import xcnf.core.view.panel.filter.FilterPanel;

/**
 * A ViewPanelGenerator is the basic constructor to build ViewPanels from a
 * logical ViewDesc, together with its view model, cmd panel and filter panel.
 */
public class ViewPanelGenerator<T extends ViewPanelGenerator<T>> extends ViewModelGenerator<T> implements ViewPanelBuilder {
  private static final Logger logger = LoggerFactory.getLogger(ViewPanelGenerator.class);

  protected Creator myCreator;
  protected ViewPanel myViewPanel;
  /**
   * Passed unchanged to setMaster on the created panel; null when no master was given or
   * masterPanel was called with null.
   */
  protected ViewPanel myMasterPanel;
  protected ViewModel myViewModel;
  /**
   * Both stay null until setFlags; while null, generateViewPanel leaves the ViewDesc's own
   * crossTable and columnsOptimal values in place.
   */
  protected Integer crossTable;
  protected Integer columnsOptimal;

  protected ViewPanelGenerator(ViewContext ctx) {
    super(ctx);
  }

  /**
   * The view context supplies the factory, so the context decides which concrete generator comes
   * back.
   */
  public static ViewPanelGenerator<? extends ViewPanelGenerator<?>> generator(ViewContext ctx) {
    return ViewContexts.getViewGeneratorFactory(ctx).createViewPanelGenerator(ctx);
  }

  /**
   * The unchecked cast to T holds only if the subclass declares itself as T, as the recursive type
   * bound expects.
   */
  public final T creator(Creator creator) {
    setCreator(creator);
    return (T) this;
  }

  public void setCreator(final Creator creator) {
    myCreator = creator;
  }

  /**
   * viewPanel must not be null, since its view name is read at once and handed to viewName, whose
   * result is returned.
   */
  public final T viewPanel(ViewPanel viewPanel) {
    myViewPanel = viewPanel;
    return viewName(viewPanel.getViewName());
  }

  public void setViewModel(ViewModel viewModel) {
    setViewModel(viewModel, viewModel.getViewDesc());
  }

  /**
   * The desc modifier and link modifier are applied before the desc is set back on the model, so
   * the model ends up holding the modified desc; both arguments are required non-null.
   */
  public void setViewModel(ViewModel viewModel, ViewDesc viewDesc) {
    myViewModel = Objects.requireNonNull(viewModel);
    myViewDesc = Objects.requireNonNull(viewDesc);
    if (viewDescModifier != null) {
      viewDescModifier.modifyViewDesc(viewModel.getViewContext(), myViewDesc);
    }
    if (linkDescModifier != null) {
      myViewDesc.setLinkDescModifier(linkDescModifier);
    }
    viewModel.setViewDesc(myViewDesc);
  }

  public final T masterPanel(ViewPanel masterPanel, LinkDesc linkDesc) {
    return masterPanel(masterPanel, linkDesc, -1);
  }

  /**
   * A null master only clears myMasterPanel and skips masterModel, so no master link is set up;
   * the two-argument form passes -1 as masterRow.
   */
  public final T masterPanel(ViewPanel masterPanel, LinkDesc linkDesc, int masterRow) {
    myMasterPanel = masterPanel;
    return masterPanel == null ? (T) this : masterModel(masterPanel.getViewModel(), linkDesc, masterRow);
  }

  @SuppressWarnings("UnusedReturnValue")
  public final T panelType(Class<? extends ViewPanel> panelType) {
    // Wraps the class name in a configuration with an empty classConfig, for example {"className":
    // "xcnf.core.view.panel.SimpleViewPanel", "classConfig": {}} for SimpleViewPanel.
    return configurablePanelParams("""
    {
      "className": "%s",
      "classConfig": {
      }
    }""".formatted(panelType.getName()));
  }

  /**
   * Sets the name of a class to use as panel, and the JSON formatted
   * configuration to instantiate it.
   * @param configurablePanelParams the configuration.
   * @return this.
   * @see ConfigTypes#initFrom(xcnf.core.configurable.ConfigType, xcnf.core.context.ViewContext, java.lang.String)
   * @see ConfigType
   */
  public final T configurablePanelParams(String configurablePanelParams) {
    // With myPanelType null, generateViewPanel leaves the desc's panel type alone, and
    // createViewPanel tries these parameters before any class name.
    myPanelType = null;
    myPanelParams = configurablePanelParams;
    return (T) this;
  }

  public final T selPanel(Class<? extends FilterPanel> panelType) {
    return selPanel(panelType, "");
  }

  public final T selPanel(Class<? extends FilterPanel> panelType, String panelParams) {
    // Only the class name is kept; the one-argument form passes an empty parameter string, which
    // newFilterPanel later hands to parseParams.
    mySelType = panelType.getName();
    mySelParams = panelParams;
    return (T) this;
  }

  public final T cmdPanel(Class<? extends AbstractCmdPanel> cmdPanelType) {
    return cmdPanel(cmdPanelType, "");
  }

  /**
   * Sets the name of a class to use as cmd panel, and the JSON formatted
   * configuration to instantiate it.
   *
   * @param configurableCmdPanelClassConfig the configuration.
   * @return this.
   * @see ConfigTypes#initFrom(xcnf.core.configurable.ConfigType, xcnf.core.context.ViewContext, java.lang.String)
   * @see ConfigType
   */
  public final T cmdPanelParams(String configurableCmdPanelClassConfig) {
    // Same pattern as configurablePanelParams: the type is cleared so only the parameters are
    // copied onto the desc.
    myCmdType = null;
    myCmdParams = configurableCmdPanelClassConfig;
    return (T) this;
  }

  public final T cmdPanel(Class<? extends AbstractCmdPanel> cmdPanelType, String cmdPanelParams) {
    myCmdType = cmdPanelType.getName();
    myCmdParams = cmdPanelParams;
    return (T) this;
  }

  @Override
  public ViewPanel generateViewPanel() throws ViewGeneratorException {
    try {
      // When a model was set through setViewModel, generateViewModel is skipped and myViewDesc is
      // the one given there.
      ViewModel viewModel = (myViewModel == null ? generateViewModel() : myViewModel);
      // Only a warning is logged and creation goes on; the check reads the desc before the
      // settings below are copied onto it.
      if (myViewDesc.getSelPanelType() != null && !(viewModel instanceof FilterModel)) {
        logger.atWarn().log(() -> viewModel.getName() + ": " + FilterPanel.class.getName() + " only allowed for " +
                                  FilterModel.class.getName());
      }

      // Each value overwrites the desc only when it was set on this generator, so values already
      // in the desc survive otherwise.
      if (myPanelType != null) {
        myViewDesc.setPanelType(myPanelType);
      }
      if (myPanelParams != null) {
        myViewDesc.setPanelParams(myPanelParams);
      }
      if (mySelType != null) {
        myViewDesc.setSelPanelType(mySelType);
      }
      if (mySelParams != null) {
        myViewDesc.setSelPanelParams(mySelParams);
      }
      if (myCmdType != null) {
        myViewDesc.setCmdPanelType(myCmdType);
      }
      if (myCmdParams != null) {
        myViewDesc.setCmdPanelParams(myCmdParams);
      }
      if (crossTable != null) {
        myViewDesc.setCrossTable(crossTable);
      }
      if (columnsOptimal != null) {
        myViewDesc.setColumnsOptimal(columnsOptimal);
      }

      return createViewPanel(viewModel);
    } catch (ViewContextSupplierException failure) {
      throw new ViewGeneratorException(failure);
    }
  }

  /**
   * Create a view panel for the given view model.
   * <ul>
   *   <li>If a ConfigType is configured, instantiate it, else... </li>
   *   <li>... instantiate the configured panel type, if any, else... </li>
   *   <li>... instantiate the default SimpleViewPanel.</li>
   * </ul>
   *
   * @param viewModel the view model to show.
   * @return the view panel.
   * @throws ViewContextSupplierException if the view context can't be supplied.
   */
  protected ViewPanel createViewPanel(ViewModel viewModel) throws ViewContextSupplierException {
    // Order of choice: a panel built from the panel parameters, then an instance of the named
    // panel class, then a new SimpleViewPanel when no class name is set.
    Optional<ViewPanel> configuredViewPanel = tryToInstantiateConfigurableViewPanel();
    ViewPanel viewPanel = configuredViewPanel.isPresent()
            ? configuredViewPanel.get()
            : Objects.requireNonNullElseGet(newViewPanel(myViewDesc.getPanelType()), SimpleViewPanel::new);

    viewPanel.setViewDesc(myViewDesc);
    viewPanel.setViewModel(viewModel);
    viewPanel.setCreator(myCreator);
    // Back-link from the model to its panel; CmdPanelDiff, for one, reaches the master panel
    // through masterModel.getViewPanel().
    viewModel.setViewPanel(viewPanel);

    viewPanel.setMaster(myMasterPanel);
    // Cmd and filter panels are built last because both are created from this panel, which by now
    // carries its desc, model, creator and master.
    viewPanel.setCmdPanel(createCmdPanel(viewPanel));
    viewPanel.setFilterPanel(createConfiguredFilterPanel(viewPanel));

    return viewPanel;
  }

  private Optional<ViewPanel> tryToInstantiateConfigurableViewPanel() throws ViewContextSupplierException {
    try {
      // An empty Optional sends createViewPanel on to the class-name path; a configuration error
      // is rethrown as ViewGeneratorException, naming the parameters.
      return ConfigTypes.initFrom(new ConfigTypeViewPanel(), getViewContext(), myViewDesc.getPanelParams());
    } catch (ConfigTypeException failure) {
      throw new ViewGeneratorException("can't instantiate view panel class from configuration: "
                                       + myViewDesc.getPanelParams(), failure);
    }
  }

  /**
   * A null type returns null so that requireNonNullElseGet in createViewPanel falls back to
   * SimpleViewPanel; reflection failures are wrapped with the class name.
   */
  private ViewPanel newViewPanel(String viewPanelType) throws ViewContextSupplierException {
    if (viewPanelType == null) {
      return null;
    } else {
      try {
        return ViewContexts.newInstanceOf(getViewContext(), viewPanelType, ViewPanel.class);
      } catch (InstantiationException | IllegalAccessException | ClassNotFoundException exc) {
        throw new ViewGeneratorException("can't find ViewPanel class '" + viewPanelType + "'", exc);
      }
    }
  }

  private FilterPanel createConfiguredFilterPanel(ViewPanel viewPanel) throws ViewContextSupplierException {
    // The result may be null when neither configuration nor a sel panel type yields a panel, and
    // configureFilterPanel is still called with it.
    FilterPanel filterPanel = createFilterPanel(viewPanel);
    configureFilterPanel(filterPanel);

    return filterPanel;
  }

  private FilterPanel createFilterPanel(ViewPanel viewPanel) throws ViewContextSupplierException {
    Optional<FilterPanel> filterPanel = tryToInstantiateConfigurableFilterPanel(viewPanel);
    if (filterPanel.isPresent()) {
      return filterPanel.get();
    }

    // Reached only when the configurable path returns empty; returns null if no sel panel type is
    // set.
    return newFilterPanel(myViewDesc.getSelPanelType(), myViewDesc.getSelPanelParams(), FilterPanel.class, viewPanel);
  }

  private Optional<FilterPanel> tryToInstantiateConfigurableFilterPanel(ViewPanel viewPanel) {
    try {
      return ConfigTypeFilterPanel.initFrom(viewPanel, myViewDesc.getSelPanelParams());
    } catch (ConfigTypeException failure) {
      throw new ViewGeneratorException(failure);
    }
  }

  private <P extends FilterPanel> P newFilterPanel(String filterPanelType, String filterPanelParams,
          Class<P> designatedFilterPanelType, ViewPanel viewPanel) throws ViewContextSupplierException {
    if (filterPanelType == null) {
      return null;
    }

    try {
      // The view panel is passed on to the new instance, and the raw parameter string is parsed
      // only after instantiation.
      P filterPanel = ViewContexts.newInstanceOf(getViewContext(), filterPanelType, designatedFilterPanelType, viewPanel);
      filterPanel.parseParams(filterPanelParams);

      return filterPanel;
    } catch (InstantiationException | IllegalAccessException | ClassNotFoundException exc) {
      throw new ViewGeneratorException("can't create filter panel of type '" + filterPanelType + "'", exc);
    }
  }

  /**
   * Empty hook for subclasses; it runs after creation and before the panel is set on the view
   * panel, and it may receive null.
   */
  protected void configureFilterPanel(FilterPanel filterPanel) {}

  /**
   * Stored boxed, so once called both values override the desc in every later generateViewPanel.
   */
  public void setFlags(int crossTable, int columnsOptimal) {
    this.crossTable = crossTable;
    this.columnsOptimal = columnsOptimal;
  }

  /**
   * Creating a new cmd panel from the configured class name and JSON params.
   *
   * @param viewPanel the viewPanel to be passed to the cmd panel.
   * @return the instantiated panel.
   */
  private AbstractCmdPanel createCmdPanel(ViewPanel viewPanel) {
    try {
      // Type and parameters come from the desc after generateViewPanel copied this generator's
      // settings onto it.
      return CmdPanels.createCmdPanel(viewPanel, myViewDesc.getCmdPanelType(), myViewDesc.getCmdPanelParams());
    } catch (ConfigTypeException | InstantiationException | IllegalAccessException | ClassNotFoundException e) {
      throw new ViewGeneratorException(java.lang.String.format("can't create cmd panel of type '%s' with parameters '%s'",
              myViewDesc.getCmdPanelType(), myViewDesc.getCmdPanelParams()), e);
    }
  }

  /**
   * Convenience: check if view is blocked for reading, if it is, notify the
   * user - if possible - and return false, since the ViewPanel can't be opened.
   *
   * @param viewPanel the view panel to check.
   * @return true if the view may be opened.
   */
  public static boolean checkForOpen(ViewPanel viewPanel) {
    // True when the view locker reports it has already notified the user, which suppresses the
    // default dialog.
    boolean skipNotify;
    ViewDesc viewDesc = viewPanel.getViewDesc();

    if (!viewDesc.isViewable()) {
      skipNotify = false;
      if (viewDesc.getViewLocker() != null) {
        skipNotify = viewDesc.getViewLocker().notifyUsr(viewPanel.getViewContext());
      }
      if (!skipNotify) {
        // Title and message are in German; the message shows the view title from ViewDescs.
        String title = "Zugriffskontrolle";
        String msg = "Zugriff auf View '" + ViewDescs.getViewTitle(viewPanel.getViewContext(), viewDesc) + "' nicht erlaubt.";

        // The dialog is modal and parented to the main frame, so the call returns only after the
        // user dismisses it.
        JOptionPane.showMessageDialog(Global.getMainFrame(), msg, title, JOptionPane.WARNING_MESSAGE);
      }
      return false;
    }

    // VIEW IS VIEWABLE - possibly notify and continue
    if (viewDesc.getViewLocker() != null) {
      // Here the locker's return value is ignored; the panel may be opened whatever it reports.
      viewDesc.getViewLocker().notifyUsr(viewPanel.getViewContext());
    }

    return true;
  }
}
