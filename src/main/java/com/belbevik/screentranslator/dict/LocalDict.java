/*
 * Looks words up in an offline dictionary through a native library, whose index and data files sit
 * in the directory passed to setup.
 */
package com.belbevik.screentranslator.dict;

import android.os.Bundle;

import com.belbevik.screentranslator.R;

public class LocalDict extends DictSource
{
  private static final String idx_file = "libsun_dict_e2c.idx.gz.so";
  private static final String dict_file = "libsun_dict_e2c.dict.gz.so";

  protected LocalDict()
  {
  }

  /**
   * The library must be loaded before init, because native methods cannot run until it is.
   * dict_path needs a trailing separator, since the file names are appended to it directly.
   */
  public void setup(String dict_path)
  {
    System.loadLibrary("ldict");
    StringBuilder sb = new StringBuilder();
    sb.append(dict_path).append(idx_file);
    String path_idx = sb.toString();
    sb = new StringBuilder();
    sb.append(dict_path).append(dict_file);
    String path_dict = sb.toString();

    init(path_idx, path_dict);
  }
  
  @Override
  public void finalize() {
    exit();
  }

  @Override
  public Bundle getResult(String key)
  {
    Bundle result = new Bundle();
    // getdef returns null for a missing word. Otherwise index 0 is the headword, index 1 the
    // pronunciation (shown as "[p]" only when non-empty) and index 2 the definition.
    String rs[] = getdef(key);

    if (rs == null) {
        result = gotError(R.string.msg_error_notfound);
    } else {
        result.putString(WordKey, rs[0]);
        if (rs[1] != null && !rs[1].isEmpty())
            result.putString(WordPronounce, "[" + rs[1] + "]");
        result.putString(WordDefine, rs[2]);
    }
    return result;
  }

  public native void init(String idx, String dict);
  public native void exit();
  public native String[] getdef(String key);
}
