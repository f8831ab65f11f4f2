/*
 * Bridges Flutter to Amazon S3: a method channel takes upload, download and cancel calls, and an
 * event channel streams progress for each object key. Each call parses a JSON string of bucket,
 * region and temporary credentials, starts a transfer, and keeps its Flutter result under the
 * object key in parentResultMap, while onListen keeps the stream sink under the same key in
 * eventsMap. TransferManager events go through onProgressChanged into _handler on the main looper,
 * which feeds the sink, answers the stored result and clears the key. Uploads without a customer
 * key use TransferUtility and its Transfer listener instead. fileSize, _bytesTransferred and the
 * part counters are single fields shared by every transfer.
 */
package com.norvilio.s3flutter.aws_s3;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.amazonaws.mobileconnectors.s3.transfermanager.Copy;
import com.amazonaws.mobileconnectors.s3.transfermanager.PersistableTransfer;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.mobileconnectors.s3.transfermanager.internal.S3ProgressListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.SSECustomerKey;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.KeyGenerator;

import org.json.JSONObject;

/**
 * AwsS3Plugin
 */
public class AwsS3Plugin implements FlutterPlugin, MethodChannel.MethodCallHandler, EventChannel.StreamHandler {
    private static final String TAG = "awsS3Plugin";

    /**
     * The Dart side must open its channels with exactly these names; calls on any other name never
     * reach this plugin.
     */
    private static final String CHANNEL = "com.example.s3Flutter/aws_s3";
    private static final String STREAM = "com.example.s3Flutter/uploading_status";

    private EventChannel eventChannel;
    private MethodChannel methodChannel;
    private Context mContext;

    private KeyGenerator keyGenerator;
    /**
     * Denominator for progress fractions: the object's content length for downloads, the local
     * file length for customer-key uploads. A transfer started later replaces the value used for
     * earlier ones.
     */
    private long fileSize = 0;
    /**
     * All three maps are keyed by the S3 object key, so one key has at most one result, one sink
     * and one running upload at a time.
     */
    private Map<String, EventChannel.EventSink> eventsMap = new HashMap<>();
    private Map<String, MethodChannel.Result> parentResultMap = new HashMap<>();
    private Map<String, Upload> uploadMap = new HashMap<>();

    /**
     * Called once a key's result has been answered, so later events for that key find no result or
     * sink and are only logged; removing an absent key does nothing.
     */
    private void clearMapKey(String key) {
        eventsMap.remove(key);
        parentResultMap.remove(key);
        uploadMap.remove(key);
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        whenAttachedToEngine(flutterPluginBinding.getApplicationContext(), flutterPluginBinding.getBinaryMessenger());
    }

