/*
 * Turns a Serializable object into a letter string and back using Java object serialization.
 * serialize writes the object's bytes and encodes each byte as two letters; deserialize decodes
 * them with hexToBytes and reads one object back. Both report failure by returning null rather
 * than throwing, and a null object serializes to an empty string, which deserializes to null.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class ObjectCodec {

    /**
     * 将Java对象序列化为字符串，每4位编码为字母a-p中的一个。
     *
     * @param data 要序列化的Java对象。如果data为null，则返回空字符串。
     * @return 序列化后实例化的字符串。遇到异常，则返回null。
     */
    public static String serialize(Serializable data) {
        if (data == null) {
            return "";
        }

        String serializedData = null;

        try {
            ByteArrayOutputStream byteArrayOStream = new ByteArrayOutputStream();
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOStream);
            objectOutputStream.writeObject(data);
            objectOutputStream.close();
            // The stream is closed first so its buffered bytes are flushed into the array before
            // it is read.
            serializedData = bytesToHex(byteArrayOStream.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return serializedData;
    }

    /**
     * 将serialize生成的字符串反序列化为Java对象。
     *
     * @param hexString 序列化后的字符串。如果hexString为null，
     *                  或长度为空，或不能进行反序列化，则返回null。
     * @return 反序列化后的Java对象。
     */
    public static Object deserialize(String hexString) {
        if (hexString == null || hexString.length() == 0) {
            return null;
        }

        Object object = null;

        try {
            ByteArrayInputStream byteArrayIStream = new ByteArrayInputStream(hexToBytes(hexString));
            ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayIStream);
            object = objectInputStream.readObject();
        } catch (Exception e) {
            // 不用捕获反序列化的异常
        }

        return object;
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < bytes.length; i++) {
            // The mask drops sign extension: byte 0xFF shifts to -1, masks to 15 and gives 'p';
            // byte 0x3F gives 'd' then 'p'.
            sb.append(((char) (((bytes[i] >> 4) & 0xf) + 97)));
            sb.append((char) ((bytes[i] & 0xf) + 97));
        }

        return sb.toString();
    }

    public static byte[] hexToBytes(String hexString) {
        // Two letters per byte; an odd-length string makes charAt(i + 1) throw on the last pair,
        // which deserialize turns into null.
        byte[] buf = new byte[hexString.length() / 2];

        for (int i = 0; i < hexString.length(); i += 2) {
            char c1 = hexString.charAt(i);
            buf[i / 2] = (byte)((c1 - 97) << 4);

            char c2 = hexString.charAt(i + 1);
            // Example: "dp" gives (3 << 4) + 15 = 63; a high nibble of 8 or more wraps in the byte
            // cast, so "pp" gives -16 and then -1.
            buf[i / 2] += (c2 - 97);
        }

        return buf;
    }
    
}
