/*
 * Tracks one external process started for a goal, from launch to removal. The two-argument
 * constructor sets a starting status and starts ProcProxyThread, which may first wait out the
 * goal's replacement delay, then runs the command and pipes its output and error streams through
 * two StreamHandlers into one log file. Lines starting with JPMNotify let the child report its
 * status, procId or IOR. setStatus tells the goal about chosen transitions and, on entering busy,
 * starts a ProcProxyBusyThread that calls endJob if the proxy stays busy too long. After exit the
 * log is kept for the retention period, then deleted, and the proxy is removed from its goal.
 */
package hep.wired.jprocman;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Serializable, but procMan, the threads and the process are transient, so a deserialized copy
 * holds only the recorded state with those fields null; setGoal fills goalSet and procMan again
 * from a goal.
 */
public class ProcProxy 
implements Serializable 
{
   private Goal goal;
   private GoalSet goalSet;
   private transient ProcMan procMan;
   private ProcDef procDef;
   private int procId;
   private String IOR;
   /**
    * One of "", startDelayed, new, ready, busy, done or a failedWhile value, or any lowercased
    * string the child reports through a JPMNotify setStatus line.
    */
   private String status;
   private String statusDetail;
   /**
    * Date.toString() text of the last status change.
    */
   private String time;
   /**
    * Path relative to the working directory, used to write the log and, appended to the goal set's
    * log URL, to view it.
    */
   private String logURL;
   private transient ProcProxyThread procProxyThread;
   private transient ProcProxyBusyThread procProxyBusyThread;
   /**
    * Set by endJob before it stops the process; read by the worker thread to record a requested
    * stop as done rather than as a failure.
    */
   private boolean intentionallyStopped = false;
   /**
    * Set only by the busy thread when its time runs out, just before it calls endJob.
    */
   private boolean busyIdleTooLong = false;
   /**
    * Null until the worker thread's exec returns, so endJob may run before it exists.
    */
   private transient Process process;

   /**
    * Keeps the given values as they are and starts no thread; goalSet and procMan stay null when
    * goal, or its goal set, is null.
    */
   public ProcProxy(Goal goal, ProcDef procDef, int procId, String IOR, 
                    String status, String statusDetail, 
                    String time, String logURL)
   {
      this.goal = goal;
      if (goal!=null)
	goalSet = goal.getGoalSet();
      if (goalSet!=null)
         procMan = goalSet.getProcMan();

      this.procDef = procDef;
      this.procId = procId;
      this.IOR = IOR;
      this.status = status;
      this.statusDetail = statusDetail;
      this.time = time;
      this.logURL = logURL;
   }

   /**
    * Works on a clone of the goal's ProcDef. The log path is relative, e.g. goal "reco" with
    * procId 7 gives "logs/reco/7.txt". The IOR starts as "undefined" until the process sends
    * setIOR. status starts as "", which matches no transition in setStatus. The status must be
    * set before the thread starts, because run() checks for "startDelayed" first.
    */
   public ProcProxy(Goal goal, int procId) 
   {
      this(goal, (ProcDef)goal.getProcDef().clone(), procId, "undefined", "", "", 
	   new Date().toString(),
           "logs/"+goal.getName()+"/"+procId+".txt");
      if (goal.delayReplacement())
         setStatus("startDelayed", 
                   "Waiting replacementDelayTime before starting new process");
      else if (goal.getStatusMonitored())
         setStatus("new", "New monitored process starting up");
      else
         setStatus("ready", "Unmonitored process presumed ready");
      procProxyThread = new ProcProxyThread();
      procProxyThread.start();
   }

   /**
    * Resolves goalSet and procMan from the new goal, but leaves both unchanged when goal or its
    * goal set is null.
    */
   public void setGoal(Goal goal)
   {
      this.goal = goal;
      if (goal!=null)
        goalSet = goal.getGoalSet();
      if (goalSet!=null)
        procMan = goalSet.getProcMan();
   }

   public ProcDef getProcDef()
   {
      return procDef;
   }

   public int getProcId()
   {
      return procId;
   }

   public void setProcId(int procId)
   {
      this.procId = procId;
   }

   public String getIOR()
   {
      return IOR;
   }

   public void setIOR(String IOR)
   {
      this.IOR = IOR;
   }

   /**
    * Hands the change to procMan.setProcProxyStatus; the worker, busy and stream threads all use
    * this path, so procMan must be set.
    */
   public void setStatusSynchedThroughProcMan(String status, String statusDetail)
   {
      procMan.setProcProxyStatus(this, status, statusDetail);
   }

   /**
    * Records the new status with the current time, then compares old and new to decide what the
    * goal must hear. Example: new to busy matches both lists below, so the goal adjusts its
    * recently busy count, re-checks its goal, and a busy thread starts. The first status set on a
    * fresh proxy comes from "", so it matches neither list.
    */
   public void setStatus(String status, String statusDetail)
   {
      String oldStatus = this.status;
      this.status = status;
      this.statusDetail = statusDetail;
      setTime(new Date().toString());

      // Entering or leaving the 'busy' state changes the recently busy count
      if ((oldStatus.equals("ready") && status.equals("busy"))||
          (oldStatus.equals("new") && status.equals("busy"))||
          (oldStatus.equals("busy") && status.equals("ready"))||
          (oldStatus.equals("busy") && status.equals("failedWhileBusy")))
            goal.adjustRecentlyBusy();

      // These transitions make the goal reconsider how many processes it needs
      if ((oldStatus.equals("new") && status.equals("busy"))||
          (oldStatus.equals("new") && status.equals("done"))||
          (oldStatus.equals("new") && status.equals("failedWhileNew"))||
          (oldStatus.equals("ready") && status.equals("busy"))||
          (oldStatus.equals("ready") && status.equals("done"))||
          (oldStatus.equals("ready") && status.equals("failedWhileReady"))||
          (oldStatus.equals("startDelayed") && status.equals("done"))||
          (oldStatus.equals("startDelayed") && 
           status.equals("failedWhileStartDelayed"))||
          (oldStatus.equals("busy") && status.equals("ready")))
            goal.meetGoal();

      // Every busy status starts a fresh timer, even busy to busy; the older busy thread then
      // finds it is no longer procProxyBusyThread and exits without stopping the process.
      if (status.equals("busy"))
      {
         procProxyBusyThread = new ProcProxyBusyThread();
         procProxyBusyThread.start();
      }
   }

   public String getStatus()
   {
      return status;
   }

   public String getStatusDetail()
   {
      return statusDetail;
   }

   public String getTime()
   {
      return time;
   }

   public void setTime(String time)
   {
      this.time = time;
   }

   public String getLogURL()
   {
      return logURL;
   }

   /**
    * Appends the relative path to the goal set's base with no separator added, so the base must
    * supply any slash; needs goalSet to be set.
    */
   public String getCompleteLogURL()
   {
      return goalSet.getLogURL()+logURL;
   }

   public void setLogURL(String logURL)
   {
      this.logURL = logURL;
   }

   /**
    * With no stop command the process is destroyed directly; otherwise an external command is run
    * to stop it. The flag is set first, so that the worker thread records the coming exit as done.
    */
   public void endJob()
   {
      intentionallyStopped = true;
      String stopCommand = procDef.getStopCommand();		
      if (stopCommand.equals(""))
      {
         if (Logger.debugLevel>0)
           Logger.println("EndJob called with no specific stop command.  "
                          +"Will use process.destroy()");
         // A process not started yet is destroyed by run() as soon as it starts.
         if (process!=null)
            process.destroy();
      }
      else
      {
         // Only the first PROCID is replaced with the current procId, e.g. "stopper PROCID --now"
         // with procId 42 becomes "stopper 42 --now"; pos+6 skips the six letters of PROCID.
         int pos = stopCommand.indexOf("PROCID");
         if (pos!=-1)
         {
            String fullStopCommand = stopCommand.substring(0, pos);
            fullStopCommand = fullStopCommand + getProcId();
            if (pos+6 < stopCommand.length())
               fullStopCommand = fullStopCommand 
                                 + stopCommand.substring(pos+6);
            stopCommand = fullStopCommand;
         }
         try 
         {
            if (Logger.debugLevel>0)
              Logger.println("EndJob called with stopCommand: "+stopCommand);
            // The stop command runs as its own process; it is not waited for, its output is not
            // read, and any failure to start it is only printed.
            Runtime.getRuntime()
                    .exec(convertCommandIntoCmdarry(stopCommand));   
         }
         catch (Exception e)
         {
            e.printStackTrace();
         }
      }
   }

   public void removeProcProxy()
   {
      // The worker thread removes the proxy under procMan's lock, as it changes status.
      synchronized (procMan)
      {
         goal.removeProcProxy(this);
      }
   }

   public void print()
   {
      Logger.println("        procId:"+getProcId());
      Logger.println("        IOR:"+getIOR());
      Logger.println("        status:"+getStatus());
      Logger.println("        statusDetail:"+getStatusDetail());
      Logger.println("        time:"+getTime());
      Logger.println("        logURL:"+getLogURL());
      procDef.print();
   }

   /**
    * Splits a command line into exec arguments, honouring single and double quotes, in two
    * identical passes: the first counts the arguments to size the array, the second fills it, so
    * both loops must stay in step.
    */
   public String[] convertCommandIntoCmdarry(String command)
   {
      int nCmd = 0;
      boolean inDoubleQuotes = false;
      boolean inSingleQuotes = false;
      // Delimiters come back as tokens; inside quotes only the matching quote is a delimiter, so
      // spaces and the other quote stay in the argument. Example: run -n 'a b' "c" gives run, -n,
      // a b and c.
      StringTokenizer cst = new StringTokenizer(command, " '\"", true);
      while (cst.hasMoreTokens())
      {
         String token;
         if (inSingleQuotes)
            token = cst.nextToken("'");
         else if (inDoubleQuotes)
            token = cst.nextToken("\"");
         else
            token = cst.nextToken(" '\"");
         if (token.equals("'"))
            inSingleQuotes = !inSingleQuotes;
         if (token.equals("\""))
            inDoubleQuotes = !inDoubleQuotes;
         // Each space and each quote mark is its own token and is dropped, so runs of spaces add
         // nothing and an empty pair of quotes gives no argument.
         if (!token.equals(" ") && !token.equals("'") && !token.equals("\""))
            nCmd++;
      }
      String[] cmdarry = new String[nCmd];
      int iCmd = 0;
      inDoubleQuotes = false;
      inSingleQuotes = false;
      StringTokenizer cst1 = new StringTokenizer(command, " '\"", true);
      while (cst1.hasMoreTokens())
      {
         String token;
         if (inSingleQuotes)
            token = cst1.nextToken("'");
         else if (inDoubleQuotes)
            token = cst1.nextToken("\"");
         else
            token = cst1.nextToken(" '\"");
         if (token.equals("'"))
            inSingleQuotes = !inSingleQuotes;
         if (token.equals("\""))
            inDoubleQuotes = !inDoubleQuotes;
         if (!token.equals(" ") && !token.equals("'") && !token.equals("\""))
            cmdarry[iCmd++] = token.trim();
      }
      if (Logger.debugLevel>0)
      {
         Logger.println(" ProcProxy parsed cmdarry");
         Logger.println(" Command:"+command);
         for (int aCmd=0; aCmd<nCmd;aCmd++)
            Logger.println(" array element:"+cmdarry[aCmd]);
      }
      return cmdarry;
   } 

   /**
    * Owns the life of the process; started once by the two-argument constructor.
    */
   public class ProcProxyThread extends Thread 
   {
      public void run()
      {
         try
         {
            if (getStatus().equals("startDelayed"))
            {
               try
               {
                  int replacementDelayTime = goal.getReplacementDelayTime();
                  // The delay is in minutes; an interrupted sleep is ignored and the start goes
                  // ahead.
                  Thread.currentThread().sleep(replacementDelayTime*60*1000);
               }
               catch (Exception e) {}    
               // Cleared once the delay has passed, so proxies created for the goal from now on
               // start without waiting.
               goal.setDelayReplacement(false);
               if (goal.getStatusMonitored())
                  setStatusSynchedThroughProcMan("new", 
                                                 "New monitored process " 
                                                 +"starting up");
               else
                  setStatusSynchedThroughProcMan("ready", 
                                                 "Unmonitored process " 
                                                 +"presumed ready");
            }
            process = Runtime.getRuntime()
                                .exec(convertCommandIntoCmdarry(procDef.getCommand()));
            // endJob was called before the process existed.
            if (intentionallyStopped)
               process.destroy();
            // Creates each parent directory of the relative log path one level at a time, e.g.
            // logs/reco/7.txt makes logs and then logs/reco; the last token is the file, and mkdir
            // on an existing directory just returns false.
            StringTokenizer tokens = new StringTokenizer(getLogURL(), "/");
                    
            //Make the directories for the file.
            String fileSpec = "";
            while (tokens.hasMoreTokens())
            {
               fileSpec = fileSpec + tokens.nextToken();
               if (tokens.hasMoreTokens())
               {
                  File logDir = new File(fileSpec);
                  logDir.mkdir();
                  fileSpec = fileSpec + "/";
               }
            }
            // Both handlers write to this one stream through their own PrintWriters, flushing
            // after each line, so output and error lines interleave in one file.
            FileOutputStream outFile = new FileOutputStream (getLogURL());
            StreamHandler outputHandler = new StreamHandler(process.getInputStream(),outFile,"OUTPUT");
            outputHandler.start();
            StreamHandler errorHandler = new StreamHandler(process.getErrorStream(),outFile,"ERROR");
            errorHandler.start();

            process.waitFor();
            // The handlers may still hold the last output, so the log is closed after them.
            outputHandler.join();
            errorHandler.join();
            outFile.flush();
            outFile.close();
   
            // A stop asked for through endJob ends as done and leaves delayReplacement alone.
            if (intentionallyStopped)
               setStatusSynchedThroughProcMan(
                    "done", "Intentionally stopped by ProcMan");
            else if (busyIdleTooLong)
               setStatusSynchedThroughProcMan(
                    "done", "Busy idle too long stopped by ProcMan");
            else
            {
               // Otherwise the exit is a failure named after the status at that moment; only a
               // failure while busy leaves delayReplacement unset.
               if (getStatus().equals("busy"))
                  setStatusSynchedThroughProcMan("failedWhileBusy", 
                                   "Failed while in use by a client");
               else
               {
                  // Set before the status change, so any proxy constructed for the goal from then
                  // on begins in startDelayed.
                  goal.setDelayReplacement(true);
                  if (getStatus().equals("new"))
                     setStatusSynchedThroughProcMan("failedWhileNew", 
                                      "Serious problem - Never reached ready state");
                  else if (getStatus().equals("ready"))
                     setStatusSynchedThroughProcMan(
                          "failedWhileReady", 
                          "Failed while sitting in ready state");
                  else if (getStatus().equals("startDelayed"))
                     setStatusSynchedThroughProcMan(
                          "failedWhileStartDelayed", 
                          "Failed while sitting in startDelayed state");
                  else
                    Logger.println("ERROR: process has unrecognized status"
                                   +getStatus());
               }
            }

            try
            {
               int logRetentionPeriod = procDef.getLogRetentionPeriod();
               // Retention is in hours and the product is computed in long, so periods over 596
               // hours do not overflow int; during this wait the proxy keeps its final status in
               // the goal.
               Thread.currentThread().sleep(logRetentionPeriod*60L*60*1000);
            }
            catch (Exception e) {}

            //Delete log file
            File file = new File(getLogURL());
            file.delete(); 

            removeProcProxy(); // removes the proxy itself

         }
         catch (Exception e)
         {
            // Any exception above, e.g. a failed exec or log file, ends up here. A process that
            // started is stopped, and the proxy fails as one whose process exits while new or
            // ready, so that it is replaced after the delay. It is removed at once.
            e.printStackTrace();
            if (process!=null)
               process.destroy();
            goal.setDelayReplacement(true);
            setStatusSynchedThroughProcMan(getStatus().equals("new") ? "failedWhileNew" : "failedWhileReady",
                                           "Could not be started: "+e.getMessage());
            removeProcProxy();
         }
      }            
   }   

   /**
    * Started by setStatus each time the status becomes busy; stops the process if it is still busy
    * when the goal's maximum busy idle time runs out.
    */
   public class ProcProxyBusyThread extends Thread
   {
      public void run()
      {
         // Minutes to milliseconds, e.g. 5 gives 300000. The loop wakes once a minute, so the stop
         // comes up to a minute after endTime, and the thread quits at its next wake if the status
         // has left busy or a newer busy thread has replaced it.
         int maxBusyIdleTime = goal.getMaxBusyIdleTime()*60*1000; // ms
         Date endTime = new Date(System.currentTimeMillis() 
                                 + maxBusyIdleTime);
            
         while (procProxyBusyThread==this 
                && status.equals("busy") 
                && new Date().before(endTime))
         {
            try {
               Thread.currentThread().sleep(60*1000);
            }
            catch (Exception e) { }
         }

         // Only the current busy thread, with the status still busy, marks the timeout and calls
         // endJob.
         if (status.equals("busy") && procProxyBusyThread==this)
         {
            busyIdleTooLong = true;
            endJob();
         }
      }
   }

   /**
    * Copies one stream of the child into the log and acts on its JPMNotify lines, running until
    * the stream reaches its end.
    */
   public class StreamHandler extends Thread
   {
	InputStream inputStream;
	OutputStream outputStream;
	String outputType;

	public void run()
	{
		try {
			PrintWriter pw = new PrintWriter(outputStream);
                        // Only the output handler writes the start header, so it appears once per
                        // log.
                        if (outputType.equals("OUTPUT"))
                        {
				pw.println(new Date()+ " Log Started");
		    		pw.flush();
			}
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
			String line = null;
			while ( (line = bufferedReader.readLine()) != null) 
                        {
                                if (Logger.debugLevel>3)
				   Logger.println(line);
                                // Error lines are always logged; output lines only when they are
                                // JPMNotify lines or the definition's output level is verbose.
                                if (outputType.equals("ERROR"))
                                {
                                   pw.println(new Date()
					+ " ERROR " + line);
                                   pw.flush();
                                }
                                else if (line.startsWith("JPMNotify") ||
					procDef.getOutputLevel().equals
                                        ("verbose"))
                                {
                                   pw.println(new Date()
					 + " " + line);
                                   pw.flush();
                                }
                                // Parsed on both streams, so the child may also notify through
                                // standard error. The value is the text between the first "(" and
                                // the last ")", and setStatus is tried first, then setProcId, then
                                // setIOR.
                                if (line.startsWith("JPMNotify"))
                                {
                                   int openingParen = line.indexOf("(");
                                   int closingParen = line.lastIndexOf(")");
                                   if (openingParen!=-1 && closingParen!=-1)
                                   {
                                      String newValue = line.substring
                                         (openingParen+1, closingParen);
                                      newValue = newValue.trim();
                                      // Example: JPMNotify setStatus(Busy : serving a client) sets
                                      // status busy with detail "serving a client"; a value with
                                      // no colon changes nothing.
                                      if (line.indexOf("setStatus(")
                                          !=-1)
                                      {
                                         // newValue should have a colon separating
                                         // the status from the statusDetail
                                         int firstColon = newValue.indexOf(":");
                                         if (firstColon!=-1)
                                         {
                                            String newStatus = newValue.substring
                                                  (0, firstColon);
                                            newStatus = newStatus.trim();
                                            newStatus = newStatus.toLowerCase();
                                            String newStatusDetail =
                                                  newValue.substring(firstColon+1);
                                            newStatusDetail = newStatusDetail.trim();
                                            setStatusSynchedThroughProcMan(
                                                newStatus, newStatusDetail);
                                         }
                                      }
                                      else if (line.indexOf("setProcId(")!=-1)
                                         setProcId(Integer.valueOf(newValue));
                                      else if (line.indexOf("setIOR(")!=-1)
                                         setIOR(newValue);
                                   }
                                }
			}
			if(pw != null)pw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
   
	 StreamHandler(InputStream inputStream, OutputStream outputStream, String outputType)
	 {
		this.inputStream = inputStream;
		this.outputStream = outputStream;
                this.outputType = outputType;
	 }
    }
}
