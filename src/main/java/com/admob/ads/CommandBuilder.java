/*
 * Collects input paths, an overwrite flag, extra options and an output path through chained
 * setters that each return the builder. build then lays them out in a fixed order (ffmpeg, -y, one
 * -i per input, the extra pieces, the output) and wraps the array with the FfCmd in a cmd.
 */
package com.admob.ads;

import java.util.ArrayList;
import java.util.List;

/**
 * Puts the argument list together; each path stays one argument, spaces and all.
 */
public class CommandBuilder implements cmdBuilder {

    private final FfCmd ffCmd;
    private final List<String> inputs = new ArrayList<>();
    private boolean overwrite = false;
    private String extra = "";
    private String output;

    public CommandBuilder(FfCmd ffCmd) {
        this.ffCmd = ffCmd;
    }

    @Override
    public cmdBuilder inputPaths(String[] paths) {
        for (String path : paths) {
            inputs.add(path);
        }
        return this;
    }

    @Override
    public cmdBuilder overwrite() {
        overwrite = true;
        return this;
    }

    @Override
    public cmdBuilder extraCommand(String extra) {
        // Null becomes empty and the text is trimmed, so the whitespace split in build yields no
        // empty leading piece.
        this.extra = extra == null ? "" : extra.trim();
        return this;
    }

    @Override
    public cmdBuilder outputPath(String path) {
        output = path;
        return this;
    }

    @Override
    public cmd build() {
        List<String> args = new ArrayList<>();
        args.add("ffmpeg");
        if (overwrite) {
            args.add("-y");
        }
        for (String input : inputs) {
            args.add("-i");
            args.add(input);
        }
        if (!extra.isEmpty()) {
            // Split on whitespace, so a value with spaces can't pass through extra: "-c:v copy"
            // becomes two arguments.
            for (String piece : extra.split("\\s+")) {
                args.add(piece);
            }
        }
        // Always last; outputPath must be set before build, or null goes into the array.
        args.add(output);
        return new cmd(ffCmd, args.toArray(new String[0]), output);
    }
}
