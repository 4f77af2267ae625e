package com.admob.ads;

/**
 * One built ffmpeg command and its output file.
 */
public class cmd {

    private final FfCmd ffCmd;
    private final String[] arguments;
    private final String outputPath;

    cmd(FfCmd ffCmd, String[] arguments, String outputPath) {
        this.ffCmd = ffCmd;
        this.arguments = arguments;
        this.outputPath = outputPath;
    }

    public String getOutputPath() {
        return outputPath;
    }

    /**
     * Runs ffmpeg and waits for it.
     *
     * @return ffmpeg's exit code, 0 on success
     */
    public int execute() {
        return ffCmd.process(arguments);
    }
}
