/*
 * Runs the widget's refresh and FtpDataTransfer against a local HTTP server that serves one joke
 * page and a FakeFtpServer holding one word file per pet type under /pets/en. A tap on the widget
 * text should fetch the page and the files once, store their messages by type and record the
 * update time. Other tests drive FtpDataTransfer directly through connecting, changing directory,
 * listing, uploading, downloading and deleting. They also check that a refused login, a missing
 * folder, denied permissions or no network each report failure.
 */
package com.minedor.datatransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.minedor.database.DatabaseHelper;
import com.minedor.database.Tables;
import com.minedor.widgetpets.App;
import com.minedor.widgetpets.PetsAppWidgetProvider;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves the refresh's page and FTP files on this machine: src/test/resources/hosts points the
 * code's host names at 127.0.0.1, and the servers take the default ports 80 and 21.
 */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {
    /**
     * Each joke sits between </small></center><br> and <br><br></td><td>. The test expects the two
     * plain jokes to be stored and the one holding markup to be skipped. It expects the last one,
     * which lacks the closing <br><br></td><td>, to be skipped too.
     */
    private static final String PAGE = "<html><center><small>top</small></center><br>"
            + "A short plain joke<br><br></td><td>1"
            + "</small></center><br>Кот и пёс<br><br></td><td>2"
            + "</small></center><br>A <b>marked</b> joke<br><br></td><td>3"
            + "</small></center><br>A joke without its end</small></center><br></html>";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts page fetches, to show that a second tap soon after does not refresh again.
     */
    private final AtomicInteger pageRequests = new AtomicInteger();
    private final UnixFakeFileSystem files = new UnixFakeFileSystem();
    private FakeFtpServer ftpServer;
    private HttpServer httpServer;

    @Before
    public void startServers() throws Exception {
        // Files sit in /pets/en, the folder the refresh reads under the test's default locale;
        // under a French locale no matching folder exists.
        files.add(new DirectoryEntry("/pets/en"));
        files.add(new FileEntry("/pets/en/words_cat", "Fresh cat one\nFresh cat two\n"));
        files.add(new FileEntry("/pets/en/words_dog", "Fresh dog\n"));
        files.add(new FileEntry("/pets/en/words_fil", "Fresh owl\n"));
        ftpServer = new FakeFtpServer();
        ftpServer.setServerControlPort(21);
        ftpServer.setSystemName("UNIX");
        ftpServer.addUserAccount(new UserAccount("FTP_USER", "FTP_PASSWORD", "/"));
        ftpServer.setFileSystem(files);
        ftpServer.start();
        while (!ftpServer.isStarted()) Thread.sleep(10);

        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        httpServer.createContext("/anekdots/korotkie-anekdoty.html", exchange -> {
            pageRequests.incrementAndGet();
            // The page is sent in windows-1251, so the Cyrillic joke is stored correctly only if
            // the refresh decodes it by that charset.
            byte[] body = PAGE.getBytes(Charset.forName("windows-1251"));
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=windows-1251");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        httpServer.start();
        // AsyncTask background work now runs on the calling thread, so work started by a tap ends
        // before the looper idle returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void stopServers() {
        httpServer.stop(0);
        ftpServer.stop();
        DatabaseHelper.getInstance().closeConnection();
    }

    private void tapWidgetText() {
        // Sends an explicit broadcast to the provider with the same action a tap on the widget
        // text sends; idling the main looper lets the receiver run.
        app.sendBroadcast(new Intent(App.ACTION_CHANGE_MESSAGE).setClass(app, PetsAppWidgetProvider.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int messageType(String text) {
        // T_MESSAGE rows are keyed by their text, so 0 here means the text was never stored.
        Tables.T_MESSAGE message = DatabaseHelper.getInstance().getItem(Tables.T_MESSAGE.class, text);
        return message == null ? 0 : message.N_TYPE;
    }

    @Test
    public void tapRefreshesMessagesFromThePageAndFtpOnce() {
        tapWidgetText();
        assertTrue(messageType("A short plain joke") == App.PET_TYPE_CAT || messageType("A short plain joke") == App.PET_TYPE_DOG);
        assertTrue(messageType("Кот и пёс") == App.PET_TYPE_CAT || messageType("Кот и пёс") == App.PET_TYPE_DOG);
        assertEquals(0, messageType("A <b>marked</b> joke"));
        assertEquals(0, messageType("A joke without its end"));
        // FTP lines keep the type of the file they came from: words_cat, words_dog or words_fil.
        assertEquals(App.PET_TYPE_CAT, messageType("Fresh cat two"));
        assertEquals(App.PET_TYPE_DOG, messageType("Fresh dog"));
        assertEquals(App.PET_TYPE_FIL, messageType("Fresh owl"));
        assertTrue(App.getLastUpdate() > 0);

        tapWidgetText();
        // The second tap finds the refresh recent, so the page count stays at 1.
        assertEquals(1, pageRequests.get());
    }

    @Test
    public void remoteFilesGoBothWaysOverFtp() throws Exception {
        File local = File.createTempFile("upload", null);
        Files.write(local.toPath(), "hello".getBytes());
        FtpDataTransfer ftp = new FtpDataTransfer();
        assertTrue(ftp.connect());
        assertTrue(ftp.setDirectory("pets"));
        assertEquals("/pets", ftp.getDirectory());
        // Before any upload, /pets lists only the en folder.
        assertEquals(Collections.singletonList("en"), ftp.list());

        assertTrue(ftp.putFile(local.getPath(), "hello.txt"));
        assertTrue(files.exists("/pets/hello.txt"));
        File back = File.createTempFile("download", null);
        assertTrue(ftp.getFile("hello.txt", back.getPath()));
        assertEquals("hello", new String(Files.readAllBytes(back.toPath())));
        assertTrue(ftp.deleteFile("hello.txt"));
        assertFalse(files.exists("/pets/hello.txt"));

        ftp.disconnect();
        assertNull(ftp.getDirectory());
    }

    @Test
    public void missingRemoteFileIsNotFetched() throws Exception {
        FtpDataTransfer ftp = new FtpDataTransfer();
        assertTrue(ftp.connect());
        assertTrue(ftp.setDirectory("/pets/en"));
        // A file absent from the folder yields false instead of an empty download.
        assertFalse(ftp.getFile("words_none", File.createTempFile("none", null).getPath()));
    }

    @Test
    public void refusedTransfersReportFailure() throws Exception {
        FileEntry unreadable = new FileEntry("/pets/en/words_locked", "x");
        // Write-only permissions make the download below fail, and the read-only folder likewise
        // refuses the upload.
        unreadable.setPermissionsFromString("-w--w--w-");
        files.add(unreadable);
        DirectoryEntry readOnly = new DirectoryEntry("/pets/read_only");
        readOnly.setPermissionsFromString("r-xr-xr-x");
        files.add(readOnly);
        FtpDataTransfer ftp = new FtpDataTransfer();
        assertTrue(ftp.connect());
        // A folder that does not exist is reported as false rather than entered.
        assertFalse(ftp.setDirectory("/pets/none"));
        assertTrue(ftp.setDirectory("/pets/en"));
        assertFalse(ftp.getFile("words_locked", File.createTempFile("locked", null).getPath()));
        assertTrue(ftp.setDirectory("/pets/read_only"));
        assertFalse(ftp.putFile(File.createTempFile("upload", null).getPath(), "hello.txt"));
    }

    @Test
    public void refusedLoginOrMissingLanguageFolderLeavesTheRefreshDue() {
        ftpServer.getUserAccount("FTP_USER").setPassword("another");
        // With the wrong password connect fails, and the tap that follows must leave the last
        // update time at 0, so the refresh stays due.
        assertFalse(new FtpDataTransfer().connect());
        tapWidgetText();
        assertEquals(0, App.getLastUpdate());

        ftpServer.getUserAccount("FTP_USER").setPassword("FTP_PASSWORD");
        Locale locale = Locale.getDefault();
        // Under French the refresh looks for a language folder the server lacks; the finally
        // restores the locale so later tests keep the default.
        Locale.setDefault(Locale.FRENCH);
        try {
            tapWidgetText();
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(0, App.getLastUpdate());
    }

    @Test
    public void noNetworkMeansNoConnection() {
        // With no active network, connect returns false without reaching the server.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(new FtpDataTransfer().connect());
    }
}
