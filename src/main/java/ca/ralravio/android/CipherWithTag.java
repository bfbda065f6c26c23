/*
 * Holds a cipher text together with its authentication tag. The constructor rejects a null for
 * either, and the getters return the stored arrays themselves, so changes made to them show
 * through.
 */
package ca.ralravio.android;

@CipherMarker
public final class CipherWithTag
{

    private final byte[] cipherText;
    private final byte[] tag;

    public CipherWithTag(byte[] cipherText, byte[] tag)
    {
        // Cipher text is checked first, so when both are null its message is the one thrown.
        if (cipherText == null)
        {
            throw new IllegalArgumentException("The cipher text must not be null");
        }

        this.cipherText = cipherText;

        if (tag == null)
        {
            throw new IllegalArgumentException("The authentication tag must not be null");
        }

        this.tag = tag;
    }

    public byte[] getTag()
    {
        return tag;
    }

    public byte[] getCipherText()
    {
        return cipherText;
    }
}
