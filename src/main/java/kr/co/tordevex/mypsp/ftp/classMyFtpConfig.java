/*
 * Holds the FTP server settings. Fields marked @Expose are the ones Gson reads and writes, while
 * the address and connection-string fields live only in memory. The constructor fills defaults
 * through reset.
 */
package kr.co.tordevex.mypsp.ftp;

import com.google.gson.annotations.Expose;

public class classMyFtpConfig {

    @Expose
    public String ftp_port;
    @Expose
    public String ftp_user;
    @Expose
    public String ftp_password;
    @Expose
    public boolean is_anonymous;
    @Expose
    public boolean is_viewallfiles;
    @Expose
    public String homepage_roms;

    @Expose
    public String file_path = "";

    public String local_ip;
    public String public_ip;
    public String local_ftp;
    public String public_ftp;

    public classMyFtpConfig() {

        reset();

    }

    /**
     * Restores the default stored settings and clears the runtime address fields. file_path is
     * left as it is.
     */
    public void reset() {

        ftp_port = "2221";
        ftp_user = "admin";
        ftp_password = "12345678";
        is_anonymous = false;
        is_viewallfiles = false;
        homepage_roms = "https://www.google.com";

        local_ip = "";
        public_ip = "";
        local_ftp = "";
        public_ftp = "";

    }

}
