package xcnf.core.view.generator;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import xcnf.core.context.ViewContext;
import xcnf.core.context.ViewContexts;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewDescModifier;
import xcnf.core.view.ViewDescs;
import xcnf.core.view.column.ColumnDescs;
import xcnf.core.view.column.SelectorDesc;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.link.LinkDescModifier;
import xcnf.core.view.query.Annotations;

/**
 * Caches the view and link descriptions read from the metadata tables; callers always get copies
 * they may change.
 */
public class ViewCache {

  private final ViewContext viewContext;
  private final boolean enabled;
  private final Map<String, ViewDesc> viewDescs = new ConcurrentHashMap<>();
  private final Map<String, LinkDesc[]> linkDescs = new ConcurrentHashMap<>();

  ViewCache(ViewContext viewContext, boolean enabled) {
    this.viewContext = viewContext;
    this.enabled = enabled;
  }

  /**
   * Makes the description of a view: a copy of the cached one, modified by the given modifier and
   * with the layout of the user's layout profile loaded.
   *
   * @param context the context the view is read in
   * @param viewName the simple view name
   * @param viewDescModifier modifier applied to the copy, may be null
   * @param layoutContext the layout context, null for the default
   * @param readOnly if {@code true}, the view is made not editable: no rows are inserted, changed, deleted or imported
   * @return a new view description
   * @throws ViewGeneratorException if the view can't be read
   */
  public ViewDesc makeViewDesc(ViewContext context, String viewName, ViewDescModifier viewDescModifier,
      String layoutContext, boolean readOnly) throws ViewGeneratorException {
    ViewDesc cached = enabled ? viewDescs.get(viewName) : null;
    if (cached == null) {
      // Loaded outside the map: loading a view may load another one, e.g. the keylist view of a selector.
      cached = load(context, viewName);
      if (enabled) {
        viewDescs.put(viewName, cached);
      }
    }
    ViewDesc viewDesc = cached.makeClone(context);
    viewDesc.setColumnDescs(ColumnDescs.deepCopy(cached.getColumnDescs()));
    viewDesc.setSelectorDescs(cached.getSelectorDescs().clone());
    viewDesc.layoutContext = layoutContext == null ? "*" : layoutContext;
    if (readOnly) {
      viewDesc.setEditable(false);
      viewDesc.setInsertRight(false);
      viewDesc.setUpdateRight(false);
      viewDesc.setDeleteRight(false);
      viewDesc.setImportRight(false);
    }
    if (viewDescModifier != null) {
      viewDescModifier.modifyViewDesc(context, viewDesc);
    }
    viewDesc.setColumnDescs(ColumnDescs.getClones(viewDesc.getColumnDescs(), viewDesc));
    ViewDesc.loadViewLayout(context, viewDesc, viewName, ViewContexts.getLayoutProfileFor(context), false);
    return viewDesc;
  }

  private static ViewDesc load(ViewContext context, String viewName) {
    ViewDesc viewDesc = ViewDescs.load(context, viewName);
    viewDesc.getAnnotations().addAll(Annotations.parse(Strings.nullToEmpty(viewDesc.getQuery())));
    ColumnDescs.load(context, viewDesc);
    viewDesc.setSelectorDescs(SelectorDesc.makeSelectorDesc(context, viewName));
    return viewDesc;
  }

  /**
   * @param viewName the master view
   * @param linkMask names of links to leave out, blank separated, may be null
   * @param linkDescModifier modifier applied to the copies, may be null
   * @return copies of the links of the view, without the links the modifier marks deleted
   */
  public LinkDesc[] makeLinkDescsClone(String viewName, String linkMask, LinkDescModifier linkDescModifier) {
    LinkDesc[] cached = enabled ? linkDescs.computeIfAbsent(viewName, name -> LinkDesc.makeLinkDescs(viewContext, name))
        : LinkDesc.makeLinkDescs(viewContext, viewName);
    Set<String> masked = linkMask == null ? Set.of()
        : Splitter.on(CharMatcher.whitespace()).omitEmptyStrings().splitToStream(linkMask).collect(Collectors.toSet());
    LinkDesc[] clones = Stream.of(cached).filter(linkDesc -> !masked.contains(linkDesc.linkName))
        .map(LinkDesc::makeClone).toArray(LinkDesc[]::new);
    if (linkDescModifier != null) {
      linkDescModifier.modifyLinkDescs(viewName, clones);
    }
    return Stream.of(clones).filter(linkDesc -> !LinkDescModifier.MARK_DELETED_LINK_NAME.equals(linkDesc.linkName))
        .toArray(LinkDesc[]::new);
  }

  /**
   * Forgets the cached descriptions of a view.
   */
  public void invalidate(String viewName) {
    viewDescs.remove(viewName);
    linkDescs.remove(viewName);
  }

  public void clear() {
    viewDescs.clear();
    linkDescs.clear();
  }
}
