/*
 * Stores two strings, an authorization value and an extra value, as encrypted single-object files
 * in the app's private internal storage and reads them back. Each save encrypts through
 * CryptoLocal, deletes any earlier file, then writes the ciphertext with Java object
 * serialization. Each read checks that the file exists, deserializes the object and decrypts it.
 * Failures are logged and returned as null or false rather than thrown, so callers must check
 * results. Both values share the same private helpers and differ only in file name.
 */
package com.Mireto.Mireto.manager;

import android.content.Context;
import android.util.Log;

import com.Mireto.Mireto.util.CryptoLocal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PersistenceManager {

    private static final String TAG = "PersistenceManager";
    /**
     * Names are relative to the app's internal files directory, as resolved by openFileInput,
     * openFileOutput, deleteFile and getFileStreamPath.
     */
    private static final String FILE_AUTHORIZATION = "cre.data";
    private static final String FILE_EXT_DATA = "ext.data";

    /**
     * Returns null when the file is absent, holds an empty string, or any read or decrypt step
     * throws; otherwise returns the decrypted text.
     */
    public String getAuthorization(Context context) {

        String data_auth = null;

        if (existFile(context, FILE_AUTHORIZATION)) {

            try {
                Object auth = getDataFile(context, FILE_AUTHORIZATION);

                // The cast assumes the stored object is a String; any other type throws
                // ClassCastException, which the catch turns into a null result.
                if (auth != null && !((String)auth).isEmpty()) {

                    CryptoLocal cl = new CryptoLocal(context);
                    data_auth = cl.decrypt((String) auth);
                }

            } catch (Exception ex) {
                Log.e(TAG, "Error en getAuthorization", ex);
            }
        }

        return data_auth;
    }

    public boolean saveAuthorization(Context context, String auth) {

        boolean res = false;

        // The old file is removed before encrypting, so if encryption or writing then fails the
        // earlier value is gone and a later read returns null.
        if (existFile(context, FILE_AUTHORIZATION)) {
            deleteDataFile(context, FILE_AUTHORIZATION);
        }

        try {

            CryptoLocal cl = new CryptoLocal(context);
            String encrypt = cl.encrypt(auth);

            res = saveDataFile(context, encrypt, FILE_AUTHORIZATION);

        } catch(Exception ex) {
            Log.e(TAG, "Error en saveAuthorization", ex);
        }

        return res;
    }

    /**
     * Returns false both when no file exists and when deletion throws, so false alone does not
     * mean an error.
     */
    public boolean deleteAuthorization(Context context) {

        boolean res = false;
        if (existFile(context, FILE_AUTHORIZATION)) {
            res = deleteDataFile(context, FILE_AUTHORIZATION);
        }

        return res;
    }

    public String getExtra(Context context) {

        String data_ext = null;

        if (existFile(context, FILE_EXT_DATA)) {

            try {
                Object ext = getDataFile(context, FILE_EXT_DATA);

                if (ext != null && !((String)ext).isEmpty()) {

                    CryptoLocal cl = new CryptoLocal(context);
                    data_ext = cl.decrypt((String) ext);
                }

            } catch (Exception ex) {
                Log.e(TAG, "Error en getExtra", ex);
            }
        }

        return data_ext;
    }

    public boolean saveExtra(Context context, String ext) {

        boolean res = false;

        if (existFile(context, FILE_EXT_DATA)) {
            deleteDataFile(context, FILE_EXT_DATA);
        }

        try {

            CryptoLocal cl = new CryptoLocal(context);
            String encrypt = cl.encrypt(ext);

            res = saveDataFile(context, encrypt, FILE_EXT_DATA);

        } catch(Exception ex) {
            Log.e(TAG, "Error en saveExtra", ex);
        }

        return res;
    }

    /**
     * Deserializes exactly one object and returns null on any failure. On success only the object
     * stream is closed, which also closes the file stream beneath it.
     */
    private Object getDataFile(Context context, String file) {

        FileInputStream fos = null;
        ObjectInputStream ois = null;
        Object res = null;

        try {

            fos = context.openFileInput(file);
            ois = new ObjectInputStream(fos);
            res =  ois.readObject();
            ois.close();

        } catch (Exception e) {

            Log.e(TAG, "Error en getDataFile", e);

            try {

                if (ois != null) {
                    ois.close();
                }

                if (fos != null) {
                    fos.close();
                }

            } catch (Exception c) {
                Log.e(TAG, "Error cerrando streams", c);
            }
        }

        return res;
    }

    /**
     * Returns true only when opening, writeObject and the close all finish without throwing.
     */
    private boolean saveDataFile(Context context, Object data, String file) {

        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        boolean res = false;

        try {

            fos = context.openFileOutput(file, Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fos);
            out.writeObject(data);
            fos.close();
            res = true;

        } catch (Exception e) {

            Log.e(TAG, "Error en saveDataFile", e);

            try {

                if (out != null) {
                    out.close();
                }

                if (fos != null) {
                    fos.close();
                }

            } catch (Exception c) {
                Log.e(TAG, "Error cerrando streams", c);
            }
        }

        return res;
    }

    private boolean deleteDataFile(Context context, String file) {

        boolean res = false;

        try {

            // The boolean that Context.deleteFile returns is ignored, so this reports true
            // whenever nothing throws, even if no file was removed.
            context.deleteFile(file);
            res = true;

        } catch(Exception ex) {
            Log.e(TAG, "Error en deleteDataFile", ex);
        }

        return res;
    }

    /**
     * Any exception from resolving the path is swallowed and reported as the file not existing.
     */
    private boolean existFile(Context context, String file) {

        boolean exist = false;

        try {

            File f = context.getFileStreamPath(file);
            exist = f.exists();

        } catch(Exception ex) {}

        return exist;
    }
}
