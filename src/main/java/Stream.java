import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public class Stream
{
  /**
   * Appends to the file so that one ObjectInputStream reads every object written so far: only an
   * empty file gets a stream header, later streams write a reset in its place.
   */
  public static ObjectOutputStream createAppendableObjectOutputStream( File file ) throws IOException
  {
    if( file.length() == 0 )
    {
      return new ObjectOutputStream( new FileOutputStream( file, true ) );
    }
    return new ObjectOutputStream( new FileOutputStream( file, true ) )
    {
      protected void writeStreamHeader() throws IOException
      {
        reset();
      }
    };
  }
}
