/*
 * Plain mutable record for one listed file or folder, starting at zero, false and an empty name.
 */
package kr.co.tordevex.mypsp.ftp;

public class classExplorer {

    public int nNo = 0;
    public int count = 0;
    public long date = 0;
    public long fileSize = 0;
    public boolean isDirectory = false;
    public boolean isSelected = false;
    public String name = "";

}
