/*
 * Adds the app's three plugins to a Flutter engine in a fixed order: the des3 encryption plugin,
 * the speech engine plugin, then the S3 transfer plugin.
 */
package io.flutter.plugins;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the plugins the app bundles with its Flutter engine.
 */
@Keep
public final class GeneratedPluginRegistrant {
  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    flutterEngine.getPlugins().add(new com.example.des3.Des3Plugin());
    flutterEngine.getPlugins().add(new com.example.chivox_aiengine.ChivoxAienginePlugin());
    flutterEngine.getPlugins().add(new com.norvilio.s3flutter.aws_s3.AwsS3Plugin());
  }
}
