/*
 * Holds a file name and its folder; the folder stays empty when only a file name is given.
 */
package kr.co.tordevex.mypsp;

public class clsMainFileData {
    public String szFolder = "";
    public String szFile;

    public clsMainFileData(String szIn) {
        this.szFile = szIn;
    }

    public clsMainFileData(String szInFolder, String szInFile) {
        this.szFolder = szInFolder;
        this.szFile = szInFile;
    }
}
