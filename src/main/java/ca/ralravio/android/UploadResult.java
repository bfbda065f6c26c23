package ca.ralravio.android;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

import java.io.IOException;

/**
 * A reply kept as the bytes that came, not read as JSON: a downloaded file, a link, or the
 * address of an uploaded file. It can be read more than once.
 */
public class UploadResult extends ResponseBody {
    private final MediaType contentType;
    private final byte[] bytes;

    UploadResult(MediaType contentType, byte[] bytes) {
        this.contentType = contentType;
        this.bytes = bytes;
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        return bytes.length;
    }

    @Override
    public BufferedSource source() {
        return new Buffer().write(bytes);
    }

    public String getUrl() throws IOException {
        return string();
    }
}
