/*
 * A UserScopeException carrying only the scope, with no message or cause; its type is the only
 * detail it adds.
 */
package net.renvetor.meybee.api.user.scope.exception;

import net.renvetor.meybee.api.user.scope.UserScope;

public class UserScopeNotLoadingException extends UserScopeException {
    public UserScopeNotLoadingException(UserScope userScope) {
        super(userScope);
    }
}
