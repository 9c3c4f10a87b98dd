import java.io.Serializable;

/**
 * One used or deleted ticket code, as Database keeps it in used.dat and delete.dat.
 */
public class Code implements Serializable
{
  private String code;

  public Code( String c )
  {
    code = c;
  }

  public String getCode()
  {
    return code;
  }
}
