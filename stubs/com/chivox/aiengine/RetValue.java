// Stand-in for the speech engine SDK (not served): the result of an engine call, errId 0 for success.
package com.chivox.aiengine;

import org.json.JSONException;
import org.json.JSONObject;

public class RetValue {
  public int errId;
  public String error;

  public RetValue(int errId, String error) {
    this.errId = errId;
    this.error = error;
  }

  @Override
  public String toString() {
    try {
      return new JSONObject().put("errId", errId).put("error", error).toString();
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
