/*
 * Keeps a local database of preferences, ticket codes and pending codes in three tables under DAT,
 * each stored as .dat, .idx and .str files through static native record methods. The constructor
 * registers each table, defines its fields, opens it with the key, seeds default preferences and
 * asks the server for a CID. It then builds the multi-user, popup and update listener threads and
 * starts some of them according to the OPERATIONAL_MODE preference. Later methods look up a
 * table's registration number in REGISTRATION_NUMBERS and pass it to the native calls. Emptying,
 * backup and restore must close a table, change its files and then reopen it under the same
 * registration number.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.JTable;

/**
 * The instance holds only the ints returned by register; all reads and writes go through the
 * static native methods declared near the end, keyed by those ints.
 */
public class DatabaseMarshall {

    /**
     * MODE is compared against these values; the constructor maps the stored strings ONLINE,
     * STANDALONE and TEAMING onto them.
     */
    public static int ONLINE = 5;
    public static int STANDALONE = 6;
    public static int MULTI_USER = 7;
    /**
     * Built with the listen port and this marshall; its thread is started only in MULTI_USER mode.
     */
    private MultiUserListener MULTI_USER_LISTENER;
    public Thread MULTI_USER_LISTENER_THREAD;
    /**
     * The runnable is kept after its thread stops so that replaceCodes and rebuildUpdateListener
     * can wrap it in a new Thread.
     */
    private UpdateListener UPDATE_LISTENER;
    public Thread UPDATE_LISTENER_THREAD;
    /**
     * Kept for the same reason as UPDATE_LISTENER; rebuildPopupListener wraps it in a new Thread.
     */
    public PopupListener POPUP_LISTENER;
    public Thread POPUP_LISTENER_THREAD;
    /**
     * Starts as the constructor argument and is overwritten only when OPERATIONAL_MODE holds one
     * of the three recognised strings.
     */
    public int MODE;
    /**
     * Each popData row keeps a key in element 0 whose text after the first character must parse as
     * an int, because sortPops orders rows by it.
     */
    public Vector<String[]> popData, showingTickets;
    public Vector<String> showingRefs;
    public JTable POPUP_TABLE;
    /**
     * Twelve entries; sortPops uses this length as the highest pop key number it keeps.
     */
    public boolean functionLocked[];
    public DistributionPanel DISTRIBUTION_PANEL;
    
    /**
     * Holds only "PREFS", "CODES" and "PENDING". A lookup of any other name returns null, and the
     * following intValue call throws NullPointerException.
     */
    private HashMap<String, Integer> REGISTRATION_NUMBERS;
    /**
     * Passed to every open call, to both listeners and in the CID request as ikey.
     */
    public String KEY;
    
    /**
     * Relative paths, so both directories resolve against the process working directory.
     */
    private static File DATA_DIRECTORY = new File("DAT");
    private static File BACKUP_DIRECTORY = new File("BACKUP");
    
