/*
 * Token source that reads either a named file or a given string; parse copies the string into the
 * inherited buffer with an end marker and lets the base class scan symbols until the requested
 * symbol type.
 */
package xcnf.core.parser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

public final class Stream
    extends
    AbstractStream {
  public Stream(String name) {
    this (name, false);
  }
  
  public Stream(String name, boolean termParserMode) {
    super (name, Charset.defaultCharset (), termParserMode);
    init ();
  }
  
  @Override
  protected final InputStream getInputStream() throws IOException {
    return Files.newInputStream (Path.of (myName));
  }
  
  public void parse(String str, int firstLine, int firstColumn, int symType) {
    int length = str.length ();
    
    myBuffer = new char[length + 1];
    
    str.getChars (0, length, myBuffer, 0);
    
    // Endemarke (char) -1
    myBuffer[length] = '\uffff';
    
    myLine = firstLine;
    myColumn = firstColumn - 1;
    
    parseUntil (symType);
  }
  
  public void parse(String str) {
    parse (str, 1, 1, 38);
  }
}
