package xcnf.core.view.link;

public interface LinkDescModifier {

  /**
   * Link name marking a {@link LinkDesc} as deleted.
   */
  String MARK_DELETED_LINK_NAME = "$deleted";

  /**
   * Modifies the passed target {@link LinkDesc}s of the named view.
   */
  void modifyLinkDescs(final String viewName, final LinkDesc[] targetLinkDescs);

  /**
   * Builds a modifier from a textual specification.
   */
  static LinkDescModifier of(final String linkModifierSpec) {
    return new SimpleLinkDescModifier(linkModifierSpec);
  }

  /**
   * Returns a modifier replacing each target {@link LinkDesc} that differs from the source one
   * at the same position by a clone of the source one.
   *
   * @param sourceLinkDescModifiers linkDescs to take the values from
   * @throws IllegalArgumentException on modification, if the lengths or link names of source and target don't match
   */
  static LinkDescModifier of(final LinkDesc[] sourceLinkDescModifiers) {
    // Source and target must have the same length and the same link name at each position,
    // otherwise an IllegalArgumentException is thrown while earlier positions may already be
    // replaced.
    return (viewName, targetLinkDescModifiers) -> {
      if (sourceLinkDescModifiers.length != targetLinkDescModifiers.length) {
        throw new IllegalArgumentException();
      }
      for (int i = 0; i < targetLinkDescModifiers.length; i++) {
        if (!targetLinkDescModifiers[i].getLinkName().equals(sourceLinkDescModifiers[i].getLinkName())) {
          throw new IllegalArgumentException();
        }
        // Equal entries are kept, so only differing targets become clones of the source and no
        // instance is shared between the two arrays.
        if (!targetLinkDescModifiers[i].equals(sourceLinkDescModifiers[i])) {
          targetLinkDescModifiers[i] = sourceLinkDescModifiers[i].makeClone();
        }
      }
    };
  }
}
