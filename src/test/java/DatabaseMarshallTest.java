/*
 * Exercises DatabaseMarshall, the keyed local tables under DAT/ with copies in BACKUP/, and
 * DLL_DATABASE, the table class beneath it, against the native library that GateTestSupport loads.
 * Each test starts with no DAT, BACKUP or DATA folder and builds marshalls through open. Most
 * assertions open a second marshall over the same folder and key, so they check what reached disk
 * rather than what one object holds. The tests also check that a marshall opened with another key
 * neither reads nor matches the stored records, and that writes from several threads are all kept.
 */
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.swing.JTable;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The local tables: DatabaseMarshall over the native library GATE_Database, and DLL_DATABASE.
 */
public class DatabaseMarshallTest extends GateTestSupport
{
  /**
   * A 17-field tab-separated purchase line as buyCode takes it: the code first and the attendance
   * flag second, with the two empty fields made by the trailing tabs. getTicket joins fields four
   * and five into NAME and fields six and seven into PHONE, so "416" and "5550123" come back as
   * "4165550123".
   */
  static final String ANN = "QX7K2M\tN\tR1001\tAnn\tLee\t416\t5550123\tann.lee@example.com\t12 King St\tToronto\tON\tCanada\tM5H 1A1\t45.00\tFloor\t\t";
  /**
   * Shares the "R100" reference prefix and the example.com mail domain with ANN, so a search that
   * gives both criteria matches both lines.
   */
  static final String BOB = "MB6N1V\tN\tR1002\tBob\tMartin\t905\t5550456\tbob@example.com\t3 Elm Ave\tOakville\tON\tCanada\tL6J 2B2\t45.00\tFloor\t\t";

  @Before
  public void cleanTables()
  {
    // The DATA folder is cleared too because the DLL_DATABASE test writes its table there.
    for( String d : new String[] { "DAT", "BACKUP", "DATA" } ) deleteTree( new File( d ) );
  }

  /** A marshall over DAT/ as the window builds one, with its pop listener stopped. */
  static DatabaseMarshall open( String key )
  {
    // Each test opens several marshalls over the same folder, and each one starts its own pop
    // listener thread; stopping it leaves only the calls the test makes.
    DatabaseMarshall m = new DatabaseMarshall( 0, DatabaseMarshall.STANDALONE, key, new JTable(), null );
    m.POPUP_LISTENER_THREAD.stop();
    return m;
  }

  @Test
  public void preferencesHaveDefaultsTakeValuesAndKeepThem()
  {
    DatabaseMarshall m = open( KEY );
    // On empty tables the defaults are sequence "0", an empty gate name and mode "ONLINE".
    assertEquals( "0", m.getSeq() );
    assertEquals( "", m.getGateName() );
    assertEquals( "ONLINE", m.getPreference( "OPERATIONAL_MODE" ) );
    m.setGateName( "East" );
    m.setSeq( "0000000005" );

    // A new marshall reads the tables back from disk, so these checks test what was stored.
    DatabaseMarshall again = open( KEY );
    assertEquals( "East", again.getGateName() );
    assertEquals( "0000000005", again.getSeq() );
    // setSeq keeps the larger number: "0000000004" is below the stored "0000000005" and is
    // dropped.
    again.setSeq( "0000000004" );
    assertEquals( "an older sequence number is not stored", "0000000005", again.getSeq() );
    // As text "9" sorts after "10", so "10" is stored only because the two compare as numbers, 10
    // > 9.
    again.setSeq( "9" );
    again.setSeq( "10" );
    assertEquals( "sequence numbers compare as numbers", "10", again.getSeq() );
  }

  @Test
  public void checkCodeFollowsRedemption()
  {
    DatabaseMarshall m = open( KEY );
    m.addCode( "AAA111" );
    // checkCode has three answers: OK for a code that is known and not yet redeemed, DUPLICATE
    // once it is redeemed, INVALID for a code that is not known.
    assertEquals( "OK", m.checkCode( "AAA111" ) );
    m.redeemCode( "AAA111" );
    assertEquals( "DUPLICATE", m.checkCode( "AAA111" ) );
    assertEquals( "INVALID", m.checkCode( "ZZZ999" ) );
    // Redeeming a code the table has never seen still stores it, as already redeemed.
    m.redeemCode( "NEW777" );
    assertEquals( "an unknown code redeemed is kept as redeemed", "DUPLICATE", m.checkCode( "NEW777" ) );
  }

