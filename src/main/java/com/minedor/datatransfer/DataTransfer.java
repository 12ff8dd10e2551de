/*
 * Declares a remote file session: connect, change and read the directory, list, download, upload
 * and delete files, then disconnect.
 */
package com.minedor.datatransfer;

import java.util.List;

public interface DataTransfer {
    boolean connect();
    boolean setDirectory(String directory);
    String getDirectory();
    List<String> list();
    boolean getFile(String remoteFile, String localFile);
    boolean putFile(String localFile, String remoteFile);
    boolean deleteFile(String remoteFile);
    void disconnect();
}
