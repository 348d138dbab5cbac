/*
 * Plain mutable record for one saved FTP connection's settings. The port is kept as a string, and
 * every field starts empty, false or zero.
 */
package kr.co.tordevex.mypsp.ftp;

public class classFtpConnect {

    public int nNo = 0;
    public String host = "";
    public String port = "";
    public String user = "";
    public String pw = "";
    public String url = "";
    public String buffer = "";
    public String encode = "";
    public boolean isAnonymous = false;
    public long date = 0;

}
