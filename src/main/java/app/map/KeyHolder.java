package app.map;

/**
 * The AES-128 key of the map asset Earth/p/m3 (MapData decrypts it; the build encrypts
 * src/main/mapdata/map.json with it, see src/build/EncryptMap.java).
 */
public class KeyHolder {
    /**
     * Must stay 16 bytes and equal the build's key, or Earth/p/m3 fails to decrypt.
     */
    public static byte[] key = {
            0x51, 0x07, (byte) 0xba, 0x34, 0x3E, (byte) 0xe2, 0x54, (byte) 0xd9,
            0x7b, (byte) 0xd1, 0x0C, 0x32, (byte) 0x89, 0x67, (byte) 0xcd, 0x45
    };
}
