/*
 * Record holding a reset's category, timestamp, id and recovery timestamp.
 */
package net.renvetor.meybee.api.stats;

public record StatsReset(String category, long timestamp, int id, long recoveryTimestamp) {
}
