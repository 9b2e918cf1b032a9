// Stand-in for the compliance service's payment limit answer.
package com.taptap.sdk.compliance.bean

/** status: the payment stays within the user's limit. */
class CheckPaymentResult(val status: Boolean)
