package com.admob.ads;

/**
 * Builds one ffmpeg command: ffmpeg -y -i &lt;inputs&gt; &lt;extra options&gt; &lt;output&gt;.
 */
public interface cmdBuilder {

    cmdBuilder inputPaths(String[] paths);

    cmdBuilder overwrite();

    cmdBuilder extraCommand(String extra);

    cmdBuilder outputPath(String path);

    cmd build();
}
