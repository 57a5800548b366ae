/*
 * Writes log lines to jprocman.log, opened on first use; each line is stamped with the date and
 * flushed at once, and FileOutputStream replaces any earlier file. If opening fails, lines go to
 * standard output and opening is retried on each call. Callers read debugLevel to filter their
 * messages.
 */
package hep.wired.jprocman;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.Date;

public class Logger {

    private static PrintWriter logWriter;

    public static void println( String line ) {

        if (logWriter == null) {
            try {
                logWriter = new PrintWriter( new FileOutputStream( "jprocman.log" ) );
            }
            catch (Exception ex) {
                System.out.println( "Failed to open jprocman.log for writing" );
            }
        }

        if (logWriter == null) {
            System.out.println( line );
        }
        else {
            logWriter.println( new Date( ) + " " + line );
            logWriter.flush( );
        }
        // A line that went to standard output as the fallback is not printed twice.
        if (outputToConsole && logWriter != null) System.out.println( line );
    }

    public static boolean outputToConsole = true;
    public static int debugLevel = 1;
}
