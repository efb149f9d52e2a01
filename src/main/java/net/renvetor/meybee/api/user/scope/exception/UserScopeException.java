/*
 * Base unchecked exception that carries the UserScope it concerns; each of the four constructors
 * mirrors one of RuntimeException's and stores the scope, which getUserScope returns.
 */
package net.renvetor.meybee.api.user.scope.exception;

import net.renvetor.meybee.api.user.scope.UserScope;

public abstract class UserScopeException extends RuntimeException {

    private final UserScope userScope;

    public UserScopeException(UserScope userScope) {
        this.userScope = userScope;
    }

    public UserScopeException(UserScope userScope, String s) {
        super(s);
        this.userScope = userScope;
    }

    public UserScopeException(UserScope userScope, String s, Throwable throwable) {
        super(s, throwable);
        this.userScope = userScope;
    }

    public UserScopeException(UserScope userScope, Throwable throwable) {
        super(throwable);
        this.userScope = userScope;
    }

    public UserScope getUserScope() {
        return userScope;
    }
}
