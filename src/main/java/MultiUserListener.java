/*
 * Accepts connections on one port and hands each socket, with the shared database, to a
 * MultiUserHandler on a new thread, so the loop goes back to accepting while a client is served.
 */
import java.net.ServerSocket;
import java.net.Socket;

public class MultiUserListener implements Runnable
{
  private ServerSocket SERVER_SOCKET;
  private int LISTENING_PORT;
  private DatabaseMarshall DATABASE;
  private boolean ON_CONDITION = true;
  public MultiUserListener( int port, DatabaseMarshall database )
  {
    DATABASE = database;
    LISTENING_PORT = port;
    try
    {
      // The port is bound in the constructor. A bind failure is printed, and run then returns at
      // once.
      SERVER_SOCKET = new ServerSocket( LISTENING_PORT );
    }
    catch( Exception e )
    {
      e.printStackTrace();
      ON_CONDITION = false;
    }
  }
  public void run()
  {
    // Only a bind failure clears this flag; an accept error is printed and the loop keeps
    // accepting.
    while( ON_CONDITION )
    {
      try
      {
        Socket clientSocket = SERVER_SOCKET.accept();
        MultiUserHandler handler = new MultiUserHandler(clientSocket, DATABASE);
        (new Thread(handler)).start();
      }
      catch( Exception e )
      {
        e.printStackTrace();
      }
    }
  }
}
