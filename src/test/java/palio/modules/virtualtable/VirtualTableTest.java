/*
 * Checks VirtualTable through its public calls: parts put in are read back from the offset that
 * putParts returns, a listener is told the new part count, and sessions are refused until each is
 * allowed or allowAnonymous is called.
 */
package palio.modules.virtualtable;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Dimension;

import org.junit.Test;

public class VirtualTableTest {
    private final VirtualTable table = new VirtualTable(null, "table", new Dimension(400, 300));

    @Test
    public void addedPartsAreReadBackFromTheReturnedOffset() {
        // A fresh table is expected to hold one part at offset 0 already, so putting two more
        // makes the count that the listener receives 3.
        assertEquals(1, table.getParts(0).length);
        final int[] told = new int[1];
        table.addVirtualTableListener((VirtualTable changed, int count) -> told[0] = count);
        VirtualTablePart first = new VirtualTablePart(1, Color.BLUE, 0, 0, 10, 10);
        VirtualTablePart second = new VirtualTablePart(2, Color.GREEN, 10, 10, 10, 10);
        int offset = table.putParts(first, second);
        assertArrayEquals(new VirtualTablePart[]{first, second}, table.getParts(offset));
        assertEquals(3, told[0]);
    }

    @Test
    public void onlyAllowedSessionsUntilAnonymousAreAllowed() {
        table.allowSession(1L);
        assertTrue(table.isSessionAllowed(1L));
        assertFalse(table.isSessionAllowed(2L));
        table.allowAnonymous();
        assertTrue(table.isSessionAllowed(2L));
    }
}
