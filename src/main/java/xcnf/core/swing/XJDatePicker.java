/*
 * Combines a read-only formatted text field, an arrow button and a JDatePanelImpl shown in a Popup
 * into one date-picking component. The date panel's model holds the date: each model change is
 * copied into the text field as a midnight Calendar, or null when nothing is selected. While the
 * text field is editable, Calendar values it gets are written back into the model. The arrow
 * button, clicks in the text field, ESC, actions of the date panel, and moving or resizing an
 * ancestor open or close the popup, whose field is non-null only while it is shown. Mouse, focus
 * and colour calls are redirected to the text field and the button.
 */
package xcnf.core.swing;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;
import java.util.Properties;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jdatepicker.DateModel;
import org.jdatepicker.JDatePanel;
import org.jdatepicker.JDatePicker;
import org.jdatepicker.impl.JDatePanelImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.util.Loggers;

import yaxub.swing.build.SwingBuilder;

/**
 * ****************************************************************************************************
 * This class is an implementation of {@link JDatePicker} which represents a date control, or a convenient
 * way of the user providing a date to the program. Currently, it looks like a
 * formatted text field and a drop-down list. The latter displays an instance
 * of {@link JDatePanel}.
 *
 * @see JDatePicker
 * *****************************************************************************************************
 */
public final class XJDatePicker extends JPanel implements JDatePicker {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(XJDatePicker.class);
    /**
     * These three keys, with the captions set for them in the static block, form the LABELS
     * Properties passed to every JDatePanelImpl this class creates.
     */
    private static final String TODAY_LABEL_PROPERTY = "text.today";
    private static final String MONTH_LABEL_PROPERTY = "text.month";
    private static final String YEAR_LABEL_PROPERTY = "text.year";
    private static final Properties LABELS = new Properties();

    static {
        LABELS.setProperty(TODAY_LABEL_PROPERTY, "Heute");
        LABELS.setProperty(MONTH_LABEL_PROPERTY, "Monat");
        LABELS.setProperty(YEAR_LABEL_PROPERTY, "Jahr");
    }

    /**
     * The action key is built from the class name so it does not clash with other bindings in the
     * input and action maps of this panel and of the date panel.
     */
    private static final String HIDE_POPUP = XJDatePicker.class.getName() + ":HIDE_POPUP";
    /**
     * Both ESC bindings share this action; hidePopup checks for a null popup, so pressing ESC
     * while nothing is shown does nothing.
     */
    private final Action hidePopupAction = new AbstractAction() {
        private static final long serialVersionUID = 1L;

        @Override
        public void actionPerformed(final ActionEvent e) {
            hidePopup();
        }
    };
    private final JFormattedTextField formattedTextField;
    private final JButton arrowButton;
    /**
     * Set by showPopup and cleared by hidePopup; togglePopup and the arrow button test it for null
     * to tell whether the drop-down is open.
     */
    private Popup popup;
    /**
     * When true, the text field is disabled in the constructor and setEnabled leaves it alone, and
     * a left click on it toggles the popup instead of only closing it.
     */
    private final boolean pickerOnly;

    private final JDatePanelImpl datePanel;
    private final InternalEventHandler internalEventHandler = new InternalEventHandler();

