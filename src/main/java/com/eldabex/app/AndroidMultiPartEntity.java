/*
 * Reports upload progress for a multipart body by wrapping the destination stream in a counter
 * before the parent class serializes into it. Every chunk the parent writes passes through
 * CountingOutputStream, which forwards it and then calls the listener with the running byte total,
 * so the listener must not be null.
 */
package com.eldabex.app;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * Multipart entity that tells a ProgressListener how many bytes it has written so far.
 */
@SuppressWarnings("deprecation")
public class AndroidMultiPartEntity extends MultipartEntity {

	private final ProgressListener listener;

	public AndroidMultiPartEntity(final ProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		// A new counter is made per call, so a second writeTo, such as a retried request, reports
		// from zero again.
		super.writeTo(new CountingOutputStream(outstream, listener));
	}

	public interface ProgressListener {
		void transferred(long num);
	}

	private static class CountingOutputStream extends FilterOutputStream {

		private final ProgressListener listener;
		private long transferred;

		CountingOutputStream(final OutputStream out, final ProgressListener listener) {
			super(out);
			this.listener = listener;
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			// Writing the whole range straight to out, rather than through FilterOutputStream's
			// byte-by-byte default, counts each byte once and calls the listener once per chunk
			// instead of once per byte.
			out.write(b, off, len);
			transferred += len;
			listener.transferred(transferred);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			transferred++;
			listener.transferred(transferred);
		}
	}
}
