/*
 * Parses a button element from form XML into a Swing button and places it on the target panel
 * under its css constraint. The required css and action elements come first, followed by optional
 * text, image number, colors, font and size, each falling back to Defaults. The action string
 * becomes a Swing action only when the data model is a ViewModel attached to a view panel.
 * Otherwise the button just shows its text, and it is disabled when the model is not a ViewModel
 * at all. insertIntoItemModel and addButton are hooks for subclasses; here the first does nothing.
 */
package xcnf.core.view.form.builder;

import static xcnf.core.view.form.builder.Tags.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import xcnf.core.context.ViewContexts;
import xcnf.core.parser.XmlInReader;
import xcnf.core.swing.XJButton;
import xcnf.core.util.Loggers;
import xcnf.core.view.action.ViewPanelActionFactory;
import xcnf.core.view.form.pane.DataPanel;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.ViewPanel;

class XtButtonNode implements TableNode {
    private static final Logger logger =
            LoggerFactory.getLogger(XtButtonNode.class);
    
    @Override
    public void xmlToTable(XmlInReader reader, XmlToTableOptions inout)
            throws IOException {
        // Database errors from loading the image are rethrown as IOException, so callers only
        // handle that type.
        try {
            doXmlToTable(reader, inout);
        } catch (SQLException exc) {
            throw new IOException(exc);
        }
    }

    private void doXmlToTable(XmlInReader reader, XmlToTableOptions inout)
            throws IOException, SQLException {
        if (!reader.checkStartTag(BUTTON)) {
            throw XmlInReader.newXmlInReaderExceptionTagExpected(BUTTON);
        }
        if (!reader.tryStartTag(CSS)) {
            throw XmlInReader.newXmlInReaderExceptionTagExpected(CSS);
        }
        String css = reader.readXml();
        if (!reader.tryStartTag(ACTION)) {
            throw XmlInReader.newXmlInReaderExceptionTagExpected(ACTION);
        }
        String actionType = reader.readXml();
        // Optional elements are tried one after another; an absent one leaves null or the default
        // value.
        String text = reader.tryStartTag(TEXT)
                ? reader.readXml()
                : null;
        Integer imageNr = reader.tryStartTag(NR)
                ? Integer.valueOf(reader.readXml())
                : null;
        Color background = XtTableNode.xmlToColor(reader,
                DefaultsHelper.getColor(inout.getDefaults(), Defaults::getBorderBackground),
                BACKGROUND);
        Color foreground = XtTableNode.xmlToColor(reader,
                DefaultsHelper.getColor(inout.getDefaults(), Defaults::getBorderForeground),
                FOREGROUND);
        Font font = XtTableNode.xmlToFont(reader,
                DefaultsHelper.getFont(inout.getDefaults(), Defaults::getBorderFont),
                FONT);
        // Without a big element the default size applies; any value other than 1 makes the button
        // small.
        Integer big = reader.tryStartTag(BIG)
                ? Integer.valueOf(reader.readXml())
                : inout.getDefaults().getBorderBig();
        JButton label = new XJButton().small(big != 1);
        ImageIcon icon = createImageIcon(imageNr, inout);
        // Actions need the view panel to resolve their class and to act on, so they are set up
        // only when one is present.
        if (inout.getDataModel() instanceof ViewModel viewModel
                && viewModel.getViewPanel() != null) {
            setAction(actionType, label, text, icon, viewModel.getViewPanel(),
                    inout.getTableMode());
        } else {
            label.setText(text);
        }
        configureButtoLayout(label, background, foreground, font);
        insertIntoItemModel(actionType, label, background, foreground, font,
                imageNr, big, css, inout);

        // Buttons over a data model that is not a ViewModel are shown but disabled.
        if (!(inout.getDataModel() instanceof ViewModel)) {
            label.setEnabled(false);
        }
        addButton(inout, label, css);

        if (!reader.checkEndTag(BUTTON)) {
            throw XmlInReader.newXmlInReaderExceptionTagExpected(BUTTON);
        }
    }

