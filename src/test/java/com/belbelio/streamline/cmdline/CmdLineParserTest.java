/*
 * Drives CmdLineParser.parse with a handler made as a dynamic proxy, which records the name of the
 * one method called and its arguments, then returns 7. Each test parses an argument list and
 * checks which handler method ran and the values at fixed positions of its argument list. parse
 * gives null when no handler runs and the handler's result otherwise. A system property switches
 * the licence check between the community edition and a refused checkout. The last test covers the
 * prefix rules of extractOption directly.
 */
package com.belbelio.streamline.cmdline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belbelio.streamline.cmdline.CmdLineParser.ICommandLineHandler;
import com.belbelio.streamline.common.report.model.ResolutionMode;
import com.belbelio.streamline.gatekeeper.ToolkitProvider;
import com.belbelio.utils.collections.Pair;

import java.lang.reflect.Proxy;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The command line (S2, C1-C10): which handler method a mode reaches, with which values, and
 * which errors stop it.
 */
public class CmdLineParserTest
{
    /** The handler method called and its arguments. */
    private String m_called;
    /**
     * Empty when the method has no parameters, because a proxy's handler receives null rather than
     * an empty array then.
     */
    private List<Object> m_args;

    private Integer parse(String... _args)
    {
        // Cleared before each parse, so the proxy's assertion catches a second handler call within
        // one parse and not one left from the previous parse.
        m_called = null;
        ICommandLineHandler handler = (ICommandLineHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { ICommandLineHandler.class }, (_proxy, _method, _values) ->
                {
                    assertNull("one handler call per parse", m_called);
                    m_called = _method.getName();
                    m_args = Arrays.asList(_values == null ? new Object[0] : _values);
                    // Every handler method returns 7, which parse passes back as its result.
                    return 7;
                });
        return CmdLineParser.parse(_args, new String[0], handler);
    }

    @Test
    public void noArgumentStartsTheGuiAndModesReachTheirHandler()
    {
        // With no arguments no handler runs and parse returns null.
        assertNull(parse());
        assertNull(m_called);

        // Mode names take two dashes as well as one; for analyze, index 0 holds the resolution and
        // index 1 the list of capture files.
        assertEquals(Integer.valueOf(7), parse("--analyze", "-resolution", "HIGH", "a.apc", "b.apc"));
        assertEquals("analyze", m_called);
        assertEquals(ResolutionMode.HIGH, m_args.get(0));
        assertEquals(Arrays.asList("a.apc", "b.apc"), m_args.get(1));

        // As tests/jobs.sh runs it: the session file is a plain argument.
        parse("-capture", "session.xml", "-duration", "2", "-output", "cap.apc");
        assertEquals("capture", m_called);
        // For capture, index 1 holds the duration already converted to Integer, index 9 the output
        // path and index 14 the plain arguments.
        assertEquals(Integer.valueOf(2), m_args.get(1));
        assertEquals("cap.apc", m_args.get(9));
        assertEquals(Arrays.asList("session.xml"), m_args.get(14));

        parse("-version", "-detailed");
        assertEquals(Arrays.asList("version", true), Arrays.asList(m_called, m_args.get(0)));
    }

    @Test
    public void unknownModesAndOptionsAreInvalidArguments()
    {
        parse("-bogus-mode");
        assertEquals("invalidArguments", m_called);
        // invalidArguments receives the offending arguments as a list in its first parameter.
        assertEquals(Arrays.asList("-bogus-mode"), m_args.get(0));

        // Without a dash "capture" is no mode, so the word itself is reported.
        parse("capture");
        assertEquals(Arrays.asList("capture"), m_args.get(0));

        parse("-analyze", "--nonsense", "a.apc");
        assertEquals("invalidArguments", m_called);
        // Only the unknown option is reported; the mode and the file are not.
        assertEquals(Arrays.asList("--nonsense"), m_args.get(0));

        // A positional argument to version makes the command invalid.
        parse("-version", "extra");
        assertEquals("invalidArguments", m_called);
    }

