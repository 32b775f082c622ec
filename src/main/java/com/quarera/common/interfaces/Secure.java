/*
 * Marker annotation for methods, with no attributes and kept at run time. In RpcService it marks
 * orderPrint2.
 */
package com.quarera.common.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.METHOD)
public @interface Secure {

}
