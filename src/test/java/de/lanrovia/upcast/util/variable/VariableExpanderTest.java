/*
 * Checks expansion of realm references through VariableExpander, VariableResolutionDispatcher and
 * VariableResolver.expandDefault. Each of the three is given a VariableResolutionContext whose
 * last argument supplies the values of the map realm. Each test builds its own context, so no
 * state is shared between the tests.
 */
package de.lanrovia.upcast.util.variable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import de.lanrovia.upcast.catalog.VariableResolver;
import de.lanrovia.util.UpcastException;

/** ${realm:name#modifier} expansion through the default resolver chain. */
class VariableExpanderTest {

    /**
     * Every entry can be resolved under the map realm. g holds a reference to f, so expanding it
     * needs a second pass, and x holds a space to show that values are inserted as they are.
     */
    private static String expand(String s) {
        Map<String, String> map = new HashMap<>();
        map.put("f", "/tmp/dir/name.ext");
        map.put("g", "${map:f}");
        map.put("x", "a b");
        return VariableExpander.expandVariables(new VariableResolutionContext(null, null, null, map), s, true);
    }

    @Test
    void realmsModifiersAndEscapes() {
        assertEquals("xa by", expand("x${map:x}y"));
        assertEquals(System.getProperty("java.version"), expand("${javaproperty:java.version}"));
        // #url turns /tmp/dir/name.ext into file:/tmp/dir/name.ext, and #urlbasename keeps only
        // name, dropping both the directory and the .ext suffix.
        assertEquals("file:/tmp/dir/name.ext", expand("${map:f#url}"));
        assertEquals("name", expand("${map:f#urlbasename}"));
        // A doubled dollar escapes the reference: one dollar is dropped and the rest is left
        // unexpanded.
        assertEquals("${map:x}", expand("$${map:x}"));
        assertEquals("/tmp/dir/name.ext", expand("${map:g}"));
    }

    @Test
    void dollarAtTheEndIsKept() {
        assertEquals("5 $", expand("5 $"));
        // A dollar with nothing after it is kept as text by both expanders, even when the map is
        // empty.
        assertEquals("5 $", VariableResolutionDispatcher.expandVariables(new VariableResolutionContext(null, null, null, new HashMap<>()), "5 $", true));
    }

    @Test
    void selfReferenceStopsAtTheRecursionLimit() {
        Map<String, String> map = new HashMap<>();
        map.put("s", "${map:s}");
        VariableResolutionContext ctx = new VariableResolutionContext(null, null, null, map);
        // A value that refers to itself is expanded until a recursion limit stops it, which leaves
        // the reference text. All three entry points give that text rather than throwing.
        assertEquals("${map:s}", VariableExpander.expandVariables(ctx, "${map:s}", true));
        assertEquals("${map:s}", VariableResolutionDispatcher.expandVariables(ctx, "${map:s}", true));
        assertEquals("${map:s}", VariableResolver.expandDefault(ctx, "${map:s}"));
    }

    @Test
    void unknownKeyModifierOrRealmIsAnError() {
        // Each failure raises UpcastException naming its cause: the missing key is quoted,
        // basename is not a known modifier although urlbasename is, and foo is not a realm.
        assertTrue(assertThrows(UpcastException.class, () -> expand("${map:nope}")).getMessage().contains("'nope'"));
        assertTrue(assertThrows(UpcastException.class, () -> expand("${map:f#basename}")).getMessage().contains("unknown modifier"));
        assertTrue(assertThrows(UpcastException.class, () -> expand("${foo:bar}")).getMessage().contains("no resolver found"));
    }
}
