/*
 * Holds what a dialog opens with, assembled through a Builder: view context, owner, title,
 * modality (document-modal unless set) and a list of typed options, which build() freezes into an
 * immutable object. Options are told apart by their class; getOptionValue scans them all and
 * returns the last match, so an option class added twice yields the later value.
 */
package xcnf.core.swing.dialog;

import java.awt.Dialog.ModalityType;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import xcnf.core.context.ViewContext;

/**
 * What a dialog is opened with: view context, owner, title, modality and further options.
 */
public final class DialogContext {

	/** An option of a dialog, told apart by its class. */
	public abstract static class DialogOption<T> {

		private final T value;

		protected DialogOption(T value) {
			this.value = value;
		}

		public final T getValue() {
			return value;
		}
	}

	/** The file or folder the dialog works on; a log is saved beside it. */
	public static final class PathOption extends DialogOption<Path> {

		public PathOption(Path path) {
			super(path);
		}
	}

	private final ViewContext viewContext;
	private final Window owner;
	private final String title;
	private final ModalityType modalityType;
	private final List<DialogOption<?>> options;

	private DialogContext(Builder builder) {
		this.viewContext = builder.viewContext;
		this.owner = builder.owner;
		this.title = builder.title;
		this.modalityType = builder.modalityType;
		// List.copyOf takes an unmodifiable copy, so builder calls after build() leave this
		// context unchanged; a null option throws here.
		this.options = List.copyOf(builder.options);
	}

	public static Builder builder(ViewContext viewContext) {
		return new Builder(viewContext);
	}

	public ViewContext getViewContext() {
		return viewContext;
	}

	public Window getOwner() {
		return owner;
	}

	public String getTitle() {
		return title;
	}

	public ModalityType getModalityType() {
		return modalityType;
	}

	public Optional<Path> getPath() {
		return getOptionValue(PathOption.class);
	}

	/** The value of the last option of the given class. */
	public <T, O extends DialogOption<T>> Optional<T> getOptionValue(Class<O> optionType) {
		Optional<T> value = Optional.empty();
		for (DialogOption<?> option : options) {
			// isInstance also matches subclasses of optionType; with PathOption(a) then
			// PathOption(b) added, value ends as b, and a null option value gives empty.
			if (optionType.isInstance(option)) {
				value = Optional.ofNullable(optionType.cast(option).getValue());
			}
		}
		return value;
	}

	public static final class Builder {

		private final ViewContext viewContext;
		private Window owner;
		private String title;
		/**
		 * Used when modalityType(...) is never called.
		 */
		private ModalityType modalityType = ModalityType.DOCUMENT_MODAL;
		private final List<DialogOption<?>> options = new ArrayList<>();

		private Builder(ViewContext viewContext) {
			this.viewContext = viewContext;
		}

		public Builder owner(Window owner) {
			this.owner = owner;
			return this;
		}

		public Builder title(String title) {
			this.title = title;
			return this;
		}

		public Builder modalityType(ModalityType modalityType) {
			this.modalityType = modalityType;
			return this;
		}

		public Builder addOptions(DialogOption<?>... newOptions) {
			// Options keep the order they are added in, which decides the duplicate that
			// getOptionValue returns.
			options.addAll(Arrays.asList(newOptions));
			return this;
		}

		public DialogContext build() {
			return new DialogContext(this);
		}
	}
}
