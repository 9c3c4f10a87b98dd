/**
 * Holds one ticket record as thirteen public strings, copied in order from a positional array:
 * code, attendance, reference, name, phone, email, address, city, province, country, postal code,
 * price and ticket name.
 */
public class TicketRecord
{
  public String CODE;
  public String ATTENDANCE;
  public String RREF;
  public String NAME;
  public String PHONE;
  public String EMAIL;
  public String ADDRESS;
  public String CITY;
  public String PROVINCE;
  public String COUNTRY;
  public String POSTAL;
  public String TICK_PRICE;
  public String TICK_NAME;
  
  public TicketRecord( String[] incomingArray )
  {
    // A null array or one shorter than 13 gives all-blank fields, and elements past index 12 are
    // ignored.
    if( incomingArray != null && incomingArray.length >= 13 )
    {
      this.CODE = incomingArray[0];
      this.ATTENDANCE = incomingArray[1];
      this.RREF = incomingArray[2];
      this.NAME = incomingArray[3];
      this.PHONE = incomingArray[4];
      this.EMAIL = incomingArray[5];
      this.ADDRESS = incomingArray[6];
      this.CITY = incomingArray[7];
      this.PROVINCE = incomingArray[8];
      this.COUNTRY = incomingArray[9];
      this.POSTAL = incomingArray[10];
      this.TICK_PRICE = incomingArray[11];
      this.TICK_NAME = incomingArray[12];
    }
    else //populate object fields with blanks
    {
      this.CODE = "";
      this.ATTENDANCE = "";
      this.RREF = "";
      this.NAME = "";
      this.PHONE = "";
      this.EMAIL = "";
      this.ADDRESS = "";
      this.CITY = "";
      this.PROVINCE = "";
      this.COUNTRY = "";
      this.POSTAL = "";
      this.TICK_PRICE = "";
      this.TICK_NAME = "";
    }
  }
}
