// Stand-in for the platform's parsed daemon command line (the platform can't be had).
package z9.daemon;

import java.util.List;

/** The arguments the daemon was started with. */
public class CommandLine
{
    public final List<String> args;

    public CommandLine(String... args)
    {
        this.args = List.of(args);
    }
}
