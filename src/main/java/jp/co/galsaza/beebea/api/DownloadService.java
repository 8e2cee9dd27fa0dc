package jp.co.galsaza.beebea.api;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;

import jp.co.galsaza.beebea.BeeBeaApplication;
import jp.co.galsaza.beebea.Constants;
import jp.co.galsaza.beebea.template.Template;
import jp.co.galsaza.beebea.template.TemplatePrefs;
import jp.co.galsaza.beebea.utils.ZipUtils;

public class DownloadService extends IntentService {
	final static String TAG = DownloadService.class.getSimpleName();
	private Gson mGson;
	
	public static void startDownloadingService(Context context) {
		context.startService(new Intent(context, DownloadService.class));
	}
	
	public DownloadService() {
		super(TAG);
		mGson = new GsonBuilder().create();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// call the service provider
		ServerApi provider = new ServerApi(DownloadService.this);
		try {
			// get data from server
			String jsonData = provider.getTemplateData();
			// Logs the raw server response at error level.
			Log.e(TAG, "Json string " + jsonData);
			// getTemplateData gives null when the request failed: that is the error below.
			if (jsonData == null) {
				throw new IOException("template not fetched");
			}
			// An empty body makes Gson return null, which isNeedDownload treats as "download".
			Template templateDownloaded = mGson.fromJson(jsonData, Template.class);
			Template templatePref = TemplatePrefs.getTemplatePrefs(this);
			
			// Check if download should be continued or not.
			boolean isNeedDownload = isNeedDownload(templateDownloaded, templatePref);
			Log.e(TAG, "isNeedDownload " + isNeedDownload);
			// Listeners are told whether a download will follow before any image work begins.
			sendBroadCastIsNeedDownload(isNeedDownload);
			if (isNeedDownload) {
				// If the zip download or its extraction fails, nothing is saved and the error is
				// broadcast, so the next launch downloads again.
				if (!provider.downloadImage()
						|| !ZipUtils.extractZip(DownloadService.this, ZipUtils.getDestinationZipFiles(), Constants.DESTINATIONAL_FOLDER_PATH)) {
					throw new IOException("images not downloaded or extracted");
				}
				// The stored path ends with a separator so callers can append file names to it
				// directly.
				TemplatePrefs.setPathToTemplateFile(DownloadService.this, Constants.DESTINATIONAL_FOLDER_PATH + File.separator);
				TemplatePrefs.setTemplatePrefs(this, templateDownloaded);
				sendBroadcastDownloadDone();
			} else {
				TemplatePrefs.setTemplatePrefs(this, templateDownloaded);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
			// Any failure, including a failed request, an unparsable response or images not
			// downloaded, ends with the error broadcast.
			// In that case the "done" broadcast is never sent.
			sendBroadcastGetTemplateError();
		}
	}

	private void sendBroadCastIsNeedDownload(boolean isNeedDownload) {
		BeeBeaApplication
		.get(this)
		.broadcastCommand(
				new String[] { DownloadCommand.CMD_IS_NEED_DOWNLOAD },
				new String[] { String.valueOf(isNeedDownload) });
	}
	
	private void sendBroadcastDownloadDone() {
		BeeBeaApplication
		.get(this)
		.broadcastCommand(
				new String[] { DownloadCommand.CMD_DOWNLOAD_DONE },
				new String[] { "" });
	}
	
	private void sendBroadcastGetTemplateError() {
		BeeBeaApplication
		.get(this)
		.broadcastCommand(
				new String[] { DownloadCommand.CMD_GET_TEMPLATE_ERROR },
				new String[] { "" });
	}

	// Validate if we need to download data from server.
	// We download if the update date differs or the destination directory does not exist
	private boolean isNeedDownload(Template tempJson, Template tempPref) {
		// Decision order: no server template, then a changed non-empty update date, then a missing
		// folder. Any one of these causes a download.
		boolean isNeedDownload = false;
		// We don't have data json from server, we download anyway
		if (tempJson == null) {
			return true;
		}
		// tempPref and its update date must be non-null here, or this line throws and the caller
		// broadcasts the error.
		String updateDatePref = tempPref.getUpdateDate();
		// We had data json from server, so we need continue validate
		String updateDateJson = tempJson.getUpdateDate();
		// Update date different -> server has new data, we need download
		if (!TextUtils.isEmpty(updateDateJson) && !updateDatePref.equals(updateDateJson)) {
			isNeedDownload = true;
		} else {
			// Otherwise check if we had a download before -> checking destination directory
			File directory = new File(Constants.DESTINATIONAL_FOLDER_PATH);
			if (!directory.exists()) {
				isNeedDownload = true;
			}
		}
		return isNeedDownload;
	}
}
