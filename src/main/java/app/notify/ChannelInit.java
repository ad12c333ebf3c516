package app.notify;

/**
 * What NotificationWrapper calls before it names a channel: the class-initialisation point of the
 * channel titles. Those titles are NotificationWrapper's own static fields, set when it loads, so
 * by the time its methods run there is nothing left to initialise.
 */
final class ChannelInit {
    static void ensureInit() {
    }
}
