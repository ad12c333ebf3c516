/*
 * Immutable value holder for twelve device and build properties, any of which may be null.
 * Instances come only from the nested builder, whose setters fill mutable copies of the fields and
 * whose build passes them to the private constructor. equals, hashCode and toString cover all
 * twelve fields in the same order, so two holders with equal field values behave alike as map
 * keys.
 */
package app.client.impl;

final class AndroidClientInfo extends ClientInfoSource {

	/**
	 * Boxed: an unset SDK version stays null instead of 0.
	 */
	private final Integer sdkVersion;

	private final String model;

	private final String hardware;

	private final String device;

	private final String product;

	private final String osBuild;

	private final String manufacturer;

	private final String fingerprint;

	private final String locale;

	private final String country;

	private final String mccMnc;

	private final String applicationBuild;

	/**
	 * Getters return the stored values as given to the builder, null included.
	 */
	@Override
    public Integer getSdkVersion() {
        return sdkVersion;
    }

    @Override
    public String getModel() {
        return model;
    }

    @Override
    public String getHardware() {
        return hardware;
    }

    @Override
    public String getDevice() {
        return device;
    }

    @Override
    public String getProduct() {
        return product;
    }

    @Override
    public String getOsBuild() {
        return osBuild;
    }

    @Override
    public String getManufacturer() {
        return manufacturer;
    }

