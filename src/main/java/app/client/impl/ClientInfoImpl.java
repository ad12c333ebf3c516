/*
 * Immutable pairing of a client type with an optional ClientInfoSource, created only through the
 * nested builder. equals, hashCode and toString follow the same null-safe pattern as
 * AndroidClientInfo, so the nested source's own equality and hash decide the second field.
 */
package app.client.impl;

final class ClientInfoImpl extends ClientInfo {

	private final ClientType clientType;

	private final ClientInfoSource androidClientInfo;

	@Override
    public ClientType getClientType() {
        return clientType;
    }

    @Override
    public ClientInfoSource getAndroidClientInfo() {
        return androidClientInfo;
    }

    @Override
    public boolean equals(Object another) {
        if (another == this) {
            return true;
        }

        // Any ClientInfo counts, read through its getters; null or other types fall through to
        // false.
        if (another instanceof ClientInfo) {
            ClientInfo clientInfo = (ClientInfo) another;
            return
                    ((this.clientType == null) ? (clientInfo.getClientType() == null) : this.clientType.equals(clientInfo.getClientType())) &&
                    ((this.androidClientInfo == null) ? (clientInfo.getAndroidClientInfo() == null) : this.androidClientInfo.equals(clientInfo.getAndroidClientInfo()));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Same multiply-then-XOR mix as AndroidClientInfo over two fields; with both null the
        // result is 1000003 * 1000003 after int overflow.
        int h = 1;
        h *= 1000003;
        h ^= (clientType == null) ? 0 : clientType.hashCode();
        h *= 1000003;
        h ^= (androidClientInfo == null) ? 0 : androidClientInfo.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "ClientInfo{"
            + "clientType=" + clientType
            + ", androidClientInfo=" + androidClientInfo
            + "}";
    }

    private ClientInfoImpl(ClientType clientType, ClientInfoSource androidClientInfo) {
        this.clientType = clientType;
        this.androidClientInfo = androidClientInfo;
    }




	/**
	 * Setters store values and return the builder; build may be called repeatedly and each call
	 * wraps the current values, nulls included, in a new instance.
	 */
	static final class ClientInfoImplBuilder extends ClientInfoBuilder {
		private ClientType clientType;
		private ClientInfoSource androidClientInfo;

		ClientInfoImplBuilder() {
		}

		@Override
		public ClientInfoBuilder setClientType(ClientType clientType) {
			this.clientType = clientType;
			return this;
		}

		@Override
		public ClientInfoBuilder setAndroidClientInfo(ClientInfoSource androidClientInfo) {
			this.androidClientInfo = androidClientInfo;
			return this;
		}

		@Override
		public ClientInfo build() {
			return new ClientInfoImpl(
					clientType,
					androidClientInfo);
		}

	}

}
