/*
 * Captures what Memory.get prints to standard output and checks that it reads as used over total
 * heap in kilobytes, such as "1200KB/4096KB", with the used amount above zero and no more than the
 * total.
 */
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import static org.junit.Assert.*;

public class MemoryTest
{
  @Test
  public void getPrintsUsedOverTotalHeapInKB()
  {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut( new PrintStream( printed, true ) );
    try
    {
      Memory.get();
    }
    finally
    {
      // Restored in finally so that a throwing Memory.get still leaves later tests printing to the
      // console.
      System.setOut( out );
    }
    String[] kb = printed.toString().trim().split( "KB/" );
    long total = Runtime.getRuntime().totalMemory() / 1024;
    assertTrue( kb[1].endsWith( "KB" ) );
    long used = Long.parseLong( kb[0] );
    assertTrue( used > 0 && used <= Long.parseLong( kb[1].replace( "KB", "" ) ) );
    // The total is only required to lie within half of a fresh reading, since the heap can grow
    // between the print and this call.
    assertTrue( Math.abs( total - Long.parseLong( kb[1].replace( "KB", "" ) ) ) < total / 2 );
  }
}
