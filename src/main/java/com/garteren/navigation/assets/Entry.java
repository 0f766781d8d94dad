package com.garteren.navigation.assets;

/**
 * One file or folder of an asset tree.
 */
public class Entry {
    /**
     * Kept exactly as given. No root or separator is added or checked here.
     */
    private final String path;
    private final boolean isDirectory;

    /**
     * @param path The asset path.
     * @param isDirectory true for a folder.
     */
    public Entry(String path, boolean isDirectory) {
        this.path = path;
        this.isDirectory = isDirectory;
    }

    /**
     * @return the asset path, starting with the root path of the tree.
     */
    public String getPath() {
        return path;
    }

    /**
     * @return true for a folder.
     */
    public boolean isDirectory() {
        return isDirectory;
    }
}
