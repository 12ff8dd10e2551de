/*
 * Refreshes the pet message table in the background from two sources. It first fetches a web page
 * of short jokes, cuts it into entries and stores each plain-text entry under a random cat or dog
 * type. It then connects through FtpDataTransfer, enters pets/<language> and downloads one word
 * file per pet type, inserting every line. The result is true only when the FTP part completes,
 * and only then is the update time recorded.
 */
package com.minedor.datatransfer;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.minedor.database.Tables;
import com.minedor.widgetpets.App;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class UpdateTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Each name serves both as the remote file name and as the temp-file prefix.
     */
    private static final String CAT_FILE = "words_cat";
    private static final String DOG_FILE = "words_dog";
    private static final String FIL_FILE = "words_fil";

    @Override
    protected Boolean doInBackground(Void... voids) {

        String page = getPage();

        if (!TextUtils.isEmpty(page)) {
            // Entries are separated by this closing markup. A page without it yields one piece and
            // is skipped by the length check.
            String[] archive = page.split("</small></center><br>");

            if (archive.length > 1) {
                for (String anek : archive) {
                    // Each entry must split into exactly two parts: the text and the following
                    // cell. The text part becomes the message.
                    String[] arr = anek.split("<br><br></td><td");
                    if (arr.length != 2) continue;

                    // пропускаем все что имеет метатеги
                    if (arr[0].contains("<") || arr[0].contains(">")) continue;

                    Tables.T_MESSAGE mess = new Tables.T_MESSAGE();
                    // Math.random() is in [0, 1), so the value lies in [1, 3) and truncates to 1
                    // or 2, which are PET_TYPE_CAT and PET_TYPE_DOG.
                    mess.N_TYPE = (int) (Math.random() * 2 + 1);
                    mess.N_ID = arr[0];
                    mess.insert();
                }
            }
        }

        DataTransfer dataTransfer = new FtpDataTransfer();

        // Directory changes are relative, so the order matters: root after connect, then pets,
        // then the language code, e.g. "en" for an English locale.
        if (dataTransfer.connect() && dataTransfer.setDirectory("pets") && dataTransfer.setDirectory(Locale.getDefault().getLanguage().toLowerCase(Locale.getDefault()))) {
            try {
                File file = File.createTempFile(CAT_FILE, null);
                if (dataTransfer.getFile(CAT_FILE, file.getAbsolutePath())) {
                    updateDatabase(file, App.PET_TYPE_CAT);
                }
                // The temp file is deleted whether or not the download succeeded.
                file.delete();

                file = File.createTempFile(DOG_FILE, null);
                if (dataTransfer.getFile(DOG_FILE, file.getAbsolutePath())) {
                    updateDatabase(file, App.PET_TYPE_DOG);
                }
                file.delete();

                file = File.createTempFile(FIL_FILE, null);
                if (dataTransfer.getFile(FIL_FILE, file.getAbsolutePath())) {
                    updateDatabase(file, App.PET_TYPE_FIL);
                }
                file.delete();

            } catch (Exception e) {
                // Any failure skips the remaining downloads and reports false, so the update time
                // is not recorded.
                e.printStackTrace();
                dataTransfer.disconnect();
                return false;
            }
            dataTransfer.disconnect();
            return true;
        }

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) App.setlastUpdate();
    }

    private void updateDatabase(File file, int type) throws IOException {
        try (FileInputStream inputStream = new FileInputStream(file);
             BufferedReader br = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            while ((line = br.readLine()) != null) {
                Tables.T_MESSAGE mess = new Tables.T_MESSAGE();
                mess.N_TYPE = type;
                mess.N_ID = line;
                mess.insert();
            }
        }
    }

    private String getPage() {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            URL url = new URL("http://www.shytok.net/anekdots/korotkie-anekdoty.html");
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(10000); // milliseconds
            connection.setRequestMethod("GET");
            connection.connect();
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The page is decoded as windows-1251. readLine drops line endings and the lines
                // are joined directly, so markers broken across lines still match.
                InputStreamReader isr = new InputStreamReader((InputStream) connection.getContent(), "windows-1251");
                BufferedReader reader = new BufferedReader(isr);
                String line;
                while ((line = reader.readLine()) != null) stringBuilder.append(line);
                reader.close();
            }
            connection.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Empty when the request fails or the status is not 200; doInBackground treats that as no
        // page.
        return stringBuilder.toString();
    }
}
