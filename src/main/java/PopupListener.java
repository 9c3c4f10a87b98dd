/*
 * Keeps a subscription to a server open on its own thread and turns the tab-separated lines it
 * receives into rows of the database's pop list. Each pass of poster posts the CID and gate
 * number, then applies every received line on the Swing event thread through invokeAndWait, so the
 * network thread waits until the table has been updated. A pass ends when the stream closes, when
 * no function key is free, or on an exception, and run then starts the next pass. Sleeps on some
 * of these paths limit how fast it reconnects.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class PopupListener implements Runnable
{
  private DatabaseMarshall DATABASE;
  private String IGNITION_KEY;
  
  public PopupListener( DatabaseMarshall database, String key )
  {
    this.IGNITION_KEY = key;
    this.DATABASE = database;
  }
  
  public void run()
  {
    // cond is never set to false, so run keeps calling poster. Only an Error escaping poster ends
    // the thread.
    boolean cond = true;
    while( cond )
    {
      poster();
    }
  }
  
  public void poster()
  {
    String GATE_NUM = DATABASE.getPreference( "GATE_NUMBER" );
	  // The preferences are read again on every pass, so a changed gate number takes effect at the
	  // next reconnect.
	  String message = "state=subscribetopoptickets&CID="+DATABASE.getPreference( "CID" )+"&gate="+GATE_NUM; 

	  try
    {							
		  URL url = new URL( "https://secure.registration.example/cgi-bin/accept.dll" );
		  URLConnection urlConn = url.openConnection();
      // Only a connect timeout is set. With no read timeout, readLine blocks for as long as the
      // server keeps the connection open without sending.
      urlConn.setConnectTimeout( 1500 );
      urlConn.setDoInput (true);
		  urlConn.setDoOutput(true);
		
      OutputStreamWriter out = new OutputStreamWriter(urlConn.getOutputStream());
      BufferedReader in = null;
      System.out.println( "Popup connection established." );

		  out.write( message, 0, message.length() );
		  out.flush();
		
      in = new BufferedReader( new InputStreamReader( urlConn.getInputStream() ) );
      String tempBuff = "";
      // A first line that is already buffered is read and dropped here. Otherwise the first line
      // arrives in the loop and is processed like any other.
      if( in.ready() == true ) //skip the first line if already available
      {
        tempBuff = in.readLine();
      }
      boolean condition = true;
      while( condition == true )
      {
        tempBuff = in.readLine();    
        // When the stream ends, the pass closes both streams and waits 1 s, and run then
        // reconnects.
        if( tempBuff == null )
        {
          out.close();
          in.close();
          Thread.sleep(1000);
          return;
        }
        // The line is applied on the event thread, where the window also changes popData and
        // functionLocked and the table reads them.
        final String line = tempBuff;
        // The flag is a one-element array because the event-thread Runnable can only capture
        // effectively final locals, yet it must report its result back to this thread.
        final boolean[] noFreeKey = { false };
        // invokeAndWait blocks until the line has been applied. An exception thrown inside the
        // Runnable, such as charAt on an empty line, comes back wrapped and lands in the final
        // catch, which ends the pass.
        SwingUtilities.invokeAndWait( new Runnable() { public void run() {
        String tempBuff = line;
        if( tempBuff.equals("x") )
        {
          //keep-alive line, nothing to do
        }
        else if( tempBuff.charAt(0) == 'A' ) //add caller to popup table
        {
          // Field 2 holds the comment and field 3 the raw phone digits, so a line with fewer than
          // four fields throws.
          String[] tokens = tempBuff.split("\\t");
          boolean found = false;
          
          for( int i = 0; i < DATABASE.popData.size(); i++ )
          {
            // Stored rows hold the formatted number, so the stored side goes through
            // includeJustDigits before it is compared with the raw number. The loop does not
            // break, so every matching row is updated.
            if( DatabaseMarshall.includeJustDigits( DATABASE.popData.get(i)[2] ).equals(tokens[3]) )
            {
              // On a match, the count column is set to the number of tickets findTickets returns
              // for that phone rather than incremented. The catch ignores a row with fewer than
              // four columns.
              int[] results = DATABASE.findTickets( "", "", tokens[3], "" );
              int num = results.length;
              try{
                DATABASE.popData.get(i)[3] = "" + num;
              } catch( ArrayIndexOutOfBoundsException ee ){}
              found = true;
            }
          }
          
          if( !found )
          {
            String[] rec = new String[5];
            int fkey = 0;
            boolean got_fkey = false;
            // Takes the lowest free slot and numbers keys from 1, so slot 0 becomes F1.
            for( int i = 0; i < DATABASE.functionLocked.length; i++ )
            {
              if( DATABASE.functionLocked[i] == false )
              {
                DATABASE.functionLocked[i] = true;
                got_fkey = true;
                fkey = i + 1;
                break;
              }
            }
            if( !got_fkey )
            {
              noFreeKey[0] = true;
              // This return only leaves the Runnable, skipping the sort and the table refresh. The
              // flag then makes the network thread close the connection.
              return;
            }
            
            //put fkey string in rec[0]
            rec[0] = "F" + fkey;
            //put comment in rec[1]
            rec[1] = tokens[2];
            //put phone number in rec[2]
            if( tokens[3].length() == 10 )
            {
              // Ten digits: "5551234567" becomes "(555)-123-4567". Any other length of 3 or more,
              // e.g. "5551234", becomes "(555)-1234". Shorter numbers are kept as they are.
              String tmp = "(" + tokens[3].substring(0, 3) + ")-" + tokens[3].substring(3, 6) + "-" + tokens[3].substring(6);
              tokens[3] = tmp;
            }
            else if( tokens[3].length() >= 3 )
            {
              String tmp = "(" + tokens[3].substring(0, 3) + ")-" + tokens[3].substring(3);
              tokens[3] = tmp;
            }
            rec[2] = tokens[3];
            //put number of times in rec[3]
            rec[3] = "1";
            //put POP in rec[4]
            rec[4] = "POP";
            
            // Row layout: key label, comment, formatted phone, count, and "POP".
            DATABASE.popData.add( rec );
            
          }
        }
        else if( tempBuff.charAt( 0 ) == 'R' )
        {
          String[] tokens = tempBuff.split( "\\t" );
          // R lines get the same formatting as A lines, so they match the stored phone exactly.
          if( tokens[3].length() == 10 )
          {
            String tmp = "(" + tokens[3].substring(0, 3) + ")-" + tokens[3].substring(3, 6) + "-" + tokens[3].substring(6);
            tokens[3] = tmp;
          }
          else if( tokens[3].length() >= 3 )
          {
            String tmp = "(" + tokens[3].substring(0, 3) + ")-" + tokens[3].substring(3);
            tokens[3] = tmp;
          }
          
          for( int i = 0; i < DATABASE.popData.size(); i++ )
          {
            if( DATABASE.popData.get(i)[2].equals(tokens[3]) )
            {
              // When the count reaches zero, the key number is parsed from the label, so "F3"
              // frees slot 2, and the row is removed.
              int num = Integer.parseInt(DATABASE.popData.get(i)[3]);
              num--;
              if( num == 0 )
              {
                int fkey = Integer.parseInt( DATABASE.popData.get(i)[0].substring(1) );
                // A label of "F0" or lower parses below 1, and this check keeps it from indexing
                // slot -1.
                if( fkey >= 1 )
                {
                  DATABASE.functionLocked[fkey-1] = false;
                }
                DATABASE.popData.remove(i);
              }
              else
              {
                DATABASE.popData.get(i)[3] = "" + num;
              }
            }
          }
        }

        // Resorting and the refresh run after every line, including keep-alive lines.
        DATABASE.sortPops();
        AbstractTableModel atm = (AbstractTableModel)(DATABASE.POPUP_TABLE.getModel());
        atm.fireTableDataChanged();
        }});
        if( noFreeKey[0] )
        {
          out.close();
          in.close();
          return; //give up on this connection if no free function key number
        }
      }
		    
      out.close();
		  in.close();
    } 
    catch( SSLHandshakeException e )
    {
      // A failed handshake waits 1 s, socket and host failures wait 5 s, and any other exception
      // retries at once.
      System.out.println( "Popup connection closed. Trying to re-establish..." );
      try
      {
        Thread.sleep(1000);
      }
      catch( Exception ex )
      {
        ex.printStackTrace();
      }
    }
    catch( SocketException e )
    {
      System.err.println( "Can't connect to socket" );
      try
      {
        Thread.sleep(5000);
      }
      catch( Exception ex ){}
    }
    catch( UnknownHostException e )
    {
      System.err.println( "Can't find host" );
      try
      {
        Thread.sleep(5000);
      }
      catch( Exception ex ){}
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }
}
