/*
 * Repairs a YAML-like text file in place through two independent passes, each reading all lines as
 * UTF-8, editing them in memory and writing the result back over the file. fixArrays drops
 * repeated items within one list and rebuilds each item that directly follows a non-blank,
 * non-comment line, with its indent from getSpace and its quoted text from getValue. fixColons
 * drops the same repeats, leaves out lines with an empty key and collapses colon runs through fix.
 * Both copy lines starting with '#' unchanged and empty out whitespace-only lines.
 */
package ml.karmaconfigs.API.Bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

final class YamlFixer {

    private final File file;

    public YamlFixer(final File f) {
        file = f;
    }

    /**
     * Does nothing when the file does not exist. Each written line ends with a newline, and any
     * exception is printed instead of thrown.
     */
    public final void fixArrays() {
        if (file.exists()) {
            InputStream in = null;
            InputStreamReader inReader = null;
            BufferedReader reader = null;

            try {
                in = new FileInputStream(file);
                inReader = new InputStreamReader(in, StandardCharsets.UTF_8);
                reader = new BufferedReader(inReader);

                ArrayList<String> values = new ArrayList<>();
                String read;
                // Start of the current list within values. With 'a:', '  - x', '  - x', 'b:', '  -
                // x', the second '  - x' is dropped but the third is kept, because 'b:' moves
                // listStart past the first two.
                int listStart = 0;

                while ((read = reader.readLine()) != null) {
                    // A list item is dropped when its exact text already stands in the same list,
                    // that is since the last line that is not an item. Other lines are all kept.
                    if (read.trim().startsWith("-")) {
                        if (!values.subList(listStart, values.size()).contains(read)) {
                            values.add(read);
                        }
                    } else {
                        values.add(read);
                        listStart = values.size();
                    }
                }

                // The lines are built in memory and the file is rewritten only after the last
                // one, so a failure while building them leaves the file as it was.
                StringWriter writer = new StringWriter();
                // Last non-item line written. Items are indented from it, not from their own
                // indentation or its own; while it is still empty, getSpace gives two spaces.
                String holder = "";
                for (int i = 0; i < values.size(); i++) {
                    String current = values.get(i);
                    String next;

                    // Only a '#' in the first column marks a comment; an indented '  # x' is
                    // handled as content.
                    if (!current.startsWith("#")) {
                        if (!current.replaceAll("\\s", "").isEmpty()) {
                            next = "";
                            if (i + 1 != values.size()) {
                                next = values.get(i + 1);
                            }

                            // A list item (first non-blank character '-') is not written here. It
                            // reaches the output only as the 'next' of a preceding non-blank,
                            // non-comment line.
                            if (!current.trim().startsWith("-")) {
                                writer.write(current + "\n");
                                holder = current;
                            }
                            // This also runs when current is itself an item, so a run of items is
                            // written one by one, each as the next of the item above it.
                            if (next.trim().startsWith("-")) {
                                String[] nextData = next.split("-");
                                if (nextData[0] != null) {
                                    // Strips whitespace before the first '-', so "    - a" becomes
                                    // "- a". Only that leading prefix is removed.
                                    next = nextData[0].replaceAll("\\s", "") + next.substring(nextData[0].length());
                                }
                                // With holder 'a.b: x' the indent is six spaces, whatever holder's
                                // own indentation is.
                                String space = getSpace(holder);
                                nextData = next.split("-");

                                // After stripping, an ordinary item such as '- a' has an empty
                                // first part, which differs from the indent of two or more spaces,
                                // so the item is rebuilt.
                                if (!nextData[0].equals(space)) {
                                    // Example: holder key: and item "    - hello  world" give "  -
                                    // 'hello world'".
                                    next = space + getValue(next);
                                }

                                writer.write(next + "\n");
                            }
                        } else {
                            writer.write("\n");
                        }
                    } else {
                        writer.write(current + "\n");
                    }
                }

                writer.flush();
                writer.close();
                Files.write(file.toPath(), writer.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                        if (inReader != null) {
                            inReader.close();
                            if (reader != null) {
                                reader.close();
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Same missing-file and error handling as fixArrays, and the same duplicate-item removal runs
     * before the lines are filtered.
     */
    public final void fixColons() {
        if (file.exists()) {
            InputStream in = null;
            InputStreamReader inReader = null;
            BufferedReader reader = null;

            try {
                in = new FileInputStream(file);
                inReader = new InputStreamReader(in, StandardCharsets.UTF_8);
                reader = new BufferedReader(inReader);

                ArrayList<String> values = new ArrayList<>();
                String read;
                int listStart = 0;

                while ((read = reader.readLine()) != null) {
                    if (read.trim().startsWith("-")) {
                        if (!values.subList(listStart, values.size()).contains(read)) {
                            values.add(read);
                        }
                    } else {
                        values.add(read);
                        listStart = values.size();
                    }
                }

                StringWriter writer = new StringWriter();
                for (String value : values) {
                    if (!value.startsWith("#")) {
                        if (!value.replaceAll("\\s", "").isEmpty()) {
                            // A line whose text before the first ':' is empty is left out: ': a'
                            // splits into '' and ' a', and '::' splits into no parts at all.
                            if (value.contains(":")) {
                                String[] valData = value.split(":");
                                if (valData != null && valData.length > 0) {
                                    if (valData[0] != null && !valData[0].isEmpty()) {
                                        // For example 'key::: value' is written as 'key: value'.
                                        writer.write(fix(value) + "\n");
                                    }
                                }
                            } else {
                                writer.write(value + "\n");
                            }
                        } else {
                            writer.write("\n");
                        }
                    } else {
                        writer.write(value + "\n");
                    }
                }
                writer.flush();
                writer.close();
                Files.write(file.toPath(), writer.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) {
                        in.close();
                        if (inReader != null) {
                            inReader.close();
                            if (reader != null) {
                                reader.close();
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        }
    }

    /**
     * Builds the item indent from line: two spaces, plus two per part when line contains a dot.
     * 'key:' gives two spaces, 'a.b.c: v' gives three parts and eight spaces, and 'a.' gives four,
     * since split drops the trailing empty part. Dots in the value count too.
     */
    private String getSpace(final String line) {
        StringBuilder space = new StringBuilder();

        space.append("  ");
        if (line.contains(".")) {
            for (int i = 0; i < line.split("\\.").length; i++) {
                space.append("  ");
            }
        }

        return space.toString();
    }

    private String getValue(final String line) {
        StringBuilder value = new StringBuilder();
        boolean space = false;
        int index = 0;

        // Collapses each run of spaces to one space; tabs and other whitespace are copied as they
        // are.
        while (index != line.length()) {
            String letter = String.valueOf(line.charAt(index));

            if (!space) {
                if (letter.equals(" ")) {
                    space = true;
                    value.append(" ");
                } else {
                    value.append(letter);
                }
            } else {
                if (!letter.equals(" ")) {
                    space = false;
                    value.append(letter);
                }
            }

            index++;
        }

        // Removes every '- ', not only the leading one, so '- a - b' becomes 'a b'.
        String val = value.toString().replace("- ", "");
        // An unquoted value gains an opening quote, and its own quotes become {d_quote}: it's
        // becomes 'it{d_quote}s.
        if (!val.startsWith("'")) {
            val = "'" + val.replace("'", "{d_quote}");
        }

        // A value with no closing quote, or a lone quote, is re-escaped after its first character
        // and closed, so 'it{d_quote}s becomes 'it{d_quote}s' and an empty value becomes ''. A
        // value already starting and ending with a quote keeps any quotes inside.
        if (val.length() < 2 || !val.endsWith("'")) {
            val = "'" + val.substring(1).replace("'", "{d_quote}") + "'";
        }

        return "- " + val;
    }

    /**
     * Keeps only the first ':' of each run of consecutive colons, so 'a:::b' becomes 'a:b' while
     * 'a: :b' stays as it is; the whole line is scanned, value included.
     */
    private String fix(final String line) {
        StringBuilder builder = new StringBuilder();
        boolean colon = false;

        for (int i = 0; i < line.length(); i++) {
            String letter = String.valueOf(line.charAt(i));
            if (letter.equals(":")) {
                if (!colon) {
                    colon = true;
                    builder.append(letter);
                }
            } else {
                colon = false;
                builder.append(letter);
            }
        }

        return builder.toString();
    }

}
