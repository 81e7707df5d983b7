/* Part of the device stand-in (the phone under Robolectric): plays a script on the app, printing each
 * step (Device.print), until the script or the app ends. With -Ddata=<folder> the app's stored data is
 * read from the folder at the start and written back at the end, so that the next run is the app's next start.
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
                if (Device.ended != null) return;
            }
            // The player leaves the app, which saves what it keeps on pause.
            if (!d.paused) d.run("pause");
        } finally {
            d.close();
            Device.saveData(data);
        }
    }
}
