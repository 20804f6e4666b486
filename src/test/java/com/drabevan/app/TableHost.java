package com.drabevan.app;

import com.drabevan.app.types.BettingType;
import com.drabevan.app.types.GameType;
import com.drabevan.app.util.InitTask;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A second phone on the same Wi-Fi: a JVM of its own that starts the app in Robolectric and hosts
 * a No Limit Hold'em cash table (blinds 5/10, buy-in 40 to 250 big blinds) until its standard
 * input closes. Tests start it with {@link #start(String)}.
 */
@RunWith(RobolectricTestRunner.class)
public class TableHost {

    public static void main(String[] args) {
        // This lets the host run as a plain program: JUnitCore runs host() under Robolectric, and
        // the exit code is 0 only if it passed.
        System.exit(new JUnitCore().run(TableHost.class).wasSuccessful() ? 0 : 1);
    }

    /** Starts a host JVM like this one (same java, class path, library path and Robolectric setup). */
    public static Process start(String tableName) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + "/bin/java");
        for (String key : System.getProperties().stringPropertyNames()) {
            // Only the Robolectric settings and the native library path are passed on, so the
            // child loads the same SDK setup and engine.
            if (key.startsWith("robolectric.") || key.equals("java.library.path")) {
                command.add("-D" + key + "=" + System.getProperty(key));
            }
        }
        // host() reads the table name from this property.
        command.add("-Dtable=" + tableName);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add(TableHost.class.getName());
        // the child inherits this JVM's network namespace, so it shares its wlan0
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(System.getProperty("java.io.tmpdir"), "table-host.log")).start();
    }

    @Test
    public void host() throws Exception {
        TestSupport.setWifi(true);
        TestSupport.waitFor(() -> InitTask.instance.isFinished(), 60000);
        DrabeVan app = (DrabeVan) RuntimeEnvironment.getApplication();
        // The output is redirected, so this line lands in table-host.log in the temp directory.
        System.out.println("hosting at " + app.startServer(System.getProperty("table"), GameType.Holdem, BettingType.NoLimit,
                TestSupport.cash(5, 10, 0, 40, 250)));
        Thread input = new Thread(() -> {
            try {
                // read returns -1 at end of stream, when the parent closes the child's input; an
                // IOException ends the loop as well.
                while (System.in.read() >= 0) {
                    // until the test closes its end
                }
            } catch (Exception e) {
                // closed
            }
        });
        input.start();
        // The timeout is halved so that adding it to the current time in waitFor cannot overflow;
        // waitFor keeps idling the looper meanwhile.
        TestSupport.waitFor(() -> !input.isAlive(), Long.MAX_VALUE / 2);
        app.closeServer();
        TestSupport.setWifi(false);
    }
}
