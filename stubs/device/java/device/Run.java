/* Part of the device stand-in (the phone under Robolectric): runs a script of taps, drags and keys
 * on the app and prints after each step what the app did and what the last frame drew. With
 * -Ddata=<folder> the app's stored data is read from the folder at the start and written back to it
 * when the script ends (the activity gone to the background) or the app ends, so that the next run
 * is the app's next start.
 *   mvn -q test -Dtest=Run -Dscript=stubs/device/start.txt [-Ddata=<folder>] */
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
        String script = System.getProperty("script"), data = System.getProperty("data");
        if (script == null) throw new IllegalArgumentException("name the script: -Dscript=<file>");
        Device.loadData(data);
        Device d = new Device(System.out).start();
        d.catchEnd();
        d.print("start");
        try {
            for (String line : Files.readAllLines(Paths.get(script))) {
                try {
                    d.run(line);
                } catch (Device.Ended e) {
                    d.print(line);
                }
                if (Device.ended != null) {
                    System.out.println("== the app has ended; the script stops here");
                    break;
                }
            }
            if (Device.ended == null && !d.paused) {
                // The player leaves the app, which saves what it keeps on pause.
                d.pause();
                System.out.println("== end of the script: the activity goes to the background");
                for (String s : d.outside()) System.out.println("  did: " + s);
            }
        } finally {
            d.close();
            Device.saveData(data);
        }
    }
}
