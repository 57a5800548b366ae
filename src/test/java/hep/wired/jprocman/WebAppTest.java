/*
 * Tests the control and status pages through HTTP, with the web app deployed in Jetty from its own
 * web.xml. Each test first starts a fresh in-process ProcMan through ProcManTest and waits until
 * the goal "web" has a ready process. startWebApp then writes phrase.txt, copies the IOR to
 * ProcManIOR and deploys the web app. A default CookieManager acts as one browser keeping its
 * session. Edits build up in that session's goal set and reach ProcMan only with
 * action=setcurrentgoalset. Requests the server rejects surface as IOException from get.
 */
package hep.wired.jprocman;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The control and status pages, deployed by the web app's own web.xml in Jetty, in ProcMan's
 * working directory, against a ProcMan on loopback.
 */
public class WebAppTest {

    ProcManTest procMan = new ProcManTest();
    Server jetty;

    @Before
    public void startProcManWithAGoal() throws Exception {
        procMan.startProcMan();
        procMan.client.setCurrentGoalSet(ProcManTest.goalSet(ProcManTest.goal("web", "sleep 30", "", false, 1, 5, 1)));
        // The wait makes sure the pages show the "web" process as ready.
        ProcManTest.await("web ready", () -> "ready".equals(ProcManTest.statuses(procMan.client, "web")));
    }

    @After
    public void stop() throws Exception {
        // jetty is null when a test failed before startWebApp.
        if (jetty != null) jetty.stop();
        procMan.stopProcMan();
    }

