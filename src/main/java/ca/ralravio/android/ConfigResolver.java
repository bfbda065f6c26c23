/*
 * Resolves configuration text for a key through ConfigReader, and falls back to a file under the
 * .SystemConfig directory when that read throws or yields empty text.
 */
package ca.ralravio.android;

import java.io.File;

public final class ConfigResolver
{
    public static String resolveConfig(String url)
    {
        String text = "";
        try
        {
            text = ConfigReader.read(url);
        }
        catch (Throwable t)
        {
            // no op
        }
        // For url app.cfg with a / separator, the fallback path is .SystemConfig/app.cfg.
        return EmptyChecker.isEmpty(text)
                ? FileLocator.locate(".SystemConfig" + File.separator + url)
                : text;
    }
}
