/*
 * Names two splash screen phases: a medal intro and a login vault.
 */
package com.example.poc_android_app

enum class SplashPhase { MEDAL_INTRO, LOGIN_VAULT }
