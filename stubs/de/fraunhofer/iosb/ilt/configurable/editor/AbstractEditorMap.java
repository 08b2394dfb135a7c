/*
 * Stand-in for outside code that can't be had (the configuration library), written from this
 * project's callers only.
 */
package de.fraunhofer.iosb.ilt.configurable.editor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.fraunhofer.iosb.ilt.configurable.ConfigEditor;
import de.fraunhofer.iosb.ilt.configurable.ContentConfigEditor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Editor made of named options, stored as a JSON object with one member per option. An optional
 * option is written only when it is set; a missing option gets its editor's default.
 *
 * @param <T> the value type
 * @param <C> the type of the configurable the map belongs to
 */
public abstract class AbstractEditorMap<T, C> extends EditorDefault<T> implements ContentConfigEditor<T> {

	private record Option(ConfigEditor<?> editor, boolean optional) {
	}

	private final int columns;
	private final Map<String, Option> options = new LinkedHashMap<>();
	private final Set<String> setOptions = new HashSet<>();
	private final Map<String, JCheckBox> setBoxes = new HashMap<>();

	protected AbstractEditorMap() {
		this(1);
	}

	/**
	 * @param columns how many options the GUI puts side by side
	 */
	protected AbstractEditorMap(int columns) {
		this.columns = Math.max(1, columns);
	}

	public void addOption(String name, ConfigEditor<?> editor, boolean optional) {
		options.put(name, new Option(editor, optional));
	}

	ConfigEditor<?> getOptionEditor(String name) {
		return options.get(name).editor();
	}

	Set<String> getOptionNames() {
		return options.keySet();
	}

	void setOptionSet(String name) {
		setOptions.add(name);
	}

	@Override
	public boolean isOptionSet(String name) {
		return setOptions.contains(name);
	}

	@Override
	public void setConfig(JsonElement config) {
		JsonObject object = config != null && config.isJsonObject() ? config.getAsJsonObject() : new JsonObject();
		setOptions.clear();
		options.forEach((name, option) -> {
			if (object.has(name)) {
				setOptions.add(name);
			}
			option.editor().setConfig(object.get(name));
		});
		updateComponent();
	}

	@Override
	public JsonObject getConfig() {
		JsonObject object = new JsonObject();
		options.forEach((name, option) -> {
			if (!option.optional() || setOptions.contains(name)) {
				object.add(name, option.editor().getConfig());
			}
		});
		return object;
	}

	@Override
	JComponent createComponent() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.anchor = GridBagConstraints.WEST;
		int index = 0;
		for (Map.Entry<String, Option> entry : options.entrySet()) {
			String name = entry.getKey();
			ConfigEditor<?> editor = entry.getValue().editor();
			gbc.gridx = (index % columns) * 3;
			gbc.gridy = index / columns;
			gbc.fill = GridBagConstraints.NONE;
			gbc.weightx = 0;
			if (entry.getValue().optional()) {
				// Ticked: the option is written into the configuration.
				JCheckBox setBox = new JCheckBox();
				setBox.setToolTipText("Set " + name);
				setBox.setSelected(setOptions.contains(name));
				setBox.addActionListener(e -> {
					if (setBox.isSelected()) {
						setOptions.add(name);
					} else {
						setOptions.remove(name);
					}
				});
				setBoxes.put(name, setBox);
				panel.add(setBox, gbc);
			}
			gbc.gridx++;
			String text = editor instanceof EditorDefault<?> d && !d.label.isEmpty() ? d.label : name;
			JLabel label = new JLabel(text);
			if (editor instanceof EditorDefault<?> d && !d.description.isEmpty()) {
				label.setToolTipText(d.description);
			}
			panel.add(label, gbc);
			gbc.gridx++;
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.weightx = 1;
			panel.add(editor.getGuiFactorySwing().getComponent(), gbc);
			index++;
		}
		return panel;
	}

	@Override
	void updateComponent() {
		setBoxes.forEach((name, box) -> box.setSelected(setOptions.contains(name)));
	}
}
