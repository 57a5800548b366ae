package hep.wired.jprocman;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class to handle XML I/O for jprocman
 * @version $Id$
 */

public class XMLHandler {
  ProcMan procMan; // Reference to ProcMan object

  /**
   * Create a new XMLHandler for the specified ProcMan
   * @param procMan A ProcMan object
   */
  public XMLHandler(ProcMan procMan) {
    this.procMan=procMan;
  }

  /**
   * Method to escape reserved XML charaters in input string
   * @param input Input string containing reserved XML characters
   * @return Output string with reserved XML characters escaped
   */
  String escapeForXML(String input) {
    String output="";
    // Delimiters come back as tokens, so each '&', '<' or '>' arrives on its own and all other
    // text passes through unchanged. Quotes are not escaped, which is enough for element text.
    // Example: "a<b&c" becomes "a&lt;b&amp;c". An empty input returns "". A null input throws from
    // StringTokenizer.
    StringTokenizer st=new StringTokenizer(input,"&<>",true);
    while (st.hasMoreTokens()) {
      String token=st.nextToken();
      if (token.equals("&")) {
        output=output+"&amp;";
      } else if (token.equals("<")) {
        output=output+"&lt;";
      } else if (token.equals(">")) {
        output=output+"&gt;";
      } else {
        output=output+token;
      }
    }
    return output;
  }

  /**
   * Method to unescape reserved XML charaters in input string
   * This will work equally well for escaped or unescaped input,
   * but may print a warning for unescaped input.
   * @param input Input string containing escaped reserved XML characters
   * @return Output string with reserved XML characters unescaped
   */
  String unEscapeFromXML(String input) {
    String output="";
    String amp=""; // the '&' before this token, if any
    // Splits on '&' and returns it, so every token after an '&' starts with the entity name
    // that followed it. Example: "a&lt;b&amp;c" gives "a", "&", "lt;b", "&" and "amp;c", which
    // yield "a<b&c". An '&' that starts no entity is kept.
    StringTokenizer st=new StringTokenizer(input,"&",true);
    while (st.hasMoreTokens()) {
      String token=st.nextToken();
      if (token.equals("&")) {
        output=output+amp;
        amp="&";
        continue;
      }
      if (token.startsWith("amp;")) {
        output=output+"&"+token.substring(4);
      } else if (token.startsWith("lt;")) {
        output=output+"<"+token.substring(3);
      } else if (token.startsWith("gt;")) {
        output=output+">"+token.substring(3);
      } else { // Non-escaped '&' in input. Warning and output unmodified.
        // Only the first token can follow no '&'. It is copied without a warning.
        if (amp.equals("")) {
          output=output+token;
        } else {
          System.out.println("XMLHandler.unEscapeFromXML: "+
            "XML input has been accepted that was not well formed");
          System.out.println("since it had & without expected &amp;, &lt; or &gt;");
          output=output+amp+token;
        }
      }
      amp="";
    }
    output=output+amp;
    // Surrounding whitespace is dropped, so a hand-edited "<Name> x </Name>" reads back as "x".
    // Values saved with leading or trailing spaces do not come back unchanged.
    return output.trim();
  }

