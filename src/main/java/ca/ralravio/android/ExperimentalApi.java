/*
 * Marker for methods and constructors; SOURCE retention discards it at compile time, so it only
 * annotates source and javadoc.
 */
package ca.ralravio.android;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.SOURCE)
@Documented
public @interface ExperimentalApi {

}
