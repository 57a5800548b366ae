/*
 * Runs the programs the way a user starts them. ProcMan runs as a separate JVM in its own
 * directory, TestClient's main reads that JVM's IOR, and the notify simulator's buttons print
 * lines. startProcMan prepares phrase.txt and default.xml before the launch. It then polls until
 * both IOR files are non-empty, so callers can connect as soon as it returns. captureOutput swaps
 * System.out around a Runnable so that printed text can be asserted.
 */
package hep.wired.jprocman;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;

import org.junit.Test;

/**
 * The programs as a user starts them: ProcMan's main in its own working directory, TestClient and
 * JPMNotifySimulator.
 */
public class ProcManMainTest {

    /**
     * Returns everything the Runnable printed to System.out. The original stream is restored in
     * finally, so a throwing Runnable still leaves later output on the console.
     */
    static String captureOutput(Runnable run) {
        PrintStream console = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            run.run();
        } finally {
            System.setOut(console);
        }
        return captured.toString();
    }

    /** Starts ProcMan's main in dir, which holds phrase.txt and default.xml, and waits for its IOR. */
    static Process startProcMan(File dir, String goalName) throws Exception {
        dir.mkdirs();
        // Removing a leftover IOR from an earlier run makes the wait below see only the file
        // written by this launch.
        new File(dir, "procmanserver.ior").delete();
        FileWriter phrase = new FileWriter(new File(dir, "phrase.txt"));
        phrase.write(ProcManTest.PHRASE + "\n");
        phrase.close();
        new XMLHandler(null).setSavedGoalSet(new java.io.BufferedWriter(new FileWriter(new File(dir, "default.xml"))),
            ProcManTest.goalSet(ProcManTest.goal(goalName, "sleep 30", "", false, 1, 5, 1)));
        // The child JVM uses the same java binary and classpath as the test. Its combined output
        // goes to out.txt in dir, so nothing blocks on an unread pipe.
        Process procMan = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DOAIAddr=127.0.0.1",
                "-cp", System.getProperty("java.class.path"), "hep.wired.jprocman.ProcMan")
                .directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "out.txt")).start();
        ProcManTest.await("IOR written", () -> new File(dir, "procmanserver.ior").length() > 0
                                             && new File(dir, "ProcManIOR").length() > 0);
        return procMan;
    }

    @Test
    public void procManStartsFromItsSavedDefaultAndTestClientPrintsIt() throws Exception {
        File dir = new File("main");
        Process procMan = startProcMan(dir, "fromDefault");
        try {
            String printed = captureOutput(() -> TestClient.main(new String[] {"main/procmanserver.ior"}));
            assertTrue(printed, printed.contains("Got goalSetWithProcs:"));
            assertTrue(printed, printed.contains("name:fromDefault"));
            assertTrue(printed, printed.contains("status:ready"));
            new ProcManClient(new File(dir, "ProcManIOR"), ProcManTest.PHRASE).stopProcMan();
            // stopProcMan should let the child exit within 20 seconds; destroy in finally kills it
            // anyway if an assertion fails first.
            assertTrue("ProcMan ends", procMan.waitFor(20, TimeUnit.SECONDS));
        } finally {
            procMan.destroy();
        }
    }

    @Test
    public void simulatorButtonsPrintTheirLines() {
        JPMNotifySimulator simulator = new JPMNotifySimulator();
        String printed = captureOutput(() -> {
            simulator.b1.doClick();
            simulator.b2.doClick();
            simulator.b3.doClick();
        });
        // Each button prints exactly one line, and the three lines arrive in click order.
        assertEquals("JPMNotify setStatus( ready : simulating process ready)\n"
                     + "JPMNotify setStatus( busy : simulating process busy)\n"
                     + "irrelevant output to be ignored by JavaProcMan\n", printed);
    }
}