    /** Starts the web app with phrase.txt holding passPhrase, as ControlServlet reads it at start. */
    void startWebApp(String passPhrase) throws Exception {
        FileWriter phrase = new FileWriter("phrase.txt");
        phrase.write(passPhrase + "\n");
        phrase.close();
        Files.copy(procMan.iorFile.toPath(), new File("ProcManIOR").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Port 0 lets the system pick a free port; hostAndPort reads back the port actually bound.
        jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        // The web app path is resolved from the working directory, which also holds phrase.txt,
        // ProcManIOR and the logs.
        WebAppContext webApp = new WebAppContext("../../src/main/webapp", "/");
        // Parent-first loading makes the servlets use the same ProcMan classes as the test.
        webApp.setParentLoaderPriority(true);
        jetty.setHandler(webApp);
        jetty.start();
        // the user's browser, which keeps the session
        CookieHandler.setDefault(new CookieManager());
    }

    String hostAndPort() {
        return "127.0.0.1:" + ((ServerConnector) jetty.getConnectors()[0]).getLocalPort();
    }

    String get(String path) throws IOException {
        // openStream throws IOException for error responses; the refusal tests rely on that.
        try (InputStream in = new URL("http://" + hostAndPort() + path).openStream()) {
            return new String(in.readAllBytes());
        }
    }

    GoalSet running() {
        return procMan.client.getCurrentGoalSet();
    }

    /**
     * These are the goal form fields every add or change request needs. Tests substitute pieces
     * with replace.
     */
    static final String GOAL_FIELDS = "&desc=d&command=sleep+30&stopcommand=&infourl=&outagereason="
        + "&outageestendtime=&statusmonitored=no&trackingperiod=1&maxbusyidletime=60&maxprocsallowed=10"
        + "&logretentionperiod=0&eststarttime=1&replacementdelaytime=5";

    @Test
    public void pagesShowTheGoalsThatProcManRuns() throws Exception {
        startWebApp(ProcManTest.PHRASE);
        // /control shows the running goals with their processes and stop buttons. The current goal
        // set view shows the editable goals without processes. /status shows goals and processes
        // but no controls.
        String state = get("/control");
        assertTrue(state, state.contains("Name <input name=newgoalname size=19 value=\"web\">"));
        assertTrue(state, state.contains("ProcId 1, Status ready"));
        assertTrue(state, state.contains("<input type=submit value=stop>"));
        String goal = get("/control?action=getcurrentgoalset");
        assertTrue(goal, goal.contains("value=\"web\"") && goal.contains("add goal to goal"));
        assertFalse(goal, goal.contains("ProcId"));
        String status = get("/status");
        assertTrue(status, status.contains("value=\"web\"") && status.contains("ProcId 1, Status ready"));
        assertFalse(status, status.contains("value=stop>") || status.contains("remove goal") || status.contains("apply goal"));
        // Both images must be served as real GIF data, which begins with the "GIF" signature.
        assertTrue(get("/javaman.gif").startsWith("GIF") && get("/croppeduml.gif").startsWith("GIF"));
    }

    @Test
    public void goalEditsChangeWhatProcManRunsAfterApply() throws Exception {
        startWebApp(ProcManTest.PHRASE);
        get("/control?action=getcurrentgoalset");
        get("/control?action=addgoal&goalname=added&outage=Up&mintokeepready=1&outputlevel=verbose" + GOAL_FIELDS);
        get("/control?action=setcurrentgoalset");
        ProcManTest.await("added goal runs", () -> "ready".equals(ProcManTest.statuses(procMan.client, "added")));

        get("/control?action=changegoal&goalname=added&newgoalname=added&outage=up&mintokeepready=2&outlevel=brief" + GOAL_FIELDS);
        get("/control?action=clonegoal&goalname=added");
        get("/control?action=removegoal&goalname=web");
        get("/control?action=setcurrentgoalset");
        // Raising minToKeepReady to 2 in the session and applying it gives two ready processes.
        // The clone, named "copy of added", starts with the same settings.
        assertEquals("ready ready", ProcManTest.statuses(procMan.client, "added"));
        assertEquals("brief", running().findGoal("added").getProcDef().getOutputLevel());
        assertEquals("ready ready", ProcManTest.statuses(procMan.client, "copy of added"));
        ProcManTest.await("removed goal goes", () -> running().findGoal("web") == null);
    }

    @Test
    public void goalSetSavedUnderANameShowsTheSameGoals() throws Exception {
        startWebApp(ProcManTest.PHRASE);
        get("/control");
        get("/control?action=setsavedgoalset&goalsetname=web+saved");
        // The saved file is named after the goal set, with "+" decoded to a space, in the working
        // directory.
        assertTrue(new File("web saved.xml").exists());
        String saved = get("/control?action=getsavedgoalset&goalsetname=web+saved");
        assertTrue(saved, saved.contains("value=\"web\"") && saved.contains(">sleep 30</textarea>"));
        assertTrue(saved, saved.contains("name=goalsetname value=\"web saved\">"));

        // A second user's goal set is not the one the first saves.
        get("/control?action=removegoal&goalname=web");
        // A fresh CookieManager acts as a second browser with its own session. Switching back
        // means the save below comes from the first session, where "web" was removed.
        CookieHandler first = CookieHandler.getDefault();
        CookieHandler.setDefault(new CookieManager());
        get("/control?action=getcurrentgoalset");
        CookieHandler.setDefault(first);
        get("/control?action=setsavedgoalset&goalsetname=mine");
        assertNull(procMan.client.getSavedGoalSet("mine").findGoal("web"));
    }

    @Test
    public void typedTextShowsAndRunsAsTyped() throws Exception {
        startWebApp(ProcManTest.PHRASE);
        get("/control?action=getcurrentgoalset");
        // Quotes and && in the command must reach ProcMan unchanged.
        String command = "sh -c \"true && exec sleep 30\"";
        get("/control?action=addgoal&goalname=" + URLEncoder.encode("say \"hi\"", "UTF-8") + "&outage=Up&mintokeepready=1"
            + "&outputlevel=verbose" + GOAL_FIELDS.replace("&desc=d&command=sleep+30", "&desc=a+%3Cb%3E+c&command="
            + URLEncoder.encode(command, "UTF-8")));
        String page = get("/control?action=setcurrentgoalset");
        // Typed text is shown HTML-escaped in the page.
        assertTrue(page, page.contains("value=\"say &quot;hi&quot;\"") && page.contains("value=\"a &lt;b&gt; c\""));
        assertEquals(command, running().findGoal("say \"hi\"").getProcDef().getCommand());
        ProcManTest.await("runs", () -> "ready".equals(ProcManTest.statuses(procMan.client, "say \"hi\"")));
    }

    @Test
    public void withoutProcMansIORThePagesTellWhy() throws Exception {
        startWebApp(ProcManTest.PHRASE);
        // With procmanserver.ior gone, /control answers 500 with a message naming that file, even
        // though ProcManIOR still exists.
        procMan.iorFile.delete();
        HttpURLConnection control = (HttpURLConnection) new URL("http://" + hostAndPort() + "/control").openConnection();
        assertEquals(500, control.getResponseCode());
        String error = new String(control.getErrorStream().readAllBytes());
        assertTrue(error, error.contains("ControlServlet cannot reach ProcMan through procmanserver.ior"));
    }

    @Test
    public void editedHeaderRenamesTheGoalSet() throws Exception {
        startWebApp(ProcManTest.PHRASE);
        get("/control");
        assertTrue(get("/control?action=editheader").contains("<input name=name size=57 value=\"test set\">"));
        get("/control?action=changeheader&name=Renamed&desc=D&infourl=I&debuglevel=1&outputtoconsole=yes");
        assertEquals("Renamed", running().getName());
        assertEquals("web", running().findGoal("web").getName());
    }

    @Test
    public void processButtonsActOnThatProcessAndItsLogIsServed() throws Exception {
        startWebApp(ProcManTest.PHRASE);
        assertTrue(get("/control").contains("<a href=logs/web/1.txt>log</a>"));
        get("/control?action=setoutput&goalname=web&procid=1&outlevel=verbose&newoutlevel=brief"
            + "&logretentionperiod=0&newlogretentionperiod=3");
        ProcDef procDef = procMan.client.getGoalSetWithProcs().findProcProxy("web", 1).getProcDef();
        assertEquals("brief 3", procDef.getOutputLevel() + " " + procDef.getLogRetentionPeriod());
        get("/control?action=stopprocess&goalname=web&procid=1");
        ProcManTest.await("stopped", () -> procMan.client.getGoalSetWithProcs().findProcProxy("web", 1).getStatus().equals("done"));
        // Process logs are served under /logs. ProcManIOR is served byte for byte, while
        // phrase.txt is not served at all.
        assertTrue(get("/logs/web/1.txt").contains("Log Started"));
        assertEquals(new String(Files.readAllBytes(procMan.iorFile.toPath())), get("/ProcManIOR"));
        try { get("/phrase.txt"); fail(); } catch (IOException e) { }
        // TestClient gets the web app's host and port instead of an IOR file path, and still
        // prints the running goal.
        String printed = ProcManMainTest.captureOutput(() -> TestClient.main(new String[] {hostAndPort()}));
        assertTrue(printed, printed.contains("name:web"));
    }

    @Test
    public void stopProcManStopsAllGoals() throws Exception {
        startWebApp(ProcManTest.PHRASE);
        get("/control");
        get("/control?action=editheader");
        get("/control?action=stopprocman");
        // served is read directly, so the check does not depend on the page's answer.
        Goal goal = procMan.served.findGoal("web");
        assertTrue(goal.isDown());
        assertEquals("Shutting Down Process Manager", goal.getOutageReason());
    }

    @Test
    public void withoutTheRightPhraseControlIsRefused() throws Exception {
        // With the wrong phrase, the status page and session edits still work. Every action that
        // would change ProcMan is refused, and the goal keeps running unchanged.
        startWebApp("wrong");
        assertTrue(get("/status").contains("ProcId 1, Status ready"));
        get("/control?action=getcurrentgoalset");
        get("/control?action=removegoal&goalname=web");
        for (String action : new String[] {"setcurrentgoalset", "stopprocman", "setsavedgoalset&goalsetname=x",
                                           "stopprocess&goalname=web&procid=1"}) {
            try { get("/control?action=" + action); fail(action); } catch (IOException e) { }
        }
        assertFalse(running().findGoal("web").isDown());
        assertEquals("ready", ProcManTest.statuses(procMan.client, "web"));
    }
}
