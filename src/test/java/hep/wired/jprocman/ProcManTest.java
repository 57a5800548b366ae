/*
 * Tests ProcMan in-process, reached over CORBA through ProcManClient the way a remote client
 * reaches it, while it manages real shell commands. Each test gets a fresh ORB and ProcMan whose
 * IOR is written to procmanserver.ior. The served GoalSet is kept so tests can check server-side
 * state without a remote call. The static helpers build goals and goal sets, poll for conditions
 * and summarize proxy statuses; WebAppTest and ProcManMainTest reuse them. The commands under test
 * append to marker files or wait for them, which lets a test count process starts and decide when
 * a process moves on.
 */
package hep.wired.jprocman;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.NO_PERMISSION;
import org.omg.CORBA.ORB;

/**
 * ProcMan served over CORBA on loopback and reached through ProcManClient, managing real commands.
 */
public class ProcManTest {

    /**
     * ProcMan and the clients must share this phrase; the other tests write it to phrase.txt for
     * the programs that read it there.
     */
    static final String PHRASE = "secret";

    ORB orb;
    GoalSet served;
    ProcManClient client;
    /**
     * Relative path, so the IOR lands in the working directory, where WebAppTest copies it and
     * ProcManMainTest's TestClient looks for it.
     */
    File iorFile = new File("procmanserver.ior");

    /** Serves a ProcMan with an empty goal set, as main does, and writes its IOR to iorFile. */
    @Before
    public void startProcMan() throws Exception {
        // A new ORB per test keeps one test's served objects and threads out of the next test.
        orb = ORB.init(new String[0], null);
        ProcMan procMan = new ProcMan(orb, PHRASE);
        // The servant is connected before object_to_string so that the IOR refers to a live
        // object.
        orb.connect(procMan);
        FileWriter out = new FileWriter(iorFile);
        out.write(orb.object_to_string(procMan));
        out.close();
        // served is given procMan and then installed in it; tests later read goals and proxies
        // straight from served.
        served = new GoalSet(procMan);
        procMan.setGoalSet(served);
        // orb.run blocks until shutdown, so it gets its own thread and the client calls below can
        // be answered.
        new Thread(orb::run).start();
        client = new ProcManClient(iorFile, PHRASE);
    }

    @After
    public void stopProcMan() {
        // Goals are stopped before the ORB goes down so that the sleep commands started by a test
        // do not outlive it. shutdown(false) returns without waiting for requests in progress.
        served.stopAllGoals();
        orb.shutdown(false);
    }

    /**
     * Fixes everything but the arguments. The goal is up with empty outage fields, output is
     * verbose with log retention 0, and by the order read back in
     * savedGoalSetReadsBackWithAllItsFields the tracking period is 1, the maximum busy idle time
     * is 60 and the estimated start time is 1.
     */
    static Goal goal(String name, String command, String stopCommand, boolean monitored,
                     int minToKeepReady, int maxProcsAllowed, int replacementDelayTime) {
        return new Goal(null, new Vector(), new ProcDef(command, stopCommand, "verbose", 0),
                        name, "desc of " + name, "http://info/" + name, false, "", "",
                        monitored, minToKeepReady, 1, 60, maxProcsAllowed, 1, replacementDelayTime, 0);
    }

    static GoalSet goalSet(Goal... goals) {
        Vector v = new Vector();
        for (Goal g : goals) v.add(g);
        // The name, description and info URL given here are what the round-trip test later expects
        // to read back.
        return new GoalSet(null, v, "test set", "set desc", "http://info/", "", 1, true);
    }

    /**
     * Polls about every 100 ms for up to 200 tries, roughly 20 seconds. The final assertTrue
     * checks once more, so a condition met on the last try still passes, and a failure is reported
     * under the name given.
     */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Fetches a fresh goal set with processes on each call and joins the statuses in proxy order.
     * For example, two ready processes give "ready ready". A missing goal gives null, and a goal
     * with no processes gives "".
     */
    static String statuses(ProcManClient client, String goalName) {
        Goal goal = client.getGoalSetWithProcs().findGoal(goalName);
        if (goal == null) return null;
        String s = "";
        for (Object p : goal.getProcProxies()) s += ((ProcProxy) p).getStatus() + " ";
        return s.trim();
    }

    static int lines(String fileName) throws Exception {
        File file = new File(fileName);
        // A file that does not exist yet counts as 0 lines, so the count can be taken before the
        // command first runs.
        return file.exists() ? Files.readAllLines(file.toPath()).size() : 0;
    }

