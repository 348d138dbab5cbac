/*
 * Runs an embedded Apache FtpServer on its own thread, using the shared FTP config in MyFtpUtils,
 * and reports status through an optional ResultReceiver. The caller constructs it and calls init()
 * to start the thread. Later it calls stopThread(), which waits for run() to finish before
 * stopping the server. run() registers one user with write permission, rooted at
 * MyFtpUtils.getRootPath() and listening on the configured port. That user is either named
 * anonymous or has the configured name and password. The codes sent are 100 after a start, -100 on
 * any failure and 101 after a stop.
 */
package kr.co.tordevex.mypsp.ftp;

import android.os.ResultReceiver;

import java.util.ArrayList;
import java.util.List;

import kr.co.tordevex.mypsp.utilsmy.Utils;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class MyFtpServer extends Thread {
    /**
     * The worker thread writes this in run(), and other threads read or clear it, hence volatile.
     * It is null before run() creates the server and after stopThread().
     */
    private volatile FtpServer m_ftpserver;
    private final ResultReceiver m_resultReceiver;

    public MyFtpServer(ResultReceiver resultReceiver) {
        m_resultReceiver = resultReceiver;
    }

    public void init() {
        start();
    }

    @Override
    public void run() {
        try {
            // Anything thrown from here on, including port parsing or listener creation, is caught
            // below and reported as -100.
            boolean is_anonymous = MyFtpUtils.getFtpServerConfig().is_anonymous;
            int ftp_port = Utils.parseInt(MyFtpUtils.getFtpServerConfig().ftp_port);
            String ftp_user = MyFtpUtils.getFtpServerConfig().ftp_user;
            String ftp_password = MyFtpUtils.getFtpServerConfig().ftp_password;
            String ftp_path = MyFtpUtils.getRootPath();

            FtpServerFactory serverFactory = new FtpServerFactory();
            BaseUser user = new BaseUser();
            if (is_anonymous) {
                user.setName("anonymous");
            } else {
                user.setName(ftp_user);
                user.setPassword(ftp_password);
            }
            user.setHomeDirectory(ftp_path);
            List<Authority> authorities = new ArrayList<Authority>();
            authorities.add(new WritePermission());
            user.setAuthorities(authorities);
            serverFactory.getUserManager().save(user);

            ListenerFactory listenerFactory = new ListenerFactory();
            listenerFactory.setPort(ftp_port);
            serverFactory.addListener("default", listenerFactory.createListener());

            m_ftpserver = serverFactory.createServer();
            if (m_ftpserver != null) {
                // start() binds the listener and returns, so run() ends and the thread terminates
                // while the server keeps serving.
                m_ftpserver.start();
                if (m_resultReceiver != null) m_resultReceiver.send(100, null);
            } else {
                if (m_resultReceiver != null) m_resultReceiver.send(-100, null);
            }
        } catch (Exception e) {
            if (m_resultReceiver != null) m_resultReceiver.send(-100, null);
        }
    }

    public boolean isServerStarted() {
        return m_ftpserver != null && !m_ftpserver.isStopped();
    }

    public void stopThread() {
        try {
            // Waits for run() to return, so m_ftpserver is already assigned (or the start has
            // failed) before it is stopped. An interrupt skips the wait.
            join();
        } catch (InterruptedException e) {
        }
        if (m_ftpserver != null) {
            m_ftpserver.stop();
            m_ftpserver = null;
        }
        // Code 101 is sent even when no server was ever created.
        if (m_resultReceiver != null) m_resultReceiver.send(101, null);
    }
}
