package palio.modules;

public final class Util {
    /**
     * Keeps the file name of a client's path, whether it is separated by '/' or '\'.
     */
    public static String removePath(String path) {
        if (path == null) {
            return null;
        }
        // For example, "C:\dir\a.txt" gives "a.txt". A name without separators is kept whole.
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
    }
}
