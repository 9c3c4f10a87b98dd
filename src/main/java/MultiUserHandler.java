import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;

public class MultiUserHandler implements Runnable
{
  private static int OK_SIGNAL = 100;
  private static int TEST_SIGNAL = 101;
  private static int REDEEM_SIGNAL = 102;
  Socket CLIENT_SOCKET;
  DatabaseMarshall DATABASE;
  ObjectOutputStream oos;
  ObjectInputStream ois;
  public MultiUserHandler( Socket client, DatabaseMarshall database )
  {
    CLIENT_SOCKET = client;
    DATABASE = database;
  }
  public void run()
  {
    try
    {
      // Just like servers, sockets can read and write information
      // so this program will do just that: write information to the outgoing outputstream
      // on the socket and then read back information from the incoming inputstream.
      oos = new ObjectOutputStream( CLIENT_SOCKET.getOutputStream() );
      ois = new ObjectInputStream( CLIENT_SOCKET.getInputStream() );
      // Get the first request
      int signal = ois.readInt();
      if( signal == TEST_SIGNAL )
      {
        test();
      }
      else if( signal == REDEEM_SIGNAL )
      {
        redeem();
      }
      oos.close();
      ois.close();
      CLIENT_SOCKET.close();
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
    finally
    {
      // Closing the socket also closes its streams when a failed read skipped the closes above.
      try { CLIENT_SOCKET.close(); } catch( IOException e ) {}
    }
  }
  /**
   * Both test and redeem answer only with OK_SIGNAL (100).
   */
  public void test() throws IOException
  {
    oos.writeInt(OK_SIGNAL);
    
  }
  public void redeem() throws IOException
  {
    oos.writeInt(OK_SIGNAL);
    
  }
}
