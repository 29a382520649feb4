/*
 * Serializable id-and-name address entry, extended by DACAddress.
 */
package com.lib.api.local;

import java.io.Serializable;

public interface Province extends Serializable {
    String getId();
    void setId(String id);
    String getName();
    void setName(String name);
}
