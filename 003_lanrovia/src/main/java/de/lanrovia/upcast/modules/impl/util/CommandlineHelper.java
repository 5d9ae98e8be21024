/*
 * Starts an external process from a list of arguments and builds its environment from a line-based
 * spec. It sends the process's standard output and error to a file, to a pipeline variable (target
 * prefixed "upcast:") or to a StreamMunger thread with no output stream. In wait mode runCommand
 * polls every 100 ms for the exit code and kills the process when the overall timeout or the
 * inactivity timeout runs out. Each munger gets this helper as its activity controller, and
 * activityCallback refreshes lastActivity, the field the munger threads and the polling loop
 * share. runCommand is synchronized, so a helper runs one command at a time and may call wait on
 * itself.
 */
package de.lanrovia.upcast.modules.impl.util;

import de.lanrovia.upcast.app.AbstractComponent;
import de.lanrovia.util.Pair;
import de.lanrovia.util.Utility;
import de.lanrovia.util.inout.OutputProxy;
import de.lanrovia.util.inout.StreamMunger;
import de.lanrovia.util.inout.StreamMungerActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.concurrent.TimeoutException;

public class CommandlineHelper implements StreamMungerActivityController
{
    enum EnvSpecMode
    {
        kSupplement, // copy only the non-specified values, if the host environment
                     // has no value
        kOverride, // copy the values from the spec, overwriting the host values
        kReplace
        // same as override, but clear the environment first
    }

    /**
     * Supplies logging, debug output, variable expansion and the pipeline whose variables receive
     * captured output.
     */
    private AbstractComponent core            = null;

    /**
     * Time in milliseconds of the last activityCallback, or of the start of waiting; written by
     * munger threads and read by the polling loop, hence volatile.
     */
    private volatile long lastActivity;

    public CommandlineHelper(AbstractComponent core)
    {
        super();
        this.core = core;
    }

