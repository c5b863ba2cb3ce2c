/*
 * Helpers for models that keep text in Rush text files. storeStringInFile decodes a Base64 string
 * and puts the text into a new RushTextFile under the account's file path, getDataFromFile reads a
 * file back by its id, and deleteFile removes one. I/O failures are printed and reported as null
 * rather than thrown.
 */
package com.calrevio.gmailclient.model;

import android.content.Context;

import co.uk.rushorm.core.RushSearch;
import co.uk.rushorm.core.RushTextFile;

import com.google.api.client.util.Base64;
import com.calrevio.gmailclient.GmailPreferenceManager;

import java.io.IOException;

public abstract class FileRushObject extends BaseRushObject {

    protected RushTextFile storeStringInFile(Context context, String data, String email) {
        RushTextFile textFile;
        if (data != null) {
            try {
                byte[] decodedBytes = Base64.decodeBase64(data.getBytes());
                // The decoded bytes become text using the platform default charset.
                String decodedText = new String(decodedBytes);
                textFile = new RushTextFile(GmailPreferenceManager.getFilePath(context, email));
                textFile.setText(decodedText);
                return textFile;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    protected String getDataFromFile(String id) {
        RushTextFile textFile = getFile(id);
        if (textFile != null) {
            try {
                return textFile.getText();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    protected void deleteFile(String fileId) {
        RushTextFile textFile = getFile(fileId);
        if (textFile != null) {
            textFile.delete();
        }
    }

    private RushTextFile getFile(String id) {
        // Callers treat a null result as meaning there is no file with that id.
        return new RushSearch().whereId(id).findSingle(RushTextFile.class);
    }
}
