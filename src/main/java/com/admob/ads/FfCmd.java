/*
 * Loads both native libraries when the class is first used, printing any load error. process runs
 * a command array natively, and getProcessedTime and stopffmpeg let the service poll and cancel
 * the job.
 */
package com.admob.ads;

public class FfCmd {
    static {
        try {
            System.loadLibrary( "abffmpeg");
            System.loadLibrary( "medcmd");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public cmdBuilder createCommand() {
        return  new CommandBuilder(this);
    }

    public int process(String[] aCommand){
        for(String v: aCommand){

        }
        return run(aCommand);
    }

    private native int run(String[] aCommand);
    public native  int getProcessedTime();
    public native  void stopffmpeg();

}
