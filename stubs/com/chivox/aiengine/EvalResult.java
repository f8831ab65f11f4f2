// Stand-in for the speech engine SDK (not served): one result a session reports.
package com.chivox.aiengine;

public class EvalResult {
  private final String type, tokenId, text, recFilePath;
  private final boolean last;
  private final byte[] data;

  EvalResult(String type, boolean last, String tokenId, String text, byte[] data, String recFilePath) {
    this.type = type;
    this.last = last;
    this.tokenId = tokenId;
    this.text = text;
    this.data = data;
    this.recFilePath = recFilePath;
  }

  public String type() { return type; }

  public boolean isLast() { return last; }

  public String tokenId() { return tokenId; }

  public String text() { return text; }

  public byte[] data() { return data; }

  public String recFilePath() { return recFilePath; }
}
