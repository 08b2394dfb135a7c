package xcnf.core.view.importer.wizard;

import de.fraunhofer.iosb.ilt.configurable.annotations.ConfigurableField;
import de.fraunhofer.iosb.ilt.configurable.editor.EditorString;

import iowizard.io.DataObjectMetaData;

import java.util.Optional;

import xcnf.core.Global;
import xcnf.core.view.frame.ViewFrame;
import xcnf.core.view.generator.ViewFrameGenerator;
import xcnf.core.view.generator.ViewGeneratorException;
import xcnf.core.view.generator.ViewModelGenerator;
import xcnf.core.view.model.ViewModel;
import xcnf.core.view.modifier.ViewDescModifiers;
import xcnf.core.view.panel.ViewPanel;
import xcnf.core.view.query.PreparedTerm;

/**
 * {@link AbstractViewImporterWizard}, die Daten in eine Staging-View
 * importiert, die mit der Ausgangs-View identisch ist oder von dieser
 * {@link #targetViewName abweicht}.
 * In {@link #doAfterFinished(ViewModel)} wird der aus der
 * {@link #sessionNo} hergeleitete Import-Stapel in einem neuen Fenster
 * geöffnet.
 */
public abstract class AbstractStagingViewImporterWizard extends AbstractViewImporterWizard {
  @ConfigurableField(editor=EditorString.class
                    , optional=true
                    , jsonField="targetViewName"
                    , label="Target View-Name: "
                    , description="Ziel-View, sofern unterschiedlich von Ausgangs-View"
                    )
  @EditorString.EdOptsString(dfltIsNull=true)
  private       String    targetViewName;
  /**
   * Optionaler Table-Alias, mit dem die Spalte der Vorgangsnummer
   * qualifiziert wird, falls deren Name mehrdeutig ist.
   */
  @ConfigurableField(editor=EditorString.class
      , optional=true
      , jsonField="targetDatabaseTableAlias"
      , label="Target Database Table Alias: "
      , description="Ziel-Table-Alias, sofern IMPACT_NR_COLUMN_NAME mehrdeutig"
      )
  @EditorString.EdOptsString(dfltIsNull=true)
  private String targetDatabaseTableAlias;
  /**
   * Vorgangsnummer des Importvorgangs, mit der der Import-Stapel
   * nach dem Ende des Assistenten in einem neuen Fenster geöffnet wird.
   */
  private Long  sessionNo   = -1L;

  /**
   * Initialises the wizard with the given view panel, whose view name is the default staging view.
   */
  protected AbstractStagingViewImporterWizard(final ViewPanel viewPanel) {
    super(viewPanel);
  }

  /**
   * Liefert den Namen der Staging-View.
   * @return Name der Staging-View
   */
  protected final String getTargetViewName() {
    // With no target configured, the invoking panel's own view is the staging view.
    return null == this.targetViewName ? getViewPanel().getViewName() : this.targetViewName;
  }

  /**
   * Liefert den optionalen Table-Alias für die Spalte der Vorgangsnummer.
   * @return Table-Alias, sofern gesetzt
   */
  protected final Optional<String> getTargetDatabaseTableAlias() {
    return Optional.ofNullable(this.targetDatabaseTableAlias);
  }

  /**
   * Liefert die Vorgangsnummer der Import-Daten.
   * @return Vorgangsnummer
   */
  protected final long getSessionNo() {
    return this.sessionNo;
  }

  /**
   * Setzt die Vorgangsnummer der Import-Daten.
   */
  protected final void setSessionNo(final Long sessionNo) {
    this.sessionNo = sessionNo;
  }

  /**
   * Liefert den Spaltennamen in der Staging-View,
   * die nach dem Import die Vorgangsnummer enthält.
   * @return Spaltenname "IMPACT_NR"
   */
  protected String getSessionNoColumnName() {
    return "IMPACT_NR";
  }

  @Override
  protected DataObjectMetaData makeTargetMetaData(final ViewModel invokerViewModel) {
    // For the invoking view, its live model is reused; another target view is generated without
    // data, which is enough to read its metadata.
    final DataObjectMetaData dom = super.makeTargetMetaData(
          getTargetViewName().equals(getViewPanel().getViewName()) ? getViewPanel().getViewModel()
        : ViewModelGenerator.generator(getViewPanel().getViewContext())
                            .viewName(getTargetViewName())
                            .noData()
                            .generateViewModel()
        );
    return dom;
  }

  @Override
  protected void doAfterFinished(final ViewModel invokerViewModel) {
    ViewFrame viewFrame = null;
    try {
      final ViewFrameGenerator generator = ViewFrameGenerator.generator(invokerViewModel.getViewContext());
      generator.viewName(getTargetViewName());
      // disableSelectFirst is applied to the new frame.
      generator.viewModifier(ViewDescModifiers.disableSelectFirst());
      // Without an alias, the session number column goes into the filter unqualified; with an
      // alias, it is written as alias.column, for example "t.IMPACT_NR".
      if (getTargetDatabaseTableAlias().isEmpty()) {
        generator.andWhere(PreparedTerm.equalTo(getSessionNoColumnName(), getSessionNo()));
      } else {
        generator.andWhere(PreparedTerm.equalTo( "%s.%s".formatted(getTargetDatabaseTableAlias().get(), getSessionNoColumnName())
                                               , getSessionNo()
                                               ));
      }
      viewFrame = generator.generateViewFrame();
      viewFrame.setVisible(true);
    } catch (final ViewGeneratorException failure) {
      Global.err( invokerViewModel.getViewContext()
                , String.format( "Beim Öffnen des Importstapels (Vorgang Nr. %d) ist ein Fehler aufgetreten."
                               , getSessionNo()
                               )
                , failure
                );
    } finally {
      // A frame that was generated but never shown, because an exception came after
      // generateViewFrame, is disposed so that it does not stay open and hidden.
      if (null != viewFrame && !viewFrame.isVisible()) {
        viewFrame.dispose();
      }
    }
  }
}
