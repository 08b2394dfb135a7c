package xcnf.core.view.link;

import xcnf.core.view.query.Condition;

/**
 * Builds the condition of a detail view from the selected rows of its master.
 */
public interface LinkWhereTemplateBuilder {

  Condition apply(ViewSatellite master);
}
