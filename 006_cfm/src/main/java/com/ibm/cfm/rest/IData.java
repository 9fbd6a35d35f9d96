package com.ibm.cfm.rest;

import java.io.Serializable;

/**
 * Marker of the objects that the data services read and write.
 */
public interface IData extends Serializable {
}
