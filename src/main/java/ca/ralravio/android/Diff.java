/*
 * Holds an immutable named left/right pair of values of one type, plus that type as resolved from
 * the concrete subclass.
 */
package ca.ralravio.android;

import java.lang.reflect.Type;

public abstract class Diff<T> extends LeftRightPair<T, T> {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final Type type;

    protected Diff(String fieldName) {
        // Resolves what T is bound to in the runtime subclass, with Object.class as the fallback,
        // so a subclass must be created for the type to be recorded.
        this.type = TypeHelper.orDefault(TypeArgumentResolver.resolve(getClass(), Diff.class).get(Diff.class.getTypeParameters()[0]), Object.class);
        this.fieldName = fieldName;
    }

    public final String getFieldName() {
        return this.fieldName;
    }

    public final Type getType() {
        return this.type;
    }

    /**
     * Pairs are read-only, so any attempt to change a value fails.
     */
    @Override
    public final T setValue(T value) {
        throw new UnsupportedOperationException("Cannot alter Diff object.");
    }

    @Override
    public final String toString() {
        // A field "speed" with values 3 and 5 prints as "[speed: 3, 5]".
        return String.format("[%s: %s, %s]", this.fieldName, getLeft(), getRight());
    }
}
