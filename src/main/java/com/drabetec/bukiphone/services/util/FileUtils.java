package com.drabetec.bukiphone.services.util;

import android.util.Log;

import app.lesson.AppUtil;

import com.drabetec.bukiphone.services.dom.HeadSco;
import com.drabetec.bukiphone.services.dom.WidgetInfo;
import com.drabetec.common.crypto.symmetric.AES;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileUtils {

    private static final String TAG = "FileUtils";
    private static final int BUFFER = 4096;

    /**
     * Reads an encrypted head file and maps each of its "relativePath,offset,size" lines by the
     * relative path. A file that cannot be read or decrypted gives an empty map.
     */
    public static HashMap<String, HeadSco> readHeadSco(File headScoFile) {
        HashMap<String, HeadSco> headScos = new HashMap<String, HeadSco>();
        try {
            EncryptionUtils encryptionUtils = EncryptionUtils.getInstance(BukiConstants.AO_IV, BukiConstants.AO_KEY);
            byte[] encrypted = encryptionUtils.readEncryptedHeadScoFile(new FileInputStream(headScoFile));
            byte[] decrypted = encryptionUtils.decryptBytes(encrypted);
            String[] lines = new String(decrypted, StandardCharsets.UTF_8).split("\r?\n");
            for (String line : lines) {
                line = line.trim();
                if (line.length() == 0) {
                    continue;
                }
                HeadSco headSco = new HeadSco(line);
                headScos.put(headSco.getRelativePath(), headSco);
            }
        } catch (Exception e) {
            Log.e(TAG, "Head file could not be read: " + headScoFile, e);
        }
        return headScos;
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] readFile(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[BUFFER];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            inputStream.close();
        }
    }

    /**
     * The names of the entries of a folder, sorted; empty when it has none or does not exist.
     */
    public static List<String> getFiles(String directoryPath) {
        List<String> names = new ArrayList<String>();
        String[] list = new File(directoryPath).list();
        if (list != null) {
            Arrays.sort(list);
            names.addAll(Arrays.asList(list));
        }
        return names;
    }

    /**
     * The total size of the files under a path, formatted by AppUtil.formatBytes ("0 byte" when
     * it does not exist).
     */
    public static String dirSize(String path) {
        return AppUtil.formatBytes(sizeOf(new File(path)));
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /**
     * Deletes everything inside the folder and keeps the folder itself.
     */
    public static void cleanDirectory(File directory) {
        File[] children = directory.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteDir(child);
        }
    }

    /**
     * Unzips into destDir, creating folders as needed. Failures are logged.
     */
    public static void exportZipFile(File zipFile, String destDir) {
        ZipInputStream zipInputStream = null;
        try {
            File destination = new File(destDir);
            destination.mkdirs();
            zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            byte[] buffer = new byte[BUFFER];
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                File target = new File(destination, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                File parent = target.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(target));
                try {
                    int read;
                    while ((read = zipInputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                } finally {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Zip file could not be extracted: " + zipFile, e);
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Could not close " + zipFile, e);
                }
            }
        }
    }

    /**
     * Reads a widgetinfo.json. Malformed JSON is reported as an IOException too.
     */
    public static WidgetInfo readWidgetInfo(String path) throws IOException {
        Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8);
        try {
            return new Gson().fromJson(reader, WidgetInfo.class);
        } catch (JsonParseException e) {
            throw new IOException("Invalid widget info: " + path, e);
        } finally {
            reader.close();
        }
    }

    /**
     * Deletes a single file. True when it was deleted.
     */
    public static boolean deleteFile(File file) {
        return file != null && file.exists() && file.delete();
    }

    /**
     * Deletes a folder with everything in it (or a single file). True when it is gone.
     */
    public static boolean deleteDir(File directory) {
        if (directory == null || !directory.exists()) {
            return false;
        }
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDir(child);
            }
        }
        return directory.delete();
    }

    /**
     * Copies a file, creating the target's folders. True when it was copied; failures are logged.
     */
    public static boolean copyFile(File from, File to) {
        try {
            File parent = to.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            InputStream inputStream = new BufferedInputStream(new FileInputStream(from));
            try {
                OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(to));
                try {
                    byte[] buffer = new byte[BUFFER];
                    int read;
                    while ((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                    }
                } finally {
                    outputStream.close();
                }
            } finally {
                inputStream.close();
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Could not copy " + from + " to " + to, e);
            return false;
        }
    }

    /**
     * Writes data to dir/name, creating dir and replacing an existing file.
     */
    public static void writeFile(byte[] data, String dir, String name) throws IOException {
        File directory = new File(dir);
        directory.mkdirs();
        OutputStream outputStream = new FileOutputStream(new File(directory, name));
        try {
            outputStream.write(data);
        } finally {
            outputStream.close();
        }
    }

    /**
     * The content of a text file, as UTF-8.
     */
    public static String readExamInfo(String path) throws IOException {
        return new String(readFile(new FileInputStream(path)), StandardCharsets.UTF_8);
    }

    /**
     * Reads the licence key file, decrypts it with the device key and sets CLIENT_ID,
     * CLIENT_SECRET, AO_KEY and AO_IV from its "clientId#clientSecret#aoKey#aoIv" text. A missing
     * or unreadable file or a failed decryption is only logged.
     */
    public static void readKey() {
        File keyFile = new File(BukiConstants.ROOT_FILE_PATH + BukiConstants.LICENSE_KEY_FILE_NAME);
        try {
            byte[] encrypted = readFile(new FileInputStream(keyFile));
            AES aes = new AES(BukiConstants.DEVICE_IV, BukiConstants.DEVICE_KEY);
            String key = new String(aes.decryptByte(encrypted, true), StandardCharsets.UTF_8).trim();
            String[] fields = key.split("#", -1);
            BukiConstants.CLIENT_ID = fields[0];
            BukiConstants.CLIENT_SECRET = fields[1];
            BukiConstants.AO_KEY = fields[2];
            BukiConstants.AO_IV = fields[3];
        } catch (Exception e) {
            Log.e(TAG, "License key could not be read", e);
        }
    }
}
