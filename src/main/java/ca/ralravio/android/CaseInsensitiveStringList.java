/*
 * Extends StringList with comparisons that count two elements as equal when they match ignoring
 * case. It provides the lengths of the shared prefix and suffix, an in-order element comparison,
 * and a check that every element appears somewhere in another list. hashCode combines each
 * element's lowercase hash with XOR, so it does not depend on element order.
 */
package ca.ralravio.android;

import java.util.List;

/**
 * A case-insensitive implementation of StringList. This means case will be ignored
 * in the elements of the listed strings.
 */
public class CaseInsensitiveStringList extends StringList {
    private boolean sameIgnoreCase(final String s,
                                   final String s1) {
        return s.equalsIgnoreCase(s1);
    }

    public CaseInsensitiveStringList() {
    }

    public CaseInsensitiveStringList(final String initializer) {
        super(initializer);
    }

    public CaseInsensitiveStringList(final List<String> copyFrom) {
        super(copyFrom);
    }

    /**
     * Counts matching trailing elements by walking backwards from both ends. For example, [a, B,
     * c] against [x, b, C] gives 2: c/C and B/b match, and a/x stops the loop. A null or empty
     * list gives 0.
     */
    public int commonSuffixLength(final StringList other) {
        if (other == null) {
            return 0;
        }

        final int length;
        final int otherLength;
        int result = 0;
        length = this.items.size();
        otherLength = other.items.size();

        if ((length == 0) || (otherLength == 0)) {
            return 0;
        }

        // The walk is limited to the shorter list, so both indices stay in range.
        int max = length <= otherLength ? length : otherLength;
        for (int index = 1; index <= max; index++) {
            if (sameIgnoreCase(this.items.get(length - index),
                               other.items.get(otherLength - index))) {
                ++result;
            } else {
                break;
            }
        }

        return result;
    }

    /**
     * Returns true when each element of this list matches, ignoring case, some element of other,
     * regardless of order or duplicates. An empty list is contained by any non-null list. Cost is
     * this size times other size comparisons.
     */
    public boolean isContainedBy(final StringList other) {
        if (other == null) {
            return false;
        }

        int limit = this.size();
        int otherLimit = other.size();
        for (int index = 0; index < limit; index++) {
            boolean found = false;
            for (int otherIndex = 0; otherIndex < otherLimit; otherIndex++) {
                if (sameIgnoreCase(this.get(index),
                                   other.get(otherIndex))) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }

        return true;
    }

    /**
     * Requires a non-null other. Compares elements pairwise in order, so [a, B] matches [A, b] but
     * not [b, a].
     */
    public boolean sameElements(final StringList other) {
        if (other.size() != this.size()) {
            return false;
        }

        int limit = this.size();
        for (int index = 0; index < limit; index++) {
            if (!sameIgnoreCase(this.get(index),
                                other.get(index))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Counts matching leading elements. For example, [A, b, c] against [a, B, d] gives 2, because
     * c/d stops the loop.
     */
    public int commonPrefixLength(final StringList other) {
        if (other == null) {
            return 0;
        }

        final int length;
        final int otherLength;
        int result = 0;
        length = this.items.size();
        otherLength = other.items.size();

        if ((length == 0) || (otherLength == 0)) {
            return 0;
        }

        int max = length <= otherLength ? length : otherLength;
        for (int index = 0; index < max; index++) {
            if (sameIgnoreCase(this.items.get(index),
                               other.items.get(index))) {
                ++result;
            } else {
                break;
            }
        }

        return result;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null) {
            return false;
        } else if (o instanceof CaseInsensitiveStringList) {
            final CaseInsensitiveStringList ssl1 =
                    (CaseInsensitiveStringList) o;
            if (ssl1.size() != this.size()) {
                return false;
            }

            int limit = this.size();
            for (int i = 0; i < limit; i++) {
                if (!sameIgnoreCase(this.get(i),
                                    ssl1.get(i))) {
                    return false;
                }
            }

            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        int limit = this.size();
        int result = 0;
        for (int i = 0; i < limit; i++) {
            // XOR makes the hash independent of order, so [a, b] and [b, a] hash alike even though
            // equals tells them apart. Equal pairs cancel, so [a, a] hashes to 0.
            result ^= this.get(i).toLowerCase().hashCode();
        }

        return result;
    }
}
