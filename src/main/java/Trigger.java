/**
 * A level cell that reacts to the hero: a rectangle from the cell's pixel corner, as wide and
 * high as the sizes given, made from the cell's tile kind.
 */
public class Trigger {
    // The tile kind: help texts are indexed by it, and markers pair by it.
    public int index;
    private int x;
    private int y;
    private int width;
    private int height;

    public Trigger(int kind, int x, int y, int width, int height) {
        index = kind;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Takes a position in 24.8 fixed point; the edges themselves are outside.
     */
    public boolean contains(int px, int py) {
        return px >> 8 > x && px >> 8 < x + width && py >> 8 > y && py >> 8 < y + height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
