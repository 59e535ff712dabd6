/*
 * Collects diagnostic data when the broadcast arrives and uploads it on a background thread as a
 * multipart POST. onReceive fills a LogFileUpload with query parameters, then starts it on a new
 * thread. When the task builds its request, LogFileEntity assembles the whole body in memory:
 * base64 text fields first, then the recent logcat lines captured from a child process, then the
 * closing boundary. Completion is reported back to this receiver, which ignores the result.
 */
package com.talnemex.baselib.recievers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.talnemex.baselib.R;
import com.talnemex.baselib.app.ApplicationBase;
import com.talnemex.utils.Email;
import com.talnemex.utils.Gender;
import com.talnemex.utils.LogTv;
import com.talnemex.utils.PreferenceUtil;
import com.talnemex.utils.StreamBuffer;
import com.talnemex.utils.Util;
import com.talnemex.utils.http.OnDataLoadReadyListener;
import com.talnemex.utils.http.tasks.HttpTaskDownload;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.AbstractHttpEntity;

public class FeedbackReciever extends BroadcastReceiver implements OnDataLoadReadyListener {

	/**
	 * Sent as the email parameter only for automatic reports, when the broadcast carries no
	 * "value" extra.
	 */
	private static final String AUTO_EMAIL = "bugs@feedback.example";
	private static final String AUTO_USERTEXT = "'#Dev-Mode";
	
	public FeedbackReciever(Context ctx) {
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Any failure while preparing, such as the package lookup, ends here with no thread
		// started, so the report is silently dropped.
		try {
			ApplicationBase app = ApplicationBase.getInstance();
			// This receiver is the ready listener, so the task's completion callback arrives in
			// onDownloadComplete.
			final LogFileUpload log_task = new LogFileUpload(app.getString(R.string.send_log_url));
			log_task.setOnReadyListener(this);
			
			final String hash = intent.getStringExtra("value");
			
			// A missing or empty "value" extra marks an automatic dev-mode report. The fixed text
			// becomes the body's user_text field, the fixed address replaces the user's email, and
			// no hash is sent.
			if (TextUtils.isEmpty(hash)) {
				log_task.setUserText(AUTO_USERTEXT);
				log_task.addGetParam("email", AUTO_EMAIL);
			} else {
				log_task.addGetParam("hash", hash);
				
				Email email = app.getEmail();
				// Email and gender are added only when valid, so invalid ones are left out of the
				// query rather than sent.
				if (email.isValid()) {
					log_task.addGetParam("email", email.toString());
				}
				
				Gender gender = app.getGender();
				if (gender.isValid()) {
					log_task.addGetParam("gender", gender.toString());
				}
			}
			
			
			final PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			// For example, version name "1.2" with versionCode 15 gives "1.2(15)".
			final String appversion = Util.getVersionName(app) + "(" + String.valueOf(pi.versionCode) +")";
			
			log_task.addGetParam("did", app.getDeviceId_2());
			log_task.addGetParam("appversion", appversion);
			log_task.addGetParam("appname", app.getAppName());
			log_task.addGetParam("storefront", app.getStoreFront());
			log_task.addGetParam("language", app.getLanguage());
			log_task.addGetParam("platform", app.getPlatform());
			
			String device = PreferenceUtil.getString("device");
			// The device parameter is sent only when a non-empty "device" preference has been
			// stored.
			if (!TextUtils.isEmpty(device)) {
				log_task.addGetParam("device", device);
			}
			
			// The upload runs off the receiver's thread because building the request reads logcat
			// and then does network I/O.
			new Thread(log_task).start();
		} catch (Throwable e) {
		}
	}

	@Override
	public void onDownloadComplete(int statusCode, HttpResponse resp, InputStream is, Bundle extras) {
		// do nothing
	}
	
	private static final int DEFAULT_LOGCAT_LINES = 2000;
	/**
	 * "-t 2000" dumps only the latest 2000 lines and exits instead of following the log, so
	 * reading the process output reaches an end.
	 */
	private static final String[] CMD_LOGCAT = {"logcat", "-t", String.valueOf(DEFAULT_LOGCAT_LINES), "-v", "time", "brief"};
	
	private static final class LogFileUpload extends HttpTaskDownload {
		
		private String mUserText;
		
		private LogFileUpload(String url) {
			super(url, null);
			setPostParams(null);
		}
		
