// Stand-in for the compliance service's options, handed to TapTapSdk.init.
package com.taptap.sdk.compliance.option

/** switchAccount: a start for another user is reported as an account switch; ageRange is kept only. */
class TapTapComplianceOptions(val switchAccount: Boolean, val ageRange: Boolean)
