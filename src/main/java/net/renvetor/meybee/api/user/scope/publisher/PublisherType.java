/*
 * Kinds a publisher reports from getType: database-backed, cache-backed, or ALL.
 */
package net.renvetor.meybee.api.user.scope.publisher;

public enum PublisherType {
  DATABASE,
  CACHE,

  ALL
}
