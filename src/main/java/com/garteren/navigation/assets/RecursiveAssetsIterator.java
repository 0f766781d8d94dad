package com.garteren.navigation.assets;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * Depth-first walk over the asset tree using a stack of directories still to be listed.
 */
class RecursiveAssetsIterator implements Iterator<Entry> {
    Deque<String> stack = new ArrayDeque<>();
    AssetManager assetManager;
    private String[] currentDir;
    int index = 0;
    String basePath;

    public RecursiveAssetsIterator(Context context, String path) {
        assetManager = context.getAssets();
        stack.push(path);
    }

    @Override
    public boolean hasNext() {
        // Pending directories are listed until one has an entry left; an empty or missing
        // directory yields nothing.
        while ((currentDir == null || currentDir.length <= index) && !stack.isEmpty()) {
            basePath = stack.pop();
            try {
                currentDir = assetManager.list(basePath);
                index = 0;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return currentDir != null && currentDir.length > index;
    }

    @Override
    public Entry next() {
        // hasNext lists the next pending directory when the current listing is used up.
        if (hasNext()) {
            String path = currentDir[index];
            boolean isDirectory = false;

            // Names without a dot are treated as directories
            if (isDirectory = !path.contains(".")) {
                stack.push(basePath + "/" + path);
            }
            index += 1;
            // Paths are joined with "/", so each entry path begins with the root path followed by
            // a slash.
            return new Entry(basePath + "/"+ path, isDirectory);
        }
        // Returns null when nothing is left to list.
        return null;
    }
}
