package xcnf.core.view.validator;

import xcnf.core.view.model.ViewModel;

/**
 * Validates rows of a view before they are saved, configured in XCNF_VIEW.VALIDATOR.
 */
public interface Validator {

  /**
   * The outcome of a validation; getMessage gives the text after a failed one.
   */
  enum ValidationResult {
    SUCCESS, IGNORABLE, INVALID
  }

  void parseParams(String params);

  /**
   * Validates one row.
   */
  ValidationResult validate(ViewModel viewModel, int row);

  /**
   * Validates the whole model, see {@link #fullValidation()}.
   */
  ValidationResult validate(ViewModel viewModel);

  /**
   * @return whether the validator validates the whole model as well
   */
  boolean fullValidation();

  /**
   * @return the message of the last failed validation
   */
  String getMessage();

  /**
   * @return the column whose value names a row in messages, -1 for none
   */
  int getReportColumn(ViewModel viewModel);
}