    /**
     * Reaches the private internalView field of the panel, then its noneLabel field, and calls
     * setIcon on that label with the clear.png image loaded relative to JDatePanelImpl. A caught
     * reflection failure is logged as a warning and the panel is returned without the icon; the
     * same instance is returned in both cases, so the call can wrap the constructor argument
     * inline.
     */
    private static JDatePanelImpl workaroundForPngLoadingBug(final JDatePanelImpl datePanelImpl) {
        // Sets the icon of the date panel's internal "none" label via reflection.
        try {
            final Field internalViewField = datePanelImpl.getClass().getDeclaredField("internalView");
            internalViewField.setAccessible(true);
            final Object internalViewFieldValue = internalViewField.get(datePanelImpl);
            final Field noneLabelField = internalViewFieldValue.getClass().getDeclaredField("noneLabel");
            noneLabelField.setAccessible(true);
            final Object noneLabelFieldValue = noneLabelField.get(internalViewFieldValue);
            final Method setIconMethod = noneLabelFieldValue.getClass().getDeclaredMethod("setIcon", Icon.class);
            setIconMethod.invoke(noneLabelFieldValue, SwingBuilder.createImageIcon("/org/jdatepicker/graphics/clear.png",
                    JDatePanelImpl.class));
        } catch (NoSuchFieldException |
                 SecurityException |
                 IllegalArgumentException |
                 IllegalAccessException |
                 NoSuchMethodException |
                 InvocationTargetException exc) {
            LOGGER.warn("", exc);
        }
        return datePanelImpl;
    }

    /**
     * Instantiates a {@link XJDatePicker} instance.
     *
     * @param model     JDatePanel data model
     * @param formatter Formatter for the formatted text field, which is shown to the
     *                  user
     */
    public XJDatePicker(final DateModel<Date> model, final JFormattedTextField.AbstractFormatter formatter) {
        this(model, formatter, false);
    }

