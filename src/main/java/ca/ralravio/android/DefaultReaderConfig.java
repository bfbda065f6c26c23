/*
 * Supplies a ready-made reader setup: decoder options with ratio LOW_RATIO (0.3) and scan settings
 * that are not inverted and use threshold HIGH_RATIO (0.8), both built by static helpers before
 * the parent constructor runs.
 */
package ca.ralravio.android;

/**
 * Default configured reader.
 */
public final class DefaultReaderConfig extends ConfiguredReader<DecoderOptions> {

    private static final float HIGH_RATIO = 0.8F;
    private static final float LOW_RATIO = 0.3F;

    public DefaultReaderConfig() {
        super(createDecoderOptions(), createScanSettings());
    }

    private static DecoderOptions createDecoderOptions() {
        final DecoderOptions options = new DecoderOptions();
        options.setRatio(LOW_RATIO);
        return options;
    }

    private static ScanSettings createScanSettings() {
        final ScanSettingsBuilder builder = new ScanSettingsBuilder();
        builder.setInverted(false);
        builder.setThreshold(HIGH_RATIO);
        // The builder is returned as the ScanSettings, which compiles only because the builder
        // type is assignable to it.
        return builder;
    }
}
