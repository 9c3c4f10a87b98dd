/**
 * Prints heap use as used/total kilobytes from the shared Runtime, where used means total minus
 * free.
 */
public class Memory
{
  public static void get()
  {
    long used = usedMemory();
    long total = totalMemory();
    // Integer division truncates, so 1500 bytes prints as 1KB.
    used /= 1024;
    total /= 1024;
    System.out.println(used+"KB/"+total+"KB");
  }
  private static long usedMemory()
  {
    return s_runtime.totalMemory() - s_runtime.freeMemory();
  }  
    
  private static long totalMemory()
  {
    return s_runtime.totalMemory();
  }  
    
  public static void runGC()
  {
    s_runtime.gc();
  }  
    
  
  private final static Runtime s_runtime = Runtime.getRuntime();
}
