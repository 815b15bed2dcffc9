/*
 * Wraps an OkHttp RequestBody so that writing it reports upload progress. contentType and
 * contentLength come from the wrapped body. writeTo runs the wrapped body through a CountingSink,
 * which adds each chunk's size to a running total and passes that total and the body length to the
 * listener. A length that the delegate cannot give, or that throws, arrives as -1.
 */
package telvoto.revival.upload;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

import java.io.IOException;

public class ProgressRequestBody extends RequestBody {

    private final RequestBody delegate;
    private final ProgressListener listener;


    public ProgressRequestBody(RequestBody delegate, ProgressListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public long contentLength() {
        try {
            return delegate.contentLength();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // OkHttp uses -1 to mean the length is unknown.
        return -1;
    }

    @Override
    public MediaType contentType() {
        return delegate.contentType();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException{
        // Each write passes through CountingSink before it reaches the real sink. The flush
        // pushes buffered bytes out, so the final count is reported.
        BufferedSink bufferedSink = Okio.buffer(new CountingSink(sink));
        delegate.writeTo(bufferedSink);
        bufferedSink.flush();
    }


    public interface ProgressListener {
        void onProgress(long uploadedBytes, long totalBytes);
    }

    final class CountingSink extends ForwardingSink {

        /**
         * Starts at zero on each writeTo, because each call builds a new CountingSink.
         */
        private long bytesWritten = 0;

        CountingSink(Sink delegate) {
            super(delegate);
        }
        @Override
        public void write(Buffer source, long byteCount) throws IOException {
            super.write(source, byteCount);
            // Counted only after the write returns, so bytes from a write that throws are never
            // reported.
            bytesWritten += byteCount;
            // Runs on the thread writing the body and asks for the length again on every chunk.
            // Example: a 1000-byte body written in 400-byte chunks reports 400/1000, 800/1000,
            // then 1000/1000.
            listener.onProgress(bytesWritten, ProgressRequestBody.this.contentLength());
        }
    }
}
