/*
 * Drives the window's local jobs with no ticket server. The tests run in name order on one window
 * and build on each other: t03 signs in, t04 sets the gate name and number, t05 redeems, t10 backs
 * up and restores, t11 empties the tables, and t12 and t13 use the listeners. setUp first writes
 * what an earlier online ignition would have left, which is the stored key, TEAMING mode and every
 * event code, and only then opens the window. The tests also cover searches, function keys, the
 * distribution list, and the help viewer.
 */
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The window's local jobs, with no ticket server: the gate signs in with the key stored by an
 * earlier ignition, in TEAMING mode, over the stand-in's codes stored locally.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class GateWindowTest extends GateTestSupport
{
  @BeforeClass
  public static void setUp() throws Exception
  {
    freshWorkDir();
    // an earlier ignition stored the key and the codes, and left the gate in TEAMING mode
    DatabaseMarshall earlier = new DatabaseMarshall( 0, DatabaseMarshall.ONLINE, KEY, new JTable(), null );
    earlier.POPUP_LISTENER_THREAD.stop();
    earlier.setPreference( "IGNITION_KEY", KEY );
    earlier.setPreference( "OPERATIONAL_MODE", "TEAMING" );
    // Every code the stub server holds for the live key is bought locally, so local searches and
    // scans find them.
    for( String line : eventCodeLines() ) earlier.buyCode( line );
    startGate();
  }

  @AfterClass
  public static void tearDown()
  {
    ( (JFrame) get( "frame" ) ).dispose();
  }

  @Test
  public void t01_startAsksForTheKeyWithAClockInTheTitle() throws Exception
  {
    assertEquals( "ENTER IGNITION KEY", label( "status" ) );
    JFrame frame = (JFrame) get( "frame" );
    // The title is polled until it holds a date and time, since the clock is written into it over
    // time.
    waitFor( () -> frame.getTitle().matches( ".*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*" ), "the clock in the title" );
  }

  @Test
  public void t02_beforeIgnitionSearchOpensTheErrorWindow() throws Exception
  {
    // Searching before ignition opens an ERROR window and creates no marshall.
    enter( "purchaserName", "lee" );
    window( "ERROR" ).dispose();
    assertNull( marshall() );
  }

  @Test
  public void t03_storedKeySignsInAndTheModeMenuFollowsTheSavedMode() throws Exception
  {
    ignite( KEY );
    assertEquals( "IGNITION KEY VALID", label( "status" ) );
    assertEquals( "Standalone", label( "connectedTo" ) );
    assertFalse( ( (JTextField) get( "ignitionKey" ) ).isEditable() );
    // Item 1 of menu 1 is the standalone choice, which is selected because the stored mode is not
    // ONLINE.
    JRadioButtonMenuItem standalone = (JRadioButtonMenuItem) ( (JFrame) get( "frame" ) ).getJMenuBar().getMenu( 1 ).getItem( 1 );
    assertTrue( "TEAMING is not ONLINE", standalone.isSelected() );
  }

  @Test
  public void t04_gateOptionsSaveNameAndNumberAndResetTheCounterWhenTicked() throws Exception
  {
    marshall().setPreference( "REDEEMED", "5" );
    menu( "Edit", "Gate Options" );
    JFrame options = window( "Gate Options" );
    List<JTextField> fields = all( options.getContentPane(), JTextField.class );
    // Field 0 is the gate name and field 1 the gate number; the first checkbox asks for the
    // redeemed counter to be reset.
    onEdt( () -> { fields.get( 0 ).setText( "North Gate" ); fields.get( 1 ).setText( "3" ); all( options.getContentPane(), JCheckBox.class ).get( 0 ).setSelected( true ); } );
    press( options, "Save" );
    // Save closes the options window, so it is no longer displayable.
    assertFalse( options.isDisplayable() );
    assertEquals( "North Gate", marshall().getGateName() );
    assertEquals( "3", marshall().getPreference( "GATE_NUMBER" ) );
    assertEquals( "North Gate", label( "gateName" ) );
    assertEquals( "0", marshall().getPreference( "REDEEMED" ) );
    assertEquals( "0", label( "numberRedeemed" ) );
    JFrame frame = (JFrame) get( "frame" );
    // The title shows the gate only once the clock next rewrites it, so it is polled.
    waitFor( () -> frame.getTitle().endsWith( "Gate 3: North Gate" ), "the gate in the title" );

    // unticked, Save keeps the counter; Cancel keeps everything
    marshall().setPreference( "REDEEMED", "2" );
    menu( "Edit", "Gate Options" );
    // Save with the box left unticked keeps the counter at "2".
    press( window( "Gate Options" ), "Save" );
    assertEquals( "2", marshall().getPreference( "REDEEMED" ) );
    menu( "Edit", "Gate Options" );
    JFrame again = window( "Gate Options" );
    onEdt( () -> all( again.getContentPane(), JTextField.class ).get( 0 ).setText( "Elsewhere" ) );
    // Cancel drops the edited name.
    press( again, "Cancel" );
    assertEquals( "North Gate", marshall().getGateName() );
  }

  @Test
  public void t05_standaloneRedemptionChecksLocallyAndQueuesPending() throws Exception
  {
    // The lower-case code still matches the stored upper-case one.
    enter( "code", "qx7k2m" );
    assertEquals( "OK", label( "status" ) );
    assertEquals( "Standalone", label( "connectedTo" ) );
    assertEquals( "Floor - General Admission", label( "ticketName" ) );
    assertEquals( "R1001", field( "referenceNumber" ) );
    assertEquals( "Ann Lee", field( "purchaserName" ) );
    // The stored digits 4165550123 are shown as "(416)-555-0123".
    assertEquals( "(416)-555-0123", field( "phone" ) );
    assertEquals( "ann.lee@example.com", field( "email" ) );
    assertEquals( "12 King St", label( "p_i_addressLabel" ) );
    assertEquals( "REDEEMED", label( "redeemedStatus" ) );
    List<String[]> redeem = rows( "REDEEM" );
    assertEquals( 1, redeem.size() );
    assertEquals( "(416)-555-0123", redeem.get( 0 )[2] );
    assertEquals( "3", redeem.get( 0 )[3] );
    // A REDEEM row is labelled with a function key, for example "F1".
    assertTrue( redeem.get( 0 )[0].matches( "F\\d+" ) );
    // The distribution list holds the tickets of the redeemed ticket's phone, three of them here.
    assertEquals( 3, distribution().getRowCount() );
    assertEquals( "Y", marshall().getTicket( "QX7K2M" ).ATTENDANCE );
    int[] pending = marshall().findPending();
    // A standalone redemption is queued as pending for the server.
    assertEquals( 1, pending.length );
    assertEquals( "QX7K2M", marshall().getPending( pending[0] )[0] );

    enter( "code", "QX7K2M" );
    assertEquals( "DUPLICATE", label( "status" ) );
    enter( "code", "NOPE00" );
    assertEquals( "INVALID", label( "status" ) );
    // Duplicate and invalid scans queue nothing.
    assertEquals( 1, marshall().findPending().length );
  }

  @Test
  public void t06_searchAddsARowPerPhoneWithItsTicketCount() throws Exception
  {
    // Name matching ignores case, so "SING" finds the purchaser's full name. The result is one row
    // per phone, with that phone's ticket count in column 3.
    search( "", "SING", "", "" );
    List<String[]> search = rows( "SEARCH" );
    assertEquals( 1, search.size() );
    assertEquals( "Cara Singh", search.get( 0 )[1] );
    assertEquals( "(613)-555-0789", search.get( 0 )[2] );
    assertEquals( "4", search.get( 0 )[3] );

    // a new search replaces the rows of the last one; the phone is matched on its digits
    search( "", "", "(905) 555", "" );
    search = rows( "SEARCH" );
    assertEquals( 1, search.size() );
    assertEquals( "(905)-555-0456", search.get( 0 )[2] );
    assertEquals( "2", search.get( 0 )[3] );
  }

  @Test
  public void t07_fKeyAndClickFillTheDistributionList() throws Exception
  {
    search( "", "", "", "EXAMPLE.COM" );
    List<String[]> search = rows( "SEARCH" );
    // Five distinct phones share the mail domain, so there are five rows.
    assertEquals( 5, search.size() );

    String[] f2 = null;
    for( String[] r : search ) if( r[0].equals( "F2" ) ) f2 = r;
    assertNotNull( f2 );
    // F2 loads the row labelled "F2", whichever position it has in the table.
    key( KeyEvent.VK_F2 );
    assertShows( f2 );

    JTable popups = (JTable) get( "popupTable" );
    String[] first = marshall().popData.get( 0 );
    // A press and release over row 0, column 1 act as a click that loads the first row of popData.
    onEdt( () -> {
      Rectangle cell = popups.getCellRect( 0, 1, true );
      popups.dispatchEvent( new MouseEvent( popups, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1 ) );
      popups.dispatchEvent( new MouseEvent( popups, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1 ) );
    } );
    assertShows( first );
  }

  /** Fills the four search fields and presses Enter in the name field. */
  private void search( String reference, String name, String phone, String email ) throws Exception
  {
    type( "referenceNumber", reference );
    type( "phone", phone );
    type( "email", email );
    enter( "purchaserName", name );
  }

  /** The distribution list holds the tickets of the row's phone, and the first is loaded. */
  private void assertShows( String[] row )
  {
    // includeJustDigits turns "(613)-555-0789" into "6135550789", the form kept in element 4 of
    // each showing ticket.
    String digits = DatabaseMarshall.includeJustDigits( row[2] );
    assertEquals( Integer.parseInt( row[3] ), distribution().getRowCount() );
    for( String[] t : marshall().showingTickets ) assertEquals( digits, t[4] );
    // Element 3 of the first showing ticket is the purchaser name loaded into the field.
    assertEquals( marshall().showingTickets.get( 0 )[3], field( "purchaserName" ) );
  }

  private void key( int code ) throws Exception
  {
    JTextField c = Gate.code;
    // The key press is sent to the code field, where the window handles function keys and arrows.
    onEdt( () -> c.dispatchEvent( new KeyEvent( c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED ) ) );
  }

  @Test
  public void t08_downAndUpMoveTheSelectionAndLoadTheTicket() throws Exception
  {
    search( "R1002", "", "", "" );
    // F1 is the only search row here, and it loads the two tickets of its phone with the first one
    // selected.
    key( KeyEvent.VK_F1 );
    assertEquals( 2, distribution().getRowCount() );
    assertEquals( "MB6N1V", field( "code" ) );

    key( KeyEvent.VK_DOWN );
    assertEquals( 1, distribution().getSelectedRow() );
    // The second ticket was redeemed in an earlier test, so no code is loaded.
    assertEquals( "a redeemed ticket leaves the code field empty", "", field( "code" ) );
    assertEquals( "REDEEMED", label( "redeemedStatus" ) );
    key( KeyEvent.VK_DOWN );
    assertEquals( "the last row stays selected", 1, distribution().getSelectedRow() );

    key( KeyEvent.VK_UP );
    assertEquals( 0, distribution().getSelectedRow() );
    assertEquals( "MB6N1V", field( "code" ) );
    assertEquals( "VALID", label( "redeemedStatus" ) );
  }

  @Test
  public void t09_clearEmptiesFieldsRowsAndList() throws Exception
  {
    // Makes a REDEEM row and a SEARCH row, so that clearing has both kinds to remove.
    enter( "code", "YG5S8K" );
    search( "", "Lee", "", "" );
    assertFalse( rows( "SEARCH" ).isEmpty() );
    assertFalse( rows( "REDEEM" ).isEmpty() );

    click( "clearPagesButton" );
    assertEquals( "READY", label( "status" ) );
    for( String f : new String[] { "code", "referenceNumber", "purchaserName", "phone", "email" } ) assertEquals( "", field( f ) );
    assertTrue( rows( "SEARCH" ).isEmpty() );
    assertTrue( rows( "REDEEM" ).isEmpty() );
    assertEquals( 0, distribution().getRowCount() );
    // Clearing frees every function key.
    for( boolean locked : marshall().functionLocked ) assertFalse( locked );
  }

  @Test
  public void t10_backupThenRestoreGivesTheDataBack() throws Exception
  {
    int codes = marshall().numCodes();
    int pending = marshall().findPending().length;
    click( "restoreButton" );
    // Restoring before any backup exists opens an ERROR window and changes nothing.
    window( "ERROR" ).dispose();
    assertEquals( "with no backup yet nothing is restored", "RESTORE FAILED", label( "status" ) );
    assertEquals( codes, marshall().numCodes() );

    click( "backupButton" );
    window( "Finished" ).dispose();
    assertEquals( "BACKUP COMPLETE", label( "status" ) );
    assertFalse( label( "lastBackupValue" ).isEmpty() );

    // Both changes happen after the backup, so the restore must undo them.
    marshall().deleteCode( "VK1X5B" );
    marshall().addPending( "PD9R4L", "2026-12-17 10:00:00" );
    click( "restoreButton" );
    window( "Finished" ).dispose();
    assertEquals( "RESTORE COMPLETE", label( "status" ) );
    assertEquals( codes, marshall().numCodes() );
    assertEquals( "VK1X5B", marshall().getTicket( "VK1X5B" ).CODE );
    assertEquals( pending, marshall().findPending().length );
  }

  @Test
  public void t11_emptyAsksFirst() throws Exception
  {
    click( "emptyButton" );
    // Cancel in the confirmation window leaves both tables as they were.
    press( window( "Acknowledge" ), "Cancel" );
    assertEquals( "EMPTY CANCELED", label( "status" ) );
    assertTrue( marshall().numCodes() > 0 );
    assertTrue( marshall().findPending().length > 0 );

    click( "emptyButton" );
    press( window( "Acknowledge" ), "OK" );
    assertEquals( "EMPTY COMPLETE", label( "status" ) );
    assertEquals( 0, marshall().numCodes() );
    assertEquals( 0, marshall().findPending().length );
  }

  @Test
  public void t12_modeLiveStartsTheListenersAndStandaloneStopsThem() throws Exception
  {
    // LIVE_SYNC must be on for Live to start the update listener as well as the pop listener.
    marshall().setPreference( "LIVE_SYNC", "ON" );
    menu( "Mode", "Live" );
    assertEquals( "ONLINE", marshall().getPreference( "OPERATIONAL_MODE" ) );
    assertEquals( "TicketDesk", label( "connectedTo" ) );
    assertTrue( marshall().POPUP_LISTENER_THREAD.isAlive() );
    assertTrue( marshall().UPDATE_LISTENER_THREAD.isAlive() );

    menu( "Mode", "Standalone" );
    assertEquals( "STANDALONE", marshall().getPreference( "OPERATIONAL_MODE" ) );
    assertEquals( "Standalone", label( "connectedTo" ) );
    // Stopping is polled because the threads end on their own after the switch.
    waitFor( () -> !marshall().POPUP_LISTENER_THREAD.isAlive() && !marshall().UPDATE_LISTENER_THREAD.isAlive(), "both listeners to stop" );
  }

  @Test
  public void t13_teamingListenerAnswersATestSignal() throws Exception
  {
    try( Socket s = new Socket( "localhost", 4575 ) )
    {
      // The request is the int 101, written on a fresh ObjectOutputStream and flushed. The
      // ObjectInputStream is built only afterwards, since its constructor waits for the peer's
      // stream header, and the reply must be 100.
      ObjectOutputStream out = new ObjectOutputStream( s.getOutputStream() );
      out.writeInt( 101 );
      out.flush();
      assertEquals( 100, new ObjectInputStream( s.getInputStream() ).readInt() );
    }
    // a second listener finds the port taken and stops, rather than spinning
    Thread second = new Thread( new MultiUserListener( 4575, marshall() ) );
    second.setDaemon( true );
    second.start();
    second.join( 3000 );
    assertFalse( second.isAlive() );
  }

  @Test
  public void t14_helpOpensTheHelpFile() throws Exception
  {
    menu( "Help", "Help File" );
    ProcessHandle[] viewer = new ProcessHandle[1];
    waitFor( () -> {
      ProcessHandle.current().descendants().forEach( p -> {
        // The help file opens in a child process; it is found by a command-line argument naming
        // help.txt and then destroyed.
        if( p.info().arguments().map( a -> String.join( " ", a ).contains( "help.txt" ) ).orElse( false ) ) viewer[0] = p;
      } );
      return viewer[0] != null;
    }, "a viewer of help.txt" );
    viewer[0].destroy();
  }
}
