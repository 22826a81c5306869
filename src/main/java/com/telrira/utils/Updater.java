/*
 * Asks an update server, named by the app's UPDATE_URL metadata, for the latest version and
 * download URL, and reports the outcome through an UpdateInterface. The HTTP answer is handled on
 * the main looper. A failed request or unreadable JSON calls onFail, and a version not newer than
 * ver calls onContinue. A newer one shows a dialog whose buttons call onSuccess after opening the
 * URL, or onCancel.
 */
package com.telrira.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONObject;

public class Updater {

	// 向更新服务器查询最新版本，结果经listener回调
	public static void checkUpdate(RequestParams params, final String ver, final Context context,
			final UpdateInterface listener) throws PackageManager.NameNotFoundException {
		String updateUrl = context.getPackageManager().getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA).metaData.getString("UPDATE_URL");

		// Delivering the response to the main looper lets the handler build and show an
		// AlertDialog, which must happen on the UI thread.
		new AsyncHttpClient().get(updateUrl, params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				final String version, url;
				boolean newer;
				try {
					JSONObject json = new JSONObject(new String(responseBody, "UTF-8"));
					version = json.getString("version");
					url = json.getString("url");
					// A NumberFormatException from compareVersion also lands in the catch, so a
					// version like "latest" gives onFail; equal versions give onContinue.
					newer = compareVersion(version, ver) > 0;
				} catch (Exception e) {
					e.printStackTrace();
					listener.onFail();
					return;
				}
				if (!newer) {
					listener.onContinue();
					return;
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle("Update");
				builder.setMessage("A new version " + version + " is available.");
				builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						listener.onSuccess();
					}
				});
				builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onCancel();
					}
				});
				// Not cancelable, so back or an outside tap cannot close the dialog without one of
				// the two button callbacks firing.
				builder.setCancelable(false);
				builder.show();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
				listener.onFail();
			}
		});
	}

	// 按点分的各段数字比较版本号，如1.0.10比1.0.9新
	private static int compareVersion(String a, String b) {
		String[] pa = a.split("\\."), pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			// Missing parts count as 0, so "1.0" against "1.0.0" gives 0, and "2.0" against
			// "1.0.9" returns 1 at the first part.
			int x = i < pa.length ? Integer.parseInt(pa[i]) : 0;
			int y = i < pb.length ? Integer.parseInt(pb[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}
}
