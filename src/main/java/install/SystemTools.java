package install;

import java.awt.GraphicsEnvironment;
import java.io.File;
import javax.swing.JOptionPane;

/**
 * The system services that Reporter calls: the temp folder and a message box.
 */
public final class SystemTools
{
  // Windows message-box style for the error (stop) icon.
  static final int MB_ICONERROR = 16;

  /**
   * The JVM's temp folder (java.io.tmpdir), ending in the file separator.
   */
  public static String getTempPath()
  {
    String path = System.getProperty( "java.io.tmpdir" );
    if( !path.endsWith( File.separator ) )
      path += File.separator;
    return path;
  }

  /**
   * Shows a modal message box, with the error icon for type 16. With no display it writes
   * "title: text" to stderr instead.
   */
  public static void messageBox( String title, String text, int type )
  {
    if( GraphicsEnvironment.isHeadless() ){
      System.err.println( title + ": " + text );
      return;
    }
    int icon = ( type == MB_ICONERROR ) ? JOptionPane.ERROR_MESSAGE : JOptionPane.PLAIN_MESSAGE;
    JOptionPane.showMessageDialog( null, text, title, icon );
  }
}
