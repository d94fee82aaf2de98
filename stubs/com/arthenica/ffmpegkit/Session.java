// Stand-in for ffmpeg-kit (not served): runs Debian's ffmpeg or ffprobe with the given argument string.
package com.arthenica.ffmpegkit;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class Session {
    private String output;
    private ReturnCode returnCode;

    /** Splits on spaces, keeping double-quoted parts whole, as ffmpeg-kit does. */
    static List<String> parse(String command) {
        List<String> args = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false, any = false;
        for (char c : command.toCharArray()) {
            if (c == '"') { quoted = !quoted; any = true; }
            else if (c == ' ' && !quoted) { if (any) args.add(cur.toString()); cur.setLength(0); any = false; }
            else { cur.append(c); any = true; }
        }
        if (any) args.add(cur.toString());
        return args;
    }

    Session run(String program, String command, LogCallback logCallback) {
        List<String> args = parse(command);
        args.add(0, program);
        try {
            Process process = new ProcessBuilder(args).redirectErrorStream(program.equals("ffmpeg")).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = process.getInputStream();
            in.transferTo(out);
            returnCode = new ReturnCode(process.waitFor());
            output = out.toString("UTF-8");
            // ffmpeg-kit hands log entries to this callback while the command runs; this stub
            // calls it once, with the whole output, after the process exits.
            if (logCallback != null) logCallback.apply(new Log(output));
        } catch (Exception e) {
            returnCode = new ReturnCode(-1);
            output = e.getMessage();
        }
        return this;
    }

    public String getOutput() { return output; }

    public ReturnCode getReturnCode() { return returnCode; }
}
