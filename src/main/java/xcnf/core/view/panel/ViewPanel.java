package xcnf.core.view.panel;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;

import xcnf.core.context.ViewContext;
import xcnf.core.view.ViewDesc;
import xcnf.core.view.ViewDescModifier;
import xcnf.core.view.Viewlet;
import xcnf.core.view.column.ColumnDescModifier;
import xcnf.core.view.creator.Creator;
import xcnf.core.view.datatransfer.CopyBuffer;
import xcnf.core.view.form.pane.MaskPane;
import xcnf.core.view.importer.Importer;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.panel.cmd.AbstractCmdPanel;
import xcnf.core.view.panel.filter.FilterPanel;
import xcnf.core.view.select.SelectDialogPanel;
import xcnf.core.view.table.ViewTable;

/** Interface der Hauptkomponente. */
public interface ViewPanel extends Viewlet {

    /** Property Name für Änderungen des modified-Status. */
    String MODIFIED_PROPERTY = "modified";

    /** Einfache Maskenansicht. */
    int NORMAL_MASK = 1;
    /** Maskenansicht mit Kommandozeile. */
    int CMD_PANEL_MASK = 2;

    /**
     * Liefert den viewContext zurück.
     *
     * @return viewContext
     */
    ViewContext getViewContext();

    /**
     * Registriert ein Objekt im view ContextMap.
     *
     * @param objectName Schlüssel des Objekts
     * @param object Objekt
     * @see ViewContext
     */
    void registerContextObject(final String objectName, final Object object);

    /**
     * Entfernt ein Object aus dem view ContextMap.
     *
     * @param objectName Schlüssel des Objekts
     * @see ViewContext
     */
    Object deregisterContextObject(final String objectName);

    /**
     * Holt ein Object aus dem ContextMap type casted.
     *
     * @param name Name des abzurufenden Objekts.
     * @param type Zieltyp.
     * @param <T> Ziel Typ.
     * @return Objekt vom Typ des in type übergebenen Class wenn dieses vorhanden, else null.
     */
    <T> T getContextObject(final String name, final Class<T> type);

    /** Initialisiert das Panel. */
    void init();

    /** Started das Panel. */
    void start();

    /** Closes the panel explicit on closing it's containing frame. */
    void close();

    /** Close routine for calls from reInit. */
    void closeForInit();

    /** Sets a variable to ignore panel layout properties. */
    void ignoreLayout();

    /**
     * Modifiziert das Sichtbarkeitsattribut des Label des Panels, welches den Systemzustand
     * anzeigt.
     *
     * @param visible Sichtbarkeit.
     */
    void setModifiedLabelEnabled(final boolean visible);

    /**
     * @param xWidth Breite des Panels.
     * @param yTop Höhe des Panels.
     */
    void setDesiredSize(final int xWidth, final int yTop);

    /**
     * @param xWidth Breite des Panels.
     * @param yBottom Höhe des Panels.
     */
    void setDesiredMaskSize(final int xWidth, final int yBottom);

    /**
     * Setzt die Parent ID.
     *
     * @param parentId Parent ID.
     */
    void setParentId(final String parentId);

    /**
     * Liefert die ParentId zurück.
     *
     * @return parentId.
     */
    String getParentId();

    /**
     * Setzt das Parent Frame.
     *
     * @param parentFrame Parent Frame.
     */
    void setParentFrame(final JInternalFrame parentFrame);

    /**
     * Liefert das Parent Frame zurück.
     *
     * @return parentFrame.
     */
    JInternalFrame getParentFrame();

    /**
     * Setzt den Parent Dialog.
     *
     * @param dialog Parent Dialog.
     */
    void setParentDialog(final JDialog dialog);

    /**
     * Liefert den Parent Dialog zurück.
     *
     * @return Dialog
     */
    JDialog getParentDialog();

    /**
     * Setzt den Creator.
     *
     * @param creator Creator.
     */
    void setCreator(final Creator creator);

    /** Setzt die Position. */
    void setPosition();

    /**
     * Setzt die ViewDesc.
     *
     * @param vd ViewDesc.
     */
    void setViewDesc(final ViewDesc vd);

    /**
     * Liefert die ViewDesc.
     *
     * @return viewDesc.
     */
    ViewDesc getViewDesc();

    /**
     * Liefert den ViewNamen zurück.
     *
     * @return viewName.
     */
    String getViewName();

    /**
     * Setzt das ViewModel.
     *
     * @param viewModel ViewModel.
     * @see ViewModel
     */
    void setViewModel(final ViewModel viewModel);

    /**
     * Liefert das ViewModel.
     *
     * @return viewModel.
     * @see ViewModel
     */
    ViewModel getViewModel();