    /**
     * Creates both channels on the given messenger and registers this object as handler of each;
     * it must run before any call or stream subscription can arrive.
     */
    private void whenAttachedToEngine(Context context, BinaryMessenger messenger) {
        this.mContext = context;
        methodChannel = new MethodChannel(messenger, CHANNEL);
        eventChannel = new EventChannel(messenger, STREAM);
        eventChannel.setStreamHandler(this);

        methodChannel.setMethodCallHandler(this);

        // If AES is unavailable the exception is only printed and keyGenerator stays null;
        // attachment still completes.
        try {
            keyGenerator = KeyGenerator.getInstance("AES");
            keyGenerator.init(256, new SecureRandom());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "whenAttachedToEngine");
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        // Handlers are unregistered before the channel references are dropped; running transfers
        // and the three maps are left as they are.
        this.mContext = null;
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
        eventChannel.setStreamHandler(null);
        eventChannel = null;
        Log.d(TAG, "onDetachedFromEngine");
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        Log.i(TAG, "onMethodCall:" + call.method);
        final String key;
        switch (call.method) {
            case "cancel":

                // The argument is the object key of an upload. Aborting it answers the upload's
                // stored result with error "8" and ends its stream; the cancel call gets null.
                Object arguments = call.arguments();
                if (arguments instanceof String) {
                    Upload runningUpload = uploadMap.get(arguments);
                    if (runningUpload != null) {
                        runningUpload.abort();
                        uploadMap.remove(arguments);
                        handlerError((String) arguments, "canceled");
                    }
                }
                result.success(null);
                break;
            case "downloadS3File":
                // customerKey is optional; when it is null or empty the download runs without a
                // customer encryption key.
                final String filePath = call.argument("filePath");
                final String downloadKey = call.argument("key");
                final String customerKey = call.argument("customerKey");

                Log.d(TAG, "onMethodCall: " + filePath);
                final String downloadAwsJson = call.argument("aws_json");
                try {
                    // A missing credentials object makes optJSONObject return null and the next
                    // lines throw, which the catch below turns into handlerError; a missing bucket
                    // or region becomes an empty string.
                    JSONObject jsonO = new JSONObject(downloadAwsJson);
                    final AwsTokenBean awsTokenBean = new AwsTokenBean();
                    awsTokenBean.bucket = jsonO.optString("bucket");
                    awsTokenBean.region = jsonO.optString("region");
                    awsTokenBean.cdn_domain = jsonO.optString("cdn_domain");

                    AwsTokenBean.CredentialsBean credentialsBean = new AwsTokenBean.CredentialsBean();
                    credentialsBean.expire = jsonO.optJSONObject("credentials").optInt("expire");
                    credentialsBean.key = jsonO.optJSONObject("credentials").optString("key");
                    credentialsBean.secret = jsonO.optJSONObject("credentials").optString("secret");
                    credentialsBean.token = jsonO.optJSONObject("credentials").optString("token");

                    awsTokenBean.credentials = credentialsBean;
                    Log.e("dashu", "awsTokenBean.bucket=" + awsTokenBean.bucket + ", key=" + downloadKey);

                    final AmazonS3Client s3Client = AwsUtil.getS3Client(awsTokenBean, Region.getRegion(awsTokenBean.region));
                    final TransferManager tm = new TransferManager(s3Client);

                    // Stored before the transfer starts so that handler events for downloadKey can
                    // answer this call.
                    parentResultMap.put(downloadKey, result);

                    final GetObjectRequest getObjectRequest = new GetObjectRequest(awsTokenBean.bucket, downloadKey);

                    // The same customer key is copied into the metadata request below, because S3
                    // needs the key to read metadata of an object encrypted with it.
                    if (customerKey != null && customerKey.length() > 0) {
                        final SSECustomerKey customerEncryptionKey = new SSECustomerKey(customerKey);
                        getObjectRequest.setSSECustomerKey(customerEncryptionKey);
                    }

                    // Download progress goes through the same onProgressChanged as uploads, tagged
                    // with downloadKey, so _handler treats both kinds of transfer alike.
                    getObjectRequest.setGeneralProgressListener(new ProgressListener() {
                        @Override
                        public void progressChanged(ProgressEvent progressEvent) {
                            Log.d(TAG, "setGeneralProgressListener: progressChanged" + progressEvent);
                            AwsS3Plugin.this.onProgressChanged(progressEvent, downloadKey);
                        }
                    });

                    // The metadata fetch and waitForCompletion block, so they run on a new thread;
                    // onMethodCall returns at once and the Flutter result is answered later from
                    // _handler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The object's size, so that progress is a fraction of this download
                                GetObjectMetadataRequest metadataRequest = new GetObjectMetadataRequest(awsTokenBean.bucket, downloadKey);
                                metadataRequest.setSSECustomerKey(getObjectRequest.getSSECustomerKey());
                                // fileSize is set before the download starts, so fractions divide
                                // by the object's full length, e.g. 300 of 1200 bytes gives 0.25.
                                fileSize = s3Client.getObjectMetadata(metadataRequest).getContentLength();
                                tm.download(getObjectRequest, new File(filePath)).waitForCompletion();
                                System.out.println("Object content: .");
                            } catch (Exception e) {
                                e.printStackTrace();
                                System.out.println("Object content: getObject e=" + e);
                                // Any failure, including the metadata request, reaches Dart as an
                                // error on the stored result and ends the key's stream.
                                handlerError(downloadKey, e.getMessage());
                            }
                            // Runs after success and after failure, releasing the TransferManager
                            // that each download creates for itself.
                            tm.shutdownNow();
                        }
                    }).start();

                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("'downloadS3File'", "onMethodCall: exception: " + e);
                    handlerError(downloadKey, e.getMessage());
                }
                break;

            case "uploadToS3":
                final String uploadFilePath = call.argument("filePath");
                final String uploadCustomerKey = call.argument("customerKey");

                Log.d(TAG, "onMethodCall: " + uploadFilePath);
                key = call.argument("key");
                final String aws_json = call.argument("aws_json");

                // Without a customer key the upload goes through TransferUtility; the result is
                // stored first because a parse failure in commonUpload reports through
                // handlerError, which finds the result by key.
                if (uploadCustomerKey == null || uploadCustomerKey.isEmpty()) {
                    parentResultMap.put(key, result);
                    commonUpload(aws_json, result, key, uploadFilePath);
                    return;
                }

                try {
                    // Same parsing as the download path, except that cdn_domain is not read.
                    JSONObject jsonO = new JSONObject(aws_json);
                    final AwsTokenBean awsTokenBean = new AwsTokenBean();
                    awsTokenBean.bucket = jsonO.optString("bucket");
                    awsTokenBean.region = jsonO.optString("region");

                    AwsTokenBean.CredentialsBean credentialsBean = new AwsTokenBean.CredentialsBean();
                    credentialsBean.expire = jsonO.optJSONObject("credentials").optInt("expire");
                    credentialsBean.key = jsonO.optJSONObject("credentials").optString("key");
                    credentialsBean.secret = jsonO.optJSONObject("credentials").optString("secret");
                    credentialsBean.token = jsonO.optJSONObject("credentials").optString("token");

                    awsTokenBean.credentials = credentialsBean;

                    final AmazonS3Client s3Client = AwsUtil.getS3Client(awsTokenBean, Region.getRegion(awsTokenBean.region));
                    final TransferManager tm = new TransferManager(s3Client);

                    final File file = new File(uploadFilePath);
                    // A missing file has length 0, and double division by 0 then gives infinity or
                    // NaN as the progress fraction.
                    fileSize = file.length();
                    PutObjectRequest putObjectRequest = new PutObjectRequest(awsTokenBean.bucket, key, file);
                    SSECustomerKey customerEncryptionKey = null;
                    if (uploadCustomerKey != null && !uploadCustomerKey.isEmpty()) {
                        customerEncryptionKey = new SSECustomerKey(uploadCustomerKey);
                    }

                    if (customerEncryptionKey != null) {
                        Log.i(TAG, "SSECustomerKey 设置256key==" + customerEncryptionKey.getKey().length());
                        putObjectRequest.setSSECustomerKey(customerEncryptionKey);
                    }

                    // The shared byte total and part counters are reset before this upload begins,
                    // so they count only its events unless another transfer runs at the same time.
                    _bytesTransferred = 0;
                    partCount = 0;
                    partCountCompleted = 0;

                    // tm.upload starts the transfer at once and the maps are filled after it; this
                    // works because _handler handles its messages on the main thread, where
                    // Flutter delivers this call, only after onMethodCall returns.
                    final Upload upload = tm.upload(putObjectRequest, new UploadProgressListener(result, key));
                    uploadMap.put(key, upload);
                    parentResultMap.put(key, result);

                    System.out.println("Object created.");

                    // A separate thread waits for the upload, then copies the object onto itself
                    // with the customer key as both source and destination key. The copy has no
                    // progress listener, so its failure is only printed; the Dart result is
                    // answered by the upload's events, not by this copy.
                    if (customerEncryptionKey != null) {
                        final SSECustomerKey finalCustomerEncryptionKey = customerEncryptionKey;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                try {
                                    upload.waitForCompletion();
                                    CopyObjectRequest copyObjectRequest = new CopyObjectRequest(awsTokenBean.bucket, key, awsTokenBean.bucket, key);
                                    copyObjectRequest.setSourceSSECustomerKey(finalCustomerEncryptionKey);
                                    copyObjectRequest.setDestinationSSECustomerKey(finalCustomerEncryptionKey);

                                    Copy copy = tm.copy(copyObjectRequest);
                                    copy.waitForCompletion();
                                    System.out.println("Copy complete.");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    System.out.println("Copy waitForCompletion e=" + e);
                                }
                                // Runs after both outcomes, releasing this upload's
                                // TransferManager.
                                tm.shutdownNow();
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "onMethodCall: exception: " + e);
                    handlerError(key, e.getMessage());
                }
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    /**
     * Posts a failure to _handler instead of answering the result directly, so errors from worker
     * threads are answered on the main thread after messages already queued. A null errorMsg is
     * left out of the bundle and appears as null in the error text.
     */
    void handlerError(String key, String errorMsg) {
        // 8 is handled as a failure by _handler
        Message msg = Message.obtain(_handler, ProgressEvent.FAILED_EVENT_CODE);
        msg.obj = "0";
        Bundle data = new Bundle();
        data.putString("key", key);
        if (errorMsg != null) {
            data.putString("errorMsg", errorMsg);
        }
        msg.setData(data);
        _handler.sendMessage(msg);
        Log.d(TAG, "handlerError:" + msg.what);
    }

    /**
     * Uploads through TransferUtility, whose Transfer listener answers the result itself rather
     * than through _handler; the empty ObjectMetadata and null canned ACL add no extra headers or
     * access setting.
     */
    void commonUpload(String aws_json, MethodChannel.Result result, String key, String filePath) {
        Log.d(TAG, "onMethodCall: " + filePath);
        try {
            JSONObject jsonO = new JSONObject(aws_json);

            AwsTokenBean awsTokenBean = new AwsTokenBean();
            awsTokenBean.bucket = jsonO.optString("bucket");
            awsTokenBean.region = jsonO.optString("region");

            AwsTokenBean.CredentialsBean credentialsBean = new AwsTokenBean.CredentialsBean();
            credentialsBean.expire = jsonO.optJSONObject("credentials").optInt("expire");
            credentialsBean.key = jsonO.optJSONObject("credentials").optString("key");
            credentialsBean.secret = jsonO.optJSONObject("credentials").optString("secret");
            credentialsBean.token = jsonO.optJSONObject("credentials").optString("token");

            awsTokenBean.credentials = credentialsBean;

            TransferUtility transferUtility = AwsUtil.getTransferUtility(mContext, awsTokenBean);
            File file = new File(filePath);
            transferUtility.upload(awsTokenBean.bucket, key, file, new ObjectMetadata(), null, new Transfer(result, key));

        } catch (Exception e) {
            handlerError(key, e.getMessage());
            Log.e(TAG, "commonUpload onMethodCall: exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onListen(Object o, EventChannel.EventSink eventSink) {
        if (o instanceof String) {
            eventsMap.put((String) o, eventSink);
        }
    }

    @Override
    public void onCancel(Object o) {
    }

    class Transfer implements TransferListener {
        private static final String TAG = "UploadTransfer";

        private final MethodChannel.Result parentResult;
        private String key;

        public Transfer(MethodChannel.Result result, String key) {
            this.parentResult = result;
            this.key = key;
        }

        public void onStateChanged(int id, TransferState state) {
            Log.d(TAG, "upload onStateChanged: \"SOMETHING ELSE = " + state + " , key = " + this.key);
            // FAILED ends the stream, gives Dart error "-1" and clears the key. WAITING_FOR_NETWORK
            // is a pause: the transfer resumes with the network and answers then.
            switch (state) {
                case FAILED:
                    invalidateEventSink(this.key);
                    if (parentResult != null) {
                        parentResult.error("-1", "error = " + state.toString(), null);
                    }
                    clearMapKey(key);
                    break;
                // The first of COMPLETED or PART_COMPLETED answers success and clears the key;
                // unlike the _handler path, the sink is sent no final 1.
                case COMPLETED:
                case PART_COMPLETED:
                    if (parentResult != null) {
                        parentResult.success("success");
                    }
                    clearMapKey(key);
                    break;
                default:
                    break;
            }
        }

        /**
         * Sends a percentage from 0 to 100, not the 0 to 1 fraction _handler sends for
         * TransferManager transfers; e.g. 512 of 2048 bytes gives 25.0, and a total of 0 gives NaN
         * or infinity. The sink call is posted to _handler so it runs on the main thread.
         */
        public void onProgressChanged(int id, final long current, final long total) {
            final double percentDone = (float) current / (float) total * 100.0F;
            Log.d(TAG, "ID:" + id + " bytesCurrent: " + current + " bytesTotal: " + total + " " + percentDone + "%");
            final EventChannel.EventSink events = eventsMap.get(this.key);
            if (events != null) {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        events.success(percentDone);
                    }
                });
            }
        }

        @Override
        public void onError(int id, Exception ex) {
            // Only ends the stream; the stored result and map entries are left for onStateChanged
            // to settle.
            Log.e(TAG, "upload onError: " + ex);
            ex.printStackTrace();
            invalidateEventSink(this.key);
        }

    }


    /**
     * Ends the Dart stream but leaves the sink in eventsMap; only clearMapKey removes it.
     */
    private void invalidateEventSink(String key) {
        EventChannel.EventSink eventSink = eventsMap.get(key);
        if (eventSink != null) {
            eventSink.endOfStream();
        }
    }

    /**
     * Turns one TransferManager event into a handler message whose what is the event code and
     * whose obj is the running fraction, and keeps the part counters that decide whether a
     * finished part is reported.
     */
    void onProgressChanged(ProgressEvent progressEvent, String hashKey) {
        if (progressEvent.getEventCode() == ProgressEvent.PART_STARTED_EVENT_CODE) {
            partCount++;
        }
        if (progressEvent.getEventCode() == ProgressEvent.PART_COMPLETED_EVENT_CODE) {
            partCountCompleted++;
        }
        // A transfer's start resets the running total here, on the thread that adds to it
        if (progressEvent.getEventCode() == ProgressEvent.STARTED_EVENT_CODE) {
            _bytesTransferred = 0;
        }

        Message msg = Message.obtain(_handler, progressEvent.getEventCode());
        Bundle data = new Bundle();
        data.putString("key", hashKey);
        msg.setData(data);

        // The running total is a long shared by all transfers; the handler also resets it on codes
        // 4, 4096 and 8.
        _bytesTransferred += progressEvent.getBytesTransferred();
        // E.g. fileSize 2000 and three 500-byte events give 0.25, 0.5 and 0.75; _handler forwards
        // obj to the sink only for code 0.
        msg.obj = _bytesTransferred * 1.0 / fileSize;
        Log.d(TAG, "sendMessage:" + msg.what);
        // Report a finished part only once every started part has finished
        if (msg.what == ProgressEvent.PART_COMPLETED_EVENT_CODE && partCountCompleted < partCount) {
            return;
        }
        _handler.sendMessage(msg);
    }

    // Dispatches transfer event codes on the main thread to the Flutter result and event sink
    private final Handler _handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Bundle data = message.getData();
            String key = data.getString("key");
            EventChannel.EventSink eventSink = eventsMap.get(key);
            MethodChannel.Result parentResult = parentResultMap.get(key);
            Log.d(TAG, "handleMessage:" + message.what + " bytesCurrent " + message.obj);
            switch (message.what) {
                case ProgressEvent.STARTED_EVENT_CODE:

                    Log.d(TAG, "onStateChanged: \"STARTED_EVENT_CODE, " + key);
                    break;
                case ProgressEvent.COMPLETED_EVENT_CODE:
                // Whole-transfer completion ends the call: Dart gets "success", the sink gets 1,
                // and all three map entries for the key are dropped. A finished part (2048) does not.
                    Log.d(TAG, "onStateChanged: \"COMPLETED, " + key);
                    if (parentResult != null) {
                        parentResult.success("success");
                    }
                    if (eventSink != null) {
                        eventSink.success(1);
                    }

                    // Reset so the next transfer's fraction starts from zero.
                    _bytesTransferred = 0;
                    clearMapKey(key);
                    break;
                case ProgressEvent.PART_FAILED_EVENT_CODE:
                case ProgressEvent.FAILED_EVENT_CODE:
                    _bytesTransferred = 0;
                    invalidateEventSink(key);
                    Log.d(TAG, "onStateChanged: \"FAILED, " + key + "，parentResult：" + parentResult);
                    // Flutter throws if a result is answered twice; the try keeps that exception
                    // inside this branch, though clearMapKey is then skipped.
                    try {
                        String errorMsg = message.getData().getString("errorMsg");
                        if (parentResult != null) {
                            // The error code is the event code as a string, so whole-transfer
                            // failures, cancels and handlerError calls share one code, while part
                            // failures carry theirs.
                            parentResult.error(String.valueOf(message.what), "error info = " + message.what + " errorMsg = " + errorMsg, null);
                        }
                        clearMapKey(key);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case ProgressEvent.PREPARING_EVENT_CODE:
                    Log.d(TAG, "onStateChanged: \"WAITING, " + key);
                    break;
                case 0:
                    // Progress update: obj holds the transferred fraction
                    Log.d(TAG, "onStateChanged:" + key + " bytesCurrent " + message.obj);
                    if (eventSink != null) {
                        eventSink.success(message.obj);
                    }
                    break;
                default:
                    Log.d(TAG, "onStateChanged: \"SOMETHING ELSE, " + key);
            }

            // Returning false lets Handler.handleMessage run as well; this Handler does not
            // override it, so that step does nothing.
            return false;
        }
    });

    /**
     * Passes every event to onProgressChanged with this listener's key, so uploads share the
     * download path's handling in _handler.
     */
    class UploadProgressListener implements S3ProgressListener {
        private MethodChannel.Result parentResult;
        private String key;

        public UploadProgressListener(MethodChannel.Result result, String key) {
            this.parentResult = result;
            this.key = key;
        }

        @Override
        public void progressChanged(ProgressEvent progressEvent) {
            AwsS3Plugin.this.onProgressChanged(progressEvent, key);

        }

        @Override
        public void onPersistableTransfer(PersistableTransfer persistableTransfer) {
        }
    }

    /**
     * Shared by all transfers: the total is reset on each STARTED event, before each customer-key
     * upload and on each completion or failure in _handler; the part counters are reset only
     * before customer-key uploads.
     */
    private long _bytesTransferred = 0;
    private int partCount = 0;
    private int partCountCompleted = 0;

    /**
     * Prints an object's text to standard output line by line until readLine returns null, then a
     * blank line; it closes neither the reader nor the stream.
     */
    private static void displayTextInputStream(S3ObjectInputStream input)
            throws IOException {
        // Read one text line at a time and display.
        BufferedReader reader = new BufferedReader(new InputStreamReader(input));
        while (true) {
            String line = reader.readLine();
            if (line == null) break;

            System.out.println(line);
        }
        System.out.println();
    }
}
