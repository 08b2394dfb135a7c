/*
 * Predicate over a ViewContext; AnyOfAccessProfilePredicate implements it.
 */
package xcnf.core.context;

import java.util.function.Predicate;

public interface ViewContextPredicate extends Predicate<ViewContext> {
}
