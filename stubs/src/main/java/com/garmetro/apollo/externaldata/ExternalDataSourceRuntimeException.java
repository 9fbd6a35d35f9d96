// Stand-in for the analysis platform's external data API: the failure a data source reports.
package com.garmetro.apollo.externaldata;

public class ExternalDataSourceRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ExternalDataSourceRuntimeException(String message) {
        super(message);
    }
}
