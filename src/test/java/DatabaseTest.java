/*
 * Exercises Database, the serialized-object store under DATA/ with copies under AUTO_BACKUP/. Most
 * calls are static, so the Database built in freshStore sets up the state they share, and building
 * a second one rereads the files, which is how persistence is tested. Before each test both
 * folders are deleted, and Encryption gets the same key string the Database is built with. The
 * tests cover code states, ticket searches, batches of update entries, an error log that cannot be
 * written, records read under the wrong key, and backup and restore.
 */
import java.io.File;
import java.io.NotSerializableException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Database: the serialized-object store under DATA/.
 */
public class DatabaseTest
{
  /**
   * Seventeen fields, two of them empty at the end.
   */
  static final String ANN = "QX7K2M\tN\tR1001\tAnn\tLee\t416\t5550123\tann.lee@example.com\t12 King St\tToronto\tON\tCanada\tM5H 1A1\t45.00\tFloor\t\t";
  /**
   * Ends after field fifteen with no trailing tabs; commitUpdates still takes it as a purchase
   * line.
   */
  static final String BOB = "MB6N1V\tN\tR1002\tBob\tMartin\t905\t5550456\tbob@example.com\t3 Elm Ave\tOakville\tON\tCanada\tL6J 2B2\t45.00\tFloor";
  Database db;

  @Before
  public void freshStore()
  {
    GateTestSupport.deleteTree( new File( "DATA" ) );
    GateTestSupport.deleteTree( new File( "AUTO_BACKUP" ) );
    // Encryption's key is set before the Database is built. The wrong-key test changes both the
    // key and the Database, so the files are read as another key would read them.
    Encryption.setKey( "gate-key".toCharArray() );
    db = new Database( "gate-key" );
  }

  @Test
  public void codesAreCheckedUsedAndFound()
  {
    Database.addCode( "AAA111" );
    Database.buyCode( ANN );
    assertEquals( "OK", Database.checkCode( "AAA111" ) );
    Database.useCode( "AAA111" );
    assertEquals( "DUPLICATE", Database.checkCode( "AAA111" ) );
    assertEquals( "INVALID", Database.checkCode( "ZZZ999" ) );
    // Here a deleted code answers DUPLICATE, not INVALID.
    Database.deleteCode( "QX7K2M" );
    assertEquals( "DUPLICATE", Database.checkCode( "QX7K2M" ) );

    // The name search "lee a" gives last name and then first, and still finds the first purchaser.
    Ticket[] found = db.getTicket( "", "lee a", "", "" );
    assertEquals( 1, found.length );
    assertEquals( "QX7K2M", found[0].getCode() );
    // The phone "(416) 555" matches on its digits, so the brackets and the space do not matter.
    assertEquals( 1, db.getTicket( "", "", "(416) 555", "" ).length );
    assertEquals( "Toronto", db.getTicket( "QX7K2M" ).getCity() );
    // addCode stores only a code with no purchase line, so there is no ticket to return for it.
    assertNull( "a code without a reference is not returned", db.getTicket( "AAA111" ) );
  }

  @Test
  public void pendingPreferencesAndCodesSurviveANewDatabase()
  {
    Database.buyCode( ANN );
    Database.useCode( "QX7K2M" );
    Database.setPending( new PendingTicket( "QX7K2M", "2026-12-17 10:00:00" ) );
    Database.setPending( new PendingTicket( "AAA111", "2026-12-17 10:01:00" ) );
    db.setPreference( new Preference( "GATE", "East" ) );

    // The second Database rereads pending.dat, the preferences and the codes.
    Database again = new Database( "gate-key" );
    PendingTicket[] pending = Database.getPending();
    assertEquals( 2, pending.length );
    // Pending entries come back in the order they were written.
    assertEquals( "AAA111", pending[1].getCode() );
    assertEquals( "2026-12-17 10:00:00", pending[0].getTime() );
    assertEquals( "East", again.getPreference( "GATE" ).getValue() );
    // AUTO_BACKUP has a default of the Integer 100, since nothing set it.
    assertEquals( 100, again.getPreference( "AUTO_BACKUP" ).getValue() );
    // Only the bought code counts; a pending entry for another code adds no code.
    assertEquals( 1, Database.countCodes() );
    assertEquals( "DUPLICATE", Database.checkCode( "QX7K2M" ) );
  }

