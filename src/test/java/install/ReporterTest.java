/*
 * Tests Reporter against a fresh temporary home folder for each test. setUp points symposium.home
 * at that folder and captures stdout and stderr, and tearDown restores them and java.io.tmpdir.
 * Most tests write a strings file with open, construct a Reporter, then read the log back with
 * log. Lines are compared by their endings because each logged line starts with a prefix. Cases
 * that need symposium.home unset, or that exit the JVM, run in a child JVM started by openInChild.
 */
package install;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReporterTest
{
  /**
   * Id 0 is the fallback used for unknown ids, with %1 set to the id. Id 502 is the line written
   * when the log opens, and ids 103 and 501 are used by reportException.
   */
  private static final String STRINGS = "message.id.0=No text for %1\nmessage.id.7=File %1 missing\n"
    + "message.id.103=Unhandled: %1\nmessage.id.501=Trace follows\nmessage.id.502=Opened here\n";

  @TempDir Path home;
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  private final ByteArrayOutputStream err = new ByteArrayOutputStream();
  /**
   * These are saved when the test instance is built, so tearDown can undo the global changes made
   * by setUp and by the temp-folder test.
   */
  private final PrintStream stdout = System.out;
  private final PrintStream stderr = System.err;
  private final String tmpdir = System.getProperty( "java.io.tmpdir" );

  @BeforeEach
  void setUp()
  {
    System.setProperty( "symposium.home", home.toString() );
    System.setOut( new PrintStream( out, true ) );
    System.setErr( new PrintStream( err, true ) );
  }

  @AfterEach
  void tearDown()
  {
    System.setOut( stdout );
    System.setErr( stderr );
    System.setProperty( "java.io.tmpdir", tmpdir );
  }

  /**
   * Each call reopens the same home, so a second call appends to the existing log rather than
   * starting a new one.
   */
  private Reporter open( String strings ) throws IOException
  {
    Path props = home.resolve( "properties/smartclient.properties" );
    Files.createDirectories( props.getParent() );
    Files.writeString( props, strings );
    return new Reporter();
  }

  private String log() throws IOException
  {
    return Files.readString( home.resolve( "logs/sclog.txt" ) );
  }

  // Runs getInstance() in its own JVM, with no display, in the folder home.
  private Process openInChild( String... args ) throws Exception
  {
    // This is a one-line source file that the java launcher compiles and runs directly.
    Path main = home.resolve( "Open.java" );
    Files.writeString( main, "class Open{ public static void main( String[] a ){"
                       + " install.Reporter.getInstance(); } }" );
    // The classpath is the location Reporter was loaded from, so the child runs the same compiled
    // classes.
    Path classes = Path.of( Reporter.class.getProtectionDomain().getCodeSource().getLocation().toURI() );
    List<String> command = new ArrayList<>( List.of( System.getProperty( "java.home" ) + "/bin/java",
                                                     "-Djava.awt.headless=true", "-cp", classes.toString() ) );
    command.addAll( List.of( args ) );
    command.add( main.toString() );
    // The extra args go before the source file, so they act as JVM options. The working directory
    // is home, which makes the current folder the home when symposium.home is unset.
    return new ProcessBuilder( command ).directory( home.toFile() ).start();
  }

  @Test
  void opensTheLogWithItsFirstLineAndAppends() throws Exception
  {
    open( STRINGS );
    // The empty strings file has no id 502, so this second open is expected to write the fixed
    // opening text. The two lines show the log was appended to, not truncated.
    open( "" );
    String[] lines = log().split( "\n" );
    assertEquals( 2, lines.length );
    assertTrue( lines[0].matches( ".+\\d{4}.*: Opened here" ), lines[0] );
    assertTrue( lines[1].endsWith( ": ***** Log file opened. *****" ), lines[1] );

    // With symposium.home unset, the current folder is the home.
    Files.delete( home.resolve( "logs/sclog.txt" ) );
    Files.writeString( home.resolve( "properties/smartclient.properties" ), STRINGS );
    assertEquals( 0, openInChild().waitFor() );
    assertTrue( log().endsWith( ": Opened here\n" ), log() );
  }

  @Test
  void readsTheShippedStringsFromTheJarWhenTheFileIsMissing() throws IOException
  {
    // No properties file exists here; the strings come only from smartclient.properties inside
    // lib/installer.jar, copied from the test classpath.
    Files.createDirectories( home.resolve( "lib" ) );
    try( ZipOutputStream zip = new ZipOutputStream(
           new FileOutputStream( home.resolve( "lib/installer.jar" ).toFile() ) ) ){
      zip.putNextEntry( new ZipEntry( "smartclient.properties" ) );
      zip.write( Reporter.class.getResourceAsStream( "/smartclient.properties" ).readAllBytes() );
    }
    Reporter r = new Reporter();
    assertTrue( log().endsWith( ": ***** Log file opened. *****\n" ), log() );
    assertEquals( "File not found: a.txt", r.formatMessage( Reporter.FILE_NOT_FOUND, new String[]{ "a.txt" } ) );
  }

  @Test
  void failsToOpenWithoutStrings() throws Exception
  {
    // With no strings file and no jar, the constructor throws.
    assertThrows( IOException.class, Reporter::new );

    // getInstance() tells the user and exits 1; run in its own JVM with no display.
    Process p = openInChild( "-Dsymposium.home=" + home );
    String text = new String( p.getErrorStream().readAllBytes() );
    assertEquals( 1, p.waitFor() );
    // With no display, SystemTools.messageBox writes "title: text" to stderr, and a second plain
    // line follows it.
    assertEquals( "Sample Client: Unable to create log file - exiting\nUnable to create log file\n", text );
  }

  @Test
  void reportsStatusToTheLogAndStdoutAndPlainTextToTheLogOnly() throws IOException
  {
    Reporter r = open( STRINGS );
    r.reportStatus( 7, new String[]{ "a.txt" } );
    r.reportStatus( "plain text" );
    assertTrue( out.toString().matches( "(?s).*\\d{4}.*: File a.txt missing\n" ), out.toString() );
    assertFalse( out.toString().contains( "plain text" ) );
    String[] lines = log().split( "\n" );
    assertTrue( lines[1].endsWith( ": File a.txt missing" ) && lines[2].endsWith( ": plain text" ), log() );
    assertEquals( "", err.toString() );
  }

  @Test
  void reportsErrorsToTheLogAndStderrAndKeepsTheLast() throws IOException
  {
    Reporter r = open( STRINGS );
    assertNull( r.getLastError() );
    r.reportError( 7, new String[]{ "b.txt" } );
    // With no args, %1 is formatted as "null". getLastError keeps the whole prefixed line, which
    // also ends the log.
    r.reportError( 7 );
    assertTrue( r.getLastError().endsWith( ": File null missing" ), r.getLastError() );
    assertTrue( err.toString().matches( "(?s).*: File b.txt missing\n.*: File null missing\n" ), err.toString() );
    assertTrue( log().endsWith( r.getLastError() + "\n" ) );
    assertFalse( out.toString().contains( "missing" ) );
  }

  @Test
  void reportsAnExceptionWithItsStackTraceInTheLogOnly() throws IOException
  {
    Reporter r = open( STRINGS );
    r.reportException( new IllegalStateException( "boom" ) );
    assertTrue( err.toString().endsWith( ": Unhandled: java.lang.IllegalStateException: boom\n" ), err.toString() );
    // Only the id 103 line goes to stderr; the id 501 text and the stack trace go to the log
    // alone.
    assertEquals( 1, err.toString().split( "\n" ).length );
    assertTrue( log().contains( ": Unhandled: java.lang.IllegalStateException: boom\nTrace follows\n"
                                + "java.lang.IllegalStateException: boom\n\tat install.ReporterTest." ), log() );
  }

  @Test
  void formatsMessagesAndFallsBackForMissingIds() throws IOException
  {
    Reporter r = open( "message.id.7=File %1 missing\n" );
    // %2 gives a and %1 gives b, %% gives one %, and %x drops the % but keeps the x.
    assertEquals( "a b 100% xc", r.formatMessage( "%2 %1 100%% %xc", new String[]{ "b", "a" } ) );
    // Only one digit is read after %, so %12 becomes %1 followed by a literal 2.
    assertEquals( "b2", r.formatMessage( "%12", new String[]{ "b" } ) );
    assertEquals( "File x missing", r.formatMessage( 7, new String[]{ "x" } ) );
    assertNull( r.loadString( 9 ) );
    assertEquals( "No text is available for message id 9", r.formatMessage( 9, new String[0] ) );
    Files.writeString( home.resolve( "properties/smartclient.properties" ), STRINGS );
    // After id 0 is loaded, unknown ids use its text, with 9 in place of %1.
    r.reload();
    assertEquals( "No text for 9", r.formatMessage( 9, new String[0] ) );
  }

  @Test
  void reloadReadsTheFileOverTheTable() throws IOException
  {
    Reporter r = open( "message.id.1=one\nmessage.id.2=two\n" );
    Path props = home.resolve( "properties/smartclient.properties" );
    Files.writeString( props, "message.id.1=uno\n" );
    // Reload overrides the keys present in the file and keeps the others, so id 2 survives.
    r.reload();
    assertEquals( "uno", r.loadString( 1 ) );
    assertEquals( "two", r.loadString( 2 ) );
    Files.delete( props );
    // A missing file leaves the table as it was, and nothing is thrown.
    r.reload();
    assertEquals( "uno", r.loadString( 1 ) );
  }

  @Test
  void writesToAndDeletesTheLogForThePackage() throws IOException
  {
    Reporter r = open( STRINGS );
    // getPrintWriter writes straight to the log, with no prefix added.
    r.getPrintWriter().println( "direct line" );
    assertTrue( log().endsWith( "\ndirect line\n" ) );
    r.deleteLogFile();
    assertFalse( Files.exists( home.resolve( "logs/sclog.txt" ) ) );
  }

  @Test
  void rotatesTheLogPast102400Bytes() throws IOException
  {
    Path logs = Files.createDirectories( home.resolve( "logs" ) );
    // A log of exactly 102400 bytes is not rotated. The opening line appended to it pushes it past
    // the limit, so the next open moves it to oldsclog.txt, replacing the stale file.
    Files.write( logs.resolve( "sclog.txt" ), new byte[102400] );
    open( STRINGS );
    assertFalse( Files.exists( logs.resolve( "oldsclog.txt" ) ) );
    Files.writeString( logs.resolve( "oldsclog.txt" ), "stale" );
    open( STRINGS );
    assertTrue( log().endsWith( ": Opened here\n" ) && log().length() < 100, log() );
    assertTrue( Files.size( logs.resolve( "oldsclog.txt" ) ) > 102400 );
  }

  @Test
  void logsToTheTempFolderWhenTheLogCantBeWritten( @TempDir Path tmp ) throws IOException
  {
    // A folder at the log path makes the log unwritable, so the log is expected in the folder
    // named by java.io.tmpdir.
    Files.createDirectories( home.resolve( "logs/sclog.txt" ) );
    System.setProperty( "java.io.tmpdir", tmp.toString() );
    open( STRINGS ).reportStatus( "to temp" );
    String[] lines = Files.readString( tmp.resolve( "sclog.txt" ) ).split( "\n" );
    assertTrue( lines[0].endsWith( ": Opened here" ) && lines[1].endsWith( ": to temp" ) );
  }
}
