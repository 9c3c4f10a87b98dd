/*
 * Keeps the ticket store as Java-serialized files under DATA and mirrors three of them in memory:
 * generated tickets in RAM_LIST, used codes in RAM_USED and deleted codes in RAM_DELETED. The
 * constructor assigns every static path and list, so a Database must be built before any static
 * method runs, and resetRamList then fills the lists from codes.dat, used.dat and delete.dat.
 * Single updates append to a file and its matching list together, while bulk replacement and the
 * empty methods rewrite or recreate the files. Preferences and pending tickets live only on disk
 * and are reread on each call. createBackup, restore and autoBackup copy files to and from
 * DATA/Backup and AUTO_BACKUP, recording each step in dataLOG.txt, while failures go to
 * errorLOG.txt.
 */
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;
import java.util.Vector;

public class Database {
	
	/**
	 * All paths are static and reassigned by each constructor call, so every instance and the
	 * static methods share one set of files. DATA holds the two logs, its Tickets and Preferences
	 * folders hold the .dat files, and AUTO_BACKUP sits beside DATA rather than inside it.
	 */
	private static File dataDirectory, ticketDirectory, preferencesDirectory, backupDirectory, autoBackupDirectory, prefs, codes, used, deleted, pending, dataLog, errorLog;
	
	// Use this formatter to format dates easily like this: simpleDateFormat.format(java.util.Date date);
	private static SimpleDateFormat simpleDateFormat;
	
	private static Vector<Ticket> RAM_LIST;			// Stores a list of all the generated codes
	private static Vector<Code> RAM_USED;		// Stores a list of all the used codes
	private static Vector<Code> RAM_DELETED;		// Stores a list of all the deleted codes
	private static String IGNITION_KEY;
	
	/**
	 * Order matters here: the log files are assigned before the first setPreference because its
	 * failure paths write to errorLOG.txt, and the lists are created before resetRamList replaces
	 * them with the file contents. OPERATIONAL_MODE, HOST and BACK_HOST are rewritten on every
	 * start, while AUTO_BACKUP is written only when no stored value exists.
	 */
	public Database(String KEY) {
		
		IGNITION_KEY = KEY;
		
		// Set the vector capacities (initial size) to an appropriate size...
		RAM_LIST = new Vector<Ticket>(0);
		RAM_USED = new Vector<Code>(0);
		RAM_DELETED = new Vector<Code>(0);
		
		// Instantiate the file objects used here
		dataDirectory = new File("DATA");
		autoBackupDirectory = new File("AUTO_BACKUP");
		dataLog = new File(dataDirectory, "dataLOG.txt");
		errorLog = new File(dataDirectory, "errorLOG.txt");
		ticketDirectory = new File(dataDirectory, "Tickets");
		preferencesDirectory = new File(dataDirectory, "Preferences");
		backupDirectory = new File(dataDirectory, "Backup");
		prefs = new File(preferencesDirectory, "prefs.dat");
		codes = new File(ticketDirectory, "codes.dat");
		used = new File(ticketDirectory, "used.dat");
		deleted = new File(ticketDirectory, "delete.dat");
		pending = new File(ticketDirectory, "pending.dat");
		
		// createBackup uses this formatter for the LAST_BACKUP value.
		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		//these are preferences that need to be set / updated every time the application starts up
		Preference operationalMode = new Preference("OPERATIONAL_MODE", true);
		this.setPreference(operationalMode);
		
		// Any missing folder or file is created before resetRamList opens it; a new zero-length
		// file makes the reader hit end of file on the stream header, which leaves that list
		// empty.
		checkFileSystem(prefs);
		checkFileSystem(codes);
		checkFileSystem(used);
		checkFileSystem(deleted);
		checkFileSystem(pending);
		
		resetRamList();
		
		Preference auto_bk_delay = this.getPreference("AUTO_BACKUP");
		// getPreference returns null both when the name is absent and when prefs.dat could not be
		// read, so either case stores the default.
		if(auto_bk_delay == null) {
			auto_bk_delay = new Preference("AUTO_BACKUP", 100);
			this.setPreference(auto_bk_delay);
		}

		String val = Interactions.getConfig("PRIMARY");
		// When the configuration gives no PRIMARY value, a built-in host name is stored instead.
		if(val == null) val = "primary.ticketing.example";
		this.setPreference(new Preference("HOST",val));

		// BACK_HOST is copied from the HOST value just stored, so both hold the same host after
		// construction.
		Preference backHost = this.getPreference("HOST");
		this.setPreference(new Preference("BACK_HOST", backHost.getValue()));
	}
	
	// this method counts all the tickets held in RAM_LIST
	public static int countCodes() {
		// The count includes attended tickets and tickets with no reference number, so it can
		// exceed what either getTicket returns.
		return RAM_LIST.size();
	}
	
	// this method looks a ticket up by its code; only tickets that have a reference number are returned
	public Ticket getTicket(String code) {
		// First, verify that a match exists
		code = code.trim();
		// Returns the first match in list order. A code held only by tickets with an empty
		// reference number gives null, as does no match; the code is trimmed but compared
		// case-sensitively.
		for(int i=0; i<RAM_LIST.size(); i++) {
			if(RAM_LIST.get(i).getCode().equals(code) && RAM_LIST.get(i).getReferenceNumber().length()>0) {
				return RAM_LIST.get(i);
			}
		}
		return null;
	}
	
