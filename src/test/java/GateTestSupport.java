/*
 * Shared helpers for the tests: they load the native library, prepare the working folder, and
 * reach the window's static fields in Gate by reflection. They click, type and press Enter on the
 * event thread, wait by polling, and run the stub ticket server as a separate java process in the
 * project root. The window tests read state through marshall(), label() and field(), and startGate
 * disposes of any earlier window before calling Gate.main again, because Gate keeps its window in
 * static fields.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.Assert.fail;

/**
 * Drives the window the way Gate.main builds it, in the tests' own working directory, and the
 * ticket server stand-in in stubs/.
 */
public class GateTestSupport
{
  /**
   * The project root comes from the system property gate.root; without the property, building this
   * File throws and the class cannot load.
   */
  static final File ROOT = new File( System.getProperty( "gate.root" ) );
  static final String KEY = "WINTER-2026";
  static final String EXPIRED_KEY = "SUMMER-2025";
  /**
   * The running server process, or null when none runs; stopServer relies on that.
   */
  static Process server;

  static
  {
    // Runs once per JVM, before any test in a subclass calls into the native tables.
    System.loadLibrary( "GATE_Database" );
  }

  /** What the program reads from the project root, and nothing it wrote before. */
  static void freshWorkDir() throws IOException
  {
    // Clears every folder the program writes, so that only the files copied below from the root
    // are present.
    for( String d : new String[] { "DAT", "BACKUP", "DATA", "AUTO_BACKUP", "Extras", "G" } ) deleteTree( new File( d ) );
    Files.copy( new File( ROOT, "config.txt" ).toPath(), new File( "config.txt" ).toPath(), StandardCopyOption.REPLACE_EXISTING );
    Files.copy( new File( ROOT, "help.txt" ).toPath(), new File( "help.txt" ).toPath(), StandardCopyOption.REPLACE_EXISTING );
    new File( "G/buttons" ).mkdirs();
    // G is deleted above, so these copies need no replace option.
    for( File f : new File( ROOT, "G/buttons" ).listFiles() ) Files.copy( f.toPath(), new File( "G/buttons", f.getName() ).toPath() );
  }

  static void deleteTree( File f )
  {
    File[] children = f.listFiles();
    // Children are deleted first because File.delete fails on a folder that is not empty;
    // listFiles is null for a plain file or a missing path, which is then deleted directly.
    if( children != null ) for( File c : children ) deleteTree( c );
    f.delete();
  }

  /** The 17-field lines of the live account's codes in the stand-in's data file. */
  static List<String> eventCodeLines() throws IOException
  {
    List<String> lines = new ArrayList<>();
    for( String line : Files.readAllLines( new File( ROOT, "stubs/event.tsv" ).toPath() ) )
      if( line.startsWith( "code\t" + KEY + "\t" ) ) lines.add( line.substring( ( "code\t" + KEY + "\t" ).length() ) );
    return lines;
  }

  // ---- the window ----

  static Object get( String field )
  {
    try
    {
      // Finds a static field of Gate by name, private ones included; get(null) reads it with no
      // instance.
      Field f = Gate.class.getDeclaredField( field );
      f.setAccessible( true );
      return f.get( null );
    }
    catch( ReflectiveOperationException e )
    {
      // A missing field fails the test with the reflective error as its cause.
      throw new AssertionError( e );
    }
  }

  static DatabaseMarshall marshall()
  {
    return (DatabaseMarshall) get( "DATABASE_MARSHALL" );
  }

  static String label( String name )
  {
    // Trimmed so that spaces padding the label text do not affect equality checks.
    return ( (JLabel) get( name ) ).getText().trim();
  }

  static String field( String name )
  {
    return ( (JTextField) get( name ) ).getText();
  }

  static void onEdt( Runnable r ) throws Exception
  {
    // invokeAndWait blocks until the action has run on the event thread, so the next assertion
    // sees what its listeners did.
    SwingUtilities.invokeAndWait( r );
  }

  static void click( String button ) throws Exception
  {
    onEdt( () -> ( (AbstractButton) get( button ) ).doClick() );
  }

  static void type( String field, String text ) throws Exception
  {
    onEdt( () -> ( (JTextField) get( field ) ).setText( text ) );
  }

  /** Types into a field and presses Enter there. */
  static void enter( String field, String text ) throws Exception
  {
    // postActionEvent fires the field's action listeners just as Enter would.
    onEdt( () -> { JTextField f = (JTextField) get( field ); f.setText( text ); f.postActionEvent(); } );
  }

  static void menu( String menu, String item ) throws Exception
  {
    JMenuBar bar = ( (JFrame) get( "frame" ) ).getJMenuBar();
    // Walks the menu bar by menu text and then by item text, and clicks the first match.
    for( int i = 0; i < bar.getMenuCount(); i++ )
      if( bar.getMenu( i ).getText().equals( menu ) )
        for( int j = 0; j < bar.getMenu( i ).getItemCount(); j++ )
          if( bar.getMenu( i ).getItem( j ).getText().equals( item ) )
          {
            AbstractButton b = bar.getMenu( i ).getItem( j );
            onEdt( b::doClick );
            return;
          }
    fail( "no menu item " + menu + " > " + item );
  }

