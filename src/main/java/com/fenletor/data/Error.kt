package com.fenletor.data

sealed class Error private constructor(val code: String, val exception: Exception? = null) {
    /**
     * E1000 - permission denied
     * E1002 - device unregistered
     * E1003 - version out of date
     * E1004 - file update fails
     * E1005 - unknown playlist exists
     * E1006 - CMS API version out of date
     * E1007 - incorrect file download url
     * E1008 - device info is null
     * E1009 - playlist is null
     * E1010 - devicePreference is null
     * E1011 - devicePanel is null
     */
    object PermissionsDenied : Error("E1000")
    object DeviceNotRegistered : Error("E1002")

    object VersionOutOfDate : Error("E1003")

    /**
     * Update codes join the E1004 prefix with a letter, so DownloadFailed yields E1004-A.
     */
    sealed class Update private constructor(aCode: String, exception: Exception? = null) :
        Error("E1004-$aCode", exception) {
        class DownloadFailed(exception: Exception) : Update("A", exception)
        object FileWriteFailed : Update("B")
        object CorruptedFile : Update("C")
        object InvalidFileType : Update("D")
    }

    /**
     * Each singleton creates its exception once, so every use shares that one instance and its
     * stack trace.
     */
    object NoPlayListExist : Error("E1005", UnknownPlaylistException())

    object CMSVersionOutOfDate : Error("E1006", UnknownApiActionException())

    object IncorrectDownloadURL : Error("E1007", NullPointerException())

    object EmptyDeviceInfo : Error("E1008", NullPointerException())
    object MissingPlayList : Error("E1009", NullPointerException())
    object MissingDevicePreference : Error("E1010", NullPointerException())
    object MissingDevicePanel : Error("E1011", NullPointerException())
    /**
     * Catch-all code E1999 keeps the original exception for cases not listed above.
     */
    class Unexpected(exception: Exception) : Error("E1999", exception)
}
