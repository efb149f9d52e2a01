/*
 * A UserScopeException that also records the PublisherType involved, which getType returns; it is
 * built from the scope and type only, so it has no message or cause.
 */
package net.renvetor.meybee.api.user.scope.exception;

import net.renvetor.meybee.api.user.scope.UserScope;
import net.renvetor.meybee.api.user.scope.publisher.PublisherType;

public class UserScopePublisherAlreadyExistsException extends UserScopeException {

    private final PublisherType type;

    public UserScopePublisherAlreadyExistsException(UserScope userScope, PublisherType type) {
        super(userScope);
        this.type = type;
    }

    public PublisherType getType() {
        return type;
    }
}
