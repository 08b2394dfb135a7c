package xcnf.core.view;

import java.util.Optional;

import xcnf.core.configurable.ConfigTypeException;
import xcnf.core.configurable.ConfigTypeViewDescModifier;
import xcnf.core.configurable.ConfigTypes;
import xcnf.core.context.ViewContext;

/**
 * Modifies a view description before it is used.<br>
 * Use {@link #of(String)} for a simple modifier built from a specification, {@link #of()} for a
 * modifier that changes nothing and {@link #of(ViewDesc)} for one that copies another view
 * description.
 */
public interface ViewDescModifier {

  /**
   * A no-op default implementation. See also : {@link #of()}, {@link #of(String)},
   * {@link #of(ViewDesc)}, {@link #of(ViewDesc, boolean)}.
   */
  ViewDescModifier NOOP_MODIFIER = (context, viewDesc) -> {
  };

  /**
   * Modifies the given view description.
   *
   * @param viewContext
   * @param viewDesc
   */
  void modifyViewDesc(ViewContext viewContext, ViewDesc viewDesc);

  /**
   * Creates a view description modifier for the given specification. A configurable modifier is
   * used if one can be created, else a simple one.
   *
   * @param viewContext
   * @param viewModifierSpec modification specification
   * @return view description modifier
   * @throws ConfigTypeException
   */
  static ViewDescModifier of(ViewContext viewContext, String viewModifierSpec)
      throws ConfigTypeException {
    // A configurable modifier is preferred; a ConfigTypeException from it is passed on and does
    // not fall back to the simple one.
    Optional<ViewDescModifier> viewDescModifier =
        tryToInstantiateConfigurableViewDescModifier(viewContext, viewModifierSpec);
    // orElseGet builds the simple modifier only when no configurable one was created.
    return viewDescModifier.orElseGet(() -> of(viewModifierSpec));
  }

  /**
   * Try to instantiate configurable view desc. modifier.
   *
   * @param viewContext
   * @param viewModifierSpec
   * @return configurable view desc. modifier
   * @throws ConfigTypeException
   */
  private static Optional<ViewDescModifier> tryToInstantiateConfigurableViewDescModifier(
      ViewContext viewContext, String viewModifierSpec) throws ConfigTypeException {
    return ConfigTypes.initFrom(new ConfigTypeViewDescModifier(), viewContext, viewModifierSpec);
  }

  /**
   * Returns a no-op implementation.
   *
   * @return a no-op view desc modifier implementation
   */
  static ViewDescModifier of() {
    // One shared instance is returned, so the no-op modifier can be compared by identity.
    return NOOP_MODIFIER;
  }

  /**
   * @param viewModifierSpec
   * @return a simple view desc modifier
   */
  static ViewDescModifier of(String viewModifierSpec) {
    return new SimpleViewDescModifier(viewModifierSpec);
  }

  /**
   * @param sourceViewDesc source view desc
   * @return a view desc modifier that copies the source view desc properties to the target view
   *         desc without using default types
   */
  static ViewDescModifier of(ViewDesc sourceViewDesc) {
    // The panel, model and select panel types are copied too, not reset.
    return of(sourceViewDesc, false);
  }