	// this method not only takes reference number, but also orders a search by name, email and phone.  Any attribute left blank will not be used in the search.
	// this method will return a ticket array, which makes it easy to populate a list
	public Ticket[] getTicket(String r, String n, String p, String e) {
		r = r.trim();
		n = n.trim();
		p = p.trim();
		e = e.trim();
		Vector<Ticket> tickets = new Vector<Ticket>(0);
		tickets.removeAllElements();
		Ticket[] ret = null;
		
		String reference = "", name = "", temp_phone = "";
		char d = '0';
		String phone = "", temp_p = "", email = "";
		
		// Keeps only the digits of the phone criterion, so "(555) 123-4567" becomes "5551234567";
		// a criterion with no digits becomes empty and matches every phone.
		temp_p = p;
		p = "";
		for(int a=0; a<temp_p.length(); a++) {
			d = temp_p.charAt(a);
			if(d=='0' || d=='1' || d=='2' || d=='3' || d=='4' || d=='5' || d=='6' || d=='7' || d=='8' || d=='9') {
				p = p + d;
			}
		}
		r = r.toUpperCase();
		n = n.toUpperCase();
		e = e.toUpperCase();
		
		for(int i=0; i<RAM_LIST.size(); i++) {
			reference = RAM_LIST.get(i).getReferenceNumber().toUpperCase();
			// The first name appears on both sides of the last name, so either order matches as a
			// substring: first name AL and last name BO give "AL BO AL", which contains both "AL
			// BO" and "BO AL".
			name = RAM_LIST.get(i).getFirstName().toUpperCase() + " " + RAM_LIST.get(i).getLastName().toUpperCase() + " " + RAM_LIST.get(i).getFirstName().toUpperCase();
			temp_phone = RAM_LIST.get(i).getPhone();
			phone = "";
			// Stored phones are reduced to digits the same way, so punctuation in either value
			// does not affect the match.
			for(int a=0; a<temp_phone.length(); a++) {
				d = temp_phone.charAt(a);
				if(d=='0' || d=='1' || d=='2' || d=='3' || d=='4' || d=='5' || d=='6' || d=='7' || d=='8' || d=='9') {
					phone = phone + d;
				}
			}
			email = RAM_LIST.get(i).getEmail().toUpperCase();
			if(reference.indexOf(r)>=0 && name.indexOf(n)>=0 && phone.indexOf(p)>=0 && email.indexOf(e)>=0) {
				tickets.add(RAM_LIST.get(i));
			}
		}
		ret = new Ticket[tickets.size()];
		tickets.copyInto(ret);
		return ret;
	}
	
	/**
	 * Reads prefs.dat object by object and returns the first Preference whose name matches
	 * exactly. readObject signals the end of the stream with EOFException rather than null, so a
	 * name that is not found ends in that catch and falls through to return null; any read error
	 * also gives null after being logged.
	 */
	public Preference getPreference(String name) {
		checkFileSystem(prefs);
		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		try {
			fileIn = new FileInputStream(prefs);
			in = new ObjectInputStream(fileIn);
			Preference pref = (Preference) in.readObject();
			while(pref != null) {
				if(pref.getName().equals(name)) {
					in.close();
					fileIn.close();
					return pref;
				}
				pref = (Preference) in.readObject();
			}
			in.close();
			fileIn.close();
		}catch(EOFException e) {
			// A zero-length prefs.dat fails while the ObjectInputStream reads its header, leaving
			// in null, hence the null check before closing.
			try {
				if(in != null) in.close();
				fileIn.close();
			}catch(Exception ex) {}
		}catch(FileNotFoundException e) {
			writeToErrorLog("File Not Found Exception:\n" + e + "\n\n");
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}catch(ClassNotFoundException e) {
			writeToErrorLog("Class Not Found Exception:\n" + e + "\n\n");
		}
		return null;
	}
	
	// This method is for setting a pre-existing preference value or simply an operational preference.
	public void setPreference(Preference newPref) {
		// Loads every stored preference, replaces each entry with the same name (all of them if
		// duplicates exist) or appends newPref, and rewrites the whole file through one new
		// ObjectOutputStream, so the result holds a single stream header. If the read stops on an
		// error, only the entries read before it, plus newPref, are written back.
		String name = newPref.getName();
		Vector<Preference> pref_list = new Vector<Preference>(0);
		checkFileSystem(prefs);
		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		// Load the preferences file into an Object Input Stream and store the list of preferences in a Vector named pref_list
		try {
			fileIn = new FileInputStream(prefs);
			in = new ObjectInputStream(fileIn);
			Preference pref = (Preference) in.readObject();
			while(pref != null) {
				pref_list.add(pref);
				pref = (Preference) in.readObject();
			}
			in.close();
			fileIn.close();
		}catch(EOFException e) {
			try {
				if(in != null) in.close();
				fileIn.close();
			}catch(Exception ex) {}
		}catch(FileNotFoundException e) {
			writeToErrorLog("File Not Found Exception:\n" + e + "\n\n");
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}catch(ClassNotFoundException e) {
			writeToErrorLog("Class Not Found Exception:\n" + e + "\n\n");
		}
		boolean found = false;
		// If the name of the new preference already exists, replace the preference with the new one and don't forget to change "found" to true
		for(int i=0; i<pref_list.size(); i++) {
			if(pref_list.get(i).getName().equals(name)) {
				pref_list.set(i, newPref);
				found = true;
			}
		}
		// If the name of the new preference was not found, add the new preference to the list as if it were a new feature.
		if(!found) pref_list.add(newPref);
		// Finally, write the entire list back to the disk in its new form
		checkFileSystem(prefs);
		try {
			// The false flag truncates prefs.dat, so the list replaces the old contents rather
			// than following them.
			FileOutputStream fileOut = new FileOutputStream(prefs, false);
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			for(int i=0; i<pref_list.size(); i++) {
				out.writeObject(pref_list.get(i));
				out.flush();
			}
			out.close();
			fileOut.close();
		}catch(FileNotFoundException e) {
			writeToErrorLog("File Not Found Exception:\n" + e + "\n\n");
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}
	}
	
	// This method will return a String value containing one of three responses:
	// "OK"
	// "DUPLICATE"
	// "INVALID"
	public static String checkCode(String code) {
		// First, verify that a match exists
		int exists_in_codes_count = 0;
		int exists_in_used_count = 0;
		int exists_in_deleted_count = 0;
		// Only unattended tickets in RAM_LIST count, and the code is compared exactly, without
		// trimming, against all three lists.
		for(int i=0; i<RAM_LIST.size(); i++) {
			if(RAM_LIST.get(i).getCode().equals(code) && !RAM_LIST.get(i).getAttendance()) {
				exists_in_codes_count++;
			}
		}
		for(int i=0; i<RAM_USED.size(); i++) {
			if(RAM_USED.get(i).getCode().equals(code)) {
				exists_in_used_count++;
			}
		}
		for(int i=0; i<RAM_DELETED.size(); i++) {
			if(RAM_DELETED.get(i).getCode().equals(code)) {
				exists_in_deleted_count++;
			}
		}
		// A code is OK while it has more unattended ticket entries than used plus deleted records.
		// For example, two RAM_LIST entries and one used record give 2 > 1, so OK; a second use
		// gives 2 <= 2, so DUPLICATE. A code with no unattended ticket is INVALID whatever the
		// other lists hold.
		if(exists_in_codes_count==0) return "INVALID";
		if(exists_in_codes_count > exists_in_used_count + exists_in_deleted_count) {
			return "OK";
		}else if(exists_in_codes_count <= exists_in_used_count + exists_in_deleted_count) {
			return "DUPLICATE";
		}
		return "INVALID";
	}
	
