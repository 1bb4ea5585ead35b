/*
 * Defines the shared contract for dictionary back ends. A factory builds and prepares one
 * implementation per Type, and each implementation answers getResult with a Bundle keyed by the
 * constants here. A result either holds word fields, holds ErrorOccured with a string resource ID,
 * or holds NoPopup plus the key when an outside app or the clipboard took the word.
 */
package com.belbevik.screentranslator.dict;

import android.content.Context;
import android.os.Bundle;

import com.belbevik.screentranslator.R;

public abstract class DictSource
{
  public final static int NETTIMEOUT = 5000;

  public static final String NoPopup = "NoPopup";
  public static final String ErrorOccured = "ErrorOccured";

  public static final String WordKey = "key";
  public static final String WordDefine = "def";
  public static final String WordPronounce = "pron";
  public static final String WordSentence = "sent";
  public static final String WordAudio = "audio";

  public static final String SentOrigin = "orig";
  public static final String SentTranslation = "trans";

  public enum Type
  {
    Local,
    ColorDict,
    BlueDict,
    DictCN,
    Clipboard,
  }

  /**
   * String resources listed in the same order as the Type constants, so the entry at a constant's
   * index is its label. A new Type needs an entry at the matching position.
   */
  public static int [] TypeName = {
          R.string.dictsource_local,
          R.string.dictsource_colordict,
          R.string.dictsource_bluedict,
          R.string.dictsource_dictcn,
          R.string.dictsource_clipboard,
  };

  /**
   * Each case runs the setup its class requires; DictCN needs none. The local dictionary is
   * pointed at the lib directory beside the app's files directory.
   */
  public static DictSource getInstance(Context context, Type source)
  {
    DictSource result = null;
    
    switch (source) {
    case Local:
    {
      LocalDict dict = new LocalDict();
      dict.setup(context.getFilesDir().getParent() + "/lib/");
      result = dict;
      break;
    }
    case ColorDict:
    {
      ColorDict cdict = new ColorDict();
      cdict.setup(context);
      result = cdict;
      break;
    }
    case DictCN:
    {
      result = new DictCN();
      break;
    }
    case BlueDict:
    {
      BlueDict bdict = new BlueDict();
      bdict.setup(context);
      result = bdict;
      break;
    }
    case Clipboard:
    {
      Clipboard cbd = new Clipboard();
      cbd.setup(context);
      result = cbd;
      break;
    }
    default: 
      result = null;
      break;
    }
    
    return result;
  }

  @Override
  public abstract void finalize();
  public abstract Bundle getResult(String key);

  /**
   * hint is a string resource ID, and the error bundle carries no other key.
   */
  public static Bundle gotError(int hint) {
    Bundle error = new Bundle();
    error.putInt(ErrorOccured, hint);
    return error;
  }

  public static Bundle noPopup(String key) {
    Bundle result = new Bundle();
    result.putBoolean(NoPopup, true);
    result.putString(WordKey, key);
    return result;
  }
}
