/*
 * Supplies the output stream that a data source object copies its downloaded data into.
 */
package com.obnomex.p4p.core;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Opens the stream a data source object copies its downloaded data into.
 */
public interface OutputStreamProvider {

    OutputStream openOutputStream() throws IOException;
}