    @Test
    public void optionErrorsStopParsingAndWinOverInvalidArguments()
    {
        parse("-capture", "-duration");
        assertEquals(Arrays.asList("error", CmdLineMessages.MISSING_DURATION_ARG), Arrays.asList(m_called, m_args.get(0)));

        // A duration of 0 is reported as missing, and that error is raised before -bogus can make
        // the command invalid.
        parse("-capture", "-duration", "0", "-bogus");
        assertEquals(Arrays.asList("error", CmdLineMessages.MISSING_DURATION_ARG), Arrays.asList(m_called, m_args.get(0)));

        // "xml" is not an accepted format, so the format counts as missing.
        parse("-report", "-format", "xml", "-bogus");
        assertEquals(Arrays.asList("error", CmdLineMessages.MISSING_FORMAT), Arrays.asList(m_called, m_args.get(0)));

        // Each option is valid alone; the error comes from -individual-threads given without a
        // process option.
        parse("-report", "-individual-threads", "-timeline", "a.apc");
        assertEquals(Arrays.asList("error", CmdLineMessages.CmdLineParser_REPORT_INDIVIDUAL_THREADS_WITHOUT_PROCESS),
                Arrays.asList(m_called, m_args.get(0)));
    }

    @Test
    public void helpAnywhereReplacesTheModeParser()
    {
        // The values of -format are consumed, so help receives only the remaining plain arguments,
        // and -bogus is not reported.
        parse("-report", "-format", "csv", "a.apc", "--help", "-bogus", "b");
        assertEquals("help", m_called);
        assertEquals(Arrays.asList("a.apc", "b"), m_args.get(0));

        parse("-?");
        assertEquals("help", m_called);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void reportOptionsTakeOptionalSourcesAndNames()
    {
        // As tests/jobs.sh runs it: an option after -callpath is not its source.
        parse("-report", "-callpath", "-format", "space", "cap.apc");
        assertEquals("report", m_called);
        // "space" becomes Format.SPACES; the flag is at index 6, the format at 24, the files at
        // 32, and the map at 15 gains an entry under the empty key.
        assertEquals(true, m_args.get(6));
        assertEquals(ReportProcessor.Format.SPACES, m_args.get(24));
        assertEquals(Arrays.asList("cap.apc"), m_args.get(32));
        assertTrue(((Map<String, String>) m_args.get(15)).containsKey(""));

        // -timeline takes its value after "=", and -disasm=X also consumes the two arguments after
        // it, so only cap.apc is left as a file; the map at index 23 keys the entry by X with
        // "out" as the pair's first element.
        parse("-report", "-timeline=t.csv", "-disasm=X", "a.so,b.so", "out", "cap.apc");
        assertEquals("t.csv", m_args.get(20));
        assertEquals("out", ((Map<String, Pair<String, ?>>) m_args.get(23)).get("X").first);
        assertEquals(Arrays.asList("cap.apc"), m_args.get(32));
    }

    @Test
    public void licensedModesAreRefusedWithoutAnyLicence()
    {
        // With the ARMv8 toolkit key the community edition does not apply, and the FlexLM
        // stand-in refuses the checkout: licensed modes give the licence error, help still runs.
        System.setProperty(ToolkitProvider.SYSTEM_PROPERTY, "armv8");
        // The property is cleared in finally so that the later parse, and other tests, see the
        // default toolkit again.
        try
        {
            parse("-analyze", "a.apc");
            assertEquals("error", m_called);
            // The message names the mode exactly as it was typed.
            assertEquals(MessageFormat.format(CmdLineMessages.NOT_SUPPORTED_WITH_LICENSE, "-analyze"), m_args.get(0));

            parse("-help");
            assertEquals("help", m_called);
        }
        finally
        {
            System.clearProperty(ToolkitProvider.SYSTEM_PROPERTY);
        }
        // Back in the community edition the same mode runs.
        parse("-analyze", "a.apc");
        assertEquals("analyze", m_called);
    }

    @Test
    public void optionPrefixes()
    {
        // One or two leading dashes are stripped and a third is kept; a bare "-" or "--" gives
        // null.
        assertEquals("x", CmdLineParser.extractOption("--x", false));
        assertEquals("-x", CmdLineParser.extractOption("---x", false));
        assertEquals("x", CmdLineParser.extractOption("-x", false));
        assertNull(CmdLineParser.extractOption("-", false));
        assertNull(CmdLineParser.extractOption("--", false));
        // A path is an argument unless slash options are allowed (Windows).
        assertNull(CmdLineParser.extractOption("/tmp/a.apc", false));
        // With slash options allowed, "/x" becomes x, and a word without a prefix is still an
        // argument.
        assertEquals("x", CmdLineParser.extractOption("/x", true));
        assertNull(CmdLineParser.extractOption("a.apc", true));
    }
}
