/*
 * Runs the given view description modifiers in the order passed, each on the same description and
 * context, so a later modifier sees what an earlier one changed and may override it.
 */
package xcnf.core.view;

import java.util.List;

import xcnf.core.context.ViewContext;

/**
 * Applies several view description modifiers one after the other.
 */
public final class CompoundViewDescModifier implements ViewDescModifier {

  private final List<ViewDescModifier> modifiers;

  private CompoundViewDescModifier(List<ViewDescModifier> modifiers) {
    this.modifiers = modifiers;
  }

  public static ViewDescModifier of(ViewDescModifier... modifiers) {
    // List.of rejects null modifiers and keeps the order of the arguments.
    return new CompoundViewDescModifier(List.of(modifiers));
  }

  @Override
  public void modifyViewDesc(ViewContext viewContext, ViewDesc viewDesc) {
    for (ViewDescModifier modifier : modifiers) {
      modifier.modifyViewDesc(viewContext, viewDesc);
    }
  }
}