    /**
     * Each commandline element becomes one argument through toString(). timeout and
     * inactivityTimeout are in seconds, and 0 disables the limit. A null or empty stdout/stderr
     * gives a munger without an output stream, "upcast:NAME" captures into pipeline variable NAME,
     * and anything else is a path opened through OutputProxy. A leading "<" is stripped first and
     * sets a flag that changes the munger's numeric mode argument. Returns the exit code in wait
     * mode and 0 at once otherwise; throws TimeoutException when waiting ended without an exit
     * code.
     */
    public synchronized int runCommand(
        List<Object> commandline,
        String environmentSpec,
        boolean wait,
        long timeout,
        String stdout,
        String stderr,
        long inactivityTimeout)
        throws Exception
    {
        String stdoutVarName = null;
        // Buffers that collect output only when the stream targets an "upcast:" variable; they are
        // turned into strings once both mungers have ended.
        ByteArrayOutputStream bosOut = new ByteArrayOutputStream();
        boolean bInsertMungerOut = false;
        String stderrVarName = null;
        ByteArrayOutputStream bosErr = new ByteArrayOutputStream();
        boolean bInsertMungerErr = false;

        ArrayList<String> argV = new ArrayList<String>();

        ProcessBuilder pb;
        for (int i = 0; i < commandline.size(); i++)
            argV.add(commandline.get(i).toString());

        pb = new ProcessBuilder(argV);

        // Applied before start(), since ProcessBuilder hands its environment map to the child when
        // start is called; environmentSpec must not be null, because applyEnvironment reads it
        // outside its try block.
        Map<String, String> environment = applyEnvironment(environmentSpec, pb.environment());

        core.issueDebug(7, "commandline resolved to : " + commandline);
        core.issueDebug(7, "  + uses the environment: " + environment);
        core
                .issueDebug(7, "        ... with options: " + "wait=" + wait
                        + ", timeout=" + timeout + "s" + ", stdout=" + stdout + ", stderr=" + stderr
                        + ", inactivity-timeout=" + inactivityTimeout + "s");

        // The process is started before the output targets are parsed, so openOutput has to
        // destroy it if a target cannot be opened.
        Process proc = pb.start();

        // Example: stdout "<upcast:result" sets bInsertMungerOut and leaves "upcast:result", which
        // then captures into variable result.
        if (stdout != null && stdout.startsWith("<"))
        {
            bInsertMungerOut = true;
            stdout = stdout.substring(1); // cut away the insert flag
        }

        if (stderr != null && stderr.startsWith("<"))
        {
            bInsertMungerErr = true;
            stderr = stderr.substring(1); // cut away the insert flag
        }

        OutputStream osOut, osErr;

        if (stdout == null || stdout.equals(""))
            osOut = null;
        else if (stdout.startsWith("upcast:"))
        {
            stdoutVarName = stdout.substring("upcast:".length());
            osOut = null;
        }
        else
            osOut = openOutput(stdout, proc);

        if (stderr == null || stderr.equals(""))
            osErr = null;
        else if (stderr.startsWith("upcast:"))
        {
            stderrVarName = stderr
                    .substring("upcast:".length());
            osErr = null;
        }
        else
            osErr = openOutput(stderr, proc);

        if (wait)
        {
            StreamMunger smOut = null;
            StreamMunger smErr = null;

            int returnCode = 0;

            // Every branch creates a munger, so both streams are always drained and the join loop
            // below can rely on smOut and smErr being non-null.
            if (osOut != null)
                smOut = new StreamMunger(proc.getInputStream(), bInsertMungerOut ? 3
                        : 0, osOut, core.getLogger(), this);
            else if (stdoutVarName != null)
                smOut = new StreamMunger(proc.getInputStream(), bInsertMungerOut ? 3
                        : 0, bosOut, core.getLogger(), this);
            else
                smOut = new StreamMunger(proc.getInputStream(), null, 3, core.getLogger(), this);
            if (osErr != null)
                smErr = new StreamMunger(proc.getErrorStream(), bInsertMungerErr ? 5
                        : 0, osErr, core.getLogger(), this);
            else if (stderrVarName != null)
                smErr = new StreamMunger(proc.getErrorStream(), bInsertMungerErr ? 5
                        : 0, bosErr, core.getLogger(), this);
            else
                smErr = new StreamMunger(proc.getErrorStream(), null, 5, core.getLogger(), this);

            // Set just before the mungers start, so the inactivity clock counts from now and not
            // from an earlier command.
            lastActivity = System.currentTimeMillis();
            smOut.start();
            smErr.start();

            boolean still_waiting = true;
            int cnt = 0;
            final long delay = 100;

            while (still_waiting)
            {
                try
                {
                    // cnt counts 100 ms waits. With timeout 2 the check passes for cnt 0 through
                    // 20, so about 21 waits (2.1 s) happen before the break leaves still_waiting
                    // true; timeout 0 skips the check entirely.
                    if (timeout == 0 || ((cnt++) * delay) <= (timeout * 1000))
                    {
                        // Object.wait needs the monitor held by this synchronized method and
                        // releases it while sleeping.
                        this.wait(delay);
                    }
                    else
                    {
                        break;
                    }
                    // exitValue throws IllegalThreadStateException while the process is still
                    // running, which skips the lines below and goes to the inactivity check.
                    returnCode = proc.exitValue();
                    still_waiting = false;
                    proc.destroy();
                    proc = null;
                }
                catch (IllegalThreadStateException e)
                {
                    if (inactivityTimeout > 0)
                    {
                        // Example: inactivityTimeout 30 kills the process once no activityCallback
                        // has come for more than 30 000 ms, even when the overall timeout is 0.
                        if ((System.currentTimeMillis() - lastActivity) > (inactivityTimeout * 1000))
                        {
                            if (proc != null)
                            {
                                proc.destroy();
                                core.issueDebug(7, "... process is destroyed due to inactivity");
                            }
                            proc = null;
                            returnCode = -1;
                            // Breaking leaves still_waiting true, so an inactivity kill is also
                            // reported below as a TimeoutException.
                            break;
                        }
                    }
                }
                catch (Exception e)
                {
                    // Any other failure, such as an interrupted wait, also ends the loop with
                    // still_waiting true and is thus treated as a timeout.
                    if (proc != null) proc.destroy();
                    proc = null;
                    returnCode = -1;
                    break;
                }
            }

            boolean timed_out = false;

            // Reached after the overall timeout, an inactivity kill or an unexpected exception;
            // the exception is thrown only after the captured output has been stored.
            if (still_waiting)
            {
                core.getLogger().message(-9, commandline);
                if (proc != null)
                {
                    proc.destroy();
                    core.issueDebug(7, "... process is destroyed");
                }
                timed_out = true;
            }

            // Waits until both mungers have finished draining, so the capture buffers are complete
            // before they are copied into pipeline variables.
            while (smOut.isAlive() || smErr.isAlive())
            {
                this.wait(delay);
            }

            core.issueDebug(7, "... mungers are not alive");

            // Variables are set even when the command timed out, holding whatever output arrived;
            // ByteArrayOutputStream.toString decodes with the platform default charset.
            if (stdoutVarName != null)
                core.getPipeline().setPipelineVariable(stdoutVarName, bosOut.toString());

            if (stderrVarName != null)
                core.getPipeline().setPipelineVariable(stderrVarName, bosErr.toString());

            if (timed_out)
                throw new TimeoutException("the command " + commandline + " timed out");

            return returnCode;
        }
        else
        {
            // Without waiting the mungers get no activity controller and the "<" flag is not used.
            // An "upcast:" target falls to the munger without an output stream, so no variable is
            // set.
            if (osOut != null)
                new StreamMunger(proc.getInputStream(), osOut, core.getPipeline().getLogger(), null).start();
            else
                new StreamMunger(proc.getInputStream(), null, 3, core.getPipeline().getLogger(), null).start();

            if (osErr != null)
                new StreamMunger(proc.getErrorStream(), osErr, core.getPipeline().getLogger(), null).start();
            else
                new StreamMunger(proc.getErrorStream(), null, 5, core.getPipeline().getLogger(), null).start();
        }
        return 0;
    }

