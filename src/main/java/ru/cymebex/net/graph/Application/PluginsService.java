/*
 * Lists and reads JavaScript plugin files from data/plugins, relative to the working directory,
 * for JSON-RPC callers. A plugin is named by its file name without the ".js" suffix, and
 * getPluginData takes that name back to return the file's text.
 */
package ru.cymebex.net.graph.Application;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;

import ru.cymebex.json.rpc.Annotations.JRPCMethod;

public class PluginsService {
    public final static String PluginsPath = "data/plugins";
    @JRPCMethod
    public static JSONArray listPlugins(){
        JSONArray list = new JSONArray();
        File[] files = new File("./" + PluginsPath).listFiles();
        //Каталога плагинов может не быть
        if (files == null) return list;
        for (File file : files) {
            // Only regular files whose names end in ".js" count, and the match is case-sensitive,
            // so "a.JS" and subdirectories are ignored.
            if (file.isFile() && file.getName().endsWith(".js")){
                String name = file.getName();
                // Removes only the final ".js", so "graph.view.js" becomes "graph.view".
                name = name.substring(0, name.lastIndexOf(".js"));
                list.put(name);
            }
        }
        return list;
    }

    @JRPCMethod(description = { "name" })
    public static String getPluginData(String name){
        File file = new File("./" + PluginsPath + "/" + name + ".js");
        try {
            //Не даем выйти за пределы каталога плагинов
            if (!file.getCanonicalFile().getParentFile().equals(new File("./" + PluginsPath).getCanonicalFile())) {
                throw new IllegalArgumentException("Invalid plugin name: " + name);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        StringBuilder builder = new StringBuilder();
        // A missing plugin file surfaces as a RuntimeException wrapping the FileNotFoundException,
        // and the text is read with the platform default charset.
        try (FileReader reader = new FileReader(file)){
            int readChar = 0;
            while ((readChar = reader.read()) != -1){
                builder.append((char)readChar);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return builder.toString();
    }
}
