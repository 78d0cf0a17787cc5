package com.torbera.SevenZip;

import java.io.File;

public final class SevenZip {
    /**
     * Later calls to System.loadLibrary for an already loaded library are ignored, so each method
     * below can load it again without harm.
     */
    public static void loadLibrary() {
        System.loadLibrary("7za");
    }

    public int Compress(File source, File destinationPath) {
        try {
            System.loadLibrary("7za");
            String destination = destinationPath.getAbsolutePath();
            String sourcePath = source.getAbsolutePath();
            // A name without a dot gets one appended, so "out" becomes "out." and the archive path
            // always contains a dot.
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
            // "e" extracts without directory paths. "-r-" matches the name only at the archive
            // root.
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
            String absolutePath = source.getAbsolutePath();
            String destination = destinationPath.getAbsolutePath();
            File file = new File(destination);
            // "-r" matches the wildcard in every subfolder. "e" puts all matches flat in the
            // destination.
            nativeExecute(new String[]{"7za", "e", absolutePath, "-aoa", "-o" + destination, "*_lockscreen_*", "-r"});
            File[] files2 = file.listFiles();
            if (file.exists() && files2.length > 0) {
                // keep only the first lockscreen image
                for (int i = 0; i < files2.length; i++) {
                    // The first lockscreen png or jpg in listing order is kept. Every other file
                    // in the destination is deleted, including files that were there before.
                    if (files2[i].getName().contains("lockscreen") && (files2[i].getName().endsWith(".png") || files2[i].getName().endsWith(".jpg"))) {
                        for (int i2 = 0; i2 < i; i2++) {
                            try {
                                files2[i2].delete();
                            } catch (Exception e) {
                            }
                        }
                        for (int i3 = files2.length - 1; i3 > i; i3--) {
                            try {
                                files2[i3].delete();
                            } catch (Exception e2) {
                            }
                        }
                        break;
                    }
                }
            }
            // files2 is the listing taken before the deletions, so the fallback below runs only
            // when the first pass produced nothing.
            if (files2 != null && files2.length > 0) {
                return 0;
            }
            if (file.listFiles().length < 1) {
                // Both fallback patterns extract into the same folder. The first png or jpg of
                // either is then kept, whatever its name.
                nativeExecute(new String[]{"7za", "e", absolutePath, "-aoa", "-o" + destination, "en_US_*", "-r"});
                nativeExecute(new String[]{"7za", "e", absolutePath, "-aoa", "-o" + destination, "preview_*", "-r"});
                File[] files3 = file.listFiles();
                if (file.exists() && files3.length > 0) {
                    // keep only the first preview image
                    for (int i4 = 0; i4 < files3.length; i4++) {
                        if (files3[i4].getName().endsWith(".png") || files3[i4].getName().endsWith(".jpg")) {
                            for (int i7 = 0; i7 < i4; i7++) {
                                try {
                                    files3[i7].delete();
                                } catch (Exception e3) {
                                }
                            }
                            for (int i8 = files3.length - 1; i8 > i4; i8--) {
                                try {
                                    files3[i8].delete();
                                } catch (Exception e4) {
                                }
                            }
                            break;
                        }
                    }
                }
            }
            // Returns 0 even when the fallback found no image.
            return 0;
        } catch (Exception e5) {
            return -1;
        }
    }

    public int extract(File source, File destinationPath) {
        System.loadLibrary("7za");
        // "x" keeps directory structure, unlike "e" above.
        return nativeExecute(new String[]{"7za", "x", "-tzip", "-mmt=60", "-mx=1", source.getAbsolutePath(), "-aoa", "-o" + destinationPath.getAbsolutePath()});
    }

    /**
     * Order matters: EXPreviewImg deletes all but one file in the destination, so running
     * EXPreviewDes first would lose description.xml. Each step's failure is ignored so the other
     * still runs.
     */
    public void extractThemeData(File source, File destinationPath) {
        System.loadLibrary("7za");
        try {
            EXPreviewImg(source, destinationPath);
        } catch (Exception e) {
        }
        try {
            EXPreviewDes(source, destinationPath);
        } catch (Exception e2) {
        }
    }

    public native int nativeExecute(String[] args);
}
