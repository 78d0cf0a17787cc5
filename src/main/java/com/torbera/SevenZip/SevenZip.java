/*
 * Drives a native 7-Zip command line: each method builds a 7za argument array, program name first,
 * passes it to nativeExecute and returns that int, after loading the 7za library. extractThemeData
 * chains the two preview extractions into one folder, where order matters because EXPreviewImg
 * prunes that folder. Most methods turn a thrown exception into -1, while extract lets it
 * propagate.
 */
package com.torbera.SevenZip;

import java.io.File;

public final class SevenZip {
    public static void loadLibrary() {
        System.loadLibrary("7za");
    }

    public int Compress(File source, File destinationPath) {
        try {
            System.loadLibrary("7za");
            String destination = destinationPath.getAbsolutePath();
            String sourcePath = source.getAbsolutePath();
            // Makes sure the archive name holds a dot, e.g. a destination named out becomes
            // /abs/path/out., while backup.zip is left as is.
            if (!destinationPath.getName().contains(".")) {
                destination = destination + ".";
            }
            return nativeExecute(new String[]{"7za", "a", "-tzip", "-mmt=60", "-mx=1", "-aoa", destination, "-r", sourcePath + "/*"});
        } catch (Exception e) {
            return -1;
        }
    }

    public int EXFile(File source, File destinationPath, String filename) {
        try {
            System.loadLibrary("7za");
            // Extracts (e, flat, without folder paths) only the named entry at the archive root,
            // since -r- turns off recursive name matching.
            return nativeExecute(new String[]{"7za", "e", source.getAbsolutePath(), "-aoa", "-o" + destinationPath.getAbsolutePath(), filename, "-r-"});
        } catch (Exception e) {
            return -1;
        }
    }

    public int EXPreviewDes(File source, File destinationPath) {
        try {
            System.loadLibrary("7za");
            return nativeExecute(new String[]{"7za", "e", source.getAbsolutePath(), "-aoa", "-o" + destinationPath.getAbsolutePath(), "description.xml", "-r-"});
        } catch (Exception e) {
            return -1;
        }
    }

    public int EXPreviewImg(File source, File destinationPath) {
        System.loadLibrary("7za");
        try {
            String sourcePath = source.getAbsolutePath();
            String destination = destinationPath.getAbsolutePath();
            File file = new File(destination);
            nativeExecute(new String[]{"7za", "e", sourcePath, "-aoa", "-o" + destination, "*_lockscreen_*", "-r"});
            File[] files = file.listFiles();
            if (file.exists() && files.length > 0) {
                // keep only the first lockscreen image
                for (int i = 0; i < files.length; i++) {
                    // The first listed matching name wins and every other entry in the folder,
                    // matching or not, is deleted around it, e.g. [a.xml, x_lockscreen_1.png,
                    // y_lockscreen_2.jpg] keeps only x_lockscreen_1.png; with no match nothing is
                    // deleted.
                    if (files[i].getName().contains("lockscreen") && (files[i].getName().endsWith(".png") || files[i].getName().endsWith(".jpg"))) {
                        for (int j = 0; j < i; j++) {
                            try {
                                files[j].delete();
                            } catch (Exception e) {
                            }
                        }
                        for (int j = files.length - 1; j > i; j--) {
                            try {
                                files[j].delete();
                            } catch (Exception e) {
                            }
                        }
                        break;
                    }
                }
            }
            // files is the listing taken before the deletions, so the fallback below runs only
            // when the first pass produced nothing.
            if (files != null && files.length > 0) {
                return 0;
            }
            if (file.listFiles().length < 1) {
                // Fallback for an empty folder: pulls en_US_* and then preview_* entries, then
                // prunes to the first listed .png or .jpg whatever its name; 0 is returned even if
                // nothing was found.
                nativeExecute(new String[]{"7za", "e", sourcePath, "-aoa", "-o" + destination, "en_US_*", "-r"});
                nativeExecute(new String[]{"7za", "e", sourcePath, "-aoa", "-o" + destination, "preview_*", "-r"});
                File[] fallbackFiles = file.listFiles();
                if (file.exists() && fallbackFiles.length > 0) {
                    // keep only the first preview image
                    for (int i = 0; i < fallbackFiles.length; i++) {
                        if (fallbackFiles[i].getName().endsWith(".png") || fallbackFiles[i].getName().endsWith(".jpg")) {
                            for (int j = 0; j < i; j++) {
                                try {
                                    fallbackFiles[j].delete();
                                } catch (Exception e) {
                                }
                            }
                            for (int j = fallbackFiles.length - 1; j > i; j--) {
                                try {
                                    fallbackFiles[j].delete();
                                } catch (Exception e) {
                                }
                            }
                            break;
                        }
                    }
                }
            }
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public int extract(File source, File destinationPath) {
        System.loadLibrary("7za");
        // Unlike the other methods, uses x to keep folder paths and has no try block, so failures
        // reach the caller.
        return nativeExecute(new String[]{"7za", "x", "-tzip", "-mmt=60", "-mx=1", source.getAbsolutePath(), "-aoa", "-o" + destinationPath.getAbsolutePath()});
    }

    public void extractThemeData(File source, File destinationPath) {
        System.loadLibrary("7za");
        try {
            // Must run before EXPreviewDes: EXPreviewImg deletes other files in the destination,
            // which would remove description.xml, and its fallback only runs on an empty folder.
            // Errors from either step are ignored.
            EXPreviewImg(source, destinationPath);
        } catch (Exception e) {
        }
        try {
            EXPreviewDes(source, destinationPath);
        } catch (Exception e) {
        }
    }

    public native int nativeExecute(String[] args);
}
