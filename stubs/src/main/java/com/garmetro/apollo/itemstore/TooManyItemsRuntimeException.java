// Stand-in for the analysis platform's item store API: too many items for one request.
package com.garmetro.apollo.itemstore;

public class TooManyItemsRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
