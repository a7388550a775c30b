/*
 * Checks each YamlFixer pass by writing YAML text to a temporary file, running the pass on it and
 * comparing what the file then holds.
 */
package ml.karmaconfigs.API.Bungee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class YamlFixerTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /**
     * TemporaryFolder.newFile throws if config.yml already exists, so each test may call this only
     * once.
     */
    private String fix(final String text, final Consumer<YamlFixer> pass) throws IOException {
        final File file = folder.newFile("config.yml");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        pass.accept(new YamlFixer(file));
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void fixColonsCollapsesColonsAndDropsLinesWithoutKey() throws IOException {
        // "key::: v" becomes "key: v", and the comment and blank line stay, while ":x" and "::",
        // with nothing before their first colon, are removed.
        assertEquals("key: v\n# a:: b\n\nend\n", fix("key::: v\n# a:: b\n\n:x\n::\nend\n", YamlFixer::fixColons));
    }

    @Test
    public void fixArraysRebuildsEachItemUnderItsKey() throws IOException {
        // Items get a two-space indent and single quotes, and old quotes are stripped. Runs of
        // spaces shrink to one, an apostrophe comes out as the text {d_quote}, and a blank item
        // becomes ''.
        assertEquals("name: test\nmax-players: 20\nkey:\n  - 'a'\n  - 'b{d_quote}s'\n  - 'c d'\n"
                        + "perms:\n  - 'plugin.use'\n  - ''\n  - 'plugin.admin'\nspaced:\n  - 'a b'\n",
                fix("name: test\nmax-players: 20\nkey:\n- a\n- b's\n- 'c  d'\n"
                        + "perms:\n- plugin.use\n- \n- plugin.admin\nspaced:\n  - a  b\n", YamlFixer::fixArrays));
    }

    @Test
    public void fixColonsDropsAnItemRepeatedInItsOwnListOnly() throws IOException {
        // The second "- x" under a: goes, but the same item under b: stays, as does the empty
        // item.
        assertEquals("a:\n- \n- x\n\nb:\n- x\n\nc: 1\n", fix("a:\n- \n- x\n- x\n\nb:\n- x\n\nc: 1\n", YamlFixer::fixColons));
    }

    @Test
    public void fixArraysLeavesTheFileWholeWhenItFails() throws IOException {
        final String text = "name: test\nkey:\n  -\nother: 1\n";
        // An item with nothing after its dash makes the pass fail, and the file keeps its original
        // text.
        assertEquals(text, fix(text, YamlFixer::fixArrays));
    }

    @Test
    public void missingFileIsLeftAlone() {
        final File file = new File(folder.getRoot(), "missing.yml");
        final YamlFixer fixer = new YamlFixer(file);
        fixer.fixArrays();
        fixer.fixColons();
        assertFalse(file.exists());
    }
}
