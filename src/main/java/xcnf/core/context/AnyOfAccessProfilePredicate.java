/*
 * Access-profile predicate configurable through annotations: a required list of integer profiles,
 * each edited with an int editor defaulting to 1. test unboxes the list into an int array on every
 * call and asks ViewContexts whether the context's access profile is any of them.
 */
package xcnf.core.context;

import de.fraunhofer.iosb.ilt.configurable.AnnotatedConfigurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurableFactory;
import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorInt;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorList;

import java.util.List;
import java.util.stream.IntStream;

public final class AnyOfAccessProfilePredicate implements ViewContextPredicate, AnnotatedConfigurable<ViewContext, ConfigurableFactory> {

    @ConfigurableField(editor = EditorList.class, optional = false, label = "Access Profiles", description = "The access profiles to check.")
    @EditorList.EdOptsList(editor = EditorInt.class)
    @EditorInt.EdOptsInt(dflt = 1)
    private final List<Integer> profiles;

    /**
     * The public no-argument constructor gives an empty profile list for the configuration
     * framework. Instances with known profiles come from of().
     */
    public AnyOfAccessProfilePredicate() {
        this(new int[]{});
    }

    private AnyOfAccessProfilePredicate(final int... profiles) {
        // Stream.toList returns an unmodifiable list, so the profiles cannot be changed through
        // this field after construction.
        this.profiles = IntStream.of(profiles).boxed().toList();
    }

    @Override
    public boolean test(final ViewContext viewContext) {
        return ViewContexts.isAccessProfileAnyOf(viewContext, profiles.stream().mapToInt(Integer::intValue).toArray());
    }

    public static AnyOfAccessProfilePredicate of(final int... profiles) {
        return new AnyOfAccessProfilePredicate(profiles);
    }
}