		private void setUserText(String text) {
			mUserText = text;
		}
		
		@Override
		protected HttpRequestBase onCreateHttpRequest() {
			HttpPost http_req = null;
			
			try {
				// This relies on the base class creating an HttpPost. Any other type makes the
				// cast throw, and the method returns null.
				http_req = (HttpPost) super.onCreateHttpRequest();
				// The entity constructor runs logcat and buffers the whole body at this point, so
				// the capture happens when the request is built, not when the broadcast arrived.
				http_req.setEntity(new LogFileEntity(mUserText));
			} catch (Throwable e) {
				http_req = null;
			}
			
			return(http_req);
		}
		
	}
	
	// Multipart body: user text, device header and the recent logcat output as a file
	private static final class LogFileEntity extends MultipartEntity {
		
		/**
		 * The parts are written in a fixed order: user_text (skipped when empty), the dev_data log
		 * header, and then the file part.
		 */
		public LogFileEntity(String userText) throws IOException {
			writeBase64Param("user_text", userText);
			writeBase64Param("dev_data", LogTv.createLogHeader(new StringBuilder(4000), ApplicationBase.getInstance()).toString());
			
			final Process proc = Runtime.getRuntime().exec(CMD_LOGCAT);
			
			writeFileHeader("user_log_file", "tvlog.txt");
			// Copies the process's standard output into the buffer until the stream ends, which
			// the -t option guarantees.
			mData.Read(proc.getInputStream());
			
			// The file content is followed by CRLF and then "--boundary--", which terminates the
			// multipart body.
			mData.writeASCII("\r\n--");
			mData.writeASCII(mBoundary);
			mData.writeASCII("--\r\n");
			mData.flush();
		}
	}
	
	/**
	 * The body is fully buffered in mData, so its length is known and writeTo can replay it any
	 * number of times, which is why it reports repeatable and not streaming.
	 */
	private static class MultipartEntity extends AbstractHttpEntity {
		
		/**
		 * For example, an elapsed time of 1295 ms is "zz" in base 36, giving the boundary
		 * "{{{zz}}}".
		 */
		protected final String mBoundary = "{{{" + Long.toString(SystemClock.elapsedRealtime(), 36) + "}}}";
		protected final StreamBuffer mData = new StreamBuffer(65536);
		
		public MultipartEntity() {
			// The header must carry the same boundary string that startField and the terminator
			// write.
			setContentType("multipart/form-data; charset=utf-8; boundary=" + mBoundary);
		}

		@Override
		public long getContentLength() {
			// The size is only final once the subclass constructor has finished writing the body.
			return mData.size();
		}
		
		@Override
		public boolean isRepeatable() {
			return true;
		}

		@Override
		public boolean isStreaming() {
			return false;
		}

		@Override
		public InputStream getContent() {
			return null;
		}

		@Override
		public void writeTo(OutputStream outstream) throws IOException {
			mData.writeTo(outstream);
			outstream.flush();
		}
		
		/**
		 * Writes "--boundary" and CRLF and opens the Content-Disposition header. The caller must
		 * write the field name and the closing quote.
		 */
		public void startField() throws IOException {
			mData.writeASCII("--");
			mData.writeASCII(mBoundary);
			mData.writeASCII("\r\nContent-Disposition: form-data; name=\"");
		}
		
		@SuppressLint({ "NewApi", "InlinedApi" })
		public void writeBase64Param(String name, String value) throws IOException {
			// An empty or null value leaves the field out entirely instead of writing an empty
			// part.
			if (!TextUtils.isEmpty(value)) {
				startField();
				
				mData.writeASCII(name);
				mData.writeASCII("\"\r\n\r\n");
				// Flag 0 is Base64.DEFAULT, which wraps the output into lines. The bytes come from
				// the platform default charset.
				mData.write(Base64.encode(value.getBytes(), 0));
				
				mData.writeASCII("\r\n");
			}
		}
		
		/**
		 * Writes a text/plain file part header. The caller writes the raw content afterwards and
		 * must then terminate the body.
		 */
		public void writeFileHeader(String fieldName, String fileName) throws IOException {
			startField();
			
			mData.writeASCII(fieldName);
			mData.writeASCII("\"; filename=\"");
			mData.writeASCII(fileName);
			mData.writeASCII("\"\r\nContent-Type: text/plain\r\n\r\n");
		}
	}

}
