/*
 * Runtime-visible marker for methods callable over RPC.
 */
package ru.cymebex.json.rpc.Annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
public @interface JRPCMethod {
    /**
     * Parameter names in declaration order, used as JS argument names and as JSON keys.
     */
    String[] description() default {};
}