    @Test
    public void goalSetWithTwoGoalsComesBackWithItsGoalsAndProxies() throws Exception {
        // With minToKeepReady 2, goal "two" should get two processes and so two proxies.
        client.setCurrentGoalSet(goalSet(goal("two", "sleep 30", "", false, 2, 5, 1),
                                         goal("one", "sleep 30", "", false, 1, 5, 1)));
        GoalSet withProcs = client.getGoalSetWithProcs();
        assertEquals("test set", withProcs.getName());
        assertEquals(2, withProcs.getGoals().size());
        assertEquals(2, withProcs.findGoal("two").getProcProxies().size());
        ProcProxy proxy = (ProcProxy) withProcs.findGoal("one").getProcProxies().elementAt(0);
        assertEquals("ready", proxy.getStatus());
        // Logs are named logs/<goal name>/<procId>.txt.
        assertEquals("logs/one/1.txt", proxy.getLogURL());
        assertEquals("sleep 30", proxy.getProcDef().getCommand());
        // The current goal set comes back without proxies; only getGoalSetWithProcs carries them.
        assertEquals(0, client.getCurrentGoalSet().findGoal("two").getProcProxies().size());
        // writeObject throws if a served ProcProxy, or anything it references, cannot be
        // serialized.
        new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(served.findProcProxy("one", 1));
    }

    @Test
    public void monitoredProcessMovesThroughItsNotifiedStates() throws Exception {
        // Marker files left by an earlier run are removed so that the start count and the wait
        // begin fresh.
        new File("go-notify").delete();
        new File("starts-notify").delete();
        // Each start appends one line to starts-notify and reports "Ready". The process then waits
        // until go-notify exists, reports busy and keeps running.
        String command = "sh -c \"echo x >> starts-notify; echo 'JPMNotify setStatus(Ready: listening)';"
                       + " while [ ! -f go-notify ]; do sleep 0.1; done;"
                       + " echo 'JPMNotify setStatus(busy: working)'; exec sleep 30\"";
        client.setCurrentGoalSet(goalSet(goal("notify", command, "", true, 1, 2, 1)));
        // The status shows as "ready" although the process printed "Ready", and the text after the
        // colon becomes the status detail.
        await("ready", () -> "ready".equals(statuses(client, "notify")));
        assertEquals("listening", ((ProcProxy) client.getGoalSetWithProcs().findGoal("notify")
                                   .getProcProxies().elementAt(0)).getStatusDetail());
        assertEquals(1, lines("starts-notify"));
        // Going busy raises the recent busy count, so one more is started, and no more than allowed.
        new FileWriter("go-notify").close();
        // The second process finds go-notify already present, so it goes busy at once.
        await("both busy", () -> "busy busy".equals(statuses(client, "notify")));
        // The pause gives ProcMan time to start any extra process. maxProcsAllowed of 2 should
        // keep the count at two.
        Thread.sleep(500);
        assertEquals(2, lines("starts-notify"));
        assertEquals(2, client.getGoalSetWithProcs().findGoal("notify").getMaxProcsRecentlyBusy());
        String log = new String(Files.readAllBytes(new File("logs/notify/1.txt").toPath()));
        // The log keeps the process's own output in the order it was printed.
        assertTrue(log, log.indexOf("setStatus(Ready") < log.indexOf("setStatus(busy"));
    }

    @Test
    public void processThatExitsWhileNewOrCannotStartIsReplacedOnlyAfterTheDelay() throws Exception {
        // The "failing" command exits right after recording its start, and "unrunnable" names no
        // command at all. Both goals end up waiting with replacementDelayTime 1 before another
        // start.
        new File("starts-failing").delete();
        client.setCurrentGoalSet(goalSet(goal("failing", "sh -c \"echo x >> starts-failing\"", "", true, 1, 5, 1),
                                         goal("unrunnable", "no-such-command", "", false, 1, 5, 1)));
        await("replacement waits", () -> "startDelayed".equals(statuses(client, "failing"))
                                         && "startDelayed".equals(statuses(client, "unrunnable")));
        Thread.sleep(1000);
        // One second after both goals show startDelayed, the failing goal has still been started
        // only once.
        assertEquals(1, lines("starts-failing"));
        assertEquals("startDelayed", statuses(client, "failing"));
    }

    @Test
    public void logHoldsAllOutputOfTheArgumentsGivenAndIsKeptForTheRetentionPeriod() throws Exception {
        // sh -c gets "zero" as $0 and 20000 as $1, so the command prints 1 through 20000 and
        // exits.
        Goal counting = goal("counting", "sh -c \"seq 1 $1\" zero 20000", "", false, 1, 1, 1);
        // The retention period keeps the log available after the process has ended.
        counting.getProcDef().setLogRetentionPeriod(1000);
        client.setCurrentGoalSet(goalSet(counting));
        // A process that exits on its own while ready shows a status starting with
        // failedWhileReady.
        await("exited", () -> statuses(client, "counting").startsWith("failedWhileReady"));
        Thread.sleep(500);
        List<String> log = Files.readAllLines(new File("logs/counting/1.txt").toPath());
        // The last line ends with " 20000" rather than equaling it, because each log line carries
        // text before the output. That shows the whole output reached the log.
        assertTrue(log.get(log.size() - 1), log.get(log.size() - 1).endsWith(" 20000"));
    }

