package app.client.impl;

/**
 * Device details of an Android client (API level, build, locale, network operator), built through
 * its Builder; AndroidClientInfo holds the values.
 */
abstract class ClientInfoSource {
    public abstract Integer getSdkVersion();

    public abstract String getModel();

    public abstract String getHardware();

    public abstract String getDevice();

    public abstract String getProduct();

    public abstract String getOsBuild();

    public abstract String getManufacturer();

    public abstract String getFingerprint();

    public abstract String getLocale();

    public abstract String getCountry();

    public abstract String getMccMnc();

    public abstract String getApplicationBuild();

    abstract static class Builder {
        public abstract Builder setSdkVersion(Integer sdkVersion);

        public abstract Builder setModel(String model);

        public abstract Builder setHardware(String hardware);

        public abstract Builder setDevice(String device);

        public abstract Builder setProduct(String product);

        public abstract Builder setOsBuild(String osBuild);

        public abstract Builder setManufacturer(String manufacturer);

        public abstract Builder setFingerprint(String fingerprint);

        public abstract Builder setLocale(String locale);

        public abstract Builder setCountry(String country);

        public abstract Builder setMccMnc(String mccMnc);

        public abstract Builder setApplicationBuild(String applicationBuild);

        public abstract ClientInfoSource build();
    }
}