  /**
   * @param sourceViewDesc source view desc
   * @param useDefaulTypes if {@code true}, panel, model and select panel types and params are set
   *          to null
   * @return a view desc modifier that copies the source view desc properties to the target view
   *         desc
   */
  static ViewDescModifier of(ViewDesc sourceViewDesc, boolean useDefaulTypes) {
    // copy all
    return (viewContext, targetViewDesc) -> {
      // Every property is copied in a fixed order; a property added to ViewDesc must also be added
      // here, or targets keep their old value.
      targetViewDesc.setNoData(sourceViewDesc.isNoData());
      targetViewDesc.setViewName(sourceViewDesc.getViewName());
      targetViewDesc.setViewTitle(sourceViewDesc.getViewTitle());
      targetViewDesc.setShortTitle(sourceViewDesc.getShortTitle());
      targetViewDesc.setQuery(sourceViewDesc.getQuery());
      targetViewDesc.setContainsWhere(sourceViewDesc.isContainsWhere());
      targetViewDesc.setViewOrder(sourceViewDesc.getViewOrder());
      // When default types are used, only the panel, model and select panel types and params are
      // cleared; the command panel types are still copied.
      targetViewDesc.setPanelType(useDefaulTypes ? null : sourceViewDesc.getPanelType());
      targetViewDesc.setPanelParams(useDefaulTypes ? null : sourceViewDesc.getPanelParams());
      targetViewDesc.setModelType(useDefaulTypes ? null : sourceViewDesc.getModelType());
      targetViewDesc.setModelParams(useDefaulTypes ? null : sourceViewDesc.getModelParams());
      targetViewDesc.setSelPanelType(useDefaulTypes ? null : sourceViewDesc.getSelPanelType());
      targetViewDesc.setSelPanelParams(useDefaulTypes ? null : sourceViewDesc.getSelPanelParams());
      targetViewDesc.setCmdPanelType(sourceViewDesc.getCmdPanelType());
      targetViewDesc.setCmdPanelParams(sourceViewDesc.getCmdPanelParams());
      targetViewDesc.setSortColumn(sourceViewDesc.getSortColumn());
      targetViewDesc.setDupColumns(sourceViewDesc.getDupColumns());
      targetViewDesc.setSelectFirst(sourceViewDesc.isSelectFirst());
      targetViewDesc.setKeyType(sourceViewDesc.getKeyType());
      targetViewDesc.setAcSql(sourceViewDesc.getAcSql());
      targetViewDesc.setDeleteAllowed(sourceViewDesc.isDeleteAllowed());
      targetViewDesc.setAcTableIndex(sourceViewDesc.getAcTableIndex());
      targetViewDesc.setAgentColumn(sourceViewDesc.getAgentColumn());
      targetViewDesc.setViewTable(sourceViewDesc.isViewTable());
      targetViewDesc.setCopyDesc(sourceViewDesc.getCopyDesc());
      targetViewDesc.setPasteDesc(sourceViewDesc.getPasteDesc());
      targetViewDesc.setTabbedPane(sourceViewDesc.isTabbedPane());
      targetViewDesc.setDetailType(sourceViewDesc.getDetailType());
      targetViewDesc.setConfigTable(sourceViewDesc.getConfigTable());
      targetViewDesc.setConfigFilter(sourceViewDesc.getConfigFilter());
      targetViewDesc.setConfigMask(sourceViewDesc.isConfigMask());
      targetViewDesc.setConfigSelect(sourceViewDesc.isConfigSelect());
      targetViewDesc.setSelectButton(sourceViewDesc.getSelectButton());
      targetViewDesc.setExportButton(sourceViewDesc.getExportButton());
      targetViewDesc.setSaveLayout(sourceViewDesc.getSaveLayout());
      targetViewDesc.setSortButton(sourceViewDesc.getSortButton());
      targetViewDesc.setUpDown(sourceViewDesc.getUpDown());
      targetViewDesc.setExpandReduce(sourceViewDesc.isExpandReduce());
      targetViewDesc.setInsertButton(sourceViewDesc.getInsertButton());
      targetViewDesc.setInsertCopy(sourceViewDesc.getInsertCopy());
      targetViewDesc.setDeleteButton(sourceViewDesc.getDeleteButton());
      targetViewDesc.setRefreshButton(sourceViewDesc.getRefreshButton());
      targetViewDesc.setCopyButton(sourceViewDesc.getCopyButton());
      targetViewDesc.setPasteButton(sourceViewDesc.getPasteButton());
      targetViewDesc.setSaveButton(sourceViewDesc.getSaveButton());
      targetViewDesc.setSaveAction(sourceViewDesc.isSaveAction());
      targetViewDesc.setCrossTable(sourceViewDesc.getCrossTable());
      targetViewDesc.setColumnsOptimal(sourceViewDesc.getColumnsOptimal());
      targetViewDesc.setValidator(sourceViewDesc.getValidator());
      targetViewDesc.setViewKeys(sourceViewDesc.getViewKeys());
      targetViewDesc.setUpdater(sourceViewDesc.getUpdater());
      targetViewDesc.setStdButtons(sourceViewDesc.isStdButtons());
      targetViewDesc.setImportButton(sourceViewDesc.getImportButton());
      targetViewDesc.setImportAction(sourceViewDesc.getImportAction());
      targetViewDesc.setInsertStatements(sourceViewDesc.getInsertStatements());
      targetViewDesc.setUpdateStatements(sourceViewDesc.getUpdateStatements());
      targetViewDesc.setDeleteStatements(sourceViewDesc.getDeleteStatements());
      targetViewDesc.setSelectMax(sourceViewDesc.getSelectMax());
      targetViewDesc.setSelectInterval(sourceViewDesc.getSelectInterval());
      targetViewDesc.setCreator(sourceViewDesc.getCreator());
      targetViewDesc.setNewCascade(sourceViewDesc.isNewCascade());
      targetViewDesc.setMExpertLevel(sourceViewDesc.getMExpertLevel());
      // Object-valued properties such as this one are passed by reference, so the target may share
      // the same instance with the source.
      targetViewDesc.setProperties(sourceViewDesc.getProperties());
      targetViewDesc.setHeaderSpec(sourceViewDesc.getHeaderSpec());
      targetViewDesc.setViewable(sourceViewDesc.isViewable());
      targetViewDesc.setEditable(sourceViewDesc.isEditable());
      targetViewDesc.setAdminRight(sourceViewDesc.hasAdminRight());
      targetViewDesc.setPrivilegedRight(sourceViewDesc.hasPrivilegedRight());
      targetViewDesc.setInsertRight(sourceViewDesc.hasInsertRight());
      targetViewDesc.setSelectRight(sourceViewDesc.hasSelectRight());
      targetViewDesc.setUpdateRight(sourceViewDesc.hasUpdateRight());
      targetViewDesc.setDeleteRight(sourceViewDesc.hasDeleteRight());
      targetViewDesc.setImportRight(sourceViewDesc.hasImportRight());
      targetViewDesc.setExportRight(sourceViewDesc.hasExportRight());
      targetViewDesc.setCTableRight(sourceViewDesc.hasCTableRight());
      targetViewDesc.setCMaskRight(sourceViewDesc.hasCMaskRight());
      targetViewDesc.setIgnoreAcRight(sourceViewDesc.hasIgnoreAcRight());
      targetViewDesc.setCFilterRight(sourceViewDesc.hasCFilterRight());
      targetViewDesc.setLayoutRight(sourceViewDesc.hasLayoutRight());
      targetViewDesc.setUsrWhere(sourceViewDesc.getUsrWhere());
      targetViewDesc.setUsrOrder(sourceViewDesc.getUsrOrder());
      targetViewDesc.setHorizontalSplit(sourceViewDesc.isHorizontalSplit());
      targetViewDesc.setXWidth(sourceViewDesc.getXWidth());
      targetViewDesc.setYTop(sourceViewDesc.getYTop());
      targetViewDesc.setYBottom(sourceViewDesc.getYBottom());
      targetViewDesc.setXPos(sourceViewDesc.getXPos());
      targetViewDesc.setYPos(sourceViewDesc.getYPos());
      targetViewDesc.setColumnLayout(sourceViewDesc.getColumnLayout());
      targetViewDesc.setExportLayout(sourceViewDesc.getExportLayout());
      targetViewDesc.setSortLayout(sourceViewDesc.getSortLayout());
      targetViewDesc.setFilterLayout(sourceViewDesc.getFilterLayout());
      targetViewDesc.setScrollable(sourceViewDesc.isScrollable());
      targetViewDesc.setButtons(sourceViewDesc.getButtons());
      targetViewDesc.setExpertLevel(sourceViewDesc.getExpertLevel());
    };
  }

}
