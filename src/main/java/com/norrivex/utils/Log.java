package com.norrivex.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * <PRE>
 * A multi-level logger for applications.
 *
 * Each message is written with a timestamp, the level name and optionally
 * the current thread name. Messages can be buffered and are written once
 * the configured number of messages has been collected.
 * </PRE>
 * <CODE>
 *
 * Log log = new Log(new File("Debug.log"));
 * log.setLevel(Log.INFO);
 * log.write(Log.INFO, "Info message");
 *
 * </CODE>
 */

public class Log {
	// Member methods and values
	public static final int DEBUG0 = 0;
	public static final int DEBUG1 = 1;
	public static final int INFO   = 2;
	public static final int WARN   = 3;
	public static final int ERROR  = 4;
	public static final int FATAL  = 5;

	public static final int NON_BUFFERED = 1; // for 'now' feel

	private static final int LOWEST_LEVEL = 0;
	private static final int HIGHEST_LEVEL = 5;
	private static final int DEFAULT_NUM_BUFFERED = 100;
	private static final int CHARS_PER_MSG = 200;
	/**
	 * Indexed by the level constant, so the order must stay DEBUG0..FATAL (values 0 to 5).
	 */
	private static final String[] levels = {"DB0", "DB1", "INF", "WAR", "ERR", "FAT"};

	private int level = LOWEST_LEVEL;
	private PrintWriter log;
	private boolean echo;
	private boolean thread;
	/**
	 * SimpleDateFormat keeps internal state between calls; here it is only used inside the
	 * synchronized write.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat ("dd.MM.yyyy HH:mm:ss.SSS");
	// simple buffering
	private StringBuffer buffer; // more efficient than concat string
	private int count; // num messages in buffer
	private int writeAt; // write when at this number of buffered messages

	/**
	 * create an instance of Log that has levels as above and writes
	 * to the nominated file (overwrites file).
	 *
	 * Messages are not buffered.
	 *
	 * @param file File in which to write log (will be created if doesn't exist)
	 */
	public Log (File file) {
		this (file, NON_BUFFERED); // i.e. write now
	}

	/**
	 * create an instance of Log that has levels as above and writes
	 * to the nominated stream.
	 *
	 * Messages are not buffered.
	 *
	 * @param ostream stream to which to write
	 */
	public Log (OutputStream ostream) {
		this (ostream, NON_BUFFERED); // i.e. write now
	}

	/**
	 * Create an instance of Log that writes to the nominated
	 * file with numBuffered messages. An existing file is overwritten.
	 *
	 * @param file File to use (will be created if doesn't exist)
	 * @param numBuffered number of messages to buffer (min: 1=non buffered)
	 */
	public Log (File file, int numBuffered) {
		if (file == null) throw new IllegalArgumentException ("no file specified");
		echo = false;
		thread = false; // default, don't display thread name
		// Zero or negative counts are treated as 1, so every message is written and flushed at
		// once.
		writeAt =  numBuffered <= 1 ? 1 : numBuffered;
		// Capacity is only a starting size, e.g. 100 messages * 200 chars = 20000; longer messages
		// make the buffer grow.
		buffer = new StringBuffer (writeAt * CHARS_PER_MSG);

		try {
			// Opening the file this way truncates any existing content.
			FileOutputStream fos = new FileOutputStream (file);
			log = new PrintWriter(fos);
		} catch (IOException e) {
			System.err.println("Log file " + file.getAbsolutePath() + " " + e);
			// Messages go to standard error instead.
			log = new PrintWriter(System.err);
		}
	}

	/**
	 * Create an instance of Log that writes to the given stream
	 * with numBuffered messages
	 *
	 * @param ostream OutputStream to which the log messages are written
	 * @param numBuffered Number of log messages to buffer (min: 1=non buffered)
	 */
	public Log (OutputStream ostream, int numBuffered) {
		if (ostream == null) throw new IllegalArgumentException ("no stream specified");
		echo = false;
		thread = false;

		writeAt =  numBuffered <= 1 ? 1 : numBuffered;
		buffer = new StringBuffer (writeAt * CHARS_PER_MSG);

		log = new PrintWriter (ostream);
	}

	/**
	 * Use this method to retrieve the PrintWriter being used by this Log,
	 * e.g. to attach other logging implementations to the same output.
	 *
	 * @return <CODE>PrintWriter</CODE> used internally for this Log.
	 */
	public PrintWriter getWriter() {
		return log;
	}

