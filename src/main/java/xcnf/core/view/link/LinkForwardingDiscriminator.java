package xcnf.core.view.link;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.panel.ViewPanels;

/**
 * Chooses the link a forwarding link (type 11) leads to from the selected row of its master panel.
 * The link params are {@code COLUMN value1 link1 value2 link2 ... [defaultLink]}: the link paired
 * with the value of COLUMN in the selected row, else the default link.
 */
public class LinkForwardingDiscriminator {

  private final ViewPanel masterPanel;
  private final LinkDesc linkDesc;
  private final List<String> params;

  public LinkForwardingDiscriminator(ViewPanel masterPanel, LinkDesc linkDesc) {
    this.masterPanel = masterPanel;
    this.linkDesc = linkDesc;
    // Runs of any whitespace separate params and empty strings are dropped, so "C  a l1" gives [C,
    // a, l1]. Blank params give an empty list, and params.get(0) below then throws.
    this.params = Splitter.on(CharMatcher.whitespace()).omitEmptyStrings()
        .splitToList(Objects.requireNonNull(linkDesc.getLinkParams(), "forwarding link without params"));
  }

  /**
   * @return the name of the link to follow for the selected row
   * @throws NoSuchElementException if no link fits
   */
  public String selectedRedirectLinkName() {
    ViewModel model = masterPanel.getViewModel();
    int row = ViewPanels.selectedModelRowOf(masterPanel);
    int column = model.findColumn(params.get(0));
    // With no selected row or an unknown column the value is null, which no param equals, so only
    // the default link can apply.
    String value = row < 0 || column < 0 ? null : Objects.toString(model.getValueAt(row, column), null);
    // Value-link pairs start at index 1. An odd last element has no partner and is not a pair.
    for (int i = 1; i + 1 < params.size(); i += 2) {
      if (params.get(i).equals(value)) {
        return params.get(i + 1);
      }
    }
    // An even size leaves a last element without a pair, the default link: [C, a, l1, dflt] gives
    // dflt, while [C, a, l1] throws.
    if (params.size() % 2 == 0) {
      return params.get(params.size() - 1);
    }
    throw new NoSuchElementException("no link of " + linkDesc.linkName + " for " + params.get(0) + "=" + value);
  }
}
