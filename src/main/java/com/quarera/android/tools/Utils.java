/*
 * Static helpers for device feedback, a Play services check, log upload, zipping, reading the tail
 * of a file as HTML, and sharing an invite. uploadLogs waits up to 10 s for logging to be ready
 * and flushes the logs. It then zips the chosen log folder into a temporary file with zip and
 * sends that file as a single-part multipart POST. The response is only logged, and the temporary
 * zip is deleted in finally. Errors in these helpers are logged, not thrown.
 */
package com.quarera.android.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Vibrator;
import android.support.v4.app.ShareCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.quarera.android.Quarera;
import com.quarera.cardprint.R;
import com.quarera.common.tool.ToolException;
import com.quarera.common.tool.ToolString;
import com.quarera.conf.Config;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.ReversedLinesFileReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Utils {

	private static final Logger LOG = LoggerFactory.getLogger(Utils.class);

	static Context context = Quarera.getAppContext();

	/**
	 * Chunk size in bytes used when reading files into the zip.
	 */
	private static final int BUFFER = 2048;

	/**
	 * Any Throwable from the service lookup or the vibration is only logged.
	 */
	public static void vibrate(int ms) {
		try {
			Vibrator v = (Vibrator) Quarera.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(ms);
		} catch (Throwable t) {
			LOG.error(ToolException.stack2string(t));
		}
	}

	/**
	 * Any status other than SUCCESS counts as unavailable.
	 */
	public static boolean isGooglePlayServiceAvailable() {
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(Quarera.getAppContext()) == ConnectionResult.SUCCESS;
	}

	public static void uploadLogs(boolean useOldLogs) {
		OutputStream os = null;
		InputStream is = null;
		FileInputStream fis = null;
		File zipFile = null;

		int maxTrials = 10;
		long start = System.currentTimeMillis();
		// Polls once a second for up to maxTrials * 1000 = 10,000 ms, then proceeds even if
		// logging is still not ready; an interrupt only cuts one sleep short.
		while (!Quarera.isLogReady() && System.currentTimeMillis() - start < maxTrials * 1000) {// max 10s
			try {
				LOG.debug("logging not ready yet...");
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// we did our best
			}
		}

		try {
			// The env parameter is "integration" in debug builds and "production" otherwise.
			URL url = new URL("https://log.photoprint.example/device_logs_push.php?deviceid=" + DeviceManager.getDeviceId()
					+ "&env=" + (Config.isDebug() ? "integration" : "production"));

			// Either the archived-log folder or the folder that holds the current log file.
			File logFolder = useOldLogs ? new File(Quarera.getLogOldFolderPath()) : new File(
					Quarera.getLogFilePath()).getParentFile();
			// A timestamped name in the app's files directory; the file is removed in finally
			// whether or not the upload succeeded.
			zipFile = new File(Quarera.getAppContext().getFilesDir().getPath(), "tmp_" + System.currentTimeMillis()
					+ ".zip");

			LOG.info("uploading " + zipFile + " to " + url);

			// Flushes first so that buffered log entries are inside the zip.
			Quarera.flushLogs();

			zip(logFolder, zipFile);

			URLConnection con = url.openConnection();
			con.setDoOutput(true);

			fis = new FileInputStream(zipFile);
			// The whole zip is held in memory, sized from available().
			byte[] buffer = new byte[fis.available()];
			fis.read(buffer);

			String field = "uploadedfile";
			// The header uses this string as is, while the Content-Type parameter drops its first
			// two dashes, so each body delimiter equals "--" plus the declared boundary, as
			// multipart requires.
			String boundary = "-----------------------------4664151417711";

			String requestContent = "";
			requestContent += boundary + "\r\n";

			requestContent += "Content-Disposition: form-data; name=\"" + field + "\"; filename=\"" + zipFile.getName()
					+ "\"\r\n";
			requestContent += "Content-Type: text/plain\r\n";

			// The blank line ends the part headers; the file bytes follow directly.
			requestContent += "\r\n";
			// all this is the header
			String header = requestContent;

			String footerContent = "";
			// CRLF ends the file data, and the boundary followed by "--" closes the body.
			footerContent += "\r\n";
			footerContent += boundary + "--\r\n";

			// this part is the footer
			String footer = footerContent;

			con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary.substring(2));

			// Convert the header content to bytes
			byte[] headerBytes = header.getBytes();

			byte[] footerBytes = footer.getBytes();
			// Header and footer are ASCII here, so their char counts match their byte counts; the
			// zip adds buffer.length bytes.
			int contentLength = header.length() + footer.length() + buffer.length;

			// Set the content-length
			con.setRequestProperty("Content-Length", String.valueOf(contentLength));

			// Write out the bytes of the content string to the stream.
			os = con.getOutputStream();
			os.write(headerBytes);

			int maxBufferSize = 1024;

			int cursor = 0;
			int bufferSize = maxBufferSize;

			// write the file content into the form in chunks
			do {
				// The last chunk is shrunk to what is left: 2500 bytes go out as 1024, 1024 and
				// 452. An empty zip writes one zero-length chunk and stops.
				if ((cursor + bufferSize) > buffer.length) {
					bufferSize = buffer.length - cursor;
				}
				os.write(buffer, cursor, bufferSize);

				cursor += bufferSize;

			} while (cursor < buffer.length);

			// write footer
			os.write(footerBytes);

			// Flush the stream
			os.flush();

			// and finally, read the server's response
			is = con.getInputStream();

			byte[] buf = new byte[512];
			int read = 0;

			StringBuffer response = new StringBuffer();
			do {
				// Reads in 512-byte pieces until read returns 0 or less; the text is only logged.
				read = is.read(buf);

				if (read > 0) {
					response.append((new String(buf, 0, read)));
					LOG.debug("upload result : " + new String(buf, 0, read));
				}
			} while (read > 0);

		} catch (Exception e) {
			LOG.warn(e.getClass().getSimpleName() + " : " + e.getMessage());
		} finally {
			// Each close has its own try, so a stream left null by an earlier failure does not
			// stop the others from closing or the zip from being deleted.
			try {
				os.close();
			} catch (Exception e) {
			}
			try {
				is.close();
			} catch (Exception e) {
			}
			try {
				fis.close();
			} catch (Exception e) {
			}

			if (zipFile != null && zipFile.exists()) {
				zipFile.delete();
			}
		}
	}

	/**
	 * Collects files with StorageManager.find and names each entry by file name only, without its
	 * folder path; failures are logged and every stream is closed quietly.
	 */
	public static void zip(File input, File output) {
		OutputStream os = null;
		ZipOutputStream zout = null;
		BufferedInputStream origin = null;
		try {
			os = new FileOutputStream(output);
			zout = new ZipOutputStream(new BufferedOutputStream(os));
			byte data[] = new byte[BUFFER];
			List<File> files = new ArrayList<File>();
			StorageManager.find(input, files);

			for (File f : files) {
				LOG.debug("Compress : " + f);
				FileInputStream fi = new FileInputStream(f);
				origin = new BufferedInputStream(fi, BUFFER);

				ZipEntry ze = new ZipEntry(f.getName());

				zout.putNextEntry(ze);
				int count;

				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					zout.write(data, 0, count);
				}

				// Closed per file; the quiet close in finally covers a file that failed mid-copy.
				origin.close();
			}
			// Closing writes the zip's central directory; without it the archive is incomplete.
			zout.close();
		} catch (Exception e) {
			LOG.warn(e.getClass().getSimpleName() + " : " + e.getMessage());
		} finally {
			IOUtils.closeQuietly(origin);
			IOUtils.closeQuietly(zout);
			IOUtils.closeQuietly(os);
		}
	}

	/**
	 * Reads backwards, so lines come newest first: up to nbLines lines, each followed by "<br/>"
	 * after an opening "<p>", stopping early at the first empty line. On failure it returns
	 * whatever was built so far, possibly an empty string.
	 */
	public static String tail(File file, int nbLines) {
		StringBuilder logstr = new StringBuilder();

		ReversedLinesFileReader reader = null;
		try {
			Charset cs = Charset.forName("UTF-8");
			reader = new ReversedLinesFileReader(file, 4096, cs);

			logstr.append("<p>");
			int i = 0;
			String line;
			while (i < nbLines && (line = reader.readLine()) != null && line.isEmpty() == false) {
				logstr.append(line + "<br/>");

				i++;
			}
		} catch (Throwable t) {
			ToolException.stack2string(t);
		} finally {
			IOUtils.closeQuietly(reader);
		}
		return logstr.toString();
	}

	/**
	 * Single-method callback that delivers one result of type E.
	 */
	public interface Callback<E> {
		public void onResult(E result);
	}

	/**
	 * Includes the referral code, upper-cased with Locale.US so the result does not depend on the
	 * device language, only when it is not blank. It rewrites the market: scheme URL into the
	 * store's https form and opens a share chooser.
	 */
	public static void inviteFriend(final Activity activity) {

		String message = ToolString.isNotBlank(Users.getUser().getReferralCode()) ? "Check out this cool app to print your phone's photos!\n"
				+ "Get 50% OFF your first order by using the code "
				+ Users.getUser().getReferralCode().toUpperCase(Locale.US)
				+ "."
				: "Check out this cool app to print your phone's photos!";

		message += "\n\n"
				+ Config.MARKET_URL.replaceAll("market://details\\?id=", "https://play.google.com/store/apps/details?id=");

		ShareCompat.IntentBuilder.from(activity).setType("text/plain")
				.setSubject("Print your phone's photos!")
				.setText((CharSequence) message)
				.setChooserTitle((CharSequence) Quarera.getAppContext().getString(R.string.tell_your_friends))
				.startChooser();
	}
}
