package ca.ralravio.android;

/**
 * A single shard: an index plus the bytes assigned to it.
 */
final class Shard {
    private final int index;
    private final byte[] data;

    /**
     * Constructs a shard with the given index and data.
     *
     * @param index the index of this shard.
     * @param data the data for this shard.
     */
    private Shard(int index, byte[] data) {
        this.index = index;
        this.data = data;
    }

    /**
     * Distributes the secret data over shards laid out by the given scheme.
     *
     * @param secretData the secret data.
     * @return the filled shards.
     * @throws IllegalArgumentException if the secret data has the wrong length.
     */
    static Shard[] decode(byte[] secretData, ShardScheme scheme, GaloisField gf) {
        // The input must fill every shard byte exactly, so any other length is rejected before any
        // shard is allocated.
        if (secretData.length != scheme.getExpectedLength()) {
            throw new IllegalArgumentException();
        }
        ShardScheme.Layout layout = scheme.layout(gf);
        // First create all the shards.
        int numShards = 0;
        // The total shard count is summed first so the array can be sized once before the shards
        // are created.
        ShardScheme.ShardGroup[] groups = layout.getGroups();
        for (ShardScheme.ShardGroup group : groups) {
            numShards += group.getCount();
        }
        Shard[] shards = new Shard[numShards];
        int shardIndex = 0;
        for (ShardScheme.ShardGroup group : groups) {
            for (int j = 0; j < group.getCount(); ++j) {
                int index = group.getFirstIndex();
                shards[shardIndex] = new Shard(index,
                        new byte[index + layout.getOverhead()]);
                ++shardIndex;
            }
        }
        // Fill the shards row by row, without rolling over. Rows
        // correspond to bytes within the shards; each row goes across all shards.
        int maxStartingRow = shards[0].data.length;
        // Walks back from the end past every trailing shard whose length differs from the first
        // shard's, stopping just after the last shard that matches it. With no match, this reaches
        // 0.
        int startOfFullGroup = shards.length;
        while (startOfFullGroup > 0
                && shards[startOfFullGroup - 1].data.length != maxStartingRow) {
            --startOfFullGroup;
        }
        int targetRow = 0;
        int outputRow = 0;
        // These rows are filled across every shard in turn, so input byte k lands in shard k %
        // shards.length.
        int limit = maxStartingRow - layout.getOverhead();
        while (targetRow < limit) {
            for (int shard = 0; shard < shards.length; ++shard) {
                shards[shard].data[targetRow] = secretData[outputRow];
                ++outputRow;
            }
            ++targetRow;
        }
        // One extra byte goes to each shard from startOfFullGroup onward, at the current row. This
        // makes those shards run one row ahead of the rest.
        for (int shard = startOfFullGroup; shard < shards.length; ++shard) {
            shards[shard].data[targetRow] = secretData[outputRow];
            ++outputRow;
        }
        int maxRow = shards[0].data.length;
        while (targetRow < maxRow) {
            for (int shard = 0; shard < shards.length; ++shard) {
                // Shards that took the extra byte write one row further on, so nothing written
                // above is overwritten.
                int i = shard < startOfFullGroup ? targetRow : targetRow + 1;
                shards[shard].data[i] = secretData[outputRow];
                ++outputRow;
            }
            ++targetRow;
        }
        // Every input byte has now been consumed in row order, as guaranteed by the length check
        // at the start.
        return shards;
    }

    /** Returns the data for this shard. */
    byte[] getData() {
        return data;
    }

    /** Returns the index of this shard. */
    int getIndex() {
        return index;
    }
}
