/*
 * Derives a tree of columns from a model whose column 4 holds dotted column names and column 5
 * holds newline-separated labels. A name's parent is the name without its last dot segment, so
 * "a.b.c" sits under "a.b" and "a" is a root. Display names for group nodes are collected as a
 * side effect of getParentNodeId(int), so initWithModel and those row lookups must come before
 * getNodeDisplayName returns anything but null.
 */
package xcnf.core.view.export.dialog;

import com.google.common.base.Splitter;

import java.util.HashMap;
import java.util.Map;

import xcnf.core.view.model.ViewModel;

public final class ColumnHierarchyProvider implements HierarchyProvider {

    private ViewModel model;
    private final Map<String, String> groupNames = new HashMap<String, String>();

    @Override
    public void initWithModel(ViewModel model) {
        this.model = model;
    }

    @Override
    public Object getNodeId(int rowNumber) {
        return model.getValueAt(rowNumber, 4);
    }

    @Override
    public String getParentNodeId(int rowNumber) {
        String columnName = (String) model.getValueAt(rowNumber, 4);
        String parentId = extractParent(columnName);
        if (parentId == null) {
            return null;
        }

        String columnLabel = (String) model.getValueAt(rowNumber, 5);

        prepareGroupName(columnLabel, columnName);

        return parentId;
    }

    /**
     * Strips the last segment; a name without a dot has no parent.
     */
    private static String extractParent(String nodeId) {
        int idx = nodeId.lastIndexOf('.');
        return idx < 0 ? null : nodeId.substring(0, idx);
    }

    @Override
    public String getParentNodeId(Object groupId) {
        return extractParent((String) groupId);
    }

    @Override
    public String getNodeDisplayName(Object groupId) {
        return groupNames.get(groupId);
    }

    /**
     * Turns the split name into cumulative ids, e.g. [a, b, c] into [a, a.b, a.b.c], and maps each
     * ancestor id to one label line. Rows sharing a group overwrite each other's entry. Empty
     * segments are dropped, so "a..b" counts as two parts.
     */
    private void prepareGroupName(String columnLabel, String columnName) {
        String[] parts = Splitter.on('.').omitEmptyStrings().splitToList(columnName).toArray(new String[0]);
        String[] names = Splitter.on('\n').omitEmptyStrings().splitToList(columnLabel).toArray(new String[0]);

        assert names.length >= parts.length : "columnLabel should have a name for each link in columName";

        StringBuilder linkId = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            linkId.append('.').append(parts[i]);
            parts[i] = linkId.toString();
        }

        int numParent = parts.length - 1;

        // JoinedModel appends one label line per link, innermost first, so with labels "X\nY\nZ"
        // and name "a.b.c", "a" gets "Z" and "a.b" gets "Y".
        for (int i = 1; i <= numParent; i++) {
            groupNames.put(parts[i - 1], names[names.length - i]);
        }
    }
}
