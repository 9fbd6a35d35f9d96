// Stand-in for the application server's distributed cache API: a map shared by the servers.
package com.ibm.websphere.cache;

import java.util.Map;

@SuppressWarnings("rawtypes")
public interface DistributedMap extends Map {
}
