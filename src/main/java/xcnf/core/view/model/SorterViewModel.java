/*
 * Routes sort requests either to a configured Sortable or to the wrapped delegate model. The
 * sorter can be configured directly or through a legacy definition string. parseParams(String)
 * only stores that string. The no-argument parseParams() turns it into a Sortable the first time
 * canCtrlSort or sort is called, and then clears the string so the conversion happens only once.
 * Both the sorter's source and destination are set to the delegate, so it sorts the delegate in
 * place.
 */
package xcnf.core.view.model;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableConstructor;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableParameter;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorSubclass;

import xcnf.core.Global;
import xcnf.core.context.ViewContexts;
import xcnf.core.view.model.utils.Sortable;

/**
 * A delegating model that forwards or applies sorting to the delegate.
 */
public class SorterViewModel extends ConfigurableForwardingViewModel {

    /**
     * Legacy definition string in the form "type params". It stays non-null only until the first
     * parseParams() call consumes it.
     */
    @ConfigurableField(editor = EditorString.class, optional = true, label = "Legacy sorter definitions",
            jsonField = "sorterDefinitions")
    @EditorString.EdOptsString(lines = 8)
    @Deprecated(forRemoval = true, since = "11.1")
    private String myParams;
    /**
     * Null unless configured directly or built from the legacy string, in which case every sort
     * decision falls back to the delegate.
     */
    @ConfigurableField(editor = EditorSubclass.class, jsonField = "sorter", description = "The Sortable to use.",
            optional = true)
    @EditorSubclass.EdOptsSubclass(iface = Sortable.class, shortenClassNames = false)
    private Sortable mySorter;

    /**
     * Create a new SorterViewModel with the default {@link SimpleViewModel}.
     */
    @Deprecated(forRemoval = true, since = "11.1")
    public SorterViewModel() {
        this(new SimpleViewModel());
    }

    /**
     * Create a new SorterViewModel.
     *
     * @param delegate The delegate viewModel to wrap.
     */
    @ConfigurableConstructor
    public SorterViewModel(@ConfigurableParameter(jsonField = "delegate") ViewModel delegate) {
        super(delegate);
    }

    /**
     * Only stores the definition. Instantiation waits until a view context is available at the
     * first sort-related call.
     */
    @Override
    public void parseParams(String params) {
        myParams = params;
    }

    public void parseParams() {
        if (myParams == null || myParams.isBlank()) {
            return;
        }
        final var trimmedParams = myParams.trim();
        // Only the first space separates the type from its parameters. For example, "Foo a b"
        // gives type "Foo" and par "a b", while "Foo" alone gives par null.
        final int pos = trimmedParams.indexOf(' ');
        final String type;
        final String par;
        if (pos != -1) {
            type = trimmedParams.substring(0, pos);
            par = trimmedParams.substring(pos + 1);
        } else {
            type = trimmedParams;
            par = null;
        }
        try {
            // If instantiation throws, mySorter keeps its previous value, so a directly configured
            // sorter stays in effect.
            mySorter = ViewContexts.newInstanceOf(getViewContext(), type, Sortable.class);
            if (par != null) {
                mySorter.setParams(par);
            }
            // Source and destination are the same delegate, so the sorter reorders the wrapped
            // model itself.
            mySorter.setSrcModel(delegate());
            mySorter.setDstModel(delegate());
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException exc) {
            Global.err(getViewContext(), "can't instantiate " + trimmedParams, exc);
        }
        // Cleared even after a failure, so a bad definition is reported once and is not retried on
        // every sort call.
        myParams = null;
    }

    /**
     * get this instance's associated Sortable object
     *
     * @return Sortable or null if none is set
     */
    public Sortable getSorter() {
        return mySorter;
    }

    @Override
    public boolean canCtrlSort(int columnIndex) {
        parseParams();
        return mySorter == null ? super.canCtrlSort(columnIndex) : mySorter.canCtrlSort(delegate(), columnIndex);
    }

    @Override
    public boolean sort(int columnIndex, boolean ascending, boolean ctrl, boolean passThrough) {
        parseParams();
        // The sorter handles only ctrl sorts that are not pass-through. For example, ctrl=true and
        // passThrough=false with a sorter set uses the sorter; any other combination forwards to
        // the delegate with passThrough reset to false.
        return (mySorter == null || !ctrl || passThrough)
                ? super.sort(columnIndex, ascending, ctrl, false) :
                mySorter.sort(delegate(), columnIndex, ascending);
    }
}