	/**
	 * Pending tickets are kept only on disk, so each call rereads pending.dat in full and returns
	 * a new array, empty when the file is empty or unreadable and holding the entries read before
	 * any error.
	 */
	public static PendingTicket[] getPending() {
		Vector<PendingTicket> array = new Vector<PendingTicket>(0);
		PendingTicket[] data = null;
		checkFileSystem(pending);
		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		try {
			fileIn = new FileInputStream(pending);
			in = new ObjectInputStream(fileIn);
			PendingTicket ticket = (PendingTicket) in.readObject();
			while(ticket != null) {
				array.add(ticket);
				ticket = (PendingTicket) in.readObject();
			}
			in.close();
			fileIn.close();
		}catch(EOFException e) {
			try{
				if(in != null) in.close();
				fileIn.close();
			}catch(Exception ex) {}
		}catch(FileNotFoundException e) {
			writeToErrorLog("File Not Found Exception:\n" + e + "\n\n");
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}catch(ClassNotFoundException e) {
			writeToErrorLog("Class Not Found Exception:\n" + e + "\n\n");
		}
		data = new PendingTicket[array.size()];
		array.copyInto(data);
		return data;
	} 
	
	/**
	 * Appends one record to pending.dat; no in-memory list mirrors it, so getPending is the way to
	 * read it back.
	 */
	public static void setPending(PendingTicket ticket) {
		checkFileSystem(pending);
		try {
			ObjectOutputStream out = Stream.createAppendableObjectOutputStream(pending);
			out.writeObject(ticket);
			out.flush();
			out.close();
		}catch(FileNotFoundException e) {
			writeToErrorLog("File Not Found Exception:\n" + e + "\n\n");
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}
	}
	
	/**
	 * The trimmed code is written to used.dat before it is added to RAM_USED, so a failed write
	 * leaves memory unchanged. Recording the same code twice stores two uses, which checkCode
	 * counts separately.
	 */
	public static void useCode(String code) {
		checkFileSystem(used);
		try {
			ObjectOutputStream out = Stream.createAppendableObjectOutputStream(used);
			out.writeObject(new Code(code.trim()));
			RAM_USED.add(new Code(code.trim()));
			out.flush();
			out.close();
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}
	}
	
	/**
	 * Follows the same steps as useCode for delete.dat and RAM_DELETED; checkCode counts a
	 * deletion exactly like a use.
	 */
	public static void deleteCode(String code) {
		checkFileSystem(deleted);
		try {
			ObjectOutputStream out = Stream.createAppendableObjectOutputStream(deleted);
			out.writeObject(new Code(code.trim()));
			RAM_DELETED.add(new Code(code.trim()));
			out.flush();
			out.close();
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}
	}
	
	/**
	 * Builds a ticket from the code alone, without trimming it, and appends it to codes.dat and
	 * RAM_LIST.
	 */
	public static void addCode(String code) {
		checkFileSystem(codes);
		try {
			ObjectOutputStream out = Stream.createAppendableObjectOutputStream(codes);
			Ticket ticket = new Ticket(code);
			out.writeObject(ticket);
			RAM_LIST.add(ticket);
			out.flush();
			out.close();
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}
	}
	
	/**
	 * Expects at least 15 tab-separated fields, field 0 being the code; fields 5 and 6 form the
	 * phone, so "123" and "4567" give "(123)-4567". String.split drops trailing empty fields, so a
	 * line ending in blank fields can come up short, and the resulting
	 * ArrayIndexOutOfBoundsException is not an IOException, so it leaves this method to the
	 * caller.
	 */
	public static void buyCode(String info) {
		checkFileSystem(codes);
		try {
			String[] tokens = info.split("\\t");
			Ticket ticket = new Ticket(tokens[0], tokens[1], tokens[2], tokens[13], tokens[7], tokens[3], tokens[4], "("+tokens[5]+")-"+tokens[6], tokens[8], tokens[9], tokens[10], tokens[11], tokens[12], tokens[14]);
			// Opened once the line has been read, so a short line leaves no stream open.
			ObjectOutputStream out = Stream.createAppendableObjectOutputStream(codes);
			out.writeObject(ticket);
			RAM_LIST.add(ticket);
			out.flush();
			out.close();
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}
	}
	
	// this method takes in an array of data that has already been trimmed and stripped of extraneous information
	public static void commitUpdates(String[] data) {
		// Entry 0 is skipped. Each other entry starts with a one-letter action: R records a use, D
		// a deletion, A adds a bare code, and B buys a ticket and then marks its code used; any
		// other letter is ignored. For example "RABC123" prints "updating : RABC12" and calls
		// useCode("ABC123").
		for(int i=1; i<data.length; i++) {
			try {
				// A malformed entry is logged by the catch below and skipped; the rest of the batch
				// is still applied.
				System.out.println("updating : " + data[i].substring(0, Math.min(6, data[i].length())));
				// An empty entry throws at charAt(0) and is logged and skipped like any other
				// malformed one.
				if(data[i].charAt(0) == 'R') {
					useCode(data[i].substring(1));
				}else if(data[i].charAt(0) == 'D') {
					deleteCode(data[i].substring(1));
				}else if(data[i].charAt(0) == 'A') {
					addCode(data[i].substring(1));
				}else if(data[i].charAt(0) == 'B') {
					buyCode(data[i].substring(1));
					// Field 0 of the buy line is the code, so the purchase is stored and at once
					// counted as one use; if buyCode throws, this use is skipped too.
					String[] tokens = data[i].substring(1).split("\\t");
					useCode(tokens[0]);
				}
			}catch(Exception e) {
				writeToErrorLog("Update Exception:\n" + data[i] + "\n" + e + "\n\n");
			}
		}
	}
	
