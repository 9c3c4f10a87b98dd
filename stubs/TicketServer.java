/*
 * Stand-in for the ticket server (https://HOST/cgi-bin/accept.dll) that Gate talks to; the real
 * one can't be had here. It serves the requests Interactions, PopupListener and UpdateListener
 * send, from an event's data kept in memory and loaded from stubs/event.tsv, plus a box office's
 * requests (pop, unpop, sell, add, delete) so that a person or a test can make what the two
 * listeners receive.
 *
 * Run from the project root: java stubs/TicketServer.java [data file]
 * It listens with TLS on port 443, the port the listeners' URL implies, with the self-signed
 * stubs/keystore.p12 (password changeit, valid for localhost, secure.registration.example and
 * 127.0.0.1).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TicketServer
{
  // the 17 fields of a code line, as DatabaseMarshall.replaceCodes reads them
  static final int CODE = 0, STATUS = 1, DATE = 15, GATE = 16, FIELDS = 17;

  static class Account
  {
    String key, cid, event;
    boolean expired;
    Map<String, String[]> codes = new LinkedHashMap<>();
  }

  static class Subscriber
  {
    String account, gate;
    BlockingQueue<String> queue = new LinkedBlockingQueue<>();
  }

  static final Map<String, Account> accounts = new HashMap<>();
  static final List<String[]> changes = new ArrayList<>(); // {account key, sequence number, batch lines}
  static final List<Subscriber> popSubscribers = new ArrayList<>();
  static final List<Subscriber> updateSubscribers = new ArrayList<>();
  static long sequence = 0;

  public static void main( String[] args ) throws Exception
  {
    load( Path.of( args.length > 0 ? args[0] : "stubs/event.tsv" ) );
    KeyStore store = KeyStore.getInstance( "PKCS12" );
    char[] password = "changeit".toCharArray();
    try( FileInputStream in = new FileInputStream( "stubs/keystore.p12" ) ) { store.load( in, password ); }
    KeyManagerFactory keys = KeyManagerFactory.getInstance( KeyManagerFactory.getDefaultAlgorithm() );
    keys.init( store, password );
    SSLContext tls = SSLContext.getInstance( "TLS" );
    tls.init( keys.getKeyManagers(), null, null );

    HttpsServer server = HttpsServer.create( new InetSocketAddress( 443 ), 50 );
    server.setHttpsConfigurator( new HttpsConfigurator( tls ) );
    server.createContext( "/cgi-bin/accept.dll", TicketServer::handle );
    server.setExecutor( Executors.newCachedThreadPool() );
    server.start();
    System.out.println( "Ticket server stand-in listening on port 443" );
  }

  static void load( Path file ) throws IOException
  {
    for( String line : Files.readAllLines( file, StandardCharsets.UTF_8 ) )
    {
      if( line.isBlank() || line.startsWith( "#" ) ) continue;
      String[] t = line.split( "\t", -1 );
      if( t[0].equals( "account" ) )
      {
        Account a = new Account();
        a.key = t[1];
        a.cid = t[2];
        a.expired = t[3].equals( "EXPIRED" );
        a.event = t[4];
        accounts.put( a.key, a );
      }
      else if( t[0].equals( "code" ) )
      {
        String[] fields = new String[FIELDS];
        System.arraycopy( t, 2, fields, 0, FIELDS );
        accounts.get( t[1] ).codes.put( fields[CODE], fields );
      }
    }
  }

  static void handle( HttpExchange exchange ) throws IOException
  {
    Map<String, String> form = new HashMap<>();
    String body = new String( exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 );
    for( String pair : body.split( "&" ) )
    {
      int eq = pair.indexOf( '=' );
      if( eq > 0 ) form.put( pair.substring( 0, eq ), URLDecoder.decode( pair.substring( eq + 1 ), StandardCharsets.UTF_8 ) );
    }
    String state = form.getOrDefault( "state", "" );
    if( state.equals( "subscribetopoptickets" ) || state.equals( "subscribetoupdates" ) )
    {
      stream( exchange, subscribe( state, form ) );
      return;
    }
    String reply;
    synchronized( accounts )
    {
      reply = answer( state, form );
    }
    byte[] out = reply.getBytes( StandardCharsets.UTF_8 );
    exchange.getResponseHeaders().set( "Content-Type", "text/plain" );
    exchange.sendResponseHeaders( 200, out.length == 0 ? -1 : out.length );
    try( OutputStream os = exchange.getResponseBody() ) { os.write( out ); }
  }

  static String answer( String state, Map<String, String> form )
  {
    if( state.equals( "test" ) ) return "ok";
    Account a = accounts.get( form.getOrDefault( "ikey", "" ) );
    if( state.equals( "ignition" ) )
    {
      if( a == null ) return "";
      return ( a.expired ? "EXPIRED " : "" ) + a.event;
    }
    if( a == null ) return "error: unknown ignition key";
    if( a.expired ) return state.equals( "redeem" ) || state.equals( "pending" ) ? "EXPIRED" : "error: ignition key expired";
    String code = form.getOrDefault( "code", "" ).trim().toUpperCase();
    String gate = form.getOrDefault( "gatename", "" );
    switch( state )
    {
      case "getc":
        return a.cid;
      case "getallcodes":
        StringBuilder all = new StringBuilder( seq() + "\n" );
        for( String[] f : a.codes.values() ) all.append( String.join( "\t", f ) ).append( "\n" );
        return all.toString();
      case "numissued":
        return "" + a.codes.size();
      case "lookup":
        return a.codes.containsKey( code ) ? String.join( "\t", a.codes.get( code ) ) : "";
      case "redeem":
        String[] f = a.codes.get( code );
        if( f == null ) return "INVALID";
        if( f[STATUS].equals( "Y" ) ) return "DUPLICATE " + f[DATE] + " " + f[GATE];
        redeem( a, f, new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( new Date() ), gate );
        return "OK";
      case "pending":
        for( String entry : form.getOrDefault( "payload", "" ).split( "\\|" ) )
        {
          String[] ct = entry.split( "~", 2 );
          String[] p = a.codes.get( ct[0].trim().toUpperCase() );
          if( ct.length == 2 && p != null && !p[STATUS].equals( "Y" ) ) redeem( a, p, ct[1], gate );
        }
        return "OK";
      // the box office's requests
      case "pop":
      case "unpop":
        String phone = form.getOrDefault( "phone", "" ).replaceAll( "[^0-9]", "" );
        String pop = ( state.equals( "pop" ) ? "A" : "R" ) + "\t" + form.get( "gate" ) + "\t" + ( state.equals( "pop" ) ? form.getOrDefault( "comment", "" ) : "" ) + "\t" + phone;
        int reached = 0;
        for( Subscriber s : popSubscribers )
          if( s.account.equals( a.key ) && s.gate.equals( form.get( "gate" ) ) && s.queue.add( pop + "\n" ) ) reached++;
        return "OK " + reached; // the number of gates that show it
      case "sell":
        String[] sold = form.getOrDefault( "line", "" ).split( "\t", -1 );
        if( sold.length != FIELDS ) return "error: a sold code needs " + FIELDS + " fields";
        sold[CODE] = sold[CODE].toUpperCase();
        a.codes.put( sold[CODE], sold );
        change( a, "B" + String.join( "\t", sold ) );
        return "OK";
      case "add":
        String[] bare = new String[FIELDS];
        Arrays.fill( bare, "" );
        bare[CODE] = code;
        bare[STATUS] = "N";
        a.codes.put( code, bare );
        change( a, "A" + code );
        return "OK";
      case "delete":
        if( a.codes.remove( code ) == null ) return "INVALID";
        change( a, "D" + code );
        return "OK";
    }
    return "error: unknown state";
  }

  static void redeem( Account a, String[] f, String date, String gate )
  {
    f[STATUS] = "Y";
    f[DATE] = date;
    f[GATE] = gate;
    change( a, "R" + f[CODE] );
  }

  // fixed width, ten digits
  static String seq()
  {
    return String.format( "%010d", sequence );
  }

  static void change( Account a, String line )
  {
    sequence++;
    String batch = seq() + "\n" + line + "\nDONE\n";
    changes.add( new String[] { a.key, seq(), batch } );
    for( Subscriber s : updateSubscribers )
      if( s.account.equals( a.key ) ) s.queue.add( batch );
  }

  static Subscriber subscribe( String state, Map<String, String> form )
  {
    Subscriber s = new Subscriber();
    synchronized( accounts )
    {
      if( state.equals( "subscribetopoptickets" ) )
      {
        for( Account a : accounts.values() )
          if( !a.expired && a.cid.equals( form.get( "CID" ) ) ) s.account = a.key;
        s.gate = form.getOrDefault( "gate", "" );
        if( s.account != null ) popSubscribers.add( s );
      }
      else
      {
        Account a = accounts.get( form.getOrDefault( "ikey", "" ) );
        if( a != null && !a.expired )
        {
          s.account = a.key;
          long from;
          try { from = Long.parseLong( form.getOrDefault( "UpdatedToSequenceNumber", "0" ).trim() ); }
          catch( NumberFormatException e ) { from = 0; }
          for( String[] c : changes )
            if( c[0].equals( a.key ) && Long.parseLong( c[1] ) > from ) s.queue.add( c[2] );
          updateSubscribers.add( s );
        }
      }
    }
    return s;
  }

  // keeps the reply open: a keep-alive "x" every two seconds, and whatever reaches the queue
  static void stream( HttpExchange exchange, Subscriber s ) throws IOException
  {
    exchange.getResponseHeaders().set( "Content-Type", "text/plain" );
    exchange.sendResponseHeaders( 200, 0 );
    OutputStream os = exchange.getResponseBody();
    try
    {
      String next = "x\n";
      while( s.account != null )
      {
        os.write( next.getBytes( StandardCharsets.UTF_8 ) );
        os.flush();
        next = s.queue.poll( 2, TimeUnit.SECONDS );
        if( next == null ) next = "x\n";
      }
    }
    catch( IOException | InterruptedException e )
    {
      // the gate hung up
    }
    finally
    {
      synchronized( accounts )
      {
        popSubscribers.remove( s );
        updateSubscribers.remove( s );
      }
      exchange.close();
    }
  }
}
