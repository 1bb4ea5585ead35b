/*
 * Hands the looked-up word to an external dictionary app by starting a floating-search activity
 * sized to half the screen height, rather than building a definition here. The constructor fixes
 * the intent's action, bottom placement and margins once. setup must run before getResult, because
 * getResult reads the stored context and display.
 */
package com.belbevik.screentranslator.dict;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;

import com.belbevik.screentranslator.R;

public class BlueDict extends DictSource
{
  private Intent intent;
  private Context context;
  private Display display;
  
  /**
   * One Intent is reused for every lookup, so each call overwrites the height and query extras
   * left by the previous one. NEW_TASK lets startActivity work from a context that is not an
   * activity.
   */
  protected BlueDict()
  {
    intent = new Intent();
    intent.setAction("bluedict.intent.action.FLOATSEARCH");
    intent.putExtra("EXTRA_FULLSCREEN", false);
    intent.putExtra("EXTRA_GRAVITY", Gravity.BOTTOM);
    intent.putExtra("EXTRA_MARGIN_LEFT", 4);
    intent.putExtra("EXTRA_MARGIN_RIGHT", 4);
    intent.putExtra("EXTRA_MARGIN_TOP", 4);
    intent.putExtra("EXTRA_MARGIN_BOTTOM", 4);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  }

  public void setup(Context context)
  {
    this.context = context;
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    display = wm.getDefaultDisplay();
  }

  @Override
  public void finalize() {
    intent = null;
    context = null;
    display = null;
  }

  @Override
  public Bundle getResult(String key) 
  {
    int h;
    // getHeight is used below API 13 and getSize from then on; either way h is the full height in
    // pixels, so a 1280-pixel screen asks for a 640-pixel window.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
      h = display.getHeight();
    } else {
      Point sz = new Point();
      display.getSize(sz);
      h = sz.y;
    }
    intent.putExtra("EXTRA_HEIGHT", h / 2);
    intent.putExtra("EXTRA_QUERY", key);
    try {
      context.startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
      return gotError(R.string.msg_error_nobluedict);
    }
    return noPopup(key);
  }
}
