/*
 * Fetches the template JSON and the template image zip over HTTP for DownloadService.
 * getTemplateData makes a blocking OkHttp call and returns the response body as text, or null when
 * the call throws. downloadImage streams a zip to the file path given by ZipUtils and reports
 * success as a boolean instead of throwing. Both calls block the calling thread, and
 * DownloadService makes them from its onHandleIntent worker.
 */
package jp.co.galsaza.beebea.api;

import android.content.Context;
import android.content.ContextWrapper;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import jp.co.galsaza.beebea.utils.ZipUtils;

public class ServerApi extends ContextWrapper {
	final static String TAG = ServerApi.class.getSimpleName();
	private final OkHttpClient mClient = new OkHttpClient();

	public ServerApi(Context base) {
		super(base);
	}

	private Response requestTemplate() throws IOException {
		mClient.cancel(null);
		Request request = new Request.Builder()
				.url("https://admin.app-builder.example/admin/html/user/sample_user/api/gettemplate").build();
		return mClient.newCall(request).execute();
	}

	/**
	 * A null result means the request or reading the body failed, and DownloadService turns it
	 * into its template error broadcast.
	 */
	public String getTemplateData() {
		String templateData = null;
		try {
			templateData = requestTemplate().body().string();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return templateData;
	}

	public boolean downloadImage() {
		return downloadImage("https://admin.app-builder.example/admin/html/user/sample_user/app_template/images.zip",
				ZipUtils.getDestinationZipFiles());
	}

	/**
	 * Returns true only when the whole stream was copied and both streams closed without an
	 * exception. Any failure, including a malformed URL, gives false.
	 */
	public boolean downloadImage(String url, String fileName) {
		boolean isDownloadSuccess = false;
		try {
			File f = new File(fileName);
			// Deleting first means that, if the connection fails before the output file is opened,
			// no earlier zip remains at that path to be extracted.
			if (f.exists()) {
				f.delete();
			}
			URL urlTemp = new URL(url);
			URLConnection conection = urlTemp.openConnection();
			conection.connect();

			// download the file
			InputStream input = new BufferedInputStream(urlTemp.openStream(), 8192);
			OutputStream output = new FileOutputStream(fileName);
			try {
				// Copies in 1024-byte chunks. read returns -1 at the end of the stream, and count
				// limits each write to the bytes actually read.
				byte data[] = new byte[1024];
				int count;
				while ((count = input.read(data)) != -1) {
					output.write(data, 0, count);
				}
				output.flush();
			} finally {
				// closing streams, also after a failed read or write
				output.close();
				input.close();
			}
			isDownloadSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
			isDownloadSuccess = false;
		}
		return isDownloadSuccess;
	}
}