    /**
     * Setzt das Command Panel.
     *
     * @param cmdPanel cmdPanel.
     */
    void setCmdPanel(final AbstractCmdPanel cmdPanel);

    /**
     * Liefert das Command Panel zurück.
     *
     * @return cmdPanel.
     */
    AbstractCmdPanel getCmdPanel();

    /**
     * Setzt das Filter Panel.
     *
     * @param filterPanel Filter Panel.
     */
    void setFilterPanel(final FilterPanel filterPanel);

    /**
     * Liefert das Filterpanel zurück.
     *
     * @return filterPanel.
     */
    FilterPanel getFilterPanel();

    /**
     * Holt die Component.
     *
     * @return component.
     */
    Component getComponent();

    /**
     * Liefert den optionalen JTable zurück.
     *
     * @return Optional.
     */
    Optional<JTable> getOptionalJTable();

    /**
     * Liefert den cnfTable zurück.
     *
     * @return cnfTable.
     */
    ViewTable getCnfTable();

    /**
     * Runs a new selection that replaces the current result.
     */
    void select();

    /**
     * Adds the rows of a new selection to the current result.
     */
    void addSelect();

    /**
     * Keeps only the rows that are both in the current result and in the new selection.
     */
    void intersectSelect();

    /**
     * Removes the rows of a new selection from the current result.
     */
    void diffSelect();

    /** Sortiere die ViewTable. */
    void sortOnLoad();

    /**
     * Setzt das Masterpanel.
     *
     * @param masterPanel masterPanel.
     */
    void setMaster(final ViewPanel masterPanel);

    /**
     * Liefert das Masterpanel.
     *
     * @return masterPanel.
     */
    ViewPanel getMaster();

    /**
     * Holt den ActionHandler.
     *
     * @return actionHandler.
     */
    ActionHandler getActionHandler();

    /**
     * Stoppt die noch laufenden Aktion (Suche, Speichern, Editieren).
     *
     * @return ok Flag.
     */
    boolean stopEditing();

    /**
     * Wrapper für Prüfung beim Schliessen
     *
     * @return true if can close
     */
    boolean checkForSaveOnClose();

    /**
     * Prüft rekursiv auf invalide Felder.
     *
     * @return valid Flag
     */
    boolean checkNotNullRecursive();

    /**
     * Liefert das Attribut modified zurück.
     *
     * @return modified.
     */
    boolean isModified();

    /**
     * Prüft modified rekursiv.
     *
     * @return true, wenn modified.
     */
    boolean isModifiedRecursive();

    /**
     * Führt die Selektion durch. Öffnet den SelectDialog falls notwendig.
     *
     * @return Liefert true, falls der Dialog geöffnet wurde.
     */
    boolean showSelectDialog();

    /**
     * Fuehrt im Selectdialog ein onLoadSearch durch, mit dem uebergebenen context (optional).
     *
     * @param context context.
     */
    void setContext(final long context);

    /** Suche ohne dazu die Haupmaske anzuzeigen. */
    void silentSelection();

    /** Lädt Kriterien und zeigt die erste Seite an. */
    void loadCriteria();

    /**
     * Liefert das SelectDialogPanel zurück.
     *
     * @param parent parent.
     * @param editable darf die Tabelle editierbar sein?
     * @param linked linked.
     * @return selectDialogPanel.
     * @see SelectDialogPanel
     */
    SelectDialogPanel getSelectDialogPanel(
            final SelectDialogPanel parent, final boolean editable, final boolean linked);

    /**
     * Liefert das SelectDialogPanel zurück.
     *
     * @param parent parent.
     * @param isEditable isEditable.
     * @param cols cols.
     * @return selectDialogPanel.
     * @see SelectDialogPanel
     */
    SelectDialogPanel getSelectDialogPanel(
            final SelectDialogPanel parent, final boolean isEditable, final String cols);

    /**
     * Bestimmt einen Link und fuer diesen ein DetailPanel und reiht es in die Baumstruktur ein.
     *
     * @param linkName Linkname.
     * @return detailPanel.
     */
    ViewPanel makeDetailPanel(final String linkName);

    /**
     * Erzeugt und befüllt ein neues DetailPanel für linkDesc
     *
     * @param linkDesc linkDesc.
     * @param inTabbed true, falls das Detail in einem Tab liegt.
     * @return detailPanel Neues Panel
     * @see LinkDesc
     */
    ViewPanel makeDetailPanel(final LinkDesc linkDesc, final boolean inTabbed);

    /**
     * Oeffnet und liefert das entsprechende DetailPanel für den übergebenen Linknamen.
     *
     * @param linkName LinkName.
     * @param controlDown ist die Control-Taste gedrückt.
     * @return detailPanel.
     */
    ViewPanel openDetail(final String linkName, final boolean controlDown);

