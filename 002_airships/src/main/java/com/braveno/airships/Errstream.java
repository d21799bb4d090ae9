/*
 * Stands in as System.err and sends output of its overridden write, print, println, printf,
 * format, append, flush, close and checkError methods to a log file opened on first use in append
 * mode with autoflush. If the file cannot be opened, output goes to whatever System.err was when
 * this stream was built. The ByteArrayOutputStream given to the superclass receives nothing
 * through these overrides.
 */
package com.braveno.airships;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;

public class Errstream extends PrintStream {
	private PrintStream innerStream;
	/**
	 * Captured at construction, which in install happens before setErr, so this holds the previous
	 * error stream.
	 */
	private final PrintStream originalErr = System.err;
	
	static strictfp void install() {
		System.setErr(new Errstream());
	}
	
	public Errstream() {
		super(new ByteArrayOutputStream());
	}

	public strictfp PrintStream getInnerStream() {
		// Opened lazily, so AGame.getLogFile is not consulted until something is written.
		if (innerStream == null) {
			try {
				innerStream = new PrintStream(new FileOutputStream(AGame.getLogFile(), true), true);
			} catch (Exception e) {
				// Reported on System.out because System.err is this object, and printing there
				// would call back into getInnerStream while innerStream is still null.
				System.out.println("Unable to install errstream: " + e.getMessage());
				innerStream = originalErr;
			}
		}
		return innerStream;
	}
	
	public strictfp void write(byte[] bytes) throws IOException {
		getInnerStream().write(bytes);
	}

	public strictfp void write(byte[] bytes, int i, int i1) {
		getInnerStream().write(bytes, i, i1);
	}

	public strictfp void write(int i) {
		getInnerStream().write(i);
	}

	public strictfp void println(Object o) {
		getInnerStream().println(o);
	}

	public strictfp void println(String string) {
		getInnerStream().println(string);
	}

	public strictfp void println(char[] chars) {
		getInnerStream().println(chars);
	}

	public strictfp void println(double v) {
		getInnerStream().println(v);
	}

	public strictfp void println(float v) {
		getInnerStream().println(v);
	}

	public strictfp void println(long l) {
		getInnerStream().println(l);
	}

	public strictfp void println(int i) {
		getInnerStream().println(i);
	}

	public strictfp void println(char c) {
		getInnerStream().println(c);
	}

	public strictfp void println(boolean b) {
		getInnerStream().println(b);
	}

	public strictfp void println() {
		getInnerStream().println();
	}

	public strictfp PrintStream printf(Locale locale, String string, Object... os) {
		// Returns the inner stream, not this, so chained calls bypass the wrapper.
		return getInnerStream().printf(locale, string, os);
	}

	public strictfp PrintStream printf(String string, Object... os) {
		return getInnerStream().printf(string, os);
	}

	public strictfp void print(Object o) {
		getInnerStream().print(o);
	}

	public strictfp void print(String string) {
		getInnerStream().print(string);
	}

	public strictfp void print(char[] chars) {
		getInnerStream().print(chars);
	}

	public strictfp void print(double v) {
		getInnerStream().print(v);
	}

	public strictfp void print(float v) {
		getInnerStream().print(v);
	}

	public strictfp void print(long l) {
		getInnerStream().print(l);
	}

	public strictfp void print(int i) {
		getInnerStream().print(i);
	}

	public strictfp void print(char c) {
		getInnerStream().print(c);
	}

	public strictfp void print(boolean b) {
		getInnerStream().print(b);
	}

	public strictfp PrintStream format(Locale locale, String string, Object... os) {
		return getInnerStream().format(locale, string, os);
	}

	public strictfp PrintStream format(String string, Object... os) {
		return getInnerStream().format(string, os);
	}

	public strictfp void flush() {
		getInnerStream().flush();
	}

	public strictfp void close() {
		// innerStream is kept after closing, so later writes reach the closed stream instead of
		// reopening the file; in the fallback case this closes the previous System.err.
		getInnerStream().close();
	}

	public strictfp boolean checkError() {
		return getInnerStream().checkError();
	}

	public strictfp PrintStream append(char c) {
		return getInnerStream().append(c);
	}

	public strictfp PrintStream append(CharSequence charSequence, int i, int i1) {
		return getInnerStream().append(charSequence, i, i1);
	}

	public strictfp PrintStream append(CharSequence charSequence) {
		return getInnerStream().append(charSequence);
	}
}
