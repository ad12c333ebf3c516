package app.client.impl;

/** The kind of client a ClientInfo describes (no kinds are named by the callers). */
enum ClientType {
}
