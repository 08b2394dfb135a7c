package xcnf.core.view.xde.export;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * What a view data export writes: the view (or link) of this name and, below it, the configured
 * links, each exported into its own files.
 */
public final class ExportConfig {

    private final String name;
    /**
     * Links are exported in the order they were added, each into its own files.
     */
    private final List<ExportConfig> links = new ArrayList<>();

    /**
     * @param name the view name for the root, the link name (or the linked view's name) below it
     */
    public ExportConfig(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addLinks(ExportConfig... configs) {
        Collections.addAll(links, configs);
    }

    public List<ExportConfig> getLinks() {
        // A read-only view: children are added through addLinks only.
        return Collections.unmodifiableList(links);
    }
}