    @Test
    public void appliedGoalSetChangesGoalsInPlaceAndRemovesDroppedOnes() throws Exception {
        new File("release-dropped").delete();
        // This process reports busy and stays busy until release-dropped appears, so its goal is
        // removed while a process is still working.
        String busyUntilReleased = "sh -c \"echo 'JPMNotify setStatus(busy: working)';"
                                 + " while [ ! -f release-dropped ]; do sleep 0.1; done\"";
        client.setCurrentGoalSet(goalSet(goal("kept", "sleep 30", "", false, 1, 5, 1),
                                         goal("dropped", busyUntilReleased, "", true, 1, 1, 1)));
        await("busy", () -> "busy".equals(statuses(client, "dropped")));
        GoalSet goalSet = client.getGoalSetWithProcs();
        goalSet.setName("renamed set");
        goalSet.removeGoal(goalSet.findGoal("dropped"));
        Goal kept = goalSet.findGoal("kept");
        kept.setDesc("new desc");
        kept.setMinToKeepReady(2);
        kept.getProcDef().setCommand("sleep 31");
        // The same client sends back the edited goal set: renamed, without "dropped", and with
        // "kept" changed.
        client.setCurrentGoalSet(goalSet);

        GoalSet applied = client.getGoalSetWithProcs();
        assertEquals("renamed set", applied.getName());
        kept = applied.findGoal("kept");
        assertEquals("new desc", kept.getDesc());
        assertEquals("sleep 31", kept.getProcDef().getCommand());
        // Raising minToKeepReady to 2 adds one process next to the existing one.
        assertEquals(2, kept.getProcProxies().size());
        ProcProxy first = (ProcProxy) kept.getProcProxies().elementAt(0);
        assertEquals(1, first.getProcId());
        // The existing process keeps procId 1 and its old command, so a changed command applies
        // only to processes started afterwards.
        assertEquals("sleep 30", first.getProcDef().getCommand());
        Goal dropped = applied.findGoal("dropped");
        // The removed goal stays listed, down with this reason, while its busy process runs. Once
        // released, the goal disappears.
        assertTrue(dropped.isDown());
        assertEquals("Removed from service", dropped.getOutageReason());
        assertEquals("busy", statuses(client, "dropped"));
        new FileWriter("release-dropped").close();
        await("dropped goal goes", () -> client.getCurrentGoalSet().findGoal("dropped") == null);
    }

    @Test
    public void savedGoalSetReadsBackWithAllItsFields() throws Exception {
        // The command, description and URL contain &, < and >, so the round trip checks that the
        // XML save escapes them and the read restores them.
        Goal goal = new Goal(null, new Vector(), new ProcDef("sh -c \"a <b> & c\"", "kill PROCID", "brief", 7),
                             "saved", "a & b", "http://x/?a=1&b=2", true, "maintenance", "noon",
                             false, 3, 4, 5, 6, 8, 9, 0);
        GoalSet goalSet = goalSet(goal);
        goalSet.setLogURL("http://logs/");
        goalSet.setDebugLevel(2);
        goalSet.setOutputToConsole(false);
        client.setSavedGoalSet("roundtrip", goalSet);
        // Logger's static settings are shared by every test in the JVM; the end of this test sets
        // them back as well.
        Logger.debugLevel = 1;

        GoalSet read = client.getSavedGoalSet("roundtrip");
        assertEquals("test set", read.getName());
        assertEquals("set desc", read.getDesc());
        assertEquals("http://info/", read.getInfoURL());
        assertEquals("http://logs/", read.getLogURL());
        assertEquals(2, read.getDebugLevel());
        assertFalse(read.getOutputToConsole());
        Goal back = read.findGoal("saved");
        assertEquals("a & b", back.getDesc());
        assertEquals("http://x/?a=1&b=2", back.getInfoURL());
        assertTrue(back.isDown());
        assertEquals("maintenance", back.getOutageReason());
        assertEquals("noon", back.getOutageEstEndTime());
        assertFalse(back.getStatusMonitored());
        assertEquals("3 4 5 6 8 9", back.getMinToKeepReady() + " " + back.getTrackingPeriod() + " "
                     + back.getMaxBusyIdleTime() + " " + back.getMaxProcsAllowed() + " "
                     + back.getEstStartTime() + " " + back.getReplacementDelayTime());
        assertEquals("sh -c \"a <b> & c\"", back.getProcDef().getCommand());
        assertEquals("kill PROCID", back.getProcDef().getStopCommand());
        assertEquals("brief", back.getProcDef().getOutputLevel());
        assertEquals(7, back.getProcDef().getLogRetentionPeriod());
        // Reading a name that was never saved is refused with BAD_PARAM.
        try { client.getSavedGoalSet("never saved"); fail(); } catch (BAD_PARAM e) { }
        // A save that fails, as on a full disk, and a file with a malformed number are refused.
        Files.deleteIfExists(Paths.get("full.xml"));
        // On Linux, writing to /dev/full fails with no space left, so saving under "full" makes
        // the write fail.
        Files.createSymbolicLink(Paths.get("full.xml"), Paths.get("/dev/full"));
        try { client.setSavedGoalSet("full", goalSet); fail(); } catch (BAD_PARAM e) { }
        // The MinToKeepReady value has spaces around the 2, and reading it is refused.
        Files.write(Paths.get("malformed.xml"), "<Goal><Name>a</Name><MinToKeepReady> 2 </MinToKeepReady></Goal>".getBytes());
        try { client.getSavedGoalSet("malformed"); fail(); } catch (BAD_PARAM e) { }
        Logger.debugLevel = 1;
        Logger.outputToConsole = true;
    }

