/*
 * Immutable serializable value pairing a code location with a version string and an exactness
 * flag. equals compares all three fields and treats two nulls as equal, while hashCode uses only
 * codeLocation, which keeps equal objects hashing alike.
 */
package ca.ralravio.android;

import java.io.Serializable;

public class CodeVersion implements Serializable {
    private static final long serialVersionUID = -804643281218337001L;
    final String codeLocation;
    final String version;
    private final boolean exact;

    /**
     * Two-argument form always marks the version as exact.
     */
    public CodeVersion(final String codeLocation, final String version) {
        this.codeLocation = codeLocation;
        this.version = version;
        exact = true;
    }

    public CodeVersion(final String codeLocation, final String version, final boolean exact) {
        this.codeLocation = codeLocation;
        this.version = version;
        this.exact = exact;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Comparing runtime classes means a subclass instance never equals a plain CodeVersion,
        // even with identical fields.
        if (getClass() != o.getClass()) {
            return false;
        }
        final CodeVersion other = (CodeVersion) o;
        if (codeLocation == null) {
            if (other.codeLocation != null) {
                return false;
            }
        } else if (!codeLocation.equals(other.codeLocation)) {
            return false;
        }
        if (exact != other.exact) {
            return false;
        }
        if (version == null) {
            if (other.version != null) {
                return false;
            }
        } else if (!version.equals(other.version)) {
            return false;
        }
        return true;
    }

    public String getCodeLocation() {
        return codeLocation;
    }

    public String getVersion() {
        return version;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Example: a null codeLocation yields 31 * 1 + 0 = 31; version and exact never change the
        // hash.
        result = prime * result + (codeLocation == null ? 0 : codeLocation.hashCode());
        return result;
    }

    public boolean isExact() {
        return exact;
    }
}
