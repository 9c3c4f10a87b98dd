import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.Vector;

import sun.audio.AudioPlayer;
import sun.audio.AudioStream;

/**
 * Each server call POSTs a key=value&... body over HTTPS to /cgi-bin/accept.dll and returns null
 * on failure rather than throwing.
 */
public class Interactions
{
  // This method sends the message to the current host and returns the response
  public static String post( String message, DatabaseMarshall MARSHALL )
  {
    try
    {
      // USED_HOST drives host choice: when it is PRIMARY, HOST is switched to the configured
      // SECONDARY host and USED_HOST is marked SECONDARY before sending.
      String used_host = MARSHALL.getPreference("USED_HOST");
      if( used_host.equals("PRIMARY") )
      {
        String val;
        // Change to SECONDARY
        val = getConfig("SECONDARY");
        // A missing config.txt or a missing SECONDARY key falls back to this fixed host name.
        if(val == null)
          val = "gateway.ticketing.example";
        MARSHALL.setPreference("HOST", val);
        MARSHALL.setPreference("USED_HOST", "SECONDARY");
      }
      // HOST must be read after the switch above and before it is overwritten with BACK_HOST
      // below.
      String host = MARSHALL.getPreference("HOST");
      URL url = new URL("https://"+host+"/cgi-bin/accept.dll");
    
      // openConnection does not contact the host; the connection is made at getOutputStream, which
      // is where unknown-host and no-route errors are raised.
      URLConnection urlConn = url.openConnection();
      // Only the connect is bounded, at 1.5 seconds; no read timeout is set here.
      urlConn.setConnectTimeout(1500);
    
      // grab backup host, to be restored
      String backHost = MARSHALL.getPreference("BACK_HOST");
    
      // restore old backup host, regardless of if the current host is good
      MARSHALL.setPreference("HOST", backHost);
    
      urlConn.setDoInput(true);
      urlConn.setDoOutput(true);
    
      OutputStreamWriter out = new OutputStreamWriter(urlConn.getOutputStream());
      out.write( message, 0, message.length());
      out.flush();
      // Closing the writer ends the request body; getInputStream then sends it and waits for the
      // reply.
      out.close();
      BufferedReader in = new BufferedReader( new InputStreamReader(urlConn.getInputStream()) );
    
      // Lines are joined with no separator, e.g. a reply of "12\n34" gives "1234".
      String resp = "";
      String tempBuff = in.readLine();
      while( tempBuff != null )
      {
        resp += tempBuff;
        tempBuff = in.readLine();
      }
      in.close();
    
      // On success USED_HOST takes whatever HOST_TYPE holds, so the next call repeats the
      // SECONDARY switch if HOST_TYPE is PRIMARY.
      String backup_host_type = MARSHALL.getPreference("HOST_TYPE");
      MARSHALL.setPreference("USED_HOST", backup_host_type);
      return resp;
    }
    catch( NoRouteToHostException e )
    {
      // Null tells callers the server was unreachable; USED_HOST is left unchanged on this path.
      System.out.println("No Route to Host");
      return null;
    }
    catch( UnknownHostException e )
    {
      // From NONE one retry is made: the retry sees PRIMARY and switches to SECONDARY, so a second
      // unknown host falls through here because USED_HOST is then SECONDARY.
      String used_host = MARSHALL.getPreference("USED_HOST");
      if( used_host.equals("NONE") )
      {
        MARSHALL.setPreference("USED_HOST", "PRIMARY");
        return post(message, MARSHALL);
      }
      String backup_host_type = MARSHALL.getPreference("HOST_TYPE");
      MARSHALL.setPreference("USED_HOST", backup_host_type);
      return null;
    }
    catch( Exception e )
    {
      // Any other failure, such as a malformed host or an HTTP error status, returns null with
      // USED_HOST unchanged.
      return null;
    }
  }
  // same as post, but returns each line of the response as an element of a Vector<String>
  private static Vector<String> arrayPost( String message, DatabaseMarshall MARSHALL )
  {
    // Host selection, the BACK_HOST reset and USED_HOST updates match post; only the reply
    // handling differs.
    Vector<String> data = new Vector<String>(0);
    try
    {
      String used_host = MARSHALL.getPreference("USED_HOST");
      if( used_host.equals("PRIMARY") )
      {
        String val;
        // Change to SECONDARY
        val = getConfig("SECONDARY");
        if(val == null)
          val = "gateway.ticketing.example";
        MARSHALL.setPreference("HOST", val);
        MARSHALL.setPreference("USED_HOST", "SECONDARY");
      }
      String host = MARSHALL.getPreference("HOST");
      URL url = new URL("https://"+host+"/cgi-bin/accept.dll");
    
      URLConnection urlConn = url.openConnection();
      urlConn.setConnectTimeout(1500);
      // grab backup host, to be restored
      String backHost = MARSHALL.getPreference("BACK_HOST");
    
      // restore old backup host, regardless of if the current host is good
      MARSHALL.setPreference("HOST", backHost);
  
      urlConn.setDoInput(true);
      urlConn.setDoOutput(true);
    
      OutputStreamWriter out = new OutputStreamWriter(urlConn.getOutputStream());
      out.write( message, 0, message.length());
      out.flush();
      out.close();
      BufferedReader in = new BufferedReader( new InputStreamReader(urlConn.getInputStream()) );
    
      String tempBuff = in.readLine();
      while( tempBuff != null )
      {
        // Each reply line is one element; an empty reply gives an empty Vector, while a failure
        // gives null.
        data.add(tempBuff);
        tempBuff = in.readLine();
      }
      in.close();
    		String backup_host_type = MARSHALL.getPreference("HOST_TYPE");
        MARSHALL.setPreference("USED_HOST", backup_host_type);
      return data;
    }
    catch( NoRouteToHostException e )
    {
      System.out.println("No Route to Host");
      return null;
    }
    catch( UnknownHostException e )
    {
      String used_host = MARSHALL.getPreference("USED_HOST");
      if( used_host.equals("NONE") )
      {
        MARSHALL.setPreference("USED_HOST", "PRIMARY");
        // Same retry rule as post: at most one retry from NONE.
        return arrayPost(message, MARSHALL);
      }
      String backup_host_type = MARSHALL.getPreference("HOST_TYPE");
      MARSHALL.setPreference("USED_HOST", backup_host_type);
      return null;
    }
    catch( Exception e )
    {
      return null;
    }
  }


