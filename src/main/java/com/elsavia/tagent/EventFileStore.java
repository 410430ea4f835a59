/*
 * Saves the given bytes as files in a folder under the app's files dir and reads them back for
 * upload. loadAll remembers which files it read, and an upload success deletes exactly those
 * files, so after a failed upload they stay for the next loadAll.
 */
package com.elsavia.tagent;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps flushed events as encrypted files until an upload of them succeeds, then deletes them.
 */
public class EventFileStore implements EventUploader.Listener {
    /** Owner of the store. */
    public interface Listener {
    }

    Listener listener;
    /** Folder name under the app's files folder. */
    String config;
    final EventCipher cipher = new EventCipher();
    private final Context context;
    /** Files returned by the last loadAll, deleted once they are uploaded. */
    private final List<File> loaded = new ArrayList<>();

    public EventFileStore(Context context, TagentHub hub) {
        this.context = context;
    }

    /** AES with the MD5 of the app key, as Base64 text. */
    static final class EventCipher {
        public String encrypt(String content) {
            try {
                // The 16-byte MD5 of the app key serves directly as an AES-128 key; a null app
                // key, like any other failure, makes encrypt return null.
                byte[] key = MessageDigest.getInstance("MD5").digest(TagentEnv.appKey.getBytes(StandardCharsets.UTF_8));
                Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
                return Base64.encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            } catch (Exception e) {
                return null;
            }
        }
    }

    private File dir() {
        // config names the folder and must be set before any save or load; mkdirs creates it on
        // first use.
        File dir = new File(context.getFilesDir(), config);
        dir.mkdirs();
        return dir;
    }

    public boolean save(byte[] data) {
        // createTempFile gives each batch a unique event*.dat name, so saves never overwrite each
        // other; any write error returns false.
        try (FileOutputStream out = new FileOutputStream(File.createTempFile("event", ".dat", dir()))) {
            out.write(data);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public List<String> loadAll() {
        List<String> list = new ArrayList<>();
        // Forgets the previous batch first, so a later success deletes only files read in this
        // call.
        loaded.clear();
        File[] files = dir().listFiles();
        if (files == null) {
            return list;
        }
        for (File file : files) {
            try {
                list.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                // A file is recorded only after it reads fully, so unreadable files are skipped
                // and never deleted.
                loaded.add(file);
            } catch (Exception ignored) {
            }
        }
        return list;
    }

    @Override
    public void onUploadSuccess(int size) {
        for (File file : loaded) {
            file.delete();
        }
        loaded.clear();
    }
}
