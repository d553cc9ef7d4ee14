/*
 * Local stand-in for the upload server: an Apache FtpServer on 127.0.0.1 at a free port, with the
 * app's FTP account (Base/Constant FTP_USER) and write permission in a home folder of the
 * caller's choosing. Started with another password than the app's FTP_PWD, it refuses the app's
 * login.
 */
package host;

import android.content.Context;

import com.alvenia.digitizer.Base.Constant;

import common.lib.android.util.tools.PreferenceUtil;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.listener.nio.AbstractListener;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

public class FtpServerHost {
    public final File home;
    public final int port;
    private final FtpServer server;
    private volatile CountDownLatch loginGate;

    public FtpServerHost(File home, String password) throws FtpException {
        this.home = home;
        home.mkdirs();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(Constant.FTP_USER);
        user.setPassword(password);
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        factory.getFtplets().put("gate", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException {
                CountDownLatch gate = loginGate;
                if (gate != null && "PASS".equals(request.getCommand())) {
                    try {
                        gate.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                return FtpletResult.DEFAULT;
            }
        });
        server = factory.createServer();
        server.start();
        port = ((AbstractListener) factory.getListener("default")).getPort();
    }

    /** An account with the app's own password. */
    public FtpServerHost(File home) throws FtpException {
        this(home, Constant.FTP_PWD);
    }

    /** Points the app's upload setting at this server. */
    public void pointAppAt(Context context) {
        PreferenceUtil.putString(context, "UPLOAD_HOST", "127.0.0.1");
        PreferenceUtil.putInt(context, "UPLOAD_PORT", port);
    }

    /** Logins wait until the latch is counted down (an upload held in flight). */
    public void holdLogins(CountDownLatch gate) {
        loginGate = gate;
    }

    public void stop() {
        server.stop();
    }
}
