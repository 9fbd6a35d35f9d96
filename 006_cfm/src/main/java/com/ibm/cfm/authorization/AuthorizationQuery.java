/*
 * Request object for AuthorizationDataService.get; a field left null sets no filter on it, but the
 * service refuses a query with both fields null.
 */
package com.ibm.cfm.authorization;

import com.ibm.cfm.rest.BaseDataImpl;

/**
 * Asks AuthorizationDataService for the authorizations held on one resource.
 */
public class AuthorizationQuery extends BaseDataImpl {
    private static final long serialVersionUID = 1L;

    public Integer resourceId;
    public String resourceType;

    /**
     * Takes a primitive int, so this setter cannot clear the id back to null.
     */
    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public void setResourceType(String resourceType) {
        this.resourceType = resourceType;
    }

    @Override
    public String toString() {
        return "AuthorizationQuery [resourceId=" + resourceId + ", resourceType=" + resourceType + "]";
    }
}