	// this method takes a list of tab separated ticket lines (the first entry is skipped)
	// it will simply take the data, then write to a codes.dat file and replace the old one
	public void replaceCodes(String[] data) {
		// Only codes.dat is rewritten; RAM_LIST keeps its old contents until resetRamList reloads
		// the file. Rows use the same 15-field layout as buyCode, and a short row throws out of
		// this method after the rows before it were written.
		checkFileSystem(codes);
		try {
			FileOutputStream fileOut = new FileOutputStream(codes, false);
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			Ticket ticket = null;
			for(int i=1; i<data.length; i++) {
				String[] tokens = data[i].split("\\t");
				ticket = new Ticket(tokens[0], tokens[1], tokens[2], tokens[13], tokens[7], tokens[3], tokens[4], "("+tokens[5]+")-"+tokens[6], tokens[8], tokens[9], tokens[10], tokens[11], tokens[12], tokens[14]);
				out.writeObject(ticket);
				// reset discards the stream's table of already-written objects so the tickets
				// written so far are no longer held by it; this happens after rows 2500, 5000 and
				// so on.
				if(i%2500==0) {
					out.flush();
					out.reset();
					Memory.runGC();
				}
			}
			Date date = new Date();
			writeToDataLog(date.toString() + "\tREPLACED\tcodes.dat");
			out.flush();
			out.close();
			fileOut.close();
		}catch(FileNotFoundException e) {
			writeToErrorLog("File Not Found Exception:\n" + e + "\n\n");
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}
	}
	// this method should delete the codes.dat file, kind of an empty stage, then it will remove all codes from RAM_LIST and run the garbaage collection
	public void emptyCodes() {
		// Deletes codes.dat, logs it, clears RAM_LIST and recreates codes.dat as a zero-length
		// file, which the readers treat as empty.
		checkFileSystem(codes);
		try {
			codes.delete();
			Date date = new Date();
			writeToDataLog(date.toString() + "\tDELETED\tcodes.dat");
			RAM_LIST.removeAllElements();
			Memory.runGC();
			codes.createNewFile();
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}
	}
	
	// this method should delete the used.dat file, kind of an empty stage
	public void emptyUsed() {
		// Same steps as emptyCodes for used.dat and RAM_USED, so checkCode no longer sees any
		// earlier use.
		checkFileSystem(used);
		try {
			used.delete();
			Date date = new Date();
			writeToDataLog(date.toString() + "\tDELETED\tused.dat");
			RAM_USED.removeAllElements();
			Memory.runGC();
			used.createNewFile();
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}
	}
	
	// this method should delete the deleted.dat file, kind of an empty stage
	public void emptyDeleted() {
		// Clears delete.dat and RAM_DELETED, so codes deleted earlier stop counting against
		// checkCode.
		checkFileSystem(deleted);
		try {
			deleted.delete();
			Date date = new Date();
			writeToDataLog(date.toString() + "\tDELETED\tdeleted.dat");
			RAM_DELETED.removeAllElements();
			deleted.createNewFile();
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}
	}
	
	public void emptyPending() {
		// Pending tickets have no in-memory list, so only the file is deleted and recreated empty.
		checkFileSystem(pending);
		try {
			pending.delete();
			Date date = new Date();
			writeToDataLog(date.toString() + "\tDELETED\tpending.dat");
			pending.createNewFile();
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}
	}
	
	// this method should clear all the vectors containing code information and then read the information from the data files directly
	public void resetRamList() {
		// Rebuilds all three lists from codes.dat, used.dat and delete.dat, in that order. Each
		// file is read in its own try, so a failure leaves that list with the entries read before
		// it and the others still load. Only codes.dat is created here if missing; a missing
		// used.dat or delete.dat is logged and its list stays empty.
		checkFileSystem(codes);
		// The old lists are dropped before Memory.runGC so they are unreachable while the new ones
		// fill.
		RAM_LIST = null;
		RAM_USED = null;
		RAM_DELETED = null;
		Memory.runGC();
		RAM_LIST = new Vector<Ticket>();
		RAM_USED = new Vector<Code>();
		RAM_DELETED = new Vector<Code>();
		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		try {
			fileIn = new FileInputStream(codes);
			in = new ObjectInputStream(fileIn);
			Ticket ticket = (Ticket) in.readObject();
			while(ticket != null) {
				RAM_LIST.add(ticket);
				ticket = (Ticket) in.readObject();
			}
			in.close();
			fileIn.close();
		}catch(EOFException e) {
			try{
				if(in != null) in.close();
				fileIn.close();
			}catch(Exception ex) {}
		}catch(FileNotFoundException e) {
			writeToErrorLog("File Not Found Exception:\n" + e + "\n\n");
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}catch(ClassNotFoundException e) {
			writeToErrorLog("Class Exception:\n" + e + "\n\n");
		}
		
		fileIn = null;
		in = null;
		Memory.runGC();
		Memory.runGC();
		
		try {
			fileIn = new FileInputStream(used);
			in = new ObjectInputStream(fileIn);
			Code used_code = (Code) in.readObject();
			while(used_code != null) {
				RAM_USED.add(used_code);
				used_code = (Code) in.readObject();
			}
			in.close();
			fileIn.close();
		}catch(EOFException e) {
			try{
				if(in != null) in.close();
				fileIn.close();
			}catch(Exception ex) {}
		}catch(FileNotFoundException e) {
			writeToErrorLog("File Not Found Exception:\n" + e + "\n\n");
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}catch(ClassNotFoundException e) {
			writeToErrorLog("Class Exception:\n" + e + "\n\n");
		}
		
		fileIn = null;
		in = null;
		Memory.runGC();
		Memory.runGC();
		
		try {
			fileIn = new FileInputStream(deleted);
			in = new ObjectInputStream(fileIn);
			Code deleted_code = (Code) in.readObject();
			while(deleted_code != null) {
				RAM_DELETED.add(deleted_code);
				deleted_code = (Code) in.readObject();
			}
			in.close();
			fileIn.close();
		}catch(EOFException e) {
			try{
				if(in != null) in.close();
				fileIn.close();
			}catch(Exception ex) {}
		}catch(FileNotFoundException e) {
			writeToErrorLog("File Not Found Exception:\n" + e + "\n\n");
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}catch(ClassNotFoundException e) {
			writeToErrorLog("Class Not Found Exception:\n" + e + "\n\n");
		}
		fileIn = null;
		in = null;
		Memory.runGC();
		Memory.runGC();
	}
	
