/*
 * Gathers helpers a component uses through an injected instance: toasts, logging, one reusable
 * progress dialog, alert dialogs, phone and id card checks, MD5 hashing, version comparison,
 * WeChat checks, money styling, date parsing and image loading off the main thread. The context is
 * the bean's root context, so dialogs and toasts belong to whatever component the instance was
 * injected into.
 */
package com.meldenix.rentcar.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.meldenix.rentcar.net.OkHttp;
import com.tencent.mm.sdk.openapi.IWXAPI;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 通用工具: 提示、对话框、校验、格式化
 */
@EBean
public class Utils {
	/** 微信支持分享到朋友圈的最低版本 */
	private static final int TIMELINE_SUPPORTED_SDK_INT = 0x21020001;

	@RootContext
	Context context;

	private ProgressDialog progress;

	public void showToast(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public void showLog(String msg) {
		Log.d("rentcar", msg);
	}

	/**
	 * Creates the dialog once and reuses it, so dismiss always hides the same dialog that the last
	 * show opened.
	 */
	public void showProgress() {
		if (progress == null) {
			progress = new ProgressDialog(context);
			progress.setMessage("加载中...");
		}
		progress.show();
	}

	public void dismiss() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	public void showDialog(String msg) {
		new AlertDialog.Builder(context).setMessage(msg).setPositiveButton("确定", null).show();
	}

	/**
	 * True for null, empty or whitespace-only text.
	 */
	public boolean isEmtity(String str) {
		return TextUtils.isEmpty(str) || str.trim().length() == 0;
	}

	public boolean isPhoneNumber(String phone) {
		// Eleven digits starting with 1: 13800000004 passes, 2380000000 fails.
		return phone != null && phone.matches("1\\d{10}");
	}

	public boolean isIdCard(String card) {
		// Fifteen digits, or seventeen digits plus a digit or X; 11010119900307 (14 digits) fails,
		// 11010119900307123X passes.
		return card != null && card.matches("\\d{15}|\\d{17}[\\dXx]");
	}

	public String toMD5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masks to 0..255 and pads, so each byte gives exactly two lowercase hex digits
				// and the result is 32 characters.
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void callPhone(String number) {
		context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
	}

	public String getVersion() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * @return true when newVer is newer than oldVer, comparing the dotted numbers one by one
	 */
	public boolean compareVersion(String oldVer, String newVer) {
		if (isEmtity(oldVer) || isEmtity(newVer)) {
			return false;
		}
		String[] olds = oldVer.split("\\.");
		String[] news = newVer.split("\\.");
		// Pads the shorter version with zeros: 1.2 against 1.2.1 compares 0 with 1 at the third
		// place and returns true, and equal versions return false. A part that is not a number
		// throws NumberFormatException.
		for (int i = 0; i < Math.max(olds.length, news.length); i++) {
			int o = i < olds.length ? Integer.parseInt(olds[i].trim()) : 0;
			int n = i < news.length ? Integer.parseInt(news[i].trim()) : 0;
			if (n != o) {
				return n > o;
			}
		}
		return false;
	}

	public boolean isInstalled(IWXAPI api) {
		return api.isWXAppInstalled();
	}

	public boolean isSupport(IWXAPI api) {
		return api.getWXAppSupportAPI() >= TIMELINE_SUPPORTED_SDK_INT;
	}

	public byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			// Recycles only after compress has written the pixels into the stream; the caller must
			// not use the bitmap afterwards.
			bmp.recycle();
		}
		return out.toByteArray();
	}

	public String buildTransaction(String type) {
		// Appends the current millis to the type to make an id; a null type gives the millis
		// alone.
		return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * Shows text followed by suffix, with [start, end) of text set off as the amount.
	 */
	public void setMoneyStyle(String text, int start, int end, TextView view, String suffix) {
		SpannableString span = new SpannableString(text + suffix);
		// Offsets count within text plus suffix; an index outside that range makes setSpan throw.
		span.setSpan(new ForegroundColorSpan(Color.RED), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new RelativeSizeSpan(1.2f), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		view.setText(span);
	}

	/**
	 * @param str yyyy-MM-dd HH:mm
	 * @return null when str is not such a time
	 */
	public Date strToDate(String str) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(str);
		} catch (ParseException e) {
			return null;
		}
	}

	public String timeToTen(int time) {
		// Pads a single digit for display: 7 gives 07, and 12 stays 12.
		return time < 10 ? "0" + time : String.valueOf(time);
	}

	/**
	 * Loads the image off the main thread and shows it once it is there.
	 */
	public void imageLoader(final String url, final ImageView view) {
		// Handler on the main looper, because the view may only be touched on the main thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Relative paths resolve against the server host, as requests do. Any failure is
				// only logged and the view keeps its image, while data that will not decode yields
				// a null bitmap, which clears the view.
				try (InputStream in = new URL(OkHttp.url(url)).openStream()) {
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					handler.post(new Runnable() {
						@Override
						public void run() {
							view.setImageBitmap(bitmap);
						}
					});
				} catch (Exception e) {
					showLog("图片加载失败 " + url + " " + e);
				}
			}
		}).start();
	}
}
