/*
 * Marker exception attached to Error.CMSVersionOutOfDate, carrying no message or cause.
 */
package com.fenletor.data

class UnknownApiActionException: Exception()
