/*
 * Immutable pairing of an archive entry's path with a folder flag. The flag is a boxed Boolean, so
 * a null passed in comes back as null.
 */
package kr.co.tordevex.mypsp.ftp;

public class classZipItem {

    private final String PATH;
    private final Boolean IS_FOLDER;

    public classZipItem(Boolean isFolder, String path) {

        PATH = path;
        IS_FOLDER = isFolder;

    }

    public String getPath() {

        return PATH;

    }

    public Boolean isDirectory() {

        return IS_FOLDER;

    }

}
