/*
 * Keeps a subscription to a server open on its own thread and applies ticket-code updates to the
 * database in batches. Each pass of poster posts the key, the gate name and the last applied
 * sequence number. It then reads batches made of a header line, command lines dispatched by their
 * first letter, and a closing "DONE". After each batch it stores the sequence number and calls
 * Interactions.updateCount. A stream that ends or an exception finishes the pass, and run
 * reconnects.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

public class UpdateListener implements Runnable
{
  private DatabaseMarshall DATABASE;
  private String IGNITION_KEY;
  
  public UpdateListener( DatabaseMarshall database, String key )
  {
    this.IGNITION_KEY = key;
    this.DATABASE = database;
  }
  
  public void run()
  {
    boolean cond = true;
    while( cond )
    {
      poster();
    }
  }
  
  public void poster()
  {
	  // getSeq is read on every pass, so after a reconnect the request starts from the last
	  // completed batch.
	  String message = "state=subscribetoupdates&ikey="+IGNITION_KEY+"&gatename="+DATABASE.getGateName()+"&UpdatedToSequenceNumber="+DATABASE.getSeq(); 
	  try
    {									
		  URL url = new URL( "https://secure.registration.example/cgi-bin/accept.dll" );
		  URLConnection urlConn = url.openConnection();
      urlConn.setConnectTimeout( 1500 );
      urlConn.setDoInput (true);
		  urlConn.setDoOutput(true);
		
      OutputStreamWriter out = new OutputStreamWriter(urlConn.getOutputStream());
      BufferedReader in = null;

		  out.write(message, 0, message.length());
		  out.flush();
		  		
      in = new BufferedReader(new InputStreamReader( urlConn.getInputStream() ));
      String tempBuff = "";
      // A first line that is already buffered is kept and handled as a header. Otherwise tempBuff
      // stays "", which the length check skips.
      if( in.ready() == true ) //read the first line if already available
      {
        tempBuff = in.readLine();
      }
      boolean done = false;
      boolean condition = true;
      System.out.println( "Update connection established." );
      while( condition == true )
      {
        if( tempBuff == null )
        {
          out.close();
          in.close();
          Thread.sleep(1000);
          return;
        }
        else if( !tempBuff.equals("x") && tempBuff.length() > 0)
        {
          // A non-empty line other than "x" is a batch header carrying the sequence number. It is
          // stored once the whole batch is applied, so a connection lost mid-batch resumes with
          // this batch again.
          System.out.println( "SEQ:" + tempBuff );
          String seq = tempBuff;
          int update_counter = 0;
          while( done == false )
          {
            // Command lines are read until "DONE", which is not counted as an update.
            tempBuff = in.readLine();
            if( tempBuff == null )
            { 
              out.close();
              in.close();
              Thread.sleep(1000);
              return;
            }
            else if( tempBuff.equals("DONE") )
            {
              done = true;
            }
							      
            if( !done )
            {
              update_counter++;
              // An empty command line throws here. The pass then ends before setSeq, so that batch
              // is requested again.
              System.out.println(tempBuff.substring(0,1) + "-----");
              // The first character picks the operation and the rest of the line goes to the
              // database. Lines starting with any other letter are counted but change nothing.
              if( tempBuff.charAt(0) == 'A' )
              {
                DATABASE.addCode(tempBuff.substring(1));
              }
              else if( tempBuff.charAt(0) == 'B' )
              {
                DATABASE.buyCode(tempBuff.substring(1));
              }
              else if( tempBuff.charAt(0) == 'D' )
              {
                DATABASE.deleteCode(tempBuff.substring(1));
              }
              else if( tempBuff.charAt(0) == 'R' )
              {
                DATABASE.redeemCode(tempBuff.substring(1));
              }
            }
          }
          // Resets the flag so that the inner loop runs again for the next batch.
          done = false;
          DATABASE.setSeq(seq);
          
          Interactions.updateCount( DATABASE, DATABASE.KEY );
          System.out.println( "received " + update_counter + " updates" );
        }
        tempBuff = in.readLine();
      }
      out.close();
      in.close();
    }
    catch( SSLHandshakeException e )
    {
      System.out.println( "Update connection closed. Trying to re-establish..." );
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
      System.err.println("Can't connect to socket");
      try
      {
        Thread.sleep(5000);
      }
      catch( Exception ex ){}
    }
    catch( UnknownHostException e )
    {
      System.err.println("Can't find host");
      try
      {
        // A host failure waits 1 s here, against 5 s for a socket failure.
        Thread.sleep(1000);
      }
      catch( Exception ex ){}
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
  }
}
