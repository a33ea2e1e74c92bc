/**
 * Mutable offset and size of one grid cell; -1 means unset.
 */
public final class TileCell {
    int offset = -1;
    int size = -1;
}
