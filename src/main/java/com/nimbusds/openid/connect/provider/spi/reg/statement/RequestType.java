/*
 * Package-private constants that tell a JSON request apart from a JWT request.
 */
package com.nimbusds.openid.connect.provider.spi.reg.statement;

enum RequestType {


	JSON,


	JWT
}
