/*
 * Stand-in for outside code that can't be had (the configuration library), written from this
 * project's callers only.
 */
package de.fraunhofer.iosb.ilt.configurable.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import de.fraunhofer.iosb.ilt.configurable.ConfigEditor;
import de.fraunhofer.iosb.ilt.configurable.ConfigurationException;
import de.fraunhofer.iosb.ilt.configurable.EditorFactory;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Editor of a list: one item editor per element, stored as a JSON array; no configuration gives
 * an empty list.
 *
 * @param <T> the item value type
 * @param <E> the item editor type
 */
public class EditorList<T, E extends ConfigEditor<T>> extends EditorDefault<List<T>> implements Iterable<E> {

	private EditorFactory<E> factory;
	private final List<E> items = new ArrayList<>();
	private Object context;
	private Object edtCtx;
	private JPanel itemPanel;

	public EditorList() {
	}

	public EditorList(EditorFactory<E> factory) {
		this.factory = factory;
	}

	@Override
	void setContexts(Object context, Object edtCtx) {
		this.context = context;
		this.edtCtx = edtCtx;
	}

	/**
	 * The item editors are made from EdOptsList.editor and read the field's other annotations.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void initFor(Field field) {
		EdOptsList opts = field.getAnnotation(EdOptsList.class);
		if (opts != null) {
			factory = () -> (E) AnnotatedEditors.createEditor(opts.editor(), field, context, edtCtx);
		}
	}

	@Override
	public Iterator<E> iterator() {
		return items.iterator();
	}

	@Override
	public void setConfig(JsonElement config) {
		items.clear();
		if (config != null && config.isJsonArray()) {
			for (JsonElement element : config.getAsJsonArray()) {
				E item = factory.createEditor();
				item.setConfig(element);
				items.add(item);
			}
		}
		updateComponent();
	}

	@Override
	public JsonElement getConfig() {
		JsonArray array = new JsonArray();
		items.forEach(item -> array.add(item.getConfig()));
		return array;
	}

	@Override
	public List<T> getValue() throws ConfigurationException {
		List<T> values = new ArrayList<>();
		for (E item : items) {
			values.add(item.getValue());
		}
		return values;
	}

	@Override
	public void setValue(List<T> value) {
		items.clear();
		if (value != null) {
			for (T itemValue : value) {
				E item = factory.createEditor();
				item.setValue(itemValue);
				items.add(item);
			}
		}
		updateComponent();
	}

	@Override
	JComponent createComponent() {
		JPanel panel = new JPanel(new BorderLayout());
		itemPanel = new JPanel();
		itemPanel.setLayout(new BoxLayout(itemPanel, BoxLayout.Y_AXIS));
		panel.add(itemPanel, BorderLayout.CENTER);
		JButton add = new JButton("+");
		add.setToolTipText("Add an entry");
		add.addActionListener(e -> {
			E item = factory.createEditor();
			item.setConfig(null);
			items.add(item);
			updateComponent();
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		buttons.add(add);
		panel.add(buttons, BorderLayout.SOUTH);
		updateComponent();
		return panel;
	}

	@Override
	void updateComponent() {
		if (itemPanel == null) {
			return;
		}
		itemPanel.removeAll();
		for (E item : items) {
			JPanel row = new JPanel(new BorderLayout());
			row.add(item.getGuiFactorySwing().getComponent(), BorderLayout.CENTER);
			JButton remove = new JButton("-");
			remove.setToolTipText("Remove this entry");
			remove.addActionListener(e -> {
				items.remove(item);
				updateComponent();
			});
			row.add(remove, BorderLayout.EAST);
			itemPanel.add(row);
			itemPanel.add(Box.createVerticalStrut(2));
		}
		itemPanel.revalidate();
		itemPanel.repaint();
	}

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface EdOptsList {

		@SuppressWarnings("rawtypes")
		Class<? extends ConfigEditor> editor();
	}
}
