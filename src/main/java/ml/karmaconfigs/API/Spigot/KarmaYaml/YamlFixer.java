/*
 * Repairs a YAML-like text file in place with two independent passes that read every line as
 * UTF-8, rebuild the text in memory and write it back. fixArrays keeps every line, repeats
 * included, and rebuilds each list item that follows a non-blank, non-comment line, using isItem
 * to spot items even inside quotes, getSpace for the indent and getValue for the quoted text.
 * fixColons drops list repeats, lines with an empty key and extra colons. Lines starting with '#'
 * are copied as they are and whitespace-only lines come out empty.
 */
package ml.karmaconfigs.API.Spigot.KarmaYaml;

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
     * Does nothing for a missing file; prints any exception instead of throwing it.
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

                // Unlike fixColons, no repeated items are dropped here.
                while ((read = reader.readLine()) != null) {
                    values.add(read);
                }

                // The lines are built in memory and the file is rewritten only after the last
                // one, so a failure while building them leaves the file as it was.
                StringWriter writer = new StringWriter();
                // Last non-item line written; items take their indent from it, ignoring the
                // indentation of both lines, and get two spaces while it is still empty.
                String holder = "";
                for (int i = 0; i < values.size(); i++) {
                    String current = values.get(i);
                    String next;

                    // A '#' counts only in the first column; an indented comment line is treated
                    // as content.
                    if (!current.startsWith("#")) {
                        if (!current.replaceAll("\\s", "").isEmpty()) {
                            next = "";
                            if (i + 1 != values.size()) {
                                next = values.get(i + 1);
                            }

                            // A line counts as a list item when it starts with '-' once
                            // whitespace and quote characters are removed. So "  '- a'" counts,
                            // while "a-b" does not.
                            if (!isItem(current)) {
                                writer.write(current + "\n");
                                holder = current;
                            }
                            // Also runs when current is an item, so consecutive items are written
                            // one after another; an item after a blank or comment line is never
                            // written.
                            if (isItem(next)) {
                                // An item is written here, rebuilt, as the 'next' of the line
                                // above it.
                                String[] nextData = next.split("-");
                                // For a quoted item the prefix ends in the quote, so "  '- a'"
                                // becomes "'- a'".
                                if (nextData[0] != null) {
                                    // Strips whitespace before the first '-', so "    - a" becomes
                                    // "- a". Only that leading prefix is removed.
                                    next = nextData[0].replaceAll("\\s", "") + next.substring(nextData[0].length());
                                }
                                // With holder 'k:' this is two spaces; 'a.b:' gives six.
                                String space = getSpace(holder);
                                nextData = next.split("-");

                                // A plain item now has an empty first part and a quoted one a
                                // quote, neither equal to the indent, so both are rebuilt.
                                if (!nextData[0].equals(space)) {
                                    // Example with holder k: the item '    "- a"' becomes '  -
                                    // '"a"'', the double quotes kept inside the single ones.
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
                // Only printed, so the caller gets no sign that the rewrite failed.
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
     * Drops items repeated within one list, then collapses repeated colons through fix.
     */
    public final void fixColons() {
        // Missing files are skipped and errors printed, as in fixArrays.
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
                    // A list-item line is kept only the first time its exact text, indentation
                    // included, appears in the same list, that is since the last line that is not
                    // an item. A repeat of "  - a" under another key stays; other lines are always
                    // kept.
                    if (read.replaceAll("\\s", "").replace("\"", "").replace("'", "").startsWith("-")) {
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
                            // A line with a colon is written only when text precedes its first
                            // ':', so ': a' and '::' (no parts after split) are left out.
                            if (value.contains(":")) {
                                String[] valData = value.split(":");
                                if (valData.length > 0) {
                                    if (valData[0] != null && !valData[0].isEmpty()) {
                                        // 'key::: value' is written as 'key: value'.
                                        writer.write(fix(value) + "\n");
                                    }
                                }
                            } else {
                                // Lines without a colon, list items among them, pass unchanged.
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
     * Tells whether fixArrays handles the line as a list item. The current line and the next one go
     * through this same test, so an item is never both written raw and rebuilt.
     */
    private boolean isItem(final String line) {
        return line.replaceAll("\\s", "").replace("\"", "").replace("'", "").startsWith("-");
    }

    /**
     * Item indent: two spaces, plus two per dot-separated part when line has a dot, counting dots
     * in the value too. 'a.b.c: v' gives eight spaces; 'a.' gives four, since split drops the
     * trailing empty part.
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

    /**
     * Returns '- ' followed by the value in single quotes.
     */
    private String getValue(final String line) {
        StringBuilder value = new StringBuilder();
        boolean space = false;
        int index = 0;

        // Each run of spaces shrinks to one space; tabs are copied unchanged.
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

        // Every '- ' is removed, so '- a - b' becomes 'a b'.
        String val = value.toString().replace("- ", "");
        // An unquoted value gets an opening quote, its own quotes replaced by {d_quote}: it's
        // becomes 'it{d_quote}s.
        if (!val.startsWith("'")) {
            val = "'" + val.replace("'", "{d_quote}");
        }

        // Any value still lacking a closing quote, or a lone quote, is closed after re-escaping
        // the text past its first character: 'it{d_quote}s becomes 'it{d_quote}s', and an empty
        // value becomes ''.
        if (val.length() < 2 || !val.endsWith("'")) {
            val = "'" + val.substring(1).replace("'", "{d_quote}") + "'";
        }

        return "- " + val;
    }

    /**
     * Collapses each run of colons to its first one, anywhere in the line: 'a:::b' becomes 'a:b',
     * while 'a: :b' is left alone.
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
