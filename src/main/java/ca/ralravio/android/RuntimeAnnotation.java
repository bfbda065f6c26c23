package ca.ralravio.android;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import kotlin.Metadata;
import kotlin.annotation.AnnotationRetention;
import kotlin.annotation.AnnotationTarget;

/**
 * Meta-annotation giving the retention of an annotation; defaults to RUNTIME.
 */
@kotlin.annotation.Target(allowedTargets = AnnotationTarget.ANNOTATION_CLASS)
@Metadata(bv = {1, 0, 3}, d1 = "\0\u0010\n\u0002\u0018\u0002\n\u0002\u0010\u001b\n\u0002\u0018\u0002\n\u0002\b\u0005\b\u0087\u0002\u0018\u00002\u00020\u0001B\u0011\u0012\b\b\u0002\u0010\u0003\u001a\u00020\u0002\u00a2\u0006\u0004\b\u0005\u0010\u0006R\u0013\u0010\u0003\u001a\u00020\u00028\u0006@\u0006\u00a2\u0006\u0006\u001a\u0004\b\u0003\u0010\u0004\u00a8\u0006\u0007", d2 = {"Lca/ralravio/android/OO0000O00O0OOO00OO00O00OOOOOO00O0O0OO;",
        "", "Lca/ralravio/android/OO00OOO0OO000OO0O0O0OOOO0OO00O00OOOOO;", "value",
        "()Lca/ralravio/android/OO00OOO0OO000OO0O0O0OOOO0OO00O00OOOOO;", "<init>",
        "(Lca/ralravio/android/OO00OOO0OO000OO0O0O0OOOO0OO00O00OOOOO;)V", "kotlin-stdlib"}, k = 1, mv = {1, 4, 0})
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface RuntimeAnnotation {
    AnnotationRetention value() default AnnotationRetention.RUNTIME;
}
