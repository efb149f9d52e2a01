package net.renvetor.meybee.api.protocol.result;

/**
 * Sent as its ordinal, so both ends need the same order.
 */
public enum Status {
    OK,
    INTERNAL_SERVER_ERROR
}