    /**************************************************************************\
    * DatabaseMarshall()
    * 
    * Constructor for DatabaseMarshall
    * (main working functions in this class)
    * 
    * INPUT:
    *  + port - port to use for listener 
    *  + mode - operational mode (ONLINE,STANDALONE,MULTI_USER)
    *  + key - encryption key
    *  + pt - interface reference to update pops
    *  + dp - interface reference to update counter
    * 
    * OUTPUT: NULL 
    * 
    \**************************************************************************/
    public DatabaseMarshall(int port, int mode, String key, JTable pt, DistributionPanel dp) {
        // Provisional only: it is replaced below once the OPERATIONAL_MODE preference has been
        // read.
        MODE = mode;
        popData = new Vector<String[]>();
        showingTickets = new Vector<String[]>();
	showingRefs = new Vector<String>();
        POPUP_TABLE = pt;
        functionLocked = new boolean[12];
        DISTRIBUTION_PANEL = dp;
        
        // Both directories are made before any table is registered, because the table files and
        // their backups live inside them.
        if (!DATA_DIRECTORY.isDirectory()) {
            DATA_DIRECTORY.mkdirs();
        }
        
        if (!BACKUP_DIRECTORY.isDirectory()) {
            BACKUP_DIRECTORY.mkdirs();
        }
        
        KEY = key;
        
        // Must exist before the first setDefaultPreference call, since every preference method
        // looks up "PREFS" here.
        REGISTRATION_NUMBERS = new HashMap<String, Integer>();
        
        /**
        * initialize settings database
        **/
        String filename = DATA_DIRECTORY + "/prefs";
        // register takes the path without an extension; createBackup shows that the table is kept
        // as prefs.dat, prefs.idx and prefs.str.
        REGISTRATION_NUMBERS.put("PREFS",register(filename));
        
        // NAME is the indexed field, and preferences are looked up by that name string through the
        // string overloads of getRecord and getPos.
        boolean[] indexed = {
            true, false
        };
        
        String[] field_name = {
            "NAME", "VALUE"
        };
        // Each table goes through register, define and open in that order, here and in
        // checkIgnitionKey.
        define(REGISTRATION_NUMBERS.get("PREFS").intValue(),indexed,field_name);
        // The third argument is the mkdir flag; all tables are opened with the same key.
        open(REGISTRATION_NUMBERS.get("PREFS").intValue(),key,true);
        
        /**
        * set database defaults
        **/
        setDefaultPreference("SEQ_NUM","0");
        // setDefaultPreference writes only names that are absent, so values saved in earlier runs
        // survive a restart.
        setDefaultPreference("GATE_NAME","");
        setDefaultPreference("GATE_NUMBER","");
        setDefaultPreference("LIVE_SYNC","OFF");
        setDefaultPreference("IGNITION_KEY","");
        setDefaultPreference("IGNITION_EXPIRED","NO");
        setDefaultPreference("CODES_COUNT","0");
        setDefaultPreference("SERVER_CODES_COUNT","0");
        setDefaultPreference("LAST_SYNC","");
        setDefaultPreference("LAST_BACKUP","");
        
        // A PRIMARY config value wins on every start. Otherwise both host preferences are reset to
        // the built-in default. Either way any stored HOST and BACK_HOST are overwritten.
        String tmp = Interactions.getConfig("PRIMARY");
	if (tmp != null) {
	    setDefaultPreference("HOST",tmp);
	    setDefaultPreference("BACK_HOST",tmp);
	    // setPreference updates a record at an existing position, so the default write just above
	    // guarantees the record is there first.
	    setPreference("HOST",tmp);
	    setPreference("BACK_HOST",tmp);
	} else {
	    setDefaultPreference("HOST","primary.gatehost.example");
	    setDefaultPreference("BACK_HOST","primary.gatehost.example");
	    setPreference("HOST","primary.gatehost.example");
	    setPreference("BACK_HOST","primary.gatehost.example");
	}
        
        setDefaultPreference("USED_HOST","NONE");
        setDefaultPreference("HOST_TYPE","NONE");
        setDefaultPreference("OPERATIONAL_MODE","ONLINE");
        setDefaultPreference("REDEEMED","0");
        
        setDefaultPreference("CID","");
        // ask the server for the CID
        String cid = Interactions.post("state=getc&ikey="+KEY,this);
        // A null reply leaves CID at whatever it held before: its stored value, or the default
        // written just above.
        if (cid!=null) {
            setPreference("CID",cid);
        }
        
        /**
        * initialize data database
        **/
        filename = DATA_DIRECTORY + "/codes";
        // The codes table has 15 fields. Field 1 holds "Y" once a code is redeemed and "N" when an
        // import gave no status.
        REGISTRATION_NUMBERS.put("CODES",register(filename));
        boolean[] indexed2 = {
            true,           // 0: CODE
            false,          // 1: STATUS
            true,           // 2: RREF
            true,           // 3: NAME
            true,           // 4: PHONE
            true,           // 5: EMAIL
            false,          // 6: ADDRESS
            false,          // 7: CITY
            false,          // 8: PROVINCE
            false,          // 9: COUNTRY
            false,          // 10: POSTAL
            false,          // 11: TICK_PRICE
            false,          // 12: TICK_NAME
            false,          // 13: DATE_REDEEMED
            false           // 14: Gatename
        };
        String[] field_name2 = {
            "CODE", "ATTENDANCE", "RREF", "NAME", "PHONE", "EMAIL", "ADDRESS", "CITY", "PROVINCE", "COUNTRY", "POSTAL", "TICK_PRICE", "TICK_NAME", "DATE_REDEEMED", "GATENAME"
        };
        // The field names differ from the inline comments at index 1, but define receives
        // field_name2 as written.
        define(REGISTRATION_NUMBERS.get("CODES").intValue(),indexed2,field_name2);
        open(REGISTRATION_NUMBERS.get("CODES").intValue(),key,true);
        
        /**
        * initialize pending database
        **/
        filename = DATA_DIRECTORY + "/pending";
        // A two-field table of codes and time strings, filled by addPending and cleared in bulk by
        // emptyPending.
        REGISTRATION_NUMBERS.put("PENDING",register(filename));
        boolean[] indexed3 = {
            true,           // 0: CODE
            false           // 1: TIME
        };
        String[] field_name3 = {
            "CODE", "TIME"
        };
        define(REGISTRATION_NUMBERS.get("PENDING").intValue(),indexed3,field_name3);
        open(REGISTRATION_NUMBERS.get("PENDING").intValue(),key,true);
        
        // create multi user listener
        MULTI_USER_LISTENER = new MultiUserListener(port,this);
        // Only built here; whether it starts is decided after the mode is read.
        MULTI_USER_LISTENER_THREAD = new Thread(MULTI_USER_LISTENER);
        
        // create polling thread
        POPUP_LISTENER = new PopupListener(this,KEY);
        POPUP_LISTENER_THREAD = new Thread(POPUP_LISTENER);
        
        // create updating thread
        UPDATE_LISTENER = new UpdateListener(this,KEY);
        UPDATE_LISTENER_THREAD = new Thread(UPDATE_LISTENER);
        
        // The stored value for multi-user is "TEAMING", not "MULTI_USER". For example a stored
        // "TEAMING" sets MODE to 7 and starts only the multi-user thread, while an unrecognised
        // string keeps the constructor's mode.
        if (getPreference("OPERATIONAL_MODE").equals("ONLINE")) {
            MODE = ONLINE;
        } else if (getPreference("OPERATIONAL_MODE").equals("STANDALONE")) {
            MODE = STANDALONE;
        } else if (getPreference("OPERATIONAL_MODE").equals("TEAMING")) {
            MODE = MULTI_USER;
        }
        
        // All three threads are built above. ONLINE mode starts the popup thread, and the update
        // thread too when LIVE_SYNC is ON; TEAMING (MULTI_USER) starts the multi-user thread.
        if (MODE == ONLINE) {
            // STANDALONE starts none of the three threads.
            POPUP_LISTENER_THREAD.start();
            if (getPreference("LIVE_SYNC").equals("ON")) {
                UPDATE_LISTENER_THREAD.start();
            }
        } else if (MODE == MULTI_USER) {
            MULTI_USER_LISTENER_THREAD.start();
        }
        
    }

