package xcnf.core.view.link;

import xcnf.core.view.model.internal.RawModel;

/**
 * Implemented by the entities, that can be controlled by a master view row.
 */
public interface SatelliteLink {
  /**
   * An array of boolean indizes for found master-detail links.
   */
  boolean[] getFoundIndizes();

  /**
   * Looks for the master link given by the index into the view's link descriptions within the raw
   * model.
   */
  void findMasterLink(RawModel rawModel, int linkDescIx);
}
