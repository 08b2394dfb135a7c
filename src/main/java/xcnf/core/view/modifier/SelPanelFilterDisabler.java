/*
 * Rewrites selection-panel parameters line by line. On each line it switches a trailing 1 inside
 * the bracketed section to 0 and leaves every other line as it was. modifyViewDesc hands the whole
 * parameter text to modifySelPanelParams. That method splits the text on '\n', passes each line
 * through ensureDisabledColumnFilterConfiguration and joins the results with '\n' again, so the
 * number and order of lines stay the same.
 */
package xcnf.core.view.modifier;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

import xcnf.core.context.ViewContext;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewDescModifier;

/**
 * Disable all selection filter by their 2nd configuration parameter.
 *
 */
public final class SelPanelFilterDisabler implements ViewDescModifier {

    /**
     * The whole line must match. Group 1 runs from the start up to and including the first '[',
     * group 2 is everything up to the next ']', and that ']' must be the last character. For "NAME
     * [a,1 ]", group 1 is "NAME [" and group 2 is "a,1 ".
     */
    private static final Pattern CONTROLLED_COLUMN_FILTER_PATTERN = Pattern.compile("(^[^\\[]*\\[)([^]]*)]");
    /**
     * Matches only when the last non-space character is 1. The greedy group 1 keeps everything
     * before it and group 2 keeps the trailing spaces, so "a,1 " gives "a," and " ".
     */
    private static final Pattern ENABLED_PATTERN = Pattern.compile("(.*)1( *)$");

    @Override // ViewDescModifier
    public void modifyViewDesc(ViewContext viewContext, ViewDesc viewDesc) {
        // Null or empty parameters are left untouched, so there is nothing to split.
        if (Strings.isNullOrEmpty(viewDesc.getSelPanelParams()))
            return;

        viewDesc.setSelPanelParams(modifySelPanelParams(viewDesc.getSelPanelParams()));
    }

    private static String modifySelPanelParams(String selPanelParams) {
        var modifiedSelPanelParamParts = StreamSupport
                .stream(Splitter.on('\n').split(selPanelParams).spliterator(), false)
                .map(SelPanelFilterDisabler::ensureDisabledColumnFilterConfiguration)
                .toArray(String[]::new);

        return String.join("\n", modifiedSelPanelParamParts);
    }

    private static String ensureDisabledColumnFilterConfiguration(String columnFilterConfiguration) {
        var controlledColumnFilterMatcher = CONTROLLED_COLUMN_FILTER_PATTERN.matcher(columnFilterConfiguration);
        if (!controlledColumnFilterMatcher.matches())
            return columnFilterConfiguration;

        var enablement = controlledColumnFilterMatcher.group(2);
        var enabledMatcher = ENABLED_PATTERN.matcher(enablement);
        if (!enabledMatcher.matches())
            return columnFilterConfiguration;

        // disable
        var disabledColumnFilterConfiguration = new StringBuilder();
        // Reassembles the prefix, the text before the 1, a 0, the trailing spaces and the closing
        // bracket, so "NAME [a,1 ]" becomes "NAME [a,0 ]".
        disabledColumnFilterConfiguration.append(controlledColumnFilterMatcher.group(1));
        disabledColumnFilterConfiguration.append(enabledMatcher.group(1));
        disabledColumnFilterConfiguration.append(0);
        disabledColumnFilterConfiguration.append(enabledMatcher.group(2));
        disabledColumnFilterConfiguration.append(']');
        return disabledColumnFilterConfiguration.toString();
    }
}
