/*
 * Copies the word to the system clipboard and reports that no popup is needed; setup must run
 * first to obtain the clipboard service.
 */
package com.belbevik.screentranslator.dict;

import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;

public class Clipboard extends DictSource
{
  private ClipboardManager cm;
  
  protected Clipboard()
  {
  }

  public void setup(Context context)
  {
    cm = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
  }

  @Override
  public void finalize() 
  {
    cm = null;
  }

  @Override
  public Bundle getResult(String key)
  {
    cm.setText(key);
    return noPopup(key);
  }
}