    /**
     * Opens the target through OutputProxy; on failure the already started process is destroyed
     * before the exception is rethrown.
     */
    private static OutputStream openOutput(String path, Process proc) throws Exception
    {
        try
        {
            return new OutputProxy(path).getByteStream(false);
        }
        catch (Exception e)
        {
            proc.destroy();
            throw e;
        }
    }

    private Map<String, String> applyEnvironment(
        String environmentSpec,
        Map<String, String> environment)
    {
        EnvSpecMode mode = EnvSpecMode.kOverride;
        Map<String, String> settings = new HashMap<String, String>();

        final String kModeTag = "@mode";
        int lineNumber = 0;

        LineNumberReader lnr = new LineNumberReader(new InputStreamReader(
                new ByteArrayInputStream(environmentSpec.getBytes())));

        String line;

        try
        {
            // read lines.
            while ((line = lnr.readLine()) != null)
            {
                lineNumber++;

                if (line.length() < 3) continue; // skip empty and too short lines...
                if (line.startsWith("//") || line.startsWith("#")) continue; // skip comments

                if (line.startsWith("@"))
                {
                    // control line, interpret keywords
                    if (line.startsWith(kModeTag))
                    {
                        // set the mode
                        StringTokenizer st = new StringTokenizer(line.substring(kModeTag.length()),
                                ",", false);

                        try
                        {
                            // Several comma-separated modes may appear and the last valid one
                            // wins; replace clears the environment at once, even if a later token
                            // on the same line switches to another mode.
                            while (st.hasMoreTokens())
                            {
                                String token = st.nextToken().trim();

                                if (token.equals("replace"))
                                {
                                    core.getLogger().debug("clearing inherited environment due to @mode replace");
                                    mode = EnvSpecMode.kReplace;
                                    environment.clear();
                                }
                                else if (token.equals("override"))
                                {
                                    mode = EnvSpecMode.kOverride;
                                }
                                else if (token.equals("supplement"))
                                {
                                    mode = EnvSpecMode.kSupplement;
                                }
                                else
                                {
                                    // An unknown token leaves mode as it was, so an earlier
                                    // supplement or replace stays in effect.
                                    core.getLogger().error("Error in environment value configuration (line "
                                            + lineNumber + "): error in " + kModeTag
                                            + " statement: unknown option '" + token
                                            + "', using default 'override'");
                                }
                            }
                        }
                        catch (Exception e)
                        {
                            core.getLogger().error("Error in environment value configuration (line "
                                    + lineNumber + "): error in " + kModeTag + " statement ["
                                    + e.toString() + "]");
                        }
                    }
                    else
                    {
                        core.getLogger().warn("Error in environment value configuration (line "
                                + lineNumber + "), unknown option: " + line);
                    }
                }
                else
                {
                    // Each value goes through core.expandVariables; a null result is reported and
                    // the pair dropped, and a value whose numerical entities fail to resolve is
                    // reported and dropped as well.
                    Stack<Pair<String, Object>> resolvedSettings = Utility
                            .resolveParameters(line);

                    Stack<Pair<Object, Object>> unicodeResolvedSettings = new Stack<Pair<Object, Object>>();

                    for (int i = 0; i < resolvedSettings.size(); i++)
                    {
                        Pair<String, Object> setting = resolvedSettings
                                .elementAt(i);

                        String straightValue = core.expandVariables(setting.second()
                                .toString());

                        if (straightValue == null)
                        {
                            core.getLogger().message(-208,
                                                  new Object[]{ setting.first(), setting.second().toString()});
                        }
                        else
                        {
                            try
                            {
                                unicodeResolvedSettings.push(new Pair<Object, Object>(
                                        setting.first(), Utility.resolveNumericalEntities(straightValue)));
                            }
                            catch (Exception e)
                            {
                                core.issueMessage(-92,
                                               new Object[]{ setting.first(), e.getMessage()});
                            }
                        }
                    }

                    // settings accumulates across lines. Each setting line applies only its
                    // own settings under the current mode.
                    Map<String, String> lineSettings = new HashMap<String, String>();
                    // Only this line's keys are applied, so a mode switch affects later lines and
                    // never earlier ones; settings.get(key) yields this line's value because it
                    // was just put.
                    lineSettings.putAll(Utility.convertVectorToHashMap(unicodeResolvedSettings));
                    settings.putAll(lineSettings);

                    for (String key : lineSettings.keySet())
                    {
                        switch (mode)
                        {
                        // Example: with the host holding PATH, "@mode supplement" followed by a
                        // line setting PATH keeps the host value, while a key the host lacks is
                        // added.
                        case kSupplement:
                            if (!environment.containsKey(key))
                                environment.put(key, settings.get(key));
                            break;

                        // kOverride and kReplace both overwrite here.
                        default:
                            environment.put(key, settings.get(key));
                            break;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // stop reading; the environment built so far is returned
            core.getLogger().error("Error in environment value configuration (line "
                    + lineNumber + "): [" + e.toString() + "]");
        }

        return environment;
    }

    @Override
    public void activityCallback()
    {
        // Refreshes the inactivity clock through the volatile field without taking the monitor
        // that runCommand holds.
        lastActivity = System.currentTimeMillis();
    }
}
