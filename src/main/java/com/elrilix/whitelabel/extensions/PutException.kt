package com.elrilix.whitelabel.extensions

/**
 * Wraps a failure that happened while putting an object, with that object's string in the message.
 */
class PutException(obj: Any, source: Throwable) : RuntimeException("Exception putting: $obj", source)
