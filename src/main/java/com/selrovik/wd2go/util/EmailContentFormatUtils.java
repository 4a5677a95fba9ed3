/*
 * Builds the HTML body of an email that lists files. It reads the bundled email.html asset, fills
 * %year% with the current year and fills %fileInfo% with one row per EmailLinkInfo.
 */
package com.selrovik.wd2go.util;

import android.content.Context;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.model.EmailLinkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.List;

public class EmailContentFormatUtils {

	private static final String TAG = Log.getTag(EmailContentFormatUtils.class);
	
	/**
	 * Both the file name and the download label link to %fileLink%; each %...% token is replaced
	 * per file.
	 */
	private static String emailRowFormat = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<b><a href=\"%fileLink%\"><font color=\"#5C5CFF\">%fileName%</font></a>&nbsp;&nbsp;&nbsp;&nbsp;<font color=\"#5C5CFF\">%fileSize%</font>&nbsp;&nbsp;&nbsp;&nbsp;<a href=\"%fileLink%\"><font color=\"#5C5CFF\">%download%</font></a></b><br/><br/>";
	
	private static String emailRowNotLinkFormat = "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<b>%fileName%</font>&nbsp;&nbsp;&nbsp;&nbsp;<font color=\"#5C5CFF\">%fileSize%</font></b><br/><br/>";
	
	public static String buildEmailLinkTemplete(Context context, List<EmailLinkInfo> emailLinkInfos) {
		InputStream in = null;
		ByteArrayOutputStream os = null;
		String html = null;
		try {
			StringBuilder fileInfoBuilder = new StringBuilder();
			String year = "" + Calendar.getInstance().get(Calendar.YEAR);
			in = context.getAssets().open("email.html");
			os = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
			    os.write(buffer, 0, len);
			}
			html = os.toString("utf-8");
			html = html.replace("%year%", year);
			// With a null or empty list, %fileInfo% stays unreplaced in the returned html.
			if (emailLinkInfos != null && !emailLinkInfos.isEmpty()) {
				for (EmailLinkInfo linkInfo : emailLinkInfos) {
					String fileName = linkInfo.getFileName();
					String fileLink = linkInfo.getFileLink();
					String fileSize = linkInfo.getFileSize();
					String rowFormat = null;
					// Files with no link get the plain row with only name and size.
					if (StringUtils.isEmpty(fileLink)) {
						rowFormat = emailRowNotLinkFormat.replace("%fileName%", fileName)
								.replace("%fileSize%", fileSize);
					} else {
						rowFormat = emailRowFormat.replace("%fileLink%", fileLink)
								.replace("%fileName%", fileName)
								.replace("%fileSize%", fileSize)
								.replace("%download%", context.getString(R.string.edit_download_tab));
					}
					fileInfoBuilder.append(rowFormat);
				}
				if (fileInfoBuilder.length() > 0 && html.length() > 0) {
					html = html.replace("%fileInfo%", fileInfoBuilder.toString());
				}
			}
		} catch (Exception e) {
			// html is assigned step by step, so on failure the caller gets null if the asset was
			// not read, or the template with only some tokens filled. A null name or size makes
			// replace throw and lands here.
			Log.e(TAG, "buildEmailLinkTemplete exception ", e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
			}
		}
		return html;
    }
}
