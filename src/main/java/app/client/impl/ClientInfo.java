package app.client.impl;

/** A client's type with its Android details; ClientInfoImpl holds the values. */
abstract class ClientInfo {
    public abstract ClientType getClientType();

    public abstract ClientInfoSource getAndroidClientInfo();
}
