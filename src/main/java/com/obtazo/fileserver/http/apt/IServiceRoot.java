/*
 * Contract for a root that maps group names to group classes.
 */
package com.obtazo.fileserver.http.apt;

import java.util.Map;

public interface IServiceRoot {
    void loadInto(Map<String, Class<? extends IServiceGroup>> routes);

}
