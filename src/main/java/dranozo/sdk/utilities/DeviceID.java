/*
 * Builds and checks identifiers that are partly random and partly tied to the hardware. make
 * starts from a random UUID and overwrites five bytes with a digest of the build properties, so
 * IDs made on the same device share those bytes. isValid builds a fresh local ID and compares part
 * of that shared region. getBytes and getUUID convert between a UUID and its 16 bytes.
 */
package dranozo.sdk.utilities;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DeviceID {
    private static Log log = new Log("DeviceID");

    /**
     * The most significant half fills bytes 0..7 and the least significant half fills bytes 8..15,
     * in ByteBuffer's default big-endian order; getUUID reads them back in the same order.
     */
    public static byte[] getBytes(UUID uuid) {
        ByteBuffer buffer = ByteBuffer.wrap(new byte[16]);
        buffer.putLong(uuid.getMostSignificantBits());
        buffer.putLong(uuid.getLeastSignificantBits());
        return buffer.array();
    }

    public static UUID getUUID(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    public static boolean isValid(String hex) {
        if (hex.equals("")) return false;
        try {
            UUID uuid = UUID.fromString(hex);
            byte[] bytes = getBytes(uuid);
            UUID localId = UUID.fromString(make());
            byte[] localBytes = getBytes(localId);

            // Only bytes 3 to 6 are compared. They lie inside the hashed region that make writes,
            // while the random bytes differ from one call to the next.
            for (int i = 3; i != 7; i++) {
                if (bytes[i] != localBytes[i]) return false;
            }

            return true;
        } catch (RuntimeException e) {
            log.error("isvalid", e);
            return false;
        }
    }

    // Random UUID whose bytes 2..6 carry a 5-byte fold of the SHA-1 of the device's build properties
    public static String make() {
        UUID uuid = UUID.randomUUID();
        byte[] idArray = getBytes(uuid);
        byte[] shaSmaller = new byte[5];
        try {
            byte[] data = ("" + Build.BOARD + Build.BRAND + Build.CPU_ABI + Build.DEVICE +
                    Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + "").getBytes("utf-8");
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(data, 0, data.length);
            byte[] shaBytes = sha.digest();

            // SHA-1 gives 20 bytes, so each of the 5 output bytes XORs four digest bytes; output
            // byte 0 takes digest bytes 0, 5, 10 and 15.
            for (int shaIndex = 0; shaIndex != shaBytes.length; shaIndex++) {
                int shaModulo = shaIndex % shaSmaller.length;
                shaSmaller[shaModulo] = (byte) (shaSmaller[shaModulo] ^ shaBytes[shaIndex % shaBytes.length]);
            }

            for (int i = 0; i != shaSmaller.length; i++) {
                idArray[2 + i] = shaSmaller[i];
            }
        } catch (UnsupportedEncodingException e) {
            log.error("unsupported encoding", e);
        } catch (NoSuchAlgorithmException e) {
            log.error("no such algorithm", e);
        }

        return getUUID(idArray).toString();
    }

    public static void test() {
        for (int i = 0; i != 100; i++) {
            String r = make();
            String s = UUID.randomUUID().toString();

            log.info("DEVICEID made: " + r);

            if (!isValid(r)) {
                log.error("DEVICEID should be valid: " + r);
            }

            if (isValid(s)) {
                log.error("DEVICEID should not be valid: " + s);
            }
        }
    }
}
