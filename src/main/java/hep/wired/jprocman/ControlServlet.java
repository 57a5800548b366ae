/*
 * Serves an HTML control page for a ProcMan server reached through ProcManClient. From a browser a
 * user can view goal sets with their running process proxies, edit goals and the goal set header,
 * save and apply goal sets, and stop processes or ProcMan itself. init connects once, using the
 * procmanserver.ior file and a passphrase. Each GET copies the caller's session state into the
 * instance fields, acts on the action parameter, stores the state back and calls update. The forms
 * that update writes post back to ../control with action values that doGet matches, and both
 * methods are synchronized because they work through those shared fields.
 */
package hep.wired.jprocman;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * One servlet instance serves every request, so per-user data lives in the HttpSession and is
 * copied into fields only for the length of a synchronized call.
 */
public class ControlServlet extends HttpServlet {
	// run as servlet, so can have persistent connection to ProcManServer
	ProcManClient procManClient;
	/**
	 * Working goal set for the current request; doGet overwrites it from the session before use,
	 * and update may replace it with a fresh copy from the server.
	 */
	GoalSet goalSet;

	@Override
	public void init(ServletConfig config) throws ServletException {
		// super.init keeps the config so the inherited servlet methods can reach it.
		super.init(config);

		// get required passphrase
		String passPhrase;
		try {
			// Any exception from readPassPhrase falls through to the empty passphrase below, so
			// startup carries on.
			passPhrase = ProcMan.readPassPhrase();
		} catch (Exception e) {
			System.out.println("phrase.txt file missing or empty.");
			System.out.println("ControlServlet will be able to show goals but not control them.");
			passPhrase = "";
		}

		try {			
			// The relative path resolves against the JVM's working directory, not the web
			// application's directory.
			File procManFile = new File("procmanserver.ior");
			procManClient = new ProcManClient(procManFile, passPhrase);
			System.out.println("ControlServlet ready");
		} catch (Exception e) {
			// Throwing ServletException from init tells the container not to put the servlet into
			// service, so requests are not handled with a null procManClient.
			throw new ServletException("ControlServlet cannot reach ProcMan through procmanserver.ior", e);
		}
	}
	// from web page
	public synchronized void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// each user's session keeps its own goal set, its name and the page's flags
		HttpSession session=request.getSession();
		// The state array holds, in this order, the goal set, the goal set name,
		// showingCurrentGoalSet and editHeader; the casts below and the array stored at the end
		// must keep that order. A new session starts from the server's current goal set with
		// proxies, named default, with the header read-only.
		Object[] state=(Object[]) session.getAttribute("state");
		if (state==null) state=new Object[] {procManClient.getGoalSetWithProcs(), "default", true, false};
		goalSet=(GoalSet) state[0];
		goalSetName=(String) state[1];
		showingCurrentGoalSet=(Boolean) state[2];
		editHeader=(Boolean) state[3];
		String action=request.getParameter("action");
		// A request with no action, such as the per-goal update status button, behaves like
		// getprocs and reloads the live state.
		if (action==null) action="getprocs";

