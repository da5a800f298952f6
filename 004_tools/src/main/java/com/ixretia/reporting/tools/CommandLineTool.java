package com.ixretia.reporting.tools;

import com.ixretia.reporting.tools.localization.L10nTools;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ixretia.reporting.localization.L10nCommons;

/**
 * Command Line Tool.
 *
 */
public abstract class CommandLineTool {
    /**
     * One logger shared by every tool subclass; info() suppresses output in quiet mode, while
     * warn() and error() always log.
     */
    private static final Log logger = LogFactory.getLog(CommandLineTool.class);

    /**
     * Tool name.
     */
    protected String name;

    /**
     * Short description.
     */
    protected String shortDescription;

    /**
     * How to use tool.
     */
    protected String syntax;

    /**
     * Tool description.
     */
    protected String description;

    /**
     * Tool options.
     */
    protected Options options;

    /**
     * Quiet mode switch
     */
    protected boolean quiet;

    /**
     * Creates tool.
     *
     * @param toolName tool name
     */
    protected CommandLineTool(String toolName) {
        // Keep name
        name = toolName;

        // Default options
        options = new Options();

        // The "h" and "q" switches are checked in process(CommandLine). Subclasses add their own
        // options after this constructor runs.
        options.addOption("h", "help", false, "print this message");
        options.addOption("q", "quiet", false, "be less verbose");
    }


    /**
     * Quit script, print usage info.
     */
    public void help() {
        // Prints usage to standard output, then ends the JVM with status 0. This method never
        // returns, so code after a call to help() does not run.
        HelpFormatter hf = new HelpFormatter();

        hf.defaultSyntaxPrefix = "Usage: ";
        hf.defaultOptPrefix = " -";
        
        // The writer is never closed, only flushed. Even if it were closed, the wrapped stream
        // ignores close(), so System.out stays open.
        PrintWriter writer = new PrintWriter(getWrappedStream());
        
        hf.printHelp(writer,
                HelpFormatter.DEFAULT_WIDTH, // right margin
                syntax + "\n",
                shortDescription != null? shortDescription + "\n" : null, // header
                options,
                HelpFormatter.DEFAULT_LEFT_PAD, // left padding
                HelpFormatter.DEFAULT_DESC_PAD, // description padding
                null
        );

        if (description != null) {
            writer.println();
            writer.println(description);
        }

        writer.flush();

        // Callers rely on this exit. With "-h" or no arguments, nothing is parsed or processed
        // further.
        System.exit(0);
    }

    /**
     * Writes info message unless in quiet mode.
     *
     * @param msg info message
     */
    public void info(String msg) {
        // Quiet mode only affects info messages. Anything logged before "-q" is processed is still
        // printed.
        if (!quiet) {
            logger.info(msg);
        }
    }

    /**
     * Get print stream that does not close when ever closed.
     */
    public PrintStream getWrappedStream() {
        return UnclosablePrintStream.INSTANCE;
    }

    /**
     * Writes warning.
     *
     * @param msg warning message
     */
    public void warn(String msg) {
        logger.warn(new L10nTools("tool.warning").getString() + " " + msg);
    }

    /**
     * Writes error.
     *
     * @param msg error message
     */
    public void error(String msg) {
        logger.error(new L10nTools("tool.error").getString() + " " + msg);
    }

    /**
     * Parse user credentials.
     *
     */
    protected String[] parseCredentials(String credentials) throws ParseException {
        // Splits at the first colon, so the password may contain colons but the username cannot.
        // For example, "user:pa:ss" gives "user" and "pa:ss". A null argument throws
        // NullPointerException here.
        int colon = credentials.indexOf(':');

        if (colon == -1) {
            throw new ParseException("Credentials must be in form 'username:password'");
        }

        if (colon == 0) {
            throw new ParseException("Missing username in credentials");
        }
        
        if (colon == credentials.length()-1) {
            throw new ParseException("Missing password in credentials");        
        }
                              
        String[] nameAndPassword = new String[2];
        nameAndPassword[0] = credentials.substring(0, colon);
        nameAndPassword[1] = credentials.substring(colon+1);

        return nameAndPassword;
    }

    /**
     * Split option argument by delimiters (space, comma).
     * Function skips empty elements on input, e.g. string like "elem1,, elem2  , elem3" 
     * is decomposed to elem1, elem2 and elem3.
     */
    protected String [] getOptionValues(String value) {
        // A null value gives an empty array, not null.
        if (null == value) {
            return new String[0];
        } else {
            try {
                // A run of spaces and commas counts as one delimiter. Trailing delimiters are
                // dropped by String.split, but a leading one still gives an empty first element:
                // ",a" gives "" and "a".
                return value.split("[ ,]+");
            } catch (PatternSyntaxException e) {
                logger.error(new L10nCommons("CommandLineTool"), e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Process custom line.
     *
     * @param line command line
     */
    protected void process(CommandLine line) throws Exception {
        // Help ?
        if (line.hasOption("h")) {
            // help() exits, so the "-q" check below is never reached when "-h" is given.
            help();
        }

        if (line.hasOption("q")) {
            quiet = true;
        }
    }

    /**
     * Parses options.
     */
    public void process(String[] args) throws Exception {
        // No args - print usage
        if (args.length == 0) {
            // help() exits, so parsing never sees an empty array.
            help();
        }

        // Now parse args
        CommandLine line = new PosixParser().parse(options, args);

        // Now process
        process(line);
    }

    /**
     * Removes properties and sets system property instead.
     *
     * @param args command line arguments
     */
    private String[] processProperties(String[] args) {
        // Turns "-Dkey=value" arguments into system properties and returns the other arguments in
        // their original order. The split is at the first '=', so "-Da=b=c" sets a to "b=c". "-Dx"
        // and "-D=x" have no usable key and are passed on to the parser unchanged.
        ArrayList remaining = new ArrayList(args.length);

        for (int i=0; i<args.length; i++) {
            String arg = args[i];
            if (arg.startsWith("-D")) {
                String key = arg.substring(2, arg.length());
                int pos = key.indexOf("=");

                if (pos > 0) {
                    String value = key.substring(pos + 1);
                    key = key.substring(0, pos);

                    System.setProperty(key, value);
                } else {
                    remaining.add(arg);
                }
            } else {
                remaining.add(arg);
            }
        }

        return (String[])remaining.toArray(new String[0]);
    }

    /**
     * Main method.
     *
     * @param args command line arguments
     */
    protected void mainImpl(String[] args) {
        // Properties are applied before parsing, so process() can already read them (ResetTool
        // reads install.location). Any exception is reported and ends the JVM with status 1.
        try {
            
            // First set custom properties
            args = processProperties(args);

            // Now process
            process(args);
        } catch (Exception e) {
            // quiet may still be false if parsing failed before "-q" was handled.
            if (!quiet) {
                logger.error(new L10nCommons("CommandLineTool"), e);
            }

            error(e.toString());
            System.exit(1);
        }
    }

    /**
     * Print Stream delegate that does not really close.
     */
    private static final class UnclosablePrintStream extends PrintStream {

        /**
         * Wraps whatever System.out is when the class is loaded. A later System.setOut is not
         * picked up.
         */
        static final UnclosablePrintStream INSTANCE = new UnclosablePrintStream();

        UnclosablePrintStream() {
            super(System.out);
        }

        /**
         * Ignored, so closing a writer built on this stream leaves System.out usable.
         */
        @Override
        public void close() {
            // NO_OP
        }

    }

}
