/*
 * Holds two Log4j loggers for this package, each fetched once from LogManager by its fixed name
 * when the class is loaded.
 */
package com.nimbusds.openid.connect.provider.spi.reg.statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class Loggers {


	public static final Logger MAIN = LogManager.getLogger("MAIN");
	
	
	public static final Logger REGISTRATION = LogManager.getLogger("CLIENT-REG");
}
