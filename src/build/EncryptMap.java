import app.map.KeyHolder;
import app.view.AppUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Build step: encrypts the map JSON (<input dir>/map.json) into the asset MapData reads
 * (Earth/p/m3), the way MapData decrypts it: AES/CBC/PKCS5Padding, key KeyHolder.key,
 * IV AppUtils.hexDigitBytes.
 * Usage: java -cp target/classes:<android-all.jar> src/build/EncryptMap.java src/main/mapdata target/assets/Earth/p/m3
 */
public class EncryptMap {
    /**
     * Expects two arguments: the directory holding map.json, then the output file. The file's raw
     * bytes are what gets encrypted.
     */
    public static void main(String[] args) throws Exception {
        byte[] json = Files.readAllBytes(Paths.get(args[0], "map.json"));
        // A broken file stops the build here rather than the app at its start.
        JSONObject root = new JSONObject(new String(json, StandardCharsets.UTF_8));
        // These throw if the key is missing, so a map without "Map" or "Countryes" also fails
        // here. The values returned are not used.
        root.getJSONObject("Map");
        root.getJSONArray("Countryes");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KeyHolder.key, "AES"), new IvParameterSpec(AppUtils.hexDigitBytes));
        Path out = Paths.get(args[1]);
        // A bare file name has no parent, and there is no directory to create.
        if (out.getParent() != null) {
            Files.createDirectories(out.getParent());
        }
        // The bytes as read are encrypted, not the parsed JSON, so the asset keeps the file's
        // exact text.
        Files.write(out, cipher.doFinal(json));
    }
}
