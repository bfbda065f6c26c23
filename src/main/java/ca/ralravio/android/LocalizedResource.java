/*
 * Annotation kept in class files but not at runtime, tagging a parameter, local variable or field
 * with a resource bundle name.
 */
package ca.ralravio.android;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Target(value={ElementType.PARAMETER,ElementType.LOCAL_VARIABLE,ElementType.FIELD})
@Retention(value= RetentionPolicy.CLASS)
public @interface LocalizedResource
{
    String resourceBundle();
}