    @Override
    public String getFingerprint() {
        return fingerprint;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public String getCountry() {
        return country;
    }

    @Override
    public String getMccMnc() {
        return mccMnc;
    }

    @Override
    public String getApplicationBuild() {
        return applicationBuild;
    }

    /**
     * Accepts any ClientInfoSource, not only this class, and reads the other side through its
     * getters, so a different implementation holding the same twelve values compares equal.
     */
    @Override
    public boolean equals(Object another) {
        if (another == this) {
            return true;
        }

        if (another instanceof ClientInfoSource) {
            ClientInfoSource androidClientInfo = (ClientInfoSource) another;
            // Each clause is a null-safe comparison: both null counts as equal, one null as
            // unequal, otherwise equals decides; the chain stops at the first mismatching field.
            return
                    ((this.sdkVersion == null) ? (androidClientInfo.getSdkVersion() == null) : this.sdkVersion.equals(androidClientInfo.getSdkVersion())) &&
                    ((this.model == null) ? (androidClientInfo.getModel() == null) : this.model.equals(androidClientInfo.getModel())) &&
                    ((this.hardware == null) ? (androidClientInfo.getHardware() == null) : this.hardware.equals(androidClientInfo.getHardware())) &&
                    ((this.device == null) ? (androidClientInfo.getDevice() == null) : this.device.equals(androidClientInfo.getDevice())) &&
                    ((this.product == null) ? (androidClientInfo.getProduct() == null) : this.product.equals(androidClientInfo.getProduct())) &&
                    ((this.osBuild == null) ? (androidClientInfo.getOsBuild() == null) : this.osBuild.equals(androidClientInfo.getOsBuild())) &&
                    ((this.manufacturer == null) ? (androidClientInfo.getManufacturer() == null) : this.manufacturer.equals(androidClientInfo.getManufacturer())) &&
                    ((this.fingerprint == null) ? (androidClientInfo.getFingerprint() == null) : this.fingerprint.equals(androidClientInfo.getFingerprint())) &&
                    ((this.locale == null) ? (androidClientInfo.getLocale() == null) : this.locale.equals(androidClientInfo.getLocale())) &&
                    ((this.country == null) ? (androidClientInfo.getCountry() == null) : this.country.equals(androidClientInfo.getCountry())) &&
                    ((this.mccMnc == null) ? (androidClientInfo.getMccMnc() == null) : this.mccMnc.equals(androidClientInfo.getMccMnc())) &&
                    ((this.applicationBuild == null) ? (androidClientInfo.getApplicationBuild() == null) : this.applicationBuild.equals(androidClientInfo.getApplicationBuild()));
        }
        // Objects that are not a ClientInfoSource, null included, are never equal.
        return false;
    }

    @Override
    public int hashCode() {
        // Starts at 1 and, per field, multiplies by 1000003 then XORs in that field's hash, with
        // null adding 0; int overflow wraps silently. For sdkVersion 28 the first step gives 1 *
        // 1000003 = 1000003, and 1000003 ^ 28 = 1000031. Field order changes the result, and every
        // field that equals compares is mixed in here.
        int h = 1;
        h *= 1000003;
        h ^= (sdkVersion == null) ? 0 : sdkVersion.hashCode();
        h *= 1000003;
        h ^= (model == null) ? 0 : model.hashCode();
        h *= 1000003;
        h ^= (hardware == null) ? 0 : hardware.hashCode();
        h *= 1000003;
        h ^= (device == null) ? 0 : device.hashCode();
        h *= 1000003;
        h ^= (product == null) ? 0 : product.hashCode();
        h *= 1000003;
        h ^= (osBuild == null) ? 0 : osBuild.hashCode();
        h *= 1000003;
        h ^= (manufacturer == null) ? 0 : manufacturer.hashCode();
        h *= 1000003;
        h ^= (fingerprint == null) ? 0 : fingerprint.hashCode();
        h *= 1000003;
        h ^= (locale == null) ? 0 : locale.hashCode();
        h *= 1000003;
        h ^= (country == null) ? 0 : country.hashCode();
        h *= 1000003;
        h ^= (mccMnc == null) ? 0 : mccMnc.hashCode();
        h *= 1000003;
        h ^= (applicationBuild == null) ? 0 : applicationBuild.hashCode();
        return h;
    }

    @Override
    public String toString() {
        // Null fields print as the text null through string concatenation.
        return "AndroidClientInfo{"
            + "sdkVersion=" + sdkVersion
            + ", model=" + model
            + ", hardware=" + hardware
            + ", device=" + device
            + ", product=" + product
            + ", osBuild=" + osBuild
            + ", manufacturer=" + manufacturer
            + ", fingerprint=" + fingerprint
            + ", locale=" + locale
            + ", country=" + country
            + ", mccMnc=" + mccMnc
            + ", applicationBuild=" + applicationBuild
            + "}";
    }

    /**
     * Private: the builder's build method is the only way to create an instance.
     */
    private AndroidClientInfo(Integer sdkVersion, String model, String hardware, String device,
            String product, String osBuild, String manufacturer, String fingerprint,
            String locale, String country, String mccMnc, String applicationBuild) {
        this.sdkVersion = sdkVersion;
        this.model = model;
        this.hardware = hardware;
        this.device = device;
        this.product = product;
        this.osBuild = osBuild;
        this.manufacturer = manufacturer;
        this.fingerprint = fingerprint;
        this.locale = locale;
        this.country = country;
        this.mccMnc = mccMnc;
        this.applicationBuild = applicationBuild;
    }



	/**
	 * Mutable staging area: every field starts null, and each setter overwrites one and returns
	 * this for chaining.
	 */
	static final class AndroidClientInfoBuilder extends ClientInfoSource.Builder {
		private Integer sdkVersion;
		private String model;
		private String hardware;
		private String device;
		private String product;
		private String osBuild;
		private String manufacturer;
		private String fingerprint;
		private String locale;
		private String country;
		private String mccMnc;
		private String applicationBuild;

		/**
		 * Package-private, so only code in app.client.impl can start a builder.
		 */
		AndroidClientInfoBuilder() {
		}

		@Override
		public Builder setSdkVersion(Integer sdkVersion) {
			this.sdkVersion = sdkVersion;
			return this;
		}

		@Override
		public Builder setModel(String model) {
			this.model = model;
			return this;
		}

		@Override
		public Builder setHardware(String hardware) {
			this.hardware = hardware;
			return this;
		}

		@Override
		public Builder setDevice(String device) {
			this.device = device;
			return this;
		}

		@Override
		public Builder setProduct(String product) {
			this.product = product;
			return this;
		}

		@Override
		public Builder setOsBuild(String osBuild) {
			this.osBuild = osBuild;
			return this;
		}

		@Override
		public Builder setManufacturer(String manufacturer) {
			this.manufacturer = manufacturer;
			return this;
		}

		@Override
		public Builder setFingerprint(String fingerprint) {
			this.fingerprint = fingerprint;
			return this;
		}

		@Override
		public Builder setLocale(String locale) {
			this.locale = locale;
			return this;
		}

		@Override
		public Builder setCountry(String country) {
			this.country = country;
			return this;
		}

		@Override
		public Builder setMccMnc(String mccMnc) {
			this.mccMnc = mccMnc;
			return this;
		}

		@Override
		public Builder setApplicationBuild(String applicationBuild) {
			this.applicationBuild = applicationBuild;
			return this;
		}

		@Override
		public ClientInfoSource build() {
			// Argument order must match the constructor's parameter list; most are Strings, so a
			// swap would still compile.
			return new AndroidClientInfo(
					sdkVersion,
					model,
					hardware,
					device,
					product,
					osBuild,
					manufacturer,
					fingerprint,
					locale,
					country,
					mccMnc,
					applicationBuild);
		}

	}

}
