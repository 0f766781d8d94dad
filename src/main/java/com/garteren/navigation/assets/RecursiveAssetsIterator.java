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
        if (currentDir != null) {
            if (currentDir.length > index) {
                return true;
            }
        }
        return !stack.isEmpty();
    }

    @Override
    public Entry next() {
        // When the current listing is used up, the next pending directory is listed.
        if (currentDir == null || currentDir.length <= index) {
            if (!stack.isEmpty()) {
                basePath = stack.pop();
                try {
                    currentDir = assetManager.list(basePath);
                    index = 0;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (currentDir != null && currentDir.length > index) {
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
