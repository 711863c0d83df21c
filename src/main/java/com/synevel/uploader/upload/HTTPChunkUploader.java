/*
 * Sends one chunk as a multipart form POST in the layout of an S3 browser-based POST upload. The
 * key prefix, policy, access key id, signature and target URL come from the s3Docs map. The file
 * part wraps the chunk bytes in a body whose writes pass through ProgressOutputStream, so the
 * listener hears about each byte as OkHttp streams the request. The call blocks until a response
 * arrives, and transport errors and non-success statuses surface as RuntimeException.
 */
package com.synevel.uploader.upload;

import com.synevel.uploader.listener.UploadListener;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class HTTPChunkUploader implements ChunkUploader{

    @Override
    public void upload(final UploadListener uploadListener,
                       final byte[] data,
                       final int chunkIndex,
                       final int numberOfChunks,
                       final String originalFileName,
                       final Map<String, Object> s3Docs) {
        // Each value is cast to String, so a non-String entry throws ClassCastException; a missing
        // key yields null.
        final String key = (String) s3Docs.get("key");
        final String policyString = (String) s3Docs.get("policy");
        final String accessKeyId = (String) s3Docs.get("accessKeyId");
        final String signature = (String) s3Docs.get("signature");
        final String uploadTo = (String) s3Docs.get("url");

        // Example: key "abc", file "movie.mp4", chunkIndex 0 gives "abc/source.movie.mp4.1"; the
        // name suffix is one-based while the chunk field stays zero-based.
        final String fullFileName = key + "/source." + originalFileName + "." + (chunkIndex + 1);

        // S3 POST uploads ignore fields placed after the file field, so "file" must remain the
        // last part.
        final RequestBody body = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("key", fullFileName)
                .addFormDataPart("chunk", String.valueOf(chunkIndex))
                .addFormDataPart("chunks", String.valueOf(numberOfChunks))
                .addFormDataPart("Filename", fullFileName)
                .addFormDataPart("name", "file")
                .addFormDataPart("acl", "private")
                .addFormDataPart("AWSAccessKeyId", accessKeyId)
                .addFormDataPart("policy", policyString)
                .addFormDataPart("signature", signature)
                .addFormDataPart("file", null, createBody(data, chunkIndex, uploadListener))
                .build();

        // try-with-resources closes the response, which releases its connection on success and on
        // the failure path.
        try (final Response response = call(new Request.Builder()
                .url(uploadTo)
                .addHeader("content-type", "multipart/form-data;")
                .post(body)
                .build())) {

            // isSuccessful is true only for 2xx status codes.
            if (!response.isSuccessful()) {
                throw new RuntimeException("Upload failed: " + response.message());
            }
        }
    }

    private RequestBody createBody(final byte[] data, final int chunkIndex, final UploadListener uploadListener) {
        // The body's length is data.length, known before sending.
        final RequestBody originalBody = RequestBody.create(MediaType.parse("application/octet-stream"), data);
        return new RequestBody() {
            @Override
            public long contentLength() throws IOException {
                // Passing the known length through lets OkHttp send a Content-Length header
                // instead of chunked transfer encoding.
                return originalBody.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Wraps the sink with a progress-reporting stream and then in a buffer.
                final BufferedSink wrappedSink = Okio.buffer(Okio.sink(new ProgressOutputStream(sink.outputStream(), chunkIndex, uploadListener)));
                originalBody.writeTo(wrappedSink);

                // Since our decoration buffered the data, we need to flush it out.
                wrappedSink.flush();
            }

            @Override
            public MediaType contentType() {
                return originalBody.contentType();
            }
        };
    }

    /**
     * execute() blocks until the response headers arrive; IOException is rethrown unchecked so
     * upload declares no checked exception.
     */
    private Response call(final Request request) {
        try {
            final OkHttpClient client = new OkHttpClient();
            return client.newCall(request).execute();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Forwards every write to the request stream and reports it to the listener under this chunk's
     * index.
     */
    final class ProgressOutputStream extends OutputStream {
        private final OutputStream delegate;

        private UploadListener uploadListener;
        private int chunkIndex;

        ProgressOutputStream(final OutputStream delegate, final int chunkIndex, final UploadListener uploadListener) {
            this.delegate = delegate;
            this.uploadListener = uploadListener;
            this.chunkIndex = chunkIndex;
        }

        /**
         * OutputStream's inherited bulk write loops over this method, so even array writes from
         * the Okio sink are reported one byte at a time.
         */
        @Override
        public void write(int b) throws IOException {
            delegate.write(b);
            // With a null listener the bytes are still written but nothing is reported.
            if (this.uploadListener != null) {
                uploadListener.notifyBytesWritten(this.chunkIndex, 1);
            }
        }

        /**
         * close and flush pass straight through, because this wrapper holds no buffer or resource
         * of its own.
         */
        @Override
        public void close() throws IOException {
            delegate.close();
        }

        @Override
        public void flush() throws IOException {
            delegate.flush();
        }
    }
}
