/*
 * Holds the command used to start a process, its stop command, output level and log retention
 * period. Goal keeps one ProcDef and prints it along with its own settings.
 */
package hep.wired.jprocman;

import java.io.Serializable;

/**
 *Holds the definition of a process
 */

public class ProcDef implements Serializable, Cloneable {

    private String command;
    private String stopCommand;
    private String outputLevel;
    private int logRetentionPeriod;


    public ProcDef(String command, String stopCommand,
            String outputLevel, int logRetentionPeriod) {

        this.command         = command;
        this.stopCommand     = stopCommand;
        this.outputLevel     = outputLevel;
        this.logRetentionPeriod = logRetentionPeriod;

    }

    /**
     * Object.clone copies the four fields. The Strings are immutable and every setter replaces a
     * field, so changing the copy never changes the original. Goal.clone relies on this to give a
     * copied group its own definition. Returns null if cloning fails.
     */
    protected Object clone( ) {
        try {
            return super.clone( );
        }
        catch (CloneNotSupportedException ex) {
            Logger.println( "ProcDef:clone failed." );
            return null;
        }
    }

    public void setCommand( String command ) {
        this.command = command;
    }
    public String getCommand( ) {
        return command;
    }
    public void setStopCommand( String stopCommand ) {
        this.stopCommand = stopCommand;
    }
    public String getStopCommand( ) {
        return stopCommand;
    }
    public void setOutputLevel( String outputLevel ) {
        this.outputLevel = outputLevel;
    }
    public String getOutputLevel( ) {
        return outputLevel;
    }
    public void setLogRetentionPeriod( int logRetentionPeriod ) {
        this.logRetentionPeriod = logRetentionPeriod;
    }
    public int getLogRetentionPeriod( ) {
        return logRetentionPeriod;
    }

    public void print( ) {
        Logger.println( "    command:" + getCommand( ) );
        Logger.println( "    stopCommand:" + getStopCommand( ) );
        Logger.println( "    outputLevel:" + getOutputLevel( ) );
        Logger.println( "    logRetentionPeriod:" + getLogRetentionPeriod( ) );
    }
}