    /**************************************************************************\
    * setPreference()
    * 
    * Sets a global preference
    * 
    * INPUT:
    *  + name - preference name
    *  + val - value of preference
    * 
    * OUTPUT: NULL
    * 
    \**************************************************************************/
    public void setPreference(String name, String val) {
        // The position is found through the indexed NAME field. The name should already exist,
        // which the constructor's default writes ensure for every name it seeds.
        int reg = REGISTRATION_NUMBERS.get("PREFS").intValue();
        int pos = getPos(reg,name);
        String[] record = new String[2];
        record[0] = name;
        // The whole two-field record is rewritten, name included, at the same position.
        record[1] = val;
        updateRecord(reg,pos,record);
    }

    /**************************************************************************\
    * getPreference()
    * 
    * Retrieves a global preference
    * 
    * INPUT:
    *  + name - preference name
    * 
    * OUTPUT: 
    *  + value of requested preference
    * 
    \**************************************************************************/
    public String getPreference(String name) {
        // Looks the record up by name and returns its value field. Callers should ask only for
        // names seeded through setDefaultPreference, since no null check is made here.
        int reg = REGISTRATION_NUMBERS.get("PREFS").intValue();
        String[] record = getRecord(reg,name);
        return record[1];
    }
    
    /**************************************************************************\
    * setDefaultPreference()
    * 
    * Sets a global preference if it does not exist yet
    * To be called in constructor prior to any setPreference/getPreference calls
    * 
    * INPUT:
    *  + name - preference name
    *  + val - value of preference
    * 
    * OUTPUT: NULL
    * 
    \**************************************************************************/
    public void setDefaultPreference(String name, String val) {
        // Searches for the name in field 0 with LIKE matching off on both fields. Any hit means
        // the preference already exists and its stored value is left alone.
        int reg = REGISTRATION_NUMBERS.get("PREFS").intValue();
        String[] record = new String[2];
        boolean[] like = new boolean[2];
        record[0] = name;
        like[0] = false;
        record[1] = "";
        like[1] = false;
        int[] results = find(reg,like,record);
        // The search array is reused as the record to write, now carrying the default value.
        record[0] = name;
        record[1] = val;
        if (results.length <= 0) {
            write(reg,record);
        }
    }
    
