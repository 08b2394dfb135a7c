/*
 * Read-only header or footer text settings, where the wildcard before 'p' stands for the page
 * number and before 'n' for the page count.
 */
package xcnf.core.report;

import org.openpdf.text.Font;

public interface DocumentHeader {
  char PAGE_NUMBER = 'p';
  char NUMBER_OF_PAGES = 'n';

  char getWildcard();
  String getText();
  Font getFont();
  MbDocument.Alignment getPosition();
      int getDistance();
  double getTextLength();
  double getTotalPagesLength();
}
