/*
 * Holds one ticket: its code, attendance flag, price and the holder's details. A ticket is either
 * code-only or a full record built from strings. Custom writeObject and readObject pass every
 * field through Encryption, so the serialized stream holds only the values returned by encrypt, in
 * a fixed order. Attendance is the only field that can change after construction.
 */
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Ticket implements Serializable
{
  //simple type = only the code is known, all other fields are blank
  private Boolean SIMPLE_TYPE;
  private String code;
  private Boolean attendance;
  private String referenceNumber;
  /**
   * Kept as a Double, so it is written to and read from the stream in boxed form.
   */
  private Double ticketPrice;
  private String email;
  private String firstName;
  private String lastName;
  private String phone;
  private String address;
  private String city;
  private String province;
  private String country;
  private String postal;
  private String ticketName;
  
  public Ticket( String ticketCode )
  {
    // In the code-only form every other field is blank and the price is 0.0, so each getter except
    // getCode returns a non-null value.
    this.SIMPLE_TYPE = true;
    this.code = ticketCode;
    this.attendance = false;
    this.referenceNumber = "";
    this.ticketPrice = 0.0;
    this.email = "";
    this.firstName = "";
    this.lastName = "";
    this.phone = "";
    this.address = "";
    this.city = "";
    this.province = "";
    this.country = "";
    this.postal = "";
    this.ticketName = "";
  }

  /**
   * The arguments follow the field order. All strings are kept as given, except that attend and
   * tickPrice are converted.
   */
  public Ticket( String cod, String attend, String ref, 
                 String tickPrice, String emailAddr, String fName,
                 String lName, String phoneNum, String addr, String cit,
                 String prov, String coun, String postalCode, String tickName )
  { //full record type
    this.SIMPLE_TYPE = false;
    this.code = cod;
    // Only the exact string "Y" marks attendance; "y", "N" and "" all give false, and a null
    // argument throws.
    if( attend.equals( "Y" ) )
    {
      this.attendance = true;
    }
    else
    {
      this.attendance = false;
    }
    this.referenceNumber = ref;
    // An empty price becomes 0.0 and "12.50" becomes 12.5. Any other non-numeric text throws
    // NumberFormatException.
    if( tickPrice.length() > 0 )
    {
      this.ticketPrice = Double.parseDouble(tickPrice);
    }
    else
    {
      this.ticketPrice = 0.0;
    }
    this.email = emailAddr;
    this.firstName = fName;
    this.lastName = lName;
    this.phone = phoneNum;
    this.address = addr;
    this.city = cit;
    this.province = prov;
    this.country = coun;
    this.postal = postalCode;
    this.ticketName = tickName;
  }

  /**
   * Unboxes SIMPLE_TYPE, which both constructors and readObject set.
   */
  public boolean getSimpleType()
  {
    return this.SIMPLE_TYPE;
  }

  public String getCode()
  {
    return this.code;
  }
  
  public boolean getAttendance()
  {
    return this.attendance;
  }

  public String getReferenceNumber()
  {
    return this.referenceNumber;
  }
  
  public double getTicketPrice()
  {
    return this.ticketPrice;
  }

  public String getEmail()
  {
    return this.email;
  }
  
  public String getFirstName()
  {
    return this.firstName;
  }

  public String getLastName()
  {
    return this.lastName;
  }
  
  public String getPhone()
  {
    return this.phone;
  }
  
  public String getAddress()
  {
    return this.address;
  }
  
  public String getCity()
  {
    return this.city;
  }

  public String getProvince()
  {
    return this.province;
  }
  
  public String getCountry()
  {
    return this.country;
  }
  
  public String getPostal()
  {
    return this.postal;
  }
  
  public String getTicketName()
  {
    return this.ticketName;
  }
  
  /**
   * Ticket state can change only through this setter.
   */
  public void setAttendance( boolean val )
  {
    this.attendance = val;
  }
  
  /**
   * The write order must match readObject field for field. Adding a field means adding it at the
   * same position in both, and older streams will not read. An IOException is printed and thrown
   * on, so the caller knows the stream is only partly written.
   */
  private void writeObject( ObjectOutputStream out ) throws IOException
  {
    try
    {
      // SIMPLE_TYPE and attendance go to encrypt as Boolean and ticketPrice as Double, and
      // readObject casts them back to exactly these types.
      out.writeObject(Encryption.encrypt(this.SIMPLE_TYPE));
      out.writeObject(Encryption.encrypt(this.code));
      out.writeObject(Encryption.encrypt(this.attendance));
      out.writeObject(Encryption.encrypt(this.referenceNumber));
      out.writeObject(Encryption.encrypt(this.ticketPrice));
      out.writeObject(Encryption.encrypt(this.email));
      out.writeObject(Encryption.encrypt(this.firstName));
      out.writeObject(Encryption.encrypt(this.lastName));
      out.writeObject(Encryption.encrypt(this.phone));
      out.writeObject(Encryption.encrypt(this.address));
      out.writeObject(Encryption.encrypt(this.city));
      out.writeObject(Encryption.encrypt(this.province));
      out.writeObject(Encryption.encrypt(this.country));
      out.writeObject(Encryption.encrypt(this.postal));
      out.writeObject(Encryption.encrypt(this.ticketName));
    }
    catch( IOException e )
    {
      System.err.println("IOException: " + e);
      throw e;
    }
  }

  /**
   * Reads the same 15 fields in the same order. Each must be an EncryptedObject, otherwise the
   * ClassCastException is not caught. An IOException that stops reading part way is printed and
   * thrown on, so no ticket with unset fields is returned.
   */
  private void readObject( ObjectInputStream in ) throws IOException, ClassNotFoundException
  {
    try
    {
      // Each decrypted value is cast to the type written at the same position, so a stream written
      // in another order fails with ClassCastException.
      SIMPLE_TYPE = (Boolean)Encryption.decrypt((EncryptedObject)in.readObject());
      code = (String)Encryption.decrypt((EncryptedObject)in.readObject());
      attendance = (Boolean)Encryption.decrypt((EncryptedObject)in.readObject());
      referenceNumber = (String)Encryption.decrypt((EncryptedObject)in.readObject());
      ticketPrice = (Double)Encryption.decrypt((EncryptedObject)in.readObject());
      email = (String)Encryption.decrypt((EncryptedObject)in.readObject());
      firstName = (String)Encryption.decrypt((EncryptedObject)in.readObject());
      lastName = (String)Encryption.decrypt((EncryptedObject)in.readObject());
      phone = (String)Encryption.decrypt((EncryptedObject)in.readObject());
      address = (String)Encryption.decrypt((EncryptedObject)in.readObject());
      city = (String)Encryption.decrypt((EncryptedObject)in.readObject());
      province = (String)Encryption.decrypt((EncryptedObject)in.readObject());
      country = (String)Encryption.decrypt((EncryptedObject)in.readObject());
      postal = (String)Encryption.decrypt((EncryptedObject)in.readObject());
      ticketName = (String)Encryption.decrypt((EncryptedObject)in.readObject());
    }
    catch( IOException e )
    {
      System.err.println("IOException: " + e);
      throw e;
    }
    catch( ClassNotFoundException e )
    {
      System.err.println("ClassNotFoundException: " + e);
      throw e;
    }
  }
}
