/*
 * Static helpers that map path strings onto java.io.File operations and mostly pass the File
 * result straight back.
 */
package net.jalsavo.papyrus.basekit;

import java.io.File;
import java.io.InputStream;

public class BKFileManager {
    public static boolean fileExistsAtPath(String path) {
        File fp = new File(path);
        return fp.exists();
    }
    public static boolean directoryExistsAtPath(String path) {
        File fp = new File(path);
        return fp.isDirectory();
    }
    /**
     * With intermediates, missing parent directories are created too; either way the result is
     * false if no directory was made, including when it already exists.
     */
    public static boolean createDirectoryAtPath(String path,boolean intermediates) {
        if(intermediates){
            return new File(path).mkdirs();
        } else {
            return new File(path).mkdir();
        }
    }
    public static boolean createFileAtPath(String path, InputStream contents) {
        boolean succeed = false;

        // Success only means createNewFile did not throw, so it is true even when the file already
        // existed.
        try {
            File fp = new File(path);
            fp.createNewFile();

            succeed = true;
        } catch(Exception e) {

        }

        return succeed;
    }
    public static void removeItemAtPath(String path) {
        File fp = new File(path);
        fp.delete();
    }
    public static void moveItemAtPath(String srcPath,String toPath) {
        File fp = new File(srcPath);
        File newfp = new File(toPath);
        fp.renameTo(newfp);
    }
    /**
     * Returns null when the path is not a directory or cannot be read.
     */
    public static String[] listDirectoryAtPath(String path) {
        File directory = new File(path);
        return directory.list();
    }
    public static long getFileSizeAtPath(String path) {
        File file = new File(path);
        return file.length();
    }
}