    /**
     * Oeffnet und liefert das entsprechende DetailPanel für den übergebenen Index.
     *
     * @param index Index des Links.
     * @param controlDown ist die Control-Taste gedrückt.
     * @return detailPanel.
     */
    ViewPanel openDetail(final int index, final boolean controlDown);

    /**
     * Oeffnet den defaultLink der LinkDescs.
     *
     * @param controlDown ist die Control-Taste gedrückt.
     * @return detailPanel.
     */
    ViewPanel openDefaultDetail(final boolean controlDown);

    /** Markiert das Panel als inner / Detail. */
    void setInner();

    /**
     * Liefert true zurück, falls das Panel als inner markiert ist.
     *
     * @return inner.
     */
    boolean isInner();

    /**
     * Bemaessen die linkDescs und erzeugt ggf. fuer jede linkDesc einen detailButton und führt das
     * Hinzufügen im DetailPanelContainer durch.
     *
     * @param linkDescs LinkDescs.
     * @see LinkDesc
     */
    void setLinkDescs(final LinkDesc[] linkDescs);

    /**
     * Liefert das Array der LinkDescs zurück.
     *
     * @return linkDescs
     * @see LinkDesc
     */
    LinkDesc[] getLinkDescs();

    /**
     * Liefert DetailButtons als Array zurück.
     *
     * @return detailButtons
     */
    JButton[] getDetailButtons();

    /**
     * Erzeugt ein Panel ohne Workflow anhand View Name und setzt den Namen auf die Textbezeichnung
     * des linkDesc.
     *
     * @param linkDesc Komponenten des Linkdeskriptos (linkedViewDesc/linkText).
     * @return detailPanel
     * @see LinkDesc
     */
    ViewPanel makeEmptyDetailPanel(final LinkDesc linkDesc);

    /**
     * Setzt, ob das Detail in einem Tab liegt.
     *
     * @param inTabbed inTabbed.
     */
    void setInTabbed(final boolean inTabbed);

    /**
     * Setzt die Row Selection bei LinkedFormmodel auf das übergebene Element.
     *
     * @param element Index des Elements.
     */
    void setRowSelection(int element);

    /**
     * Startet den Fillmechanismus für das maskenPanel.
     *
     * @param fillReason fillReason.
     */
    void fillMaskPane(final MaskPane.FillReason fillReason);

    /**
     * Liefert das verticalTabbedPanel zurück.
     *
     * @return tv.
     * @see TabbedViewPanel
     */
    TabbedViewPanel getVerticalTabbedPane();

    /** TvpMechanismus wieder auf Anfang setzen. */
    void resetTvp();

    /**
     * Aktiviere Tab mit Namen tabName.
     *
     * @param tabName tabName.
     */
    void activateTab(final String tabName);

    /**
     * Die Änderungen des Linkmodifiers werden aktiviert und angewendet entweder auf das Model oder
     * die ColumnDesc.
     *
     * @param text text.
     * @return linkMod.
     */
    ViewDescModifier getLinkModifier(final String text);

    /**
     * Liefert den ColumnDescModifier des Links zurück.
     *
     * @param column column.
     * @return linkCdMod.
     */
    ColumnDescModifier getLinkCdModifier(final String column);

    /**
     * Liefert das Kontextmenü zurück.
     *
     * @return contextMenu.
     */
    JPopupMenu getContextMenu();

    /**
     * Liefert das horizontale TabbedPane zurück.
     *
     * @return htp.
     */
    XTabbedPane getHorizontalTabbedPane();

    /**
     * Zeigt das (wenn möglich zu einem Tab) umgeformtes übergebenes Panel als Overlay über dem
     * bisherigen UI.
     *
     * @param panel eins anzuzeigenes Panel.
     * @return true, wenn das Panel diesem (oder enem Tab von) angezeigt wird, false, sonst.
     */
    boolean showPanel(final ViewPanel panel);

    /**
     * Liefert das MaskPane mit der Column zurück.
     *
     * @param column column.
     * @return maskPane.
     */
    MaskPane showColumn(final String column);

    /**
     * Liefert den Maskentyp.
     *
     * @return NORMAL_MASK oder CMD_PANEL_MASK
     */
    int getMaskType();

    /**
     * Liefert die selektierten Daten zurück.
     *
     * @return List.
     */
    List<CopyBuffer> doCopy();

    /** Führt den copy Mechanismus durch. */
    void copy();

    /**
     * Führt den Pastevorgang durch.
     *
     * @param copyBuffers Liste von Daten zum übertragen.
     * @param noRowSelection noRowSelection.
     * @param bypassAccCtrl bypassAccCtrl.
     */
    void doPaste(
            final List<CopyBuffer> copyBuffers,
            final boolean noRowSelection,
            final boolean bypassAccCtrl);

