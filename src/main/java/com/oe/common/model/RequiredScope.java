/*
 * Maps each relation to the least privilege scope that covers it, and tests a privilege scope
 * against that minimum.
 */
package com.oe.common.model;

/**
 * The scope an action needs, from the relation of the logged-in employee to the target.
 */
public enum RequiredScope {
    UTILITY(Privilege.Scope.SELF),
    SELF(Privilege.Scope.SELF),
    DIRECT(Privilege.Scope.DIRECT),
    INDIRECT(Privilege.Scope.INDIRECT),
    /**
     * ORPHAN and UNAVAILABLE need organization-wide reach, the same as ORGANIZATION.
     */
    ORPHAN(Privilege.Scope.ORGANIZATION),
    ORGANIZATION(Privilege.Scope.ORGANIZATION),
    UNAVAILABLE(Privilege.Scope.ORGANIZATION);

    private final Privilege.Scope least;

    RequiredScope(Privilege.Scope least) {
        this.least = least;
    }

    /** True when a privilege of the given scope reaches at least as far as this scope needs. */
    public boolean fulfilledBy(Privilege.Scope privilegeScope) {
        // Compares by declaration order. For example, DIRECT needs at least DIRECT, so INDIRECT or
        // ORGANIZATION pass while SELF and NONE fail, and null never passes.
        return privilegeScope != null && privilegeScope.compareTo(least) >= 0;
    }
}
