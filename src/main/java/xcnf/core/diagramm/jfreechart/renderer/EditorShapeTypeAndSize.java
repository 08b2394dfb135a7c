/*
 * Edits one shape entry as a map of two sub-editors, a size from 0.0 to 9.9 in steps of 0.1 with
 * default 3.0 and a ShapeStyle defaulting to CIRCLE, and converts between them and the
 * ShapeTypeAndSize record. getValue and setValue move both parts at once, and initFor takes the
 * edit profiles from the field's annotation.
 */
package xcnf.core.diagramm.jfreechart.renderer;

import de.fraunhofer.iosb.ilt.configurable.ConfigEditor;
import de.fraunhofer.iosb.ilt.configurable.Configurable;
import de.fraunhofer.iosb.ilt.configurable.ConfigurationException;
import de.fraunhofer.iosb.ilt.configurable.editor.AbstractEditorMap;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorDouble;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorEnum;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;

import xcnf.core.diagramm.ShapeStyle;

public final class EditorShapeTypeAndSize
	extends AbstractEditorMap<EditorShapeTypeAndSize.ShapeTypeAndSize, Configurable> {

	private final EditorDouble editorShapeSize = new EditorDouble(
			0.0, 9.9, 0.1, 3.0, "Punkt Größe", "Größe des Punkts, Standart = 3.0");

	private final EditorEnum<ShapeStyle> editorShapeType;

	public EditorShapeTypeAndSize() {
		super(2);
		addOption("size", (ConfigEditor) editorShapeSize, false);
		editorShapeType = new EditorEnum<>(ShapeStyle.class, ShapeStyle.CIRCLE, "Punkt Typ", "Typ des Punkts.");
		addOption("type", editorShapeType, false);
	}

	/**
	 * A field without EdOptsShapeTypeAndSize is rejected with an IllegalArgumentException naming
	 * the annotation and the field.
	 */
	public void initFor(Field field) {
		EdOptsShapeTypeAndSize annotation = field.getAnnotation(EdOptsShapeTypeAndSize.class);
		if (annotation == null) {
			throw new IllegalArgumentException("Field must have an %s annotation to use this editor: %s".formatted(EdOptsShapeTypeAndSize.class.getName(), field.getName()));
		}
		setProfilesEdit(annotation.profilesEdit());
	}

	@Override
	public ShapeTypeAndSize getValue() throws ConfigurationException {
		return new ShapeTypeAndSize(editorShapeSize.getValue(), editorShapeType.getValue());
	}

	@Override
	public void setValue(ShapeTypeAndSize value) {
		editorShapeSize.setValue(value.size());
		editorShapeType.setValue(value.type());
	}

	public Double getSize() {
		return editorShapeSize.getValue();
	}

	public ShapeStyle getType() {
		return editorShapeType.getValue();
	}

	/**
	 * The annotation to apply to a field when you want to use the
	 * EditorShapeTypeAndSize.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ElementType.FIELD})
	public static @interface EdOptsShapeTypeAndSize {

		public String profilesEdit() default "";

	}

	/**
	 * Size comes before type, matching the argument order in getValue.
	 */
	public record ShapeTypeAndSize(Double size, ShapeStyle type) {

	}
}
