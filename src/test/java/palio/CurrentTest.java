/*
 * Checks parameter handling of Current against an instance loaded from a temporary folder with an
 * empty instance.properties. Local params need an object context, a single global value reads as a
 * one-element table, the loop counter fails past its limit, and a copy keeps its own params.
 */
package palio;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CurrentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Current current;

    @Before
    public void setUp() throws Exception {
        // Each test loads a fresh folder and binds its Current to the thread, as the servlet does
        // for a request.
        new File(folder.newFolder("current"), "instance.properties").createNewFile();
        Instance.load(folder.getRoot());
        current = new Current(Instance.getInstance("current"));
        Instance.setCurrent(current);
    }

    @Test
    public void localParamsNeedAnObjectContextAndTakeTheirAt() {
        try {
            current.getLocalParam("@x");
            fail();
        } catch (RuntimeException e) { } // no object context
        current.setObjectExecutionContext(new ObjectExecutionContext("object", 1L, "object", null));
        // Set by its plain name but read back with the @ prefix through getUniversalParam.
        current.setLocalParam("x", "value");
        assertEquals("value", current.getUniversalParam("@x"));
    }

    @Test
    public void globalParamTableWrapsASingleValue() {
        current.setGlobalParam("p", "value");
        assertArrayEquals(new Object[]{"value"}, current.getGlobalParamTable("p"));
    }

    @Test
    public void counterCheckFailsPastItsLimit() throws Exception {
        // 100000 calls must pass and the next one must throw, which puts the limit at exactly that
        // count.
        for (int i = 0; i < 100000; i++) {
            current.counterCheck();
        }
        try {
            current.counterCheck();
            fail();
        } catch (PalioException e) {
            assertEquals(Messages.getLabel("Error.ObjectKink"), e.getMessage());
        }
    }

    @Test
    public void copyHasItsOwnParams() {
        current.setParam("p", "original");
        new Current(current).setParam("p", "copy");
        assertEquals("original", current.getGlobalParam("p"));
    }
}
