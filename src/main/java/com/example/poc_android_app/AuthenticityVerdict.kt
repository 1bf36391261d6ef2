/*
 * Lists the three possible authenticity outcomes, from authentic to counterfeit.
 */
package com.example.poc_android_app

enum class AuthenticityVerdict {
    AUTHENTIC,
    SUSPICIOUS,
    COUNTERFEIT
}
