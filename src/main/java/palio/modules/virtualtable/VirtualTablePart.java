/*
 * Immutable value of one part: its id, colour and the rectangle given by x, y, width and height,
 * all set once in the constructor and read through public final fields.
 */
package palio.modules.virtualtable;

import java.awt.Color;

/**
 * One part of a virtual table: a coloured rectangle.
 */
public class VirtualTablePart {
    public final int id;
    public final Color color;
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public VirtualTablePart(int id, Color color, int x, int y, int width, int height) {
        this.id = id;
        this.color = color;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
