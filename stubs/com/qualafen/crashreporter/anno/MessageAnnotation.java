// Stand-in for the crash reporter SDK's com.qualafen.crashreporter.anno.MessageAnnotation (the SDK is
// not served): marks a statistics bean with its message name, upload address and encoding.
package com.qualafen.crashreporter.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MessageAnnotation {
    boolean isEncode() default false;

    String name();

    String requestUrl();
}
