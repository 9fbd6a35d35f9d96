/*
 * Row object for one resource access entry; its fields are public and boxed, so an unset value
 * stays null and a template instance can leave filters unset, as AuthorizationDataService does
 * with identity and writeAccess.
 */
package com.ibm.cfm.authorization;

import com.ibm.cfm.rest.DataImpl;

/**
 * An access right on a resource (cfconfig.resource_access) for a user ("U"), role ("R") or group
 * ("G") identity.
 */
public class Authorization extends DataImpl {
    private static final long serialVersionUID = 1L;

    public Integer resourceId;
    public String resourceType;
    public String identity;
    public String identityType;
    public Boolean writeAccess;

    public String getIdentity() {
        return identity;
    }

    public String getIdentityType() {
        return identityType;
    }

    /**
     * Boxed Boolean: null means not set, which differs from false.
     */
    public Boolean getWriteAccess() {
        return writeAccess;
    }

    @Override
    public String toString() {
        return "Authorization [id=" + id + ", resourceId=" + resourceId + ", resourceType=" + resourceType + ", identity="
                + identity + ", identityType=" + identityType + ", writeAccess=" + writeAccess + ", lastUpdateDate="
                + lastUpdateDate + "]";
    }
}
