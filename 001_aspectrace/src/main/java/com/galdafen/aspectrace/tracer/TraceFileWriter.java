/*
 * Writes trace text to one file in a fixed order: the constructor opens the file, startTrace wraps
 * it in a buffered writer with the configured encoding and writes the prolog, writeMessage appends
 * text, and endTrace writes the epilog and closes the file. Any step out of that order throws
 * IllegalStateException.
 */
package com.galdafen.aspectrace.tracer;

import com.galdafen.aspectrace.Tracer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Properties;

public class TraceFileWriter
	implements Tracer.Writer
{
	FileOutputStream	fos;
	Writer				w;

	public TraceFileWriter(File f)
		throws IOException
	{
		File parent = f.getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		fos = new FileOutputStream(f);
	}

	@Override
	public void startTrace(String prolog, Properties props)
		throws IOException, IllegalStateException
	{
		if (w == null && fos != null) {
			String encoding = props.getProperty(Tracer.PROP_FILE_ENCODING, Tracer.DEFAULT_ENCODING);
			w = new BufferedWriter(new OutputStreamWriter(fos, encoding));
			// Clearing the stream makes any later startTrace throw, even after endTrace, so a
			// writer is started only once.
			fos = null;
			writeMessage(prolog);
		}
		else
			throw new IllegalStateException("Tracing already started");
	}

	@Override
	public void writeMessage(String msg)
		throws IOException, IllegalStateException
	{
		if (w == null)
			throw new IllegalStateException("Writing not started or already finished");
		w.write(msg);
	}

	@Override
	public void endTrace(String epilog)
		throws IOException, IllegalStateException
	{
		writeMessage(epilog);
		w.close();
		w = null;
	}
}
