/*
 * Generates the RPC JavaScript API at build time from compiled classes. It walks target/classes
 * under the working directory and turns each .class path into a class name. It loads the top-level
 * classes and feeds them to JSCodeGenerator. The output goes to the first argument or to
 * target/generated-sources/rpc-api.js.
 */
package ru.cymebex.json.rpc.CodeGeneration;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AutoGenerationUtility {
    public static void main(String[] args) throws IOException {
        File root = new File(".");
        File classesRoot = new File(root, "target/classes");
        File output = args.length==0? new File(root, "target/generated-sources/rpc-api.js") : new File(args[0]);
        ArrayList<Class<?>> classes = new ArrayList<>();
        for(String cname : findClassesRecursively(classesRoot, classesRoot)) {
            // Names with '$' are nested, inner or anonymous classes, so only top-level classes are
            // loaded.
            if (cname.contains("$")){
                continue;
            }

            try {
                // Class.forName uses this class's loader, so target/classes must be on the runtime
                // classpath or every load is logged and skipped.
                classes.add(Class.forName(cname));
            }
            catch (Exception | LinkageError e) {
                System.err.println("Unable to load class " + cname);
            }
        }

        // If no class loads, no output file is written and an existing one is left as is.
        if (!classes.isEmpty()){
            JSCodeGenerator generator = new JSCodeGenerator(classes);
            try(FileWriter writer = new FileWriter(output)){
                writer.write(generator.toString());
            }
        }
    }

    private static List<String> findClassesRecursively(File dir, File root) {
        ArrayList<String> list = new ArrayList<>();

        // The root path is cut off and separators become dots, e.g. /p/target/classes/ru/x gives
        // ".ru.x", and the root itself gives "".
        String prefix = dir.getAbsolutePath().replace(root.getAbsolutePath(),"").replaceAll(Pattern.quote("\\"),".").replaceAll(Pattern.quote("/"),".");
        File[] files = dir.listFiles();

        if(files != null) {
            for(File file : files) {
                if(file.isDirectory()) {
                    list.addAll(findClassesRecursively(file, root));
                }
                else {
                    if(file.getName().toLowerCase().endsWith(".class")) {
                        String name = prefix + "." + file.getName().replace(".class","");
                        // Both cases start with '.', e.g. ".ru.x.Foo" or ".Foo", so the leading
                        // dot is dropped.
                        if (name.startsWith(".")){
                           name=name.substring(1);
                        }
                        list.add(name);
                    }
                }
            }
        }

        return list;
    }
}
