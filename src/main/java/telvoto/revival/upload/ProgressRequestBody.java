package telvoto.revival.upload;

import g.b0;
import g.v;

import h.d_2;
import h.g_2;
import h.l_2;
import h.r;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Wraps a request body and reports the running byte count as the body is written.
 */
public class ProgressRequestBody extends b0 {

    private final b0 delegate;
    private final ProgressListener listener;


    public ProgressRequestBody(b0 delegate, ProgressListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    /**
     * A length that cannot be read becomes -1, which then reaches the listener as the total.
     */
    @Override
    public long a() {
        try {
            return delegate.a();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public v b() {
        return delegate.b();
    }

    @Override
    public void h(d_2 sink) throws FileNotFoundException{
        // Each write passes through CountingSource before it reaches the real sink. The flush
        // pushes buffered bytes out, so the final count is reported.
        d_2 bufferedSink = l_2.c(new CountingSource(sink));
        delegate.h(bufferedSink);
        bufferedSink.flush();
    }


    public interface ProgressListener {
        void onProgress(long uploadedBytes, long totalBytes);
    }

    final class CountingSource extends g_2 {

        private long bytesWritten = 0;

        CountingSource(r delegate) {
            super(delegate);
        }
        @Override
        public void l(h.c_2 source, long byteCount) {
            super.l(source, byteCount);
            bytesWritten += byteCount;
            // The total is asked of the delegate again on every write.
            listener.onProgress(bytesWritten, ProgressRequestBody.this.a());
        }
    }
}
