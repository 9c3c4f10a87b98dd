import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Encryption {
    private static byte[] KEY;
    private static byte[] object_as_bytes;
    private static ByteArrayOutputStream baos;
    private static ObjectOutputStream oos;

    public static void setKey(char[] key){
        String rev_key = "";
        for(int i=key.length-1;i >= 0;i--){
            rev_key += key[i];
        }
        KEY = rev_key.getBytes();
    }

    public static EncryptedObject encrypt(Object obj){
        object_as_bytes = toBytes(obj);
        int len = KEY.length;
        int key_counter = 0;
        for(int i=0;i<object_as_bytes.length;i++){
            if(key_counter == len)key_counter = 0;
            
            object_as_bytes[i] += KEY[key_counter];
            
        }
        EncryptedObject new_obj = new EncryptedObject(object_as_bytes);
        return new_obj;
    }

    public static Object decrypt(EncryptedObject obj){
        byte[] object_as_bytes = obj.get();

        int len = KEY.length;
        int key_counter = 0;
        for(int i=0;i<object_as_bytes.length;i++){
            if(key_counter == len)key_counter = 0;
            
            object_as_bytes[i] -= KEY[key_counter];
            
        }
        Object new_obj = toObject(object_as_bytes);
        return new_obj;
    }

    private static byte[] toBytes(Object object) {
        
        baos = new ByteArrayOutputStream();

        try {
                oos = new ObjectOutputStream(baos);
                oos.writeObject(object);
        } catch (IOException e) {
        }
        return (baos.toByteArray());
    }

    private static Object toObject(byte[] bytes) {
        Object object = null;

        try {
                object = new ObjectInputStream(
                         new ByteArrayInputStream(bytes)).readObject();
        } catch (IOException e) {
        } catch (ClassNotFoundException e) {
        }
        return (object);
    }

}
