package com.garrarix.jbdb;

import java.io.IOException;

/**
 * An object that creates connections.
 */

interface JbdbProcessFactory {

/**
 * Create a new connection process.
 *
 * @param connTraceId the id of the new connection.
 */
JbdbConnection exec(int connTraceId) throws IOException;


/**
 * Set the JBDB home directory.
 */
void setHomeDirectory(String homeDirectoryPath);

}