	// CAUTION : this function will DELETE and recreate each of the data files ENTIRELY
	public void completeEmpty() {
		// Deletes and recreates codes.dat, used.dat, delete.dat and pending.dat and clears the
		// three lists; prefs.dat and both logs are kept, and each deletion adds a data log line.
		System.out.println("emptying database");
		checkFileSystem(codes);
		checkFileSystem(used);
		checkFileSystem(deleted);
		checkFileSystem(pending);
		checkFileSystem(dataLog);
		codes.delete();
		Date date = new Date();
		writeToDataLog(date.toString() + "\tDELETED\tcodes.dat");
		RAM_LIST.removeAllElements();
		used.delete();
		date = new Date();
		writeToDataLog(date.toString() + "\tDELETED\tused.dat");
		RAM_USED.removeAllElements();
		deleted.delete();
		date = new Date();
		writeToDataLog(date.toString() + "\tDELETED\tdeleted.dat");
		RAM_DELETED.removeAllElements();
		pending.delete();
		date = new Date();
		writeToDataLog(date.toString() + "\tDELETED\tpending.dat");
		// These checks recreate the deleted files as zero-length files, which the readers treat as
		// empty.
		checkFileSystem(codes);
		checkFileSystem(used);
		checkFileSystem(deleted);
		checkFileSystem(pending);
		Memory.runGC();
	}
	
	
	// this method creates a manual backup, and can be called whenever anyone sees fit or necessary
	// it will overwrite the existing contents of the backup files, so use with caution
	@SuppressWarnings("resource")
	public void createBackup() {
		// The codes, used and deleted backups are written from the in-memory lists, not from the
		// .dat files; pending and prefs are copied record by record from disk, and the two logs
		// line by line.
		File codes_backup = new File(backupDirectory, "codes.backup");
		File used_backup = new File(backupDirectory, "used.backup");
		File deleted_backup = new File(backupDirectory, "deleted.backup");
		File pending_backup = new File(backupDirectory, "pending.backup");
		File dataLog_backup = new File(backupDirectory, "dataLOG.backup");
		File errorLog_backup = new File(backupDirectory, "errorLOG.backup");
		File prefs_backup = new File(backupDirectory, "prefs.backup");
		// Creating any missing source or backup file first lets each FileInputStream below open an
		// existing file.
		checkFileSystem(codes);
		checkFileSystem(used);
		checkFileSystem(deleted);
		checkFileSystem(pending);
		checkFileSystem(dataLog);
		checkFileSystem(errorLog);
		checkFileSystem(prefs);
		checkFileSystem(codes_backup);
		checkFileSystem(used_backup);
		checkFileSystem(deleted_backup);
		checkFileSystem(pending_backup);
		checkFileSystem(dataLog_backup);
		checkFileSystem(errorLog_backup);
		checkFileSystem(prefs_backup);
		// First, lets create the codes back up
		try {
			FileOutputStream fileOut = new FileOutputStream(codes_backup, false);
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			for(int i=0; i<RAM_LIST.size(); i++) {
				out.writeObject(RAM_LIST.get(i));
				out.flush();
			}
			out.close();
			fileOut.close();
			Date date = new Date();
			writeToDataLog(date.toString() + "\tBACKUP\tcodes.dat to codes.backup");
			// Second, lets create the used back up
			fileOut = new FileOutputStream(used_backup, false);
			out = new ObjectOutputStream(fileOut);
			for(int i=0; i<RAM_USED.size(); i++) {
				out.writeObject(RAM_USED.get(i));
				out.flush();
			}
			out.close();
			fileOut.close();
			date = new Date();
			writeToDataLog(date.toString() + "\tBACKUP\tused.dat to used.backup");
			// Third, we create the deleted backup
			fileOut = new FileOutputStream(deleted_backup, false);
			out = new ObjectOutputStream(fileOut);
			for(int i=0; i<RAM_DELETED.size(); i++) {
				out.writeObject(RAM_DELETED.get(i));
				out.flush();
			}
			out.close();
			fileOut.close();
			date = new Date();
			writeToDataLog(date.toString() + "\tBACKUP\tdeleted.dat to deleted.backup");
			// Fourth, we back up the pending
			fileOut = new FileOutputStream(pending_backup, false);
			out = new ObjectOutputStream(fileOut);
			FileInputStream fileIn = null;
			ObjectInputStream in = null;
			try {
				fileIn = new FileInputStream(pending);
				in = new ObjectInputStream(fileIn);
				PendingTicket pending_ticket = (PendingTicket) in.readObject();
				while(pending_ticket != null) {
					out.writeObject(pending_ticket);
					pending_ticket = (PendingTicket) in.readObject();
				}
				in.close();
				fileIn.close();
			}catch(EOFException e) {
				try{
					if(in != null) in.close();
					fileIn.close();
				}catch(Exception ex) {}
			}catch(FileNotFoundException e) {
				writeToErrorLog("File Not Found Exception:\n" + e + "\n\n");
			}catch(IOException e) {
				writeToErrorLog("IO Exception:\n" + e + "\n\n");
			}catch(ClassNotFoundException e) {
				writeToErrorLog("Class Not Found Exception:\n" + e + "\n\n");
			}
			out.close();
			fileOut.close();
			date = new Date();
			writeToDataLog(date.toString() + "\tBACKUP\tpending.dat to pending.backup");
			// Fifth, we back up the error log
			fileOut = new FileOutputStream(errorLog_backup, false);
			PrintStream printStream = new PrintStream(fileOut);
			try {
				fileIn = new FileInputStream(errorLog);
				// Scanner.hasNext looks for another token, so lines after the last non-blank one
				// are not copied.
				Scanner scanner = new Scanner(fileIn);
				while(scanner.hasNext()) {
					printStream.println(scanner.nextLine());
				}
				fileIn.close();
			}catch(EOFException e) {
				try{
					fileIn.close();
				}catch(Exception ex) {}
			}catch(FileNotFoundException e) {
				writeToErrorLog("File Not Found Exception:\n" + e + "\n\n");
			}catch(IOException e) {
				writeToErrorLog("IO Exception:\n" + e + "\n\n");
			}
			printStream.close();
			fileOut.close();
			date = new Date();
			writeToDataLog(date.toString() + "\tBACKUP\terrorLOG.txt to errorLOG.backup");
			// Sixth, we back up the prefs configuration
			fileOut = new FileOutputStream(prefs_backup, false);
			out = new ObjectOutputStream(fileOut);
			fileIn = null;
			in = null;
			try {
				fileIn = new FileInputStream(prefs);
				in = new ObjectInputStream(fileIn);
				Preference pref = (Preference) in.readObject();
				while(pref != null) {
					out.writeObject(pref);
					pref = (Preference) in.readObject();
				}
				in.close();
				fileIn.close();
			}catch(EOFException e) {
				try{
					if(in != null) in.close();
					fileIn.close();
				}catch(Exception ex) {}
			}catch(FileNotFoundException e) {
				writeToErrorLog("File Not Found Exception:\n" + e + "\n\n");
			}catch(IOException e) {
				writeToErrorLog("IO Exception:\n" + e + "\n\n");
			}catch(ClassNotFoundException e) {
				writeToErrorLog("Class Not Found Exception:\n" + e + "\n\n");
			}
			out.close();
			fileOut.close();
			date = new Date();
			writeToDataLog(date.toString() + "\tBACKUP\tprefs.dat to prefs.backup");
			// here we have to back up the data log now
			date = new Date();
			writeToDataLog(date.toString() + "\tBACKUP\tdataLOG.txt to dataLOG.backup");
			fileOut = new FileOutputStream(dataLog_backup, false);
			printStream = new PrintStream(fileOut);
			try {
				fileIn = new FileInputStream(dataLog);
				Scanner scanner = new Scanner(fileIn);
				while(scanner.hasNext()) {
					printStream.println(scanner.nextLine());
				}
				fileIn.close();
			}catch(EOFException e) {
				try{
					fileIn.close();
				}catch(Exception ex) {}
			}catch(FileNotFoundException e) {
				writeToErrorLog("File Not Found Exception:\n" + e + "\n\n");
			}catch(IOException e) {
				writeToErrorLog("IO Exception:\n" + e + "\n\n");
			}
			printStream.close();
			fileOut.close();
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}
		// LAST_BACKUP is stored even after a failure above, formatted with the yyyy-MM-dd HH:mm:ss
		// pattern.
		Date backupDate = new Date();
		this.setPreference(new Preference("LAST_BACKUP", simpleDateFormat.format(backupDate)));
	}
	
