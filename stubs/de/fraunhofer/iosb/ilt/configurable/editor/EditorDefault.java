/*
 * Stand-in for outside code that can't be had (the configuration library), written from this
 * project's callers only.
 */
package de.fraunhofer.iosb.ilt.configurable.editor;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import de.fraunhofer.iosb.ilt.configurable.ConfigEditor;
import de.fraunhofer.iosb.ilt.configurable.GuiFactorySwing;

import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.lang.reflect.Field;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Base of the editors: label, description, and the Swing component made on first request.
 */
public abstract class EditorDefault<T> implements ConfigEditor<T> {

	String label = "";
	String description = "";
	String profilesEdit = "";
	private JComponent component;
	private JTextArea jsonArea;

	protected EditorDefault() {
	}

	protected EditorDefault(String label, String description) {
		this.label = label == null ? "" : label;
		this.description = description == null ? "" : description;
	}

	/**
	 * The profiles in which this editor may be changed.
	 */
	public void setProfilesEdit(String profilesEdit) {
		this.profilesEdit = profilesEdit;
	}

	/**
	 * Takes the editor's options from the annotations of the field it edits.
	 */
	public void initFor(Field field) {
	}

	/**
	 * Receives the contexts of the configurable the editor is made for.
	 */
	void setContexts(Object context, Object edtCtx) {
	}

	@Override
	public GuiFactorySwing getGuiFactorySwing() {
		return () -> {
			if (component == null) {
				component = createComponent();
				component.setToolTipText(description.isEmpty() ? null : description);
			}
			return component;
		};
	}

	final boolean hasComponent() {
		return component != null;
	}

	/**
	 * Default GUI: the value as JSON text, taken back when the text area loses the focus.
	 */
	JComponent createComponent() {
		jsonArea = new JTextArea(toJsonText(getConfig()), 4, 30);
		jsonArea.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				try {
					setConfig(JsonParser.parseString(jsonArea.getText()));
				} catch (JsonParseException exc) {
					Toolkit.getDefaultToolkit().beep();
				}
			}
		});
		return new JScrollPane(jsonArea);
	}

	/**
	 * Brings a created component up to the editor's value.
	 */
	void updateComponent() {
		if (jsonArea != null) {
			jsonArea.setText(toJsonText(getConfig()));
		}
	}

	static String toJsonText(JsonElement json) {
		return new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(json);
	}
}