  // Sends the ignition key to the primary host and returns its response
  public static String sendIgnitionKey( String ignitionKey )
  {
    String message = "";
    message = "state=ignition&ikey="+ignitionKey;
    String resp = "";
    // Always targets the PRIMARY config entry directly, and leaves the HOST and USED_HOST
    // preferences unchanged.
    String host = getConfig("PRIMARY");
    try
    {
      URL url = new URL("https://"+host+"/cgi-bin/accept.dll");
    
      URLConnection urlConn = url.openConnection();
      urlConn.setConnectTimeout(1500);
  
      urlConn.setDoInput(true);
      urlConn.setDoOutput(true);
    
      OutputStreamWriter out = new OutputStreamWriter(urlConn.getOutputStream());
      out.write( message, 0, message.length());
      out.flush();
      out.close();
      BufferedReader in = new BufferedReader( new InputStreamReader(urlConn.getInputStream()) );
    
      resp = "";
      String tempBuff = in.readLine();
      while( tempBuff != null )
      {
        resp += tempBuff;
        tempBuff = in.readLine();
      }
      in.close();
      // Lines are joined without separators, as in post.
      return resp;
    }
    catch( NoRouteToHostException e )
    {
      System.out.println("No Route to Host");
      return null;
    }
    catch( UnknownHostException e )
    {
      System.out.println("unknown host");
      return null;
    }
    catch( Exception e )
    {
      e.printStackTrace();
      return null;
    }
  }
  
