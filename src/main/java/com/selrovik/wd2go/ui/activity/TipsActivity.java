/*
 * Shows the tips page in the shared web-view activity. The URL is built from the configured
 * server, with a fixed fallback, before super.onCreate runs, and it is kept in a static field, so
 * later launches in the same process reuse it even if the configuration changes. getUrl passes it
 * to the base class.
 */
package com.selrovik.wd2go.ui.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.selrovik.wd2go.R;
import com.selrovik.wd2go.UrlConstant;
import com.selrovik.wd2go.WdFilesApplication;
import com.selrovik.wd2go.util.Log;

/**
 * This activity displays webpage in tips
 *
 */
public class TipsActivity extends WebActivity {

  private static final String tag = Log.getTag(TipsActivity.class);
  private static String tipsURL = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
      if (tipsURL == null) {
          String mionetServer = null;
          try {
              mionetServer = ((WdFilesApplication) getApplication()).getWdFileManager().getConfiguration().mionetServer;
          } catch (Exception e) {
              Log.i(tag, "onCreateOptionsMenu", e);
          }
          if (mionetServer == null) {
              mionetServer = "server.example:443";
          }
          tipsURL = UrlConstant.format("https://%s/wd2go/faq.jsp?" + UrlConstant.fixedKeyCode
                  + UrlConstant.JpUrl.BRAND_PARAMETER_FOR_CATALOG_WITH_AMP, mionetServer);
      }
    super.onCreate(savedInstanceState);
  }

  /**
   * Any menu item, including the up button, closes the screen.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
	  finish();
      return true;
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
      // The help menu is inflated only when there is no action bar; returning false in every other
      // case means no options menu is shown.
      if (noActionBar()) {
          try {
              MenuInflater menuInflater = getMenuInflater();
              menuInflater.inflate(R.menu.app_help_menu, menu);
              return true;
          } catch (Exception e) {
              Log.e(tag, "onCreateOptionsMenu", e);
          }
      }
      return false;
  }
  


@Override
protected String getUrl() {
  return tipsURL;
}

@Override
protected boolean isEnableScale() {
  return true;
}

@Override
protected String getHtmlString() {
  return null;
}

@Override
protected boolean isTipFile() {
  return true;
}

@Override
protected void onPause() {
    super.onPause();
}

}
