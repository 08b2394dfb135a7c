package xcnf.core.view.action;

import javax.swing.Action;

import xcnf.core.view.panel.ViewPanel;

/**
 * Creates an action working on a view panel, e.g. for a button of a form.
 */
public interface ViewPanelActionFactory {

  /**
   * Each call gets the panel the action works on and the factory's parameter text.
   */
  Action createAction(ViewPanel viewPanel, String params);
}
