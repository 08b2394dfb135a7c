package xcnf.core.view.select;

import java.awt.Component;

import xcnf.core.view.form.pane.SelectPanel;
import xcnf.core.view.link.LinkDesc;
import xcnf.core.view.panel.ViewPanel;

/**
 * Allgemeine Eigenschaften von Panels auch für komplexere Selectdialoge.
 */
public interface SelectDialogPanel {

    /**
     * Property name used for notifying modification changes.
     */
    String MODIFIED_PROPERTY = "modified";

    /**
     * Initialisiert das Panel auf Basis des übergebenen Kontexts.
     *
     * @param contextId Context Id
     * @param onLoad    Zielkontext Load {@code true} oder Store {@code false}
     * @return Modifiziert {@code true} oder nicht {@code false}
     */
    boolean setContext(long contextId, boolean onLoad);

    /**
     * Lädt die Daten.
     *
     * @return Modifiziert {@code true} oder nicht {@code false}
     */
    boolean load();

    /**
     * Speichert die Daten.
     */
    void save();

    /**
     * Stellt den ursprünglichen Zustand wieder her.
     */
    void restore();

    /**
     * Sichern des letzten Zustands.
     */
    void saveLastValues();

    /**
     * Führt die eigentliche Selektion durch.
     */
    void select();

    /**
     * Lädt das Panel erneut.
     */
    void reload();

    /**
     * Aktualisiert das Panel.
     */
    void update();

    /**
     * Liefert Ein- oder Ausschalt-Status des Panels.
     * @return Ein {@code true} oder Aus {@code false}.
     */
    boolean isOn();

    /**
     * Liefert das {@code SelectModel} zum Panel.
     *
     * @return {@code SelectModel}
     */
    SelectModel getSelectModel();

    /**
     * Liefert das {@code ViewDescModel} zum Panel
     *
     * @return {@code ViewDescModel}
     */
    ViewDescModel getViewDescModel();

    /**
     * Setzt alle Select-Komponenten editierbar oder komplett deaktiviert.
     *
     * @param enable Alles aktiv {@code true} oder nicht {@code false}
     */
    void setEditable(boolean enable);

    /**
     * Prüft, ob die Selectkomponente mit dem übergebenen Namen in der Hierarchie liegt.
     *
     * @param changedComponentName Name der veränderten Komponente
     * @return In der Hierarchie {@code true} oder nicht {@code false}
     */
    boolean isInHierarchie(String changedComponentName);

    /**
     * Erzeugt das Auswahlfeld für eine Eltern-Kind-Beziehung aus den Verlinkungen.
     *
     * @param linkDesc  {@code LinkDesc}
     * @return {@code SelectPanel} zurück das erzeugte Feld
     */
    SelectPanel makeLinkSelectPane(LinkDesc linkDesc);

    /**
     * Liefert das {@code ViewPanel} zum Select.
     *
     * @return {@code ViewPanel}
     */
    ViewPanel getViewPanel();

    /**
     * Liefert die Case-Sensitive-Informationen des Panels.
     *
     * @return Case-Sensitive ein {@code true} oder aus {@code false}
     */
    boolean isCaseSensitive();

    /**
     * Liefert die AWT-{@code Component} zurück
     *
     * @return {@code Component}
     */
    Component getComponent();
}
