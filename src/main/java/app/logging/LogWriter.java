/*
 * A Writer that sends text to Android's debug log one line at a time under the given tag.
 * Characters collect in buffer, and each newline, flush or close logs the buffer and empties it;
 * an empty buffer logs nothing.
 */
package app.logging;

import android.util.Log;

import java.io.Writer;

@Deprecated
public class LogWriter extends Writer
{
	public final String tag;
	public StringBuilder buffer = new StringBuilder(128);


	public LogWriter (String tag)
	{
		this.tag = tag;
	}


	@Override
	public void close ()
	{
		flushBuffer();
	}


	public final void flushBuffer ()
	{
		if (buffer.length() > 0) {
			Log.d(tag, buffer.toString());
			buffer.delete(0, buffer.length());
		}
	}


	@Override
	public void flush ()
	{
		flushBuffer();
	}


	@Override
	public void write (char[] cbuf, int offset, int count)
	{
		for (int i = 0; i < count; i++) {
			char c = cbuf[offset + i];
			if (c == '\n') {
				flushBuffer();
			} else {
				buffer.append(c);
			}
		}
	}
}
