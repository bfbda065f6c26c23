/*
 * Writes given ints into numbered word slots of a PayloadWriter and returns the int from its pack
 * call. Each method reserves nine slots first, then sets words by index, then packs.
 */
package ca.ralravio.android;

public final class WordPacker extends BaseEncoder {

    public static int packFourWords(PayloadWriter payloadWriter, int word_1, int word_2, int word_3, int word_4) {
        payloadWriter.reserve(9);
        payloadWriter.setWord(4, word_3);
        payloadWriter.setWord(3, word_2);
        payloadWriter.setWord(2, word_1);
        // Slots 0, 1, 5, 6 and 7 are not written here; word_4 goes to the last reserved slot,
        // index 8.
        payloadWriter.setWord(8, word_4);
        return payloadWriter.pack();
    }

    public static int packTenWords(PayloadWriter payloadWriter,
                                      int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8) {
        payloadWriter.reserve(9);
        payloadWriter.setWord(8, a8);
        payloadWriter.setWord(7, a7);
        payloadWriter.setWord(6, a6);
        payloadWriter.setWord(5, a5);
        payloadWriter.setWord(4, a4);
        payloadWriter.setWord(3, a3);
        payloadWriter.setWord(2, a2);
        payloadWriter.setWord(1, a1);
        payloadWriter.setWord(0, a0);
        return payloadWriter.pack();
    }
}
