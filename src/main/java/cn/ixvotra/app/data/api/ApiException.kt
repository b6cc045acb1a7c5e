package cn.ixvotra.app.data.api

/**
 * The server answered with a non-2xx status; message is the server's own text.
 */
class ApiException(val statusCode: Int, message: String) : Exception(message)
