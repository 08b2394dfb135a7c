package xcnf.core.view.structured;

import xcnf.core.context.ViewContext;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.model.ViewModel;

/**
 * The tree of row types of a structured view: each type code has sub types that can be expanded
 * and reduced.
 */
public interface TypeTree {

  void parseParams(String params);

  void build(ViewContext context);

  /**
   * @return the code with the sub types of the given code expanded
   */
  int expand(int code);

  int reduce(int code);

  void setMasterModel(ViewModel masterModel, int masterRow, LinkDesc linkDesc);

  void setWhere(String whereTerm);

  TypeDesc[] getTypeDescs(int code);

  /**
   * The choice dialog of StructuredViewModel offers only the types this returns.
   */
  TypeDesc[] getLeafDescs(TypeDesc[] typeDescs);

  /**
   * @return the types shown by the old code but not by the new one
   */
  TypeDesc[] getDelete(int oldCode, int newCode);

  /**
   * @return the types shown by the new code but not by the old one
   */
  TypeDesc[] getInsert(int oldCode, int newCode);
}
