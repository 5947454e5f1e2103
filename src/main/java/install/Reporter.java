/*
 * Writes timestamped status and error messages for an installer to a log file and to the console,
 * with message text looked up by numeric ID in a properties resource. getInstance lazily builds
 * one shared Reporter, whose constructor must run first because it rotates and opens the log, sets
 * up the date formatter and loads the message properties that every report method uses.
 * formatMessage resolves an ID to a template and fills in its numbered parameters, reportStatus
 * and reportError then prefix the date and print the result, and reportError also keeps the last
 * error text for getLastError.
 */
package install;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class Reporter
{
  /**
   * Most IDs sit just above one of these bases: errors in the 100s, string resources in the 500s
   * and status messages in the 600s.
   */
  private static final int ERROR_BASE = 100;
  private static final int STRING_BASE = 500;
  private static final int STATUS_BASE = 600;

  // Error string IDs.
  public static final int NO_PARAM = 101;
  public static final int FILE_NOT_FOUND = 102;
  public static final int UNHANDLED_EXCEPTION = 103;
  public static final int UNABLE_TO_READ_SHARED_FILE_DB = 104;
  public static final int UNABLE_TO_SAVE_SHARED_FILE_DB = 105;
  public static final int UNABLE_TO_FIND_DLL = 106;
  public static final int UNABLE_TO_EXTRACT_BOOT_STRAP = 107;
  public static final int UNABLE_TO_REBOOT = 108;
  public static final int UNABLE_TO_LAUNCH = 109;
  public static final int UNABLE_TO_DOWNLOAD_PACKAGE_LIST = 110;
  public static final int UNABLE_TO_READ_PACKAGE_LIST = 111;
  public static final int UNABLE_TO_DOWNLOAD_FILE = 112;

  // String resource IDs.
  private static final int NO_STRING = 0;
  private static final int STACK_TRACE = 501;
  private static final int LOG_FILE_OPENED = 502;
  public static final int PROXY_AUTH_PROMPT = 503;
  public static final int UNUSED_STRINGBASE_4 = 504;
  public static final int APP_TITLE = 505;
  public static final int UNUSED_STRINGBASE_6 = 506;
  public static final int PROXY_AUTH_PROMPT_2 = 507;


  // Status string IDs.
  public static final int NO_CUSTOM_INSTALLER = 601;
  public static final int INSTALL_MODE_INITIATED      = 602;
  public static final int UNINSTALL_MODE_INITIATED    = 603;
  public static final int VERIFY_MODE_INITIATED       = 604;
  public static final int BEGIN_PROCESSING_FILE       = 605;
  public static final int END_PROCESSING_FILE         = 606;
  public static final int STATUS_CLASSPATH            = 607;
  public static final int SMARTCLIENT_DLL_NOT_FOUND   = 608;
  public static final int LOADING_DLL                 = 609;
  public static final int LAUNCH_COMMAND              = 610;

  private static final String LOG_FILE_NAME = "sclog.txt";
  private static final String OLD_LOG_FILE_NAME = "oldsclog.txt";
  private static final String LOG_DIR_NAME = "logs";
  private static final String LIB_DIR_NAME = "lib";
  private static final String PROPS_DIR_NAME = "properties";
  private static final String PROPS_FILE_NAME = "smartclient.properties";
  private static final String MESSAGE_ID_PREFIX = "message.id.";

  private static final String SMARTCLIENT_JAR = "installer.jar";
  private static final String SMARTCLIENT_RESOURCES_FILE_PREFIX = "installerresouces";

  // String with the last error message issued via this Reporter.
  private String lastError = null;

  /**
   * Same as the array form with no parameters, so the template is used with any percent sequences
   * left unfilled.
   */
  public void reportStatus( int msgID )
  {
    reportStatus( msgID, new String[0] );
  }

  /**
   * Prints the given text as is, with no ID lookup, and only to the log, not the console.
   */
  public void reportStatus( String s )
  {
    printWriter.println(dateFormatter.format(new Date()) +": " + s );
  }

  public void reportStatus( int msgID, String[] str )
  {
    String msg = dateFormatter.format(new Date()) +": "
                            + formatMessage(msgID,str);
    printWriter.println(msg);
    System.out.println(msg);
  }

  /**
   * Looks up the key built from the prefix and the ID, so 502 reads "message.id.502"; returns null
   * when that key is absent.
   */
  public String loadString( int msgID )
  {
    return props.getProperty( MESSAGE_ID_PREFIX + msgID );
  }

  /**
   * Opening order matters: the log writer and date formatter must exist before the properties are
   * loaded, because the final opening line uses both.
   */
  public Reporter() throws IOException
  {
    // First determine if we need to rename the existing log file,
    // because it is too big.  We'll arbitrarily say here that it
    // needs to be renamed if it's bigger than 100K.

    sympHome = System.getProperty( "symposium.home", "." );
    File fLogDir;
    if( sympHome == null )
      fLogDir = new File( "." + File.separator + LOG_DIR_NAME );
    else
      fLogDir = new File( sympHome + File.separator + LOG_DIR_NAME );

    fLogDir.mkdirs();

    File f = new File( fLogDir, LOG_FILE_NAME );

    // Rotation threshold is 1024 * 100 = 102400 bytes; a larger log becomes the old log, replacing
    // any earlier one, and a fresh log is started.
    if( f.exists() && (f.length() > (1024 * 100)) ){
      // The current log file is too big.  Delete the existing old log
      // file, if it exists, and rename the current one to it.
      File fOld = new File( fLogDir, OLD_LOG_FILE_NAME );
      if( fOld.exists() )
        fOld.delete();
      f.renameTo( fOld );
    }

    try{
      // Opened in append mode with auto-flush on, so each println reaches the file at once.
      printWriter = new PrintWriter(
        new FileWriter( fLogDir.toString() + File.separator + LOG_FILE_NAME, true ),
        true );
    }
    catch( IOException e ){
      // The log directory isn't writable; fall back to the temp directory.
      String sTmpLogPath = SystemTools.getTempPath() + LOG_FILE_NAME;
      // This fallback can itself throw, and that exception leaves the constructor.
      printWriter = new PrintWriter(
				    new FileWriter( sTmpLogPath, true ),
				    true);
    }
    dateFormatter =
      DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);

    File fPropsDir = new File( sympHome + File.separator + PROPS_DIR_NAME );
    fPropsDir.mkdirs();
    props = new Properties();
    File propsFile = new File( fPropsDir, PROPS_FILE_NAME );
    // The properties file on disk takes precedence; only when it does not exist is the copy packed
    // in lib/installer.jar under sympHome read.
    if (!propsFile.exists())
      {
        // We'll load directly out of the jar file.
        System.out.println("Couldn't find properties file, trying to read from jar");
        File jarFile = new File( sympHome 
                                 + File.separator + LIB_DIR_NAME
                                 + File.separator + SMARTCLIENT_JAR );
        ZipFile zf = new ZipFile( jarFile );
        ZipEntry ze = zf.getEntry( PROPS_FILE_NAME );
        InputStream inFile = zf.getInputStream( ze );
        // The buffer is sized from the entry's uncompressed size, and the loop keeps reading
        // because a single read may return fewer bytes than asked for.
        byte[] propsData = new byte[(int)ze.getSize()];
        for(int off=0; off < propsData.length ; ){
          off += inFile.read( propsData, off, propsData.length - off );
        }
        inFile.close();
        zf.close();
        props.load( new ByteArrayInputStream( propsData ) );
      }
    else
      {
        FileInputStream inFile = new FileInputStream(propsFile);
        props.load(inFile);
        inFile.close();
      }

    // Uses the resource text for the opening line when present, else the built-in English line.
    String msg = loadString( LOG_FILE_OPENED );
    if( msg == null )
      printWriter.println(dateFormatter.format(new Date()) +
                          ": " + "***** Log file opened. *****");
    else
      printWriter.println(dateFormatter.format(new Date()) +
                          ": " + msg);

  }

  /**
   * Removes only the log under sympHome, not a temp-directory fallback log, and the open writer is
   * left as it is.
   */
  void deleteLogFile()
  {
    File f = new File( sympHome + File.separator + LOG_DIR_NAME
		       + File.separator + LOG_FILE_NAME);
    f.delete();
  }
  
  /**
   * Logs the exception's text as an error (log, stderr and last error), then writes the full stack
   * trace to the log only.
   */
  public void reportException(Throwable e)
  {
    reportError( UNHANDLED_EXCEPTION, new String[]{e.toString()});
    String stackTraceMessage = loadString( STACK_TRACE );
    if( stackTraceMessage == null )
      stackTraceMessage = "Stack trace:";
    printWriter.println( stackTraceMessage );
    e.printStackTrace( printWriter );
  }

  /**
   * Falls back twice: first to the NO_STRING template filled with the missing ID, then to a fixed
   * English sentence.
   */
  public String formatMessage( int msgID, String[] str )
  {
    String s = loadString( msgID );
    if( s != null )
      return formatMessage( s, str );
    else{
      // Not found.  Just say as much, and include the message ID.
      s = loadString( NO_STRING );
      if( s != null ){
        String[] ss = new String[1];
        ss[0] = Integer.toString(msgID);
        return formatMessage( s, ss );
      }
      else
        return "No text is available for message id " + msgID;
    }
  }

  /**
   * Replaces each percent sign followed by one digit n with str[n-1], so "Loading %1" with
   * {"a.dll"} gives "Loading a.dll"; only one digit is read, so "%12" gives str[0] followed by
   * "2".
   */
  public String formatMessage( String s, String[] str )
  {
    StringBuffer sb = new StringBuffer();
    char c;
    int param;
    boolean inPercentSequence = false;
    for( int iCursor = 0, endPos = s.length() ; iCursor < endPos ; iCursor++ ){
      c = s.charAt( iCursor );
      param = Character.digit( c, 10 );
      if( (inPercentSequence) && (param != -1) ){
        sb.append( str[param-1] );
        inPercentSequence = false;
      }
      else if( (!inPercentSequence) && (c == '%') )
        inPercentSequence = true;
      else{
        sb.append( c );
        inPercentSequence = false;
      }
    }
    return sb.toString();
  }

  /**
   * Re-reads the on-disk properties into the same table, overwriting matching keys but keeping any
   * loaded before; if the file is missing or a read fails, the current messages stay in use.
   */
  void reload(){
    File fPropsDir = new File( sympHome + File.separator + PROPS_DIR_NAME );
    fPropsDir.mkdirs();
    File propsFile = new File( fPropsDir, PROPS_FILE_NAME );
    if (!propsFile.exists())
      return;
    try{
      FileInputStream inFile = new FileInputStream(propsFile);
      props.load(inFile);
      inFile.close();
    }
    catch (IOException e){ }
  }

  /**
   * Passes a one-element array holding null, so a "%1" in the template is filled with "null".
   */
  public void reportError( int msgID )
  {
    String[] s = new String[1];
    reportError( msgID, s );
  }

  /**
   * Same output as reportStatus but to stderr instead of stdout, and the text with its timestamp
   * is kept for getLastError.
   */
  public void reportError( int msgID, String[] str )
  {
    String msg = dateFormatter.format(new Date()) +": "
                            + formatMessage(msgID,str);
    printWriter.println(msg);
    System.err.println( msg );
    lastError = msg;
  }

  PrintWriter getPrintWriter()
  {
    return printWriter;
  }

  public String getLastError()
  {
    return lastError;
  }

  /**
   * Creates the shared Reporter on first call; if the log cannot be created it shows a message
   * box, prints to stderr and ends the process with status 1, so callers never receive null.
   */
  public static Reporter getInstance()
  {
    if (reporter == null) {
        try {
            reporter = new Reporter();
        }
        catch( IOException ex ) {
	    SystemTools.messageBox( "Sample Client", "Unable to create log file - exiting", SystemTools.MB_ICONERROR );
            System.err.println( "Unable to create log file" );
            System.exit(1);
        }
    }
    return reporter;
  }

  private PrintWriter printWriter;
  private DateFormat dateFormatter;
  private String sympHome;
  private Properties props;
  private static Reporter reporter = null;
}