  /**
   * Method to write a GoalSet to a specified BufferedWriter 
   * in PocmanXML format.
   * @param out A {@link BufferedWriter} to write to
   * @param goalSet {@link GoalSet} to be written
   */
  void setSavedGoalSet(BufferedWriter out, GoalSet goalSet) throws IOException {
    // Goal-set Name, Desc and InfoURL must be written before the first <Goal>. getSavedGoalSet
    // tells them apart from goal fields only by whether a Goal tag has already been seen. Each
    // goal's fields must also come before its </Goal>, which is where the reader builds the goal.
    try {
      out.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      out.newLine();
      out.write("<JProcManGoalSet>");
      out.newLine();
      out.write("  <Name>");
      // String fields must not be null. escapeForXML would throw, and the output would stop at
      // that point.
      out.write(escapeForXML(goalSet.getName()));
      out.write("</Name>");
      out.newLine();
      out.write("  <Desc>");
      out.write(escapeForXML(goalSet.getDesc()));
      out.write("</Desc>");
      out.newLine();
      out.write("  <InfoURL>");
      out.write(escapeForXML(goalSet.getInfoURL()));
      out.write("</InfoURL>");
      out.newLine();
      out.write("  <LogURL>");
      out.write(escapeForXML(goalSet.getLogURL()));
      out.write("</LogURL>");
      out.newLine();
      out.write("  <DebugLevel>");
      // Numbers are written with no whitespace because the reader passes them to Integer.parseInt,
      // which does not trim.
      out.write(Integer.toString(goalSet.getDebugLevel()));
      out.write("</DebugLevel>");
      out.newLine();
      out.write("  <OutputToConsole>");
      if (goalSet.getOutputToConsole()==true) {
        out.write("true");
      } else {
        out.write("false");
      }
      out.write("</OutputToConsole>");
      out.newLine();
      Vector <Goal> goals=goalSet.getGoals();
      for (int iGoal=0; iGoal<goals.size(); iGoal++) {
        Goal goal=goals.elementAt(iGoal);
        out.write("  <Goal>");
        out.newLine();
        out.write("    <Name>");
        out.write(escapeForXML(goal.getName()));
        out.write("</Name>");
        out.newLine();
        out.write("    <Desc>");
        out.write(escapeForXML(goal.getDesc()));
        out.write("</Desc>");
        out.newLine();
        out.write("    <InfoURL>");
        out.write(escapeForXML(goal.getInfoURL()));
        out.write("</InfoURL>");
        out.newLine();
        out.write("    <IsDown>");
        if (goal.isDown()==true) {
          out.write("true");
        } else {
          out.write("false");
        }
        out.write("</IsDown>");
        out.newLine();
        out.write("    <OutageReason>");
        out.write(escapeForXML(goal.getOutageReason()));
        out.write("</OutageReason>");
        out.newLine();
        out.write("    <OutageEstEndTime>");
        out.write(escapeForXML(goal.getOutageEstEndTime()));
        out.write("</OutageEstEndTime>");
        out.newLine();
        out.write("    <StatusMonitored>");
        if (goal.getStatusMonitored()==true) {
          out.write("true");
        } else {
          out.write("false");
        }
        out.write("</StatusMonitored>");
        out.newLine();
        out.write("    <MinToKeepReady>");
        out.write(Integer.toString(goal.getMinToKeepReady()));
        out.write("</MinToKeepReady>");
        out.newLine();
        out.write("    <TrackingPeriod>");
        out.write(Integer.toString(goal.getTrackingPeriod()));
        out.write("</TrackingPeriod>");
        out.newLine();
        out.write("    <MaxBusyIdleTime>");
        out.write(Integer.toString(goal.getMaxBusyIdleTime()));
        out.write("</MaxBusyIdleTime>");
        out.newLine();
        out.write("    <MaxProcsAllowed>");
        out.write(Integer.toString(goal.getMaxProcsAllowed()));
        out.write("</MaxProcsAllowed>");
        out.newLine();
        out.write("    <EstStartTime>");
        out.write(Integer.toString(goal.getEstStartTime()));
        out.write("</EstStartTime>");
        out.newLine();
        out.write("    <ReplacementDelayTime>");
        out.write(Integer.toString(goal.getReplacementDelayTime()));
        out.write("</ReplacementDelayTime>");
        out.newLine();
        ProcDef procDef=goal.getProcDef();
        out.write("    <Command>");
        out.write(escapeForXML(procDef.getCommand()));
        out.write("</Command>");
        out.newLine();
        out.write("    <StopCommand>");
        out.write(escapeForXML(procDef.getStopCommand()));
        out.write("</StopCommand>");
        out.newLine();
        out.write("    <OutputLevel>");
        out.write(escapeForXML(procDef.getOutputLevel()));
        out.write("</OutputLevel>");
        out.newLine();
        out.write("    <LogRetentionPeriod>");
        out.write(Integer.toString(procDef.getLogRetentionPeriod()));
        out.write("</LogRetentionPeriod>");
        out.newLine();
        out.write("  </Goal>");
        out.newLine();
      }
      // The reader acts on a tag only when the next '<' arrives. Without this closing tag, the
      // last </Goal> would never be handled and the last goal would be lost.
      out.write("</JProcManGoalSet>");
      out.newLine();
    } catch (Exception e) {
      System.out.println(e.getMessage());
      // Rethrown, so the caller can tell a partial file from a complete one.
      throw new IOException(e);
    } finally {
      // Closes the caller's writer, which writes out what it still holds.
      out.close();
    }
  }
    
