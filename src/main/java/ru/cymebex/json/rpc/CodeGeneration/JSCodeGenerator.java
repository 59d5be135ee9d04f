/*
 * Builds one JavaScript source: the bundled template first, then generated code. For each non-enum
 * class with annotated public methods, it creates a JSONRPC.<SimpleName> object holding one async
 * wrapper per method. Enums come from the class list and from the parameter and return types of
 * annotated methods. They are emitted last as TYPES.<SimpleName> maps. The enums list is shared
 * between the constructor and generateAsyncFunction, so the enum loop must run after every class
 * has been scanned. The result is read through toString.
 */
package ru.cymebex.json.rpc.CodeGeneration;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import ru.cymebex.json.rpc.Annotations.JRPCMethod;

public class JSCodeGenerator {
    private final StringBuilder builder = new StringBuilder();
    private final List<Class<?>> enums = new ArrayList<>();
    private final Set<String> holders = new HashSet<>();

    public JSCodeGenerator(Collection<Class<?>> classes) throws IOException{
        // Copies the template byte by byte, one char per byte, while available() reports more
        // data.
        try(InputStream is = getClass().getClassLoader().getResourceAsStream("json-rpc-sources/jrpc-template.js")){
            assert is != null;
            while (is.available()>0){
                builder.append((char)(is.read()));
            }
        }
        builder.append("\r\n");
        for(Class<?> cls : classes){
            if (cls.isEnum()){
                enums.add(cls);
                continue;
            }
            // The key is the simple name, so same-named classes from different packages write into
            // the same JSONRPC object, which is created only once.
            String cn = cls.getSimpleName();
            boolean init = holders.contains(cn);
            // getMethods includes inherited public methods, so annotated methods of superclasses
            // and interfaces are emitted under this class too.
            for(Method method : cls.getMethods()){
                JRPCMethod meta = method.getAnnotation(JRPCMethod.class);
                if (meta == null){
                    continue;
                }
                if (!init){
                    init=true;
                    holders.add(cn);
                    builder.append("JSONRPC.").append(cn).append(" = {};\r\n");
                }
                // For class Foo with bar(a, b), this emits: JSONRPC.Foo.bar=async function(a, b){
                // return await JSONRPC.__invoke("pkg.Foo::bar", {"a":a, "b":b}); };
                builder.append("\r\nJSONRPC.").append(cn).append('.').append(method.getName()).append('=').append(generateAsyncFunction(method,meta)).append(";\r\n");
            }
        }
        // Runs after the class loop, so enums picked up from method signatures are included.
        for(Class<?> anEnum : enums){
            builder.append("\r\n").append(generateEnum(anEnum));
        }
    }

    @Override
    public String toString(){
        return builder.toString();
    }

    private StringBuilder generateEnum(Class<?> cls){
        StringBuilder sb = new StringBuilder();
        sb.append("TYPES.").append(cls.getSimpleName()).append("={");
        StringJoiner joiner=new StringJoiner(", \r\n");
        // For enum Color {RED, GREEN} this gives TYPES.Color={"RED":"RED", "GREEN":"GREEN"}, with
        // each name mapping to itself.
        for(Enum<?> value : getEnumValues(cls)){
            String name = value.name();
            joiner.add("\""+name+"\":\""+name+"\"");
        }
        sb.append(joiner).append("};");
        return sb;
    }

    @SuppressWarnings("unchecked")
    private <T extends Enum<?>> List<T> getEnumValues(Class<?> aCls){
        try {
            // Every enum has a static values() method, so invoke gets a null target; reflection
            // failures are rethrown unchecked.
            Method method = aCls.getMethod("values");
            T[] result = (T[]) method.invoke(null);
            return Arrays.asList(result);
        }
        catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    private StringBuilder generateAsyncFunction(Method method, JRPCMethod meta){
        for(Class<?> parameterType : method.getParameterTypes()){
            // The contains check stops an enum used by several methods from being collected more
            // than once here.
            if (parameterType.isEnum() && !enums.contains(parameterType)){
                enums.add(parameterType);
            }
        }
        Class<?> returnType = method.getReturnType();
        if (returnType.isEnum() && !enums.contains(returnType)){
            enums.add(returnType);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("async function(");
        StringJoiner sj = new StringJoiner(", ");
        // The JS parameter list comes only from the annotation; Java parameter names and types are
        // not consulted.
        for(String parameter : meta.description()){
            sj.add(parameter);
        }

        sb.append(sj).append("){\r\n");
        // Uses the declaring class's full name, the form the servlet resolves with Class.forName;
        // for an inherited method this is the superclass, not the class being scanned.
        sb.append("\treturn await JSONRPC.__invoke(\"").append(method.getDeclaringClass().getName()).append("::").append(method.getName()).append("\"");
        sb.append(", {");
        sj = new StringJoiner(", ");
        for(String parameter : meta.description()){
            sj.add("\""+parameter+"\":"+parameter);
        }
        sb.append(sj);
        sb.append("});\r\n}");

        return sb;
    }
}
