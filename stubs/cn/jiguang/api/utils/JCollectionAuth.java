// Stand-in for the push SDK's privacy switch (the push SDK is not served): it keeps the flag.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {
  public static volatile Boolean auth;

  public static void setAuth(Context context, boolean enable) {
    auth = enable;
  }
}