  @Test
  public void buyFindAndDeleteKeepPositions()
  {
    DatabaseMarshall m = open( KEY );
    m.buyCode( ANN );
    m.buyCode( BOB );
    TicketRecord ann = m.getTicket( "QX7K2M" );
    assertEquals( "Ann Lee", ann.NAME );
    assertEquals( "4165550123", ann.PHONE );
    assertEquals( "Toronto", ann.CITY );
    assertEquals( "N", ann.ATTENDANCE );

    // findTickets takes reference, name, phone and email, and returns record positions. The
    // lower-case part "ann l" matches the stored full name, and getRecord at that position gives
    // the code as element 0.
    int[] byName = m.findTickets( "", "ann l", "", "" );
    assertEquals( 1, byName.length );
    assertEquals( "QX7K2M", m.getRecord( byName[0] )[0] );
    int[] byPhone = m.findTickets( "", "", "5550456", "" );
    assertEquals( 1, byPhone.length );
    assertEquals( "MB6N1V", m.getRecord( byPhone[0] )[0] );
    // Both criteria hold for both lines, and "EXAMPLE" matches the lower-case domain, so two
    // positions come back.
    assertEquals( 2, m.findTickets( "R100", "", "", "EXAMPLE" ).length );

    // The position is taken before the delete so that it can be compared after it. A deleted code
    // gets -1 from getPos and null from getRecord at its old position, and it drops out of
    // numCodes.
    int bob = m.getPos( "MB6N1V" );
    m.deleteCode( "QX7K2M" );
    assertEquals( -1, m.getPos( "QX7K2M" ) );
    assertNull( m.getRecord( byName[0] ) );
    assertEquals( 1, m.numCodes() );
    assertEquals( "positions stay when others are deleted", bob, m.getPos( "MB6N1V" ) );
    // A reopened marshall keeps the same position, so positions are stored and are not rebuilt
    // when the table is opened.
    assertEquals( bob, open( KEY ).getPos( "MB6N1V" ) );
  }

  @Test
  public void emptyCodesAndEmptyPending()
  {
    DatabaseMarshall m = open( KEY );
    m.buyCode( ANN );
    // Pending entries need no bought code: the second one names a code that was never bought.
    // findPending returns them in the order they were added, and element 1 of getPending is the
    // time.
    m.addPending( "QX7K2M", "2026-12-17 10:00:00" );
    m.addPending( "MB6N1V", "2026-12-17 10:01:00" );
    assertEquals( 2, m.findPending().length );
    assertEquals( "2026-12-17 10:01:00", m.getPending( m.findPending()[1] )[1] );

    // emptyCodes leaves the pending table alone; only emptyPending clears it.
    m.emptyCodes();
    assertEquals( 0, m.numCodes() );
    assertEquals( 2, m.findPending().length );
    m.emptyPending();
    assertEquals( 0, m.findPending().length );
    // Both tables still take writes after being emptied, and a reopened marshall counts the new
    // code.
    m.addCode( "AAA111" );
    assertEquals( 1, open( KEY ).numCodes() );
  }

  @Test
  public void restoreGivesTheBackedUpDataBack()
  {
    DatabaseMarshall m = open( KEY );
    m.buyCode( ANN );
    m.addPending( "QX7K2M", "2026-12-17 10:00:00" );
    m.setGateName( "Before" );
    // The backup covers codes, pending entries and preferences; restore below puts back all three
    // and drops everything written after the backup.
    m.createBackup();

    m.deleteCode( "QX7K2M" );
    m.addCode( "AAA111" );
    m.addPending( "AAA111", "2026-12-17 11:00:00" );
    m.setGateName( "After" );
    m.restore();
    assertEquals( "Ann Lee", m.getTicket( "QX7K2M" ).NAME );
    assertEquals( -1, m.getPos( "AAA111" ) );
    assertEquals( 1, m.findPending().length );
    assertEquals( "Before", m.getGateName() );
  }

  @Test
  public void anotherKeyNeitherReadsNorMatchesTheStoredRecords() throws Exception
  {
    DatabaseMarshall m = open( KEY );
    // The stored IGNITION_KEY is what the static checkIgnitionKey compares a key against.
    m.setPreference( "IGNITION_KEY", KEY );
    m.setGateName( "East" );
    m.buyCode( ANN );
    assertTrue( DatabaseMarshall.checkIgnitionKey( KEY ) );
    assertFalse( DatabaseMarshall.checkIgnitionKey( "OTHER-KEY" ) );

    // Under another key the same files show no gate name and no codes, and the stored code is
    // INVALID, yet that marshall can still add a code of its own and find it.
    DatabaseMarshall other = open( "OTHER-KEY" );
    assertEquals( "", other.getGateName() );
    assertEquals( 0, other.numCodes() );
    assertEquals( "INVALID", other.checkCode( "QX7K2M" ) );
    other.addCode( "AAA111" );
    assertEquals( "OK", other.checkCode( "AAA111" ) );

    // Back under the first key only the original code is counted, and the code added under the
    // other key is INVALID, so each key sees only its own records.
    DatabaseMarshall back = open( KEY );
    assertEquals( "East", back.getGateName() );
    assertEquals( 1, back.numCodes() );
    assertEquals( "INVALID", back.checkCode( "AAA111" ) );

    // nothing is stored in clear
    for( String table : new String[] { "prefs", "codes" } )
    {
      // ISO-8859-1 maps every byte to one char, so contains searches the raw bytes of both files
      // for each clear value.
      String raw = new String( Files.readAllBytes( new File( "DAT/" + table + ".str" ).toPath() ), StandardCharsets.ISO_8859_1 )
                 + new String( Files.readAllBytes( new File( "DAT/" + table + ".dat" ).toPath() ), StandardCharsets.ISO_8859_1 );
      for( String clear : new String[] { "QX7K2M", "Lee", "East", "IGNITION_KEY", KEY } ) assertFalse( table + " holds " + clear, raw.contains( clear ) );
    }
  }

