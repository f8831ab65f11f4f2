/*
 * Holds a nested configuration tree as plain mutable beans: a version string, an identity-manager
 * entry, a credentials provider whose Cognito identity default carries a pool id and region, and a
 * transfer-utility default carrying a bucket and a region. Callers reach each level through its
 * getter, for example getCredentialsProvider().getCognitoIdentity().getDefault().getPoolId(). No
 * method checks or fills in a value, so any level that was never set stays null.
 */
package com.norvilio.s3flutter.aws_s3;

public class AwsConfig {

    /**
     * The four top-level fields are public as well as having accessors, so callers can assign them
     * directly; the setters do nothing beyond assignment.
     */
    public String Version;

    public IdentityManagerBean IdentityManager;

    public CredentialsProviderBean CredentialsProvider;

    public S3TransferUtilityBean S3TransferUtility;

    public String getVersion() {
        return Version;
    }

    public void setVersion(String Version) {
        this.Version = Version;
    }

    public IdentityManagerBean getIdentityManager() {
        return IdentityManager;
    }

    public void setIdentityManager(IdentityManagerBean IdentityManager) {
        this.IdentityManager = IdentityManager;
    }

    public CredentialsProviderBean getCredentialsProvider() {
        return CredentialsProvider;
    }

    public void setCredentialsProvider(CredentialsProviderBean CredentialsProvider) {
        this.CredentialsProvider = CredentialsProvider;
    }

    public S3TransferUtilityBean getS3TransferUtility() {
        return S3TransferUtility;
    }

    public void setS3TransferUtility(S3TransferUtilityBean S3TransferUtility) {
        this.S3TransferUtility = S3TransferUtility;
    }

    public static class IdentityManagerBean {
        private DefaultBean Default;

        public DefaultBean getDefault() {
            return Default;
        }

        public void setDefault(DefaultBean aDefault) {
            Default = aDefault;
        }

        /**
         * DefaultBean declares no members, so an identity-manager default records only whether it
         * is present or null.
         */
        public static class DefaultBean {
        }
    }

    public static class CredentialsProviderBean {
        private CognitoIdentityBean CognitoIdentity;

        public CognitoIdentityBean getCognitoIdentity() {
            return CognitoIdentity;
        }

        public void setCognitoIdentity(CognitoIdentityBean CognitoIdentity) {
            this.CognitoIdentity = CognitoIdentity;
        }

        public static class CognitoIdentityBean {

            private CognitoIdentityDefault Default;

            public CognitoIdentityDefault getDefault() {
                return Default;
            }

            public void setDefault(CognitoIdentityDefault aDefault) {
                this.Default = aDefault;
            }

            /**
             * Pool id and region are stored exactly as given; nothing here checks that the region
             * names a real region or that the pool id is non-empty.
             */
            public static class CognitoIdentityDefault {
                private String PoolId;

                private String Region;

                public String getPoolId() {
                    return PoolId;
                }

                public void setPoolId(String PoolId) {
                    this.PoolId = PoolId;
                }

                public String getRegion() {
                    return Region;
                }

                public void setRegion(String Region) {
                    this.Region = Region;
                }

            }
        }
    }

    public static class S3TransferUtilityBean {

        private S3TransferUtilityDefault Default;

        public S3TransferUtilityDefault getDefault() {
            return Default;
        }

        public void setDefault(S3TransferUtilityDefault aDefault) {
            Default = aDefault;
        }

        /**
         * Bucket and region live apart from the Cognito region, so the two defaults can name
         * different regions.
         */
        public static class S3TransferUtilityDefault {
            private String Bucket;
            private String Region;

            public String getBucket() {
                return Bucket;
            }

            public void setBucket(String Bucket) {
                this.Bucket = Bucket;
            }

            public String getRegion() {
                return Region;
            }

            public void setRegion(String Region) {
                this.Region = Region;
            }
        }
    }
}