    /**
     * Instantiates a {@link XJDatePicker} instance.
     *
     * @param model      JDatePanel data model
     * @param formatter  Formatter for the formatted text field, which is shown to the
     *                   user
     * @param pickerOnly {@code true} to let the picker button as the only button, so you can pick the date, only
     */
    public XJDatePicker(final DateModel<Date> model, //
                        final JFormattedTextField.AbstractFormatter formatter, //
                        final boolean pickerOnly) {
        super(new BorderLayout());
        this.pickerOnly = pickerOnly;
        // getModel reads the model back from this panel, so the model given here is the one the
        // picker works on.
        datePanel = workaroundForPngLoadingBug(new JDatePanelImpl(model, LABELS));

        formattedTextField = new JFormattedTextField(formatter);

        final DateModel<?> d = datePanel.getModel();
        // Seeds the text field from the model before any listener is attached; the change listener
        // is registered only further down.
        setTextFieldValue(formattedTextField, d.getYear(), d.getMonth(), d.getDay(), d.isSelected());
        // Read-only by default, so propertyChange ignores value changes until
        // setTextEditable(true) or setEditable(true) is called.
        formattedTextField.setEditable(false);

        add(getFormattedTextField(), BorderLayout.CENTER);
        arrowButton = SwingUtilities.createComboBoxArrowButton(3);
        arrowButton.setFocusable(true);
        add(arrowButton, BorderLayout.EAST);

        // The outer panel takes over the text field's border so field and button look like one
        // control; the field then gets an empty border sized to its margin, so no border is drawn
        // twice.
        setBorder(formattedTextField.getBorder());
        datePanel.setBorder(formattedTextField.getBorder());

        final Insets margin = formattedTextField.getMargin();
        formattedTextField
                .setBorder(BorderFactory.createEmptyBorder(margin.top, margin.left, margin.bottom, margin.right));

        formattedTextField.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                // if the popup is open, and the user clicks in the formatted text field,
                // close the popup
                if (pickerOnly) {
                    // In picker-only mode only a left click on an editable picker opens or closes
                    // the popup; in normal mode any click in the field closes it.
                    if (isEditable() && e.getButton() == MouseEvent.BUTTON1) {
                        e.consume();
                        togglePopup();
                    }
                } else {
                    hidePopup();
                }
            }
        });

        if (pickerOnly) {
            formattedTextField.setEnabled(false);
        }

        // One handler serves all five sources; actionPerformed and stateChanged compare getSource
        // to tell the arrow button, the date panel and its model apart.
        addHierarchyBoundsListener(internalEventHandler);
        arrowButton.addActionListener(internalEventHandler);
        // Value changes of the text field, including those made by setTextFieldValue, reach
        // propertyChange, which acts only when the field is editable.
        getFormattedTextField().addPropertyChangeListener("value", internalEventHandler);
        datePanel.addActionListener(internalEventHandler);
        datePanel.getModel().addChangeListener(internalEventHandler);

        // Registered on both this panel and the date panel; WHEN_ANCESTOR_OF_FOCUSED_COMPONENT
        // makes ESC work while focus is on any child, such as the text field or the popup's
        // content.
        registerEscKeyStrokeOn(this);
        registerEscKeyStrokeOn(datePanel);
    }

    /**
     * Provides the user's date selection. The formatted text field's content is committed first; if it can't be
     * parsed, the exception is logged and an empty result is returned.
     *
     * @return Date that was selected by the user, or empty if no date was
     * selected or if the user provided an invalid date.
     */
    public Optional<Date> getDate() {
        // commitEdit parses the typed text into the field's value, which the value listener pushes
        // into the model when the field is editable, so the model is read only afterwards. An
        // unselected model gives empty; a parse error is logged masked and also gives empty.
        try {
            this.formattedTextField.commitEdit();
            return Optional.ofNullable(getModel().isSelected() ? getModel().getValue() : null);
        } catch (ParseException exc) {
            Loggers.logMaskedThrowable(LOGGER, exc);
            return Optional.empty();
        }
    }

    /**
     * Binds ESC to HIDE_POPUP in the component's ancestor input map and maps that key to the
     * shared hidePopupAction.
     */
    private void registerEscKeyStrokeOn(final JComponent component) {
        final KeyStroke escKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);

        component.getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(escKeyStroke, HIDE_POPUP);
        component.getActionMap().put(HIDE_POPUP, this.hidePopupAction);
    }

    /**
     * Internal accessor; getJFormattedTextField exposes the same field publicly.
     */
    final JFormattedTextField getFormattedTextField() {
        return this.formattedTextField;
    }

    public void addActionListener(final ActionListener l) {
        this.datePanel.addActionListener(l);
    }

    public void removeActionListener(final ActionListener l) {
        this.datePanel.removeActionListener(l);
    }

    /**
     * The cast is unchecked: the panel was built from a DateModel<Date> in the constructor, and
     * the model it returns is assumed to keep that type.
     */
    @SuppressWarnings("unchecked")
    public DateModel<Date> getModel() {
        return (DateModel<Date>) this.datePanel.getModel();
    }

    public void setTextEditable(final boolean isEditable) {
        getFormattedTextField().setEditable(isEditable);
    }

    /**
     * Editable needs both an editable text field and an enabled arrow button; isEditable returns
     * true only when both hold, so setTextEditable alone can leave it false.
     */
    public void setEditable(final boolean isEditable) {
        setTextEditable(isEditable);
        this.arrowButton.setEnabled(isEditable);
    }

    public boolean isEditable() {
        return isTextEditable() && this.arrowButton.isEnabled();
    }

    public boolean isTextEditable() {
        return getFormattedTextField().isEditable();
    }

    public void setButtonFocusable(final boolean focusable) {
        this.arrowButton.setFocusable(focusable);
    }

    public boolean getButtonFocusable() {
        return this.arrowButton.isFocusable();
    }

    public JDatePanel getJDateInstantPanel() {
        return this.datePanel;
    }

    public JFormattedTextField getJFormattedTextField() {
        return getFormattedTextField();
    }

    /**
     * Mouse listeners go to the two children, which are the components that receive the mouse
     * events, instead of to this panel; removal mirrors the same two targets.
     */
    @Override
    public synchronized void addMouseListener(final MouseListener l) {
        this.formattedTextField.addMouseListener(l);
        this.arrowButton.addMouseListener(l);
    }

    @Override
    public synchronized void removeMouseListener(final MouseListener l) {
        this.formattedTextField.removeMouseListener(l);
        this.arrowButton.removeMouseListener(l);
    }

    @Override
    public synchronized void addFocusListener(final FocusListener l) {
        this.formattedTextField.addFocusListener(l);
    }

    @Override
    public synchronized void removeFocusListener(final FocusListener l) {
        this.formattedTextField.removeFocusListener(l);
    }

    /**
     * The null checks are needed because the JPanel constructor runs before the final fields are
     * assigned, and any colour call made during it finds them still null.
     */
    @Override
    public void setBackground(final Color bg) {
        super.setBackground(bg);

        if (this.formattedTextField != null) {
            this.formattedTextField.setBackground(bg);
        }
        if (this.arrowButton != null) {
            this.arrowButton.setBackground(bg);
        }

    }

    /**
     * Once the text field exists, the reported colours are the field's, not the panel's own.
     */
    @Override
    public Color getBackground() {
        return this.formattedTextField != null ? this.formattedTextField.getBackground() : super.getBackground();
    }

    @Override
    public void setForeground(final Color fg) {
        if (this.formattedTextField != null) {
            this.formattedTextField.setForeground(fg);
        }
    }

    @Override
    public Color getForeground() {
        return this.formattedTextField != null ? this.formattedTextField.getForeground() : super.getForeground();
    }

    @Override
    public boolean requestFocusInWindow() {
        return this.formattedTextField.requestFocusInWindow();
    }

    @Override
    public void requestFocus() {
        this.formattedTextField.requestFocus();
    }

    @Override
    public boolean hasFocus() {
        return this.formattedTextField.hasFocus();
    }

    @Override
    public void setEnabled(final boolean enabled) {
        // In picker-only mode the text field keeps the disabled state set in the constructor,
        // whatever value is passed here.
        if (!enabled) {
            this.arrowButton.setEnabled(enabled);
        }
        if (!pickerOnly) {
            this.formattedTextField.setEnabled(enabled);
        }
    }

    @Override
    public boolean isEnabled() {
        // The picker counts as enabled while at least one of its two children is enabled.
        return this.arrowButton.isEnabled() || this.formattedTextField.isEnabled();
    }

    /**
     * Toggles visibility of the drop-down list.
     */
    void togglePopup() {
        if (this.popup == null) {
            showPopup();
        } else {
            hidePopup();
        }
    }

    /**
     * Makes drop-down list visible.
     */
    void showPopup() {
        // The guard makes repeated calls harmless while open. The popup is placed at the panel's
        // screen position shifted down by its height, so it appears right under the field; a
        // picker at screen (100, 200) with height 24 opens it at (100, 224). Focus moves into the
        // date panel so its ESC binding applies.
        if (this.popup == null) {
            final PopupFactory popupFactory = new PopupFactory();
            final Point screenLocation = getLocationOnScreen();

            this.datePanel.setVisible(true);
            this.popup = popupFactory.getPopup(this, this.datePanel, (int) screenLocation.getX(),
                    (int) (screenLocation.getY() + getHeight()));

            this.popup.show();
            this.datePanel.requestFocus();
        }
    }

    /**
     * Hides drop-down list.
     */
    public void hidePopup() {
        // Clearing the field lets the next toggle create a new popup; focus then returns to the
        // text field.
        if (this.popup != null) {
            this.popup.hide();
            this.popup = null;
            getFormattedTextField().requestFocus();
        }
    }

    final class InternalEventHandler implements ActionListener, HierarchyBoundsListener, ChangeListener,
            PropertyChangeListener {
        /**
         * The popup sits at fixed screen coordinates computed in showPopup, so moving or resizing
         * any ancestor hides it instead of leaving it detached from the field.
         */
        @Override
        public void ancestorMoved(final HierarchyEvent e) {
            hidePopup();
        }

        @Override
        public void ancestorResized(final HierarchyEvent e) {
            hidePopup();
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // The arrow button toggles the popup; any action fired by the date panel itself closes
            // it.
            if (e.getSource() == arrowButton) {
                if (XJDatePicker.this.popup == null) {
                    showPopup();
                } else {
                    hidePopup();
                }
            } else if (e.getSource() == XJDatePicker.this.datePanel) {
                hidePopup();
            }
        }

        @Override
        public void stateChanged(final ChangeEvent e) {
            // Copies each model change into the text field; an unselected model shows as an empty
            // field through a null value.
            if (e.getSource() == XJDatePicker.this.datePanel.getModel()) {
                final DateModel<?> d = datePanel.getModel();
                setTextFieldValue(getFormattedTextField(), d.getYear(), d.getMonth(), d.getDay(), d.isSelected());
            }
        }

        @Override
        public void propertyChange(final PropertyChangeEvent e) {
            // While the field is read-only its value is set here from the model, so there is
            // nothing to write back.
            if (!getFormattedTextField().isEditable()) {
                return;
            }
            // Calendar.MONTH is zero-based, the same convention setTextFieldValue uses when it
            // passes the model month to Calendar.set, so both directions agree. Any other value,
            // including null from an emptied field, clears the selection only if one is set.
            if (getFormattedTextField().getValue() instanceof Calendar value) {
                XJDatePicker.this.datePanel.getModel().setDate(value.get(Calendar.YEAR), value.get(Calendar.MONTH),
                        value.get(Calendar.DAY_OF_MONTH));
                XJDatePicker.this.datePanel.getModel().setSelected(true);
            } else if (datePanel.getModel().isSelected()) {
                XJDatePicker.this.datePanel.getModel().setSelected(false);
            }
        }
    }

    /**
     * Gets the state of if should allow double click on a date to select.
     */
    public boolean isDoubleClickAction() {
        return this.datePanel.isDoubleClickAction();
    }

    /**
     * Gets the state of if should show year navigation buttons.
     */
    public boolean isShowYearButtons() {
        return this.datePanel.isShowYearButtons();
    }

    /**
     * Sets if the date panel should allow double click on a date to select.
     */
    public void setDoubleClickAction(final boolean doubleClickAction) {
        // These four accessors pass straight through to the date panel and keep no state of their
        // own.
        this.datePanel.setDoubleClickAction(doubleClickAction);
    }

    /**
     * Sets if the date panel should include year navigation buttons.
     */
    public void setShowYearButtons(final boolean showYearButtons) {
        this.datePanel.setShowYearButtons(showYearButtons);
    }

    /**
     * Width comes from the BorderLayout of field and button, but each height follows the text
     * field alone, so the arrow button cannot change the picker's height.
     */
    @Override
    public Dimension getPreferredSize() {
        final Dimension size = super.getPreferredSize();
        return new Dimension(size.width, formattedTextField.getPreferredSize().height);
    }

    @Override
    public Dimension getMinimumSize() {
        final Dimension size = super.getMinimumSize();
        return new Dimension(size.width, formattedTextField.getMinimumSize().height);
    }

    @Override
    public Dimension getMaximumSize() {
        final Dimension size = super.getMaximumSize();
        return new Dimension(size.width, formattedTextField.getMaximumSize().height);
    }

    /**
     * Builds a Calendar at midnight of the given day with milliseconds cleared, so two calls for
     * the same day give equal values; month is zero-based as in Calendar, with month 0 the first
     * month of the year. When the model is not selected the value is null, which empties the
     * field.
     */
    private static void setTextFieldValue(final JFormattedTextField textField, final int year, final int month,
                                          final int day, final boolean isSelected) {
        final Object newValue;
        if (!isSelected) {
            newValue = null;
        } else {
            final Calendar c = Calendar.getInstance();
            c.set(year, month, day, 0, 0, 0);
            c.set(Calendar.MILLISECOND, 0);
            newValue = c;
        }
        textField.setValue(newValue);
    }
}