  /** Starts the window as Gate.main does, after closing one started before. */
  static void startGate()
  {
    // Both listener threads of the last marshall are stopped before its window goes, so no thread
    // from the old window is left running.
    JFrame old = (JFrame) get( "frame" );
    DatabaseMarshall m = marshall();
    if( m != null )
    {
      m.POPUP_LISTENER_THREAD.stop();
      m.UPDATE_LISTENER_THREAD.stop();
    }
    if( old != null ) old.dispose();
    Gate.main( new String[0] );
  }

  static void ignite( String key ) throws Exception
  {
    type( "ignitionKey", key );
    click( "goButton" );
  }

  /** A shown window with this title, waited for. */
  static JFrame window( String title ) throws Exception
  {
    JFrame[] found = new JFrame[1];
    // The array cell lets the lambda hand back the frame it found; if several showing frames share
    // the title, the last one listed wins.
    waitFor( () -> {
      for( Frame f : Frame.getFrames() )
        if( f.isShowing() && f.getTitle().equals( title ) && f instanceof JFrame ) found[0] = (JFrame) f;
      return found[0] != null;
    }, "window " + title );
    return found[0];
  }

  @SuppressWarnings( "unchecked" )
  static <T extends Component> List<T> all( Container c, Class<T> type )
  {
    List<T> out = new ArrayList<>();
    for( Component child : c.getComponents() )
    {
      // A match is kept and still searched, so components nested inside a match are found too.
      if( type.isInstance( child ) ) out.add( (T) child );
      if( child instanceof Container ) out.addAll( all( (Container) child, type ) );
    }
    return out;
  }

  static void press( JFrame window, String button ) throws Exception
  {
    for( AbstractButton b : all( window.getContentPane(), AbstractButton.class ) )
      if( button.equals( b.getText() ) )
      {
        onEdt( b::doClick );
        return;
      }
    fail( "no button " + button + " in " + window.getTitle() );
  }

  /** The rows of the popup table of this type (SEARCH, POP or REDEEM). */
  static List<String[]> rows( String type )
  {
    List<String[]> out = new ArrayList<>();
    // popData is copied before the loop because the pop listener can change it meanwhile; element
    // 4 is the row type.
    for( String[] r : new ArrayList<>( marshall().popData ) ) if( r[4].equals( type ) ) out.add( r );
    return out;
  }

  static JTable distribution()
  {
    return marshall().DISTRIBUTION_PANEL.JTABLE;
  }

  static void waitFor( BooleanSupplier condition, String what ) throws InterruptedException
  {
    // Up to 150 checks 100 ms apart, so about 15 seconds pass before the test fails.
    for( int i = 0; i < 150; i++ )
    {
      if( condition.getAsBoolean() ) return;
      Thread.sleep( 100 );
    }
    fail( "timed out waiting for " + what );
  }

  // ---- the ticket server stand-in ----

  static void startServer() throws Exception
  {
    File java = new File( System.getProperty( "java.home" ), "bin/java" );
    // Runs java from the current JVM on the single source file, with the project root as the
    // working folder and error output merged into the output.
    server = new ProcessBuilder( java.getPath(), "stubs/TicketServer.java" ).directory( ROOT ).redirectErrorStream( true ).start();
    BufferedReader out = new BufferedReader( new InputStreamReader( server.getInputStream() ) );
    // readLine blocks until the server prints its first line, so the method returns only once the
    // server is listening.
    String line = out.readLine();
    if( line == null || !line.contains( "listening" ) ) fail( "the stand-in did not start: " + line );
    // A daemon thread reads the rest of the output, so a full pipe never stalls the server and the
    // JVM can still exit.
    Thread drain = new Thread( () -> { try { while( out.readLine() != null ); } catch( IOException e ) {} } );
    drain.setDaemon( true );
    drain.start();
  }

  static void stopServer() throws Exception
  {
    if( server == null ) return;
    server.destroy();
    // Waiting for the process to end frees its port before the next startServer.
    server.waitFor();
    server = null;
  }

  /** A box office's request to the stand-in. */
  static String boxOffice( String body ) throws Exception
  {
    // POSTs the body over HTTPS to the stub server's accept.dll path on this machine.
    URLConnection c = new URL( "https://localhost/cgi-bin/accept.dll" ).openConnection();
    c.setDoOutput( true );
    // Closing the writer finishes the request body before the reply is read.
    try( OutputStreamWriter w = new OutputStreamWriter( c.getOutputStream(), StandardCharsets.UTF_8 ) ) { w.write( body ); }
    // The reply is trimmed, so callers compare against "OK" or "OK 1".
    return new String( c.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ).trim();
  }
}
