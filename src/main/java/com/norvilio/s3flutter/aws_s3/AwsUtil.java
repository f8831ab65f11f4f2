package com.norvilio.s3flutter.aws_s3;

import android.content.Context;

import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.services.s3.AmazonS3Client;

/**
 * Builds the S3 clients the plugin uses from the session credentials in an AwsTokenBean.
 */
public class AwsUtil {

    /**
     * A setting that points the client at another S3 endpoint, such as a server on this machine
     * (http://127.0.0.1:PORT); without it the region's own endpoint is used.
     */
    public static final String ENDPOINT_PROPERTY = "aws_s3.endpoint";

    public static AmazonS3Client getS3Client(AwsTokenBean awsTokenBean, Region region) {
        AwsTokenBean.CredentialsBean credentials = awsTokenBean.credentials;
        AmazonS3Client s3Client = new AmazonS3Client(
                new BasicSessionCredentials(credentials.key, credentials.secret, credentials.token), region);
        String endpoint = System.getProperty(ENDPOINT_PROPERTY);
        if (endpoint != null && !endpoint.isEmpty()) {
            s3Client.setEndpoint(endpoint);
        }
        return s3Client;
    }

    public static TransferUtility getTransferUtility(Context context, AwsTokenBean awsTokenBean) {
        return TransferUtility.builder()
                .context(context)
                .s3Client(getS3Client(awsTokenBean, Region.getRegion(awsTokenBean.region)))
                .defaultBucket(awsTokenBean.bucket)
                .build();
    }
}