  @Test
  public void commitUpdatesAppliesEachKindOfEntry() throws Exception
  {
    Database.buyCode( ANN );
    Database.addCode( "DEL444" );
    // The first entry is a sequence number, and each later entry is chosen by its first letter.
    // The rest of an A entry is a code to add and becomes OK. The rest of a B entry is a purchase
    // line, and its code becomes DUPLICATE at once. R and D entries both leave their code
    // DUPLICATE.
    Database.commitUpdates( new String[] { "0000000009", "AZZZ333", "B" + BOB, "RQX7K2M", "DDEL444" } );
    assertEquals( "OK", Database.checkCode( "ZZZ333" ) );
    assertEquals( "a bought code is used at once", "DUPLICATE", Database.checkCode( "MB6N1V" ) );
    assertEquals( "Bob", db.getTicket( "MB6N1V" ).getFirstName() );
    assertEquals( "DUPLICATE", Database.checkCode( "QX7K2M" ) );
    assertEquals( "DUPLICATE", Database.checkCode( "DEL444" ) );

    // a malformed entry is logged and skipped, and the rest of the batch, short codes too, applies
    Database.commitUpdates( new String[] { "0000000010", "Btoo\tfew", "AYY2", "RYY2" } );
    assertEquals( "DUPLICATE", Database.checkCode( "YY2" ) );
    assertTrue( new String( Files.readAllBytes( new File( "DATA/errorLOG.txt" ).toPath() ) ).contains( "too" ) );
  }

  @Test
  public void anErrorLogThatCannotBeWrittenDoesNotStopTheStore() throws Exception
  {
    File log = new File( "DATA/errorLOG.txt" );
    log.delete();
    // A folder in the error log's place makes every write to the log fail.
    log.mkdir();
    // pending.dat now holds bytes that are not serialized objects, so reading it fails and has to
    // be logged.
    Files.write( new File( "DATA/Tickets/pending.dat" ).toPath(), "not objects".getBytes() );
    // Both failures together still give an empty array rather than an exception.
    assertEquals( 0, Database.getPending().length );
  }

  @Test
  public void recordsThatDoNotDecipherAreAnErrorNotTicketsWithEmptyFields() throws Exception
  {
    Database.buyCode( ANN );
    // Records written under "gate-key" do not decipher under "gate-key2", so none of them are
    // counted or matched.
    Encryption.setKey( "gate-key2".toCharArray() );
    new Database( "gate-key2" );
    assertEquals( 0, Database.countCodes() );
    assertEquals( "INVALID", Database.checkCode( "QX7K2M" ) );

    EncryptedObject code = Encryption.encrypt( "QX7K2M" );
    assertEquals( "QX7K2M", Encryption.decrypt( code ) );
    // Decrypting the same object a second time gives the same value, so decrypt leaves it usable.
    assertEquals( "deciphered twice", "QX7K2M", Encryption.decrypt( code ) );
    assertThrows( NotSerializableException.class, () -> Encryption.encrypt( new Object() ) );
  }

  @Test
  public void restoreGivesTheBackupBack()
  {
    Database.buyCode( ANN );
    db.createBackup();
    Database.addCode( "NEW555" );
    Database.useCode( "QX7K2M" );
    // restore brings back the codes file as it was at createBackup: the code added afterwards is
    // INVALID, and the code used afterwards is OK again.
    db.restore();
    assertEquals( 1, Database.countCodes() );
    assertEquals( "INVALID", Database.checkCode( "NEW555" ) );
    assertEquals( "OK", Database.checkCode( "QX7K2M" ) );

    Database.autoBackup();
    // autoBackup copies codes.dat to AUTO_BACKUP/codes.bk, which is checked here by equal file
    // lengths.
    assertEquals( new File( "DATA/Tickets/codes.dat" ).length(), new File( "AUTO_BACKUP/codes.bk" ).length() );
  }
}
