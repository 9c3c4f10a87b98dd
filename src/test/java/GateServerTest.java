/*
 * Drives the window through its jobs that talk to the ticket server, against the stub server
 * started from stubs/ in the project root. The tests run in name order and share one window, one
 * marshall and the server process, so each depends on what earlier ones left. t03 signs in with
 * the live key, t04 syncs the codes the later tests use, t08 stops the server, and t09 starts it
 * again. setUp prepares the working folder, starts the server and then the window; tearDown stops
 * the server and disposes of the frame.
 */
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The jobs that talk to the ticket server, through the window against the stand-in in stubs/.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class GateServerTest extends GateTestSupport
{
  @BeforeClass
  public static void setUp() throws Exception
  {
    freshWorkDir();
    startServer();
    // The window starts after the server, so the server can be reached as soon as a key is
    // entered.
    startGate();
  }

  @AfterClass
  public static void tearDown() throws Exception
  {
    stopServer();
    ( (JFrame) get( "frame" ) ).dispose();
  }

  @Test
  public void t01_wrongOrEmptyKeyIsInvalid() throws Exception
  {
    ignite( "NOT-A-KEY" );
    assertEquals( "IGNITION KEY INVALID", label( "status" ) );
    ignite( "" );
    assertEquals( "IGNITION KEY INVALID", label( "status" ) );
    // A rejected key leaves Gate with no marshall at all.
    assertNull( marshall() );
  }

  @Test
  public void t02_expiredKeyIsRecordedAndEmptiesTheCodes() throws Exception
  {
    // A marshall built directly over the expired key stores one code first, so that the expired
    // ignition has something to empty.
    DatabaseMarshall earlier = new DatabaseMarshall( 0, DatabaseMarshall.STANDALONE, EXPIRED_KEY, new JTable(), null );
    earlier.POPUP_LISTENER_THREAD.stop();
    earlier.addCode( "OLD001" );
    assertEquals( 1, earlier.numCodes() );

    // A fresh window is needed because the previous test left one whose ignition failed.
    startGate();
    ignite( EXPIRED_KEY );
    // The server's verdict on the key is stored as the preference IGNITION_EXPIRED, and the codes
    // stored earlier are removed.
    assertEquals( "YES", marshall().getPreference( "IGNITION_EXPIRED" ) );
    assertEquals( 0, marshall().numCodes() );
  }

  @Test
  public void t03_liveKeyIsValidOnline() throws Exception
  {
    startGate();
    ignite( KEY );
    assertEquals( "IGNITION KEY VALID", label( "status" ) );
    assertEquals( "TicketDesk", label( "connectedTo" ) );
    // A valid ignition locks the key field against edits.
    assertFalse( ( (JTextField) get( "ignitionKey" ) ).isEditable() );
    assertEquals( "NO", marshall().getPreference( "IGNITION_EXPIRED" ) );
    // CID is taken from the server's reply during ignition.
    assertEquals( "1042", marshall().getPreference( "CID" ) );
  }

  @Test
  public void t04_syncLoadsEveryCode() throws Exception
  {
    // The number of codes the stub server holds for the live key is counted from its data file.
    int codes = eventCodeLines().size();
    // With no gate name set yet, sync does not send this pending entry, so it is still there
    // afterwards.
    marshall().addPending( "NF3H6W", "2026-12-17 10:00:00" );
    click( "syncButton" );
    assertEquals( "SYNC COMPLETE", label( "status" ) );
    assertEquals( "with no gate name the pending is not sent, and so kept", 1, marshall().findPending().length );
    assertEquals( codes, marshall().numCodes() );
    // With n lines the label ends in "n / n".
    assertTrue( label( "synchronizedValue" ).endsWith( codes + " / " + codes ) );
    // an unredeemed code has no date or gate: its blank last fields are kept
    TicketRecord unredeemed = marshall().getTicket( "QX7K2M" );
    assertEquals( "N", unredeemed.ATTENDANCE );
    assertEquals( "Floor - General Admission", unredeemed.TICK_NAME );
    assertEquals( "Y", marshall().getTicket( "TC2J7F" ).ATTENDANCE );
    // A completed sync turns LIVE_SYNC on, which the update listener in the next test relies on.
    assertEquals( "ON", marshall().getPreference( "LIVE_SYNC" ) );
  }

  @Test
  public void t05_updatesAfterSyncReachTheLocalTables() throws Exception
  {
    // The purchase line is sent with its tabs written as %09, and it keeps the same 17-field
    // layout.
    assertEquals( "OK", boxOffice( "state=sell&ikey=" + KEY + "&line=CODE99%09N%09R2001%09Kim%09Wu%09416%095551111%09kim@example.com%091 Main St%09Toronto%09ON%09Canada%09M5V 1A1%0945.00%09Floor%09%09" ) );
    assertEquals( "OK", boxOffice( "state=add&ikey=" + KEY + "&code=NEW123" ) );
    assertEquals( "OK", boxOffice( "state=delete&ikey=" + KEY + "&code=VK1X5B" ) );
    assertEquals( "OK", boxOffice( "state=redeem&ikey=" + KEY + "&code=YG5S8K&gatename=South Gate" ) );

    // The update listener applies the server's changes on its own thread, so the test polls for
    // them.
    waitFor( () -> marshall().getTicket( "YG5S8K" ).ATTENDANCE.equals( "Y" ), "the redemption at another gate" );
    assertEquals( "Kim Wu", marshall().getTicket( "CODE99" ).NAME );
    assertEquals( "4165551111", marshall().getTicket( "CODE99" ).PHONE );
    assertTrue( marshall().getPos( "NEW123" ) >= 0 );
    assertEquals( -1, marshall().getPos( "VK1X5B" ) );
    // With n event lines: one sale and one added code make n + 2, and one deleted code brings it
    // back to n + 1.
    int codes = eventCodeLines().size() + 1;
    waitFor( () -> label( "synchronizedValue" ).endsWith( codes + " / " + codes ), "the counts label" );
  }

  @Test
  public void t06_popAddsARowWithAnFKeyAndUnpopRemovesIt() throws Exception
  {
    AtomicBoolean offTheEventThread = new AtomicBoolean();
    // compareAndSet from false keeps the flag true once any model change has arrived off the event
    // thread.
    marshall().POPUP_TABLE.getModel().addTableModelListener( e -> offTheEventThread.compareAndSet( false, !SwingUtilities.isEventDispatchThread() ) );
    marshall().setPreference( "GATE_NUMBER", "7" );
    // After GATE_NUMBER is set to 7, rebuildPopupListener starts a listener for that gate.
    marshall().rebuildPopupListener();
    String pop = "ikey=" + KEY + "&gate=7&phone=647-555-0000";
    // The server answers "OK 1" only once a gate has subscribed, so the pop is re-sent until it
    // does; a failed request counts as not yet.
    waitFor( () -> { try { return boxOffice( "state=pop&comment=Will call&" + pop ).equals( "OK 1" ); } catch( Exception e ) { return false; } }, "the gate to subscribe to pops" );
    waitFor( () -> rows( "POP" ).size() == 1, "the POP row" );
    String[] row = rows( "POP" ).get( 0 );
    assertEquals( "Will call", row[1] );
    // The pop's phone is shown reformatted, with the area code in brackets.
    assertEquals( "(647)-555-0000", row[2] );
    // Column 0 holds "F" and a number: "F3" gives fkey 3, which locks functionLocked[2].
    int fkey = Integer.parseInt( row[0].substring( 1 ) );
    assertTrue( marshall().functionLocked[fkey - 1] );

    // unpop with the same gate and phone removes the row and frees its function key.
    assertEquals( "OK 1", boxOffice( "state=unpop&" + pop ) );
    waitFor( () -> rows( "POP" ).isEmpty(), "the POP row to go" );
    assertFalse( marshall().functionLocked[fkey - 1] );
    assertFalse( "pops change the table on the event thread only", offTheEventThread.get() );
  }

  @Test
  public void t07_onlineRedemptionIsDecidedByTheServer() throws Exception
  {
    // Online redemption needs a gate name and refuses to scan without one.
    marshall().setGateName( "" );
    enter( "code", "QX7K2M" );
    assertEquals( "NO GATE NAME", label( "status" ) );

    marshall().setGateName( "North Gate" );
    // The current count is read first, so the label can be checked to go up by exactly one.
    int redeemed = Integer.parseInt( marshall().getPreference( "REDEEMED" ) );
    enter( "code", "QX7K2M" );
    assertEquals( "OK", label( "status" ) );
    assertEquals( "TicketDesk", label( "connectedTo" ) );
    assertEquals( "Y", marshall().getTicket( "QX7K2M" ).ATTENDANCE );
    assertEquals( "" + ( redeemed + 1 ), label( "numberRedeemed" ) );

    enter( "code", "QX7K2M" );
    assertEquals( "DUPLICATE", label( "status" ) );
    // The duplicate line ends with the name of the gate that redeemed the code, in upper case.
    assertTrue( label( "duplicateDate" ).endsWith( "NORTH GATE" ) );
    enter( "code", "NOPE00" );
    assertEquals( "INVALID", label( "status" ) );
    // Online redemptions are decided by the server, so none of them are queued as pending.
    assertEquals( 0, marshall().findPending().length );
  }

  @Test
  public void t08_serverTestFollowsTheServer() throws Exception
  {
    click( "serverTestButton" );
    assertEquals( "VALID CONNECTION", label( "status" ) );
    // The server stays down into the next test.
    stopServer();
    click( "serverTestButton" );
    assertEquals( "FAILED CONNECTION", label( "status" ) );
  }

  @Test
  public void t09_redemptionWhileTheServerIsDownReachesItLater() throws Exception
  {
    enter( "code", "HW4P9T" );
    assertEquals( "OK", label( "status" ) );
    // With the server down the scan is decided locally and queued as pending.
    assertEquals( "Standalone", label( "connectedTo" ) );
    assertEquals( 1, marshall().findPending().length );

    startServer();
    enter( "code", "ZL8D3R" );
    assertEquals( "OK", label( "status" ) );
    assertEquals( "TicketDesk", label( "connectedTo" ) );
    // The next online scan also sends what was queued, so the queue is empty and the server
    // records the first code as attended.
    assertEquals( 0, marshall().findPending().length );
    assertTrue( Interactions.lookUpTicket( "HW4P9T", KEY, marshall() ).getAttendance() );
  }

  @Test
  public void t10_lookUpTicketBuildsTheServersRecord() throws Exception
  {
    Ticket t = Interactions.lookUpTicket( "YG5S8K", KEY, marshall() );
    assertEquals( "Cara", t.getFirstName() );
    // The server's area code and number come back as "(613)-5550789", with the number not split.
    assertEquals( "(613)-5550789", t.getPhone() );
    assertEquals( 60.0, t.getTicketPrice(), 0 );
    assertEquals( "VIP Lounge", t.getTicketName() );
    // A code the server does not know gives null.
    assertNull( Interactions.lookUpTicket( "NOPE00", KEY, marshall() ) );
  }

  @Test
  public void t11_withTheServerDownAStoredKeySignsInStandalone() throws Exception
  {
    stopServer();
    // A fresh window, so ignition happens again while the server is down.
    startGate();
    ignite( "NOT-A-KEY" );
    assertEquals( "IGNITION KEY INVALID", label( "status" ) );
    // The key stored by the earlier ignition is accepted without the server, and the gate runs
    // standalone.
    ignite( KEY );
    assertEquals( "IGNITION KEY VALID", label( "status" ) );
    assertEquals( "Standalone", label( "connectedTo" ) );
  }
}
