/*
 * Unchecked exception whose only content is the caller's message, passed to RuntimeException.
 */
package net.renvetor.meybee.api.user.scope.publisher.exception;

public class PrioritizedUserScopeLoaderException extends RuntimeException {

    public PrioritizedUserScopeLoaderException(String message) {
        super(message);
    }
}