    private static ImageIcon createImageIcon(Integer imageNr, XmlToTableOptions inout)
            throws SQLException {
        // A missing number or a missing image yields no icon.
        if (imageNr == null) {return null;}
        Image image = RdImageNode.getImage(imageNr, inout.getContext());
        return image == null ? null : new ImageIcon(image);
    }

    private static void configureButtoLayout(JButton button,
            Color background, Color foreground, Font font) {
        // Null and the RdNull placeholder values leave the Swing defaults in place.
        if (background != null && !(background instanceof RdNullColor)) {
            button.setBackground(background);
        }
        if (foreground != null && !(foreground instanceof RdNullColor)) {
            button.setForeground(foreground);
        }
        if (font != null && !(font instanceof RdNullFont)) {
            button.setFont(font);
        }
    }
    
    private static void configureButton(JButton button, Action action, String text, Icon icon) {
        // The action is set first because JButton.setAction takes text and icon from the action;
        // any non-null text and icon given here then replace those.
        if (action != null) {button.setAction(action);}
        if (text != null) {button.setText(text);}
        if (icon != null) {button.setIcon(icon);}
    }

    public static void setAction(String actionType, JButton button, String text, Icon icon,
            ViewPanel viewPanel, DataPanel.Mode tableMode) {
        String actionParams = null;
        // Anything after the first space is passed to the action as parameters
        int indexOffsetToActionParams = Objects.requireNonNull(actionType).indexOf(' ');
        // For "ReportAction a b" the class name is ReportAction and the parameters are "a b";
        // without a space the parameters stay null.
        if (indexOffsetToActionParams != -1) {
            String distilledActionType = actionType.substring(0, indexOffsetToActionParams);
            actionParams = actionType.substring(indexOffsetToActionParams + 1);
            actionType = distilledActionType;
        }
        Object instance;
        // A class that cannot be loaded or instantiated is logged and replaced by a
        // DefaultButtonAction that is told the unknown name.
        try {
            instance = ViewContexts.newInstanceOf(
                    viewPanel.getViewContext(), actionType, Object.class);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException cnfe) {
            Loggers.logMaskedThrowable(logger, cnfe);
            DefaultButtonAction fallbackButtonAction = new DefaultButtonAction();
            fallbackButtonAction.setUnknownClass(actionType);
            instance = fallbackButtonAction;
        }
        try {
            // AbstractButtonAction subclasses configure themselves and become the button's action.
            // Factories create a separate action, to which the given text and icon are then
            // applied.
            switch (instance) {
                case AbstractButtonAction buttonAction -> {
                    buttonAction.init(viewPanel, button, text, icon, tableMode);
                    buttonAction.parseParams(actionParams);
                    button.setAction(buttonAction);
                }
                case ViewPanelActionFactory factory -> {
                    Action action = factory.createAction(viewPanel, actionParams);
                    configureButton(button, action, text, icon);
                }
                default -> throw new IllegalArgumentException("Unsupported action or factory type '" +
                        actionType + "' encountered. Type must be assignable either to " +
                        AbstractButtonAction.class + " or " + ViewPanelActionFactory.class + ".");
            }
        } catch (Exception exc) {
            // Any failure here, including an unsupported type, leaves the button with its text and
            // icon. Pressing it shows the failure message in a warning dialog.
            logger.warn("Action configuration problem encountered!", exc);
            configureButton(button, new AbstractAction(text, icon) {
                private static final long serialVersionUID = 1L;
                @Override
                public void actionPerformed(ActionEvent ae) {
                    JOptionPane.showMessageDialog(button, exc.getMessage(),
                            "Action configuration problem", JOptionPane.WARNING_MESSAGE);
                }
            }, text, icon);
        }
    }

    protected void addButton(
            XmlToTableOptions inout, JButton newButton, String css) {
        // Adds the button with its css string as the layout constraint; subclasses can place it
        // differently.
        inout.getPanel().add(newButton, css);
    }

    /**
     * Hook for subclasses that record the button in an item model; it does nothing here.
     */
    protected void insertIntoItemModel(String actionType,
            JButton label, Color background, Color foreground, Font font,
            Object imageNr, Integer big, String css,
            XmlToTableOptions inout)
                    throws IOException {}
}
