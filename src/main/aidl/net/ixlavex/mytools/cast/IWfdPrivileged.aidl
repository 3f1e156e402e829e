package net.ixlavex.mytools.cast;

/**
 * The privileged helper (WfdPrivilegedService), run by Shizuku as a user service in its own
 * process. start returns null once advertising, else a readable error; link returns "idle",
 * "formed <owner address> <isGroupOwner>", "taken-over" or "error <text>".
 */
interface IWfdPrivileged {
    /** Shizuku's code for destroying a user service (16777115) less FIRST_CALL_TRANSACTION. */
    void destroy() = 16777114;
    String start(int controlPort) = 1;
    void stop() = 2;
    String link() = 3;
}
