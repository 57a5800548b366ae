/*
 * Command-line check that connects to a ProcMan and prints its goal set with its processes; errors
 * of any kind, including a missing argument, are caught and printed.
 */
package hep.wired.jprocman;

import java.io.File;
import java.net.URL;

public class TestClient
{
   public static void main(String[] args)
   {
      try
      {
         String passPhrase = "";
         // Without a pass phrase the client still connects, using the empty phrase.
         try
         {
            passPhrase = ProcMan.readPassPhrase();
         } 
         catch (Exception e) 
         {
            System.out.println("phrase.txt file missing or empty.");
            System.out.println("Client will be able to show state but not control it.");
         }

         ProcManClient procManClient;

         // An argument with no colon is read as a file path; one with a colon as a host and port,
         // or a URL.
         if (args[0].indexOf(":")==-1)
         {
            File procManFile = new File(args[0]);
            procManClient = new ProcManClient(procManFile, passPhrase);
         }
         else
         {
            if (args[0].indexOf("http")==-1)
               args[0] = "http://"+args[0]+"/ProcManIOR";
            URL procManURL = new URL(args[0]);
            procManClient = new ProcManClient(procManURL, passPhrase);
         }
         GoalSet goalSet = procManClient.getGoalSetWithProcs();
         System.out.println("Got goalSetWithProcs:");
         goalSet.print();
      } 
      catch (Exception e)
      {
         System.out.println("ERROR : "+e);
         e.printStackTrace(System.out);
      }               
   }
}
