/*
 * Wraps an existing non-null object so that reading through the adapter yields that object, while
 * writes and field lookups go to a delegate adapter taken from the settings. Nested fields that
 * already hold a value are wrapped the same way, so a read down a field path returns the existing
 * objects.
 */
package ca.ralravio.android;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Objects;

public class ObjectTypeAdapter<T> extends TypeAdapter<T> {
   final T instance;
   final TypeAdapter<?> delegate;

   public ObjectTypeAdapter(ParserSettings settings, T instance) {
      super(settings);
      Objects.requireNonNull(instance, "can not update null Object");
      this.instance = instance;
      // The delegate matches the instance's runtime class, whereas the other constructor uses the
      // given declared type.
      this.delegate = settings.getAdapter(instance.getClass());
   }

   public ObjectTypeAdapter(ParserSettings settings, T instance, Type fieldType) {
      super(settings);
      Objects.requireNonNull(instance, "can not update null Object");
      this.instance = instance;
      this.delegate = settings.getAdapterForType(fieldType);
   }

   @Override
   public Object getValue() {
      return this.instance != null ? this.instance : this.delegate.getValue();
   }

   @Override
   public void setValue(Object object, Object value) throws SerializationException, IOException {
      this.delegate.setValue(object, value);
   }

   @Override
   public T readValue(Object object) {
      return this.instance != null ? this.instance : (T) this.delegate.readValue(object);
   }

   @Override
   public Object getRawValue() {
      return this.instance != null ? this.instance : this.delegate.getRawValue();
   }

   @Override
   public void setField(Object object, String fieldName, Object value) throws SerializationException, IOException {
      this.delegate.setField(object, fieldName, value);
   }

   @Override
   public TypeAdapter<?> getFieldAdapter(String fieldName) throws SerializationException, IOException {
      return this.delegate.getFieldAdapter(fieldName);
   }

   @Override
   public TypeAdapter<?> getFieldAdapterOrDefault(String fieldName) throws SerializationException, IOException {
      Object fieldInstance = this.delegate.getField(this.instance, fieldName);
      // For a field that currently holds, say, a list, the result wraps that list with an adapter
      // for the field's declared type, while a null field falls back to the delegate's default
      // adapter.
      return (TypeAdapter<?>)(fieldInstance == null ? this.delegate.getFieldAdapterOrDefault(fieldName) : new ObjectTypeAdapter(this.settings, fieldInstance, this.delegate.getFieldType(fieldName)));
   }
}
