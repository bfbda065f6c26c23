/*
 * Immutable value holding a key size with namespace, name and version strings; equals compares all
 * four fields, hashCode is built from the same fields, and toString renders them as a compact
 * label.
 */
package ca.ralravio.android;

public final class KeyDescriptor {
	final int keySize;
	  final String namespace;
	  final String name;
	  final String version;

	  public KeyDescriptor(final int keySize, final String namespace, final String name, final String version) {
	      this.keySize = keySize;
	      this.namespace = namespace;
	      this.name = name;
	      this.version = version;
	  }

	  public int getKeySize() {
	      return this.keySize;
	  }

	  public String getVersion() {
	      return this.version;
	  }

	  public String getName() {
	      return this.name;
	  }

	  public String getNamespace() {
	      return this.namespace;
	  }

	  @Override
	  public boolean equals(final Object obj) {
	      if (obj == this) {
	          return true;
	      }

	      if(!(obj instanceof KeyDescriptor)) {
	          return false;
	      }

	      final KeyDescriptor descriptor = (KeyDescriptor) obj;

	      if (this.keySize != descriptor.keySize) {
	          return false;
	      }

	      if (!this.namespace.equals(descriptor.namespace)) {
	          return false;
	      }

	      if (!this.name.equals(descriptor.name)) {
	          return false;
	      }

	      if (!this.version.equals(descriptor.version)) {
	          return false;
	      }

	      return true;
	  }

	  @Override
	  public int hashCode() {
	      // Adds keySize to the product of the three string hashes, so descriptors equal in all
	      // four fields share a hash; the product may overflow and simply wraps.
	      return keySize + namespace.hashCode() * name.hashCode() * version.hashCode();
	  }

	  @Override
	  public String toString() {
	      final StringBuffer sb = new StringBuffer();

	      sb.append(namespace);
	      sb.append('.');
	      sb.append(name);
	      // Version follows the name with no separator: namespace "a", name "b", version "1" and
	      // size 128 give "a.b1 (128)".
	      sb.append(version);
	      sb.append(" (");
	      sb.append(keySize);
	      sb.append(')');

	      return sb.toString();
	    }
}
