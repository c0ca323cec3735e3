/*
 * Marker exception attached to Error.NoPlayListExist, carrying no message or cause.
 */
package com.fenletor.data

class UnknownPlaylistException : Exception()