  /**
   * Method to read a GoalSet from a specified BufferedReader 
   * in PocmanXML format.
   * @param in BufferedReader to read from
   * @return GoalSet 
   */
  GoalSet getSavedGoalSet (BufferedReader in) throws IOException {
    Vector <Goal> goals = new Vector <Goal> ();
    String goalSetName="";
    String goalSetDesc="";
    String goalSetInfoURL="";
    String goalSetLogURL="";
    int goalSetDebugLevel=1; // Default to debug output for GoalProcessor
    boolean goalSetOutputToConsole=true; // Default to output to Console
    // Per-goal variables are not reset after </Goal>. A field missing from a goal keeps the
    // previous goal's value, or the default below for the first goal.
    String name="";
    String desc="";
    String infoURL="";
    boolean isDown=false;
    String outageReason="";
    String outageEstEndTime="";
    boolean statusMonitored=true;
    int minToKeepReady=1;
    int trackingPeriod=30;
    int maxBusyIdleTime=30;
    int maxProcsAllowed=10;
    int estStartTime=3;
    int replacementDelayTime=5;
    String command="";
    String stopCommand="";
    String outputLevel="verbose";
    int logRetentionPeriod=24;
    int c;
    // Text between '<' and '>' is the key, and text between '>' and the next '<' is the value. A
    // key is handled when the next '<' arrives, using the value read since its '>'. Example:
    // "<Name>x</Name>" sets the name to "x" at the '<' of "</Name>", and the key "/Name" then
    // matches nothing. Tags must carry no attributes or spaces, because the whole bracketed text
    // is compared.
    boolean inKey=false;
    boolean inGoal=false;
    StringBuffer key=new StringBuffer();
    StringBuffer value=new StringBuffer();
    try {
      while ((c=in.read())!=-1) {
        if ((char)c=='<') { // end of preceding value, start of new key
          inKey=true;
          // inGoal is never cleared. Goal-set fields that appear after the first <Goal> are
          // therefore read as goal fields.
          if (key.toString().equalsIgnoreCase("Goal")) {
            inGoal=true;
          } else if (key.toString().equalsIgnoreCase("Name")) {
            if (inGoal) {
              name=unEscapeFromXML(value.toString());
            } else  {
              goalSetName=unEscapeFromXML(value.toString());
            }
          } else if (key.toString().equalsIgnoreCase("Desc")) {
            if (inGoal) {
              desc=unEscapeFromXML(value.toString());
            } else {
              goalSetDesc=unEscapeFromXML(value.toString());
            }
          } else if (key.toString().equalsIgnoreCase("InfoURL")) {
            if (inGoal) {
              infoURL=unEscapeFromXML(value.toString());
            } else {
              goalSetInfoURL=unEscapeFromXML(value.toString());
            }
          } else if (key.toString().equalsIgnoreCase("LogURL")) {
            goalSetLogURL=unEscapeFromXML(value.toString());
          } else if (key.toString().equalsIgnoreCase("DebugLevel")) {
            // parseInt does not trim. A malformed number throws, and the catch ends the whole
            // parse.
            goalSetDebugLevel=Integer.parseInt(value.toString());
          } else if (key.toString().equalsIgnoreCase("OutputToConsole")) {
            // Any value other than "true", ignoring case, reads as false.
            goalSetOutputToConsole=value.toString().equalsIgnoreCase("true");
          } else if (key.toString().equalsIgnoreCase("IsDown")) {
            isDown=value.toString().equalsIgnoreCase("true");
          } else if (key.toString().equalsIgnoreCase("OutageReason")) {
            outageReason=unEscapeFromXML(value.toString());
          } else if (key.toString().equalsIgnoreCase("OutageEstEndTime")) {
            outageEstEndTime=unEscapeFromXML(value.toString());
          } else if (key.toString().equalsIgnoreCase("StatusMonitored")) {
            statusMonitored=value.toString().equalsIgnoreCase("true");
          } else if (key.toString().equalsIgnoreCase("MinToKeepReady")) {
            minToKeepReady=Integer.parseInt(value.toString());
          } else if (key.toString().equalsIgnoreCase("TrackingPeriod")) {
            trackingPeriod=Integer.parseInt(value.toString());
          } else if (key.toString().equalsIgnoreCase("MaxBusyIdleTime")) {
            maxBusyIdleTime=Integer.parseInt(value.toString());
          } else if (key.toString().equalsIgnoreCase("MaxProcsAllowed")) {
            maxProcsAllowed=Integer.parseInt(value.toString());
          } else if (key.toString().equalsIgnoreCase("EstStartTime")) {
            estStartTime=Integer.parseInt(value.toString());
          } else if (key.toString().equalsIgnoreCase("ReplacementDelayTime")) {
            replacementDelayTime=Integer.parseInt(value.toString());
          } else if (key.toString().equalsIgnoreCase("Command")) {
            command=unEscapeFromXML(value.toString());
          } else if (key.toString().equalsIgnoreCase("StopCommand")) {
            stopCommand=unEscapeFromXML(value.toString());
          } else if (key.toString().equalsIgnoreCase("OutputLevel")) {
            outputLevel=unEscapeFromXML(value.toString());
          } else if (key.toString().equalsIgnoreCase("LogRetentionPeriod")) {
            logRetentionPeriod=Integer.parseInt(value.toString());
          } else if (key.toString().equalsIgnoreCase("/Goal")) {
            ProcDef procDef=new ProcDef(command,stopCommand,outputLevel,
              logRetentionPeriod);
            // The GoalSet does not exist yet, so null is passed and filled in after the loop. The
            // goal starts with no ProcProxies. The final 0 fills the argument that the CORBA
            // adapter takes from maxProcsRecentlyBusy.
            Goal goal=new Goal(null,new Vector <ProcProxy> (),
              procDef,name,desc,infoURL,isDown,outageReason,outageEstEndTime,
              statusMonitored,minToKeepReady,trackingPeriod,maxBusyIdleTime,
              maxProcsAllowed,estStartTime,replacementDelayTime,0);
            goals.add(goal);
          }
          key=new StringBuffer();
        } else if ((char)c=='>') {
          inKey=false;
          value=new StringBuffer();
        } else {
          if (inKey) {
            key.append((char)c);
          } else {
            value.append((char)c);
          }
        }
      }
    } catch (Exception e) {
      // A read error or bad number ends the parse here, and no GoalSet is built from a part of it.
      System.out.println(e.getMessage());
      throw new IOException(e);
    }
    // GoalSet takes its goals in its constructor, so each goal's back-reference can only be set
    // afterwards.
    GoalSet goalSet=new GoalSet(null,goals,
                                goalSetName,goalSetDesc,goalSetInfoURL,goalSetLogURL,
                                goalSetDebugLevel,goalSetOutputToConsole);
    // Fill in missing goalSet references in goals
    for (int iGoal=0; iGoal<goals.size(); iGoal++) {
      goals.elementAt(iGoal).setGoalSet(goalSet);
    }
    return goalSet;
  }
}
