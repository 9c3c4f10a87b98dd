import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class Encryption {
    private static byte[] KEY;

    public static void setKey(char[] key){
        String rev_key = "";
        for(int i=key.length-1;i >= 0;i--){
            rev_key += key[i];
        }
        KEY = rev_key.getBytes();
    }

    public static EncryptedObject encrypt(Object obj) throws IOException {
        byte[] object_as_bytes = toBytes(obj);
        int len = KEY.length;
        int key_counter = 0;
        for(int i=0;i<object_as_bytes.length;i++){
            if(key_counter == len)key_counter = 0;
            
            object_as_bytes[i] += KEY[key_counter];
            
        }
        return new EncryptedObject(object_as_bytes);
    }

    public static Object decrypt(EncryptedObject obj) throws IOException, ClassNotFoundException {
        // A copy is deciphered, so the same object can be decrypted again.
        byte[] object_as_bytes = obj.get().clone();

        int len = KEY.length;
        int key_counter = 0;
        for(int i=0;i<object_as_bytes.length;i++){
            if(key_counter == len)key_counter = 0;
            
            object_as_bytes[i] -= KEY[key_counter];
            
        }
        return toObject(object_as_bytes);
    }

    // An object that can't be serialized throws, rather than leaving partial bytes to encrypt.
    private static byte[] toBytes(Object object) throws IOException {
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(object);
        return (baos.toByteArray());
    }

    // Bytes that don't read back as an object (a wrong key or damaged data) throw, rather than
    // giving null.
    private static Object toObject(byte[] bytes) throws IOException, ClassNotFoundException {
        return new ObjectInputStream(
                 new ByteArrayInputStream(bytes)).readObject();
    }

}