  // Sends a lookup request to the server and returns a Ticket object.
  public static Ticket lookUpTicket( String code, String ignitionKey, DatabaseMarshall MARSHALL )
  {
    code = code.trim();
    String message = "";
    message = "state=lookup";
    message += "&ikey="+ignitionKey;
    message += "&code="+code;
    // Null (server unreachable) is treated as an empty reply, so both cases return null.
    Vector<String> returned = arrayPost( message, MARSHALL );
	if(returned == null)
	    returned = new Vector<String>(0);
	String[] data = new String[returned.size()];
    returned.copyInto(data);
    if( data.length > 0 && data[0].length() > 0 )
    {
      // Only the first line is used; it must hold at least 15 tab-separated fields (0 to 14), and
      // any extra fields are ignored.
      String[] tokens = data[0].split("\\t");
      if( tokens.length < 15 )
        return null;
      // Fields are passed out of order: 13 and 7 come before 3 and 4, and fields 5 and 6 merge as
      // "(5)-6", e.g. "555" and "1234" give "(555)-1234".
      Ticket ticket = new Ticket(tokens[0],tokens[1],tokens[2],tokens[13],tokens[7],tokens[3],tokens[4],"("+tokens[5]+")-"+tokens[6],tokens[8],tokens[9],
                                        tokens[10],tokens[11],tokens[12],tokens[14]);
      return ticket;
    }
    return null;
  }
  // This function checks the given code, ignitionKey, and gatename with the server
  // If the server cannot be reached or the mode is offline, the code is checked and redeemed locally
  // and queued as pending
  // When the server answers, any pending requests are sent as well
  // Returned string is "L" for local or "S" for server, followed immediately by the response
  public static String checkCode( String code, String ignitionKey, DatabaseMarshall MARSHALL )
  {
    String response = "";
    String message = "";
    String gatename = "";

    // The trimmed code is used for both the server message and the local lookup.
    code = code.trim();
    gatename = MARSHALL.getPreference("GATE_NAME");
    // A missing gate name returns before any counter, network or pending change.
    if( gatename.length() <= 0 )
      return "LNO GATE NAME";

    String operationalMode = MARSHALL.getPreference("OPERATIONAL_MODE");

    message = "state=redeem";
    message += "&ikey="+ignitionKey;
    message += "&code="+code;
    message += "&gatename="+gatename;
    // Only ONLINE mode contacts the server; any other mode value goes straight to the local path.
    if( operationalMode.equals("ONLINE") )
      response = post(message, MARSHALL);
    
    // if no online connection or operational mode is set to offline, then redeem code locally
    if( operationalMode.equals("ONLINE") && response != null && response.length() != 0 )
    {
      // Only an exact OK (any case, no surrounding spaces) redeems locally and counts; other
      // replies are still returned with the S prefix.
      if( response.toUpperCase().equals("OK") )
      {
        MARSHALL.redeemCode( code );
        String p = MARSHALL.getPreference("REDEEMED");
        int p_int = Integer.parseInt(p);
        p_int++;
        p = ""+p_int;
        MARSHALL.setPreference("REDEEMED", p);
      }
      String ret = "";
      // Pending entries are flushed after every non-empty server reply, not only after OK.
      int[] pendingPositions = MARSHALL.findPending();
      if( pendingPositions.length > 0 )
      {
        message = "state=pending";
        message += "&ikey="+ignitionKey;
        message += "&gatename="+gatename;
        message += "&payload=";
        for( int i = 0; i < pendingPositions.length; i++ )
        {
          String[] rec = MARSHALL.getPending(pendingPositions[i]);
          // The payload is code~time| per entry with a trailing bar, e.g. two entries give
          // "c1~t1|c2~t2|".
          message+=rec[0]+"~"+rec[1]+"|";
        }
        ret = post(message, MARSHALL);
        // Pending is cleared only on a trimmed OK; otherwise it is kept and resent on the next
        // online reply.
        if( ret != null && ret.trim().toUpperCase().equals("OK") )
        {
          System.out.println("Sent all pending tickets");
          MARSHALL.emptyPending();
        }
      }
      // The reply is upper-cased but not trimmed, e.g. "used" returns "SUSED".
      return "S"+response.toUpperCase();
    }
    // It is either set to offline or online was unavailable
    // So then the code is checked locally and, if valid, added to the pending

    // The local check result is returned with an L prefix; only OK redeems, counts and queues the
    // code.
    response = MARSHALL.checkCode(code);
    if( response.equals("OK") )
    {
      // Increment the redeemed count
      String p = MARSHALL.getPreference("REDEEMED");
      // REDEEMED must hold an integer or parseInt throws.
      int p_int = Integer.parseInt(p);
      p_int++;
      p = ""+p_int;
      MARSHALL.setPreference("REDEEMED", p);

      // Redeem locally and queue for the server
      MARSHALL.redeemCode(code);
      // The pending time is local clock time in this format, and the server receives it verbatim
      // in the payload.
      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      Date pendingTicketDate = new Date();
      MARSHALL.addPending( code, simpleDateFormat.format(pendingTicketDate) );
    }
    return "L"+response.toUpperCase();
  }
  // This function will find all the pending requests and send them if there are any
  // Returns whether the server accepted these
  public static String submitPending( String ignitionKey, DatabaseMarshall MARSHALL )
  {
    String message = "";
    String gatename = "";
    // this function checks any pending requests and sends them in the form (code)~(time)|(code2)~(time2)|...|
    String ret = "";
    // Pending is read before the gate-name check, but nothing is sent or cleared without a gate
    // name.
    int[] pendingPositions = MARSHALL.findPending();

    gatename = MARSHALL.getPreference("GATE_NAME");
    if( gatename.length() <= 0 )
      return "NO GATE NAME";

    if( pendingPositions.length > 0 )
    {
      message = "state=pending";
      message += "&ikey="+ignitionKey;
      message += "&gatename="+gatename;
      message += "&payload=";
      for( int i = 0; i < pendingPositions.length; i++ )
      {
        String[] rec = MARSHALL.getPending(pendingPositions[i]);
        message+=rec[0]+"~"+rec[1]+"|";
      }
      ret = post(message, MARSHALL);
      if( ret != null && ret.trim().toUpperCase().equals("OK") )
      {
        System.out.println("Sent all pending tickets");
        MARSHALL.emptyPending();
        return "PENDING TICKETS SENT";
      }
    }
    // This is also returned when nothing is pending, so it does not by itself mean a send failed.
    return "AN ERROR OCCURED";
  }
  /**
   * Returns true when local codes match the server count or the ignition is expired; false on an
   * unreachable server, an error reply or a count mismatch.
   */
  public static boolean fullSync( String ignitionKey, DatabaseMarshall marshall )
  {
    String message = "";
    // Pending redemptions are offered first, and the result of that send is not checked.
    submitPending( ignitionKey, marshall );

	// An expired ignition stops after the pending submit and leaves local codes untouched.
	if(marshall.getPreference("IGNITION_EXPIRED").equals("YES"))
	{
		return true;
	}
    message = "state=getallcodes";
    message += "&ikey="+ignitionKey;
    // now send it off
    Vector<String> result = arrayPost(message, marshall);
    if( result == null )
      return false;
	String[] data = new String[result.size()];
    result.copyInto(data);

    // if an error occured
    if( data.length > 0 && data[0].indexOf("error") == 0 )
      return false;
    // first position in array is the sequence number
    if( data.length > 0 && data[0].length() > 0 )
    {
      marshall.setPreference("SEQ_NUM", data[0].trim());
    }
    // The full reply, sequence line included, is handed to replaceCodes.
    marshall.replaceCodes(data);
    // Pending redemptions the server has not accepted above are kept, to be sent again later.
    if( marshall.findPending().length == 0 )
      marshall.emptyPending();
    int codes_counted = marshall.numCodes();
    
    //Now get the number of codes issued according to the server
    String returned="";
    message = "state=numissued";
    message += "&ikey="+ignitionKey;
    returned = post( message, marshall );
    if( returned == null )
    {
      returned = "0";
    }
    // An unreachable server, or a reply that is not a number, counts as 0, which mismatches unless
    // no codes are held.
    int server_codes_counted = parseCount(returned);
    // Both counts are stored before comparing, so they are kept even when false is returned.
    marshall.setPreference("CODES_COUNT", ""+codes_counted);
    marshall.setPreference("SERVER_CODES_COUNT", ""+server_codes_counted);
    if( codes_counted != server_codes_counted )
    {
        return false;
    }
    
    return true;
  }
  // The server's count of issued codes, surrounding spaces ignored; 0 when it isn't a number
  private static int parseCount( String returned )
  {
    try
    {
      return Integer.parseInt(returned.trim());
    }
    catch( NumberFormatException e )
    {
      return 0;
    }
  }
  public static boolean testServer( String server )
  {
    String message = "";
    message = "state=test";
    
    String resp = "";
    // server is a config.txt key such as PRIMARY or SECONDARY, not a host name.
    String host = getConfig(server);
    try
    {
      URL url = new URL("https://"+host+"/cgi-bin/accept.dll");
      
      URLConnection urlConn = url.openConnection();
      urlConn.setConnectTimeout(1500);
      
      urlConn.setDoInput(true);
      urlConn.setDoOutput(true);
      
      OutputStreamWriter out = new OutputStreamWriter(urlConn.getOutputStream());
      out.write( message, 0, message.length());
      out.flush();
      out.close();
      BufferedReader in = new BufferedReader( new InputStreamReader(urlConn.getInputStream()) );
      
      resp = "";
      String tempBuff = in.readLine();
      while( tempBuff != null )
      {
        resp += tempBuff;
        tempBuff = in.readLine();
      }
      in.close();
    }
    catch( NoRouteToHostException e )
    {
      System.out.println("No Route to Host");
      return false;
    }
    catch( UnknownHostException e )
    {
      // fall back to the secondary host
      if( server.equals("PRIMARY") )
      {
        // Only PRIMARY falls back, so the recursion stops after SECONDARY.
        return testServer( "SECONDARY" );
      }
      return false;
    }
    catch( Exception e )
    {
    }
    
    // Other failures leave resp empty and yield false. Success needs lowercase "ok" anywhere in
    // the reply; "OK" does not match.
    if( resp != null &&
        resp.trim().indexOf("ok") >= 0 )
    {
      return true;
    }
    return false;
  }
  public static void updateCount( DatabaseMarshall marshall, String ignitionKey )
  {
    String message="";
    String returned="";
    message = "state=numissued";
    message += "&ikey="+ignitionKey;
    returned = post( message, marshall );
    if( returned == null )
    {
      returned = "0";
    }
    // An unreachable server, or a reply that is not a number, gives 0.
    int server_codes_counted = parseCount(returned);
    marshall.setPreference("CODES_COUNT", ""+marshall.numCodes());
    marshall.setPreference("SERVER_CODES_COUNT", ""+server_codes_counted);
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date d = new Date();
    // LAST_SYNC is stamped even when the server was unreachable.
    marshall.setPreference("LAST_SYNC", simpleDateFormat.format(d));
    // The display reads e.g. "<time>,      120 / 125": the local code count, then the server
    // count.
    Gate.synchronizedValue.setText(simpleDateFormat.format(d)+",      "+marshall.numCodes()+" / "+server_codes_counted);
  }
  // Plays Extras/ignition.wav if present, otherwise creates the Extras directory
  public static void playIgnition()
  {

    // A missing Extras directory or clip plays nothing; mkdir only creates Extras and does nothing
    // when it already exists.
    File extraDirectory = new File("Extras");
    File clip = new File(extraDirectory, "ignition.wav");
    
    if(extraDirectory.isDirectory() && clip.exists()){
      try
      {
        //open the audio input stream
        InputStream in = new FileInputStream(clip);
        AudioStream stream = new AudioStream(in);
        // Playback is handed to AudioPlayer's shared player; this method does not wait for the
        // clip to finish.
        AudioPlayer.player.start(stream);
      }
      catch (FileNotFoundException e)
      {
        e.printStackTrace();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }else{
        extraDirectory.mkdir();
    }      
  }
  public static void playBadIgnition()
  {

    // Same rules as playIgnition, for bad_ignition.wav.
    File extraDirectory = new File("Extras");
    File clip = new File(extraDirectory, "bad_ignition.wav");
    
    if(extraDirectory.isDirectory() && clip.exists()){
      try
      {
        //open the audio input stream
        InputStream in = new FileInputStream(clip);
        AudioStream stream = new AudioStream(in);
        AudioPlayer.player.start(stream);
      }
      catch (FileNotFoundException e)
      {
        e.printStackTrace();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }else{
        extraDirectory.mkdir();
    }      
  }
  public static void playValid()
  {
    // Same rules as playIgnition, for valid.wav.
    File extraDirectory = new File("Extras");
    File clip = new File(extraDirectory, "valid.wav");
    
    if(extraDirectory.isDirectory() && clip.exists()){
      try
      {
        //open the audio input stream
        InputStream in = new FileInputStream(clip);
        AudioStream stream = new AudioStream(in);
        AudioPlayer.player.start(stream);
      }
      catch (FileNotFoundException e)
      {
        e.printStackTrace();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }else{
        extraDirectory.mkdir();
    }      
  }
  public static void playInvalid()
  {
    // Same rules as playIgnition, for invalid.wav.
    File extraDirectory = new File("Extras");
    File clip = new File(extraDirectory, "invalid.wav");
    
    if(extraDirectory.isDirectory() && clip.exists()){
      try
      {
        //open the audio input stream
        InputStream in = new FileInputStream(clip);
        AudioStream stream = new AudioStream(in);
        AudioPlayer.player.start(stream);
      }
      catch (FileNotFoundException e)
      {
        e.printStackTrace();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }else{
        extraDirectory.mkdir();
    }      
  }

  public static String getConfig( String name )
  {
    // first remove whitespace from the required string and create a file 
    name = name.trim().toUpperCase();
    File config = new File("config.txt");
    FileInputStream fileIn=null;
    try
    {
      fileIn = new FileInputStream( config );
      Scanner scanner = new Scanner(fileIn);
      // hasNext looks for a token, so the loop ends at trailing blank lines.
      while( scanner.hasNext() )
      {
        String line = scanner.nextLine();
        // Lines without '=' or starting with '=' are skipped.
        if( line.indexOf('=') > 0 )
        {
          String cur_name = line.substring(0, line.indexOf('=')).trim().toUpperCase();
          // The first matching line wins; the value is everything after the first '=', trimmed,
          // e.g. "host = a=b" gives "a=b".
          if( name.equals(cur_name) )
          {
            String value = line.substring(line.indexOf('=')+1).trim();
            fileIn.close();
            return value;
          }
        }
      }
      fileIn.close();
    }
    catch( FileNotFoundException e )
    {
      return null;
    }
    catch( IOException e )
    {
      return null;
    }
    
    // Null means a missing file or a missing key, so callers must supply their own default.
    return null;
  }
}