	// This function should be able to take all the data from the back up files and replace the pre-existing data files with the back ups
	@SuppressWarnings("resource")
	public void restore() {
		// Restores the seven files in a fixed order, each in its own try so one failure does not
		// stop the rest, and rebuilds RAM_LIST, RAM_USED and RAM_DELETED as their backups are
		// copied; pending and prefs are copied to disk only. Restoring a log replaces its current
		// contents, including lines written earlier in this call.
		System.out.println("Restoring from last backup");
		File codes_backup = new File(backupDirectory, "codes.backup");
		File used_backup = new File(backupDirectory, "used.backup");
		File deleted_backup = new File(backupDirectory, "deleted.backup");
		File pending_backup = new File(backupDirectory, "pending.backup");
		File dataLog_backup = new File(backupDirectory, "dataLOG.backup");
		File errorLog_backup = new File(backupDirectory, "errorLOG.backup");
		File prefs_backup = new File(backupDirectory, "prefs.backup");
		checkFileSystem(codes);
		checkFileSystem(used);
		checkFileSystem(deleted);
		checkFileSystem(pending);
		checkFileSystem(dataLog);
		checkFileSystem(errorLog);
		checkFileSystem(prefs);
		checkFileSystem(codes_backup);
		checkFileSystem(used_backup);
		checkFileSystem(deleted_backup);
		checkFileSystem(pending_backup);
		checkFileSystem(dataLog_backup);
		checkFileSystem(errorLog_backup);
		checkFileSystem(prefs_backup);
		FileOutputStream fileOut = null;
		ObjectOutputStream out = null;
		FileInputStream fileIn = null;
		ObjectInputStream in = null;
		PrintStream printStream = null;
		Scanner scanner = null;
		// First lets restore the codes.dat file
		try {
			// The list is cleared before the backup is read, and codes.dat is opened only after
			// the backup's header is read, so a zero-length codes.backup leaves RAM_LIST empty
			// while codes.dat keeps its contents.
			RAM_LIST.removeAllElements();
			fileIn = new FileInputStream(codes_backup);
			in = new ObjectInputStream(fileIn);
			// Opening without the append flag truncates codes.dat before any ticket is copied.
			fileOut = new FileOutputStream(codes);
			out = new ObjectOutputStream(fileOut);
			Ticket ticket = (Ticket) in.readObject();
			while(ticket != null) {
				out.writeObject(ticket);
				RAM_LIST.add(ticket);
				ticket = (Ticket) in.readObject();
				out.flush();
			}
			out.close();
			fileOut.close();
			in.close();
			fileIn.close();
		}catch(EOFException e) {
			try{
				if(in != null) in.close();
				fileIn.close();
				out.close();
				fileOut.close();
			}catch(Exception ex) {}
		}catch(FileNotFoundException e) {
			writeToErrorLog("File Not Found Exception:\n" + e + "\n\n");
		}catch(ClassNotFoundException e) {
			writeToErrorLog("Class Not Found Exception:\n" + e + "\n\n");
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}
		Date date = new Date();
		writeToDataLog(date.toString() + "\tRESTORE\tcodes.dat from codes.backup");
		// Second lets restore the used.dat file
		try {
			RAM_USED.removeAllElements();
			fileIn = new FileInputStream(used_backup);
			in = new ObjectInputStream(fileIn);
			fileOut = new FileOutputStream(used);
			out = new ObjectOutputStream(fileOut);
			Code code = (Code) in.readObject();
			while(code != null) {
				out.writeObject(code);
				RAM_USED.add(code);
				code = (Code) in.readObject();
				out.flush();
			}
			out.close();
			fileOut.close();
			in.close();
			fileIn.close();
		}catch(EOFException e) {
			try{
				in.close();
				fileIn.close();
				out.close();
				fileOut.close();
			}catch(Exception ex) {}
		}catch(FileNotFoundException e) {
			writeToErrorLog("File Not Found Exception:\n" + e + "\n\n");
		}catch(ClassNotFoundException e) {
			writeToErrorLog("Class Not Found Exception:\n" + e + "\n\n");
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}
		date = new Date();
		writeToDataLog(date.toString() + "\tRESTORE\tused.dat from used.backup");
		// Third, lets restore the deleted.dat file
		try {
			RAM_DELETED.removeAllElements();
			fileIn = new FileInputStream(deleted_backup);
			in = new ObjectInputStream(fileIn);
			fileOut = new FileOutputStream(deleted);
			out = new ObjectOutputStream(fileOut);
			Code code = (Code) in.readObject();
			while(code != null) {
				out.writeObject(code);
				RAM_DELETED.add(code);
				code = (Code) in.readObject();
				out.flush();
			}
			out.close();
			fileOut.close();
			in.close();
			fileIn.close();
		}catch(EOFException e) {
			try{
				in.close();
				fileIn.close();
				out.close();
				fileOut.close();
			}catch(Exception ex) {}
		}catch(FileNotFoundException e) {
			writeToErrorLog("File Not Found Exception:\n" + e + "\n\n");
		}catch(ClassNotFoundException e) {
			writeToErrorLog("Class Not Found Exception:\n" + e + "\n\n");
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}
		date = new Date();
		writeToDataLog(date.toString() + "\tRESTORE\tdeleted.dat from deleted.backup");
		// Fourth, we restore the pending.dat file
		try {
			fileIn = new FileInputStream(pending_backup);
			in = new ObjectInputStream(fileIn);
			fileOut = new FileOutputStream(pending);
			out = new ObjectOutputStream(fileOut);
			PendingTicket ticket = (PendingTicket) in.readObject();
			while(ticket != null) {
				out.writeObject(ticket);
				ticket = (PendingTicket) in.readObject();
				out.flush();
			}
			out.close();
			fileOut.close();
			in.close();
			fileIn.close();
		}catch(EOFException e) {
			try{
				in.close();
				fileIn.close();
				out.close();
				fileOut.close();
			}catch(Exception ex) {}
		}catch(FileNotFoundException e) {
			writeToErrorLog("File Not Found Exception:\n" + e + "\n\n");
		}catch(ClassNotFoundException e) {
			writeToErrorLog("Class Not Found Exception:\n" + e + "\n\n");
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}
		date = new Date();
		writeToDataLog(date.toString() + "\tRESTORE\tpending.dat from pending.backup");
		// Fifth, we restore the preferences
		try {
			fileIn = new FileInputStream(prefs_backup);
			in = new ObjectInputStream(fileIn);
			fileOut = new FileOutputStream(prefs);
			out = new ObjectOutputStream(fileOut);
			Preference pref = (Preference) in.readObject();
			while(pref != null) {
				out.writeObject(pref);
				pref = (Preference) in.readObject();
				out.flush();
			}
			out.close();
			fileOut.close();
			in.close();
			fileIn.close();
		}catch(EOFException e) {
			try{
				in.close();
				fileIn.close();
				out.close();
				fileOut.close();
			}catch(Exception ex) {}
		}catch(FileNotFoundException e) {
			writeToErrorLog("File Not Found Exception:\n" + e + "\n\n");
		}catch(ClassNotFoundException e) {
			writeToErrorLog("Class Not Found Exception:\n" + e + "\n\n");
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}
		date = new Date();
		writeToDataLog(date.toString() + "\tRESTORE\tprefs.dat from prefs.backup");
		// Sixth, we restore the error log
		try {
			fileIn = new FileInputStream(errorLog_backup);
			scanner = new Scanner(fileIn);
			fileOut = new FileOutputStream(errorLog);
			printStream = new PrintStream(fileOut);
			while(scanner.hasNext()) {
				printStream.println(scanner.nextLine());
				printStream.flush();
			}
			printStream.close();
			fileOut.close();
			fileIn.close();
		}catch(EOFException e) {
			try{
				fileIn.close();
				printStream.close();
				fileOut.close();
			}catch(Exception ex) {}
		}catch(FileNotFoundException e) {
			writeToErrorLog("File Not Found Exception:\n" + e + "\n\n");
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}
		date = new Date();
		writeToDataLog(date.toString() + "\tRESTORE\terrorLOG.txt from errorLOG.backup");
		// Seventh, we restore the data log
		try {
			date = new Date();
			writeToDataLog(date.toString() + "\tRESTORE\tdataLOG.txt from dataLOG.backup");
			fileIn = new FileInputStream(dataLog_backup);
			scanner = new Scanner(fileIn);
			fileOut = new FileOutputStream(dataLog);
			printStream = new PrintStream(fileOut);
			while(scanner.hasNext()) {
				printStream.println(scanner.nextLine());
				printStream.flush();
			}
			printStream.close();
			fileOut.close();
			fileIn.close();
		}catch(EOFException e) {
			try{
				fileIn.close();
				printStream.close();
				fileOut.close();
			}catch(Exception ex) {}
		}catch(FileNotFoundException e) {
			writeToErrorLog("File Not Found Exception:\n" + e + "\n\n");
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}
	}
	
