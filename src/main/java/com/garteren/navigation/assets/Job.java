package com.garteren.navigation.assets;

import java.io.File;

/**
 * One extraction job: the asset tree to extract and the folder it is extracted to.
 */
public class Job {
    /**
     * Neither field is checked for null.
     */
    private final File destination;
    private final Assets assets;

    /**
     * @param destination The folder the assets are extracted to.
     * @param assets The asset tree to extract.
     */
    public Job(File destination, Assets assets) {
        this.destination = destination;
        this.assets = assets;
    }

    /**
     * @return the asset tree to extract.
     */
    public Assets getAssets() {
        return assets;
    }

    /**
     * @return the folder the assets are extracted to.
     */
    public File getDestination() {
        return destination;
    }
}
