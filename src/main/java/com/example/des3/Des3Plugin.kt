/*
 * Exposes Triple DES encryption and decryption to Flutter over a method channel.
 * onAttachedToEngine registers this object as the handler, and onMethodCall dispatches by method
 * name to one of three helpers whose byte arrays go back through result.success. Each helper turns
 * the "key" argument into a 24-byte DESede key and runs a DESede/ECB/PKCS5Padding cipher. The two
 * encrypt paths Base64-encode the ciphertext, and decrypt expects that Base64 form as its input.
 */
package com.example.des3

import android.os.Build

import androidx.annotation.RequiresApi

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.File
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.DESedeKeySpec

class Des3Plugin: FlutterPlugin, MethodCallHandler {
  private lateinit var channel : MethodChannel
    // 密钥算法
  private val Algorithm = "DESede"
  //加解密算法/模式/填充方式
  private val Transformation="DESede/ECB/PKCS5Padding"

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The Dart side must open a channel with this exact name to reach onMethodCall.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter.awesome.des3plugin")
    channel.setMethodCallHandler(this)
  }

  /**
   * java.util.Base64, used by all three helpers, needs API 26 (Android O).
   */
  @RequiresApi(Build.VERSION_CODES.O)
  override fun onMethodCall(call: MethodCall, result: Result) {
    when{
      call.method.equals("getPlatformVersion")
      -> result.success("Android ${Build.VERSION.RELEASE}")
      call.method.equals("encrypt")
      -> {
        result.success(encrypt(call, result))
      }
      call.method.equals("decrypt")
      ->{
        result.success(decrypt(call, result))
      }
      call.method.equals("encryptData")
      ->{
        result.success(encryptData(call, result))
      }
      else -> result.notImplemented()
    }
  }

  @RequiresApi(Build.VERSION_CODES.O)
  private  fun encryptData(call: MethodCall, result: Result): ByteArray{
    // A missing or wrongly typed "key" or "data" fails the cast and throws, so result.success is
    // never reached.
    val arguments= call.arguments as Map<*, *>
    var key_arg=arguments["key"] as String // 获取方法中传递的key
    var data=arguments["data"] as ByteArray // 待加密数据
    var keyBytes=key_arg.toByteArray()
    // 密钥长度必须大于等于24位。当小于24时，主动填充至24
    var key= ByteArray(24)
    // The key is zero-padded or cut to 24 bytes, since DESedeKeySpec needs at least 24. A 10-byte
    // key leaves bytes 10 to 23 as zero, and a 30-byte key uses only its first 24 bytes.
    System.arraycopy(keyBytes,0,key,0,minOf(keyBytes.size, 24))
    // 返回专用于加解密的密码器
    var cipher = Cipher.getInstance(Transformation)
    // 根据密钥，对Cipher进行初始化 参数：【加解密状态】和【key】
    // 加密
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(Algorithm).generateSecret(DESedeKeySpec(key)))
    // PKCS5 padding rounds up to whole 8-byte blocks, so 5 bytes of input give 8 bytes of
    // ciphertext and 16 bytes give 24.
    val cryptData = cipher.doFinal(data)
    // 通过Base64进行编码输出
    val cryptText = Base64.getEncoder().encode(cryptData)
    return cryptText
  }

  @RequiresApi(Build.VERSION_CODES.O)
  private  fun encrypt(call: MethodCall, result: Result):ByteArray {
    val arguments= call.arguments as Map<*, *>
    var key_arg = arguments["key"] as String // 获取程序调用中传递过来的key

    var file_arg=arguments["filePath"] as String
    // Same as encryptData, except the plaintext comes from the file at "filePath" rather than from
    // a "data" argument.
    var data = FileUtil.readFile(File(file_arg)) // 读取要加密的文件，得到byte数组
    var keyBytes = key_arg.toByteArray()
    // 密钥长度必须大于等于24位。当小于24时，主动填充至24
    var key = ByteArray(24)
    System.arraycopy(keyBytes, 0, key, 0, minOf(keyBytes.size, 24))
    // 返回专用于加解密的密码器
    val cipher = Cipher.getInstance(Transformation)
    // 根据密钥，对Cipher进行初始化 参数：【加解密状态】和【key】
    // 加密
    cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(Algorithm).generateSecret(DESedeKeySpec(key)))
    val cryptData = cipher.doFinal(data)
    // 通过Base64进行编码输出
    val cryptText = Base64.getEncoder().encode(cryptData)
    return cryptText
  }


  @RequiresApi(Build.VERSION_CODES.O)
  private fun decrypt(call:MethodCall, result: Result):ByteArray {
    val arguments= call.arguments as Map<*, *>
    var key_arg=arguments["key"] as String // 获取方法中传递的key
    var data=arguments["data"] as ByteArray // 待解密数据
    var keyBytes=key_arg.toByteArray()
    // 密钥长度必须大于等于24位。当小于24时，主动填充至24
    var key= ByteArray(24)

    System.arraycopy(keyBytes,0,key,0,minOf(keyBytes.size, 24))

    val cipher = Cipher.getInstance(Transformation)
    // 根据密钥，对Cipher进行初始化 参数：【加解密状态】和【key】
    // 解密
    cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(Algorithm).generateSecret(DESedeKeySpec(key)))
    // "data" must hold Base64 text bytes as returned by encrypt, and the decoded length must be a
    // multiple of 8, or doFinal throws.
    val plainBytes = Base64.getDecoder().decode(data)
    val plainData  = cipher.doFinal(plainBytes)


    return plainData
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Detaching clears the handler so calls stop reaching this plugin.
    channel.setMethodCallHandler(null)
  }
}
