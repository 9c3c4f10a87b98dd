/*
 * Runs an HTTPS server on port 443 with the keystore under stubs for the whole class, stopping it
 * after the last test. Each request to /cgi-bin/accept.dll gets the text the replies map holds for
 * the state named at the start of its body. The tests fill that map, then drive
 * Interactions.fullSync or UpdateListener.poster against a standalone DatabaseMarshall and check
 * what it kept.
 */
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.swing.JTable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import static org.junit.Assert.*;

/**
 * Replies the ticket server stand-in never gives: a server on port 443 that answers each state
 * with the text a test sets, and closes the reply there.
 */
public class ServerRepliesTest extends GateTestSupport
{
  /**
   * Written by the tests and read by the server's handler thread, so a concurrent map makes each
   * put visible to the next request.
   */
  static final Map<String, String> replies = new ConcurrentHashMap<>();
  static HttpsServer server;

  @BeforeClass
  public static void setUp() throws Exception
  {
    freshWorkDir();
    KeyStore store = KeyStore.getInstance( "PKCS12" );
    try( FileInputStream in = new FileInputStream( new File( ROOT, "stubs/keystore.p12" ) ) ) { store.load( in, "changeit".toCharArray() ); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
    keys.init( store, "changeit".toCharArray() );
    SSLContext tls = SSLContext.getInstance( "TLS" );
    tls.init( keys.getKeyManagers(), null, null );
    server = HttpsServer.create( new InetSocketAddress( 443 ), 0 );
    server.setHttpsConfigurator( new HttpsConfigurator( tls ) );
    server.createContext( "/cgi-bin/accept.dll", x -> {
      // Keeps the lowercase letters after a leading "state=", so "state=numissued&ikey=..." gives
      // "numissued"; a body that does not start that way is left whole, matches no key and gets
      // the empty reply.
      String state = new String( x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ).replaceAll( "^state=([a-z]*).*", "$1" );
      byte[] out = replies.getOrDefault( state, "" ).getBytes( StandardCharsets.UTF_8 );
      // Length -1 sends no body for a state with no reply; otherwise the fixed length ends the
      // reply after exactly these bytes.
      x.sendResponseHeaders( 200, out.length == 0 ? -1 : out.length );
      x.getResponseBody().write( out );
      x.close();
    } );
    server.start();
  }

  @AfterClass
  public static void tearDown()
  {
    server.stop( 0 );
  }

  /**
   * Built with mode 0 and an empty JTable, then MODE is set to STANDALONE after
   * POPUP_LISTENER_THREAD is stopped.
   */
  static DatabaseMarshall standalone()
  {
    DatabaseMarshall m = new DatabaseMarshall( 0, DatabaseMarshall.STANDALONE, KEY, new JTable(), null );
    m.POPUP_LISTENER_THREAD.stop();
    m.MODE = DatabaseMarshall.STANDALONE;
    return m;
  }

  @Test
  public void syncReadsTheIssuedCountLeniently()
  {
    DatabaseMarshall m = standalone();
    // A sequence line followed by the one line DatabaseMarshallTest.ANN, which the count of 1
    // served next is meant to match.
    replies.put( "getallcodes", "0000000003\n" + DatabaseMarshallTest.ANN + "\n" );
    replies.put( "numissued", " 1 \n" );
    assertTrue( "a count with spaces around it", Interactions.fullSync( KEY, m ) );
    replies.put( "numissued", "error: try again later" );
    assertFalse( "a reply that is not a count fails the sync", Interactions.fullSync( KEY, m ) );
    // Read after the failing reply, so the stored count is expected to be "0" then.
    assertEquals( "0", m.getPreference( "SERVER_CODES_COUNT" ) );
  }

  @Test
  public void aBatchCutShortIsNotMarkedAsReceived()
  {
    DatabaseMarshall m = standalone();
    m.setSeq( "0000000006" );
    // One batch with sequence 7 and an "A" line for ABC123 but no closing DONE line, after which
    // the server closes the reply.
    replies.put( "subscribetoupdates", "0000000007\nAABC123\n" );
    new UpdateListener( m, KEY ).poster();
    assertTrue( m.getPos( "ABC123" ) >= 0 );
    // The code is applied, yet the sequence stays at 6, so the next subscription asks again from
    // 6.
    assertEquals( "the batch comes again after a reconnect", "0000000006", m.getSeq() );
  }
}
