/*
 * A sink for raw downloaded bytes that can also be closed.
 */
package com.talnemex.utils.log;

import java.net.URI;

/**
 * Logger for raw downloaded data: the first cbData bytes of data, received from uri at time.
 */
public interface IDataLogger {

    void log(URI uri, long time, byte[] data, int cbData);

    void close();
}
