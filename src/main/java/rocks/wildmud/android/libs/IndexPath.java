package rocks.wildmud.android.libs;

/**
 * A position in a sectioned list: section and row within it. Row -1 stands for the section's
 * header.
 */
public class IndexPath {
    public int section;
    public int row;

    public static IndexPath instance(int section, int row) {
        IndexPath indexPath = new IndexPath();
        indexPath.section = section;
        indexPath.row = row;
        return indexPath;
    }
}
