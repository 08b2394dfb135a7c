package xcnf.core.view.link;

import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Stream;

import xcnf.core.view.panel.ViewPanel;

/**
 * Finds link descriptions by name.
 */
public final class LinkDescs {

  private LinkDescs() {
  }

  public static Optional<LinkDesc> getOptionalLinkDesc(LinkDesc[] linkDescs, String linkName) {
    // A null array gives an empty result. With duplicate names, the first match wins, and a null
    // name never matches.
    return linkDescs == null ? Optional.empty()
        : Stream.of(linkDescs).filter(linkDesc -> linkDesc.linkName.equals(linkName)).findFirst();
  }

  public static Optional<LinkDesc> getOptionalLinkDesc(ViewPanel viewPanel, String linkName) {
    return getOptionalLinkDesc(viewPanel.getLinkDescs(), linkName);
  }

  /**
   * @throws NoSuchElementException if there is no link of that name
   */
  public static LinkDesc getlLinkDesc(LinkDesc[] linkDescs, String linkName) {
    // Throws NoSuchElementException also when the array is null.
    return getOptionalLinkDesc(linkDescs, linkName).orElseThrow(() -> new NoSuchElementException("no link " + linkName));
  }

  /**
   * @throws NoSuchElementException if the panel's view has no link of that name
   */
  public static LinkDesc getLinkDesc(ViewPanel viewPanel, String linkName) {
    // Searches the links the panel returns from getLinkDescs.
    return getlLinkDesc(viewPanel.getLinkDescs(), linkName);
  }
}
