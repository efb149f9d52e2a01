/*
 * Unchecked marker exception that carries no message, cause or state.
 */
package net.renvetor.meybee.api.user.scope.publisher.exception;

public class NoResultException extends RuntimeException {
}
