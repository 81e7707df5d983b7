/* Part of the device stand-in (the phone under Robolectric): runs a script of taps, drags and keys
 * on the app and prints after each step what the last frame drew.
 *   mvn -q test -Dtest=Run -Dscript=stubs/device/start.txt */
package device;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Run {
    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) throw new IllegalArgumentException("name the script: -Dscript=<file>");
        Device d = new Device(System.out).start();
        d.print("start");
        try {
            for (String line : Files.readAllLines(Paths.get(script))) d.run(line);
        } finally {
            d.close();
        }
    }
}
