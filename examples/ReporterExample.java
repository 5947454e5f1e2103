/*
 * Gets the shared Reporter and sends it a status by id, a plain status, an error by id and a
 * caught NumberFormatException, then prints the last error the Reporter kept.
 */
import install.Reporter;

/**
 * A short example: opens the log under -Dsymposium.home and reports through it.
 */
public class ReporterExample
{
  public static void main( String[] args )
  {
    Reporter reporter = Reporter.getInstance();
    reporter.reportStatus( Reporter.BEGIN_PROCESSING_FILE, new String[]{ "example.txt" } );
    reporter.reportStatus( "A plain-text status, written to the log only." );
    reporter.reportError( Reporter.FILE_NOT_FOUND, new String[]{ "missing.txt" } );
    try{
      Integer.parseInt( "not a number" );
    }
    catch( NumberFormatException e ){
      reporter.reportException( e );
    }
    System.out.println( "Last error: " + reporter.getLastError() );
  }
}
