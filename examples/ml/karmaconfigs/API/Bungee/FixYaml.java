/*
 * Builds one YamlFixer for the file named first and applies each later argument to it as a pass.
 */
package ml.karmaconfigs.API.Bungee;

import java.io.File;

/**
 * Example caller, kept out of the jar: FixYaml FILE PASS... runs the passes named, in order, on
 * FILE. "arrays" calls fixArrays() and "colons" calls fixColons().
 */
public final class FixYaml {

    public static void main(final String[] args) {
        // With no arguments this throws ArrayIndexOutOfBoundsException before any pass runs.
        final YamlFixer fixer = new YamlFixer(new File(args[0]));
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("arrays")) {
                fixer.fixArrays();
            } else if (args[i].equals("colons")) {
                fixer.fixColons();
            } else {
                // An unknown name is only reported, and the remaining passes still run.
                System.err.println("Unknown pass: " + args[i]);
            }
        }
    }
}