  @Test
  public void writesFromSeveralThreadsAllLand() throws Exception
  {
    DatabaseMarshall m = open( KEY );
    List<Thread> threads = new ArrayList<>();
    for( int t = 0; t < 4; t++ )
    {
      int id = t;
      // Four threads each add 250 distinct codes and interleave setSeq calls. The format pads to
      // ten digits, so thread 2 at i = 5 writes "0000002005".
      threads.add( new Thread( () -> { for( int i = 0; i < 250; i++ ) { m.addCode( "T" + id + "C" + i ); m.setSeq( String.format( "%010d", id * 1000 + i ) ); } } ) );
    }
    for( Thread t : threads ) t.start();
    for( Thread t : threads ) t.join();
    // 4 × 250 = 1000: any write lost to a race would show in the count, both in memory and after
    // reopening.
    assertEquals( 1000, m.numCodes() );
    DatabaseMarshall again = open( KEY );
    assertEquals( 1000, again.numCodes() );
    // Code 249 is the last one each thread writes.
    for( int t = 0; t < 4; t++ ) assertTrue( again.getPos( "T" + t + "C249" ) >= 0 );
  }

  @Test
  public void dllDatabaseMainReplacesSample9320() throws Exception
  {
    // The table path lies under DATA, so the folder must exist before register.
    new File( "DATA" ).mkdirs();
    assertTrue( DLL_DATABASE.exists( "DATA/test2" ) );
    int reg = DLL_DATABASE.register( "DATA/test2" );
    // Five field names go with one boolean per field; only the first is true.
    assertTrue( DLL_DATABASE.define( reg, new boolean[] { true, false, false, false, false }, new String[] { "A", "B", "C", "D", "E" } ) );
    // The same key, "ABCDEF", must be given again when the table is reopened after main.
    assertTrue( DLL_DATABASE.open( reg, "ABCDEF" ) );
    // A seeded Random makes the 10000 random second fields the same on every run.
    Random r = new Random( 1 );
    for( int i = 0; i < 10000; i++ )
      assertEquals( i, DLL_DATABASE.write( reg, new String[] { "sample" + i, DLL_DATABASE.getRandomString( r, 50 ), "c", "d", "e" } ) );
    assertTrue( DLL_DATABASE.close( reg ) );
    assertTrue( DLL_DATABASE.unregister( reg ) );

    // main runs on the table written above; the finds below show it replaced the first field of
    // record 9320.
    DLL_DATABASE.main( new String[0] );

    // opened again without define: the table still knows its fields
    reg = DLL_DATABASE.register( "DATA/test2" );
    assertTrue( DLL_DATABASE.open( reg, "ABCDEF" ) );
    // An all-false flag array, one flag per field; empty strings in the search leave those fields
    // out.
    boolean[] like = new boolean[5];
    // The old value no longer matches anything, and the new value matches record 9320 alone, with
    // its other fields unchanged.
    assertEquals( 0, DLL_DATABASE.find( reg, like, new String[] { "sample9320", "", "", "", "" } ).length );
    int[] replaced = DLL_DATABASE.find( reg, like, new String[] { "replacedreplacedreplaced", "", "", "", "" } );
    assertArrayEquals( new int[] { 9320 }, replaced );
    assertEquals( "c", DLL_DATABASE.getRecord( reg, 9320 )[2] );
    // After deleteRecord, getRecord at that index returns null and updateRecord there returns
    // false.
    assertTrue( DLL_DATABASE.deleteRecord( reg, 9320 ) );
    assertNull( DLL_DATABASE.getRecord( reg, 9320 ) );
    assertFalse( DLL_DATABASE.updateRecord( reg, 9320, new String[] { "x" } ) );
    DLL_DATABASE.close( reg );
  }
}
