/*
 * Serializable holder for a byte array, which Encryption uses to carry enciphered bytes. The
 * constructor stores the given array and get returns that same array, not a copy. Custom
 * writeObject and readObject methods send the array as a single object, printing any I/O or class
 * error before rethrowing it.
 */
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class EncryptedObject implements Serializable {

    private byte[] array;

    public EncryptedObject(byte[] bytes) {
        array = bytes;
    }

    public byte[] get(){
        return array;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
            try { 
                    out.writeObject(array);
            } catch (IOException e) {
                    System.err.println("IOException: " + e);
                    throw e;
            }
    } 

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            try { 
                    array = (byte[])in.readObject();
            } catch (IOException e) {
                    System.err.println("IOException: " + e);
                    throw e;
            } catch (ClassNotFoundException e) {
                    System.err.println("ClassNotFoundException: " + e);
                    throw e;
            }
    }
}