	/**
	 * Use this method to see whether this logging level is on.
	 * This avoids, for instance, a lot of looping, string concatenating,
	 * and the like - just in case you're not in debug mode.
	 *
	 * @param level numeric constant of DEBUG0, DEBUG1, INFO, WARN, ERROR, FATAL
	 * @return boolean, true if this debug level displays.
	 */
	public boolean isDebug (int level) {
		// A level is on when it is at or above the threshold, the same test write uses.
		if (level < this.level) return false;
		return true;
	}

	/**
	 * Turn on or off log echo to stdout (i.e. output method (System.out.print))
	 *
	 * @param echo true to turn on, false to turn off
	 */
	public void setEcho (boolean echo) {
		this.echo = echo;
	}

	/**
	 * Turn on or off thread name printing in log message
	 *
	 * @param thread true to turn on, false to turn off
	 */
	public void setThread (boolean thread) {
		this.thread = thread;
	}

	/**
	 * Writes a log statement at the given level unless
	 * that level is below the current log level, in which case it does nothing.
	 *
	 * @param level constant level, e.g. DEBUG0, DEBUG1, FATAL, etc
	 * @param msg message to be logged
	 */
	public synchronized void write (int level, String msg) {
		// Negative levels are always below the threshold (never below 0), so they end here.
		if (level < this.level) return;
		// else write with level name and message to buffer
		buffer.append(formatter.format(new Date()));
		buffer.append(" - ");
		// The level is an array index; values above FATAL pass the check above and throw
		// ArrayIndexOutOfBoundsException here.
		buffer.append(levels[level]);

		if (thread) {
			Thread t = Thread.currentThread();
			buffer.append(" - ");
			buffer.append(t.getName());
		}

		buffer.append(" - ");
		buffer.append(msg);

		// Messages before the writeAt-th get a "\n" in the else branch. The whole batch then goes
		// out in one println that adds the final newline. Until the count is reached, messages
		// stay only in memory unless printStackTrace writes them.
		if (++count >= writeAt) {
			log.println(buffer.toString());
			log.flush();
			if (echo) System.out.println(buffer.toString());
			// A new buffer of the same starting capacity replaces the old one, and the count
			// restarts.
			buffer = new StringBuffer (writeAt * CHARS_PER_MSG);
			count = 0;
		}
		else buffer.append("\n");
	}

	/**
	 * Writes a stack trace to the log. Also prints the buffer.
	 * Then re-initialises the buffer.
	 *
	 * @param e Exception to trace
	 */
	public synchronized void printStackTrace (Exception e) {
		// Pending buffered messages are written first so they appear before the trace. An empty
		// buffer still prints a blank line.
		log.println(buffer.toString());
		e.printStackTrace(log);
		log.flush();
		// Echo prints the trace through System.err, but not the buffered messages.
		if (echo) e.printStackTrace();
		buffer = new StringBuffer (writeAt * CHARS_PER_MSG);
		count = 0;
	}

	/**
	 * Change the log level at run time. The level can only be raised.
	 *
	 * @param level within boundaries LOWEST_LEVEL and HIGHEST_LEVEL
	 */
	public void setLevel (int level) {
		// Lower values are ignored, so the threshold only ever rises.
		if (level < this.level) return;
		// Values outside 0..5 are ignored and leave the level unchanged.
		if ((level >= LOWEST_LEVEL) && (level <= HIGHEST_LEVEL)) this.level = level;
	}
	
	/**
	 * Example illustrating use of this class.
	 */
	public static void main (String[] args) {
		File file = new File ("test.log");
		Log testLog = new Log (file);
		// Each pass raises the threshold by one, so fewer of the test messages appear each time.
		// The FATAL lines always print.
		for (int i = 0; i <= HIGHEST_LEVEL; i++) {
			testLog.setLevel(i);
			testLog.write(FATAL, "LEVEL NOW: " + levels[i]);
			testLog.write(DEBUG0, "Debug message, level0");
			testLog.write(DEBUG1, "Debug message, level1");
			testLog.write(INFO, "Info message");
			testLog.write(WARN, "Warn message");
			testLog.write(ERROR, "Error message");
			testLog.write(FATAL, "Fatal message");
		}
	}
}
