// Stand-in for the speech engine SDK (not served): where a session's audio comes from.
package com.chivox.aiengine;

import java.io.File;

public abstract class AudioSrc {
  /** The app feeds the audio itself. */
  public static class OuterFeed extends AudioSrc {
  }

  /** The device's microphone; there is none here, so it records nothing. */
  public static class InnerRecorder extends AudioSrc {
    public final RecordParam recordParam = new RecordParam();

    public static class RecordParam {
      public int duration = 60000, channel = 1, sampleBytes = 2, sampleRate = 16000;
      public File saveFile;
    }
  }
}
