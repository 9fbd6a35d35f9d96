// Stand-in for the application server's distributed cache: one in-memory map per JVM, bound in
// JNDI by WEB-INF/jetty-env.xml.
package com.ibm.websphere.cache;

import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({ "rawtypes", "serial" })
public class DistributedHashMap extends ConcurrentHashMap implements DistributedMap {
}
