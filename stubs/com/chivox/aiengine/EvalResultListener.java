// Stand-in for the speech engine SDK (not served): where a session's results go.
package com.chivox.aiengine;

public interface EvalResultListener {
  void onError(String tokenId, EvalResult result);

  void onEvalResult(String tokenId, EvalResult result);

  void onBinResult(String tokenId, EvalResult result);

  void onVad(String tokenId, EvalResult result);

  void onSoundIntensity(String tokenId, EvalResult result);

  void onOther(String tokenId, EvalResult result);
}
