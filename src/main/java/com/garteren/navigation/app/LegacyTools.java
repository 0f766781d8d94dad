/*
 * Provides file-system helpers for finding the app's external data directory and for moving
 * content out of an older directory. getExternalSDCardPath tries up to four directory listings in
 * turn, each through searchDirectoryName. That method returns the first listed directory whose
 * path contains a known mount name and that holds Android/data/<package>. verifyAndGetExtDataDir
 * builds the full app data path on top of that result, falling back to "/sdcard/". I/O errors are
 * printed and turn into false or a stopped move, not exceptions.
 */
package com.garteren.navigation.app;

import android.os.Environment;

import com.garteren.navigation.segin.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class LegacyTools
{

    public static boolean isSubDirectory(File base, File child)
    {
        try
        {
            // Replaces base with its canonical form until the absolute and canonical paths agree,
            // so symlinks and ".." segments do not break the comparison below.
            while(!base.getAbsolutePath().equals(base.getCanonicalFile().getAbsolutePath()))
            {
                base = base.getCanonicalFile();
            }

            while(!child.getAbsolutePath().equals(child.getCanonicalFile().getAbsolutePath()))
            {
                child = child.getCanonicalFile();
            }

            File parentFile = child;
            // Walks from the child up through its parents to the root, comparing each with base.
            // E.g. base /a and child /a/b/c check /a/b/c, /a/b, then /a and return true. A child
            // equal to base also counts as true.
            while(parentFile != null)
            {
                if(base.equals(parentFile)) { return true; }
                parentFile = parentFile.getParentFile();
            }
            return false;            
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // Reached only after an IOException from canonicalization.
        return false;
    }


    public static void moveLegacyDir(File src, File dst)
    {
        // Skips the "." and ".." names and any entry named "files", so that entry stays in the
        // source directory.
        FilenameFilter f = new FilenameFilter()
        {
            public boolean accept(File fi, String filename)
            {
                if(filename.equals(".")) return false;
                
                if(filename.equals("..")) return false;
                
                if(filename.equals("files")) return false;

                return true;
            }
        };

        try
        {
            // listFiles returns null when src is not a readable directory; there is then
            // nothing to move.
            File[] files = src.listFiles(f);
            if(files == null) return;
            for(File file : files)
            {
                // Logs each moved entry's name at verbose level.
                Log.v("fooo", file.getName());
                if(file.isDirectory())
                {
                    // The true flag creates dst when it does not exist. Any IOException, such as a
                    // name already present in dst, ends the loop, and entries after it stay in
                    // src.
                    FileUtils.moveDirectoryToDirectory(file, dst, true);
                }
                else if (file.isFile())
                {
                    FileUtils.moveFileToDirectory(file, dst, true);
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }


    private static String searchDirectoryName(File[] roots, String[] names)
    {
        if (roots != null)
        {

            // Names form the outer loop, so their order sets priority over root order. E.g. roots
            // /storage/sdcard0 and /storage/extSdCard that both hold the app directory give
            // /storage/extSdCard/, because "extSdCard" comes before "sdcard" and "sdcard0".
            for (int i = 0; i < names.length; i++)
            {
                String name = names[i];

                for (int j = 0; j < roots.length; j++)
                {
                    File curFile = roots[j];
                    // This is a case-sensitive substring test, so "sdcard" also matches paths such
                    // as /storage/sdcard1.
                    if(curFile.getAbsolutePath().contains(name))
                    {
                        // check for "Android/data/<package name>" below this directory
                        File[] curFiles = curFile.listFiles();
                        if(curFiles != null)
                        {
                            for(File srcDirFile : curFiles)
                            {
                                if(srcDirFile.isDirectory() && srcDirFile.getName().equals("Android") && srcDirFile.listFiles() != null)
                                {
                                    for(File destDirFile : srcDirFile.listFiles())
                                    {
                                        if(destDirFile.isDirectory() && destDirFile.getName().equals("data") && destDirFile.listFiles() != null)
                                        {
                                            for(File destAppDirFile : destDirFile.listFiles())
                                            {
                                                if(destAppDirFile.isDirectory() && destAppDirFile.getName().equals(Application.getContext().getPackageName()))
                                                {
                                                    // The returned mount path ends in a slash; the empty
                                                    // string at the end means no directory matched.
                                                    return curFile.getAbsolutePath() + "/";
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

        }

        return "";
    }


    public static String getExternalSDCardPath()
    {
        // Search the known sdcard mount points for the directory "Android/data/<package name>/"
        String possibleSDCardArray[] = 
            {"extsd", "_ExternalSD", "externalsd", "external_sd", "extSdCard", "sdcard-ext", "sdcard", "sdcard0", "sdcard1", "sdcard2", "internal" };

        // Search order: the system root directory's entries, then the primary external storage's
        // entries, then /storage, then /mnt. Each later step runs only while the result is still
        // empty.
        String strResult = searchDirectoryName(Environment.getRootDirectory().listFiles(), possibleSDCardArray);
        if (strResult.isEmpty())
            strResult = searchDirectoryName(Environment.getExternalStorageDirectory().listFiles(), possibleSDCardArray);
        if (strResult.isEmpty())
            strResult = searchDirectoryName(new File("/storage").listFiles(), possibleSDCardArray);
        if (strResult.isEmpty())
        {
            File tmpFile = new File("/mnt");
            // /mnt is checked for existence first; for the other roots a null listing is handled
            // inside searchDirectoryName.
            if (tmpFile.exists())
                strResult = searchDirectoryName(tmpFile.listFiles(), possibleSDCardArray);
        }

        return strResult;
    }
    
    
    /**
     * Convenience method returning the ext. app data dir, falling back to "/sdcard/".
     * 
     * @return String with the complete path to external data dir
     */
    public static String verifyAndGetExtDataDir()
    {
        String strSdcardPath = "";
        strSdcardPath = LegacyTools.getExternalSDCardPath();
        if (strSdcardPath.isEmpty())
            strSdcardPath = "/sdcard/";

        // E.g. "/storage/extSdCard/" becomes "/storage/extSdCard/Android/data/<package>/", always
        // ending with a slash.
        strSdcardPath += "Android/data/" +
                         Application.getContext().getPackageName() + "/";
    
        return strSdcardPath;
    }

}
