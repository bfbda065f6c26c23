/*
 * Marker annotation with no elements for type declarations, kept at runtime so reflection can
 * detect it and listed in generated Javadoc.
 */
package ca.ralravio.android;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TypeMarker {
}
