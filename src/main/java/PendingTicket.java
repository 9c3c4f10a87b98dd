/*
 * Holds a pending redemption's code and time, and controls its own serialization so both values
 * are stored through Encryption and restored by decrypting them.
 */
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class PendingTicket implements Serializable
{
  private String code;
  private Object time;
  public PendingTicket( String c, Object t )
  {
    code = c;
    time = t;
  }
  public String getCode()
  {
    return code;
  }
  public Object getTime()
  {
    return time;
  }
  public void setCode( String c)
  {
    code = c;
  }
  public void setTime( Object t )
  {
    time = t;
  }
  private void writeObject( ObjectOutputStream out ) throws IOException
  {
    try
    {
      // Code is written before time, and readObject reads them back in this same order, so the two
      // methods must change together.
      out.writeObject(Encryption.encrypt(code));
      out.writeObject(Encryption.encrypt(time));
    }
    catch( IOException e )
    {
      System.err.println("IOException: "+e);
      // Rethrowing after printing makes the caller's serialization fail instead of the error being
      // swallowed.
      throw e;
    }
    
  }
  private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
  {
    try
    {
      // The stream must hold EncryptedObject values. Errors are printed and thrown on, so a failed
      // read gives no ticket.
      code = (String)Encryption.decrypt((EncryptedObject)in.readObject());
      time = Encryption.decrypt((EncryptedObject)in.readObject());
    }
    catch( IOException e )
    {
      System.err.println("IOException: "+e);
      throw e;
    }
    catch( ClassNotFoundException e )
    {
      System.err.println("ClassNotFoundException: "+e);
      throw e;
    }
    
  }
}
