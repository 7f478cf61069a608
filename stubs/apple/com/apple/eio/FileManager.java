/*
 * Stand-in for com.apple.eio.FileManager of the macOS-only Apple Java extensions, for the one
 * lookup the program makes (the user's Documents folder). Called only when running on a Mac.
 */
package com.apple.eio;

import java.io.File;
import java.io.FileNotFoundException;

public class FileManager {
    private static final int DOCUMENTS = OSTypeToInt("docs");

    /** Packs a four-character type code into an int, first character in the high byte. */
    public static int OSTypeToInt(String type) {
        int result = 0;
        for (int i = 0; i < 4; i++) {
            result = (result << 8) | (i < type.length() ? type.charAt(i) & 0xff : 0);
        }
        return result;
    }

    /** Finds the user's Documents folder; other folder types are not known to this stand-in. */
    public static String findFolder(short domain, int folderType) throws FileNotFoundException {
        // Unlike Apple's class, only the Documents type resolves here, always under user.home, and
        // the domain is ignored.
        File folder = new File(System.getProperty("user.home"), "Documents");
        if (folderType != DOCUMENTS || !folder.isDirectory()) {
            throw new FileNotFoundException("Folder type " + folderType + " in domain " + domain + " not found");
        }
        return folder.getAbsolutePath();
    }
}