    /**
     * A client with the wrong phrase can still read the goal set with processes. Every call that
     * changes something, or reads a saved set, is refused with NO_PERMISSION, and the checks
     * afterwards show nothing changed.
     */
    @Test
    public void wrongPassPhraseIsRefusedAndChangesNothing() throws Exception {
        client.setCurrentGoalSet(goalSet(goal("guarded", "sleep 30", "", false, 1, 5, 1)));
        ProcManClient intruder = new ProcManClient(iorFile, "wrong");
        GoalSet goalSet = intruder.getGoalSetWithProcs();
        goalSet.removeGoal(goalSet.findGoal("guarded"));
        try { intruder.setCurrentGoalSet(goalSet); fail(); } catch (NO_PERMISSION e) { }
        try { intruder.stopProcess("guarded", 1); fail(); } catch (NO_PERMISSION e) { }
        try { intruder.setSavedGoalSet("intruded", goalSet); fail(); } catch (NO_PERMISSION e) { }
        try { intruder.getSavedGoalSet("roundtrip"); fail(); } catch (NO_PERMISSION e) { }
        try { intruder.stopProcMan(); fail(); } catch (NO_PERMISSION e) { }
        assertFalse(new File("intruded.xml").exists());
        assertEquals("ready", statuses(client, "guarded"));
        assertFalse(client.getCurrentGoalSet().findGoal("guarded").isDown());
    }

    @Test
    public void processSettingsAndStopActOnTheNamedProcess() throws Exception {
        new File("stopped-proc").delete();
        // PROCID in the stop command is replaced by the stopped process's id, so stopping process
        // 2 should write "2".
        client.setCurrentGoalSet(goalSet(goal("procs", "sleep 30", "sh -c \"echo PROCID > stopped-proc\"", false, 2, 5, 1)));
        client.setOutputLevel("procs", 2, "brief");
        client.setLogRetentionPeriod("procs", 2, 5);
        Vector proxies = client.getGoalSetWithProcs().findGoal("procs").getProcProxies();
        ProcDef first = ((ProcProxy) proxies.elementAt(0)).getProcDef();
        ProcDef second = ((ProcProxy) proxies.elementAt(1)).getProcDef();
        // Settings sent for process 2 leave process 1 at the goal's defaults of verbose and 0.
        assertEquals("verbose 0", first.getOutputLevel() + " " + first.getLogRetentionPeriod());
        assertEquals("brief 5", second.getOutputLevel() + " " + second.getLogRetentionPeriod());
        client.stopProcess("procs", 2);
        await("stop command run with the process id", () -> new File("stopped-proc").length() > 0);
        assertEquals("2", Files.readAllLines(new File("stopped-proc").toPath()).get(0));
    }

    @Test
    public void stopProcManStopsAllGoals() throws Exception {
        client.setCurrentGoalSet(goalSet(goal("a", "sleep 30", "", false, 1, 5, 1),
                                         goal("b", "sleep 30", "", false, 1, 5, 1)));
        // Stopping ProcMan marks every goal down with this reason at once, while the processes end
        // later; the await waits for all proxies to reach "done".
        client.stopProcMan();
        for (Object goal : served.getGoals()) {
            assertTrue(((Goal) goal).isDown());
            assertEquals("Shutting Down Process Manager", ((Goal) goal).getOutageReason());
        }
        await("processes end", () -> {
            for (Object goal : served.getGoals())
                for (Object proxy : ((Goal) goal).getProcProxies())
                    if (!((ProcProxy) proxy).getStatus().equals("done")) return false;
            return true;
        });
    }
}