    /**************************************************************************\
    * emptyCodes()
    * 
    * Empties the codes database
    * 
    * INPUT: NULL
    * 
    * OUTPUT: NULL
    * 
    \**************************************************************************/
    public void emptyCodes() {
        // The table is closed before its files are deleted and reopened afterwards under the same
        // registration number. Preferences and pending records are not affected.
        int reg = REGISTRATION_NUMBERS.get("CODES").intValue();
        close(reg);
        File fdat = new File(DATA_DIRECTORY+"/codes.dat");
        File fidx = new File(DATA_DIRECTORY+"/codes.idx");
        try {
            fdat.delete();
            fidx.delete();
            // Empty files are recreated so that open starts the table from nothing.
            fdat.createNewFile();
            fidx.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        open(reg,KEY,true);
    }
    
    /**************************************************************************\
    * replaceCodes()
    * 
    * Completely replaces codes database with data from server
    * 
    * INPUT: 
    *  + data - array of code records from server (w/ data)
    * 
    * OUTPUT: NULL
    * 
    \**************************************************************************/
    public void replaceCodes(String[] data) {
        // In ONLINE mode the update thread is halted for the rebuild, and a fresh one is started
        // at the end.
        if (MODE == ONLINE) {
            UPDATE_LISTENER_THREAD.stop();
        }
        int codes = REGISTRATION_NUMBERS.get("CODES").intValue();
        close(codes);
        File fdat = new File(DATA_DIRECTORY+"/codes.dat");
        File fidx = new File(DATA_DIRECTORY+"/codes.idx");
        try {
            fdat.delete();
            fidx.delete();
            fdat.createNewFile();
            fidx.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        open(codes,KEY,true);
        String[] record = new String[15];
        String[] tokens;
        // data[0] is the server's sequence number and every later element is one code row. Unlike
        // setSeq, this overwrites SEQ_NUM even when the new value is lower.
        setPreference("SEQ_NUM",data[0]);
        for (int i=1;i<data.length;i++) {
            // The limit -1 keeps trailing empty fields, so an unredeemed code with no date or gate
            // still has 17 tokens.
            tokens = data[i].split("\\t", -1);
            // A malformed row is logged and skipped, and loading continues with the next row.
            if (tokens.length != 17) {
                System.out.println("Error #5898 with code ="+tokens[0]+" len="+tokens.length);
            }
            else {
                // Maps 17 tokens onto 15 fields: tokens 3 and 4 become NAME, tokens 5 and 6 become
                // PHONE, and every later token shifts down by two.
                record[0] = tokens[0];
                record[1] = tokens[1];
                if (record[1].length() <= 0) {
                    record[1] = "N";
                }
                record[2] = tokens[2];
                // First and last name are joined with a space; for example "Ann" and "Lee" become
                // "Ann Lee".
                record[3] = tokens[3]+" "+tokens[4];
                // The two phone parts are concatenated and then stripped to digits; for example
                // "(12)" and "345-67" become "1234567".
                record[4] = includeJustDigits(tokens[5]+tokens[6]);
                record[5] = tokens[7];
                record[6] = tokens[8];
                record[7] = tokens[9];
                record[8] = tokens[10];
                record[9] = tokens[11];
                record[10] = tokens[12];
                record[11] = tokens[13];
                record[12] = tokens[14];
                record[13] = tokens[15];
                record[14] = tokens[16];
                write(codes,record);
            }
        }
        // LIVE_SYNC is forced ON so that a later rebuildUpdateListener also restarts the thread. A
        // new Thread object is needed because a Java Thread cannot be started twice.
        if (MODE == ONLINE) {
            setPreference("LIVE_SYNC","ON");
            UPDATE_LISTENER_THREAD = new Thread(UPDATE_LISTENER);
            UPDATE_LISTENER_THREAD.start();
        }
    }

    /**************************************************************************\
    * checkCode()
    * 
    * Checks status of a code (validity)
    * 
    * INPUT: 
    *  + code - the code to check
    * 
    * OUTPUT:
    *  + "INVALID" - if the code is not valid
    *  + "DUPLICATE" - if the code has been used already
    *  + "OK" - if the code is OK
    * 
    \**************************************************************************/
    public String checkCode(String code) {
        // Only the CODE field carries a search value, and LIKE matching is off everywhere, so the
        // code is matched exactly.
        int reg = REGISTRATION_NUMBERS.get("CODES").intValue();
        String rec[] = new String[15];
        boolean like[] = new boolean[15];
        rec[0] = code;
        like[0] = false;
        rec[1] = "";
        like[1] = false;
        rec[2] = "";
        like[2] = false;
        rec[3] = "";
        like[3] = false;
        rec[4] = "";
        like[4] = false;
        rec[5] = "";
        like[5] = false;
        rec[6] = "";
        like[6] = false;
        rec[7] = "";
        like[7] = false;
        rec[8] = "";
        like[8] = false;
        rec[9] = "";
        like[9] = false;
        rec[10] = "";
        like[10] = false;
        rec[11] = "";
        like[11] = false;
        rec[12] = "";
        like[12] = false;
        rec[13] = "";
        like[13] = false;
        rec[14] = "";
        like[14] = false;
        int[] results = find(reg,like,rec);
        if (results.length <= 0) {
            return "INVALID";
        }
        // Only the first hit is examined when the code is stored more than once.
        rec = getRecord(reg,results[0]);
        // Only "Y" counts as used. "N" from an import and the empty status written by addCode both
        // give "OK".
        if (rec[1].equals("Y")) {
            return "DUPLICATE";
        }
        return "OK";
    }

    /**************************************************************************\
    * redeemCode()
    * 
    * Sets a code's status to REDEEMED (used)
    * This will add a code record if the code does not exist
    * 
    * INPUT:
    *  + code - the code to be redeemed
    * 
    * OUTPUT: NULL
    * 
    \**************************************************************************/
    public void redeemCode(String code) {
        int reg = REGISTRATION_NUMBERS.get("CODES").intValue();
        String[] rec;
        
        // An unknown code is first added as a blank record, and its position is looked up again so
        // that the new record can be marked. Redeeming therefore works offline for codes the
        // server never sent.
        int pos = getPos(reg,code); if (pos == -1) { addCode(code); pos = getPos(reg,code); }
        rec = getRecord(reg,pos);
        if (rec != null && rec[1]!="Y") {
            // Only the status field changes; every other field is written back exactly as it was
            // read.
            rec[1] = "Y";
            updateRecord(reg,pos,rec);
        }
    }

    /**************************************************************************\
    * addCode()
    * 
    * Given a code, creates code record
    * 
    * INPUT:
    *  + code - code to add
    * 
    * OUTPUT: NULL
    * 
    \**************************************************************************/
    public void addCode(String code) {
        int reg = REGISTRATION_NUMBERS.get("CODES").intValue();
        // All 15 slots are filled so that later updates see a full record. The empty status reads
        // as not redeemed in checkCode.
        String[] rec = new String[15];
        rec[0] = code;
        rec[1] = "";
        rec[2] = "";
        rec[3] = "";
        rec[4] = "";
        rec[5] = "";
        rec[6] = "";
        rec[7] = "";
        rec[8] = "";
        rec[9] = "";
        rec[10] = "";
        rec[11] = "";
        rec[12] = "";
        rec[13] = "";
        rec[14] = "";
        write(reg,rec);
    }

    /**************************************************************************\
    * deleteCode()
    * 
    * Deletes a given code record
    * 
    * INPUT:
    *  + code - code to delete
    * 
    * OUTPUT: NULL
    * 
    \**************************************************************************/
    public void deleteCode(String code) {
        int reg = REGISTRATION_NUMBERS.get("CODES").intValue();
        // Deletion works by position, so the code is first resolved to a position through its
        // indexed CODE field.
        deleteRecord(reg,getPos(reg,code));
    }

    /**************************************************************************\
    * buyCode()
    * 
    * Buys a code (adds it)
    * String passed to buyCode needs to be in a specific order
    * (tab separated, 17 fields)
    * 
    * INPUT:
    *  + data - data to create code record
    * 
    * OUTPUT: NULL 
    * 
    \**************************************************************************/
    public void buyCode(String data) {
        int reg = REGISTRATION_NUMBERS.get("CODES").intValue();
        String[] record = new String[15];
        // This uses the same 17-field layout as replaceCodes but with no length check. Fewer than
        // 17 tokens throws ArrayIndexOutOfBoundsException; trailing empty fields are kept.
        String[] tokens = data.split("\\t", -1);
        // Uses the same token-to-field mapping as replaceCodes, including the "N" default status
        // and the digits-only phone.
        record[0] = tokens[0];
        record[1] = tokens[1];
        if (record[1].length() <= 0) {
            record[1] = "N";
        }
        record[2] = tokens[2];
        record[3] = tokens[3]+" "+tokens[4];
        record[4] = includeJustDigits(tokens[5]+tokens[6]);
        record[5] = tokens[7];
        record[6] = tokens[8];
        record[7] = tokens[9];
        record[8] = tokens[10];
        record[9] = tokens[11];
        record[10] = tokens[12];
        record[11] = tokens[13];
        record[12] = tokens[14];
        record[13] = tokens[15];
        record[14] = tokens[16];
        // Works as an upsert: a missing code gets a blank record first, then the whole record is
        // overwritten, so buying an existing code replaces it instead of adding a duplicate.
        int pos = getPos(reg,record[0]); if (pos == -1) { addCode(record[0]); pos = getPos(reg,record[0]); }
        updateRecord(reg,pos,record);
    }

    /**************************************************************************\
    * getTicket()
    * 
    * Retrieves a ticket
    * 
    * INPUT:
    *  + code - code for ticket to retrieve
    * 
    * OUTPUT:
    *  + TicketRecord object
    * 
    \**************************************************************************/
    public TicketRecord getTicket(String code) {
        // An empty code returns null before any lookup, so callers must handle null.
        if (code.length() <= 0) {
            return null;
        }
        int reg = REGISTRATION_NUMBERS.get("CODES").intValue();
        // The raw 15-field array is handed to TicketRecord without any check here.
        return new TicketRecord(getRecord(reg,code));
    }

    /**************************************************************************\
    * getPos(String)
    * 
    * Retrieves a position in the codes database
    * 
    * INPUT:
    *  + code - code to retrieve position for
    * 
    * OUTPUT:
    *  + position
    * 
    \**************************************************************************/
    public int getPos(String code) {
        int reg = REGISTRATION_NUMBERS.get("CODES").intValue();
        // This overload and the int-argument getRecord below spare callers the registration number
        // and always use the codes table.
        return getPos(reg,code);
    }

    /**************************************************************************\
    * getTicket(int)
    * 
    * Retrieves a ticket
    * 
    * INPUT:
    *  + posit - position of code for ticket to retrieve
    * 
    * OUTPUT:
    *  + TicketRecord object
    * 
    \**************************************************************************/
    public TicketRecord getTicket(int posit) {
        int reg = REGISTRATION_NUMBERS.get("CODES").intValue();
        String[] rec = getRecord(reg,posit);
        return new TicketRecord(rec);
    }

    /**************************************************************************\
    * getRecord()
    * 
    * Retrieves a code record's data
    * 
    * INPUT:
    *  + posit - position of record to retrieve
    * 
    * OUTPUT:
    *  + array of record data
    * 
    \**************************************************************************/
    public String[] getRecord(int posit) {
        int reg = REGISTRATION_NUMBERS.get("CODES").intValue();
        return getRecord(reg,posit);
    }

    /**************************************************************************\
    * findTickets()
    * 
    * Finds tickets with specific critera
    * 
    * INPUT:
    *  + rref - reference code
    *  + name - ticketholder name
    *  + phone - ticketholder phone
    *  + email - ticketholder email
    * 
    * OUTPUT:
    *  + array of positions for code with certain details
    * 
    \**************************************************************************/
    public int[] findTickets(String rref, String name, String phone, String email) {
        // LIKE matching is set only on RREF, NAME, PHONE and EMAIL. Stored phones hold digits
        // only, so a formatted phone argument is compared against digits-only values.
        int reg = REGISTRATION_NUMBERS.get("CODES").intValue();
        String rec[] = new String[15];
        boolean like[] = new boolean[15];
        rec[0] = "";
        like[0] = false;
        rec[1] = "";
        like[1] = false;
        rec[2] = rref;
        like[2] = true;
        rec[3] = name;
        like[3] = true;
        rec[4] = phone;
        like[4] = true;
        rec[5] = email;
        like[5] = true;
        rec[6] = "";
        like[6] = false;
        rec[7] = "";
        like[7] = false;
        rec[8] = "";
        like[8] = false;
        rec[9] = "";
        like[9] = false;
        rec[10] = "";
        like[10] = false;
        rec[11] = "";
        like[11] = false;
        rec[12] = "";
        like[12] = false;
        rec[13] = "";
        like[13] = false;
        rec[14] = "";
        like[14] = false;
        return find(reg,like,rec);
    }
    
    /**************************************************************************\
    * findPending()
    * 
    * Finds pending codes
    * 
    * INPUT: NULL
    * 
    * OUTPUT:
    *  + array of positions of pending records
    * 
    \**************************************************************************/
    public int[] findPending() {
        // The positions returned here are meant for getPending.
        int reg = REGISTRATION_NUMBERS.get("PENDING").intValue();
        String rec[] = new String[2];
        boolean like[] = new boolean[2];
        rec[0] = "";
        like[0] = false;
        rec[1] = "";
        like[1] = false;
        return find(reg,like,rec);
    }
    
    /**************************************************************************\
    * getPending()
    * 
    * Retrieves pending record details
    * 
    * INPUT:
    *  + posit - position of pending record to retrieve
    * 
    * OUTPUT:
    *  + array of data
    * 
    \**************************************************************************/
    public String[] getPending(int posit) {
        int reg = REGISTRATION_NUMBERS.get("PENDING").intValue();
        return getRecord(reg,posit);
    }
    
    /**************************************************************************\
    * addPending()
    * 
    * Adds a pending record (for when server syncing is still pending)
    * 
    * INPUT:
    *  + code - code to add as pending
    *  + time - time pending information added
    * 
    * OUTPUT: NULL
    * 
    \**************************************************************************/
    public void addPending(String code, String time) {
        // The time is stored exactly as given; no format is checked or imposed.
        int reg = REGISTRATION_NUMBERS.get("PENDING").intValue();
        String[] rec = new String[2];
        rec[0] = code;
        rec[1] = time;
        write(reg,rec);
    }
    
    /**************************************************************************\
    * emptyPending()
    * 
    * Removes all pending records (and clears the backup directory)
    * 
    * INPUT: NULL
    * 
    * OUTPUT: NULL
    * 
    \**************************************************************************/
    public void emptyPending() {
        // Follows the same close, replace files, reopen pattern as emptyCodes.
        int reg = REGISTRATION_NUMBERS.get("PENDING").intValue();
        close(reg);
        File fdat = new File(DATA_DIRECTORY+"/pending.dat");
        File fidx = new File(DATA_DIRECTORY+"/pending.idx");
        try {
            fdat.delete();
            fidx.delete();
            // Every file in BACKUP goes, including the codes and prefs backups, not just pending
            // ones.
            File[] files = BACKUP_DIRECTORY.listFiles(); //get all the files from a directory
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
            // Recreates BACKUP in case it has gone missing, so that the next createBackup has
            // somewhere to write.
            BACKUP_DIRECTORY.mkdirs();
            fdat.createNewFile();
            fidx.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
        open(reg,KEY,true);
    }

    /**************************************************************************\
    * emptyAll()
    * 
    * Empties entire database
    * 
    * INPUT: NULL
    * 
    * OUTPUT: NULL
    * 
    \**************************************************************************/
    public void emptyAll() {
        // The prefs table is left intact, so settings such as SEQ_NUM and the hosts are kept.
        emptyCodes();
        emptyPending();
    }

    /**************************************************************************\
    * createBackup()
    * 
    * Backs up database into BACKUP/ directory
    * 
    * INPUT: NULL
    * 
    * OUTPUT: NULL
    * 
    \**************************************************************************/
    public void createBackup() {
        try {
            File fdat, fidx, fstr, bdat, bidx, bstr;
            // All three tables are closed before copying, so that no table is open while its files
            // are copied.
            int codes = REGISTRATION_NUMBERS.get("CODES").intValue();
            close(codes);
            int prefs = REGISTRATION_NUMBERS.get("PREFS").intValue();
            close(prefs);
            int pending = REGISTRATION_NUMBERS.get("PENDING").intValue();
            close(pending);
            fdat = new File(DATA_DIRECTORY+"/codes.dat");
            fidx = new File(DATA_DIRECTORY+"/codes.idx");
            fstr = new File(DATA_DIRECTORY+"/codes.str");
            bdat = new File(BACKUP_DIRECTORY+"/codes.dat");
            bidx = new File(BACKUP_DIRECTORY+"/codes.idx");
            bstr = new File(BACKUP_DIRECTORY+"/codes.str");
            // For each table the old backup files are deleted, recreated empty and then filled
            // with a copy of the live file. A missing live file leaves its backup empty, because
            // fileTransfer only prints the error.
            bdat.delete();
            bidx.delete();
            bstr.delete();
            bdat.createNewFile();
            bidx.createNewFile();
            bstr.createNewFile();
            fileTransfer(fdat,bdat);
            fileTransfer(fidx,bidx);
            fileTransfer(fstr,bstr);
            fdat = new File(DATA_DIRECTORY+"/prefs.dat");
            fidx = new File(DATA_DIRECTORY+"/prefs.idx");
            fstr = new File(DATA_DIRECTORY+"/prefs.str");
            bdat = new File(BACKUP_DIRECTORY+"/prefs.dat");
            bidx = new File(BACKUP_DIRECTORY+"/prefs.idx");
            bstr = new File(BACKUP_DIRECTORY+"/prefs.str");
            bdat.delete();
            bidx.delete();
            bstr.delete();
            bdat.createNewFile();
            bidx.createNewFile();
            bstr.createNewFile();
            fileTransfer(fdat,bdat);
            fileTransfer(fidx,bidx);
            fileTransfer(fstr,bstr);
            fdat = new File(DATA_DIRECTORY+"/pending.dat");
            fidx = new File(DATA_DIRECTORY+"/pending.idx");
            fstr = new File(DATA_DIRECTORY+"/pending.str");
            bdat = new File(BACKUP_DIRECTORY+"/pending.dat");
            bidx = new File(BACKUP_DIRECTORY+"/pending.idx");
            bstr = new File(BACKUP_DIRECTORY+"/pending.str");
            bdat.delete();
            bidx.delete();
            bstr.delete();
            bdat.createNewFile();
            bidx.createNewFile();
            bstr.createNewFile();
            fileTransfer(fdat,bdat);
            fileTransfer(fidx,bidx);
            fileTransfer(fstr,bstr);
            // The tables are reopened only after all nine copies have been attempted.
            open(codes,KEY,true); open(prefs,KEY,true); open(pending,KEY,true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**************************************************************************\
    * restore()
    * 
    * Restores database from a backup set
    * 
    * INPUT: NULL
    * 
    * OUTPUT:
    *  + false if there was no backup set to restore
    * 
    \**************************************************************************/
    public boolean restore() {
        // Without a backup set (none made yet, or cleared by emptyPending) the live tables are
        // left as they are, and false tells the caller nothing was restored.
        for (String table : new String[] {"codes", "prefs", "pending"}) {
            // Only the .dat file of each table is checked for a usable set; missing .idx or .str
            // backups are not checked.
            if (!new File(BACKUP_DIRECTORY+"/"+table+".dat").exists()) {
                return false;
            }
        }
        try {
            File fdat, fidx, fstr, bdat, bidx, bstr;
            int codes = REGISTRATION_NUMBERS.get("CODES").intValue();
            // This mirrors createBackup with the direction reversed: backup files are copied over
            // the live ones.
            close(codes);
            int prefs = REGISTRATION_NUMBERS.get("PREFS").intValue();
            close(prefs);
            int pending = REGISTRATION_NUMBERS.get("PENDING").intValue();
            close(pending);
            // Each live file is deleted, recreated empty and then overwritten with the matching
            // backup copy.
            fdat = new File(DATA_DIRECTORY+"/codes.dat");
            fidx = new File(DATA_DIRECTORY+"/codes.idx");
            fstr = new File(DATA_DIRECTORY+"/codes.str");
            bdat = new File(BACKUP_DIRECTORY+"/codes.dat");
            bidx = new File(BACKUP_DIRECTORY+"/codes.idx");
            bstr = new File(BACKUP_DIRECTORY+"/codes.str");
            fdat.delete();  
            fidx.delete();
            fstr.delete();
            fdat.createNewFile();
            fidx.createNewFile();
            fstr.createNewFile();
            fileTransfer(bdat,fdat);
            fileTransfer(bidx,fidx);
            fileTransfer(bstr,fstr);
            fdat = new File(DATA_DIRECTORY+"/prefs.dat");
            fidx = new File(DATA_DIRECTORY+"/prefs.idx");
            fstr = new File(DATA_DIRECTORY+"/prefs.str");
            bdat = new File(BACKUP_DIRECTORY+"/prefs.dat");
            bidx = new File(BACKUP_DIRECTORY+"/prefs.idx");
            bstr = new File(BACKUP_DIRECTORY+"/prefs.str");
            fdat.delete();
            fidx.delete();
            fstr.delete();
            fdat.createNewFile();
            fidx.createNewFile();
            fstr.createNewFile();
            fileTransfer(bdat,fdat);
            fileTransfer(bidx,fidx);
            fileTransfer(bstr,fstr);
            fdat = new File(DATA_DIRECTORY+"/pending.dat");
            fidx = new File(DATA_DIRECTORY+"/pending.idx");
            fstr = new File(DATA_DIRECTORY+"/pending.str");
            bdat = new File(BACKUP_DIRECTORY+"/pending.dat");
            bidx = new File(BACKUP_DIRECTORY+"/pending.idx");
            bstr = new File(BACKUP_DIRECTORY+"/pending.str");
            fdat.delete();
            fidx.delete();
            fstr.delete();
            fdat.createNewFile();
            fidx.createNewFile();
            fstr.createNewFile();
            fileTransfer(bdat,fdat);
            fileTransfer(bidx,fidx);
            fileTransfer(bstr,fstr);
            open(codes,KEY,true); open(prefs,KEY,true); open(pending,KEY,true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // true means only that a backup set was found; copy errors inside the try are printed, not
        // reported.
        return true;
    }

    /**
     * Returns the stored string unchanged, without parsing it.
     */
    public String getSeq() {
        return getPreference("SEQ_NUM");
    }

    public void setSeq(String seq) {
        // The sequence number only moves forward: passing "5" while "9" is stored changes nothing.
        // Text that does not parse as a long throws NumberFormatException.
        String s = getPreference("SEQ_NUM");
        // The comparison is numeric, so "10" replaces "9" and "0000000010" replaces "9".
        if (Long.parseLong(seq.trim()) > Long.parseLong(s.trim())) {
            setPreference("SEQ_NUM",seq);
        }
    }

    public String getGateName() {
        return getPreference("GATE_NAME");
    }

    public void setGateName(String name) {
        setPreference("GATE_NAME",name);
    }

    /**
     * Counts the records in the codes table only.
     */
    public int numCodes() {
        int reg = REGISTRATION_NUMBERS.get("CODES").intValue();
        return numRecs(reg);
    }
    
    public void rebuildPopupListener() {
        // Restarts the popup thread whatever the mode, unlike rebuildUpdateListener, which checks
        // LIVE_SYNC.
        POPUP_LISTENER_THREAD.stop();
        POPUP_LISTENER_THREAD = new Thread(POPUP_LISTENER);
        POPUP_LISTENER_THREAD.start();
    }
    
    public void rebuildUpdateListener() {
        // A new Thread always replaces the old one, but it is started only when LIVE_SYNC is ON,
        // so turning sync off and rebuilding leaves updates stopped.
        UPDATE_LISTENER_THREAD.stop();
        UPDATE_LISTENER_THREAD = new Thread(UPDATE_LISTENER);
        if (getPreference("LIVE_SYNC").equals("ON")) {
            UPDATE_LISTENER_THREAD.start();
        }
    }
    
    // orders pops by the number following the first character of their key
    public void sortPops() {
        // Builds a new vector by collecting the rows whose key number equals 0, then 1, up to
        // functionLocked.length. For example keys "a3" and "a1" end up in the order a1, a3. A row
        // whose number lies outside that range is not copied and is dropped.
        Vector<String[]> tmp = new Vector<String[]>();
        for (int i=0;i<=functionLocked.length;i++) {
            for (int j=0;j<popData.size();j++) {
                int fkey = Integer.parseInt(popData.get(j)[0].substring(1));
                if (fkey == i) {
                    tmp.add(popData.get(j));
                }
            }
        }
        // The field now points to a new vector, so anyone still holding the old reference keeps
        // the old order.
        popData = tmp;
    }

    /**
     * Native storage primitives. Every call after register takes the int it returned, and a table
     * must be defined and opened before it is read or written.
     */
    private static native int register(String filename);
    private static native boolean unregister(int reg);
    private static native boolean define(int reg, boolean[] indexed, String[] field_name);
    private static native boolean open(int reg, String key, boolean mkdir);
    private static native boolean close(int reg);
    /**
     * The returned int is ignored everywhere in this class.
     */
    private static native int write(int reg, String[] record);
    private static native String[] getRecord(int reg, int pos);
    private static native String[] getRecord(int reg, String key);
    private static native int getPos(int reg, String key);
    /**
     * like and record are parallel arrays with one slot per field, in the order given to define.
     */
    private static native int[] find(int reg, boolean[] like, String[] record);
    private static native boolean deleteRecord(int reg, int pos);
    private static native boolean updateRecord(int reg, int pos, String[] rec);
    private static native int numRecs(int reg);

    /**
     * Creates any missing .dat, .idx and .str files for the base name. It returns true whenever
     * creation does not throw, whether or not the files already existed.
     */
    private static boolean exists(String name) {
        File d = new File(name + ".dat");
        File i = new File(name + ".idx");
        File s = new File(name + ".str");
        try {
            d.createNewFile();
            i.createNewFile();
            s.createNewFile();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Errors are printed and not passed on, so createBackup and restore carry on with their next
     * file after a failed copy.
     */
    private static void fileTransfer(File source, File dest) {
        try {
            FileChannel inChannel = new FileInputStream(source).getChannel();
            FileChannel outChannel = new FileOutputStream(dest).getChannel();
            try {
                // transfer in chunks of 64Mb - 32Kb
                int maxCount = (64 * 1024 * 1024) - (32 * 1024);
                long size = inChannel.size();
                long position = 0;
                while (position < size) {
                    // transferTo may move fewer bytes than requested, so the position advances by
                    // the count it actually returned until the whole size is copied.
                    position += inChannel.transferTo(position, maxCount, outChannel);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            finally {
                // Both channels are closed even when the copy loop fails.
                if (inChannel != null)
                    inChannel.close();
                if (outChannel != null)
                    outChannel.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Keeps every character that Character.isDigit accepts, dropping spaces, brackets, dashes and
     * letters; for example "(12) 345-67" gives "1234567". Empty input returns an empty string.
     */
    public static String includeJustDigits(String phone) {
        String ret = "";
        for (int i=0;i<phone.length();i++) {
            if (Character.isDigit(phone.charAt(i))) { ret+=phone.charAt(i); }
        }
        return ret;
    }
    
    /**
     * Static, so a candidate key can be tested before any DatabaseMarshall exists. The prefs table
     * is opened with the candidate key k itself, and k is accepted only if the stored IGNITION_KEY
     * value equals k.
     */
    public static boolean checkIgnitionKey(String k) {
        if (!DATA_DIRECTORY.isDirectory()) {
            DATA_DIRECTORY.mkdirs();
        }
        
        String filename = DATA_DIRECTORY + "/prefs";
        int reg = register(filename);
        
        boolean[] indexed = {
            true, false
        };
        
        String[] field_name = {
            "NAME", "VALUE"
        };
        define(reg,indexed,field_name);
        open(reg,k,true);
        String[] rec = getRecord(reg,"IGNITION_KEY");
        // The table is closed and unregistered on both the success and failure paths, so no
        // registration outlives this check.
        if (rec != null && rec[1].equals(k)) { close(reg); unregister(reg); return true; }
        close(reg);
        unregister(reg);
        return false;
    }
    
}
