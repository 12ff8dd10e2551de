/*
 * Implements the file-transfer contract over FTP with Apache Commons Net, sharing one FTPClient
 * field across all operations. connect must succeed first, because every other operation checks
 * the live connection and otherwise returns false, an empty list or null. Errors are printed
 * rather than thrown. getFile and putFile switch to binary mode and stream between a local path
 * and a remote name relative to the current working directory.
 */
package com.minedor.datatransfer;

import android.text.TextUtils;

import com.minedor.widgetpets.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class FtpDataTransfer implements DataTransfer {

    /**
     * Created by connect and replaced on each fresh connection. It is null until then, which
     * testConnection treats as disconnected.
     */
    private FTPClient ftpClient;

    @Override
    public boolean connect() {

        if (!Utils.isNetworkAvailable()) return false;

        // An open session is reused, but its working directory is reset to the root so that
        // callers' relative setDirectory steps start from a known place.
        if (ftpClient != null && ftpClient.isConnected()) {
            setDirectory("/");
            return true;
        }

        ftpClient = new FTPClient();
        // Echoes every FTP command and reply to standard output.
        ftpClient.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out)));
        ftpClient.setControlEncoding("UTF8");
        ftpClient.setConnectTimeout(30000);
        try {
            ftpClient.connect("ftp.server.example");
            int reply = ftpClient.getReplyCode();
            if(FTPReply.isPositiveCompletion(reply)) {
                if (ftpClient.login("FTP_USER", "FTP_PASSWORD")) {
                    // Passive mode has the client open each data connection to the server.
                    ftpClient.enterLocalPassiveMode();
                    return true;
                } else {
                    ftpClient.disconnect();
                    // Thrown inside the try so the catch below logs it. The session is already
                    // closed here, so the later disconnect call does nothing.
                    throw new Exception("Login or password incorrect!");
                }
            } else {
                traceError(new Exception("Server not found or bad reply code"));
            }
        } catch (Exception e) {
            traceError(e);
        }

        // Reached after any failed step, closing a half-open session so the next connect starts
        // anew.
        disconnect();
        return false;
    }

    @Override
    public List<String> list() {
        List<String> list = new ArrayList<>();
        if (!testConnection()) return list;

        try {
            FTPFile[] files = ftpClient.listFiles();
            for (FTPFile file : files) list.add(file.getName());
        } catch (Exception e) {
            traceError(e);
        }

        return list;
    }

    @Override
    public boolean setDirectory(String directory) {
        if (!testConnection()) return false;

        directory = directory.trim();
        // A blank or whitespace-only name means the root directory.
        if (TextUtils.isEmpty(directory)) directory = "/";

        try {
            return ftpClient.changeWorkingDirectory(directory);
        } catch (Exception e) {
           traceError(e);
        }
        return false;
    }

    @Override
    public boolean getFile(String remoteFile, String localFile) {
        if (!testConnection()) return false;
        File file = new File(localFile);
        // Any old local copy is removed first, so a failed lookup leaves no old content at
        // localFile.
        if (file.exists()) file.delete();
        try {
            FTPFile ftpFile;
            // If listing by path yields nothing, the current directory's listing is scanned for a
            // regular file with exactly that name. With no match the method returns false before
            // the local file is created.
            FTPFile[] files = ftpClient.listFiles(remoteFile);
            if (files.length == 0) {
                ftpFile = null;
                for (FTPFile listedFile : ftpClient.listFiles()) {
                    if (listedFile.isFile() && listedFile.getName().equals(remoteFile)) {
                        ftpFile = listedFile;
                        break;
                    }
                }
            } else {
                ftpFile = files[0];
            }

            if (ftpFile == null) return false;

            // Binary mode keeps the bytes unchanged instead of converting line endings.
            ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                boolean retrieved = ftpClient.retrieveFile(remoteFile, outputStream);
                ftpClient.setCopyStreamListener(null);
                return retrieved;
            }
        } catch (Exception e){
            traceError(e);
        }
        return false;
    }

    @Override
    public boolean putFile(String localFile, String remoteFile) {
        if (!testConnection()) return false;

        File file = new File(localFile);
        try {
            try (InputStream inputStream = new FileInputStream(file)) {
                ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
                boolean stored = ftpClient.storeFile(remoteFile, inputStream);
                ftpClient.setCopyStreamListener(null);
                return stored;
            }
        } catch (Exception e) {
            traceError(e);
        }
        return false;
    }

    @Override
    public boolean deleteFile(String remoteFile) {
        if (!testConnection()) return false;

        try {
            return ftpClient.deleteFile(remoteFile);
        } catch (Exception e) {
            traceError(e);
        }
        return false;
    }


    @Override
    public String getDirectory() {
        // Null means not connected, while "/" is returned when the server query throws.
        if (!testConnection()) return null;

        try {
            return ftpClient.printWorkingDirectory();
        } catch (Exception e) {
            traceError(e);
        }

        return "/";
    }

    @Override
    public void disconnect() {

        // Does nothing unless a session is open.
        if (!testConnection()) return;
        try {
            ftpClient.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void traceError(Exception e) {
        e.printStackTrace();
    }

    private boolean testConnection() {
        return (ftpClient != null && ftpClient.isConnected());
    }
}
