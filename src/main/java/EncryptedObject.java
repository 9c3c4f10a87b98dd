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

    private void writeObject(ObjectOutputStream out) {
            try { 
                    out.writeObject(array);
            } catch (IOException e) {
                    System.err.println("IOException: " + e);
            }
    } 

    private void readObject(ObjectInputStream in) {
            try { 
                    array = (byte[])in.readObject();
            } catch (IOException e) {
                    System.err.println("IOException: " + e);
            } catch (ClassNotFoundException e) {
                    System.err.println("ClassNotFoundException: " + e);
            }
    }
}
