package com.welvefen.license.utils

object LicenseDetails {
    /** The licence server; the setting vivimass.faceLicenseApi points it elsewhere. */
    const val LICENSE_API = "https://api.vendor.example/fbl/"
}
