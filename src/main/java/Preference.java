import java.io.Serializable;

/**
 * One named setting in Database's prefs.dat; the value may be any serializable object.
 */
public class Preference implements Serializable
{
  private String name;
  private Object value;

  public Preference( String n, Object v )
  {
    name = n;
    value = v;
  }

  public String getName()
  {
    return name;
  }

  public Object getValue()
  {
    return value;
  }
}
