/*
 * Names the protocol a provider class serves; it is read at runtime to select providers.
 */
package ru.cymebex.net.graph;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface ProtocolBinding{
	DiscoverProtocol value();
}