	/**
	 * Appends one line per call; callers add their own Date.toString timestamp, and a failure here
	 * is sent to the error log.
	 */
	private static void writeToDataLog(String log) {
		try {
			FileOutputStream fileOut = new FileOutputStream(dataLog, true);
			PrintStream out = new PrintStream(fileOut);
			out.println(log);
			out.flush();
			out.close();
			fileOut.close();
		}catch(IOException e) {
			writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}
	}

	private static void writeToErrorLog(String log) {
		try {
			// errorLOG.txt is opened in append mode on every call, and each entry is prefixed with
			// the current Date.toString value.
			FileOutputStream fileOut = new FileOutputStream(errorLog, true);
			PrintStream out = new PrintStream(fileOut);
			Date date = new Date();
			out.println(date.toString() + "\t" + log);
			out.flush();
			out.close();
			fileOut.close();
		}catch(IOException e) {
			// The error log itself can't be written, so the error goes to standard error.
			System.err.println("IO Exception WRITING TO ERROR LOG:\n" + e + "\n\n" + log);
		}
	}
	
	// This is the method that should take the current "live" versions of the data files and copy them
	@SuppressWarnings("unused")
	public static void autoBackup() {
		// Copies the seven live files byte for byte into AUTO_BACKUP through fileTransfer, whereas
		// createBackup re-serializes from memory. dataLOG.txt is copied before its own AUTOBK line
		// is appended, so dataLOG.bk lacks that line.
		File codes_bk = new File(autoBackupDirectory, "codes.bk");
		File used_bk = new File(autoBackupDirectory, "used.bk");
		File deleted_bk = new File(autoBackupDirectory, "deleted.bk");
		File pending_bk = new File(autoBackupDirectory, "pending.bk");
		File prefs_bk = new File(autoBackupDirectory, "prefs.bk");
		File dataLog_bk = new File(autoBackupDirectory, "dataLOG.bk");
		File errorLog_bk = new File(autoBackupDirectory, "errorLOG.bk");
		// make sure we have all the files we need to make backups work
		checkFileSystem(codes_bk);
		checkFileSystem(used_bk);
		checkFileSystem(deleted_bk);
		checkFileSystem(pending_bk);
		checkFileSystem(prefs_bk);
		checkFileSystem(dataLog_bk);
		checkFileSystem(errorLog_bk);
		// delete all the files that need to be copied
		codes_bk.delete();
		used_bk.delete();
		deleted_bk.delete();
		pending_bk.delete();
		prefs_bk.delete();
		dataLog_bk.delete();
		errorLog_bk.delete();
		// verify that all the files we need exist
		checkFileSystem(codes_bk);
		checkFileSystem(used_bk);
		checkFileSystem(deleted_bk);
		checkFileSystem(pending_bk);
		checkFileSystem(prefs_bk);
		checkFileSystem(dataLog_bk);
		checkFileSystem(errorLog_bk);
		fileTransfer(codes, codes_bk);
		Date date = new Date();
		writeToDataLog(date.toString() + "\tAUTOBK\tcodes.dat to codes.bk");
		fileTransfer(used, used_bk);
		date = new Date();
		writeToDataLog(date.toString() + "\tAUTOBK\tused.dat to used.bk");
		fileTransfer(deleted, deleted_bk);
		date = new Date();
		writeToDataLog(date.toString() + "\tAUTOBK\tdeleted.dat to deleted.bk");
		fileTransfer(pending, pending_bk);
		date = new Date();
		writeToDataLog(date.toString() + "\tAUTOBK\tpending.dat to pending.bk");
		fileTransfer(prefs, prefs_bk);
		date = new Date();
		writeToDataLog(date.toString() + "\tAUTOBK\tprefs.dat to prefs.bk");
		fileTransfer(dataLog, dataLog_bk);
		date = new Date();
		writeToDataLog(date.toString() + "\tAUTOBK\tdataLOG.txt to dataLOG.bk");
		fileTransfer(errorLog, errorLog_bk);
		date = new Date();
		writeToDataLog(date.toString() + "\tAUTOBK\terrorLOG.dat to errorLOG.bk");
	}
	
	
	/**
	 * Copies source into dest, truncating dest; a zero-byte source leaves dest empty.
	 */
	static private void fileTransfer(File source, File dest) {
	    try {
	        FileChannel inChannel = new FileInputStream(source).getChannel();
	        FileChannel outChannel = new FileOutputStream(dest).getChannel();
	        try {
	            // 64Mb - 32Kb per transfer
	            int maxCount = (64 * 1024 * 1024) - (32 * 1024); 
	            long size = inChannel.size();
	            long position = 0;
	            // transferTo may move fewer bytes than asked, so position advances by what was
	            // actually copied until it reaches the source size. A 104857600-byte source needs
	            // at least two calls, since each is capped at maxCount, 67076096 bytes.
	            while (position < size) {
	                position += inChannel.transferTo(position, maxCount, outChannel);
	            }
	        } catch (IOException e) {
	            Database.writeToErrorLog("file copy exception:\n" + e + "\n\n");
	        } finally {
	            // Both channels are closed here even after a copy error; an error while closing
	            // reaches the outer IOException catch.
	            if (inChannel != null) {
	                inChannel.close();
	            }
	            if (outChannel != null) {
	                outChannel.close();
	            }
	        }
	    }catch(FileNotFoundException e) {
	    	Database.writeToErrorLog("File Not Found Exception:\n" + e + "\n\n");
		}catch(IOException e) {
			Database.writeToErrorLog("IO Exception:\n" + e + "\n\n");
		}
	    
	}
	
	// This method is tasked with checking the integrity of the file system.
		// Each file must be tested and properly created if found missing.
		// Directories must also be tested
		private static void checkFileSystem(File file) {
			try {
				// mkdirs creates every missing parent folder, then createNewFile makes a
				// zero-length file only when none exists, so existing contents are left as they
				// are.
				File directory = new File(file.getParent());
				if(!directory.isDirectory()) directory.mkdirs();
				if(!file.exists()) file.createNewFile();
			}catch(IOException e) {
				// Failures go to standard error rather than errorLOG.txt, since the file being
				// checked may be that log.
				System.err.println("Something went wrong when checking file system.");
				System.err.println("The file that was being checked is named: " + file.getPath());
			}
		}
}
