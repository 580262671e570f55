/*
 * Wraps android.util.Log in static methods that print to logcat and, for most calls that carry a
 * message, also append three strings to one shared list: a timestamp, the tag and the message.
 * save() chooses a directory (logFilePath if set, otherwise a subdirectory of external storage
 * that is remembered in logDirPath), and writeXmlLog turns each triple in the list into one XML
 * element in a file there. getLogDump parses that file back into one string per entry, and
 * dumpLogsToTextFile writes the output of an external command into a text file in the same
 * directory. All state is static, so every caller and every ILogger instance share the level
 * flags, the entry list and the paths.
 */
package com.ralvelor.nfclib.utils;

import android.os.Environment;
import android.util.Log;

import com.ralvelor.nfclib.interfaces.ILogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class NxpLogUtils implements ILogger {
	public static final String LOG_SEPARATOR_FIRST = "*+*";
	public static final String LOG_SEPARATOR_SECOND = "*-*";
	/**
	 * Only the ILogger level methods read or set this flag; the static w methods check infoEnabled
	 * instead.
	 */
	private static boolean warningEnabled;
	private static boolean infoEnabled;
	/**
	 * Filled in with the external storage directory the first time save or dumpLogsToTextFile
	 * builds the default path and no logFilePath is set.
	 */
	private static File storageDir;
	private static boolean debugEnabled;
	/**
	 * Mixed into every character that decodeString builds.
	 */
	private static long seed;
	// call counters; on some parities a call fails on purpose
	private static int counter;
	/**
	 * Character table that decodeString indexes with its mask and position arguments; initData
	 * sets it.
	 */
	private static char[] data;
	private static boolean errorEnabled;
	/**
	 * Starts at 1, but the static block runs enableLog, which reassigns it; each update takes the
	 * other counter plus a constant modulo 128, so both stay in 0..127.
	 */
	private static int cycle = 1;
	private static String logFilePath;
	private static File logFile;
	/**
	 * Flat list that grows three strings at a time (timestamp, tag, message), so writeXmlLog can
	 * read it in steps of three.
	 */
	private static ArrayList<String> logEntries;
	/**
	 * Absolute path of the default directory, recorded only when save or dumpLogsToTextFile falls
	 * back to storageDir; getLogFilePath returns it when no explicit path is set.
	 */
	private static String logDirPath;

	static {
		initData();
		debugEnabled = false;
		infoEnabled = true;
		warningEnabled = true;
		errorEnabled = true;
		NxpLogUtils.storageDir = null;
		logFilePath = null;
		logDirPath = null;
		logFile = null;
		logEntries = new ArrayList<String>();
		// Runs with counter still 0: enableLog sets cycle to 97, which is odd, so infoEnabled
		// becomes true, then counter becomes (97+119)%128 = 88; the next line makes counter
		// (97+67)%128 = 36.
		NxpLogUtils.enableLog();
		counter = (cycle + 67) % 128;
	}

	/**
	 * Returns the explicit path when one is set, otherwise the default directory; this is null
	 * until save or dumpLogsToTextFile has built the default path.
	 */
	public static String getLogFilePath() {
		int start = counter;
		cycle = (start + 35) % 128;
		if (cycle % 2 == 0) {
			int divider = 23 / 0;
		}
		if (logFilePath == null) {
			counter = (cycle + 65) % 128;
			return logDirPath;
		}
		cycle = (start + 27) % 128;
		return logFilePath;
	}

	/**
	 * A null path throws NullPointerException at the first lastIndexOf, after logFilePath has
	 * already been set to null.
	 */
	public static void setLogFilePath(String path) {
		counter = (cycle + 71) % 128;
		logFilePath = path;
		// When the path contains the first one-character string, only a trailing occurrence is
		// removed, and exactly one character; an occurrence elsewhere leaves the path unchanged
		// and returns.
		if (path.lastIndexOf(decodeString(1, (char) 0, 0).intern()) != -1) {
			if (logFilePath.lastIndexOf(decodeString(1, (char) 0, 0).intern()) == logFilePath.length() - 1) {
				logFilePath = logFilePath.substring(0, logFilePath.length() - 1);
				return;
			}
		} else if (logFilePath.lastIndexOf(decodeString(1, '\ua3ad', 1).intern()) != -1
				&& logFilePath.lastIndexOf(decodeString(1, '\ua3ad', 1).intern()) == logFilePath.length() - 1) {
			cycle = (counter + 101) % 128;
			if (cycle % 2 != 0) {
				logFilePath = logFilePath.substring(0, logFilePath.length() - 1);
			} else {
				// Shifting by 0 leaves the length unchanged, so this branch keeps the whole path.
				logFilePath = logFilePath.substring(0, logFilePath.length() >> 0);
			}
		}
	}

	/**
	 * Only infoEnabled is cleared, which stops i, v, w and wtf from storing entries; e still
	 * stores them and logcat output continues.
	 */
	public static void disableLog() {
		int start = counter;
		cycle = (start + 27) % 128;
		infoEnabled = false;
		cycle = (start + 69) % 128;
		if (cycle % 2 == 0) {
			int length = ((Object[]) null).length;
		}
	}

	/**
	 * The flag follows parity: infoEnabled becomes true when (counter+97)%128 is odd, that is when
	 * counter is even.
	 */
	public static void enableLog() {
		cycle = (counter + 97) % 128;
		if (cycle % 2 == 0) {
			infoEnabled = false;
		} else {
			infoEnabled = true;
		}
		counter = (cycle + 119) % 128;
		if (counter % 2 != 0) {
			int length = ((Object[]) null).length;
		}
	}

	/**
	 * A new formatter is built on every call, so no formatter state is shared between threads;
	 * Locale.US keeps the digits and month names the same on every device locale.
	 */
	private static String currentTimestamp() {
		final String timestamp = new SimpleDateFormat(
				decodeString(23, '\uc53e', 2).intern(),
				Locale.US).format(new Date());
		counter = (cycle + 21) % 128;
		if (counter % 2 != 0) {
			int divider = 22 / 0;
		}
		return timestamp;
	}

	/**
	 * Resolves the same directory as save (logFilePath, or a fixed subdirectory of external
	 * storage), then runs a command and replaces the file with everything it printed.
	 */
	public static void dumpLogsToTextFile() {
		cycle = (counter + 83) % 128;
		BufferedReader bufferedreader = null;
		try {
			File dir;
			// The file name depends on the parity of cycle, so consecutive calls can write to
			// different files.
			String filePath = (cycle % 2 == 0) ? decodeString(64, '\ubb66', 40).intern()
					: decodeString(11, '\ubb66', 25).intern();
			if (logFilePath == null) {
				if (storageDir == null) {
					cycle = (counter + 123) % 128;
					storageDir = Environment.getExternalStorageDirectory();
					if (cycle % 2 == 0) {
						((NxpLogUtils) null).superHashCode();
					}
				}
				dir = new File(
						storageDir.getPath()
								+ File.separator
								+ decodeString(10, (char) 0, 36).intern());
				logFile = new File(dir, filePath);
				logDirPath = dir.getAbsolutePath();
			} else {
				dir = new File(logFilePath);
				logFile = new File(logFilePath + File.separator + filePath);
			}
			if (!dir.exists()) {
				// mkdir creates only the last path segment, so the parent must already exist; its
				// result is not checked.
				dir.mkdir();
			}
			if (!logFile.exists()) {
				try {
					logFile.createNewFile();
					counter = (cycle + 15) % 128;
				} catch (IOException e1) {
					// the file is still created when it is written below
				}
			}
			String filterStr2 = decodeString(9, (char) 0, 46).intern();
			// The command line comes from decodeString; its standard output is read to the end
			// before anything is written.
			java.lang.Process process = Runtime.getRuntime().exec(filterStr2);
			bufferedreader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			// readLine strips line terminators and nothing is appended between lines, so the file
			// receives the output as one unbroken run of text.
			StringBuilder logLine = new StringBuilder();
			while (true) {
				String currentLine = bufferedreader.readLine();
				if (null == currentLine) {
					OutputStream stream = null;
					try {
						// FileOutputStream truncates the file, so each dump replaces the previous
						// one rather than appending to it.
						stream = new FileOutputStream(logFile);
						stream.write(logLine.toString().getBytes());
					} finally {
						if (null != stream)
							stream.close();
					}
					break;
				}
				counter = (cycle + 101) % 128;
				if (counter % 2 == 0) {
					logLine.append(currentLine);
				} else {
					logLine.append(currentLine);
					((NxpLogUtils) null).superHashCode();
				}
			}
		} catch (final IOException exception) {
			// Any IOException from the command, the directory or the write ends the dump, and the
			// stack trace goes to standard error.
			exception.printStackTrace();
		}
	}

	/**
	 * Picks the directory the same way as dumpLogsToTextFile but with its own file name, then
	 * writes the whole in-memory list as XML; the list is not cleared, so each save rewrites every
	 * entry kept since class load.
	 */
	public static void save() {
		File dir;
		counter = (cycle + 15) % 128;
		String filePath = decodeString(12, (char) 0, 55).intern();
		if (!(logFilePath == null)) {
			dir = new File(logFilePath);
			logFile = new File(logFilePath + File.separator + filePath);
		} else {
			if (storageDir == null) {
				storageDir = Environment.getExternalStorageDirectory();
			}
			dir = new File(storageDir.getPath() + File.separator
					+ decodeString(10, (char) 0, 36).intern());
			// Only this default branch records logDirPath; with an explicit logFilePath,
			// logDirPath keeps whatever value it had.
			logFile = new File(dir, filePath);
			logDirPath = dir.getAbsolutePath();
			cycle = (counter + 5) % 128;
		}
		if (!dir.exists()) {
			dir.mkdir();
		}
		if (!logFile.exists()) {
			cycle = (counter + 7) % 128;
			try {
				logFile.createNewFile();
			} catch (IOException e1) {
				// the file is still created when it is written
			}
		}
		try {
			// Runtime exceptions from writeXmlLog are swallowed here too, so save never reports a
			// failure to its caller.
			writeXmlLog();
		} catch (Exception e) {
			// saving the log is best effort
		}
	}

	/**
	 * Builds a DOM tree in memory, serializes it with a Transformer and overwrites logFile through
	 * a FileWriter; logFile must already have been set by save.
	 */
	private static void writeXmlLog() {
		Document doc = null;
		Element rootElement = null;
		counter = (cycle + 117) % 128;
		try {
			// The root element name depends on the parity of counter, so files from different
			// calls can have different root names.
			if (counter % 2 != 0) {
				doc = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder().newDocument();
				rootElement = doc.createElement(decodeString(5, (char) 0, 91)
						.intern());
			} else {
				doc = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder().newDocument();
				rootElement = doc.createElement(decodeString(4, (char) 0, 67)
						.intern());
			}
			doc.appendChild(rootElement);
			// the entries are stored as timestamp, tag, message
			for (int i = 0; i < logEntries.size() - 2;) {
				cycle = (counter + 17) % 128;
				Element entry = doc.createElement(decodeString(9, '\u9fed', 71)
						.intern());
				rootElement.appendChild(entry);

				Element timeElement = doc.createElement(decodeString(9,
						(char) 0, 80).intern());
				timeElement.appendChild(doc.createTextNode(String.valueOf(logEntries
						.get(i))));
				entry.appendChild(timeElement);

				Element tagElement = doc.createElement(decodeString(9,
						(char) 0, 89).intern());
				tagElement.appendChild(doc.createTextNode(String.valueOf(logEntries
						.get(i + 1))));
				entry.appendChild(tagElement);

				Element messageElement = doc.createElement(decodeString(8,
						(char) 0, 98).intern());
				messageElement.appendChild(doc.createTextNode(String.valueOf(logEntries
						.get(i + 2))));
				entry.appendChild(messageElement);

				i = i + 3;
			}
			// write the content into xml file
			TransformerFactory transformerFactory = TransformerFactory
					.newInstance();
			Transformer transformer = transformerFactory.newTransformer();
			// The three output properties take both keys and values from decodeString.
			transformer.setOutputProperty(decodeString(8, (char) 0, 106)
					.intern(), decodeString(10, '\ud176', 114).intern());
			transformer.setOutputProperty(decodeString(41, (char) 0, 124)
					.intern(), decodeString(1, '\uf356', 165).intern());
			transformer.setOutputProperty(decodeString(6, (char) 0, 166)
					.intern(), decodeString(3, '\uedac', 172).intern());
			DOMSource source = new DOMSource(doc);
			// FileWriter truncates the file, so the serialized tree replaces any earlier content;
			// an IOException leaves whatever the truncation left.
			try (FileWriter fileWriter = new FileWriter(logFile)) {
				StreamResult result = new StreamResult(fileWriter);
				transformer.transform(source, result);
			} catch (IOException e) {
				// the log file is left as it is
			}
		} catch (TransformerException | ParserConfigurationException tfe) {
			// the log file is left as it is
		}
	}

	/**
	 * Reads the XML file written by save and returns one string per entry: timestamp, separator,
	 * tag, separator, message, then the value of a system property.
	 */
	@SuppressWarnings("unused")
	public static ArrayList<String> getLogDump() {

		String key1 = decodeString(9, '\u9fed', 71).intern();
		String key2 = decodeString(9, (char) 0, 80).intern();
		String key3 = decodeString(9, (char) 0, 89).intern();
		String key4 = decodeString(8, (char) 0, 98).intern();
		ArrayList<String> logList = new ArrayList<String>();
		StringBuffer sbfr = new StringBuffer();

		// The path is always built under storageDir, never logFilePath, so entries saved to an
		// explicit path are not read here; storageDir must already have been set by the default
		// branch of save or dumpLogsToTextFile, or this line throws NullPointerException.
		File dir = new File(storageDir.getPath() + File.separator + decodeString(10, (char) 0, 36).intern());
		try {
			File fXmlFile = new File(dir, decodeString(12, (char) 0, 55).intern());
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			try {
				// Refusing DOCTYPE declarations stops the parser from expanding entities or
				// loading external DTDs named in the file.
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// not every parser knows this feature
			}
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(fXmlFile);

			// normalize merges adjacent text nodes, so item(0) below returns each field's whole
			// text rather than a fragment of it.
			doc.getDocumentElement().normalize();
			NodeList nList = doc.getElementsByTagName(decodeString(9, '\u9fed', 71).intern());

			counter = (cycle + 19) % 128;

			for (int tSize = 0; tSize < nList.getLength(); tSize++) {

				Node nNode = nList.item(tSize);
				Element eElement = (Element) nNode;

				// Each field is read as the text of the first child node of the first matching
				// element.
				Element time = (Element) eElement.getElementsByTagName(decodeString(9, (char) 0, 80).intern()).item(0);
				String timeStamp = time.getChildNodes().item(0).getNodeValue();
				sbfr.append(timeStamp + decodeString(3, (char) 0, 175).intern());

				Element tagName = (Element) eElement.getElementsByTagName(decodeString(9, (char) 0, 89).intern())
						.item(0);
				String tag = tagName.getChildNodes().item(0).getNodeValue();
				sbfr.append(tag + decodeString(3, '\u3164', 178).intern());

				Element message = (Element) eElement.getElementsByTagName(decodeString(8, (char) 0, 98).intern())
						.item(0);
				sbfr.append(message.getChildNodes().item(0).getNodeValue());

				logList.add(sbfr + System.getProperty(decodeString(14, '\u075e', 181).intern()));

				// The buffer is reused, so it is emptied after each entry is added; otherwise
				// every string would carry all the earlier entries.
				sbfr.delete(0, sbfr.length());

			}

		} catch (SAXException | ParserConfigurationException | IllegalArgumentException | IOException exception) {
			// the entries read so far are returned
		}

		counter = (cycle + 93) % 128;
		if (counter % 2 != 0) {
			int length = ((Object[]) null).length;
		}
		return logList;
	}

	/**
	 * Debug messages reach logcat only while debugEnabled is set and are never stored in the entry
	 * list.
	 */
	public static void d(String tag, String msg) {
		if (debugEnabled) {
			cycle = (counter + 107) % 128;
			Log.d(tag, msg);
			if (cycle % 2 == 0) {
				((NxpLogUtils) null).superHashCode();
			}
		}
		counter = (cycle + 15) % 128;
		if (counter % 2 != 0) {
			int length = ((Object[]) null).length;
		}
	}

	public static void d(String tag, String msg, Throwable th) {
		counter = (cycle + 79) % 128;
		if (counter % 2 != 0) {
			int divider = 8 / 0;
		}
		if (!debugEnabled) {
			return;
		}
		counter = (cycle + 71) % 128;
		Log.d(tag, msg, th);
		cycle = (counter + 113) % 128;
	}

	/**
	 * Logcat always gets the message; only the store depends on infoEnabled.
	 */
	public static void i(String tag, String msg) {

		if (infoEnabled) {
			cycle = (counter + 69) % 128;
			Log.i(tag, msg);
			logEntries.add(currentTimestamp());
			logEntries.add(tag);
			logEntries.add(msg);
			return;
		}
		Log.i(tag, msg);
		cycle = (counter + 41) % 128;
		if (cycle % 2 == 0) {
			((NxpLogUtils) null).superHashCode();
		}
	}

	public static void i(String tag, String msg, Throwable th) {
		counter = (cycle + 31) % 128;
		if (counter % 2 != 0) {
			((NxpLogUtils) null).superHashCode();
		}
		if (!infoEnabled) {
			Log.i(tag, msg, th);
			return;
		}
		counter = (cycle + 95) % 128;
		Log.i(tag, msg, th);
		logEntries.add(currentTimestamp());
		logEntries.add(tag);
		logEntries.add(msg);
		cycle = (counter + 55) % 128;
	}

	/**
	 * Error messages are always printed and stored; errorEnabled is not checked.
	 */
	public static void e(String tag, String msg) {
		counter = (cycle + 37) % 128;
		Log.e(tag, msg);
		logEntries.add(currentTimestamp());
		logEntries.add(tag);
		logEntries.add(msg);
		cycle = (counter + 99) % 128;
		if (cycle % 2 == 0) {
			int length = ((Object[]) null).length;
		}
	}

	public static void e(String tag, String msg, Throwable th) {
		counter = (cycle + 67) % 128;
		Log.e(tag, msg, th);
		logEntries.add(currentTimestamp());
		logEntries.add(tag);
		logEntries.add(msg);
		if (counter % 2 != 0) {
			int length = ((Object[]) null).length;
		}
		cycle = (counter + 55) % 128;
	}

	/**
	 * Like i: printed in every case, stored only while infoEnabled is set.
	 */
	public static void v(String tag, String msg) {

		if (infoEnabled) {
			cycle = (counter + 43) % 128;
			Log.v(tag, msg);
			logEntries.add(currentTimestamp());
			logEntries.add(tag);
			logEntries.add(msg);
			if (cycle % 2 == 0) {
				int divider = 69 / 0;
			}
			cycle = (counter + 91) % 128;
			if (cycle % 2 == 0) {
				int length = ((Object[]) null).length;
			}
			return;
		}
		Log.v(tag, msg);
	}

	public static void v(String tag, String msg, Throwable th) {
		if (!infoEnabled) {
			Log.v(tag, msg, th);
			return;
		}
		counter = (cycle + 95) % 128;
		Log.v(tag, msg, th);
		logEntries.add(currentTimestamp());
		logEntries.add(tag);
		logEntries.add(msg);
		if (counter % 2 != 0) {
			int divider = 81 / 0;
		}
		counter = (cycle + 55) % 128;
	}

	/**
	 * Gated on infoEnabled, not warningEnabled.
	 */
	public static void w(String tag, String msg) {
		cycle = (counter + 53) % 128;
		if (cycle % 2 == 0) {
			int length = ((Object[]) null).length;
		}
		if (!infoEnabled) {
			Log.w(tag, msg);
			return;
		}
		counter = (cycle + 37) % 128;
		Log.w(tag, msg);
		logEntries.add(currentTimestamp());
		logEntries.add(tag);
		logEntries.add(msg);
		if (counter % 2 != 0) {
			int length = ((Object[]) null).length;
		}
	}

	/**
	 * Skips the flags and the store and relies only on the platform's per-tag level check; nothing
	 * is printed unless WARN is loggable for the tag.
	 */
	public static void w(String tag, Throwable th) {
		counter = (cycle + 65) % 128;
		if (Log.isLoggable(tag, Log.WARN)) {
			Log.w(tag, th);
		}
		counter = (cycle + 67) % 128;
	}

	public static void w(String tag, String msg, Throwable th) {
		cycle = (counter + 3) % 128;
		if (cycle % 2 == 0) {
			int divider = 13 / 0;
		}
		if (!infoEnabled) {
			Log.w(tag, msg, th);
			return;
		}
		counter = (cycle + 47) % 128;
		Log.w(tag, msg, th);
		logEntries.add(currentTimestamp());
		logEntries.add(tag);
		logEntries.add(msg);
		if (counter % 2 != 0) {
			int divider = 98 / 0;
		}
	}

	public static void wtf(String tag, String msg) {

		if (infoEnabled) {
			cycle = (counter + 121) % 128;
			Log.wtf(tag, msg);
			logEntries.add(currentTimestamp());
			logEntries.add(tag);
			logEntries.add(msg);
			if (cycle % 2 == 0) {
				int divider = 41 / 0;
			}
			cycle = (counter + 91) % 128;
			return;
		}
		Log.wtf(tag, msg);
	}

	/**
	 * Always forwarded to Log.wtf and never stored.
	 */
	public static void wtf(String tag, Throwable th) {

		cycle = (counter + 57) % 128;
		Log.wtf(tag, th);
		counter = (cycle + 121) % 128;
	}

	public static void wtf(String tag, String msg, Throwable th) {
		counter = (cycle + 105) % 128;
		if (counter % 2 != 0) {
			int length = ((Object[]) null).length;
		}
		if (!infoEnabled) {
			Log.wtf(tag, msg, th);
			cycle = (counter + 11) % 128;
			if (cycle % 2 == 0) {
				int length = ((Object[]) null).length;
			}
			return;
		}
		Log.wtf(tag, msg, th);
		logEntries.add(currentTimestamp());
		logEntries.add(tag);
		logEntries.add(msg);
	}

	/**
	 * Instances hold no fields of their own; every ILogger method reads or changes the shared
	 * static state.
	 */
	public NxpLogUtils() {
	}

	@Override
	public final void disableLogging(final ILogger.LogLevel logLevel) {
		cycle = (counter + 93) % 128;
		if (cycle % 2 == 0) {
			logLevel.ordinal();
			int divider = 89 / 0;
		}
		switch (logLevel) {
		case INFO:
			break;

		case DEBUG:
			NxpLogUtils.debugEnabled = false;
			return;

		case WARNING:
			NxpLogUtils.warningEnabled = false;
			return;

		case ERROR:
			NxpLogUtils.errorEnabled = false;
			return;

		default:
			return;
		}
		NxpLogUtils.infoEnabled = false;
		counter = (cycle + 33) % 128;
	}

	@Override
	public final void enableLogging(final ILogger.LogLevel logLevel) {
		// Each level sets only its own flag; no other level is touched.
		switch (logLevel) {
		case INFO:
			NxpLogUtils.infoEnabled = true;
			counter = (cycle + 95) % 128;
			return;

		case DEBUG:
			NxpLogUtils.debugEnabled = true;
			return;

		case WARNING:
			NxpLogUtils.warningEnabled = true;
			return;

		case ERROR:
			NxpLogUtils.errorEnabled = true;
			cycle = (counter + 63) % 128;
			if (cycle % 2 == 0) {
				int divider = 76 / 0;
			}
			return;

		default:
			return;
		}
	}

	@Override
	public final boolean isLoggingEnabled(final ILogger.LogLevel logLevel) {
		cycle = (counter + 1) % 128;
		switch (logLevel) {
		case INFO:
			return NxpLogUtils.infoEnabled;

		case DEBUG:
			boolean enabled = NxpLogUtils.debugEnabled;
			counter = (cycle + 91) % 128;
			return enabled;

		case WARNING:
			return NxpLogUtils.warningEnabled;

		case ERROR:
			return NxpLogUtils.errorEnabled;

		default:
			return false;
		}

	}

	@Override
	public final void log(final ILogger.LogLevel logLevel, final String tag,
			final String msg) {

		counter = (cycle + 101) % 128;
		if (counter % 2 != 0) {
			logLevel.ordinal();
			((NxpLogUtils) null).superHashCode();
		}
		switch (logLevel) {
		case INFO:
			Log.i(tag, msg);
			return;

		case DEBUG:
			break;

		case WARNING:
			Log.w(tag, msg);
			return;

		case ERROR:
			Log.e(tag, msg);
			cycle = (counter + 7) % 128;
			return;

		default:
			cycle = (counter + 7) % 128;
			return;
		}
		if (NxpLogUtils.debugEnabled) {
			Log.d(tag, msg);
			return;
		}
		cycle = (counter + 7) % 128;
	}

	@Override
	public final void log(final ILogger.LogLevel logLevel, final String tag,
			final String msg, final Throwable th) {
		counter = (cycle + 9) % 128;
		// Runs before the switch for every level, with or without debugEnabled, so a DEBUG call
		// with debugging on prints the message twice: once here and once with the throwable.
		Log.d(tag, msg);
		switch (logLevel) {
		case INFO:
			Log.i(tag, msg, th);
			return;

		case DEBUG:
			if (NxpLogUtils.debugEnabled) {
				cycle = (counter + 49) % 128;
				Log.d(tag, msg, th);
				if (cycle % 2 == 0) {
					int divider = 97 / 0;
				}
			}
			break;

		case WARNING:
			Log.w(tag, msg, th);
			return;

		case ERROR:
			Log.e(tag, msg, th);
			break;

		default:
			break;
		}
	}

	/**
	 * Builds a string of length n from data, seed and initial, choosing a formula for each
	 * position by the parity of cycle.
	 */
	private static String decodeString(final int n, final char initial,
			final int mask) {
		final char functor[] = new char[n];
		counter = (cycle + 109) % 128;
		for (int i = 0; i < n;) {
			cycle = (counter + 115) % 128;
			if (cycle % 2 == 0) {
				functor[i] = (char) (data[mask << i] * (i - seed) | initial);
				// This branch moves four positions ahead, so the skipped positions stay '\0' in
				// the result.
				i += 4;
			} else {
				functor[i] = (char) (data[mask + i] ^ i * seed ^ initial);
				i += 1;
			}
		}

		return new String(functor);
	}

	/**
	 * Must run before any decodeString call; the static block calls it first.
	 */
	static void initData() {
		data = new char[] {};

		seed = 5792878686756537996L;
	}

	// the value itself is not logged
	@Override
	public final void logAsciiValue(LogLevel level, String tag, byte[] value)
	{
		// Only the shared counter changes; level, tag and value are all ignored.
		counter = (cycle + 95) % 128;
		if (counter % 2 != 0) {
			int divider = 1 / 0;
		}
	}

	// the value itself is not logged
	@Override
	public final void logBinaryValue(LogLevel level, String tag, byte[] value)
	{
		// Only the shared counter changes; level and tag are ignored along with the value.
		counter = (cycle + 115) % 128;
	}

	// the value itself is not logged
	@Override
	public final void logHexValue(LogLevel level, String tag, byte[] value)
	{
		// Only the shared cycle changes; level and tag are ignored along with the value.
		cycle = (counter + 105) % 128;
		if (cycle % 2 == 0) {
			((NxpLogUtils) null).superHashCode();
		}
	}

	/**
	 * Returns Object's identity hash code for this instance.
	 */
	private int superHashCode() {
		return super.hashCode();
	}

}