		// editheader only switches the header into edit mode; the goal set itself is left as it
		// is.
		if (action.equals("editheader")) {
			editHeader=true;

		} else if (action.equals("getprocs")) {
			// goal set with proxies
			showingCurrentGoalSet=true;
			editHeader=false;
			// Replacing the goal set here discards any unapplied edits held in the session's copy.
			goalSet=procManClient.getGoalSetWithProcs();

		} else if (action.equals("getcurrentgoalset")) {
			// goal set without proxies
			showingCurrentGoalSet=false;
			editHeader=false;
			// Loaded without proxies, so update draws no process lines and offers clone and add
			// goal instead.
			goalSet=procManClient.getCurrentGoalSet();

		} else if (action.equals("setcurrentgoalset")) {
			// goal set without proxies
			procManClient.setCurrentGoalSet(goalSet);

		} else if (action.equals("getsavedgoalset")) {
			// goal set without proxies
			showingCurrentGoalSet=false;
			editHeader=false;
			// The name is also kept in goalSetName so the show and save fields on the next page
			// are prefilled with it.
			goalSetName=request.getParameter("goalsetname");
			goalSet=procManClient.getSavedGoalSet(goalSetName);

		} else if (action.equals("setsavedgoalset")) {
			// goal set without proxies
			goalSetName=request.getParameter("goalsetname");
			procManClient.setSavedGoalSet(goalSetName, goalSet);			


		} else if (action.equals("changeheader")) {
			// These fields come from the header form that update draws while editHeader is on. The
			// setters run in order, so a non-numeric debuglevel makes Integer.parseInt throw after
			// name, desc and infourl are already set, and the exception leaves doGet before the
			// server call and before the session state is stored.
			goalSet.setName(request.getParameter("name"));
			goalSet.setDesc(request.getParameter("desc"));
			goalSet.setInfoURL(request.getParameter("infourl"));
			goalSet.setDebugLevel(Integer.parseInt(request.getParameter("debuglevel")));
			// The select sends yes or no; any other value counts as false.
			goalSet.setOutputToConsole(request.getParameter("outputtoconsole").equals("yes"));
			
			// Unlike goal edits, header changes are pushed as the server's current goal set
			// whichever set is being shown.
			procManClient.setCurrentGoalSet(goalSet);

		} else if (action.equals("addgoal")) {
			// add goal to persistent goal set
			ProcDef newProcDef = new ProcDef(unEscapeFromHTML(request.getParameter("command")),
			unEscapeFromHTML(request.getParameter("stopcommand")),
			request.getParameter("outputlevel"),
			Integer.parseInt(request.getParameter("logretentionperiod")));

			// Field names follow the add goal form in update: it sends outputlevel rather than
			// outlevel, and outage values Up or Down, hence the case-sensitive comparison with
			// Down. Example: choosing Down gives isDown true; any other value, lowercase down
			// included, gives false. The goal starts with an empty proxy vector and a zero busy
			// count. It is added only to the session's goal set and reaches the server through
			// apply goal or save goal as.
			Goal goal = new Goal(goalSet, 
			new Vector(), // empty vector of ProcProxies
			newProcDef,
			request.getParameter("goalname"),
			request.getParameter("desc"),
			request.getParameter("infourl"),
			(request.getParameter("outage").equals("Down")), // isDown
			request.getParameter("outagereason"),
			request.getParameter("outageestendtime"),
			(request.getParameter("statusmonitored").equals("yes")), // statusMonitored
			Integer.parseInt(request.getParameter("mintokeepready")),
			Integer.parseInt(request.getParameter("trackingperiod")),
			Integer.parseInt(request.getParameter("maxbusyidletime")),
			Integer.parseInt(request.getParameter("maxprocsallowed")),
			Integer.parseInt(request.getParameter("eststarttime")),
			Integer.parseInt(request.getParameter("replacementdelaytime")),
			0); // maxProcsRecentlyBusy

			goalSet.addGoal(goal);

		} else if (action.equals("changegoal")) {
			// change goal in persistent goal set
			String goalName = request.getParameter("goalname");
			// goalname is the goal's old name from a hidden field; the edited name arrives as
			// newgoalname and is applied below, so a renamed goal is still found by its old name.
			Goal goal = goalSet.findGoal(goalName);
			ProcDef procDef = goal.getProcDef();

			// Command text passes through unEscapeFromHTML, which also trims it, removing the
			// trailing line break a textarea can submit.
			procDef.setCommand(unEscapeFromHTML(request.getParameter("command")));
			procDef.setStopCommand(unEscapeFromHTML(request.getParameter("stopcommand")));
			procDef.setOutputLevel(request.getParameter("outlevel"));
			procDef.setLogRetentionPeriod(Integer.parseInt(request.getParameter("logretentionperiod")));

			goal.setName(request.getParameter("newgoalname"));
			goal.setDesc(request.getParameter("desc"));
			goal.setInfoURL(request.getParameter("infourl"));
			// The per-goal form sends lowercase up or down, so this compares with lowercase down,
			// unlike addgoal.
			goal.setDown(request.getParameter("outage").equals("down")); // isDown
			goal.setOutageReason(request.getParameter("outagereason"));
			goal.setOutageEstEndTime(request.getParameter("outageestendtime"));
			goal.setStatusMonitored(request.getParameter("statusmonitored").equals("yes")); // statusMonitored
			goal.setMinToKeepReady(Integer.parseInt(request.getParameter("mintokeepready")));
			goal.setTrackingPeriod(Integer.parseInt(request.getParameter("trackingperiod")));
			goal.setMaxBusyIdleTime(Integer.parseInt(request.getParameter("maxbusyidletime")));
			goal.setMaxProcsAllowed(Integer.parseInt(request.getParameter("maxprocsallowed")));
			goal.setEstStartTime(Integer.parseInt(request.getParameter("eststarttime")));
			goal.setReplacementDelayTime(Integer.parseInt(request.getParameter("replacementdelaytime")));
			// omit CPUTimeRemaining

			if (showingCurrentGoalSet) procManClient.setCurrentGoalSet(goalSet);


		} else if (action.equals("removegoal")) {
			// removegoal from persistent goal set
			String goalName = request.getParameter("goalname");
			// As with changegoal, the server is updated only while the current goal set is shown;
			// otherwise the removal stays in the session's copy until applied or saved.
			goalSet.removeGoal(goalSet.findGoal(goalName));
			if (showingCurrentGoalSet) procManClient.setCurrentGoalSet(goalSet);

		} else if (action.equals("clonegoal")) {
			// clonegoal from persistent goal set
			String goalName = request.getParameter("goalname");
			// The clone goes into the session's goal set only; update offers this button only when
			// the shown set is not the current one, so nothing is pushed to the server here.
			goalSet.addGoal((Goal) goalSet.findGoal(goalName).clone());


		} else if (action.equals("setoutput")) {
			// only change output level if level changes, change is stored only for current process
			String outputLevel=request.getParameter("outlevel");
			String newOutputLevel=request.getParameter("newoutlevel");
			// outlevel and logretentionperiod are hidden copies of the proxy's current values, so
			// comparing them with the new fields skips server calls when nothing changed. Example:
			// old 24 and new 24 sends nothing; old 24 and new 48 calls setLogRetentionPeriod with
			// 48.
			if (!outputLevel.equals(newOutputLevel)) {
				procManClient.setOutputLevel(
				request.getParameter("goalname"),
				Integer.parseInt(request.getParameter("procid")),
				newOutputLevel);
			}
			// only change logretention period if change, stored only for current process
			String logRetentionPeriod=request.getParameter("logretentionperiod");
			String newLogRetentionPeriod=request.getParameter("newlogretentionperiod");
			if (!logRetentionPeriod.equals(newLogRetentionPeriod)) {
				procManClient.setLogRetentionPeriod(
				request.getParameter("goalname"),
				Integer.parseInt(request.getParameter("procid")),
				Integer.parseInt(newLogRetentionPeriod));
			}
			// reload goal set to pick up the changes
			goalSet=procManClient.getGoalSetWithProcs();

		} else if (action.equals("stopprocess")) {
			// stop runProxy process
			procManClient.stopProcess(
			request.getParameter("goalname"),
			Integer.parseInt(request.getParameter("procid")));
			// reload goal set to show the stopped process
			goalSet=procManClient.getGoalSetWithProcs();

		} else if (action.equals("stopprocman")) {
			// After the stop request the page is still drawn from the session's goal set; nothing
			// in this branch reloads it.
			procManClient.stopProcMan();

		}
		// A new array is stored on each call, in the same order the casts above read it.
		session.setAttribute("state", new Object[] {goalSet, goalSetName, showingCurrentGoalSet, editHeader});
		// doGet always renders with full controls, passing the current value of the
		// showingCurrentGoalSet field.
		update(request, response, showingCurrentGoalSet, true);
	}
	/**
	 * Draws the whole page from the fields. The parameter showingCurrentGoalSet shadows the field
	 * of the same name, so inside this method that name means the argument. With authorized false,
	 * edit mode is cleared and the live goal set with proxies replaces the field, and the edit,
	 * operations, stop, change, remove, clone and submit changes buttons are left out.
	 */
	public synchronized void update (HttpServletRequest request, HttpServletResponse response, boolean showingCurrentGoalSet, 
	boolean authorized) throws ServletException, IOException {
		if (!authorized) {
			editHeader=false;
			goalSet=procManClient.getGoalSetWithProcs();
		}
		// output as HTML
		response.setContentType ("text/html");
		PrintWriter out = response.getWriter();
		out.println("<html>");


		//  open header
		out.println("<body>");
		out.println("<head>");
		out.println("<title>ProcMan Status</title>");
		out.println("</head>");
		out.println("<body>");


		out.println("<center>");
		out.println("<table cellpadding=0>");
		out.println("<tbody>");
		out.println("<tr>");
		out.println("<td><a href=\"http://www.jprocman.example/index.html\"><img height=70 border=0 src=javaman.gif></a></td>");

		// job info start
		out.println("<td><center>");
		// In edit mode the header holds two forms: the stop ProcMan form, closed at once, and the
		// changeheader form opened next. The changeheader form stays open until after the name,
		// desc and infourl inputs, so the debug level and console fields are submitted with it.
		if (editHeader) {
			out.println("<table cellpadding=0>");
			out.println("<tbody>");
			out.println("<tr><td>");
			out.println("<table cellpadding=0>");
			out.println("<tbody>");

			out.println("<form action=../control method=GET>");
			out.println("<input type=hidden name=action value=stopprocman>");
			out.println("<tr><td><input type=submit value=\"stop ProcMan\"></td>");
			out.println("</form>");
			out.println("<form action=../control method=GET>");
			out.println("<input type=hidden name=action value=changeheader>");
			out.println("<td><input type=submit value=\"submit changes\"></td></tr>");
			out.println("</tbody>");
			out.println("</table>");
			out.println("<td></tr>");

			out.println("<tr><td><a href=" + goalSet.getLogURL() + "jprocman.log>ProcMan Log</a>");
			// Exactly one option is marked selected when the level is 0 to 4; for any other value
			// none is, and the browser shows the first option.
			int debugLevel = goalSet.getDebugLevel();
			out.println(" Debug Level <select name=debuglevel SIZE=1>");
			if (debugLevel==0) {
				out.println("<option value=0 selected>start and stop info</option>");
			} else {
				out.println("<option value=0>start and stop info</option>");
			}
			if (debugLevel==1) {
				out.println("<option value=1 selected>+commands handled</option>");
			} else {
				out.println("<option value=1>+commands handled</option>");
			}
			if (debugLevel==2) {
				out.println("<option value=2 selected>+goal adjustments</option>");
			} else {
				out.println("<option value=2>+goal adjustments</option>");
			}
			if (debugLevel==3) {
				out.println("<option value=3 selected>+internal states</option>");
			} else {
				out.println("<option value=3>+internal states</option>");
			}
			if (debugLevel==4) {
				out.println("<option value=4 selected>+managed process output</option>");
			} else {
				out.println("<option value=4>+managed process output</option>");
			}
			out.println("</select>");
			// console output true/false
			String outputToConsole=null;
			// The values yes and no match the comparison in doGet's changeheader branch.
			if (goalSet.getOutputToConsole()) {
				outputToConsole="<option value=yes selected>yes</option><option value=no>no</option>";
			} else {
				outputToConsole="<option value=yes>yes</option><option value=no selected>no</option>";
			}
			out.println(", Console Out<select name=outputtoconsole SIZE=1>" + outputToConsole +"</select>");
			out.println("</td></tr>");
			out.println("<tr><td>Name <input name=name size=57 value=\"" + escapeForHTML(goalSet.getName()) + "\"></td></tr>");
			out.println("<tr><td><nobr>Desc <input name=desc size=58 value=\"" + escapeForHTML(goalSet.getDesc()) + "\"></nobr></td></tr>");
			out.println("<tr><td><nobr><a href=\"" + escapeForHTML(goalSet.getInfoURL()) +"\">InfoURL</a> <input name=infourl size=55 value=\"" + escapeForHTML(goalSet.getInfoURL()) + "\"></nobr></td></tr>");
			out.println("</form>");
			out.println("</tbody>");
			out.println("</table>");
		} else {
			out.println("<form action=../control method=GET>");
			out.println("<table cellpadding=0>");
			out.println("<tbody>");
			out.println("<tr><td>");
			out.println("<h2>");
			// The goal set name links to jprocman.log under the goal set's log URL; the edit
			// button posts action editheader.
			if (authorized) {
				out.println("<a href=" + goalSet.getLogURL() + "jprocman.log>" + escapeForHTML(goalSet.getName()) + "</a>");
				out.println("<input type=hidden name=action value=editheader>");
				out.println("<input type=submit value=\"edit\">");
			} else {
				out.println(escapeForHTML(goalSet.getName()));
			}
			out.println("</h2>");
			out.println("</td></tr>");
			out.println("</tbody>");
			out.println("</table>");
			out.println("</form>");
			out.println("<a href=\"" + escapeForHTML(goalSet.getInfoURL()) + "\">" + escapeForHTML(goalSet.getDesc()) + "</a>");
		}
		out.println("</center></td>");
		// job info end

		out.println("<td><a href=\"http://www.jprocman.example/index.html\"><img height=80 border=0 src=croppeduml.gif></a></td>");
		out.println("</tr>");
		out.println("</tbody>");
		out.println("</table>");
		out.println("</center>");


		// operations on this goal set
		if (authorized) {
			// Each button is its own form carrying a hidden action; both goalsetname text fields
			// are prefilled with goalSetName, so show and save default to the last name used.
			out.println("<table cellpadding=0>");
			out.println("<tbody>");
			out.println("<tr>");

			out.println("<form action=../control method=GET>");
			out.println("<input type=hidden name=action value=getprocs>");
			out.println("<td><input type=submit value=\"show state\"></td>");
			out.println("</form>");

			out.println("<form action=../control method=GET>");
			out.println("<input type=hidden name=action value=getcurrentgoalset>");
			out.println("<td><input type=submit value=\"show goal\"></td>");
			out.println("</form>");

			out.println("<form action=../control method=GET>");
			out.println("<input type=hidden name=action value=getsavedgoalset>");
			out.println("<td><input type=submit value=\"show saved goal\">");
			out.println("<input type=text size=10 name=goalsetname value=\"" + escapeForHTML(goalSetName) + "\"></td>");
			out.println("</form>");

			out.println("<form action=../control method=GET>");
			out.println("<input type=hidden name=action value=setsavedgoalset>");
			out.println("<td><input type=submit value=\"save goal as\">");
			out.println("<input type=text size=10 name=goalsetname value=\"" + escapeForHTML(goalSetName) + "\"></td>");
			out.println("</form>");

			out.println("<form action=../control method=GET>");
			out.println("<input type=hidden name=action value=setcurrentgoalset>");
			out.println("<td><input type=submit value=\"apply goal\"></td>");
			out.println("</form>");

			out.println("</tr>");
			out.println("</tbody>");
			out.println("</table>");
		}

		// goals
		out.println("<table border=2 cellpadding=0>");
		out.println("<tbody>");
		out.println("<tr><td>");
		// row of goals with proxies
		out.println("<table border=1 cellpadding=0>");
		out.println("<tbody>");
		out.println("<tr valign=top>");
		// makeNewRow alternates so goals are laid out two per row; noGoalsSet stays true when the
		// list is empty or holds only WebServer goals.
		boolean makeNewRow=false;
		boolean noGoalsSet=true;
		Vector goals=goalSet.getGoals();
		// iGoal counts every goal in the vector, hidden WebServer ones included, so the Goal
		// numbers shown can skip a value.
		for (int iGoal=0 ; iGoal<goals.size() ; iGoal++) {
			Goal goal=(Goal) goals.elementAt(iGoal);
			String goalName=goal.getName();
			ProcDef procDef=goal.getProcDef();
			Vector procProxies=goal.getProcProxies();
			// omit WebServer from display
			if (!goalName.equalsIgnoreCase("WebServer")) {
				noGoalsSet=false;
				out.println("<td>");
				// goal start
				out.println("<table cellpadding=0>");
				out.println("<tbody>");
				out.println("<tr><td>");
				out.println("<table cellpadding=0>");
				out.println("<tbody>");
				out.println("<tr>");

				if (showingCurrentGoalSet) {
					// can update for current goal set at either authorization level
					if (authorized) {
						// The update status form has no action field, so doGet treats it as
						// getprocs; read-only pages post to ../status instead.
						out.println("<form action=../control method=GET>");
					} else {
						out.println("<form action=../status method=GET>");
					}
					out.println("<td><input type=submit value=\"update status\"></td>");
					out.println("</form>");
				}
				if (authorized) {
					if (!showingCurrentGoalSet) {
						// can clone goal only when not showing the current goal set
						out.println("<form action=../control method=GET>");
						out.println("<input type=hidden name=goalname value=\"" + escapeForHTML(goalName) + "\">");
						out.println("<input type=hidden name=action value=clonegoal>");
						out.println("<td><input type=submit value=\"clone goal\"></td>");
						out.println("</form>");
					}
					// A goal whose outage reason is exactly Removed from service gets a note
					// instead of a remove button, so its form is emitted without a submit.
					out.println("<form action=../control method=GET>");
					out.println("<input type=hidden name=goalname value=\"" + escapeForHTML(goalName) + "\">");
					out.println("<input type=hidden name=action value=removegoal>");
					// show text instead of the action button if goal was marked removed
					if (goal.getOutageReason().equals("Removed from service")) {
						out.println("<td>This goal has been removed from service</td>");
					} else {
						out.println("<td><input type=submit value=\"remove goal\"></td>");
					}
					out.println("</form>");
					// This changegoal form stays open across the following rows, up to the form
					// end after the output level select, so every goal field below is submitted
					// with it; the field names must match the reads in doGet's changegoal branch.
					out.println("<form action=../control method=GET>");
					out.println("<input type=hidden name=goalname value=\"" + escapeForHTML(goalName) + "\">");
					out.println("<input type=hidden name=action value=changegoal>");
					out.println("<td><input type=submit value=\"submit changes\"></td>");
				} else {
					// Read-only pages open the same form but draw no submit button for it, and
					// they skip the description and InfoURL inputs.
					out.println("<form action=../control method=GET>");
					out.println("<input type=hidden name=goalname value=\"" + escapeForHTML(goalName) + "\">");
					out.println("<input type=hidden name=action value=changegoal>");
				}
				out.println("</tr>");
				out.println("</tbody>");
				out.println("</table>");
				out.println("</td></tr>");
				// newgoalname carries the editable name, while the hidden goalname keeps the
				// original for findGoal.
				out.println("<tr><td>Goal " + iGoal + ", Name <input name=newgoalname size=19 value=\"" + escapeForHTML(goalName) + "\">");
				out.println("<input type=hidden name=goalname value=\"" + escapeForHTML(goalName) + "\">");
				String outage=null;
				if (goal.isDown()) {
					outage="<option value=up>Up</option><option value=down selected>Down</option>";
				} else {
					outage="<option value=up selected>Up</option><option value=down>Down</option>";
				} 
				out.println(", Status <select name=outage SIZE=1>" + outage + "</select>");
				out.println("</td></tr>");

				// description
				if (authorized) {
					out.println("<tr><td>Description <input name=desc size=37 value=\"" + escapeForHTML(goal.getDesc()) + "\"></td></tr>");
				} else {
					// The read-only view shows the description as a link to the goal's InfoURL
					// instead of as an input.
					out.println("<tr><td><a href=\"" + escapeForHTML(goal.getInfoURL()) + "\">" + escapeForHTML(goal.getDesc()) + "</a></td></tr>");
				}
				// goal for procDef
				out.println("<tr><td>Command</td></tr>");
				out.println("<tr><td><textarea name=command rows=5 cols=44 wrap=soft>"
				+ escapeForHTML(procDef.getCommand()) + "</textarea></td></tr>");
				out.println("<tr><td><nobr>Stop Command <input name=stopcommand size=33 value=\""
				+ escapeForHTML(procDef.getStopCommand()) + "\"></nobr></td></tr>");

				if (authorized) {
					out.println("<tr><td>InfoURL <input name=infourl size=38 value=\"" + escapeForHTML(goal.getInfoURL()) + "\"></td></tr>");
				}
				out.println("<tr><td>Down until <input type=text size=7 name=outageestendtime value=\"" + escapeForHTML(goal.getOutageEstEndTime()) + "\"> ");
				out.println("<input type=text size=28 name=outagereason value=\"" + escapeForHTML(goal.getOutageReason()) + "\"></td></tr>");

				String statusMonitored;
				if (goal.getStatusMonitored()) {
					statusMonitored="<option value=yes selected>monitored</option><option value=no>not monitored</option>";
				} else {
					statusMonitored="<option value=yes>monitored</option><option value=no selected>not monitored</option>";
				}
				out.println("<tr><td>Process output is <select name=statusmonitored SIZE=1>" + statusMonitored + "</select></td></tr>");

				out.println("<tr><td>Min procs to keep ready <input type=text size=2 name=mintokeepready value=" + goal.getMinToKeepReady() + ">");
				out.println(", Tracking period: <input type=text size=2 name=trackingperiod value=" + goal.getTrackingPeriod() + "> minutes</td></tr>");

				if (showingCurrentGoalSet && goal.getStatusMonitored()) {
					// max procs busy-in-period is shown only for the current goal set
					out.println("<tr><td>Max procs busy in tracking period was " + goal.getMaxProcsRecentlyBusy() + "</tr></td>");
				}
				out.println("<tr><td>Max busy idle time <input type=text size=2 name=maxbusyidletime value=" + goal.getMaxBusyIdleTime() +"> minutes");
				out.println(", Max procs allowed <input type=text size=2 name=maxprocsallowed value=" + goal.getMaxProcsAllowed() +"></td></tr>");

				out.println("<tr><td>Est proc start time <input type=text size=2 name=eststarttime value=" + goal.getEstStartTime() + "> minutes");
				out.println(", Replacement delay time <input type=text size=2 name=replacementdelaytime value=" + goal.getReplacementDelayTime() + "></td></tr>");

				out.println("<tr><td>Keep logs <input type=text size=2 name=logretentionperiod value=" + procDef.getLogRetentionPeriod() + "> hours");
				String outLevelSelector;
				// Any level other than verbose is shown as brief.
				if (procDef.getOutputLevel().equals("verbose")) {
					outLevelSelector="<option value=brief>brief</option><option value=verbose selected>verbose</option>";
				} else {
					outLevelSelector="<option value=brief selected>brief</option><option value=verbose>verbose</option>";
				} 
				out.println(", Output level <select name=outlevel SIZE=1>" + outLevelSelector + "</select></td></tr>");
				out.println("</form>");
				// Proxy lines, with their stop and change forms, are drawn only while the current
				// goal set is shown.
				if (showingCurrentGoalSet) {
					for (int iProxy=0 ; iProxy<procProxies.size() ; iProxy++) {
						ProcProxy procProxy=(ProcProxy) procProxies.elementAt(iProxy);
						out.println("<tr><td>");
						// begin proxy lines
						out.println("<table cellpadding=0>");
						out.println("<tbody>");
						out.println("<tr><td><hr></td></tr>");
						out.println("<form action=../control method=GET>");
						out.println("<input type=hidden name=goalname value=\"" + escapeForHTML(goalName) + "\">");
						out.println("<input type=hidden name=procid value=" + procProxy.getProcId() + ">");
						out.println("<tr><td>");
						out.println("<table cellpadding=0>");
						out.println("<tbody>");
						out.println("<tr>");
						out.println("<input type=hidden name=action value=stopprocess>");
						String status=procProxy.getStatus();
						// The stop button is hidden for processes whose status is done or
						// startDelayed, or begins with failed.
						if (authorized &&
						!status.equals("done") &&
						!status.equals("startDelayed") &&
						!status.startsWith("failed")) {
							out.println("<td><input type=submit value=stop></td>");
						}
						out.println("<td>Proxy " + iProxy + ", ProcId " + procProxy.getProcId() + ", Status " + procProxy.getStatus());
						// An IOR of undefined is reported as not set; any other value counts as
						// set.
						if (procProxy.getIOR().equals("undefined")) {
							out.println(", IOR not set</td>");
						} else {
							out.println(", IOR set</td>");
						}
						out.println("</form>");
						out.println("</tr>");
						out.println("</tbody>");
						out.println("</table>");
						out.println("</td></tr>");
						out.println("<tr><td>" + procProxy.getStatusDetail() + "</td></tr>");
						out.println("<tr><td>" + procProxy.getTime() + "</td></tr>");
						out.println("<form action=../control method=GET>");
						out.println("<input type=hidden name=goalname value=\"" + escapeForHTML(goalName) + "\">");
						out.println("<input type=hidden name=procid value=" + procProxy.getProcId() + ">");
						out.println("<input type=hidden name=action value=setoutput>");
						out.println("<tr><td>");
						out.println("<table cellpadding=0>");
						out.println("<tbody>");
						out.println("<tr>");
						// A process whose start is delayed gets plain text instead of a log link.
						if (procProxy.getStatus().equals("startDelayed")) {
							out.println("<td>log");
						} else {
							out.println("<td><a href=" + procProxy.getLogURL() + ">log</a>");
						}
						out.println(" kept <input type=text size=2 name=newlogretentionperiod value=" + procProxy.getProcDef().getLogRetentionPeriod() + "> hours");
						String proxyOutSelector;
						if (procProxy.getProcDef().getOutputLevel().equals("verbose")) {
							// These options carry name rather than value attributes, so the
							// browser submits their text, brief or verbose, as newoutlevel.
							proxyOutSelector="<option name=brief>brief</option><option name=verbose selected>verbose</option>";
						} else {
							proxyOutSelector="<option name=brief selected>brief</option><option name=verbose>verbose</option>";
						} 
						out.println("<td>, Output Level <select name=newoutlevel SIZE=1>" + proxyOutSelector + "</select></td>");
						// Hidden copies of the current level and retention let doGet's setoutput
						// branch send only the values that changed.
						out.println("<input type=hidden name=outlevel value=" + procProxy.getProcDef().getOutputLevel() + ">");
						out.println("<input type=hidden name=logretentionperiod value=" + procProxy.getProcDef().getLogRetentionPeriod() + ">");

						// Change is offered for every status except done, so failed or delayed
						// processes still get the button.
						if (authorized && !procProxy.getStatus().equals("done")) {
							out.println("<td><input type=submit value=change></td>");
						}
						out.println("</tr>");
						out.println("</tbody>");
						out.println("</table>");
						out.println("</td></tr>");
						out.println("</form>");
						out.println("</tbody>");
						out.println("</table>");
						out.println("</td></tr>");
					}
				}
				out.println("</tbody>");
				out.println("</table>");
				// goal end

				out.println("</td>");
				// only every other goal starts new row
				if (makeNewRow) {
					out.println("</tr>");
					out.println("<tr valign=top>");
				}
				// flip-flop which triggers new line every second time
				makeNewRow=!makeNewRow; 
			}
		}
		// Example with three goals A, B and C: A leaves makeNewRow true; B closes the row, opens
		// another and sets it false; C sets it true; and this line then closes C's row.
		if (makeNewRow) out.println("</tr>");
		out.println("</tbody>");
		out.println("</table>");

		// end of row  of goals
		out.println("</td></tr>");
		out.println("</tbody>");
		out.println("</table>");

		// The text appears below the table when there are no goals, or only WebServer goals.
		if (noGoalsSet) {
			out.println("No goals have been set");
		}

		// entry line for adding goal
		if (!showingCurrentGoalSet) {
			// Drawn only for a non-current goal set. Its field names match doGet's addgoal branch,
			// with outage values capitalised Up and Down and the level sent as outputlevel. The
			// prefilled values are what a new goal gets if the user leaves them.
			out.println("<table cellpadding=0>");
			out.println("<tbody>");

			out.println("<form action=../control method=GET>");
			out.println("<tr><td><input type=submit value=\"add goal to goal\">");
			out.println("<input type=hidden name=action value=addgoal>");
			out.println("Name <input type=text size=19 name=goalname>");
			out.println("Description <input type=text size=40 name=desc></td></tr>");
			out.println("<tr><td>");
			out.println("<table cellpadding=0>");
			out.println("<tbody>");
			out.println("<tr><td>Command</td><td>Stop Command</td></tr>");
			out.println("<tr><td><textarea name=command rows=5 cols=44 wrap=soft></textarea></td>");
			out.println("<td><textarea name=stopcommand rows=5 cols=44 wrap=soft></textarea></td></tr>");
			out.println("</tbody>");
			out.println("</table>");
			out.println("</td></tr>");
			out.println("<tr><td>InfoURL <input type=text size=87 name=infourl></td></tr>");
			out.println("<tr><td>");
			out.println("<table cellpadding=0>");
			out.println("<tbody>");
			out.println("<tr><td>Status <select name=outage SIZE=1>");
			out.println("<option value=Up selected>Up</option><option value=Down>Down</option>");
			out.println("</select></td>");
			out.println("<td>OutageEstEndTime <input type=text size=7 name=outageestendtime></td>");
			out.println("<td>OutageReason <input type=text size=28 name=outagereason></td></tr>");
			out.println("</tbody>");
			out.println("</table>");
			out.println("</td></tr>");
			out.println("<tr><td>Min number of procs to keep ready:<input type=text size=2 name=mintokeepready value=1>");
			out.println(", Max procs busy should be monitored:<select name=statusmonitored size=1><option value=yes selected>yes</option>");
			out.println("<option value=no>no</option></select>");
			out.println(" for tracking period:<input type=text size=2 name=trackingperiod value=1>minutes</td></tr>");
			out.println("<tr><td>Max busy idle time <input type=text size=2 name=maxbusyidletime value=60>minutes");
			out.println(", Max procs allowed <input type=text size=2 name=maxprocsallowed value=10>");
			out.println(", Log retention period <input type=text size=2 name=logretentionperiod value=24>hours");
			out.println(", Output level <select name=outputlevel size=1><option value=brief>brief</option>");
			out.println("<option value=verbose selected>verbose</option></select></td></tr>");
			// omit cputimeremaining field
			out.println("<tr><td>Estimated process start time <input type=text size=2 name=eststarttime value=1>minutes");
			out.println(", Replacement delay time <input type=text size=2 name=replacementdelaytime value=5>minutes</td></tr>");
			out.println("</form>");
			out.println("</tbody>");
			out.println("</table>");


			// A static table of sample commands for the command field; it has no form and submits
			// nothing.
			out.println("<table border=1>");
			out.println("<tbody>");
			out.println("<tr><th>example</th><th>command (enclose arguments in quotes if they include spaces)</th></tr>");
			out.println("<tr><td>hep event server on Unix</td><td>tcsh -c \"cd /afs/site.example/u/home/user/ceswork/hes/workdir;srtpath 10.0.2b SunOS5;simuboot;bin/SunOS5/HesMiniApp ../HepRepServer/HesMini.tcl firstevent '/goals/SP/0055/0600/M9.10.3aV02x15F-R9.10.3aV01/00550673/allevents 1'\"</td></tr>");
			out.println("<tr><td>calculator on NT</td><td>calc.exe</td></tr>");
			out.println("<tr><td>xclock on Unix</td><td>xclock -bg green</td></tr>");
			out.println("<tr><td>directory on NT</td><td>cmd.exe /C Dir \"c:\\mydir\\my other dir\\\"</td></tr>");
			out.println("<tr><td>directory on Unix/td><td>ls -l /u/home/user</td></tr>");
			out.println("<tr><td>tomcat webserver on NT</td><td>cmd.exe /C c:\\tomcat\\bin\\tomcat run</td></tr>");
			out.println("<tr><td>Java process</td><td>java jprocman/JPMNotifySimulator</td></tr>");
			out.println("</tbody>");
			out.println("</table>");

		}


		// close body and page
		out.println("</body>");
	}
	// escapes quotes, ampersands and angle brackets for display in HTML
	String escapeForHTML (String input) {
		// With returnDelims true, StringTokenizer returns each delimiter as its own token, so
		// every quote, ampersand and angle bracket is replaced and other text passes through.
		// Example: a"b<c gives the tokens a, ", b, <, c and the result a&quot;b&lt;c. An empty
		// input yields an empty string.
		String output = "";
		StringTokenizer st = new StringTokenizer(input ,"\"&<>", true );
		while ( st.hasMoreTokens() ) {
			String token=st.nextToken();
			if (token.equals("\"")) {
				output+="&quot;";
			} else if (token.equals("&")) {
				output+="&amp;";
			} else if (token.equals("<")) {
				output+="&lt;";
			} else if (token.equals(">")) {
				output+="&gt;";
			} else {
				output+=token;
			}
		}
		return output;
	}
	// turns &amp; &lt; &gt; back into & < >, and keeps any other &
	String unEscapeFromHTML (String input) {
		// Only & splits the input, and amp holds a pending & until the next token shows whether it
		// starts an entity. Example: x &amp;&lt;y & z splits into x, &, amp;, &, lt;y, &, z. The
		// two entities become & and <, and the lone & before z is put back, giving x &<y & z.
		String output = "";
		String amp = ""; // the & before this token, if any
		StringTokenizer st = new StringTokenizer(input ,"&", true );
		while ( st.hasMoreTokens() ) {
			String token=st.nextToken();
			if (token.equals("&")) {
				output+=amp;
				amp="&";
				continue;
			}
			// A token that starts with a known entity name loses that name and gains its character
			// in its place, and the pending & is dropped.
			if (token.startsWith("amp;")) {
				output+="&" + token.substring(4);
			} else if (token.startsWith("lt;")) {
				output+="<" + token.substring(3);
			} else if (token.startsWith("gt;")) {
				output+=">" + token.substring(3);
			} else {
				// Other text gets the pending & back in front of it, so a & b comes out unchanged.
				output+=amp + token;
			}
			amp="";
		}
		// Restores an & that was still pending when the input ended; for example, && stays &&.
		output+=amp;
		// required to strip trailing CR from submitted multi-line text
		return output.trim();
	}
	/**
	 * Name shown in the show and save fields; doGet overwrites it from the session on each call.
	 */
	String goalSetName="default";
	/**
	 * True while the page shows the server's current goal set with proxies. It chooses between
	 * proxy lines with update status buttons and the clone and add goal controls, and it decides
	 * whether goal edits and removals are pushed to the server.
	 */
	boolean showingCurrentGoalSet=true;
	boolean editHeader=false; // otherwise read only (except for goals)

}
