import java.io.File;
import java.util.Date;
import java.util.Random;

/** This is the wrapper class that maps the native functions in the GATE_Database
 * library to usable methods in java.
 */

public class DLL_DATABASE
{
    /** Creates the .dat, .idx and .str files of the database if they do not
     * exist yet.
     *
     * @param name The name of the database file
     * @return true if no error occurred while creating the files.
     */
    public static boolean exists(String name){
        File d = new File(name + ".dat");
        File i = new File(name + ".idx");
        File s = new File(name + ".str");
        try{
            d.createNewFile();
            i.createNewFile();
            s.createNewFile();
            return true;
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /** Registers the database filename in the library for future database operations
     * on this file.
     *
     * @param name The name of the database file
     * @return The reference number of the added database
     */
    public static native int register(String name);

    /** Removes a database from the registry.
     *
     * @param regNum The database reference number
     * @return true if the database is successfully removed
     */
    public static native boolean unregister(int regNum);

    /** Defines a row in the database in terms of which columns should be
     * indexed and what the column names are.
     *
     * @param regNum The database reference number
     * @param indexed The indexed column boolean array
     * @param names The column names
     * @return true if everything went smoothly
     */
    public static native boolean define(int regNum, boolean[] indexed, String[] names);

    /** Opens a database for normal operation.
     *
     * @param regNum The database reference number
     * @param key The password
     * @return true if successful
     */
    public static native boolean open(int regNum, String key);

    /** Closes a database.
     *
     * @param regNum The database reference number
     * @return true if successfully closed.
     */
    public static native boolean close(int regNum);

    /** Retrieves an individual record in the database
     *
     * @param regNum The database reference number
     * @param record The record index
     * @return The record
     */
    public static native String[] getRecord(int regNum, int record);

    /** Finds all records that match the search array
     *
     * @param regNum The database reference number
     * @param like Per column, whether the value should be matched partially
     * @param values The values to search by
     * @return The integer array of the record indexes that meet the search requirements
     */
    public static native int[] find(int regNum, boolean[] like, String[] values);

    /** Deletes a record from the database.
     *
     * @param regNum The database reference number
     * @param record The record index for the record to delete
     * @return true if successfully deleted
     */
    public static native boolean deleteRecord(int regNum, int record);

    /** Updates a record already present in the database.
     *
     * @param regNum The database reference number
     * @param record The record index for the record to update
     * @param vals The String elements array to fill into the new record.
     * @return true if successfully updated.
     */
    public static native boolean updateRecord(int regNum, int record, String[] vals);

    /** Writes a new record in the database
     *
     * @param regNum The database reference number
     * @param vals The array containing all the data elements of the new record
     * @return the record index where the new record has been stored.
     */
    public static native int write(int regNum, String[] vals);


    public static void main(String[] argv){
         System.loadLibrary("GATE_Database");
         test6();
    }

    private static void test2(){
        Random r = new Random();
        exists("DATA/test2");
        int reg_num = register("DATA/test2");
        boolean[] indexed = new boolean[5];
        indexed[0] = true;
        indexed[1] = false;
        indexed[2] = false;
        indexed[3] = false;
        indexed[4] = false;
        String[] names = new String[5];
        names[0] = "A";
        names[1] = "B";
        names[2] = "C";
        names[3] = "D";
        names[4] = "E";

        define(reg_num, indexed, names);

        open(reg_num,"ABCDEF");

        Date d = new Date();
        System.out.println(d);
        long tim = System.nanoTime();
        String[] vals = new String[5];
        for(int i=0;i<150000;i++){
            vals[0] = "sample" + i;
            vals[1] = getRandomString(r,50);
            vals[2] = getRandomString(r,50);
            vals[3] = getRandomString(r,50);
            vals[4] = getRandomString(r,50);
            write(reg_num,vals);
        }
        d = new Date();
        System.out.println(d);
        System.out.println("nanoseconds taken:" + (System.nanoTime() - tim));

        close(reg_num);
        try{
                Thread.sleep(10000);
        }catch(Exception e){
        }
    }

    private static void test3(){
        exists("DATA/test2");
        int reg_num = register("DATA/test2");

        long tim = System.currentTimeMillis();
        open(reg_num,"ABCDEF");
        System.out.println("open time:" + (System.currentTimeMillis() - tim));
        boolean[] like = new boolean[5];
        String[] values = new String[5];
        like[0] = false;
        like[1] = false;
        like[2] = false;
        like[3] = false;
        like[4] = false;
        values[0] = "sample9320";
        values[1] = "";
        values[2] = "";
        values[3] = "";
        values[4] = "";

        tim = System.currentTimeMillis();
        int[] results = find(reg_num,like,values);
        System.out.println("search time:" + (System.currentTimeMillis() - tim));

        
        for(int j=0;j<results.length;j++){
            String[] vals = getRecord(reg_num,results[j]);
            for(int i=0;i<vals.length;i++){
                System.out.print(vals[i] + "\t");
            }
            System.out.println();
        }

        System.out.println(close(reg_num));
        try{
                Thread.sleep(10000);
        }catch(Exception e){
        }
    }

    private static void test4(){
        Random r = new Random();
        exists("DATA/test3");
        int reg_num = register("DATA/test3");
        boolean[] indexed = new boolean[5];
        indexed[0] = true;
        indexed[1] = true;
        indexed[2] = true;
        indexed[3] = true;
        indexed[4] = true;
        String[] names = new String[5];
        names[0] = "A";
        names[1] = "B";
        names[2] = "C";
        names[3] = "D";
        names[4] = "E";

        define(reg_num, indexed, names);

        open(reg_num,"ABCDEF");

        long tim = System.currentTimeMillis();
        close(reg_num);
        System.out.println("run time:" + (System.currentTimeMillis() - tim));
    }

        private static void test5(){
        exists("DATA/test2");
        int reg_num = register("DATA/test2");


        long tim = System.currentTimeMillis();
        open(reg_num,"ABCDEF");
        System.out.println("open time:" + (System.currentTimeMillis() - tim));
        boolean[] like = new boolean[5];
        String[] values = new String[5];
        like[0] = false;
        like[1] = false;
        like[2] = false;
        like[3] = false;
        like[4] = false;
        values[0] = "sample9320";
        values[1] = "";
        values[2] = "";
        values[3] = "";
        values[4] = "";
        
        tim = System.currentTimeMillis();
        int[] results = find(reg_num,like,values);
        System.out.println("search time:" + (System.currentTimeMillis() - tim));

        
        for(int i=0;i<results.length;i++){
            String[] vals = getRecord(reg_num,results[i]);
            for(int j=0;j<vals.length;j++){
                System.out.print(vals[j] + "\t");
            }
            System.out.println();
            System.out.println(deleteRecord(reg_num, results[i]));
        }

        tim = System.currentTimeMillis();
        results = find(reg_num,like,values);
        System.out.println("search time:" + (System.currentTimeMillis() - tim));
        for(int j=0;j<results.length;j++){
            String[] vals = getRecord(reg_num,results[j]);
            for(int i=0;i<vals.length;i++){
                System.out.print(vals[i] + "\t");
            }
            System.out.println();
        }

        values[0] = "sample0";
        tim = System.currentTimeMillis();
        results = find(reg_num,like,values);
        System.out.println("search time:" + (System.currentTimeMillis() - tim));
        for(int j=0;j<results.length;j++){
            String[] vals = getRecord(reg_num,results[j]);
            for(int i=0;i<vals.length;i++){
                System.out.print(vals[i] + "\t");
            }
            System.out.println();
        }

        try{
                Thread.sleep(10000);
        }catch(Exception e){
        }
    }

    private static void test6(){
        exists("DATA/test2");
        int reg_num = register("DATA/test2");


        long tim = System.currentTimeMillis();
        open(reg_num,"ABCDEF");
        System.out.println("open time:" + (System.currentTimeMillis() - tim));
        boolean[] like = new boolean[5];
        String[] values = new String[5];
        like[0] = false;
        like[1] = false;
        like[2] = false;
        like[3] = false;
        like[4] = false;
        values[0] = "sample9320";
        values[1] = "";
        values[2] = "";
        values[3] = "";
        values[4] = "";

        tim = System.currentTimeMillis();
        int[] results = find(reg_num,like,values);
        System.out.println("search time:" + (System.currentTimeMillis() - tim));


        for(int i=0;i<results.length;i++){
            String[] vals = getRecord(reg_num,results[i]);
            for(int j=0;j<vals.length;j++){
                System.out.print(vals[j] + "\t");
            }
            vals[0] = "replacedreplacedreplaced";
            System.out.println(updateRecord(reg_num,results[i], vals));
        }

        values[0] = "sample9320";
        tim = System.currentTimeMillis();
        results = find(reg_num,like,values);
        System.out.println("search time:" + (System.currentTimeMillis() - tim));
        for(int j=0;j<results.length;j++){
            String[] vals = getRecord(reg_num,results[j]);
            for(int i=0;i<vals.length;i++){
                System.out.print(vals[i] + "\t");
            }
            System.out.println();
        }
        
        values[0] = "replacedreplacedreplaced";
        tim = System.currentTimeMillis();
        results = find(reg_num,like,values);
        System.out.println("search time:" + (System.currentTimeMillis() - tim));
        for(int j=0;j<results.length;j++){
            String[] vals = getRecord(reg_num,results[j]);
            for(int i=0;i<vals.length;i++){
                System.out.print(vals[i] + "\t");
            }
            System.out.println();
        }
        close(reg_num);
        unregister(reg_num);

        try{
                Thread.sleep(10000);
        }catch(Exception e){
        }
    }

    public static String getRandomString(Random r, int len){
        String tmp = "";
        for(int i=0;i<len;i++){
            char c = (char) (97 + r.nextInt(26));
            tmp += c;
        }
        return tmp;
    }
}
