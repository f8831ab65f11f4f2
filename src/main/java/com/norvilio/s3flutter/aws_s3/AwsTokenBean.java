package com.norvilio.s3flutter.aws_s3;

/**
 * The bucket, region and session credentials that the Dart side sends as aws_json.
 */
public class AwsTokenBean {

    public String bucket;

    public String region;

    public String cdn_domain;

    public CredentialsBean credentials;

    public static class CredentialsBean {
        public int expire;
        public String key;
        public String secret;
        public String token;
    }
}
