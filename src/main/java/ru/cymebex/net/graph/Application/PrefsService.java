/*
 * Keeps one JSON preferences object in ./data/prefs.conf, which JSON-RPC callers read and write as
 * a whole.
 */
package ru.cymebex.net.graph.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;
import org.json.JSONTokener;

import ru.cymebex.json.rpc.Annotations.JRPCMethod;

public class PrefsService {
    public final static String PrefsPath = "./data/prefs.conf";

    @JRPCMethod()
    public static JSONObject loadPrefs() throws IOException {
        File file = new File(PrefsPath);
        // Returns null rather than an empty object when nothing has been saved yet.
        if (!file.exists()) return null;
        try(FileInputStream stream = new FileInputStream(file)){
            return new JSONObject(new JSONTokener(stream));
        }
    }

    @JRPCMethod(description = { "prefs" })
    public static boolean savePrefs(JSONObject prefs) throws IOException {
        File file = new File(PrefsPath);
        // FileOutputStream truncates the file, so each save replaces every preference. The data
        // directory must already exist, otherwise opening fails, and the bytes use the platform
        // default charset.
        try(FileOutputStream stream = new FileOutputStream(file)){
            stream.write(prefs.toString().getBytes());
        }
        return true;
    }
}