    /**
     * Führt den Importmechanismus für das Panel durch. Liefert einen Importer oder Null bei nicht
     * gültiger Operation zurück.
     *
     * @param diff diff.
     * @return importer.
     * @see Importer
     */
    Importer doImport(final boolean diff);

    /** Klappt die Tables aus, d.h. fügt Text hinzu, der Detaildaten anzeigen. */
    void doExpand();

    /**
     * Entfernt für alle Tables den Text, der weitere Detaildaten anzeigt, falls es nicht the one
     * and only ist!
     */
    void doReduce();

    /**
     * Führt einen Insert Vorgang durch.
     *
     * @return selectedRow.
     */
    int doInsert();

    /** Führt den Confirm Vorgang des ViewPanel aus. */
    void doConfirm();

    /**
     * Speichert die aktuelle Selektion.
     *
     * @return selektierte Zeilen.
     */
    int[] saveSelection();

    /** Löscht die Selektion. */
    void clearSelection();

    /** Restored die Selection. */
    void restoreSelection();

    /**
     * Restored die Selection.
     *
     * @param recursive recursive.
     */
    void restoreSelection(final boolean recursive);

    /**
     * Holt sich die Action.
     *
     * @param actionType actionType.
     * @return action.
     * @see StdFunc.ActionType
     */
    Action getAction(final StdFunc.ActionType actionType);

    /**
     * Liefert das scrollPane zurück.
     *
     * @return scrollPane.
     */
    JScrollPane getScrollPane();

    /**
     * Konfiguriert die Tabelle.
     *
     * @param save save
     * @param scrollabel scrollabel
     * @param buttons buttons
     * @see ViewTable
     */
    void configureTable(final boolean save, final boolean scrollabel, final int buttons);

    /** ReSelect der aktuellen Zeile, Refresh des statusLine und Sortierung. */
    void refreshSelected();

    /**
     * Restrict den refreshUpDown der Tabelle fuer bestimmte Spalten; hiermit können Plugins so
     * einen Bereich definieren, wo sich der refreshUpDown auf nur bestimme Felder bezieht!
     */
    void restrictRefresh();

    /**
     * Liefert das DetailPanel für den Link zurück.
     *
     * @param linkName linkName.
     * @return detailPanel.
     */
    ViewPanel getDetailPanel(final String linkName);

    /** Speichert das Spaltenlayout. */
    void saveColumnLayout();

    /** Persistiert die Änderungen an einer ColumnDesc. */
    void saveColumnConfig();

    /**
     * Setzt die Sichtbarkeit der ViewTable.
     *
     * @param hasViewTable hasViewTable.
     * @param visible visible.
     */
    void setTableVisible(final boolean hasViewTable, final boolean visible);

    /**
     * Öffnet den link mit gegebener Beschriftung in einem Dialog mit einer View
     * Details/Zusammenfassung.
     *
     * @param linkDesc linkDesc.
     */
    void openLinkDialog(final LinkDesc linkDesc);

    /**
     * Öffnet das Kontextmenü.
     *
     * @param e MouseEvent ausgelöst von ViewPanel, Page oder Tab.
     * @return true, wenn Menü angezeigt wurde
     */
    boolean openContextMenu(final MouseEvent e);

    /**
     * Liefert das im initDcd festgelegte aktuelle DeepCopyDelete zurück.
     *
     * @return dcd.
     */
    DeepCopyDelete getDcd();

    /**
     * Fügt einen ViewListener hinzu.
     *
     * @param viewPanelListener viewPanelListener.
     */
    void addViewPanelListener(final ViewPanelListener viewPanelListener);

    /**
     * Entfernt einen ViewListener.
     *
     * @param viewPanelListener viewPanelListener.
     */
    void removeViewPanelListener(final ViewPanelListener viewPanelListener);

    /**
     * Erstellt einen History-Eintrag.
     *
     * @param remark remark
     * @return Ergebnis
     */
    int doHistory(final String remark);

    /** Selection ist immer an. */
    void showSelectOn();

    /** Der triviale Default Link soll ignoriert werden. */
    void preventDefaultLink();

    /** Editierbarkeit/Modified. */
    void setEditable(final boolean isEditable);

    /** If panel data needs be persisted, invoke it here. */
    void storePanel() throws IOException;

    /**
     * Adds a listener to the list that is notified every time changes are made to this panel
     * through it's API.
     *
     * @param propertyName Used event propagation name
     * @param listener Listeners to add
     */
    void addPropertyChangeListener(final String propertyName, final PropertyChangeListener listener);

    /**
     * Removes an existing listener from the list that are notified on internal API actions.
     *
     * @param propertyName Used event propagation name
     * @param listener Listeners to remove
     */
    void removePropertyChangeListener(
            final String propertyName, final PropertyChangeListener listener);
}
