/*
 * Three-level outcome of a slot check: pass, warn or fail.
 */
package com.example.poc_android_app

enum class SlotCheckStatus { PASS, WARN, FAIL }
