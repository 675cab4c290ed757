// Stand-in for a signed-in account (see AccountManager, a plain sign-in stand-in): the user id.
package com.simsilica.account;

import com.google.common.base.MoreObjects;

import java.util.Objects;

public class Account {

    private final String userId;

    public Account( String userId ) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public boolean equals( Object o ) {
        return o instanceof Account && Objects.equals(((Account)o).userId, userId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(userId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("userId", userId).toString();
    }
}
