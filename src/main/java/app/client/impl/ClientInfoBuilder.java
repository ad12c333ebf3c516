package app.client.impl;

/** Builder of ClientInfo values. */
abstract class ClientInfoBuilder {
    public abstract ClientInfoBuilder setClientType(ClientType clientType);

    public abstract ClientInfoBuilder setAndroidClientInfo(ClientInfoSource androidClientInfo);

    public abstract ClientInfo build();
}
